/*
 * Shows one formatted text line per serial number string. TokenSerialAdapter uses it for the
 * nested list inside each of its rows. Each non-empty string is inserted into the
 * text_serial_number resource. A null list produces no rows.
 */
package org.elnenor.token.common;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import org.elnenor.token.R;

public class SerialNumberAdapter extends RecyclerView.Adapter<SerialNumberAdapter.SerialNumberHolder> {
    private final Context context;
    private final List<String> serialNumbers;

    public SerialNumberAdapter(Context context, List<String> serialNumbers) {
        this.context = context;
        this.serialNumbers = serialNumbers;
    }

    @NonNull
    @Override
    public SerialNumberHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new SerialNumberHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_token_serial_number, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull SerialNumberHolder holder, int position) {
        String item;
        if (serialNumbers != null) {
            item = serialNumbers.get(position);
            // An empty string clears the row's text.
            if (!item.isEmpty()) {
                // Text is set on every bind, which overwrites whatever a recycled row showed
                // before. The serial number is the only format argument.
                holder.getSerialNumberView().setText(String.format(context.getResources().getString(R.string.text_serial_number), serialNumbers.get(position)));
            } else {
                holder.getSerialNumberView().setText("");
            }
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so onBindViewHolder is not called with it.
        return (serialNumbers != null) ? serialNumbers.size() : 0;
    }

    /**
     * Caches the row's text view so binding does no view lookup.
     */
    public static class SerialNumberHolder extends RecyclerView.ViewHolder {
        private final AppCompatTextView serialNumberView;

        public SerialNumberHolder(@NonNull View itemView) {
            super(itemView);

            serialNumberView = itemView.findViewById(R.id.tv_serial_number);
        }

        public AppCompatTextView getSerialNumberView() {
            return serialNumberView;
        }
    }
}
