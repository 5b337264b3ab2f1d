package q5;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import adapter.TokenListAdapter;
import analytics.AnalyticsTracker;

import org.elnenor.token.R;
import org.elnenor.token.utils.AppUtils;
import org.elnenor.token.utils.model.Token;

/**
 * A tab of UserWalletFragment: the held notes or coins, one row per denomination with the count,
 * the row total and the serial numbers.
 */
public class WalletTokensFragment extends Fragment {

    private Context context;

    public static WalletTokensFragment newInstance(boolean coins) {
        WalletTokensFragment fragment = new WalletTokensFragment();
        Bundle args = new Bundle();
        args.putBoolean("KEY_IS_COINS", coins);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_token_page, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        boolean coins = getArguments() != null && getArguments().getBoolean("KEY_IS_COINS");
        List<Token> held = coins ? AnalyticsTracker.getInstance().getCoins() : AnalyticsTracker.getInstance().getTokens();
        RecyclerView list = view.findViewById(R.id.rv_token_page);
        list.setLayoutManager(new LinearLayoutManager(context, RecyclerView.VERTICAL, false));
        list.setAdapter(new HeldTokenAdapter(held));
    }

    private class HeldTokenAdapter extends RecyclerView.Adapter<HeldTokenHolder> {
        private final List<Token> tokens;

        HeldTokenAdapter(List<Token> tokens) {
            this.tokens = tokens;
        }

        @NonNull
        @Override
        public HeldTokenHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new HeldTokenHolder(LayoutInflater.from(context).inflate(R.layout.list_item_wallet_token, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull HeldTokenHolder holder, int position) {
            Token token = tokens.get(position);
            holder.image.setImageDrawable(ContextCompat.getDrawable(context, TokenListAdapter.imageOf(token.getDenomination())));
            holder.quantity.setText(TokenListAdapter.quantityText(context, token.getDenomination(), token.getCount()));
            holder.total.setText(String.format(context.getResources().getString(R.string.text_transaction_amount),
                    AppUtils.getInstance().formatTwoDecimals(token.getDenomination() * token.getCount())));
            List<String> serials = token.getSerialNumbers();
            holder.serials.setText(serials != null ? TextUtils.join("\n", serials) : "");
        }

        @Override
        public int getItemCount() {
            return tokens != null ? tokens.size() : 0;
        }
    }

    static class HeldTokenHolder extends RecyclerView.ViewHolder {
        final AppCompatImageView image;
        final AppCompatTextView quantity;
        final AppCompatTextView total;
        final AppCompatTextView serials;

        HeldTokenHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.iv_token_image);
            quantity = itemView.findViewById(R.id.tv_token_quantity);
            total = itemView.findViewById(R.id.tv_token_total_amount);
            serials = itemView.findViewById(R.id.tv_token_serials);
        }
    }
}
