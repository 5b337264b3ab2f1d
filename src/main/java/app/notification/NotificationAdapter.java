/*
 * Binds transaction records into notification rows of a RecyclerView, and fills the description,
 * clock icon, time and amount only for records that isPendingRequest accepts. onCreateViewHolder
 * inflates list_item_notification, and NotificationViewHolder looks up its four child views once.
 * onBindViewHolder then reads the record at the bound position and attaches a click handler that
 * passes that record to the OnItemClickListener given to the constructor. The constructor's
 * context supplies the inflater, the string templates and the drawables.
 */
package app.notification;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import androidx.core.content.ContextCompat;
import app.network.model.TransactionRecord;

import java.util.List;

import org.elnenor.token.R;

public class NotificationAdapter extends RecyclerView.Adapter<NotificationAdapter.NotificationViewHolder> {

    public Context context;
    public List<TransactionRecord> items;

    /**
     * Receives each tapped record. It is called without a null check, so the constructor needs a
     * non-null listener.
     */
    public OnItemClickListener listener;

    public NotificationAdapter(Context context, List<TransactionRecord> items, OnItemClickListener listener) {
        this.context = context;
        this.items = items;
        this.listener = listener;
    }

    /**
     * Looks the record up by the position captured when the row was bound, reading the list as it
     * stands at click time.
     */
    private void handleItemClick(int position, View view){
        listener.onItemSelected(items.get(position));
    }

    @Override
    public void onBindViewHolder(@NonNull NotificationViewHolder holder, @SuppressLint("RecyclerView") int position) {
        // A non-recyclable holder is not handed to another record. Rows that skip the pending
        // branch below therefore keep the layout's own content rather than text left over from a
        // different record.
        holder.setIsRecyclable(false);
        // Only pending collect requests get the request-specific content
        if (isPendingRequest(items.get(position))) {
            NotificationViewHolder.getDescriptionView
                    (holder).
                    setText(String.format(
                            context.getResources().getString(R.string.text_request_from),
                            items.get(position).getToName()));
            NotificationViewHolder.getStatusIcon(holder).setImageDrawable(ContextCompat.getDrawable(context,R.drawable.ic_clock_orange));
            // The date/time view shows the record's txnTime field.
            NotificationViewHolder.getDateTimeView(holder).setText(items.get(position).getTxnTime());
            // The amount text is built by formatting txnAmount into the amount template.
            NotificationViewHolder.getAmountView(holder).setText(String.format(context.getResources().getString(R.string.text_transaction_amount),items.get(position).getTxnAmount()));

        }
        // Each bind replaces the row's click listener, so a row reports the position from its
        // latest bind.
        holder.itemView.setOnClickListener(view -> handleItemClick(position,view));
    }

    @NonNull
    @Override
    public NotificationViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.list_item_notification, parent, false);
        return new NotificationViewHolder(view);
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so the RecyclerView binds no rows and never indexes into
        // it.
        return items != null ? items.size() : 0;
    }

    /**
     * A pending collect request to this wallet: status PENDING and type COLLECT or
     * RECEIVE_COLLECT, the type the history gives an incoming request.
     */
    public static boolean isPendingRequest(TransactionRecord record) {
        // A null or empty status fails at isEmpty before trim runs. The status is trimmed but the
        // type is not, so a status of " pending " matches while a type of " COLLECT" does not. A
        // null type makes both equalsIgnoreCase calls return false.
        return !TextUtils.isEmpty(record.getTxnStatus()) && record.getTxnStatus().trim().equalsIgnoreCase("PENDING")
                && ("COLLECT".equalsIgnoreCase(record.getTxnType()) || "RECEIVE_COLLECT".equalsIgnoreCase(record.getTxnType()));
    }

    public interface OnItemClickListener {
        void onItemSelected(TransactionRecord transactionRecord);
    }

    public static class NotificationViewHolder extends RecyclerView.ViewHolder {
        public AppCompatTextView
                descriptionView, dateTimeView, amountView;
        public AppCompatImageView statusIcon;

        /**
         * Resolves the four child views once per inflated row, so binding does no view lookups.
         */
        public NotificationViewHolder(View itemView) {
            super(itemView);
            descriptionView = itemView.findViewById(R.id.tv_notification_description);
            statusIcon = itemView.findViewById(R.id.iv_notification_status);
            dateTimeView = itemView.findViewById(R.id.tv_notification_date_time);
            amountView = itemView.findViewById(R.id.tv_notification_amount);
        }

        public static AppCompatTextView getDescriptionView(NotificationViewHolder holder) {
            return holder.descriptionView;
        }

        public static AppCompatImageView getStatusIcon(NotificationViewHolder holder) {
            return holder.statusIcon;
        }

        public static AppCompatTextView getDateTimeView(NotificationViewHolder holder) {
            return holder.dateTimeView;
        }

        public static AppCompatTextView getAmountView(NotificationViewHolder holder) {
            return holder.amountView;
        }
    }
}
