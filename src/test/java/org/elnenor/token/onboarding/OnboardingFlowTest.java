/*
 * Drives first-run onboarding of MainActivity under Robolectric. setUp starts an AppScreen for the
 * phone number, and each test clicks through fragments, then checks which fragment is shown, view
 * visibility and the values left in SecureStorage, AnalyticsTracker, SimManager or on the server.
 * The helpers chain into longer paths: verifySim runs from SIM selection to SetupAppPinFragment,
 * createWallet runs from there to WalletLinkOptionFragment, and pickExistingWallet first registers
 * a wallet on the server and then uses verifySim and authenticate. await differs from waitFor only
 * in advancing the main looper's clock on every check, which the timed SIM and splash steps need.
 */
package org.elnenor.token.onboarding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.elnenor.token.testsupport.AppScreen.dialogText;
import static org.elnenor.token.testsupport.AppScreen.idle;
import static org.elnenor.token.testsupport.AppScreen.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.RadioGroup;


import com.sun.net.httpserver.HttpServer;

import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import analytics.AnalyticsTracker;
import stub.server.StubServer;

import org.elnenor.token.MainActivity;
import org.elnenor.token.R;
import org.elnenor.token.dashboard.DashboardFragment;
import org.elnenor.token.login.InfoFragment;
import org.elnenor.token.login.SplashFragment;
import org.elnenor.token.network.NetworkConfig;
import org.elnenor.token.profile.ProfileFragment;
import org.elnenor.token.testsupport.BindingSms;
import org.elnenor.token.testsupport.BiometricAnswer;
import org.elnenor.token.testsupport.CredentialEntry;
import org.elnenor.token.testsupport.AppScreen;
import org.elnenor.token.testsupport.PhoneSims;
import org.elnenor.token.testsupport.RegisteredWallet;
import org.elnenor.token.utils.AppUtils;
import org.elnenor.token.utils.SecureStorage;
import org.elnenor.token.utils.SimManager;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * First-run registration, splash and intro, driven through the app's screens against the
 * stand-in wallet server, the CL stand-in and the phone stand-ins (SIM, SMS, biometrics).
 */
@RunWith(RobolectricTestRunner.class)
public class OnboardingFlowTest {

    /**
     * Ten digits with no country code. setUp prefixes "+91" for the SIM, while the storage and
     * server checks compare against this bare form.
     */
    private static final String PHONE = "9876543210";
    private AppScreen screen;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // The activity is cached so tests can pass it to shadowOf, getString and SecureStorage
        // without going through the screen each time.
        screen = AppScreen.start("+91" + PHONE);
        activity = screen.activity;
    }

    @After
    public void tearDown() {
        // JUnit runs this after every test, whether it passed or failed, so the AppScreen started
        // in setUp is always stopped before the next test starts one.
        screen.stop();
    }

    /** Job 1: the terms open read-only from the splash screen and lead back to it. */
    @Test
    public void termsReadFromSplashLeadBack() {
        screen.click(R.id.tv_terms_and_conditions);
        // The terms fragment has two modes. Opened from the splash link it must be read-only: only
        // the read row is visible and the accept/decline row is gone, as the next two assertions
        // check.
        assertTrue(screen.shown() instanceof TermsConditionFragment);
        assertEquals(View.VISIBLE, screen.view(R.id.ll_read_tc).getVisibility());
        assertEquals(View.GONE, screen.view(R.id.ll_read_accept_decline).getVisibility());
        assertTrue(screen.text(R.id.tv_terms_and_conditions).startsWith("Terms and Conditions"));
        // In read-only mode the single button returns to the splash screen rather than moving on
        // to the intro.
        screen.click(R.id.btn_read_tc);
        assertTrue(screen.shown() instanceof SplashFragment);
    }

    /** Job 2: Enter with the permissions granted opens the terms; decline returns to the splash screen. */
    @Test
    public void enterOpensTermsDeclineReturns() throws Exception {
        screen.click(R.id.btn_enter);
        // await rather than waitFor, because the move to the terms only happens once the main
        // looper's clock is advanced.
        await(() -> screen.shown() instanceof TermsConditionFragment);
        screen.click(R.id.btn_terms_condition_decline);
        assertTrue(screen.shown() instanceof SplashFragment);
    }

    /** Job 2: a denied permission offers the app's settings page instead of the terms. */
    @Test
    public void deniedPermissionOffersTheSettings() throws Exception {
        // Only SEND_SMS is denied, which is enough for Enter to ask for permissions instead of
        // opening the terms.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.SEND_SMS);
        screen.click(R.id.btn_enter);
        // Robolectric shows no system dialog. The test takes the recorded request and answers
        // every requested permission as denied, calling the activity's callback as the system
        // would.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        java.util.Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        // The popup is built from posted work, so the looper must be drained before the latest
        // dialog can be read.
        idle();
        assertTrue(screen.shown() instanceof SplashFragment);
        Dialog popup = ShadowDialog.getLatestDialog();
        popup.findViewById(R.id.btn_popup_ok).performClick();
        idle();
        // The popup's OK must fire an intent for the app details settings page, which the shadow
        // records as the next started activity.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    /** Job 3: Skip jumps to the last intro page; its button starts the registration. */
    @Test
    public void introSkipThenStartRegistration() {
        // Opening InfoFragment directly skips the splash and the terms, so only the intro paging
        // is under test.
        screen.open(InfoFragment.newInstance(), "INFO_FRAGMENT");
        screen.click(R.id.tv_skip);
        // Skip lands on the last page, where the Skip link hides itself and the main button
        // changes its label.
        assertEquals(View.GONE, screen.view(R.id.tv_skip).getVisibility());
        assertEquals(activity.getString(R.string.button_start_registration), screen.text(R.id.btn_start));
        screen.click(R.id.btn_start);
        assertTrue(screen.shown() instanceof SimSelectionFragment);
    }

    /** Job 5 failing: with no SMS at the server, polling ends in the retry message and OK goes back to SIM selection. */
    @Test
    public void unverifiedSimEndsInRetryFromSimSelection() throws Exception {
        screen.open(SimSelectionFragment.newInstance(), "SIM_SELECTION_FRAGMENT");
        // Selects the single-SIM row so that Next starts binding with that SIM.
        screen.click(R.id.ll_single_sim_selected);
        screen.click(R.id.btn_next);
        // Waits up to 20 s for the app to send its binding SMS and reports it as sent with
        // RESULT_OK, but never delivers it to the server. Because of that, every verification poll
        // comes back unverified.
        BindingSms.reportSent(BindingSms.awaitSent(Duration.ofSeconds(20)), Activity.RESULT_OK);
        // await keeps advancing the clock so the polling rounds can run out. The Next button only
        // becomes visible once verification has ended.
        await(() -> screen.shown() instanceof SimVerificationFragment && screen.view(R.id.btn_next).getVisibility() == View.VISIBLE);
        assertEquals(activity.getString(R.string.message_err_retry_verification), screen.text(R.id.tv_sim_verification_message));
        // When verification fails, the Next button turns into an OK button, and pressing it
        // returns to SIM selection.
        assertEquals(activity.getString(R.string.button_ok), screen.text(R.id.btn_next));
        screen.click(R.id.btn_next);
        assertTrue(screen.shown() instanceof SimSelectionFragment);
    }

    /** Job 5 failing: a verification answer that the SIM is not verified ends in the not-verified message and OK. */
    @Test
    public void answerNotVerifiedEndsInNotVerified() throws Exception {
        String server = StubServer.baseUrl();
        // Port 0 lets the OS pick a free loopback port, which is read back at 166 to point the app
        // at this proxy.
        HttpServer gateway = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        gateway.createContext("/", ex -> {
            // Each request is forwarded to StubServer with the same path and body, over a new
            // connection per exchange.
            HttpURLConnection on = (HttpURLConnection) new URL(server + ex.getRequestURI()).openConnection();
            on.setDoOutput(true);
            on.getOutputStream().write(ex.getRequestBody().readAllBytes());
            byte[] answer = new String(on.getInputStream().readAllBytes(), StandardCharsets.UTF_8)
                    .replace("name=\"verified\" value=\"TRUE\"", "name=\"verified\" value=\"FALSE\"").getBytes(StandardCharsets.UTF_8);
            // The length sent is that of the rewritten bytes, so the header matches the body that
            // is actually written.
            ex.sendResponseHeaders(200, answer.length);
            ex.getResponseBody().write(answer);
            ex.close();
        });
        gateway.start();
        try {
            // From here on only the app talks to the proxy. The SMS at 170 still goes straight to
            // StubServer, so the server really does verify the SIM and only the app's view of the
            // answer changes.
            NetworkConfig.setBaseUrl("http://127.0.0.1:" + gateway.getAddress().getPort());
            screen.open(SimSelectionFragment.newInstance(), "SIM_SELECTION_FRAGMENT");
            screen.click(R.id.ll_single_sim_selected);
            screen.click(R.id.btn_next);
            BindingSms.deliverToServer(server, Duration.ofSeconds(20));
            await(() -> screen.shown() instanceof SimVerificationFragment && screen.view(R.id.btn_next).getVisibility() == View.VISIBLE);
            assertEquals(activity.getString(R.string.title_sim_not_verified), screen.text(R.id.tv_sim_verification_message));
            assertEquals(activity.getString(R.string.button_ok), screen.text(R.id.btn_next));
        } finally {
            // In finally with a zero delay, so the proxy's port is released even when an assertion
            // fails.
            gateway.stop(0);
        }
    }

    /**
     * Jobs 2 to 9 as one walk: first launch, terms accepted, intro paged through, SIM bound and
     * verified by its SMS, authentication, a new wallet (name, type, address, recovery code, PIN),
     * then a linked bank account (debit card in the CL dialog) that makes KYC FULL and opens the dashboard.
     */
    @Test
    public void newUserWalksFromFirstLaunchToDashboard() throws Exception {
        screen.click(R.id.btn_enter);
        await(() -> screen.shown() instanceof TermsConditionFragment);
        screen.click(R.id.btn_terms_condition_accept);
        assertTrue(screen.shown() instanceof InfoFragment);
        // The first two presses page forward. The label then reads start registration, and the
        // third press opens SIM selection.
        screen.click(R.id.btn_start);
        screen.click(R.id.btn_start);
        assertEquals(activity.getString(R.string.button_start_registration), screen.text(R.id.btn_start));
        screen.click(R.id.btn_start);
        assertTrue(screen.shown() instanceof SimSelectionFragment);
        verifySim();
        // Binding must be persisted and the bare phone number stored encrypted, together with a
        // non-empty PF_LIST_KEY_KEY.
        assertTrue(SimManager.getInstance().isSimBound(activity));
        assertEquals(PHONE, storage().getEncryptedString("PHONE_NUMBER", ""));
        assertFalse(storage().getEncryptedString("PF_LIST_KEY_KEY", "").isEmpty());
        createWallet(R.id.rb_user_held);
        // Asks the server to list the accounts for this mobile number and checks the wallet type
        // the app registered.
        assertTrue(AppScreen.post("ReqListAccount", "<Tag name=\"mobile\" value=\"" + PHONE + "\"/>").contains("walletType=\"userHeld\""));
        // The name was typed with spaces around it (see createWallet), so this proves the stored
        // value is trimmed.
        assertEquals("Asha Rao", storage().getEncryptedString("USER_NAME", ""));
        // The address is stored without its handle, while USER_VPA joins it to the "@tsp" handle
        // shown on the address screen.
        assertEquals("asha", storage().getEncryptedString("USER_WALLET_ADDRESS", ""));
        assertEquals("asha@tsp", storage().getEncryptedString("USER_VPA", ""));
        // KYC stays "NO" until a bank account is linked, and the same key reads "FULL" at 214
        // afterwards.
        assertEquals("NO", storage().getEncryptedString("KYC_COMPLETED", ""));
        screen.click(R.id.btn_link_bank_account);
        // The bank list fills in after a network answer, so the wait needs both the fragment and
        // at least one child row.
        waitFor(() -> screen.shown() instanceof BankSelectFragment && screen.list(R.id.rvBankList).getChildCount() > 0);
        screen.list(R.id.rvBankList).getChildAt(0).performClick();
        screen.click(R.id.btn_wallet_bank_select_next);
        waitFor(() -> screen.shown() instanceof WalletProfileFragment && screen.list(R.id.rv_user_linked_bank_account).getChildCount() > 0);
        screen.list(R.id.rv_user_linked_bank_account).getChildAt(0).performClick();
        screen.click(R.id.btn_wallet_profile_bank_account_selected);
        // Fills the CL credential dialog with the card digits, waiting up to 20 s for it to
        // appear.
        CredentialEntry.enter(Duration.ofSeconds(20), "DEBITCARD", "123456789012");
        waitFor(() -> screen.shown() instanceof DashboardFragment);
        assertEquals("FULL", storage().getEncryptedString("KYC_COMPLETED", ""));
    }

    /** Job 7: the default custodian pick is the type the server registers. */
    @Test
    public void custodianPickRegistersACustodianWallet() throws Exception {
        screen.open(SimSelectionFragment.newInstance(), "SIM_SELECTION_FRAGMENT");
        verifySim();
        // Only the radio id passed in differs from the user-held walk.
        createWallet(R.id.rb_custodian);
        assertTrue(AppScreen.post("ReqListAccount", "<Tag name=\"mobile\" value=\"" + PHONE + "\"/>").contains("walletType=\"custodian\""));
        // The wallet key step logs neither the phone number, the wallet address nor the key payload.
        String payload = storage().getEncryptedString("PF_GET_WALLET_KEY_PAYLOAD", "");
        assertFalse(payload.isEmpty());
        // Checks every log entry Robolectric captured. The phone number and the address must not
        // appear as a whole message, and the payload must not appear anywhere in one. A failure
        // reports the offending entry's tag.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            assertFalse(item.tag, item.msg.equals(PHONE) || item.msg.equals("asha") || item.msg.contains(payload));
        }
    }

    /** Job 8: an existing wallet is listed, picked and opened for recovery; KYC "NO" offers Complete KYC. */
    @Test
    public void existingWalletIsPickedForRecovery() throws Exception {
        pickExistingWallet();
        // The tracker holds the account picked on OnboardingFinalFragment, and its number is the
        // bare address.
        assertEquals("asha", AnalyticsTracker.getInstance().getWalletAccount().getAccountNumber());
        assertEquals("asha", storage().getEncryptedString("USER_WALLET_ADDRESS", ""));
        assertEquals("NO", storage().getEncryptedString("KYC_COMPLETED", ""));
        // No type was picked on this phone, so the recovered wallet is custodian.
        assertEquals("custodian", storage().getEncryptedString("WALLET_TYPE", ""));
        assertEquals(activity.getString(R.string.recover_with_pin), screen.text(R.id.btn_wallet_pin_success_next));
        assertEquals("Complete KYC", screen.text(R.id.tv_forgot_pin));
        screen.click(R.id.tv_forgot_pin);
        assertTrue(screen.shown() instanceof WalletLinkOptionFragment);
        // Link options are opened with a pending-link flag set in the tracker.
        assertTrue(AnalyticsTracker.getInstance().isWalletLinkPending());
    }

    /** Job 8 recovering: with a PIN on the server, the old PIN and a new one recover the wallet; link options follow. */
    @Test
    public void existingWalletRecoversWithPin() throws Exception {
        pickExistingWallet();
        // Gives the registered wallet a PIN on the server, so recovery asks for the old PIN (TPIN)
        // as well as a new one (NTPIN).
        RegisteredWallet.setPin("asha@tsp");
        screen.click(R.id.btn_wallet_pin_success_next);
        CredentialEntry.enter(Duration.ofSeconds(20), "TPIN", "123456", "NTPIN", "654321");
        waitFor(() -> screen.text(R.id.tv_title).equals("Wallet Recovered Successfully"));
        screen.click(R.id.btn_wallet_pin_success_next);
        waitFor(() -> screen.shown() instanceof WalletLinkOptionFragment);
    }

    /** Job 5 forgot PIN: with full KYC, the debit card and a new PIN reset it; after OK the new PIN recovers the wallet. */
    @Test
    public void existingWalletForgotPinResetsWithDebitCard() throws Exception {
        // Linking ACCOUNT before the pick makes KYC full, so the link at 265 reads "Forgot PIN ?"
        // and leads to a PIN reset.
        RegisteredWallet.link(RegisteredWallet.ACCOUNT);
        pickExistingWallet();
        assertEquals("Forgot PIN ?", screen.text(R.id.tv_forgot_pin));
        screen.click(R.id.tv_forgot_pin);
        // The card and a new PIN are entered in one CL dialog, so both go with one reset request.
        CredentialEntry.enter(Duration.ofSeconds(20), "DEBITCARD", "123456789012", "NTPIN", "654321");
        waitFor(() -> dialogText(R.id.tv_popup_title).equals(activity.getString(R.string.title_pin_success)));
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_popup_ok).performClick();
        idle();
        assertEquals(activity.getString(R.string.recover_with_pin), screen.text(R.id.btn_wallet_pin_success_next));
        screen.click(R.id.btn_wallet_pin_success_next);
        // Recovering with 654321 as the old PIN proves the reset reached the server.
        CredentialEntry.enter(Duration.ofSeconds(20), "TPIN", "654321", "NTPIN", "111111");
        waitFor(() -> screen.text(R.id.tv_title).equals("Wallet Recovered Successfully"));
    }

    /** Job 5 forgot PIN: a reset that fails after the user left the screen still reports the failure. */
    @Test
    public void forgotPinFailingAfterLeavingReportsIt() throws Exception {
        RegisteredWallet.link(RegisteredWallet.ACCOUNT);
        pickExistingWallet();
        screen.click(R.id.tv_forgot_pin);
        // Pausing AsyncTask's executor queues the reset request without running it, so the user
        // can leave first.
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        CredentialEntry.enter(Duration.ofSeconds(20), "DEBITCARD", "123456789012", "NTPIN", "654321");
        // Opening InfoFragment takes the user off the screen that started the reset.
        screen.open(InfoFragment.newInstance(), "INFO_FRAGMENT");
        // With the server stopped, the queued request must fail once it runs.
        StubServer.stop();
        // runAll executes the queued background work, and idle then delivers its result on the
        // main looper.
        background.runAll();
        idle();
        assertEquals(activity.getString(R.string.error_failed_to_change_wallet_pin), dialogText(R.id.tv_popup_title));
    }

    /** Job 10: a registered user (minimal KYC) on the bound SIM unlocks with biometrics; another SIM is refused. */
    @Test
    public void returningUserUnlocksOnlyOnTheBoundSim() throws Exception {
        SecureStorage storage = storage();
        // Marks the user as existing, registered and at minimal KYC, which makes the splash screen
        // offer the biometric unlock.
        storage.putEncryptedBoolean("IS_EXISTING_USER", true);
        storage.putEncryptedBoolean("PF_REGISTRATION_COMPLETE", true);
        storage.putEncryptedString("KYC_COMPLETED", "MIN");
        // Binds the first active SIM. Inserting a SIM with another number then makes the active
        // SIMs differ from the binding.
        SimManager.getInstance().saveSimBinding(activity, SimManager.getInstance().getActiveSims(activity).get(0));
        PhoneSims.insert(new PhoneSims.Sim(3, 0, "+919123456780", "8991100000000000009", "404", "20", "Other"));
        screen.open(SplashFragment.newInstance(), "SPLASH_FRAGMENT");
        assertEquals(View.VISIBLE, screen.view(R.id.cv_touch_id).getVisibility());
        // A returning user sees the touch id card instead of Enter.
        assertEquals(View.GONE, screen.view(R.id.btn_enter).getVisibility());
        assertEquals(activity.getString(R.string.message_different_sim), dialogText(R.id.tv_popup_message));
        // The different-SIM popup is shown and no biometric prompt has been started.
        assertNull(BiometricAnswer.currentPrompt());
        // Puts back only the SIM with the bound number, so the next tap passes the SIM check.
        PhoneSims.insertOne("+91" + PHONE);
        screen.click(R.id.cv_touch_id);
        BiometricAnswer.approve(Duration.ofSeconds(10));
        waitFor(() -> screen.shown() instanceof DashboardFragment);
    }

    /** Job 11: back on an onboarding screen asks before leaving; link options opened from the profile go back there. */
    @Test
    public void backAsksToExitExceptLinkOptionsFromProfile() {
        screen.open(ChooseWalletTypeFragment.newInstance(), "CHOOSE_WALLET_FRAGMENT");
        // On an onboarding screen, Back only asks. The exit popup must appear and the fragment
        // must stay.
        activity.onBackPressed();
        idle();
        assertEquals(activity.getString(R.string.message_exit), dialogText(R.id.tv_popup_title));
        ShadowDialog.getLatestDialog().dismiss();
        // Opened from the profile, the link options hide the onboarding progress indicator, and
        // Back returns to ProfileFragment.
        screen.open(WalletLinkOptionFragment.newInstance(true, "FROM_PROFILE"), "WALLET_LINK_OPTION_FRAGMENT");
        assertEquals(View.GONE, screen.view(R.id.iv_progress_status_link_option).getVisibility());
        activity.onBackPressed();
        idle();
        assertTrue(screen.shown() instanceof ProfileFragment);
        // Going back clears the tracker's from-screen value to an empty string.
        assertEquals("", AnalyticsTracker.getInstance().getFromScreen());
    }

    // ---------------------------------------------------------------------------------------

    /** On SIM selection: picks the SIM, lets the SMS reach the server, waits for verification, presses Next. */
    private void verifySim() throws Exception {
        screen.click(R.id.ll_single_sim_selected);
        screen.click(R.id.btn_next);
        // Delivers the binding SMS to the server, waiting up to 20 s for the app to send it.
        BindingSms.deliverToServer(StubServer.baseUrl(), Duration.ofSeconds(20));
        waitFor(() -> screen.shown() instanceof SimVerificationFragment);
        // The Next button only appears after the timed verification polling, so the clock must be
        // advanced.
        await(() -> screen.view(R.id.btn_next).getVisibility() == View.VISIBLE);
        assertEquals(activity.getString(R.string.title_sim_verified), screen.text(R.id.tv_sim_verification_message));
        screen.click(R.id.btn_next);
        // Pressing Next on the verified screen leads to SetupAppPinFragment, where authenticate
        // continues.
        waitFor(() -> screen.shown() instanceof SetupAppPinFragment);
    }

    /** From SIM verified: authentication, then a new wallet (name, the given type, address, recovery code, PIN) up to the link options. */
    private void createWallet(int walletType) throws Exception {
        // authenticate presses Next on SetupAppPinFragment and approves the biometric prompt.
        authenticate();
        waitFor(() -> screen.shown() instanceof WalletProfileNameFragment);
        screen.type(R.id.et_wallet_your_name, "  Asha Rao ");
        screen.click(R.id.btn_profile_name_next);
        assertTrue(screen.shown() instanceof ChooseWalletTypeFragment);
        screen.click(walletType);
        screen.click(R.id.btn_choose_wallet_type_next);
        assertTrue(screen.shown() instanceof WalletAddressFragment);
        assertEquals("@tsp", screen.text(R.id.tv_wallet_handle));
        // A one-letter address is refused, and the screen stays on WalletAddressFragment.
        screen.type(R.id.et_wallet_address, "a");
        screen.click(R.id.btn_wallet_address_next);
        assertTrue(screen.shown() instanceof WalletAddressFragment);
        screen.type(R.id.et_wallet_address, "asha");
        screen.click(R.id.btn_wallet_address_next);
        assertTrue(screen.shown() instanceof RecoveryCodeFragment);
        String code = screen.text(R.id.tv_recovery_code);
        // The code shown must be 16 characters long. It is stored base64-encoded under
        // PF_RECOVERY_CODE, so decoding the stored value must give back the same text.
        assertEquals(16, code.length());
        assertEquals(code, AppUtils.getInstance().decodeBase64(storage().getEncryptedString("PF_RECOVERY_CODE", "")));
        screen.click(R.id.btn_recovery_code_next);
        // Leaving the recovery code screen raises a confirmation popup, and its OK leads to
        // WalletPinSuccessFragment.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_popup_ok).performClick();
        idle();
        assertTrue(screen.shown() instanceof WalletPinSuccessFragment);
        screen.click(R.id.btn_wallet_pin_success_next);
        // A new wallet has no old PIN, so only NTPIN is entered. The title then changes to the
        // create-your-wallet-PIN text.
        CredentialEntry.enter(Duration.ofSeconds(20), "NTPIN", "123456");
        waitFor(() -> screen.text(R.id.tv_title).equals(activity.getString(R.string.text_create_your_wallet_pin)));
        screen.click(R.id.btn_wallet_pin_success_next);
        waitFor(() -> screen.shown() instanceof WalletLinkOptionFragment);
    }

    /** Registers Asha's wallet on the server, then binds the SIM, authenticates and picks that wallet for recovery. */
    private void pickExistingWallet() throws Exception {
        // The wallet is registered for PHONE before binding, so authentication ends on
        // OnboardingFinalFragment rather than the name screen.
        RegisteredWallet.register("Asha Rao", PHONE, "asha@tsp");
        screen.open(SimSelectionFragment.newInstance(), "SIM_SELECTION_FRAGMENT");
        verifySim();
        authenticate();
        waitFor(() -> screen.shown() instanceof OnboardingFinalFragment);
        // Exactly one wallet radio is listed, the one registered above.
        assertEquals(1, ((RadioGroup) screen.view(R.id.rg_wallet_accounts)).getChildCount());
        screen.click(R.id.btn_onboarding_final_next);
        assertTrue(screen.shown() instanceof WalletPinSuccessFragment);
    }

    /** Waits as waitFor does, letting the app's clock run meanwhile (timers, delayed posts). */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        waitFor(() -> {
            // Each check first advances the main looper by 500 ms of simulated time. For example,
            // a condition that becomes true after a 3 s timer passes on about the sixth check.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            return condition.getAsBoolean();
        });
    }

    private void authenticate() throws InterruptedException {
        // On SetupAppPinFragment, Next starts the biometric prompt. approve waits up to 10 s for
        // it and accepts.
        screen.click(R.id.btn_next);
        BiometricAnswer.approve(Duration.ofSeconds(10));
    }

    private SecureStorage storage() {
        // Looks up the storage for the current activity on every call, rather than caching it in a
        // field.
        return SecureStorage.getInstance(activity);
    }
}
