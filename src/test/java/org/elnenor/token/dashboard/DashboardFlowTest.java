package org.elnenor.token.dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.elnenor.token.testsupport.AppScreen.idle;
import static org.elnenor.token.testsupport.AppScreen.waitFor;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;



import adapter.TokenListAdapter;
import app.network.model.WalletCreateRequest;

import org.elnenor.token.R;
import org.elnenor.token.loadtoken.LoadTokenFragment2;
import org.elnenor.token.loadtoken.LoadTokenStatusFragment;
import org.elnenor.token.network.TspInteractionManager;
import org.elnenor.token.testsupport.AppScreen;
import org.elnenor.token.testsupport.CredentialEntry;
import org.elnenor.token.testsupport.RegisteredWallet;
import org.elnenor.token.unloadtoken.UnloadTokenFragment2;
import org.elnenor.token.unloadtoken.UnloadTokenStatusFragment;
import org.elnenor.token.utils.AppUtils;
import org.elnenor.token.utils.DeviceInfoHelper;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import q5.UserWalletFragment;
import stub.server.StubServer;

/**
 * The dashboard, load, unload and wallet jobs, driven through the app's screens against the
 * stand-in wallet server. Each test starts with a registered wallet (FULL KYC, one linked HDFC
 * account) and opens the dashboard as the splash screen does for an existing user.
 */
@RunWith(RobolectricTestRunner.class)
public class DashboardFlowTest {

    private AppScreen screen;

    @Before
    public void setUp() throws Exception {
        screen = RegisteredWallet.start();
    }

    @After
    public void tearDown() {
        screen.stop();
    }

    @Test
    public void dashboardShowsUserAndEmptyHistory() {
        assertEquals("Asha Rao", screen.text(R.id.tv_dashboard_title));
        assertTrue(screen.text(R.id.tv_dashboard_wallet_address).contains("asha"));
        assertEquals(screen.activity.getString(R.string.text_no_transaction_displayed), screen.text(R.id.tv_dashboard_no_recent_transaction));
        // No pending request: the bell answers with the no-notification alert.
        screen.click(R.id.iv_dashboard_notification);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void loadPicksNotesPaysFromBankAndShowsSuccess() throws Exception {
        RegisteredWallet.loadFiveHundred(screen);
        assertEquals(screen.activity.getString(R.string.title_token_loading_status, screen.activity.getString(R.string.text_successfully)),
                screen.text(R.id.tv_load_token_transaction_status));
        // The status screen's sync brings the new token into the wallet.
        waitFor(() -> screen.text(R.id.tv_load_token_current_balance).contains("500"));
    }

    @Test
    public void loadThousandsViewNotesUnloadPartWithPinAndSeeBothInRecent() throws Exception {
        // 1,500 typed: no 1,000 note exists, so the server issues three 500 notes.
        screen.click(R.id.ll_dashboard_quicklinks_load);
        waitFor(() -> screen.shown() instanceof LoadTokenFragment2);
        screen.type(R.id.et_amount_load_token, "1500");
        screen.click(R.id.btn_load_token);
        chooseFirstAccount(R.id.rv_bank_details, R.id.btn_confirm);
        waitFor(() -> screen.text(R.id.tv_load_token_total_amount).contains("1500.00"));
        // A typed amount shows no token list on the confirmation.
        assertEquals(View.GONE, screen.view(R.id.rl_confirm_tokens_list).getVisibility());
        screen.click(R.id.btn_load_token);
        waitFor(() -> screen.shown() instanceof LoadTokenStatusFragment);
        assertEquals(screen.activity.getString(R.string.title_token_loading_status, screen.activity.getString(R.string.text_successfully)),
                screen.text(R.id.tv_load_token_transaction_status));
        waitFor(() -> screen.text(R.id.tv_load_token_current_balance).contains("1500"));
        backToDashboard();

        screen.click(R.id.ll_dashboard_view_wallet);
        waitFor(() -> screen.shown() instanceof UserWalletFragment && !screen.text(R.id.tv_token_quantity).isEmpty());
        assertEquals(TokenListAdapter.quantityText(screen.activity, 500, 3), screen.text(R.id.tv_token_quantity));
        assertTrue(screen.text(R.id.tv_user_wallet_balance).contains("1500.00"));
        screen.activity.onBackPressed();
        waitFor(() -> screen.shown() instanceof DashboardFragment);

        // One of the three notes goes back to the bank, with the PIN typed in the CL dialog.
        screen.click(R.id.ll_dashboard_quicklinks_unload);
        waitFor(() -> screen.shown() instanceof UnloadTokenFragment2);
        plusOnSecondNote();
        assertEquals("500.00", screen.text(R.id.et_amount_unload_token));
        screen.click(R.id.btn_unload_token_next);
        chooseFirstAccount(R.id.rv_select_bank_account, R.id.btn_select_bank_confirm);
        waitFor(() -> screen.text(R.id.tv_unload_token_total_amount).contains("500.00")
                && screen.list(R.id.rv_unload_token_list).getChildCount() == 1);
        screen.click(R.id.btn_unload_token);
        CredentialEntry.enterPin("123456");
        waitFor(() -> screen.shown() instanceof UnloadTokenStatusFragment);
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
        waitFor(() -> screen.text(R.id.tv_current_balance_value).contains("1000.00"));
        String state = AppScreen.serverState();
        assertTrue(state, state.contains("name=Asha Rao address=asha") && state.contains("balance=1000.00 tokens=2"));
    }

    @Test
    public void balanceEyeSyncsThenHides() throws Exception {
        RegisteredWallet.loadFiveHundred(screen);
        backToDashboard();
        screen.click(R.id.iv_current_balance_eye);
        waitFor(() -> screen.text(R.id.tv_current_balance_value).contains("500.00"));
        screen.click(R.id.iv_current_balance_eye);
        assertEquals("", screen.text(R.id.tv_current_balance_value));
    }

    @Test
    public void recentTransactionOpensItsStatus() throws Exception {
        RegisteredWallet.loadFiveHundred(screen);
        backToDashboard();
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
            String phone = "91234567" + (10 + i);
            WalletCreateRequest wallet = new WalletCreateRequest();
            wallet.setName("Payer " + (char) ('A' + i));
            wallet.setPhone(phone);
            wallet.setWalletHandle(phone + "@tsp");
            wallet.setWalletType("custodian");
            assertTrue(TspInteractionManager.getInstance().registerUser("00reg" + phone,
                    DeviceInfoHelper.getInstance().getDeviceInfo(), wallet).isSuccess());
            for (String body : new String[]{"<Txn id=\"LOAD" + i + "\" type=\"LOAD\"/><Payee addr=\"" + phone + "@tsp\"/>",
                    "<Txn id=\"PAY" + i + "\" type=\"PAY\" purpose=\"54\"/><Payer addr=\"" + phone + "@tsp\"/><Payee addr=\"asha@tsp\"/>"}) {
                assertTrue(AppScreen.post("ReqPay", body + "<Amount value=\"1.00\"/>").contains("result=\"SUCCESS\""));
            }
        }
        AppUtils.getInstance().navigateToFragment(screen.activity, DashboardFragment.newInstance(), "DASHBOARD_FRAGMENT",
                R.id.fl_main_activity, false, true);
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
        assertEquals("P" + name.charAt(6), rowText(screen.list(R.id.rv_dashboard_people), 0, R.id.tv_people_initials));
        screen.list(R.id.rv_dashboard_people).getChildAt(0).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.tv_popup_name) != null);
        assertEquals(name, ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_popup_name)).getText().toString());
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog_pay).isShown());
    }


    private static String rowText(RecyclerView list, int row, int id) {
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }

    private void backToDashboard() throws Exception {
        screen.activity.onBackPressed();
        waitFor(() -> screen.shown() instanceof DashboardFragment);
    }

    /** Taps + on the Notes page's second row, the 500 note. */
    private void plusOnSecondNote() throws Exception {
        waitFor(() -> screen.list(R.id.rv_token_page) != null && screen.list(R.id.rv_token_page).getChildCount() > 1);
        screen.list(R.id.rv_token_page).getChildAt(1).findViewById(R.id.tv_token_plus).performClick();
        idle();
    }

    /** Picks the first account row of the bottom sheet on screen and confirms. */
    private void chooseFirstAccount(int listId, int confirmId) throws Exception {
        waitFor(() -> ShadowDialog.getLatestDialog() != null
                && ((RecyclerView) ShadowDialog.getLatestDialog().findViewById(listId)).getChildCount() > 0);
        Dialog sheet = ShadowDialog.getLatestDialog();
        ((RecyclerView) sheet.findViewById(listId)).getChildAt(0).performClick();
        sheet.findViewById(confirmId).performClick();
        idle();
    }
}
