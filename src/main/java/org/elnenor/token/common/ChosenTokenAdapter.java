/*
 * Binds a list of TokenItem entries into rows that show a quantity caption, a formatted total and
 * a denomination image. Quantity and denomination arrive as strings and are parsed again on every
 * bind, so a non-numeric value throws NumberFormatException from onBindViewHolder. The caption
 * chooses between note and coin wording by value, and between singular and plural by quantity. The
 * image is chosen by the exact text of the denomination. The list is kept by reference, so the
 * owner's later changes show once the adapter is notified.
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
import androidx.recyclerview.widget.RecyclerView;

import app.network.model.TokenItem;

import java.text.DecimalFormat;
import java.util.List;

import org.elnenor.token.R;

public class ChosenTokenAdapter extends RecyclerView.Adapter<ChosenTokenAdapter.ChosenTokenHolder> {
    /**
     * Source of the string resources and drawables read for every row.
     */
    private final Context context;
    private final List<TokenItem> tokens;
    /**
     * Always prints two decimals: a total of 1.5 shows as 1.50, and 80.0 shows as 80.00.
     */
    private final DecimalFormat decimalFormat = new DecimalFormat("0.00");

    public ChosenTokenAdapter(Context context, List<TokenItem> tokens) {
        this.context = context;
        this.tokens = tokens;
    }

    @NonNull
    @Override
    public ChosenTokenHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ChosenTokenHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_token_chosen, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ChosenTokenHolder holder, int position) {
        // Positions come from getItemCount, which returns 0 for a null list, so a null list is
        // never indexed here.
        TokenItem token = tokens.get(position);
        int tokenQuantity = Integer.parseInt(token.getQuantity());
        double tokenAmount = Double.parseDouble(token.getDenomination());
        // A value of 2.0 or more gets the note wording and anything lower gets the coin wording.
        // For example, "2.00" parses to 2.0 and counts as a note, while "1.0" counts as a coin.
        if (tokenAmount >= 2.) {
            // A quantity of 1 or less, including 0, takes the singular text. Both arguments are
            // the raw strings, so the caption shows the denomination exactly as received, e.g.
            // "0.50" rather than "0.5".
            holder.quantityView.setText(tokenQuantity > 1 ?
                    String.format(context.getResources().getString(R.string.text_token_of_notes), "" + token.getQuantity(), "" + token.getDenomination()) :
                    String.format(context.getResources().getString(R.string.text_token_of_note), "" + token.getQuantity(), "" + token.getDenomination()));
        } else {
            holder.quantityView.setText(tokenQuantity > 1 ?
                    String.format(context.getResources().getString(R.string.text_token_of_coins), "" + token.getQuantity(), "" + token.getDenomination()) :
                    String.format(context.getResources().getString(R.string.text_token_of_coin), "" + token.getQuantity(), "" + token.getDenomination()));
        }
        // The product is turned into a string and then parsed back before formatting. For example,
        // 4 times "20.00" gives 80.0, which is shown as 80.00.
        String totalAmount = String.valueOf(tokenQuantity * Double.parseDouble(token.getDenomination()));
        holder.totalAmountView.setText(String.format(context.getResources().getString(R.string.text_transaction_amount), decimalFormat.format(Double.parseDouble(totalAmount)) + ""));

        // Matching is on the exact denomination string, so "0.50" and "0.5" each need their own
        // case. A spelling such as "2" or ".5" matches nothing and clears the image.
        switch (String.valueOf(token.getDenomination())) {
            case "0.50":
                holder.imageView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.icon_fifty_paisa_new));
                break;
            case "1.00":
            case "1.0":
                holder.imageView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.icon_coin_one));
                break;
            case "2.0":
            case "2.00":
                holder.imageView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.icon_note_two));
                break;
            case "5.0":
            case "5.00":
                holder.imageView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.icon_note_five));
                break;
            case "10.0":
            case "10.00":
                holder.imageView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.icon_note_ten));
                break;
            case "20.00":
            case "20.0":
                holder.imageView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.icon_note_twenty));
                break;
            case "50.00":
            case "50.0":
                holder.imageView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.icon_note_fifty));
                break;
            case "0.5":
                holder.imageView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.icon_fifty_paisa_new));
                break;
            case "100.00":
            case "100.0":
                holder.imageView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.icon_note_hundred));
                break;
            case "200.00":
            case "200.0":
               holder.imageView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.icon_note_two_hundred));
                break;
            case "500.0":
            case "500.00":
                holder.imageView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.icon_note_five_hundred));
                break;
            case "2000.00":
            case "2000.0":
                holder.imageView.setImageDrawable(ContextCompat.getDrawable(context,  R.drawable.icon_note_two_thousand));
                break;
            // Holders are recycled, so without this reset a row with an unmatched denomination
            // would keep the image of an earlier row.
            default:
                holder.imageView.setImageDrawable(null);
                break;
        }
    }

    @Override
    public int getItemCount() {
        // A null list is treated as empty.
        return (tokens != null) ? tokens.size() : 0;
    }


    /**
     * Looks up the three child views once per inflated row, so binding does not search the layout
     * again.
     */
    public static class ChosenTokenHolder extends RecyclerView.ViewHolder {
        public AppCompatImageView imageView;
        public AppCompatTextView quantityView;
        public AppCompatTextView totalAmountView;

        public ChosenTokenHolder(@NonNull View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.iv_token_image);
            quantityView = itemView.findViewById(R.id.tv_token_quantity);
            totalAmountView = itemView.findViewById(R.id.tv_token_total_amount);
        }
    }
}
