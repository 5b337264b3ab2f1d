/*
 * Binds FilterItem options to rows and turns taps into row positions passed to a CodeCallback. The
 * adapter never changes a selection itself: it reads isSelected only while binding. After the
 * listener moves the selected flag, it must notify the adapter before the marks redraw. The list
 * is held by reference, so changes to its items show on the next bind.
 */
package filter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import app.network.request.CodeCallback;
import filterdata.FilterItem;

import org.elnenor.token.R;

/**
 * Options of the transaction filter sheet. A row shows its label and a mark when selected; a tap
 * reports the row position. The listener decides which row becomes selected.
 */
public class FilterAdapter extends RecyclerView.Adapter<FilterAdapter.FilterViewHolder> {

    private final Context context;
    private final List<FilterItem> items;
    /**
     * May stay null; taps are then ignored.
     */
    private CodeCallback listener;

    public FilterAdapter(Context context, List<FilterItem> items) {
        this.context = context;
        this.items = items;
    }

    public void setOnFilterSelectedListener(CodeCallback listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public FilterViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new FilterViewHolder(LayoutInflater.from(context).inflate(R.layout.item_transaction_filter, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull FilterViewHolder holder, int position) {
        FilterItem item = items.get(position);
        holder.label.setText(item.getLabel());
        // INVISIBLE rather than GONE keeps the mark's space, so labels stay aligned whether or not
        // their row is selected.
        holder.selectedMark.setVisibility(item.isSelected() ? View.VISIBLE : View.INVISIBLE);
        holder.itemView.setOnClickListener(v -> {
            // The position is read at tap time rather than captured from the bind, so it stays
            // right after rows move. NO_POSITION during a layout change is skipped.
            int pos = holder.getAdapterPosition();
            if (pos != RecyclerView.NO_POSITION && listener != null) {
                listener.onCode(pos);
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list is treated as empty.
        return items != null ? items.size() : 0;
    }

    public static class FilterViewHolder extends RecyclerView.ViewHolder {
        final TextView label;
        final ImageView selectedMark;

        FilterViewHolder(View itemView) {
            super(itemView);
            label = itemView.findViewById(R.id.tv_filter_label);
            selectedMark = itemView.findViewById(R.id.iv_filter_selected);
        }
    }
}
