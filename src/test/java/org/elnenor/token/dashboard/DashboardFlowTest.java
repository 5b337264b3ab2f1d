package org.elnenor.token.dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import java.util.function.BooleanSupplier;

import app.network.model.CodeSet;
import app.network.model.WalletCreateRequest;
import registration.UserRegResponse;
import stub.server.StubServer;

import org.elnenor.token.MainActivity;
import org.elnenor.token.R;
import org.elnenor.token.loadtoken.LoadTokenFragment2;
import org.elnenor.token.loadtoken.LoadTokenStatusFragment;
import org.elnenor.token.network.NetworkConfig;
import org.elnenor.token.network.TspInteractionManager;
import org.elnenor.token.testsupport.CredentialEntry;
import org.elnenor.token.testsupport.PhoneSims;
import org.elnenor.token.testsupport.TestDevice;
import org.elnenor.token.unloadtoken.UnloadTokenFragment2;
import org.elnenor.token.unloadtoken.UnloadTokenStatusFragment;
import org.elnenor.token.utils.AppUtils;
import org.elnenor.token.utils.DeviceInfoHelper;
import org.elnenor.token.utils.SecureStorage;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import q5.UserWalletFragment;

/**
 * The dashboard, load, unload and wallet jobs, driven through the app's screens against the
 * stand-in wallet server. Each test starts with a registered wallet (FULL KYC, one linked HDFC
 * account) and opens the dashboard as the splash screen does for an existing user.
 */
@RunWith(RobolectricTestRunner.class)
public class DashboardFlowTest {

    private static final String PHONE = "9876543210";
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        StubServer.start(0);
        NetworkConfig.setBaseUrl(StubServer.baseUrl());
        TestDevice.setUp();
        PhoneSims.insertOne("+91" + PHONE);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        // The wallet the onboarding screens would have made: registered, account linked.
        WalletCreateRequest wallet = new WalletCreateRequest();
        wallet.setName("Asha Rao");
        wallet.setPhone(PHONE);
        wallet.setWalletHandle("asha@tsp");
        wallet.setWalletType("custodian");
        UserRegResponse registered = TspInteractionManager.getInstance().registerUser("00reg",
                DeviceInfoHelper.getInstance().getDeviceInfo(), wallet);
        assertTrue(registered.isSuccess());
        CodeSet account = new CodeSet();
        account.setCategory(PHONE);
        account.setValue(PHONE);
        account.setLabel(registered.getVpa());
        account.setDescription("asha");
        account.setShortName("50100012345671");
        TspInteractionManager.getInstance().linkAccount("00link", DeviceInfoHelper.getInstance().getDeviceInfo(), account, "");
        SecureStorage storage = SecureStorage.getInstance(activity);
        storage.putEncryptedString("USER_NAME", "Asha Rao");
        storage.putEncryptedString("PHONE_NUMBER", PHONE);
        storage.putEncryptedString("USER_VPA", registered.getVpa());
        storage.putEncryptedString("USER_WALLET_ADDRESS", "asha");
        storage.putEncryptedString("KYC_COMPLETED", "FULL");
        AppUtils.getInstance().navigateToFragment(activity, DashboardFragment.newInstance(), "DASHBOARD_FRAGMENT",
                R.id.fl_main_activity, false, true);
        waitFor(() -> shown() instanceof DashboardFragment && !text(R.id.tv_dashboard_no_recent_transaction).isEmpty());
    }

    @After
    public void tearDown() {
        TestDevice.tearDown();
        StubServer.stop();
    }

    @Test
    public void dashboardShowsUserAndEmptyHistory() {
        assertEquals("Asha Rao", text(R.id.tv_dashboard_title));
        assertTrue(text(R.id.tv_dashboard_wallet_address).contains("asha"));
        assertEquals(activity.getString(R.string.text_no_transaction_displayed), text(R.id.tv_dashboard_no_recent_transaction));
        // No pending request: the bell answers with the no-notification alert.
        click(R.id.iv_dashboard_notification);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void loadPicksNotesPaysFromBankAndShowsSuccess() throws Exception {
        loadFiveHundred();
        assertEquals(activity.getString(R.string.title_token_loading_status, activity.getString(R.string.text_successfully)),
                text(R.id.tv_load_token_transaction_status));
        // The status screen's sync brings the new token into the wallet.
        waitFor(() -> text(R.id.tv_load_token_current_balance).contains("500"));
    }

    @Test
    public void balanceEyeSyncsThenHides() throws Exception {
        loadFiveHundred();
        activity.onBackPressed();
        waitFor(() -> shown() instanceof DashboardFragment);
        click(R.id.iv_current_balance_eye);
        waitFor(() -> text(R.id.tv_current_balance_value).contains("500.00"));
        click(R.id.iv_current_balance_eye);
        assertEquals("", text(R.id.tv_current_balance_value));
    }

    @Test
    public void viewWalletListsTheHeldNote() throws Exception {
        loadFiveHundred();
        activity.onBackPressed();
        waitFor(() -> shown() instanceof DashboardFragment);
        click(R.id.ll_dashboard_view_wallet);
        waitFor(() -> shown() instanceof UserWalletFragment && text(R.id.tv_token_quantity).contains("500"));
        assertTrue(text(R.id.tv_user_wallet_balance).contains("500.00"));
    }

    @Test
    public void unloadAsksForThePinAndRedeemsToTheBank() throws Exception {
        loadFiveHundred();
        activity.onBackPressed();
        waitFor(() -> shown() instanceof DashboardFragment);
        click(R.id.ll_dashboard_quicklinks_unload);
        waitFor(() -> shown() instanceof UnloadTokenFragment2);
        ((TextView) activity.findViewById(R.id.et_amount_unload_token)).setText("500");
        click(R.id.btn_unload_token_next);
        chooseFirstAccount(R.id.rv_select_bank_account, R.id.btn_select_bank_confirm);
        waitFor(() -> text(R.id.tv_unload_token_total_amount).contains("500.00"));
        click(R.id.btn_unload_token);
        CredentialEntry.enterPin("1234");
        waitFor(() -> shown() instanceof UnloadTokenStatusFragment);
        assertEquals(activity.getString(R.string.title_token_unloaded_status, "Successfully"),
                text(R.id.tv_unload_token_transaction_status));
    }

    @Test
    public void recentTransactionOpensItsStatus() throws Exception {
        loadFiveHundred();
        activity.onBackPressed();
        waitFor(() -> shown() instanceof DashboardFragment
                && ((RecyclerView) activity.findViewById(R.id.rv_dashboard_transaction)).getChildCount() > 0);
        ((RecyclerView) activity.findViewById(R.id.rv_dashboard_transaction)).getChildAt(0).performClick();
        waitFor(() -> shown() instanceof LoadTokenStatusFragment);
        assertTrue(text(R.id.tv_load_token_amount).contains("500"));
    }

    private void loadFiveHundred() throws Exception {
        click(R.id.ll_dashboard_quicklinks_load);
        waitFor(() -> shown() instanceof LoadTokenFragment2
                && activity.findViewById(R.id.rv_token_page) != null
                && ((RecyclerView) activity.findViewById(R.id.rv_token_page)).getChildCount() > 1);
        // Notes page, second row: the 500 note.
        ((RecyclerView) activity.findViewById(R.id.rv_token_page)).getChildAt(1).findViewById(R.id.tv_token_plus).performClick();
        idle();
        assertEquals("500.00", text(R.id.et_amount_load_token));
        click(R.id.btn_load_token);
        chooseFirstAccount(R.id.rv_bank_details, R.id.btn_confirm);
        waitFor(() -> text(R.id.tv_load_token_total_amount).contains("500.00"));
        click(R.id.btn_load_token);
        waitFor(() -> shown() instanceof LoadTokenStatusFragment);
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

    // ---------------------------------------------------------------------------------------

    private Fragment shown() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fl_main_activity);
    }

    private String text(int id) {
        TextView view = activity.findViewById(id);
        return view == null ? "" : view.getText().toString();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }
}
