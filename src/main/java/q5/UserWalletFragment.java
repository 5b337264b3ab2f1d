/*
 * The screen is built once in onViewCreated. It hides the app chrome, shows the stored balance,
 * and wires a two-tab ViewPager. WalletPagerAdapter checks the tracker's lists for each tab to
 * choose between the holding page and the empty page, and the back icon pops this screen.
 */
package q5;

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
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.util.List;

import analytics.AnalyticsTracker;

import org.elnenor.token.R;
import org.elnenor.token.unloadtoken.NoTokenFragment;
import org.elnenor.token.utils.AppUtils;
import org.elnenor.token.utils.SessionManager;
import org.elnenor.token.utils.model.Token;

/**
 * The wallet view opened from the dashboard: the balance, and the held notes (tab 0) and coins
 * (tab 1) with their counts and serial numbers. The groups are the ones CLUtilities.computeBalanceText
 * stored in the tracker during the sync that precedes this screen. An empty tab shows
 * NoTokenFragment.
 */
public class UserWalletFragment extends Fragment implements View.OnClickListener {

    /**
     * Set in onAttach; used for resources, AppUtils calls and the cast to AppCompatActivity.
     */
    private Context context;

    public static UserWalletFragment newInstance() {
        return new UserWalletFragment();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_user_wallet, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Full-screen look: the title bar and bottom menu are hidden, and the status bar takes the
        // primary colour.
        AppUtils.getInstance().hideTitleBar(context);
        AppUtils.getInstance().hideBottomMenu(context);
        AppUtils.getInstance().setStatusBarColorRes((AppCompatActivity) context, R.color.primary_color);

        AppCompatImageView back = view.findViewById(R.id.iv_user_wallet_back);
        back.setOnClickListener(this);
        AppCompatTextView balance = view.findViewById(R.id.tv_user_wallet_balance);
        // The balance is a string from SessionManager. A null or empty value shows the
        // zero-balance text instead of being parsed.
        String amount = SessionManager.getInstance().getBalance();
        // When the stored value is not empty it must be numeric, or parseDouble throws. The parsed
        // value goes through formatTwoDecimals into the amount template.
        balance.setText(String.format(context.getResources().getString(R.string.text_transaction_amount),
                amount != null && !amount.isEmpty() ? AppUtils.getInstance().formatTwoDecimals(Double.parseDouble(amount))
                        : context.getResources().getString(R.string.text_zero_balance)));

        TabLayout tabLayout = view.findViewById(R.id.tl_user_wallet);
        ViewPager viewPager = view.findViewById(R.id.vp_user_wallet);
        // The child fragment manager ties the tab pages' lifecycle to this fragment.
        viewPager.setAdapter(new WalletPagerAdapter(getChildFragmentManager()));
        tabLayout.setupWithViewPager(viewPager);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.iv_user_wallet_back) {
            // Back passes 2 to popFragments rather than going back a single step.
            AppUtils.getInstance().popFragments(context, 2);
        }
    }

    private class WalletPagerAdapter extends FragmentStatePagerAdapter {
        WalletPagerAdapter(FragmentManager fragmentManager) {
            // Only the visible page is moved to resumed; the other page stays started.
            super(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        @NonNull
        @Override
        public Fragment getItem(int position) {
            // Tab 0 reads getTokens and tab 1 reads getCoins, so the tracker lists must be filled
            // before the pager asks for pages.
            List<Token> held = position == 0 ? AnalyticsTracker.getInstance().getTokens() : AnalyticsTracker.getInstance().getCoins();
            if (held == null || held.isEmpty()) {
                // The empty page is given this tab's own title.
                return NoTokenFragment.newInstance(getPageTitle(position).toString());
            }
            // position == 1 makes the page show coins.
            return WalletTokensFragment.newInstance(position == 1);
        }

        @Override
        public int getCount() {
            // Fixed at two tabs, notes and coins, matching the position checks in getItem and
            // getPageTitle.
            return 2;
        }

        @NonNull
        @Override
        public CharSequence getPageTitle(int position) {
            // Any position other than 0 is titled coins.
            return context.getString(position == 0 ? R.string.text_notes : R.string.text_coins);
        }
    }
}
