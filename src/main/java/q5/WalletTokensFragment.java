/*
 * Builds one tab of the wallet screen. newInstance stores in the arguments bundle whether the tab
 * lists coins, and onAttach keeps the context. onViewCreated reads that flag, takes the matching
 * held list from the AnalyticsTracker singleton and turns each Token into one TokenItem row for
 * TokenSerialAdapter in a vertical list. The flag travels in the arguments so that it survives the
 * fragment being recreated. The rows are built once per view, so a changed holding shows only when
 * the view is made again.
 */
package q5;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import analytics.AnalyticsTracker;
import app.network.model.TokenItem;

import org.elnenor.token.R;
import org.elnenor.token.common.TokenSerialAdapter;
import org.elnenor.token.utils.model.Token;

/**
 * A tab of UserWalletFragment: the held notes or coins, one row per denomination with the count,
 * the row total and the serial numbers.
 */
public class WalletTokensFragment extends Fragment {

    /**
     * The hosting context, set in onAttach and used for the layout manager and the adapter.
     */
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
        // Missing arguments, for example a fragment made without newInstance, fall back to the
        // notes tab (false).
        boolean coins = getArguments() != null && getArguments().getBoolean("KEY_IS_COINS");
        List<Token> held = coins ? AnalyticsTracker.getInstance().getCoins() : AnalyticsTracker.getInstance().getTokens();
        List<TokenItem> rows = new ArrayList<>();
        // A null list from the tracker gives an empty list instead of a crash. Each Token gives
        // exactly one row: a 500 denomination with count 3 becomes the strings "500.00" and "3".
        if (held != null) {
            for (Token token : held) {
                // TokenSerialAdapter parses the denomination, so it is written with a dot whatever
                // the device language.
                rows.add(new TokenItem(String.format(Locale.ROOT, "%.2f", token.getDenomination()),
                        String.valueOf(token.getCount()), token.getSerialNumbers()));
            }
        }
        // The adapter is set on every view creation, so the list shows the holding as it was at
        // that moment.
        RecyclerView list = view.findViewById(R.id.rv_token_page);
        list.setLayoutManager(new LinearLayoutManager(context, RecyclerView.VERTICAL, false));
        list.setAdapter(new TokenSerialAdapter(context, rows));
    }
}
