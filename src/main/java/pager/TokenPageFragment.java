/*
 * Each page's denominations are fixed in onCreate by the KEY_IS_COINS argument. PickerAdapter
 * binds one row per denomination and reads counts through countOf. Plus and minus go through
 * setCount, which rewrites the shared selection, mirrors it into MainActivity.tokens and posts the
 * new total, so the Notes and Coins pages edit one selection together. maxOf bounds the plus
 * button. showSelectedTokens is a static helper that lists that same selection elsewhere.
 */
package pager;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import adapter.TokenListAdapter;
import analytics.AnalyticsTracker;
import session.TokenEntry;
import viewmodel.SendTokenViewModel;

import org.elnenor.token.MainActivity;
import org.elnenor.token.R;
import org.elnenor.token.loadtoken.LoadTokenParentFragment;
import org.elnenor.token.utils.AppUtils;
import org.elnenor.token.utils.model.Token;

/**
 * One page of the Notes/Coins token picker (TabPagerAdapter). Each row is a denomination with
 * minus/plus buttons. Every change is written to the tracker's selected-token map (keyed by the
 * denomination text) and to MainActivity.tokens, and the running total of the whole selection is
 * posted to SendTokenViewModel and the tracker. Loading picks any count; unloading and sending
 * pick at most the count the wallet holds.
 */
public class TokenPageFragment extends Fragment {

    /**
     * Largest first, which is also the row order on the Notes page.
     */
    private static final double[] NOTES = {2000, 500, 100, 50, 20, 10, 5, 2};
    /**
     * Coins page rows: one rupee, then half a rupee.
     */
    private static final double[] COINS = {1, 0.5};

    /**
     * Kept from onAttach; binding and setCount use it for resources and cast it to reach the
     * activity.
     */
    private Context context;
    private double[] denominations;
    private RecyclerView tokenList;

    public static TokenPageFragment newInstance(boolean coins) {
        TokenPageFragment fragment = new TokenPageFragment();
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
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, or with the flag false, the page shows NOTES.
        denominations = getArguments() != null && getArguments().getBoolean("KEY_IS_COINS") ? COINS : NOTES;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_token_page, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        tokenList = view.findViewById(R.id.rv_token_page);
        tokenList.setLayoutManager(new LinearLayoutManager(context, RecyclerView.VERTICAL, false));
        // The adapter reads denominations, which onCreate has already set by the time the view
        // exists.
        tokenList.setAdapter(new PickerAdapter());
    }

    @Override
    public void onResume() {
        super.onResume();
        // The host screens reset the selection on resume, so the counts are redrawn from it.
        tokenList.getAdapter().notifyDataSetChanged();
    }

    private static String keyOf(double denomination) {
        // Keys are the formatted text, not the double, so every reader and writer of the selection
        // must format the same way.
        return AppUtils.getInstance().formatTwoDecimals(denomination);
    }

    private HashMap<String, TokenEntry> selection() {
        // A null map from the tracker becomes a fresh empty one; it is stored back only when
        // setCount writes it.
        HashMap<String, TokenEntry> selected = AnalyticsTracker.getInstance().getSelectedTokens();
        return selected != null ? selected : new HashMap<>();
    }

    private int countOf(double denomination) {
        // A denomination that is not in the selection counts as 0.
        TokenEntry entry = selection().get(keyOf(denomination));
        return entry != null ? entry.getCount() : 0;
    }

    /**
     * The highest count that may be picked: unlimited when loading, else the wallet's holding.
     */
    private int maxOf(double denomination) {
        // Loading adds new tokens, so the wallet's holding is no limit there.
        if (getParentFragment() instanceof LoadTokenParentFragment) {
            return Integer.MAX_VALUE;
        }
        HashMap<Double, Integer> held = AnalyticsTracker.getInstance().getDenominationCounts();
        // A missing map or a denomination the wallet lacks gives 0, so plus does nothing for that
        // row.
        Integer count = held != null ? held.get(denomination) : null;
        return count != null ? count : 0;
    }

    /**
     * The value of a selection: each denomination times its count, summed.
     */
    public static double totalOf(Map<String, TokenEntry> selected) {
        double total = 0;
        for (Map.Entry<String, TokenEntry> entry : selected.entrySet()) {
            // Example: 500×2 plus 0.5×3 gives 1001.5.
            total += entry.getValue().getDenomination() * entry.getValue().getCount();
        }
        return total;
    }

    /**
     * Fills the selected-tokens sheet (bottom_sheet_token_list_layout) of the load and unload
     * screens from the tracker's selection, sorted by value. With no selected tokens, the list is
     * hidden and a message is shown in its place.
     */
    public static void showSelectedTokens(Context context, RecyclerView list, AppCompatTextView noToken) {
        list.setLayoutManager(new LinearLayoutManager(context, RecyclerView.VERTICAL, false));
        List<Token> tokens = new ArrayList<>();
        // Reads the tracker map directly, so the map must be non-null here, unlike the path
        // through selection().
        for (Map.Entry<String, TokenEntry> entry : AnalyticsTracker.getInstance().getSelectedTokens().entrySet()) {
            // Serial numbers are not known here, so each Token gets an empty list.
            tokens.add(new Token(entry.getValue().getDenomination(), entry.getValue().getCount()));
        }
        if (tokens.size() > 0) {
            list.setVisibility(View.VISIBLE);
            noToken.setVisibility(View.GONE);
            // HashMap iteration order is not defined, so the list is sorted before it is shown.
            AppUtils.getInstance().sortedTokens(tokens);
            list.setAdapter(new TokenListAdapter(context, tokens));
        } else {
            list.setVisibility(View.GONE);
            noToken.setVisibility(View.VISIBLE);
            noToken.setText(context.getResources().getString(R.string.message_no_token_selected));
        }
    }

    private void setCount(double denomination, int count) {
        HashMap<String, TokenEntry> selected = selection();
        // A count of 0 removes the key rather than storing a zero entry, so totals and the sheet
        // see only picked denominations.
        if (count > 0) {
            selected.put(keyOf(denomination), new TokenEntry(denomination, count));
        } else {
            selected.remove(keyOf(denomination));
        }
        // Written back because selection() may have returned a fresh map when the tracker had
        // none.
        AnalyticsTracker.getInstance().setSelectedTokens(selected);

        // The activity's token list mirrors the selection: every entry of this denomination is
        // dropped, then replaced by one holding the new count.
        if (context instanceof MainActivity && ((MainActivity) context).tokens != null) {
            List<Token> tokens = ((MainActivity) context).tokens;
            for (Iterator<Token> it = tokens.iterator(); it.hasNext(); ) {
                if (it.next().getDenomination() == denomination) {
                    it.remove();
                }
            }
            if (count > 0) {
                tokens.add(new Token(denomination, count));
            }
        }

        // Both pages share the one map, so the total spans notes and coins. Example: two 500 notes
        // and three 1 coins post 1003.
        double total = totalOf(selected);
        AnalyticsTracker.getInstance().setAmount(total);
        // The provider is scoped to the activity, so every user of it gets the same ViewModel. The
        // context must be an AppCompatActivity or this cast throws.
        new ViewModelProvider((AppCompatActivity) context).get(SendTokenViewModel.class).setAmount(total);
    }

    private class PickerAdapter extends RecyclerView.Adapter<PickerHolder> {
        @NonNull
        @Override
        public PickerHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new PickerHolder(LayoutInflater.from(context).inflate(R.layout.list_item_token_picker, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull PickerHolder holder, int position) {
            double denomination = denominations[position];
            holder.image.setImageDrawable(ContextCompat.getDrawable(context, TokenListAdapter.imageOf(denomination)));
            holder.denomination.setText(String.format(context.getResources().getString(R.string.text_transaction_amount),
                    AppUtils.getInstance().formatTwoDecimals(denomination)));
            // Counts are read fresh on every bind, so rows show changes made on the other page.
            holder.count.setText(String.valueOf(countOf(denomination)));
            holder.minus.setOnClickListener(v -> {
                // The count is read at click time rather than captured at bind, so it stays
                // correct after rebinds or edits made elsewhere.
                int count = countOf(denomination);
                if (count > 0) {
                    setCount(denomination, count - 1);
                    // Only this row's text is updated; the adapter is not notified, since no other
                    // row shows this count.
                    holder.count.setText(String.valueOf(count - 1));
                }
            });
            holder.plus.setOnClickListener(v -> {
                int count = countOf(denomination);
                // When loading the bound is Integer.MAX_VALUE; otherwise, with two 500 notes held,
                // plus stops at 2.
                if (count < maxOf(denomination)) {
                    setCount(denomination, count + 1);
                    holder.count.setText(String.valueOf(count + 1));
                }
            });
        }

        @Override
        public int getItemCount() {
            return denominations.length;
        }
    }

    /**
     * Holds the five row views, looked up once for each inflated row.
     */
    static class PickerHolder extends RecyclerView.ViewHolder {
        final AppCompatImageView image;
        final AppCompatTextView denomination;
        final AppCompatTextView count;
        final AppCompatTextView minus;
        final AppCompatTextView plus;

        PickerHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.iv_token_image);
            denomination = itemView.findViewById(R.id.tv_token_denomination);
            count = itemView.findViewById(R.id.tv_token_count);
            minus = itemView.findViewById(R.id.tv_token_minus);
            plus = itemView.findViewById(R.id.tv_token_plus);
        }
    }
}
