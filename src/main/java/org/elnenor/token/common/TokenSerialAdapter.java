/*
 * Binds TokenItem entries into rows like those of ChosenTokenAdapter and adds a nested list of
 * each token's serial numbers under its row. On each bind it parses the quantity and denomination
 * strings, sets the note or coin caption and the two-decimal total, and picks the image by exact
 * denomination text. It then either attaches a new SerialNumberAdapter with a fresh reversed
 * vertical layout manager, or hides the nested list when there are no serials. A non-numeric
 * quantity or denomination throws NumberFormatException while binding.
 */
package org.elnenor.token.common;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.network.model.TokenItem;

import java.text.DecimalFormat;
import java.util.List;

import org.elnenor.token.R;

public class TokenSerialAdapter extends RecyclerView.Adapter<TokenSerialAdapter.TokenSerialHolder> {
    private final Context context;
    private final List<TokenItem> tokens;
    /**
     * Gives totals exactly two decimals, e.g. 1.5 becomes 1.50.
     */
    private final DecimalFormat decimalFormat = new DecimalFormat("0.00");

    public TokenSerialAdapter(Context context, List<TokenItem> tokens) {
        this.context = context;
        this.tokens = tokens;
    }

    @NonNull
    @Override
    public TokenSerialHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new TokenSerialHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_token_and_serial_number, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull TokenSerialHolder holder, int position) {
        // A null token list yields zero items, so this lookup only runs on a non-null list.
        TokenItem token = tokens.get(position);
        int tokenQuantity = Integer.parseInt(token.getQuantity());
        double tokenAmount = Double.parseDouble(token.getDenomination());
        // The int 2 is widened to 2.0 for the comparison. So "2.0" takes the note wording and
        // "1.00" or "0.5" take the coin wording.
        if (tokenAmount >= 2) {
            // A quantity above 1 selects the plural resource, and 1 or less selects the singular
            // one. Both values are passed as the original strings.
            holder.getQuantityView().setText(tokenQuantity > 1 ?
                    String.format(context.getResources().getString(R.string.text_token_of_notes), "" + token.getQuantity(), "" + token.getDenomination()) :
                    String.format(context.getResources().getString(R.string.text_token_of_note), "" + token.getQuantity(), "" + token.getDenomination()));
        } else {
            holder.getQuantityView().setText(tokenQuantity > 1 ?
                    String.format(context.getResources().getString(R.string.text_token_of_coins), "" + token.getQuantity(), "" + token.getDenomination()) :
                    String.format(context.getResources().getString(R.string.text_token_of_coin), "" + token.getQuantity(), "" + token.getDenomination()));
        }
        // The total goes through a string and back to double before formatting. For example, 3
        // times "0.5" gives 1.5, which is displayed as 1.50.
        String totalAmount = String.valueOf(tokenQuantity * Double.parseDouble(token.getDenomination()));
        holder.getTotalAmountView().setText(String.format(context.getResources().getString(R.string.text_transaction_amount), decimalFormat.format(Double.parseDouble(totalAmount)) + ""));

        // Exact string match. Unlike ChosenTokenAdapter, this also accepts ".5" and ".50" for the
        // 0.5 image. Any other spelling, such as "2", clears the image view.
        switch (String.valueOf(token.getDenomination())) {
            case ".50":
            case ".5":
            case "0.5":
            case "0.50":
                holder.getImageView().setImageDrawable(ContextCompat.getDrawable(context, R.drawable.icon_fifty_paisa_new));
                break;
            case "1.00":
            case "1.0":
                holder.getImageView().setImageDrawable(ContextCompat.getDrawable(context, R.drawable.icon_coin_one));
                break;
            case "2.0":
            case "2.00":
                holder.getImageView().setImageDrawable(ContextCompat.getDrawable(context, R.drawable.icon_note_two));
                break;
            case "5.0":
            case "5.00":
                holder.getImageView().setImageDrawable(ContextCompat.getDrawable(context, R.drawable.icon_note_five));
                break;
            case "10.0":
            case "10.00":
                holder.getImageView().setImageDrawable(ContextCompat.getDrawable(context, R.drawable.icon_note_ten));
                break;
            case "20.00":
            case "20.0":
                holder.getImageView().setImageDrawable(ContextCompat.getDrawable(context,  R.drawable.icon_note_twenty));
                break;
            case "50.00":
            case "50.0":
                holder.getImageView().setImageDrawable(ContextCompat.getDrawable(context, R.drawable.icon_note_fifty));
                break;
            case "100.00":
            case "100.0":
                holder.getImageView().setImageDrawable(ContextCompat.getDrawable(context, R.drawable.icon_note_hundred));
                break;
            case "200.00":
            case "200.0":
                holder.getImageView().setImageDrawable(ContextCompat.getDrawable(context, R.drawable.icon_note_two_hundred));
                break;
            case "500.0":
            case "500.00":
                holder.getImageView().setImageDrawable(ContextCompat.getDrawable(context, R.drawable.icon_note_five_hundred));
                break;
            case "2000.00":
            case "2000.0":
                holder.getImageView().setImageDrawable(ContextCompat.getDrawable(context, R.drawable.icon_note_two_thousand));
                break;
            // Needed because holders are reused: an unmatched denomination would otherwise show
            // the image of the previous row.
            default:
                holder.getImageView().setImageDrawable(null);
                break;
        }
        // A null or empty serial list hides the nested list entirely and leaves its old adapter
        // attached but invisible.
        if (token.getSerialNumbers() != null && token.getSerialNumbers().size() > 0) {
            // Each bind creates a new adapter and layout manager for the nested list, replacing
            // those left from any earlier item on this holder.
            SerialNumberAdapter serialNumberAdapter = new SerialNumberAdapter(context, token.getSerialNumbers());
            // a recycled holder may have been hidden for an earlier item
            holder.getSerialNumberList().setVisibility(View.VISIBLE);
            // reverseLayout is true, so the first serial in the list is drawn at the bottom. For
            // example, ["A", "B"] shows B above A.
            holder.getSerialNumberList().setLayoutManager(new LinearLayoutManager(context, RecyclerView.VERTICAL, true));
            holder.getSerialNumberList().setAdapter(serialNumberAdapter);
        } else {
            holder.getSerialNumberList().setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return (tokens != null) ? tokens.size() : 0;
    }

    /**
     * Caches the row's views, including the nested RecyclerView that onBindViewHolder fills or
     * hides.
     */
    public static class TokenSerialHolder extends RecyclerView.ViewHolder {
        private final AppCompatImageView imageView;
        private final AppCompatTextView quantityView;
        private final AppCompatTextView totalAmountView;
        /**
         * Assigned only in the constructor, while its adapter and layout manager change on each
         * bind.
         */
        private RecyclerView serialNumberList;

        public TokenSerialHolder(@NonNull View itemView) {
            super(itemView);

            imageView = itemView.findViewById(R.id.iv_token_image);
            quantityView = itemView.findViewById(R.id.tv_token_quantity);
            totalAmountView = itemView.findViewById(R.id.tv_token_total_amount);
            serialNumberList = itemView.findViewById(R.id.rv_token_serial_number);
        }

        public AppCompatTextView getQuantityView() {
            return quantityView;
        }

        public AppCompatTextView getTotalAmountView() {
            return totalAmountView;
        }

        public AppCompatImageView getImageView() {
            return imageView;
        }

        public RecyclerView getSerialNumberList() {
            return serialNumberList;
        }
    }
}
