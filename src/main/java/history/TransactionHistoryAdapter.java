/*
 * Keeps two lists: the full set from setItems and the set the rows display. Filtering always
 * starts from the full set, and its result replaces the displayed set on the UI thread. Binding
 * reads only the displayed set, and so do taps, so every position and every reported record refer
 * to what is on screen. Each row's title is derived from the transaction type, and null text
 * fields are shown as empty strings.
 */
package history;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.network.model.TransactionRecord;

import org.elnenor.token.R;

/**
 * Transaction rows for the history screen and the dashboard: the type (PAY, RECEIVE, CREDIT,
 * DEBIT, ...), amount, time, status and the sender's and receiver's names. The search filter keeps
 * rows whose names, amount, type or id contain the typed text.
 */
public class TransactionHistoryAdapter extends RecyclerView.Adapter<TransactionHistoryAdapter.TransactionViewHolder> implements Filterable {

    /**
     * Receives the record of a tapped row.
     */
    public interface OnTransactionClickListener {
        void onTransactionClicked(TransactionRecord transactionRecord);
    }

    private final Context context;
    private final OnTransactionClickListener listener;
    /**
     * Full set given by setItems; never null.
     */
    private List<TransactionRecord> allItems = new ArrayList<>();
    /**
     * Either the same list object as allItems or the filter's latest result. Every adapter
     * position indexes this list.
     */
    private List<TransactionRecord> shownItems = new ArrayList<>();

    /**
     * fullHistory is true for the full history screen and false for the dashboard preview. Both
     * use the same row, so it changes nothing.
     */
    public TransactionHistoryAdapter(Context context, boolean fullHistory, OnTransactionClickListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * Replaces the rows; the caller calls notifyDataSetChanged.
     */
    public void setItems(List<TransactionRecord> items) {
        // null becomes an empty list, so getItemCount and filtering never see null. The list is
        // kept by reference, not copied, and any earlier filter result is dropped.
        allItems = items != null ? items : new ArrayList<>();
        shownItems = allItems;
    }

    @NonNull
    @Override
    public TransactionViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new TransactionViewHolder(LayoutInflater.from(context).inflate(R.layout.item_transaction_history, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull TransactionViewHolder holder, int position) {
        TransactionRecord record = shownItems.get(position);
        holder.title.setText(titleOf(record));
        // A null amount is inserted as an empty string, so the format never shows "null".
        holder.amount.setText(String.format(context.getResources().getString(R.string.text_history_amount), nonNull(record.getTxnAmount())));
        holder.time.setText(nonNull(record.getTxnTime()));
        holder.status.setText(nonNull(record.getTxnStatus()));
        holder.itemView.setOnClickListener(v -> {
            int pos = holder.getAdapterPosition();
            if (pos != RecyclerView.NO_POSITION && listener != null) {
                // The record comes from shownItems at tap time, so after filtering it is the
                // tapped row's record.
                listener.onTransactionClicked(shownItems.get(pos));
            }
        });
    }

    /**
     * Compares the type case-insensitively. PAY shows the receiver's name and RECEIVE the
     * sender's, while CREDIT and DEBIT get fixed texts. Any other type, say "REFUND", is shown as
     * is, and a null type gives an empty title.
     */
    private String titleOf(TransactionRecord record) {
        String type = nonNull(record.getTxnType());
        if (type.equalsIgnoreCase("PAY")) {
            return String.format(context.getResources().getString(R.string.text_history_sent_to), nonNull(record.getToName()));
        } else if (type.equalsIgnoreCase("RECEIVE")) {
            return String.format(context.getResources().getString(R.string.text_history_received_from), nonNull(record.getFromName()));
        } else if (type.equalsIgnoreCase("CREDIT")) {
            return context.getResources().getString(R.string.text_history_loaded);
        } else if (type.equalsIgnoreCase("DEBIT")) {
            return context.getResources().getString(R.string.text_history_unloaded);
        }
        return type;
    }

    private static String nonNull(String s) {
        return s != null ? s : "";
    }

    @Override
    public int getItemCount() {
        return shownItems.size();
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                List<TransactionRecord> matches = new ArrayList<>();
                // Trimmed and lower-cased with the same locale that matches uses on fields, so a
                // query of "  Pay " finds type "PAY". A null or blank query keeps every row.
                String query = constraint == null ? "" : constraint.toString().trim().toLowerCase(Locale.ROOT);
                // Iterates allItems, not shownItems, so each new query starts from the full set
                // rather than narrowing the last result.
                for (TransactionRecord record : allItems) {
                    if (TextUtils.isEmpty(query) || matches(record, query)) {
                        matches.add(record);
                    }
                }
                FilterResults results = new FilterResults();
                results.values = matches;
                results.count = matches.size();
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // The whole matches list becomes shownItems, and the view is redrawn in full.
                shownItems = (List<TransactionRecord>) results.values;
                notifyDataSetChanged();
            }
        };
    }

    /**
     * Substring match over five fields, skipping null ones. The amount is compared as text, so
     * query "50" matches amounts "150" and "50.00".
     */
    private static boolean matches(TransactionRecord record, String query) {
        String[] fields = {record.getToName(), record.getFromName(), record.getTxnAmount(), record.getTxnType(), record.getTxnId()};
        for (String field : fields) {
            if (field != null && field.toLowerCase(Locale.ROOT).contains(query)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Finds the four text views once per inflated row, so binding only sets text.
     */
    public static class TransactionViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView amount;
        final TextView time;
        final TextView status;

        TransactionViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.tv_transaction_title);
            amount = itemView.findViewById(R.id.tv_transaction_amount);
            time = itemView.findViewById(R.id.tv_transaction_time);
            status = itemView.findViewById(R.id.tv_transaction_status);
        }
    }
}
