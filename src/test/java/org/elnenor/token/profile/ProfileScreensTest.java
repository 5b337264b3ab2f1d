/*
 * Drives the profile tab of the running app under Robolectric. Each test starts the app with a
 * stored user, opens the tab through the bottom navigation and walks one menu path by tapping rows
 * and popups, then asserts which fragment is shown and what its views hold. setUp fills
 * SecureStorage before any profile screen reads it, so every screen opened later sees the same
 * user, and tearDown stops the app. Asynchronous work is awaited through AppScreen's waitFor and
 * idle. openProfileTab and tapMenu are package-level so other profile tests reuse the same
 * navigation.
 */
package org.elnenor.token.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.elnenor.token.testsupport.AppScreen.awaitPopup;
import static org.elnenor.token.testsupport.AppScreen.dialogText;
import static org.elnenor.token.testsupport.AppScreen.idle;
import static org.elnenor.token.testsupport.AppScreen.loaderShowing;
import static org.elnenor.token.testsupport.AppScreen.rowWithText;
import static org.elnenor.token.testsupport.AppScreen.tapPopupOk;
import static org.elnenor.token.testsupport.AppScreen.tapRow;
import static org.elnenor.token.testsupport.AppScreen.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.biometrics.BiometricPrompt;
import android.util.Base64;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.RecyclerView;

import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.elnenor.token.MainActivity;
import org.elnenor.token.R;
import org.elnenor.token.dashboard.DashboardFragment;
import org.elnenor.token.onboarding.WalletLinkOptionFragment;
import org.elnenor.token.testsupport.AppScreen;
import org.elnenor.token.testsupport.BiometricAnswer;
import org.elnenor.token.testsupport.RegisteredWallet;
import analytics.AnalyticsTracker;
import org.elnenor.token.utils.SecureStorage;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import app.deregister.DeregisterInstructionFragment;
import app.network.model.TransactionBundle;
import app.deregister.WalletDetailsFragment;
import stub.server.StubServer;
import support.HelpSupportFragment;

/**
 * The profile tab and the screens its menu opens, for a user whose details are stored on the phone.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileScreensTest {

    /**
     * The running app for this test; created in setUp and stopped in tearDown.
     */
    private AppScreen screen;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // The app starts with the number in international form, while the stored PHONE_NUMBER
        // below keeps only the ten-digit form.
        screen = AppScreen.start("+919876543210");
        activity = screen.activity;
        // Values are written after start but before any profile screen opens, so the screens read
        // them when they open; changing a key here changes what every test expects.
        SecureStorage storage = SecureStorage.getInstance(activity);
        storage.putEncryptedString("USER_NAME", "Asha Rao");
        storage.putEncryptedString("PHONE_NUMBER", "9876543210");
        storage.putEncryptedString("USER_VPA", "asha@tsp");
        storage.putEncryptedString("USER_WALLET_ADDRESS", "asha");
        storage.putEncryptedString("KYC_COMPLETED", "FULL");
        // The recovery code is stored Base64-encoded with NO_WRAP (no line breaks); the recovery
        // screen must decode it, since the test expects the plain words.
        storage.putEncryptedString("PF_RECOVERY_CODE",
                Base64.encodeToString("river stone maple".getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
    }

    @After
    public void tearDown() {
        screen.stop();
    }

    @Test
    public void profileTabShowsTheUserAndTheWholeMenu() {
        openProfileTab(screen);
        assertEquals("Asha Rao", screen.text(R.id.tv_user_name));
        // Masking keeps only the last four digits: a ten-digit number becomes six asterisks plus
        // those four. endsWith allows any prefix the view adds, and the actual text is the failure
        // message.
        assertTrue(screen.text(R.id.tv_mobile_no), screen.text(R.id.tv_mobile_no).endsWith("******3210"));
        assertEquals(activity.getString(R.string.description_qr, "******3210"), screen.text(R.id.tv_qr_description));
        assertEquals(activity.getString(R.string.kyc_status_profile), screen.text(R.id.tv_kyc_status));
        assertNotNull(((ImageView) screen.view(R.id.iv_qr_code)).getDrawable());
        RecyclerView menu = screen.list(R.id.rv_menu);
        // Seven rows: the six checked by the navigation test plus Deregister wallet.
        assertEquals(7, menu.getAdapter().getItemCount());
    }

    /** A phone-sized screen: the 1225 x 1050 px share card fits the view drawing cache. */
    @Test
    @Config(qualifiers = "w411dp-h891dp-xxhdpi")
    public void shareMyQrOffersTheQrCardImageToOtherApps() {
        openProfileTab(screen);
        screen.click(R.id.btn_share_qr);
        // getNextStartedActivity consumes the started intent, so a second call would see the next
        // one, not this chooser.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/*", send.getType());
        assertNotNull(send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void eachMenuItemOpensItsScreenAndBackReturnsToTheProfile() {
        // Each pair is the row's title and the fragment class it must open. Deregister wallet is
        // absent because its first tap may only sync, as its own test handles.
        Object[][] items = {
                {"About wallet", ProfileFragment.class},
                {"Bank details", LinkedBanksFragment.class},
                {"Transaction history", TransactionHistoryFragment.class},
                {"PIN settings", WalletPinFragment.class},
                {"Recovery code", RecoveryCodeFragment.class},
                {"Help & support", HelpSupportFragment.class},
        };
        for (Object[] item : items) {
            // Reselecting the tab each round also re-asserts that the menu is showing before the
            // next tap.
            openProfileTab(screen);
            tapMenu(screen, (String) item[0]);
            // The title is the failure message, so a wrong screen names the row that led to it.
            assertEquals((String) item[0], item[1], screen.shown().getClass());
            activity.onBackPressed();
            // idle runs the queued back-stack pop so shown() reflects it before the check.
            idle();
            assertTrue(item[0] + " back", screen.shown() instanceof ProfileMenuFragment);
        }
    }

    @Test
    public void recoveryCodeIsShownAfterAuthenticationAndCanBeCopied() throws Exception {
        openProfileTab(screen);
        tapMenu(screen, "Recovery code");
        // A cancelled prompt leaves the code hidden and nothing to copy.
        screen.click(R.id.reveal_button);
        BiometricAnswer.reject(Duration.ofSeconds(5), BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Cancelled");
        // Hidden means an empty text, not a placeholder.
        assertEquals("", screen.text(R.id.recovery_code_text));
        assertEquals(View.GONE, screen.view(R.id.copy_button).getVisibility());
        screen.click(R.id.reveal_button);
        // The same reveal button is used again after the cancel; approval shows the decoded code.
        BiometricAnswer.approve(Duration.ofSeconds(5));
        assertEquals("river stone maple", screen.text(R.id.recovery_code_text));
        screen.click(R.id.copy_button);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // Copy puts the plain words, not the Base64 form, on the primary clip's first item.
        assertEquals("river stone maple", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void aboutWalletRegistersTheNumberAddAccountLinksABankAndBankDetailsUnlinksIt() throws Exception {
        // Leaves the user on About wallet with the number linked, where the action button reads
        // Add account.
        registerThroughAboutWallet();
        screen.click(R.id.kyc_action_button);
        RecyclerView banks = awaitRows(R.id.rvBankList);
        tapRow(banks, "HDFC Bank");
        screen.click(R.id.btn_wallet_bank_select_next);
        assertTrue(String.valueOf(screen.shown()), screen.shown() instanceof BankAccountListFragment);
        // The account row is found by its number text; awaitRows first waits for the server's list
        // to fill.
        tapRow(awaitRows(R.id.account_list), "50100012345671");
        tapPopupOk(awaitPopup("Link this bank account"));
        // After linking, the app lands on the dashboard, so the profile tab is opened again below.
        waitFor(() -> screen.shown() instanceof DashboardFragment);

        openProfileTab(screen);
        tapMenu(screen, "Bank details");
        tapRow(awaitRows(R.id.rv_banks), "50100012345671");
        screen.click(R.id.btn_delete_bank);
        // The unlink question's second button, "Yes", removes the account.
        awaitPopup("Remove this bank account").findViewById(R.id.btn_popup_cancel).performClick();
        // An empty list shows the no-banks text; its visibility is the sign the only account is
        // gone.
        waitFor(() -> screen.view(R.id.tv_no_banks).getVisibility() == View.VISIBLE);
    }

    /** Bank details opened with no account, then paused and resumed once one is linked: the list shows it. */
    @Test
    public void bankDetailsShowAnAccountLinkedWhileTheyWereOpen() throws Exception {
        openProfileTab(screen);
        tapMenu(screen, "Bank details");
        waitFor(() -> screen.view(R.id.tv_no_banks).getVisibility() == View.VISIBLE);
        // Linked on the server side while the screen stays open, so nothing on screen changes yet.
        RegisteredWallet.link(RegisteredWallet.ACCOUNT);
        Fragment banks = screen.shown();
        // Capping at STARTED pauses the fragment and raising to RESUMED resumes it, each applied
        // at once by commitNow; the resume is what makes the screen show the new account.
        activity.getSupportFragmentManager().beginTransaction().setMaxLifecycle(banks, Lifecycle.State.STARTED).commitNow();
        activity.getSupportFragmentManager().beginTransaction().setMaxLifecycle(banks, Lifecycle.State.RESUMED).commitNow();
        waitFor(() -> screen.view(R.id.tv_no_banks).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, screen.view(R.id.rv_banks).getVisibility());
        assertNotNull(rowWithText(screen.list(R.id.rv_banks), RegisteredWallet.ACCOUNT));
    }

    /** Transaction history and the dashboard: a details answer that succeeds without a record shows the failure alert. */
    @Test
    public void transactionDetailsWithoutARecordShowTheFailureAlert() throws Exception {
        TransactionBundle answer = new TransactionBundle();
        // Active with no transaction list: the answer counts as a success yet carries no record.
        answer.setActive(true);
        openProfileTab(screen);
        tapMenu(screen, "Transaction history");
        // Waits for the screen's own fetch to end before the crafted answer is handed in.
        waitFor(() -> !loaderShowing());
        ((TransactionHistoryFragment) screen.shown()).new TransactionDetailsTask("T1").onPostExecute(answer);
        tapPopupOk(awaitPopup(activity.getString(R.string.alert_failed_transaction_details)));
        // The dashboard's own details task must handle the same answer the same way.
        screen.open(DashboardFragment.newInstance(), "DASHBOARD_FRAGMENT");
        waitFor(() -> !loaderShowing());
        ((DashboardFragment) screen.shown()).new TransactionDetailTask("T1").onPostExecute(answer);
        awaitPopup(activity.getString(R.string.alert_failed_transaction_details));
    }

    /** About wallet: the full-KYC header, and each refusal of the number link (registerUser) with its own answer. */
    @Test
    public void aboutWalletShowsKycAndEachRefusalOfTheNumberLink() throws Exception {
        SecureStorage storage = SecureStorage.getInstance(activity);
        openProfileTab(screen);
        tapMenu(screen, "About wallet");
        assertEquals("You are a full KYC customer", screen.text(R.id.kyc_status_text));
        assertEquals("Add account", screen.text(R.id.kyc_action_button));
        // No name for the server: ERRREGFAILED.
        storage.putEncryptedString("USER_NAME", "");
        // acceptTermsAndAwait fails unless a popup with this message appears; the title is checked
        // separately because two refusals share it.
        Dialog answer = acceptTermsAndAwait("Registration failed. Please try again later.");
        assertEquals("Registration failed", dialogText(R.id.tv_popup_title));
        tapPopupOk(answer);
        // No mobile number and a device bound to none: ERRCRTDVIC.
        storage.putEncryptedString("USER_NAME", "Asha Rao");
        storage.putEncryptedString("PHONE_NUMBER", "");
        answer = acceptTermsAndAwait("Your device could not be verified");
        assertEquals("Registration failed", dialogText(R.id.tv_popup_title));
        tapPopupOk(answer);
        // No answer at all (server down): the server-error popup.
        StubServer.stop();
        // With the server stopped, the message matches the device refusal; only the title tells
        // the two apart.
        answer = acceptTermsAndAwait("Your device could not be verified");
        assertEquals("Server error", dialogText(R.id.tv_popup_title));
    }

    /** About wallet for minimum KYC: Upgrade KYC opens the link options, whose Back returns to About wallet. */
    @Test
    public void aboutWalletForMinimumKycUpgradesThroughTheLinkOptions() {
        // MIN switches the header and the action button to the upgrade path.
        SecureStorage.getInstance(activity).putEncryptedString("KYC_COMPLETED", "MIN");
        openProfileTab(screen);
        tapMenu(screen, "About wallet");
        assertEquals(activity.getString(R.string.text_you_are_a_minimum_kyc_member), screen.text(R.id.kyc_status_text));
        screen.click(R.id.kyc_action_button);
        assertTrue(String.valueOf(screen.shown()), screen.shown() instanceof WalletLinkOptionFragment);
        activity.onBackPressed();
        idle();
        // Back pops only the link options, leaving About wallet on top.
        assertTrue(String.valueOf(screen.shown()), screen.shown() instanceof ProfileFragment);
    }

    @Test
    public void deregisterItemSyncsThenShowsWalletDetailsWhoseButtonOpensTheInstructions() throws Exception {
        registerThroughAboutWallet();
        // Back leaves About wallet for the menu, where the deregister row is tapped.
        activity.onBackPressed();
        idle();
        tapMenu(screen, "Deregister wallet");
        // Until the server's meta data is loaded, a tap syncs and fetches it; the next opens the details.
        waitFor(() -> screen.shown() instanceof WalletDetailsFragment || (AnalyticsTracker.getInstance().isMetaLoaded() && !loaderShowing()));
        // Either outcome of the first tap is accepted; only when it stopped at syncing is a second
        // tap needed.
        if (!(screen.shown() instanceof WalletDetailsFragment)) {
            tapMenu(screen, "Deregister wallet");
            waitFor(() -> screen.shown() instanceof WalletDetailsFragment);
        }
        assertEquals("Asha Rao", screen.text(R.id.tv_about_wallet_user_name));
        // A freshly linked wallet holds nothing, so the balance reads zero with two decimals.
        assertEquals("Balance: ₹ 0.00", screen.text(R.id.tv_wallet_balance));
        screen.click(R.id.btn_deregister);
        assertTrue(String.valueOf(screen.shown()), screen.shown() instanceof DeregisterInstructionFragment);
    }

    /**
     * Opens About wallet and accepts the terms; the success popup is dismissed, so the caller
     * stays on About wallet.
     */
    private void registerThroughAboutWallet() throws Exception {
        openProfileTab(screen);
        tapMenu(screen, "About wallet");
        tapPopupOk(acceptTermsAndAwait("Mobile Number Linked Successfully"));
    }

    /** About wallet's terms sheet: ticked and continued; returns the answer's popup. */
    private Dialog acceptTermsAndAwait(String answer) throws Exception {
        screen.click(R.id.terms_text);
        // Taken right after the click, so no other dialog may open in between or the wrong one is
        // used.
        Dialog terms = ShadowDialog.getLatestDialog();
        ((CheckBox) terms.findViewById(R.id.cb_terms_and_conditions)).setChecked(true);
        // Continue is tapped only after the box is ticked.
        terms.findViewById(R.id.btn_continue).performClick();
        return awaitPopup(answer);
    }

    private RecyclerView awaitRows(int id) throws Exception {
        // A list can exist before its rows arrive; waiting for a child keeps tapRow from searching
        // an empty list.
        waitFor(() -> {
            RecyclerView list = screen.list(id);
            return list != null && list.getChildCount() > 0;
        });
        return screen.list(id);
    }

    /** The profile tab (also for ProfileJobsTest). */
    static void openProfileTab(AppScreen screen) {
        // Selecting the nav item replaces the shown fragment; idle lets that transaction run
        // before the check.
        screen.activity.bottomNav.setSelectedItemId(R.id.bnv_profile);
        idle();
        assertTrue(String.valueOf(screen.shown()), screen.shown() instanceof ProfileMenuFragment);
    }

    /** The profile menu row with this title (also for ProfileJobsTest). */
    static void tapMenu(AppScreen screen, String title) {
        RecyclerView menu = screen.list(R.id.rv_menu);
        // Only rows already laid out are children, so a title outside the laid-out rows is
        // reported missing.
        for (int i = 0; i < menu.getChildCount(); i++) {
            View row = menu.getChildAt(i);
            if (title.equals(((TextView) row.findViewById(R.id.tv_menu_title)).getText().toString())) {
                row.performClick();
                idle();
                return;
            }
        }
        // The error names the title so a renamed row fails clearly.
        throw new AssertionError("no menu row " + title);
    }
}
