/*
 * Every test runs against the server that RegisteredWallet.start brings up in setUp, and tearDown
 * stops it together with any gateway a test put in front of it. The tests drive the screens
 * through AppScreen helpers and poll with waitFor, because answers arrive off the main thread. Raw
 * requests through RegisteredWallet and AppScreen.post play the other phones and the earlier
 * history, and AppScreen.serverState reads back what the server holds. The private helpers at the
 * end hold the shared load, share-and-report and lost-answer steps.
 */
package org.elnenor.token.dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.elnenor.token.testsupport.AppScreen.dialogText;
import static org.elnenor.token.testsupport.AppScreen.idle;
import static org.elnenor.token.testsupport.AppScreen.waitFor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import adapter.TokenListAdapter;

import org.elnenor.token.MainActivity;
import org.elnenor.token.R;
import org.elnenor.token.loadtoken.LoadTokenParentFragment;
import org.elnenor.token.loadtoken.LoadTokenStatusFragment;
import org.elnenor.token.network.NetworkConfig;
import org.elnenor.token.profile.TransactionHistoryFragment;
import org.elnenor.token.receiveToken.ReceiveTokenFragment;
import org.elnenor.token.report.ReportTransactionFragment;
import org.elnenor.token.sendtoken.SendTokenStatusFragment;
import org.elnenor.token.testsupport.AppScreen;
import org.elnenor.token.testsupport.CredentialEntry;
import org.elnenor.token.testsupport.RegisteredWallet;
import org.elnenor.token.unloadtoken.UnloadTokenFragment;
import org.elnenor.token.unloadtoken.UnloadTokenParentFragment;
import org.elnenor.token.unloadtoken.UnloadTokenStatusFragment;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import q5.UserWalletFragment;
import org.elnenor.upi.security.services.CLServices;

import stub.server.StubServer;

/**
 * The dashboard, load, unload and wallet jobs, driven through the app's screens against the
 * stand-in wallet server. Each test starts with a registered wallet (FULL KYC, one linked HDFC
 * account) and opens the dashboard as the splash screen does for an existing user.
 */
@RunWith(RobolectricTestRunner.class)
public class DashboardFlowTest {

    /**
     * The registered wallet screen of the running test, made fresh in every setUp.
     */
    private AppScreen screen;
    /**
     * Set only by payAnswersGetLost and null otherwise, so tearDown stops it only when a test
     * created one.
     */
    private HttpServer gateway;
    /**
     * Written by the test thread and read by the gateway handler on its server thread, hence
     * volatile. While it is true, ReqGetTxn answers lose their Transactions block.
     */
    private volatile boolean txnAnswersEmpty;

    @Before
    public void setUp() throws Exception {
        screen = RegisteredWallet.start();
    }

    @After
    public void tearDown() {
        if (gateway != null) {
            gateway.stop(0);
        }
        screen.stop();
    }

    @Test
    public void dashboardShowsUserAndEmptyHistory() {
        // The title shows the registered name and the address contains its user part. With no
        // history, the empty-list text is shown.
        assertEquals("Asha Rao", screen.text(R.id.tv_dashboard_title));
        assertTrue(screen.text(R.id.tv_dashboard_wallet_address).contains("asha"));
        assertEquals(screen.activity.getString(R.string.text_no_transaction_displayed), screen.text(R.id.tv_dashboard_no_recent_transaction));
        // No pending request: the bell answers with the no-notification alert.
        screen.click(R.id.iv_dashboard_notification);
        // The latest dialog is the one the bell just opened, so isShowing confirms the alert is
        // up.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void loadThousandsViewNotesUnloadPartWithPinAndSeeBothInRecent() throws Exception {
        // 1,500 typed: no 1,000 note exists, so the server issues three 500 notes.
        loadTyped("1500");
        assertEquals(screen.activity.getString(R.string.title_token_loading_status, screen.activity.getString(R.string.text_successfully)),
                screen.text(R.id.tv_load_token_transaction_status));
        // The balance arrives after the status screen, so it is polled instead of read at once.
        waitFor(() -> screen.text(R.id.tv_load_token_current_balance).contains("1500"));
        assertEquals(View.VISIBLE, screen.view(R.id.tv_load_token_current_balance).getVisibility());
        backToDashboard();

        screen.click(R.id.ll_dashboard_view_wallet);
        waitFor(() -> screen.shown() instanceof UserWalletFragment && !screen.text(R.id.tv_token_quantity).isEmpty());
        // The expected quantity text comes from the adapter's own quantityText for denomination
        // 500 and count 3, so the check does not depend on the wording.
        assertEquals(TokenListAdapter.quantityText(screen.activity, 500, 3), screen.text(R.id.tv_token_quantity));
        // Three 500 notes make a 1500.00 wallet balance, shown with two decimals.
        assertTrue(screen.text(R.id.tv_user_wallet_balance).contains("1500.00"));
        screen.activity.onBackPressed();
        waitFor(() -> screen.shown() instanceof DashboardFragment);

        // One of the three notes goes back to the bank, with the PIN typed in the CL dialog.
        RegisteredWallet.unloadFiveHundred(screen, RegisteredWallet.PIN);
        assertEquals(screen.activity.getString(R.string.title_token_unloaded_status, "Successfully"),
                screen.text(R.id.tv_unload_token_transaction_status));
        backToDashboard();

        // Newest first: the unload, then the load.
        waitFor(() -> screen.list(R.id.rv_dashboard_transaction).getChildCount() == 2);
        RecyclerView recent = screen.list(R.id.rv_dashboard_transaction);
        assertEquals(screen.activity.getString(R.string.text_history_unloaded), rowText(recent, 0, R.id.tv_transaction_title));
        assertTrue(rowText(recent, 0, R.id.tv_transaction_amount).contains("500"));
        assertEquals(screen.activity.getString(R.string.text_history_loaded), rowText(recent, 1, R.id.tv_transaction_title));
        assertTrue(rowText(recent, 1, R.id.tv_transaction_amount).contains("1500"));
        // The balance shown is what the server holds for the wallet.
        screen.click(R.id.iv_current_balance_eye);
        // Unloading one of the three 500 notes leaves 1500 - 500 = 1000.00 on the server, with two
        // tokens.
        waitFor(() -> screen.text(R.id.tv_current_balance_value).contains("1000.00"));
        // The whole server state is used as the assertion message, so a failure shows what the
        // server holds.
        String state = AppScreen.serverState();
        assertTrue(state, state.contains("name=Asha Rao address=asha") && state.contains("balance=1000.00 tokens=2"));
        // The unload row opens its own status screen.
        screen.list(R.id.rv_dashboard_transaction).getChildAt(0).performClick();
        waitFor(() -> screen.shown() instanceof UnloadTokenStatusFragment && screen.text(R.id.tv_unload_token_amount).contains("500"));
    }

    @Test
    public void viewWalletAtZeroOffersLoadAndAnEmptyCoinsTabSaysSo() throws Exception {
        // With nothing held, View Wallet asks the user to load instead of opening the wallet, and
        // OK on that popup opens the load screen.
        screen.click(R.id.ll_dashboard_view_wallet);
        waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.tv_popup_message) != null);
        assertEquals(screen.activity.getString(R.string.message_load_token), dialogText(R.id.tv_popup_message));
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_popup_ok).performClick();
        waitFor(() -> screen.shown() instanceof LoadTokenParentFragment);
        backToDashboard();
        // One 500 note is loaded, so the notes tab has rows while the coins tab, index 1, has none
        // and shows the no-token message with the name and the coins label.
        RegisteredWallet.loadFiveHundred(screen);
        backToDashboard();
        screen.click(R.id.ll_dashboard_view_wallet);
        waitFor(() -> screen.shown() instanceof UserWalletFragment);
        ((TabLayout) screen.view(R.id.tl_user_wallet)).getTabAt(1).select();
        // Lets the tab switch and the page creation run before the message is read.
        idle();
        assertEquals(screen.activity.getString(R.string.message_no_token, "Asha Rao", screen.activity.getString(R.string.text_coins)),
                screen.text(R.id.tv_message_no_token));
    }

    @Test
    public void historyFailsOfflineRetriesOnTapAndLogoutRestartsTheApp() throws Exception {
        NetworkConfig.setBaseUrl("http://127.0.0.1:1"); // nothing listens there
        // Going to history and back home makes the dashboard fetch its recent list against the
        // dead address, so it shows the load-failure text.
        screen.activity.bottomNav.setSelectedItemId(R.id.bnv_history);
        waitFor(() -> screen.shown() instanceof TransactionHistoryFragment);
        screen.activity.bottomNav.setSelectedItemId(R.id.bnv_home);
        waitFor(() -> screen.shown() instanceof DashboardFragment && screen.text(R.id.tv_dashboard_no_recent_transaction)
                .equals(screen.activity.getString(R.string.text_failed_to_load_transaction)));
        // With the base URL restored, tapping the failure text retries the fetch, and the
        // empty-history text comes back.
        NetworkConfig.setBaseUrl(StubServer.baseUrl());
        screen.click(R.id.tv_dashboard_no_recent_transaction);
        waitFor(() -> screen.text(R.id.tv_dashboard_no_recent_transaction).equals(screen.activity.getString(R.string.text_no_transaction_displayed)));
        screen.click(R.id.iv_dashboard_logout);
        assertEquals(screen.activity.getString(R.string.message_logout), dialogText(R.id.tv_popup_message));
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_popup_ok).performClick();
        // Confirming logout finishes the activity and starts MainActivity again, which the test
        // reads from the next started intent.
        assertTrue(screen.activity.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(screen.activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void payAndCollectRowsOpenTheirScreens() throws Exception {
        // Raw requests: Asha's earlier load and PIN-signed pay to Ravi; Ravi's phone binds itself and asks Asha for 50.
        RegisteredWallet.register("Ravi Kumar", "9123456780", "9123456780@tsp");
        RegisteredWallet.loadAndPay("asha@tsp", "9123456780@tsp", "P1", "500.00");
        RegisteredWallet.collectFromAsha("9123456780", "50.00");
        screen.activity.bottomNav.setSelectedItemId(R.id.bnv_home);
        // Three rows, newest first: the collect request (0), the pay (1) and the load (2). Row 1
        // therefore opens the send status and row 0 the receive screen.
        waitFor(() -> screen.shown() instanceof DashboardFragment && screen.list(R.id.rv_dashboard_transaction).getChildCount() == 3);
        screen.list(R.id.rv_dashboard_transaction).getChildAt(1).performClick();
        waitFor(() -> screen.shown() instanceof SendTokenStatusFragment);
        backToDashboard();
        // The list is rebuilt after returning, so the count is awaited again before a row is
        // clicked.
        waitFor(() -> screen.list(R.id.rv_dashboard_transaction).getChildCount() == 3);
        screen.list(R.id.rv_dashboard_transaction).getChildAt(0).performClick();
        waitFor(() -> screen.shown() instanceof ReceiveTokenFragment);
        // A collect row opens the receive screen titled as a token request.
        assertEquals(screen.activity.getString(R.string.text_token_request), screen.text(R.id.tv_receive_token_title));
    }

    @Test
    public void balanceEyeSyncsThenHides() throws Exception {
        RegisteredWallet.loadFiveHundred(screen);
        backToDashboard();
        // The first tap syncs and shows the server balance, and the second tap hides it, leaving
        // the text empty.
        screen.click(R.id.iv_current_balance_eye);
        waitFor(() -> screen.text(R.id.tv_current_balance_value).contains("500.00"));
        screen.click(R.id.iv_current_balance_eye);
        assertEquals("", screen.text(R.id.tv_current_balance_value));
    }

    @Test
    public void recentTransactionOpensItsStatus() throws Exception {
        RegisteredWallet.loadFiveHundred(screen);
        backToDashboard();
        // The list fills after the dashboard returns, so it is awaited. Its only row is the 500
        // load, which opens the load status.
        waitFor(() -> screen.list(R.id.rv_dashboard_transaction).getChildCount() > 0);
        screen.list(R.id.rv_dashboard_transaction).getChildAt(0).performClick();
        waitFor(() -> screen.shown() instanceof LoadTokenStatusFragment);
        assertTrue(screen.text(R.id.tv_load_token_amount).contains("500"));
    }

    @Test
    public void peopleWhoPaidFillTheGridWhichExpandsAndOpensPayOptions() throws Exception {
        // Eleven other wallets each load 1 and pay it to Asha, as their own phones would (raw
        // requests): more than ten people, so the grid shows nine and a more/less tile.
        for (int i = 0; i < 11; i++) {
            // Each loop pass uses its own phone number and address, the pay id PAY0 to PAY10 and
            // the name Payer A to Payer K ('A' + 10 is K).
            String phone = "91234567" + (10 + i);
            RegisteredWallet.register("Payer " + (char) ('A' + i), phone, phone + "@tsp");
            RegisteredWallet.loadAndPay(phone + "@tsp", "asha@tsp", "PAY" + i, "1.00");
        }
        // The dashboard is opened afresh so that it fetches the new payers.
        screen.open(DashboardFragment.newInstance(), "DASHBOARD_FRAGMENT");
        // Eleven payers give ten tiles: nine people and the more tile at index 9. Expanding shows
        // all eleven plus a less tile at index 11, twelve in all. Collapsing returns to ten.
        waitFor(() -> screen.shown() instanceof DashboardFragment && screen.list(R.id.rv_dashboard_people).getChildCount() == 10);
        assertEquals(View.GONE, screen.view(R.id.tv_dashboard_no_people).getVisibility());
        RecyclerView people = screen.list(R.id.rv_dashboard_people);
        assertEquals(screen.activity.getString(R.string.text_view_more), rowText(people, 9, R.id.tv_people_name));
        people.getChildAt(9).performClick();
        waitFor(() -> screen.list(R.id.rv_dashboard_people).getChildCount() == 12);
        assertEquals(screen.activity.getString(R.string.text_view_less), rowText(screen.list(R.id.rv_dashboard_people), 11, R.id.tv_people_name));
        screen.list(R.id.rv_dashboard_people).getChildAt(11).performClick();
        waitFor(() -> screen.list(R.id.rv_dashboard_people).getChildCount() == 10);
        // A person: the payee check runs and the pay dialog names them.
        String name = rowText(screen.list(R.id.rv_dashboard_people), 0, R.id.tv_people_name);
        assertTrue(name, name.startsWith("Payer "));
        // The initials are P followed by the character after "Payer ", which is index 6 of the
        // name: Payer C gives PC.
        assertEquals("P" + name.charAt(6), rowText(screen.list(R.id.rv_dashboard_people), 0, R.id.tv_people_initials));
        screen.list(R.id.rv_dashboard_people).getChildAt(0).performClick();
        // The pay dialog appears after the payee check answers, so the test waits for a showing
        // dialog that has the name field.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.tv_popup_name) != null);
        assertEquals(name, dialogText(R.id.tv_popup_name));
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog_pay).isShown());
    }


    @Test
    public void loadNearTheHoldingLimitWarnsAndAboveItOnlyOffersRedeem() throws Exception {
        // Coins this wallet loaded earlier (raw request): 476 of the 500 tokens the server's meta allows.
        loadCoins("C1", 476);
        screen.click(R.id.iv_current_balance_eye); // the sync stores the wallet's token count
        waitFor(() -> screen.text(R.id.tv_current_balance_value).contains("476.00"));
        // With 476 held, a typed load of 10 brings the holding-limit warning popup.
        startTypedLoad("10");
        assertEquals(screen.activity.getString(R.string.message_holding_limits_exceeded), dialogText(R.id.tv_popup_message));
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_popup_cancel).performClick(); // "later": on to the payment sheet
        idle();
        // The warning does not end the load: the bank sheet with its account list is showing.
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.rv_bank_details).isShown());
        ShadowDialog.getLatestDialog().findViewById(R.id.iv_close).performClick();
        backToDashboard();
        // 25 more coins make 476 + 25 = 501, above the 500 the server allows.
        loadCoins("C2", 25);
        screen.click(R.id.iv_current_balance_eye);
        waitFor(() -> screen.text(R.id.tv_current_balance_value).contains("501.00"));
        startTypedLoad("10");
        // Above the limit the popup names the 500 maximum and hides cancel. OK then leads only to
        // the unload screen.
        assertEquals(screen.activity.getString(R.string.message_holding_limits_greater_than_max_holding, "500"), dialogText(R.id.tv_popup_message));
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.btn_popup_cancel).getVisibility());
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_popup_ok).performClick();
        waitFor(() -> screen.shown() instanceof UnloadTokenParentFragment);
    }

    @Test
    public void otherUpiAppPaysThroughTheSystemIntentAndItsAnswerLoads() throws Exception {
        startTypedLoad("100");
        Dialog sheet = ShadowDialog.getLatestDialog();
        // The payment sheet is the latest dialog. Picking the other-app option and confirming
        // opens the other-app load screen with the user's name.
        sheet.findViewById(R.id.rb_other_upi).performClick();
        sheet.findViewById(R.id.btn_confirm).performClick();
        waitFor(() -> screen.text(R.id.tv_load_upi_user_name).equals("Asha Rao"));
        screen.click(R.id.btn_load_token);
        // The app starts a chooser for result, and the payment URI sits inside its EXTRA_INTENT
        // with the amount as 100.00 and the reference in tr.
        ShadowActivity.IntentForResult chooser = shadowOf(screen.activity).getNextStartedActivityForResult();
        Uri pay = ((Intent) chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getData();
        assertEquals("04", pay.getQueryParameter("mode"));
        assertEquals("100.00", pay.getQueryParameter("am"));
        String ref = pay.getQueryParameter("tr");
        // A failed payment, answered as a URI: nothing is loaded and Load can be tapped again.
        shadowOf(screen.activity).receiveResult(chooser.intent, Activity.RESULT_OK,
                new Intent().putExtra("response", "upi://pay?txnRef=" + ref + "&Status=FAILURE"));
        idle();
        assertEquals("Payment Failed", ShadowToast.getTextOfLatestToast());
        // The failed answer must leave the server with no recorded load.
        assertFalse(AppScreen.serverState().contains("LOAD SUCCESS"));
        screen.click(R.id.btn_load_token);
        chooser = shadowOf(screen.activity).getNextStartedActivityForResult();
        // The reference is read again from the new chooser instead of reusing the old one, because
        // the answer must carry the reference of the current request.
        ref = ((Intent) chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getData().getQueryParameter("tr");
        // This answer is a bare query string without the upi scheme, and it is still accepted: the
        // status screen shows the reference and the server records a 100.00 load.
        shadowOf(screen.activity).receiveResult(chooser.intent, Activity.RESULT_OK,
                new Intent().putExtra("response", "txnRef=" + ref + "&Status=SUCCESS"));
        waitFor(() -> screen.shown() instanceof LoadTokenStatusFragment);
        assertEquals(ref, screen.text(R.id.tv_load_token_bank_name_account_id));
        assertTrue(AppScreen.serverState().contains("LOAD SUCCESS 100.00"));
    }

    @Test
    public void loadTheBankRefusesEndsFailedAndIsSharedAndReported() throws Exception {
        loadTyped("300000"); // the account holds 250,000
        // A refused load ends on the failure title with the failed word.
        assertEquals(screen.activity.getString(R.string.title_token_loading_status_failure, screen.activity.getString(R.string.text_failed)),
                screen.text(R.id.tv_load_token_transaction_status));
        // The remark shows the bank's refusal text exactly as the server sends it.
        assertEquals("Insufficient funds in the bank account", screen.text(R.id.tv_transaction_remark));
        shareThenReport();
    }

    @Test
    public void loadWhoseAnswerIsLostEndsPendingAndRefreshShowsTheServersResult() throws Exception {
        // From here the gateway answers ReqPay with 504 while the server still completes the
        // payment, so the load screen stays pending.
        payAnswersGetLost();
        loadTyped("500");
        assertEquals(screen.activity.getString(R.string.title_token_loading_status_failure, screen.activity.getString(R.string.text_pending)),
                screen.text(R.id.tv_load_token_transaction_status));
        screen.click(R.id.tv_report);
        // Reporting a pending transaction is refused with its own message, and the dispute form
        // does not open.
        assertEquals(screen.activity.getString(R.string.dispute_message_error_pending), dialogText(R.id.tv_popup_message));
        // A first refresh, answered without the transaction, asks the user to try again. The
        // second, with whole answers, shows the server's success.
        refreshWithoutTheTransactionAsksToTryAgain();
        screen.click(R.id.tv_refresh);
        waitFor(() -> screen.text(R.id.tv_load_token_transaction_status).equals(screen.activity.getString(
                R.string.title_token_loading_status, screen.activity.getString(R.string.text_successfully))));
    }

    @Test
    public void unloadWithAWrongPinFailsAndIsReportedThenALostAnswerRefreshes() throws Exception {
        RegisteredWallet.loadFiveHundred(screen);
        backToDashboard();
        // The PIN 111111 is not the wallet's, so the server fails the unload, and its remark is
        // checked below.
        RegisteredWallet.unloadFiveHundred(screen, "111111");
        assertEquals(screen.activity.getString(R.string.title_token_unloading_status, "Failed"), screen.text(R.id.tv_unload_token_transaction_status));
        assertEquals("Incorrect wallet PIN", screen.text(R.id.tv_unload_token_transaction_remark));
        shareThenReport();
        // Goes back home through the bottom bar, because the dispute screen opened by Report is
        // still shown.
        screen.activity.bottomNav.setSelectedItemId(R.id.bnv_home);
        waitFor(() -> screen.shown() instanceof DashboardFragment);
        payAnswersGetLost();
        RegisteredWallet.unloadFiveHundred(screen, RegisteredWallet.PIN);
        // With the answer lost, the unload shows In Progress until a refresh reads the server's
        // result.
        assertEquals(screen.activity.getString(R.string.title_token_unloading_status, "In Progress"), screen.text(R.id.tv_unload_token_transaction_status));
        refreshWithoutTheTransactionAsksToTryAgain();
        screen.click(R.id.tv_refresh);
        waitFor(() -> screen.text(R.id.tv_unload_token_transaction_status).equals(
                screen.activity.getString(R.string.title_token_unloaded_status, "Successfully")));
    }

    @Test
    public void statusScreensWithoutATransactionOpenAndReportShowsTheGenericError() {
        // Status screens made with all-null arguments still open, and Report then shows the
        // generic error instead of the dispute form.
        screen.open(LoadTokenStatusFragment.newInstance(null, null, null, null, null), "LOAD_TOKEN_STATUS_FRAGMENT");
        screen.click(R.id.tv_report);
        assertEquals(screen.activity.getString(R.string.message_generic_error), dialogText(R.id.tv_popup_message));
        screen.open(UnloadTokenStatusFragment.newInstance(null, null, null, null, null), "UN_LOAD_TOKEN_STATUS_FRAGMENT");
        screen.click(R.id.tv_report);
        assertEquals(screen.activity.getString(R.string.message_generic_error), dialogText(R.id.tv_popup_message));
    }

    @Test
    public void unloadWithoutBankDetailsGoesToTheDefaultAccountAndADoubleConfirmSendsTwoUnloads() throws Exception {
        loadTyped("1000");
        waitFor(() -> screen.text(R.id.tv_load_token_current_balance).contains("1000"));
        // Opened directly with 500 and null bank details, so the token list holds a single row.
        screen.open(UnloadTokenFragment.newInstance(500, null), "UN_LOAD_TOKEN_CONFIRMATION_FRAGMENT");
        waitFor(() -> screen.list(R.id.rv_unload_token_list).getChildCount() == 1);
        // Confirm tapped twice before the PIN is asked: each PIN entry pays under its own id.
        screen.click(R.id.btn_unload_token);
        screen.click(R.id.btn_unload_token);
        // The shown dialogs are copied into a snapshot, so the loop walks a fixed list. Every
        // dialog that is still showing and has a TPIN field gets the PIN and its OK tap.
        for (Dialog entry : java.util.List.copyOf(ShadowDialog.getShownDialogs())) {
            if (entry.isShowing() && CredentialEntry.field(entry, "TPIN") != null) {
                CredentialEntry.field(entry, "TPIN").setText(RegisteredWallet.PIN);
                entry.getWindow().getDecorView().findViewWithTag(CLServices.TAG_OK).performClick();
            }
        }
        // Splitting with limit -1 gives one more piece than there are matches, so three pieces
        // means exactly two 500.00 unloads.
        waitFor(() -> state().split("UNLOAD SUCCESS 500.00", -1).length == 3);
        // 1000 loaded minus two 500 unloads leaves 0.00 and no tokens.
        assertTrue(state(), state().contains("balance=0.00 tokens=0"));
    }

    /**
     * Wraps the IOException from serverState as unchecked, so this can be called inside waitFor
     * lambdas.
     */
    private static String state() {
        try {
            return AppScreen.serverState();
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    /** On a pending status screen: a refresh answered without its transaction asks to try again; the popup is closed. */
    private void refreshWithoutTheTransactionAsksToTryAgain() throws Exception {
        // Set before the click so the gateway strips this refresh's answer, and cleared after the
        // popup closes so the next refresh sees its transaction.
        txnAnswersEmpty = true;
        screen.click(R.id.tv_refresh);
        // awaitPopup waits for a popup with this message, and its cancel button closes it.
        AppScreen.awaitPopup(screen.activity.getString(R.string.message_please_try_again)).findViewById(R.id.btn_popup_cancel).performClick();
        idle();
        txnAnswersEmpty = false;
    }

    private static String rowText(RecyclerView list, int row, int id) {
        // row is a child index of the attached views, so the row must be laid out on screen.
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }

    private void backToDashboard() throws Exception {
        screen.activity.onBackPressed();
        waitFor(() -> screen.shown() instanceof DashboardFragment);
    }

    /** From the dashboard: the load screen with this amount typed and Load tapped. */
    private void startTypedLoad(String amount) {
        screen.click(R.id.ll_dashboard_quicklinks_load);
        // The amount is typed as whole units, without decimals.
        screen.type(R.id.et_amount_load_token, amount);
        screen.click(R.id.btn_load_token);
    }

    /** From the dashboard: a typed amount loaded from the first account; ends on the load status. */
    private void loadTyped(String amount) throws Exception {
        startTypedLoad(amount);
        // Picks the first account on the bank sheet and confirms. The confirmation then shows the
        // typed amount with two decimals, so 1500 appears as 1500.00.
        RegisteredWallet.chooseFirstAccount(R.id.rv_bank_details, R.id.btn_confirm);
        waitFor(() -> screen.text(R.id.tv_load_token_total_amount).contains(amount + ".00"));
        // A typed amount shows no token list on the confirmation.
        assertEquals(View.GONE, screen.view(R.id.rl_confirm_tokens_list).getVisibility());
        screen.click(R.id.btn_load_token);
        waitFor(() -> screen.shown() instanceof LoadTokenStatusFragment);
    }

    /** On a failed status screen: Share hands a screenshot to the share sheet; Report opens the dispute form. */
    private void shareThenReport() throws Exception {
        // The device's media store takes the screenshot as its first image.
        ShadowContentResolver media = shadowOf(screen.activity.getContentResolver());
        // Prepares the media store insert and an output stream for its URI, so the app's
        // screenshot write has somewhere to go.
        media.setNextDatabaseIdForInserts(0);
        media.registerOutputStream(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1"), new ByteArrayOutputStream());
        screen.click(R.id.tv_share);
        // Share opens a chooser, and the intent wrapped inside it is the SEND.
        Intent shared = shadowOf(screen.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, ((Intent) shared.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        screen.click(R.id.tv_report);
        waitFor(() -> screen.shown() instanceof ReportTransactionFragment);
    }

    /** Coins loaded into this wallet by a raw request, as its phone did earlier. */
    private static void loadCoins(String id, int count) throws Exception {
        // The request carries count coins of 1.00 each, so count 476 gives an amount of 476.00,
        // and the server must answer SUCCESS.
        assertTrue(AppScreen.post("ReqPay", "<Txn id=\"" + id + "\" type=\"LOAD\"/><Payee addr=\"asha@tsp\"/><Amount value=\""
                + count + ".00\"><Denomination value=\"1.00\" count=\"" + count + "\"/></Amount>").contains("result=\"SUCCESS\""));
    }

    /**
     * From now on the app talks to the server through a gateway that passes every request on but
     * answers each ReqPay with 504: the server acts, the app never hears back. While
     * txnAnswersEmpty is set, ReqGetTxn answers come without their transactions.
     */
    private void payAnswersGetLost() throws Exception {
        String server = StubServer.baseUrl();
        // Port 0 on the loopback address lets the system pick a free port, which is read back
        // after start to build the base URL.
        gateway = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        gateway.createContext("/", ex -> {
            // Every request goes to the same path on the server with its body, so the server acts
            // on it as usual.
            HttpURLConnection on = (HttpURLConnection) new URL(server + ex.getRequestURI()).openConnection();
            on.setDoOutput(true);
            on.getOutputStream().write(ex.getRequestBody().readAllBytes());
            byte[] answer = on.getInputStream().readAllBytes();
            // The regex runs with DOTALL, so it removes the whole Transactions block across lines
            // and keeps the rest of the answer.
            if (txnAnswersEmpty && ex.getRequestURI().getPath().endsWith("/ReqGetTxn")) {
                answer = new String(answer, StandardCharsets.UTF_8).replaceAll("(?s)<Transactions>.*</Transactions>", "")
                        .getBytes(StandardCharsets.UTF_8);
            }
            // The length is taken after any rewrite so it matches the bytes written. ReqPay gets
            // 504 but still carries the server's body.
            ex.sendResponseHeaders(ex.getRequestURI().getPath().endsWith("/ReqPay") ? 504 : 200, answer.length);
            ex.getResponseBody().write(answer);
            ex.close();
        });
        gateway.start();
        // From here on, the app's requests pass through the gateway.
        NetworkConfig.setBaseUrl("http://127.0.0.1:" + gateway.getAddress().getPort());
    }
}
