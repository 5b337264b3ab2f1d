/*
 * Reads two arguments in onCreate, hands the from-screen marker to AnalyticsTracker at once, and
 * in onViewCreated hides the bottom menu and wires the two buttons. Link bank opens
 * BankSelectFragment with the fromProfile flag. Later clears the marker and replaces this screen
 * with DashboardFragment. Because the marker comes from the arguments, it is published again
 * whenever the fragment is recreated, not only on the first visit.
 */
package org.elnenor.token.onboarding;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.fragment.app.Fragment;

import analytics.AnalyticsTracker;

import org.elnenor.token.R;
import org.elnenor.token.dashboard.DashboardFragment;
import org.elnenor.token.utils.AppUtils;

/**
 * Offers full KYC by linking a bank account, or going on to the dashboard for now. Opened at the
 * end of onboarding and from the dashboard and profile. The from-screen marker given to
 * newInstance is handed to the tracker, where MainActivity's back routing reads it.
 */
public class WalletLinkOptionFragment extends Fragment implements View.OnClickListener {

    private Context context;
    /**
     * Opened from the profile or dashboard: the onboarding progress image is hidden and the flag
     * is passed on to bank selection.
     */
    private boolean fromProfile;
    /**
     * Stays "" when no arguments are given, so the tracker then receives an empty marker.
     */
    private String fromScreen = "";

    public WalletLinkOptionFragment() {
        // Required empty public constructor
    }

    public static WalletLinkOptionFragment newInstance(boolean fromProfile, String fromScreen) {
        Bundle args = new Bundle();
        args.putBoolean("KEY_FRAGMENT_IS_FROM_PROFILE", fromProfile);
        args.putString("KEY_FROM_SCREEN", fromScreen);
        WalletLinkOptionFragment fragment = new WalletLinkOptionFragment();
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
        if (getArguments() != null) {
            // getBoolean gives false when the key is absent, and getString with a default gives ""
            // for an absent key or a null value, so newInstance(x, null) behaves like an empty
            // marker.
            fromProfile = getArguments().getBoolean("KEY_FRAGMENT_IS_FROM_PROFILE");
            fromScreen = getArguments().getString("KEY_FROM_SCREEN", "");
        }
        // An empty marker (onboarding) also clears one left by an earlier visit.
        AnalyticsTracker.getInstance().setFromScreen(fromScreen);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_wallet_link_option, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        AppUtils.getInstance().setTitleBar(context, context.getResources().getString(R.string.title_link_wallet_option));
        // Hidden here; screens such as ProfileMenuFragment show the bottom menu again in their
        // onResume.
        AppUtils.getInstance().hideBottomMenu(context);
        AppCompatButton linkBankButton = view.findViewById(R.id.btn_link_bank_account);
        AppCompatButton laterButton = view.findViewById(R.id.btn_link_later);
        AppCompatImageView progressImage = view.findViewById(R.id.iv_progress_status_link_option);
        linkBankButton.setOnClickListener(this);
        laterButton.setOnClickListener(this);
        // Only the progress image depends on the flag; both buttons show in every case.
        if (fromProfile) progressImage.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btn_link_bank_account) {
            AppUtils.getInstance().navigateToFragment(context, BankSelectFragment.newInstance(fromProfile),
                    "WALLET_SELECT_BANK_FRAGMENT", R.id.fl_main_activity, true, true);
        } else if (view.getId() == R.id.btn_link_later) {
            // Cleared before leaving for the dashboard, so MainActivity's back routing no longer
            // sees the opener recorded in onCreate.
            AnalyticsTracker.getInstance().setFromScreen("");
            AppUtils.getInstance().navigateToFragment(context, DashboardFragment.newInstance(),
                    "DASHBOARD_FRAGMENT", R.id.fl_main_activity, false, true);
        }
    }
}
