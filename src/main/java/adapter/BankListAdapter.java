/*
 * Shows a filterable list of banks in which at most one can be picked, and reports each pick or
 * un-pick to a listener. setItems fills two lists. allBanks keeps every bank, and shownBanks holds
 * the ones the current filter lets through; rows bind against shownBanks. The filter scans
 * allBanks and refills shownBanks with its matches, so filtering never loses a bank. The selection
 * is one shared reference compared by identity. Both lists hold the same objects, so a selected
 * bank stays highlighted when a filter hides and then shows it again.
 */
package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.elnenor.token.R;
import org.elnenor.token.network.model.BankDetails;

/**
 * Bank list of BankSelectFragment. One bank can be selected at a time; tapping the selected bank
 * again clears the selection. The filter matches bank names containing the typed text, ignoring
 * case.
 */
public class BankListAdapter extends RecyclerView.Adapter<BankListAdapter.BankHolder> implements Filterable {

    /**
     * Gets the tapped bank when it becomes the selection, or a clear notice when the selected bank
     * is tapped a second time.
     */
    public interface BankItemListener {
        void onBankSelected(BankDetails bank);

        void onBankCleared();
    }

    private final Context context;
    /**
     * Full set from the last setItems call; performFiltering reads only this list.
     */
    private final List<BankDetails> allBanks = new ArrayList<>();
    /**
     * Rows currently displayed; the positions passed to onBindViewHolder and getItemCount index
     * this list.
     */
    private final List<BankDetails> shownBanks = new ArrayList<>();
    private BankItemListener itemListener;
    /**
     * Null when nothing is picked; compared with == in binding and in the tap handler, not with
     * equals.
     */
    private BankDetails selectedBank;

    public BankListAdapter(Context context) {
        this.context = context;
    }

    /**
     * A null argument leaves both lists empty, so no rows show. The contents are copied with
     * addAll, so later changes to the caller's list do not reach the adapter.
     */
    public void setItems(List<BankDetails> banks) {
        allBanks.clear();
        shownBanks.clear();
        if (banks != null) {
            allBanks.addAll(banks);
            shownBanks.addAll(banks);
        }
        notifyDataSetChanged();
    }

    public void setItemListener(BankItemListener itemListener) {
        this.itemListener = itemListener;
    }

    @NonNull
    @Override
    public BankHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new BankHolder(LayoutInflater.from(context).inflate(R.layout.item_bank, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull BankHolder holder, int position) {
        BankDetails bank = shownBanks.get(position);
        holder.bankName.setText(bank.getBankName());
        // Only the row holding the selected reference gets the highlight. Every other row gets a
        // null background, so a recycled view drops a highlight left over from an earlier bank.
        holder.itemView.setBackground(bank == selectedBank
                ? ContextCompat.getDrawable(context, R.drawable.rounded_corner_green_border) : null);
        // A tap on the selected bank clears the selection; a tap on any other bank replaces it.
        // The full refresh afterwards redraws both the old and the new highlighted row.
        holder.itemView.setOnClickListener(v -> {
            if (selectedBank == bank) {
                selectedBank = null;
                if (itemListener != null) itemListener.onBankCleared();
            } else {
                selectedBank = bank;
                if (itemListener != null) itemListener.onBankSelected(bank);
            }
            notifyDataSetChanged();
        });
    }

    @Override
    public int getItemCount() {
        return shownBanks.size();
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // A null constraint becomes an empty query. Trimming and lower-casing with
                // Locale.ROOT make matching ignore case and outer spaces: "  Bank " becomes "bank"
                // and matches a name such as "My Bank Ltd".
                String query = constraint == null ? "" : constraint.toString().trim().toLowerCase(Locale.ROOT);
                List<BankDetails> matches = new ArrayList<>();
                for (BankDetails bank : allBanks) {
                    // An empty query keeps every bank. A bank with a null name appears only while
                    // the query is empty.
                    if (query.isEmpty() || (bank.getBankName() != null && bank.getBankName().toLowerCase(Locale.ROOT).contains(query))) {
                        matches.add(bank);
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
                // The contents are replaced in place rather than the list swapped, which keeps the
                // field final and shared with getItemCount.
                shownBanks.clear();
                shownBanks.addAll((List<BankDetails>) results.values);
                notifyDataSetChanged();
            }
        };
    }

    static final class BankHolder extends RecyclerView.ViewHolder {
        final AppCompatTextView bankName;

        BankHolder(View view) {
            super(view);
            bankName = view.findViewById(R.id.tv_bank_item_name);
        }
    }
}
