package org.elnenor.token.testsupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.util.Base64;

import androidx.recyclerview.widget.RecyclerView;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;

import app.network.model.CodeSet;
import app.network.model.CredItem;
import app.network.model.PayerDetails;
import app.network.model.WalletCreateRequest;
import credential.CredentialData;
import registration.UserRegResponse;

import org.elnenor.token.R;
import org.elnenor.token.dashboard.DashboardFragment;
import org.elnenor.token.loadtoken.LoadTokenFragment2;
import org.elnenor.token.loadtoken.LoadTokenStatusFragment;
import org.elnenor.token.network.TspInteractionManager;
import org.elnenor.token.utils.AppUtils;
import org.elnenor.token.utils.DeviceInfoHelper;
import org.elnenor.token.utils.SecureStorage;
import org.robolectric.shadows.ShadowDialog;

/**
 * A wallet as onboarding leaves it, made through the app's own client against the stand-in
 * server: "Asha Rao" (asha@tsp, custodian) registered, HDFC account 50100012345671 linked (FULL
 * KYC), wallet PIN {@link #PIN} set, the CL keys fetched (stored as PF_CL_TOKEN and
 * PF_LIST_KEY_KEY, which every credential capture needs) and the user's details stored on the
 * phone. {@link #start()} ends with the app on the dashboard.
 */
public final class RegisteredWallet {

    public static final String PHONE = "9876543210";
    public static final String PIN = "123456";
    public static final String ACCOUNT = "50100012345671";

    private RegisteredWallet() {
    }

    public static AppScreen start() throws Exception {
        AppScreen screen = AppScreen.start("+91" + PHONE);
        TspInteractionManager tsp = TspInteractionManager.getInstance();
        WalletCreateRequest wallet = new WalletCreateRequest();
        wallet.setName("Asha Rao");
        wallet.setPhone(PHONE);
        wallet.setWalletHandle("asha@tsp");
        wallet.setWalletType("custodian");
        UserRegResponse registered = tsp.registerUser("00reg", DeviceInfoHelper.getInstance().getDeviceInfo(), wallet);
        assertTrue(registered.isSuccess());
        link(ACCOUNT);
        PayerDetails payer = new PayerDetails();
        payer.setDeviceInfo(DeviceInfoHelper.getInstance().getDeviceInfo());
        payer.setVpa(registered.getVpa());
        assertTrue(tsp.regMobile("00pin", PHONE, payer, Collections.singletonList(newPin(PIN)), "PIN", "set").isSuccess());
        tsp.listKeys(screen.activity, "00tok", new ArrayList<>(), PHONE, "GetToken", "asha");
        tsp.listKeys(screen.activity, "00keys", new ArrayList<>(), PHONE, "ListKeys", "asha");
        SecureStorage storage = SecureStorage.getInstance(screen.activity);
        storage.putEncryptedBoolean("IS_EXISTING_USER", true);
        storage.putEncryptedBoolean("PF_REGISTRATION_COMPLETE", true);
        storage.putEncryptedString("USER_NAME", "Asha Rao");
        storage.putEncryptedString("PHONE_NUMBER", PHONE);
        storage.putEncryptedString("USER_VPA", registered.getVpa());
        storage.putEncryptedString("USER_WALLET_ADDRESS", "asha");
        storage.putEncryptedString("WALLET_TYPE", "custodian");
        storage.putEncryptedString("KYC_COMPLETED", "FULL");
        AppUtils.getInstance().navigateToFragment(screen.activity, DashboardFragment.newInstance(), "DASHBOARD_FRAGMENT",
                R.id.fl_main_activity, false, true);
        AppScreen.waitFor(() -> screen.shown() instanceof DashboardFragment && !screen.text(R.id.tv_dashboard_no_recent_transaction).isEmpty());
        return screen;
    }

    /** Links one more of the user's bank accounts (by number) on the server, as the link screens do. */
    public static void link(String accountNumber) {
        CodeSet account = new CodeSet();
        account.setCategory(PHONE);
        account.setValue(PHONE);
        account.setLabel("asha@tsp");
        account.setDescription("asha");
        account.setShortName(accountNumber);
        TspInteractionManager.getInstance().linkAccount("00link", DeviceInfoHelper.getInstance().getDeviceInfo(), account, "");
    }

    /** From the dashboard: loads one 500 note from the first bank account; ends on the load status screen, synced. */
    public static void loadFiveHundred(AppScreen screen) throws Exception {
        screen.click(R.id.ll_dashboard_quicklinks_load);
        AppScreen.waitFor(() -> screen.shown() instanceof LoadTokenFragment2
                && screen.view(R.id.rv_token_page) != null && screen.list(R.id.rv_token_page).getChildCount() > 1);
        // Notes page, second row: the 500 note.
        screen.list(R.id.rv_token_page).getChildAt(1).findViewById(R.id.tv_token_plus).performClick();
        AppScreen.idle();
        assertEquals("500.00", screen.text(R.id.et_amount_load_token));
        screen.click(R.id.btn_load_token);
        AppScreen.waitFor(() -> ShadowDialog.getLatestDialog() != null
                && ((RecyclerView) ShadowDialog.getLatestDialog().findViewById(R.id.rv_bank_details)).getChildCount() > 0);
        Dialog sheet = ShadowDialog.getLatestDialog();
        ((RecyclerView) sheet.findViewById(R.id.rv_bank_details)).getChildAt(0).performClick();
        sheet.findViewById(R.id.btn_confirm).performClick();
        AppScreen.waitFor(() -> screen.text(R.id.tv_load_token_total_amount).contains("500.00"));
        screen.click(R.id.btn_load_token);
        AppScreen.waitFor(() -> screen.shown() instanceof LoadTokenStatusFragment
                && screen.text(R.id.tv_load_token_current_balance).contains("500"));
    }

    /** A new-PIN credential as the CL stand-in returns it: Base64 of the typed PIN. */
    private static CredItem newPin(String pin) {
        CredentialData data = new CredentialData();
        data.setCode("NPCI");
        data.setKi("20260101");
        data.setPayload(Base64.encodeToString(pin.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
        CredItem item = new CredItem();
        item.setType("PIN");
        item.setSubType("NTPIN");
        item.setData(data);
        return item;
    }
}
