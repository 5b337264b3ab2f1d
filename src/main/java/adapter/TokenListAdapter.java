/*
 * Binds each chosen token to a row that shows its quantity text, its row total and a denomination
 * image. quantityText and imageOf are static, so other screens can build the same text and image
 * without an adapter. The token list is held as given and is read only at bind time.
 */
package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import org.elnenor.token.R;
import org.elnenor.token.utils.AppUtils;
import org.elnenor.token.utils.model.Token;

/**
 * Rows of chosen tokens: the denomination image, "n notes/coins of d" and the row total. Used by
 * the load and unload confirmation screens, the selected-token sheets and the send screens.
 */
public class TokenListAdapter extends RecyclerView.Adapter<TokenListAdapter.TokenHolder> {

    private final Context context;
    /**
     * Held as given; a null list shows zero rows.
     */
    private final List<Token> tokens;

    public TokenListAdapter(Context context, List<Token> tokens) {
        this.context = context;
        this.tokens = tokens;
    }

    @NonNull
    @Override
    public TokenHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new TokenHolder(LayoutInflater.from(context).inflate(R.layout.list_item_token, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull TokenHolder holder, int position) {
        Token token = tokens.get(position);
        String denomination = AppUtils.getInstance().formatTwoDecimals(token.getDenomination());
        holder.quantity.setText(quantityText(context, token.getDenomination(), token.getCount()));
        // The row total is denomination times count. For example, 50 × 3 = 150 is formatted to two
        // decimals and placed in text_transaction_amount.
        holder.total.setText(String.format(context.getResources().getString(R.string.text_transaction_amount),
                AppUtils.getInstance().formatTwoDecimals(token.getDenomination() * token.getCount())));
        // The drawable is chosen by an exact value match in imageOf.
        holder.image.setImageDrawable(ContextCompat.getDrawable(context, imageOf(token.getDenomination())));
    }

    /**
     * "n notes of d" for values of 2 and above, "n coins of d" below, singular for one token.
     */
    public static String quantityText(Context context, double denomination, int count) {
        // The threshold 2 separates notes from coins, and a count above 1 picks the plural. For
        // example, (0.5, 4) gives the plural coin string and (10, 1) the singular note string. A
        // count of 0 also takes the singular.
        int res;
        if (denomination >= 2) {
            res = count > 1 ? R.string.text_token_of_notes : R.string.text_token_of_note;
        } else {
            res = count > 1 ? R.string.text_token_of_coins : R.string.text_token_of_coin;
        }
        // The count is passed as a String, followed by the two-decimal denomination text, in that
        // order as the format arguments.
        return String.format(context.getResources().getString(res), "" + count,
                AppUtils.getInstance().formatTwoDecimals(denomination));
    }

    /**
     * The image of a denomination; values without one of their own get the one-rupee coin.
     */
    public static int imageOf(double denomination) {
        // These checks use exact double equality. A computed value such as 49.999 matches nothing
        // and falls through to the default image.
        if (denomination == 0.5) return R.drawable.icon_fifty_paisa_new;
        if (denomination == 2) return R.drawable.icon_note_two;
        if (denomination == 5) return R.drawable.icon_note_five;
        if (denomination == 10) return R.drawable.icon_note_ten;
        if (denomination == 20) return R.drawable.icon_note_twenty;
        if (denomination == 50) return R.drawable.icon_note_fifty;
        if (denomination == 100) return R.drawable.icon_note_hundred;
        if (denomination == 200) return R.drawable.icon_note_two_hundred;
        if (denomination == 500) return R.drawable.icon_note_five_hundred;
        if (denomination == 2000) return R.drawable.icon_note_two_thousand;
        // Every unmatched value lands here, including 1, 0 and negatives.
        return R.drawable.icon_coin_one;
    }

    @Override
    public int getItemCount() {
        // A null list gives zero rows.
        return tokens != null ? tokens.size() : 0;
    }

    public static class TokenHolder extends RecyclerView.ViewHolder {
        final AppCompatImageView image;
        final AppCompatTextView quantity;
        final AppCompatTextView total;

        TokenHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.iv_token_image);
            quantity = itemView.findViewById(R.id.tv_token_quantity);
            total = itemView.findViewById(R.id.tv_token_total_amount);
        }
    }
}
