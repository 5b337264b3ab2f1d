/*
 * Hosts every screen as a fragment swapped into fl_main_activity through
 * AppUtils.navigateToFragment. onCreate inflates the layout, initialises Firebase, the session,
 * the TSP context and analytics, shows the splash screen, and wires the back button, the bottom
 * navigation and a network callback. onBackPressed picks the destination from the fragment on
 * screen. It uses markers held in AnalyticsTracker (fromScreen, profileSource, payee details), and
 * most of them are cleared once used. Permission results are routed either to the contacts screen
 * or to device-detail collection.
 */
package org.elnenor.token;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.FirebaseApp;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.List;

import org.elnenor.token.dashboard.DashboardFragment;
import org.elnenor.token.loadtoken.LoadTokenParentFragment;
import org.elnenor.token.loadtoken.LoadTokenStatusFragment;
import org.elnenor.token.login.InfoFragment;
import org.elnenor.token.login.SplashFragment;
import org.elnenor.token.network.TspInteractionManager;
import org.elnenor.token.onboarding.ChooseWalletTypeFragment;
import org.elnenor.token.onboarding.OnboardingFinalFragment;
import org.elnenor.token.onboarding.OnboardingWelcomeFragment;
import org.elnenor.token.onboarding.RecoveryCodeFragment;
import org.elnenor.token.onboarding.SetupAppPinFragment;
import org.elnenor.token.onboarding.SimSelectionFragment;
import org.elnenor.token.onboarding.SimVerificationFragment;
import org.elnenor.token.onboarding.TermsConditionFragment;
import org.elnenor.token.onboarding.WalletAddressFragment;
import org.elnenor.token.onboarding.WalletLinkOptionFragment;
import org.elnenor.token.onboarding.WalletPinSuccessFragment;
import org.elnenor.token.onboarding.WalletProfileNameFragment;
import org.elnenor.token.profile.ProfileFragment;
import org.elnenor.token.profile.ProfileMenuFragment;
import org.elnenor.token.profile.TransactionHistoryFragment;
import org.elnenor.token.receiveToken.EnterWalletAndPhoneFragment;
import org.elnenor.token.receiveToken.ReceiveTokenFragment;
import org.elnenor.token.sendtoken.SendTokenFragment;
import org.elnenor.token.sendtoken.SendTokenStatusFragment;
import org.elnenor.token.sendtoken.SendTokenUserDetailsFragment;
import org.elnenor.token.unloadtoken.UnloadTokenFragment;
import org.elnenor.token.unloadtoken.UnloadTokenParentFragment;
import org.elnenor.token.unloadtoken.UnloadTokenStatusFragment;
import org.elnenor.token.utils.AppLogger;
import org.elnenor.token.utils.AppUtils;
import org.elnenor.token.utils.DeviceInfoHelper;
import org.elnenor.token.utils.SessionManager;
import org.elnenor.token.utils.model.Token;
import analytics.AnalyticsEvent;
import androidx.core.content.ContextCompat;
import databinding.MainActivityBinding;
import app.deregister.DeregisterStatusFragment;
import analytics.AnalyticsTracker;

public class MainActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Set to this activity in onCreate. The bottom-navigation handlers and some back branches
     * navigate with it.
     */
    public Context context;
    public AppCompatImageView backButton;
    public RelativeLayout bottomMenu;
    public BottomNavigationView bottomNav;
    public List<Token> tokens;
    public MainActivityBinding binding;

    private void onBackClicked(View view) {
        onBackPressed();
    }

    /**
     * Returning true lets the BottomNavigationView show the item as selected. Any id other than
     * profile, home or history returns false and leaves the selection unchanged.
     */
    private boolean onBottomNavItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == R.id.bnv_profile) {
            AppUtils.getInstance().navigateToFragment(context, new ProfileMenuFragment(), "PROFILE FRAGMENT", R.id.fl_main_activity, true, true);
            return true;
        }
        if (item.getItemId() == R.id.bnv_home) {
            AppUtils.getInstance().navigateToFragment(context, DashboardFragment.newInstance(), "DASHBOARD_FRAGMENT", R.id.fl_main_activity, false, true);
            return true;
        }
        if (item.getItemId() == R.id.bnv_history) {
            AppUtils.getInstance().navigateToFragment(context, new TransactionHistoryFragment(), "TRANSACTION_HISTORY_FRAGMENT", R.id.fl_main_activity, true, true);
            return true;
        }
        return false;
    }

    /**
     * Reselecting home or history navigates again with a new fragment instance, which reloads that
     * screen; reselecting profile does nothing.
     */
    private void onBottomNavItemReselected(@NonNull MenuItem item) {
        if (item.getItemId() == R.id.bnv_home){
            AppUtils.getInstance().navigateToFragment(context, DashboardFragment.newInstance(), "DASHBOARD_FRAGMENT", R.id.fl_main_activity, false, true);
        } else if (item.getItemId() == R.id.bnv_history){
            AppUtils.getInstance().navigateToFragment(context, new TransactionHistoryFragment(), "TRANSACTION_HISTORY_FRAGMENT", R.id.fl_main_activity, true, true);
        }
    }

    /**
     * Making group 0 non-checkable leaves the bar with no item shown as selected;
     * checkBottomNavItem turns checking back on.
     */
    public void resetBottomNavCheckable(Context context) {
        bottomNav.getMenu().setGroupCheckable(0, false, true);
    }

    /**
     * Asks for confirmation before leaving: yes finishes the activity, and the no callback takes
     * no action.
     */
    public final void showExitDialog() {
        AppUtils.getInstance().showPopup(MainActivity.this, context.getResources().getString(R.string.message_exit), "",
                context.getResources().getString(R.string.button_yes), context.getResources().getString(R.string.button_no), true,
                new AppUtils.DialogCallback() {
                    @Override
                    public void onConfirm() {
                        finish();
                    }

                    @Override
                    public void onCancel() {

                    }
                });
    }

    /**
     * Turns checking back on for group 0 and checks the item whose id matches. Because the group
     * is exclusive, checking one item unchecks the others. An id not in the menu checks no item.
     */
    public void checkBottomNavItem(int id) {
        bottomNav.getMenu().setGroupCheckable(0, true, true);
        for (int i = 0, size = bottomNav.getMenu().size(); i < size; i++) {
            MenuItem item = bottomNav.getMenu().getItem(i);
            if (item.getItemId() == id) {
                item.setChecked(item.getItemId() == id);
            }
        }
    }

    // Chooses the back destination from the fragment currently shown
    @Override
    public void onBackPressed() {
        // super.onBackPressed is never called, so the system's default back behaviour never runs
        // and every destination comes from the branches below.
        try {
            Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.fl_main_activity);
            // Because && binds tighter than ||, the null check guards only the first instanceof.
            // The rest are still false for null, so a null fragment skips every named branch and
            // reaches the final popFragments call. Dashboard, splash and onboarding screens have
            // no back destination and ask to exit instead.
            if (currentFragment != null && currentFragment instanceof DashboardFragment || currentFragment instanceof SplashFragment ||
                    currentFragment instanceof InfoFragment || currentFragment instanceof TermsConditionFragment ||
                    currentFragment instanceof SimSelectionFragment || currentFragment instanceof SimVerificationFragment
                    || currentFragment instanceof SetupAppPinFragment || currentFragment instanceof WalletProfileNameFragment
                    || currentFragment instanceof ChooseWalletTypeFragment || currentFragment instanceof RecoveryCodeFragment
                    || currentFragment instanceof WalletPinSuccessFragment || currentFragment instanceof WalletAddressFragment
            || currentFragment instanceof OnboardingFinalFragment) {
                showExitDialog();
            } else {
                // The fromScreen marker records where these screens were opened from. Each matched
                // marker is reset to an empty string after navigating, so a later back press does
                // not reuse it. No recognised marker leads to the exit dialog.
                if (currentFragment != null && currentFragment instanceof WalletLinkOptionFragment || currentFragment instanceof OnboardingWelcomeFragment) {
                    if(!TextUtils.isEmpty(AnalyticsTracker.getInstance().getFromScreen()) && AnalyticsTracker.getInstance().getFromScreen().equalsIgnoreCase("FROM_DASHBOARD")){
                        AppUtils.getInstance().navigateToFragment(this, DashboardFragment.newInstance(), "DASHBOARD_FRAGMENT", R.id.fl_main_activity, false, true);
                        AnalyticsTracker.getInstance().setFromScreen("");
                    }else if(!TextUtils.isEmpty(AnalyticsTracker.getInstance().getFromScreen()) && AnalyticsTracker.getInstance().getFromScreen().equalsIgnoreCase("FROM_PROFILE")){
                        AppUtils.getInstance().navigateToFragment(this, new ProfileFragment(), "ABOUT WALLET", R.id.fl_main_activity, true, true);
                        AnalyticsTracker.getInstance().setFromScreen("");
                    }else if(!TextUtils.isEmpty(AnalyticsTracker.getInstance().getFromScreen()) && AnalyticsTracker.getInstance().getFromScreen().equalsIgnoreCase("FROM_DE_REG_INSTRUCTION")){
                        AppUtils.getInstance().popFragments(this, 2);
                        AnalyticsTracker.getInstance().setFromScreen("");
                    }  else
                        showExitDialog();
                } else if (currentFragment != null && currentFragment instanceof LoadTokenStatusFragment || currentFragment instanceof UnloadTokenStatusFragment
                || currentFragment instanceof SendTokenStatusFragment) {

                    // Result screens return to the transaction history only when they were opened
                    // from it, and then the marker is cleared. Every other case goes to the
                    // dashboard and leaves the marker as it was.
                    if (!TextUtils.isEmpty(AnalyticsTracker.getInstance().getFromScreen()) && AnalyticsTracker.getInstance().getFromScreen().equalsIgnoreCase("FROM_TRANSACTION_HISTORY")) {
                        AppUtils.getInstance().navigateToFragment(this, new TransactionHistoryFragment(), "TRANSACTION_HISTORY_FRAGMENT", R.id.fl_main_activity, false, true);
                        AnalyticsTracker.getInstance().setFromScreen("");
                    } else {
                        AppUtils.getInstance().navigateToFragment(this, DashboardFragment.newInstance(), "DASHBOARD_FRAGMENT", R.id.fl_main_activity, false, true);
                    }
                } else if (currentFragment != null && currentFragment instanceof ProfileFragment) {
                    // The profile details screen steps back to the profile menu.
                    AppUtils.getInstance().navigateToFragment(context, new ProfileMenuFragment(), "PROFILE FRAGMENT", R.id.fl_main_activity, true, true);
                } else if ((currentFragment != null && currentFragment instanceof UnloadTokenParentFragment) || currentFragment instanceof LoadTokenParentFragment || currentFragment instanceof ReceiveTokenFragment || currentFragment instanceof SendTokenFragment
                        || currentFragment instanceof ProfileMenuFragment) {
                    // Top-level token screens and the profile menu return straight to the
                    // dashboard.
                    AppUtils.getInstance().navigateToFragment(this, DashboardFragment.newInstance(), "DASHBOARD_FRAGMENT", R.id.fl_main_activity, false, true);
                } else if (currentFragment != null && currentFragment instanceof UnloadTokenFragment) {
                    // The unload screen returns to a freshly built unload parent screen.
                    AppUtils.getInstance().navigateToFragment(this, UnloadTokenParentFragment.newInstance(), "UNLOAD_LOAD_TOKEN_PARENT_FRAGMENT", R.id.fl_main_activity, true, true);
                } else if (currentFragment != null && currentFragment instanceof SendTokenUserDetailsFragment) {
                    // The send screen is rebuilt from the payee details held in AnalyticsTracker,
                    // so it shows whatever payee was stored there last.
                    AppUtils.getInstance().navigateToFragment(this, SendTokenFragment.newInstance(AnalyticsTracker.getInstance().getPayeeDetails()), "SEND_TOKEN_VIEW_PAGER_PARENT_FRAGMENT", R.id.fl_main_activity, true, true);
                } else if(currentFragment != null && currentFragment instanceof DeregisterStatusFragment){
                    // After deregistration, back restarts the flow at the splash screen.
                    AppUtils.getInstance().navigateToFragment(context, SplashFragment.newInstance(), "SPLASH_FRAGMENT", R.id.fl_main_activity, false, true);
                }
                else if(currentFragment != null && currentFragment instanceof TransactionHistoryFragment){
                    // The profileSource flag chooses between the profile menu and the dashboard.
                    // It is cleared once used, so the next back press from history goes to the
                    // dashboard unless the flag is set again.
                    if(AnalyticsTracker.getInstance().isProfileSource()) {
                        AppUtils.getInstance().navigateToFragment(context, ProfileMenuFragment.newInstance(), "PROFILE FRAGMENT", R.id.fl_main_activity, false, true);
                        AnalyticsTracker.getInstance().setProfileSource(false);
                    } else {
                        AppUtils.getInstance().navigateToFragment(this, DashboardFragment.newInstance(), "DASHBOARD_FRAGMENT", R.id.fl_main_activity, false, true);
                    }
                }
                else {
                    // Any other screen, including a null current fragment, pops two fragments.
                    AppUtils.getInstance().popFragments(this, 2);
                }
            }
        } catch (Exception e) {
            // Exceptions from the lookup or navigation are logged instead of crashing the
            // activity, and that back press then has no further effect.
            AppLogger.getInstance().logException(e);
        }
    }

    /**
     * Back button clicks are wired to onBackClicked in onCreate rather than to this listener.
     */
    @Override
    public void onClick(View view) {

    }

    /**
     * Each override only calls the superclass method, so network changes reported here alter no
     * state of this activity.
     */
    public ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
        @Override
        public void onAvailable(@NonNull Network network) {
            super.onAvailable(network);
        }

        @Override
        public void onCapabilitiesChanged(@NonNull Network network, @NonNull NetworkCapabilities networkCapabilities) {
            super.onCapabilitiesChanged(network, networkCapabilities);
        }

        @Override
        public void onLost(@NonNull Network network) {
            super.onLost(network);
        }


        @Override
        public void onUnavailable() {
            super.onUnavailable();
        }

    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tokens = new ArrayList<>();
        // The binding's root must be the content view before the findViewById calls below, since
        // the back button, bottom menu and nav bar are looked up in that layout.
        binding = MainActivityBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        backButton = findViewById(R.id.iv_title_back);
        bottomMenu = findViewById(R.id.rl_bottom_menu);
        bottomNav = findViewById(R.id.bnv_main_activity);
        backButton.setOnClickListener(this::onBackClicked);
        // Assigned before the nav listeners are registered, because their handlers navigate with
        // this field.
        context = this;
        // The default FirebaseApp is initialised before FirebaseCrashlytics.getInstance, which
        // depends on it.
        FirebaseApp.initializeApp(getApplicationContext());
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);
        // Called only to create the session singleton; the returned instance is discarded.
        SessionManager.getInstance();
        // Receives the application context, which outlives this activity.
        TspInteractionManager.setContext(getApplicationContext());
        AppUtils.getInstance().initAnalytics(AnalyticsEvent.defaultEvent, this);
        // The splash screen is the first fragment placed in fl_main_activity.
        AppUtils.getInstance().navigateToFragment(this, SplashFragment.newInstance(), "SPLASH_FRAGMENT", R.id.fl_main_activity, false, true);
        bottomNav.setOnItemSelectedListener(this::onBottomNavItemSelected);
        bottomNav.setOnItemReselectedListener(this::onBottomNavItemReselected);
        AppUtils.getInstance().registerNetworkCallback(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The request screen's contacts answer goes back to that screen, which shows the list once
        // READ_CONTACTS is granted.
        Fragment shown = getSupportFragmentManager().findFragmentById(R.id.fl_main_activity);
        // Forwarded only if the contacts screen is still the one shown and the first result is a
        // grant. An empty grantResults, as when the request is cancelled, forwards nothing.
        if (requestCode == EnterWalletAndPhoneFragment.CONTACTS_PERMISSION_REQUEST && shown instanceof EnterWalletAndPhoneFragment
                && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            ((EnterWalletAndPhoneFragment) shown).requestContactsPermission();
        }
        // The request made with code 100 is handled here.
        if (requestCode == 100) {
            // Returns early only when every listed permission is denied, since the checks are
            // joined by &&, so one grant is enough to continue. Above Build.VERSION_CODES.O,
            // READ_PHONE_NUMBERS is also in the list.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O) {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_NUMBERS) != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED
                        && ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED
                        && ContextCompat.checkSelfPermission(this, Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
                        && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                    return;
            } else {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED
                        && ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED
                        && ContextCompat.checkSelfPermission(this, Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED
                        && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
                        && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                    return;
            }
            // Device details are collected only when both location permissions are granted. For
            // example, with only SEND_SMS granted the early return is skipped, but nothing is
            // collected.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                DeviceInfoHelper.getInstance().collectDeviceDetails(context, this);
            }

        }
    }

    @Override
    public void onResume() {
        // Only delegates to the superclass; no state is refreshed on resume.
        super.onResume();
    }
}
