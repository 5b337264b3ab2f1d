/*
 * Runs profile jobs on a wallet that RegisteredWallet.start has already registered, driving
 * MainActivity's screens under Robolectric. Each test reaches a profile menu through home and
 * openProfileMenu, enters credentials in the CL dialog through CredentialEntry, and checks the
 * outcome in one of two ways: by paying afterwards (oldPinRefusedNewPinPays) or by matching
 * regexes against AppScreen.serverState. home restores the dashboard from any screen so that steps
 * can be chained. bank and shows scroll the bank list position by position, because only rows laid
 * out on screen exist as child views.
 */
package org.elnenor.token.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.elnenor.token.testsupport.AppScreen.awaitPopup;
import static org.elnenor.token.testsupport.AppScreen.idle;
import static org.elnenor.token.testsupport.AppScreen.loaderShowing;
import static org.elnenor.token.testsupport.AppScreen.rowWithText;
import static org.elnenor.token.testsupport.AppScreen.tapPopupOk;
import static org.elnenor.token.testsupport.AppScreen.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.time.Duration;

import org.elnenor.token.R;
import org.elnenor.token.dashboard.DashboardFragment;
import org.elnenor.token.login.SplashFragment;
import org.elnenor.token.testsupport.AppScreen;
import org.elnenor.token.testsupport.CredentialEntry;
import org.elnenor.token.testsupport.RegisteredWallet;
import org.elnenor.token.utils.SecureStorage;
import org.elnenor.token.unloadtoken.UnloadTokenStatusFragment;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.deregister.DeregisterInstructionFragment;
import app.deregister.DeregisterStatusFragment;
import app.deregister.WalletDetailsFragment;

/**
 * The profile jobs that need a registered wallet with keys (PIN change and reset, primary account, history,
 * deregistration), through the app's screens against the stand-in server and CL stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileJobsTest {

    private AppScreen screen;

    @Before
    public void setUp() throws Exception {
        // The screen starts with a registered wallet, keys and a linked ACCOUNT, which every test
        // relies on.
        screen = RegisteredWallet.start();
    }

    @After
    public void tearDown() {
        // Runs after every test, whether it passed or failed.
        screen.stop();
    }

    /** PIN settings: the changed PIN is the one the server takes for a payment; the old one is refused. */
    @Test
    public void changedPinPaysAndOldPinIsRefused() throws Exception {
        // Loading a note first gives oldPinRefusedNewPinPays something to unload, since the
        // payment is what proves which PIN the server accepts.
        RegisteredWallet.loadFiveHundred(screen);
        openProfileMenu("PIN settings");
        assertTrue(screen.shown() instanceof WalletPinFragment);
        screen.click(R.id.btn_change_wallet_pin);
        // The current PIN and the new one are entered together in one CL dialog.
        CredentialEntry.enter(Duration.ofSeconds(20), "TPIN", RegisteredWallet.PIN, "NTPIN", "246810");
        // awaitPopup waits for a popup with that title, and tapPopupOk closes it before the
        // payments are tried.
        tapPopupOk(awaitPopup(screen.activity.getString(R.string.title_pin_success)));
        oldPinRefusedNewPinPays("246810");
    }

    /** Forgot PIN (FULL KYC): debit card details and a new PIN reset it on the server (regMobile "forget"). */
    @Test
    public void forgottenPinResetWithDebitCardPays() throws Exception {
        RegisteredWallet.loadFiveHundred(screen);
        openProfileMenu("PIN settings");
        screen.click(R.id.btn_forget_pin);
        // At full KYC the reset asks for card digits and a new PIN in a single entry.
        CredentialEntry.enter(Duration.ofSeconds(20), "DEBITCARD", "4111111111111111", "NTPIN", "975310");
        tapPopupOk(awaitPopup(screen.activity.getString(R.string.title_pin_success)));
        oldPinRefusedNewPinPays("975310");
    }

    /** Forgot PIN (minimum KYC): the Aadhaar number, then the OTP and a new PIN reset it on the server. */
    @Test
    public void forgottenPinResetWithAadhaarAndOtpPays() throws Exception {
        RegisteredWallet.loadFiveHundred(screen);
        // Setting KYC to "MIN" switches Forgot PIN to a two-step entry: one identity number first,
        // then the OTP with the new PIN.
        SecureStorage.getInstance(screen.activity).putEncryptedString("KYC_COMPLETED", "MIN");
        openProfileMenu("PIN settings");
        screen.click(R.id.btn_forget_pin);
        CredentialEntry.enter(Duration.ofSeconds(20), "AADHAR", "123412341234");
        CredentialEntry.enter(Duration.ofSeconds(20), "OTP", "123456", "NTPIN", "864200");
        tapPopupOk(awaitPopup(screen.activity.getString(R.string.title_pin_success)));
        oldPinRefusedNewPinPays("864200");
    }

    /** PIN settings: a wrong current PIN is refused and the change reported as failed. */
    @Test
    public void wrongCurrentPinFailsTheChange() throws Exception {
        openProfileMenu("PIN settings");
        screen.click(R.id.btn_change_wallet_pin);
        // "000000" is not the wallet's PIN, so the server refuses the change.
        CredentialEntry.enter(Duration.ofSeconds(20), "TPIN", "000000", "NTPIN", "246810");
        tapPopupOk(awaitPopup(screen.activity.getString(R.string.error_failed_to_change_wallet_pin)));
        // After the failure popup the user stays on the PIN settings screen.
        assertTrue(screen.shown() instanceof WalletPinFragment);
    }

    /** Bank details: another account is made primary, then the first one is unlinked in the user's and wallet's name. */
    @Test
    public void otherAccountMadePrimaryThenFirstUnlinked() throws Exception {
        // Links a second account, so Bank details lists two rows.
        RegisteredWallet.link("30012345678");
        // USER_ID is set so that the unlink is recorded with this user id, which the regex at 525
        // looks for.
        SecureStorage.getInstance(screen.activity).putEncryptedString("USER_ID", "U" + RegisteredWallet.PHONE);
        openProfileMenu("Bank details");
        // The adapter is created after a network answer, so the wait guards against a null adapter
        // before counting.
        waitFor(() -> screen.list(R.id.rv_banks).getAdapter() != null && screen.list(R.id.rv_banks).getAdapter().getItemCount() == 2);
        assertTrue(shows("30012345678", R.id.btn_make_primary));
        bank("30012345678").findViewById(R.id.btn_make_primary).performClick();
        // After the tap the badge moves: the new account shows the default badge, and ACCOUNT
        // offers Make primary instead.
        waitFor(() -> shows("30012345678", R.id.tv_default_badge) && shows(RegisteredWallet.ACCOUNT, R.id.btn_make_primary));
        bank(RegisteredWallet.ACCOUNT).performClick();
        idle();
        // Opens the row's details and asks to delete the bank.
        screen.click(R.id.btn_delete_bank);
        // The unlink question's second button, "Yes", removes the account.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_popup_cancel).performClick();
        waitFor(() -> screen.list(R.id.rv_banks).getAdapter().getItemCount() == 1 && bank("30012345678") != null);
        // (?s) lets .* span lines. The ACCOUNT line must end with unlinkedBy=U plus the phone
        // number and then the wallet address.
        assertTrue(AppScreen.serverState().matches("(?s).*account \\w*" + RegisteredWallet.ACCOUNT + " [^\\n]* unlinkedBy=U" + RegisteredWallet.PHONE + " asha\n.*"));
    }

    /** Add account from About wallet: the account the wallet already has is refused, not linked again. */
    @Test
    public void alreadyLinkedAccountIsRefused() throws Exception {
        openHdfcAccounts(RegisteredWallet.ACCOUNT);
        rowWithText(screen.list(R.id.account_list), RegisteredWallet.ACCOUNT).performClick();
        // An account the wallet already has must raise the already-linked popup and stay on the
        // account list.
        tapPopupOk(awaitPopup(screen.activity.getString(R.string.text_bank_already_linked)));
        assertTrue(screen.shown() instanceof BankAccountListFragment);
    }

    /** Add account from About wallet: an account that needs its debit card links with the card; a cancelled card entry sends nothing. */
    @Test
    public void accountNeedingItsDebitCardLinksWithTheCard() throws Exception {
        // An account number the server lists for the bank but that isn't linked yet.
        String account = "50100012345672";
        openHdfcAccounts(account);
        rowWithText(screen.list(R.id.account_list), account).performClick();
        // This popup says the link needs the card, and its OK opens the CL dialog.
        tapPopupOk(awaitPopup(screen.activity.getString(R.string.message_link_bank_account)));
        CredentialEntry.cancel();
        idle();
        assertTrue(screen.shown() instanceof BankAccountListFragment);
        // After the cancel, neither the loader nor a dialog may still be showing, and the server's
        // line must still read linked=false.
        assertFalse(loaderShowing() || ShadowDialog.getLatestDialog().isShowing());
        assertTrue(AppScreen.serverState().matches("(?s).*account \\w*" + account + " [^\\n]* linked=false.*"));
        rowWithText(screen.list(R.id.account_list), account).performClick();
        tapPopupOk(awaitPopup(screen.activity.getString(R.string.message_link_bank_account)));
        // The second attempt gives the card digits, and linking ends on the dashboard with
        // linked=true.
        CredentialEntry.enter(Duration.ofSeconds(20), "DEBITCARD", "4111111111111111");
        waitFor(() -> screen.shown() instanceof DashboardFragment);
        assertTrue(AppScreen.serverState().matches("(?s).*account \\w*" + account + " [^\\n]* linked=true.*"));
    }

    /** About wallet, Add account, HDFC Bank: its accounts listed, this one among them. */
    private void openHdfcAccounts(String account) throws Exception {
        openProfileMenu("About wallet");
        screen.click(R.id.kyc_action_button);
        // The wait checks that the list view exists before searching it, since the bank list
        // arrives after a network answer.
        waitFor(() -> screen.view(R.id.rvBankList) != null && rowWithText(screen.list(R.id.rvBankList), "HDFC Bank") != null);
        rowWithText(screen.list(R.id.rvBankList), "HDFC Bank").performClick();
        screen.click(R.id.btn_wallet_bank_select_next);
        // Waits until the account list shows the requested number, so callers can tap its row at
        // once.
        waitFor(() -> screen.shown() instanceof BankAccountListFragment && rowWithText(screen.list(R.id.account_list), account) != null);
    }

    /** Transaction history: the Unload filter and the search keep the unload; it opens its status screen. */
    @Test
    public void filteredHistoryFindsThePaymentAndOpensIt() throws Exception {
        RegisteredWallet.loadFiveHundred(screen);
        home();
        RegisteredWallet.unloadFiveHundred(screen, RegisteredWallet.PIN);
        openProfileMenu("Transaction history");
        // The load and the unload make two rows.
        waitFor(() -> screen.list(R.id.rv_transactions).getChildCount() == 2);
        screen.click(R.id.tv_transaction_filter);
        Dialog sheet = ShadowDialog.getLatestDialog();
        ((RecyclerView) sheet.findViewById(R.id.rv_transaction_filter)).getChildAt(4).performClick();
        idle();
        assertEquals(1, screen.list(R.id.rv_transactions).getChildCount());
        // A search with no match empties the list, and "500" matches the unload's amount again.
        screen.type(R.id.actv_search_transactions, "nothing like this");
        assertEquals(0, screen.list(R.id.rv_transactions).getChildCount());
        screen.type(R.id.actv_search_transactions, "500");
        assertEquals(1, screen.list(R.id.rv_transactions).getChildCount());
        screen.list(R.id.rv_transactions).getChildAt(0).performClick();
        waitFor(() -> screen.shown() instanceof UnloadTokenStatusFragment);
    }

    /** Deregister: the PIN redeems the remaining tokens, the wallet is gone and the app starts as for a new user. */
    @Test
    public void deregisterRedeemsTokensAndReturnsToSplashAsNewUser() throws Exception {
        RegisteredWallet.loadFiveHundred(screen);
        openProfileMenu("Deregister wallet");
        // Until the server's meta data is loaded, a tap syncs and fetches it; the next opens the details.
        waitFor(() -> screen.shown() instanceof WalletDetailsFragment || !loaderShowing());
        if (!(screen.shown() instanceof WalletDetailsFragment)) {
            ProfileScreensTest.tapMenu(screen, "Deregister wallet");
            waitFor(() -> screen.shown() instanceof WalletDetailsFragment);
        }
        assertEquals("Balance: ₹ 500.00", screen.text(R.id.tv_wallet_balance));
        // The first deregister button opens the instructions, and the second, on
        // DeregisterInstructionFragment, raises the confirmation popup.
        screen.click(R.id.btn_deregister);
        assertTrue(screen.shown() instanceof DeregisterInstructionFragment);
        screen.click(R.id.btn_deregister);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_popup_ok).performClick();
        CredentialEntry.enterPin(RegisteredWallet.PIN);
        waitFor(() -> screen.shown() instanceof DeregisterStatusFragment);
        assertEquals("asha", screen.text(R.id.tv_wallet_address));
        // The server redeemed the note into the default account and deleted the wallet.
        String state = AppScreen.serverState();
        assertTrue(state, state.contains("DEREGISTER SUCCESS 500.00"));
        // The default account's line must show balance=250000.00 after the redeemed note is
        // credited.
        assertTrue(state, state.matches("(?s).*account \\S*" + RegisteredWallet.ACCOUNT + " \\S* \\S* balance=250000.00 .*"));
        // No line may still read registered=true once the wallet is deleted.
        assertFalse(state, state.contains("registered=true"));
        screen.click(R.id.bt_deregister_exit);
        assertTrue(screen.shown() instanceof SplashFragment);
        // Enter is visible again, as on a first launch.
        assertEquals(View.VISIBLE, screen.view(R.id.btn_enter).getVisibility());
    }

    // ---------------------------------------------------------------------------------------

    /** Unloads the 500 note with the old PIN (the server refuses it: "Failed"), then with the new one (done). */
    private void oldPinRefusedNewPinPays(String newPin) throws Exception {
        home();
        // The PIN from before the change has to give the Failed status.
        RegisteredWallet.unloadFiveHundred(screen, RegisteredWallet.PIN);
        assertEquals(screen.activity.getString(R.string.title_token_unloading_status, "Failed"),
                screen.text(R.id.tv_unload_token_transaction_status));
        home();
        // The new PIN has to give the Successfully status.
        RegisteredWallet.unloadFiveHundred(screen, newPin);
        assertEquals(screen.activity.getString(R.string.title_token_unloaded_status, "Successfully"),
                screen.text(R.id.tv_unload_token_transaction_status));
    }

    /** Back to the dashboard: Back from a status screen, else the Home tab. */
    private void home() throws InterruptedException {
        // Status screens hide the bottom navigation, so Back comes first. If the dashboard is
        // still not shown, the Home tab is selected.
        if (!(screen.shown() instanceof DashboardFragment) && screen.activity.bottomNav.getVisibility() != View.VISIBLE) {
            screen.activity.onBackPressed();
            idle();
        }
        if (!(screen.shown() instanceof DashboardFragment)) {
            screen.activity.bottomNav.setSelectedItemId(R.id.bnv_home);
        }
        waitFor(() -> screen.shown() instanceof DashboardFragment);
    }

    private void openProfileMenu(String title) throws InterruptedException {
        home();
        // openProfileTab and tapMenu are shared with ProfileScreensTest, so both tests reach the
        // menu the same way.
        ProfileScreensTest.openProfileTab(screen);
        ProfileScreensTest.tapMenu(screen, title);
    }

    /** The Bank details row of that account, scrolled into view as the user would (the screen is small). */
    private View bank(String accountNumber) {
        RecyclerView list = screen.list(R.id.rv_banks);
        // Each position is scrolled into view and the looper idled for 50 ms so the row gets laid
        // out before it is searched. The result is null when no row has that number.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            View found = rowWithText(list, accountNumber);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private boolean shows(String accountNumber, int id) {
        View row = bank(accountNumber);
        // False when no row has that account, so waitFor keeps polling instead of failing.
        return row != null && row.findViewById(id).getVisibility() == View.VISIBLE;
    }
}
