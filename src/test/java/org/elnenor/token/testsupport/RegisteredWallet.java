/*
 * Prepares a registered wallet and drives money flows for end-to-end tests. start() launches the
 * app with a SIM number, then calls the server through TspInteractionManager in a fixed order:
 * register, link the account, set the PIN, fetch keys twice. It then writes the user's flags and
 * details into SecureStorage. Only after that does it open the dashboard and wait for its first
 * load. The load and unload helpers tap through the real screens using plusOnSecondNote and
 * chooseFirstAccount. loadAndPay, pay and collectFromAsha post raw request XML the way another
 * phone would.
 */
package org.elnenor.token.testsupport;

import static org.elnenor.token.testsupport.AppScreen.idle;
import static org.elnenor.token.testsupport.AppScreen.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.util.Base64;

import androidx.recyclerview.widget.RecyclerView;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.network.model.CodeSet;
import app.network.model.CredItem;
import app.network.model.PayerDetails;
import app.network.model.WalletCreateRequest;
import credential.CredentialData;
import registration.UserRegResponse;

import org.elnenor.token.R;
import org.elnenor.token.dashboard.DashboardFragment;
import org.elnenor.token.loadtoken.LoadTokenParentFragment;
import org.elnenor.token.loadtoken.LoadTokenStatusFragment;
import org.elnenor.token.network.TspInteractionManager;
import org.elnenor.token.unloadtoken.UnloadTokenParentFragment;
import org.elnenor.token.unloadtoken.UnloadTokenStatusFragment;
import org.elnenor.token.utils.DeviceInfoHelper;
import org.elnenor.token.utils.SecureStorage;
import org.robolectric.shadows.ShadowDialog;

import stub.server.StubServer;

/**
 * A wallet as onboarding leaves it, made through the app's own client against the stand-in
 * server: "Asha Rao" (asha@tsp, custodian) registered, HDFC account 50100012345671 linked (FULL
 * KYC), wallet PIN {@link #PIN} set, the CL keys fetched (stored as PF_CL_TOKEN and
 * PF_LIST_KEY_KEY, which every credential capture needs) and the user's details stored on the
 * phone. {@link #start()} ends with the app on the dashboard.
 */
public final class RegisteredWallet {

    /**
     * Ten digits without a country code; start and collectFromAsha add "+91" where a full number
     * is needed.
     */
    public static final String PHONE = "9876543210";
    public static final String PIN = "123456";
    public static final String ACCOUNT = "50100012345671";

    private RegisteredWallet() {
    }

    public static AppScreen start() throws Exception {
        // The app starts with PHONE in international form as its SIM number.
        AppScreen screen = AppScreen.start("+91" + PHONE);
        TspInteractionManager tsp = TspInteractionManager.getInstance();
        // Registration comes first, because link and setPin act on the wallet it creates and
        // setPin needs the VPA it returns.
        String vpa = register("Asha Rao", PHONE, "asha@tsp");
        link(ACCOUNT);
        setPin(vpa);
        // Two listKeys calls, each with its own request id and operation name (GetToken, then
        // ListKeys); both must finish before any credential capture.
        tsp.listKeys(screen.activity, "00tok", new ArrayList<>(), PHONE, "GetToken", "asha");
        tsp.listKeys(screen.activity, "00keys", new ArrayList<>(), PHONE, "ListKeys", "asha");
        SecureStorage storage = SecureStorage.getInstance(screen.activity);
        // These flags and details are written before the dashboard opens, so it starts as it would
        // for a returning, fully registered user.
        storage.putEncryptedBoolean("IS_EXISTING_USER", true);
        storage.putEncryptedBoolean("PF_REGISTRATION_COMPLETE", true);
        storage.putEncryptedString("USER_NAME", "Asha Rao");
        storage.putEncryptedString("PHONE_NUMBER", PHONE);
        storage.putEncryptedString("USER_VPA", vpa);
        storage.putEncryptedString("USER_WALLET_ADDRESS", "asha");
        storage.putEncryptedString("WALLET_TYPE", "custodian");
        storage.putEncryptedString("KYC_COMPLETED", "FULL");
        screen.open(DashboardFragment.newInstance(), "DASHBOARD_FRAGMENT");
        // Waiting for the no-recent-transaction text to be non-empty means the dashboard has
        // finished its first load, not just been attached.
        waitFor(() -> screen.shown() instanceof DashboardFragment && !screen.text(R.id.tv_dashboard_no_recent_transaction).isEmpty());
        return screen;
    }

    /** Registers a custodian wallet on the server, as WalletPinSuccessFragment does; returns its VPA. */
    public static String register(String name, String phone, String handle) {
        WalletCreateRequest wallet = new WalletCreateRequest();
        wallet.setName(name);
        wallet.setPhone(phone);
        wallet.setWalletHandle(handle);
        wallet.setWalletType("custodian");
        // The request id is "00reg" plus the phone, for example "00reg9876543210".
        UserRegResponse registered = TspInteractionManager.getInstance().registerUser("00reg" + phone,
                DeviceInfoHelper.getInstance().getDeviceInfo(), wallet);
        // Fails the test at once if registration is not successful.
        assertTrue(registered.isSuccess());
        return registered.getVpa();
    }

    /** Sets the wallet PIN {@link #PIN} of the wallet registered for {@link #PHONE} on the server, as the PIN screen does. */
    public static void setPin(String vpa) {
        PayerDetails payer = new PayerDetails();
        payer.setDeviceInfo(DeviceInfoHelper.getInstance().getDeviceInfo());
        payer.setVpa(vpa);
        // The new PIN is sent as an NTPIN credential built by pin(), with credential type "PIN"
        // and action "set".
        assertTrue(TspInteractionManager.getInstance().regMobile("00pin", PHONE, payer, Collections.singletonList(pin("NTPIN", PIN)), "PIN", "set")
                .isSuccess());
    }

    /** Links one more of the user's bank accounts (by number) on the server, as the link screens do. */
    public static void link(String accountNumber) {
        CodeSet account = new CodeSet();
        // Category and value carry the phone, the label carries the VPA-style handle, the
        // description carries the wallet address, and the short name carries the account number.
        account.setCategory(PHONE);
        account.setValue(PHONE);
        account.setLabel("asha@tsp");
        account.setDescription("asha");
        account.setShortName(accountNumber);
        TspInteractionManager.getInstance().linkAccount("00link", DeviceInfoHelper.getInstance().getDeviceInfo(), account, "");
    }

    /**
     * From the dashboard: loads one 500 note from the first bank account; ends on the load status
     * screen, successful and synced.
     */
    public static void loadFiveHundred(AppScreen screen) throws Exception {
        screen.click(R.id.ll_dashboard_quicklinks_load);
        // Each step waits for its screen state before the next tap, because screen changes land
        // asynchronously on the main looper.
        waitFor(() -> screen.shown() instanceof LoadTokenParentFragment);
        plusOnSecondNote(screen);
        // One tap on the second note row must make the amount 500.00.
        assertEquals("500.00", screen.text(R.id.et_amount_load_token));
        screen.click(R.id.btn_load_token);
        chooseFirstAccount(R.id.rv_bank_details, R.id.btn_confirm);
        // The summary total shows 500.00 once the account choice has been applied.
        waitFor(() -> screen.text(R.id.tv_load_token_total_amount).contains("500.00"));
        screen.click(R.id.btn_load_token);
        // The status screen's sync brings the new token into the wallet.
        waitFor(() -> screen.shown() instanceof LoadTokenStatusFragment && screen.text(R.id.tv_load_token_current_balance).contains("500"));
        // The expected title is built from the same string resources the app uses, so the check
        // does not depend on the wording.
        assertEquals(screen.activity.getString(R.string.title_token_loading_status, screen.activity.getString(R.string.text_successfully)),
                screen.text(R.id.tv_load_token_transaction_status));
    }

    /** From the dashboard: one 500 note unloaded to the first bank account with this PIN; ends on the unload status screen. */
    public static void unloadFiveHundred(AppScreen screen, String pin) throws Exception {
        screen.click(R.id.ll_dashboard_quicklinks_unload);
        waitFor(() -> screen.shown() instanceof UnloadTokenParentFragment);
        plusOnSecondNote(screen);
        assertEquals("500.00", screen.text(R.id.et_amount_unload_token));
        screen.click(R.id.btn_unload_token_next);
        chooseFirstAccount(R.id.rv_select_bank_account, R.id.btn_select_bank_confirm);
        // Also waits for exactly one token row, the note picked for unloading.
        waitFor(() -> screen.text(R.id.tv_unload_token_total_amount).contains("500.00")
                && screen.list(R.id.rv_unload_token_list).getChildCount() == 1);
        screen.click(R.id.btn_unload_token);
        // The pin argument is typed as given, so callers can pass something other than PIN.
        CredentialEntry.enterPin(pin);
        waitFor(() -> screen.shown() instanceof UnloadTokenStatusFragment);
    }

    /** Taps + on the Notes page's second row, the 500 note (load, unload and send screens). */
    public static void plusOnSecondNote(AppScreen screen) throws Exception {
        // getChildAt(1) needs at least two laid-out rows, so the wait checks both that the list
        // exists and its child count.
        waitFor(() -> screen.view(R.id.rv_token_page) != null && screen.list(R.id.rv_token_page).getChildCount() > 1);
        screen.list(R.id.rv_token_page).getChildAt(1).findViewById(R.id.tv_token_plus).performClick();
        idle();
    }

    /** Picks the first account row of the bottom sheet on screen and confirms. */
    public static void chooseFirstAccount(int listId, int confirmId) throws Exception {
        // The latest dialog is taken to be the bottom sheet, and its list must have laid out at
        // least one row before the click.
        waitFor(() -> ShadowDialog.getLatestDialog() != null
                && ((RecyclerView) ShadowDialog.getLatestDialog().findViewById(listId)).getChildCount() > 0);
        Dialog sheet = ShadowDialog.getLatestDialog();
        ((RecyclerView) sheet.findViewById(listId)).getChildAt(0).performClick();
        // performClick runs the row's handler synchronously, so the selection is made before
        // confirm is pressed.
        sheet.findViewById(confirmId).performClick();
        idle();
    }

    /** Raw requests, as the payer's own phone sends them: the payer's wallet loads the amount, then pays it (see {@link #pay}). */
    public static void loadAndPay(String payerVpa, String payeeVpa, String payId, String amount) throws Exception {
        // The load's transaction id is the pay id with an "L" prefix, so payId "P1" gives "LP1".
        // Its payee is the payer's own VPA, so the payer is credited before paying.
        assertTrue(AppScreen.post("ReqPay", "<Txn id=\"L" + payId + "\" type=\"LOAD\"/><Payee addr=\"" + payerVpa + "\"/><Amount value=\""
                + amount + "\"/>").contains("result=\"SUCCESS\""));
        pay(payerVpa, payeeVpa, payId, amount);
    }

    /** A raw payment with this id, as the payer's own phone sends it, signed with {@link #PIN} (wallets without a PIN ignore it). */
    public static void pay(String payerVpa, String payeeVpa, String payId, String amount) throws Exception {
        // The PIN credential is Base64 of PIN with NO_WRAP, so no line breaks end up inside the
        // XML.
        assertTrue(AppScreen.post("ReqPay", "<Txn id=\"" + payId + "\" type=\"PAY\"/><Payer addr=\"" + payerVpa + "\"><Cred type=\"PIN\"><Data>"
                + Base64.encodeToString(PIN.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP) + "</Data></Cred></Payer><Payee addr=\""
                + payeeVpa + "\"/><Amount value=\"" + amount + "\"/>").contains("result=\"SUCCESS\""));
    }

    /** Raw requests, as that wallet's own phone sends them: the phone binds itself to the server and asks Asha for the amount. */
    public static void collectFromAsha(String phone, String amount) throws Exception {
        // The device id is "PHONE" plus the number, and the reply must contain a binding token:
        // "TSPBIND", a space, then word characters.
        String created = AppScreen.post("ReqCreateDevice", "<Tag name=\"DEVICEID\" value=\"PHONE" + phone + "\"/>");
        Matcher token = Pattern.compile("TSPBIND \\w+").matcher(created);
        assertTrue(created, token.find());
        // The token arrives as an SMS from that phone's "+91" number, and deliverSms must return
        // null.
        assertEquals(null, StubServer.deliverSms("+91" + phone, null, token.group()));
        // The collect request carries the same device id that was just bound.
        assertTrue(AppScreen.post("ReqPay", "<ReqDetails type=\"COLLECT\"/><Tag name=\"DEVICEID\" value=\"PHONE" + phone + "\"/><Payer>"
                + "<Detail name=\"vpa\" value=\"asha@tsp\"/><Amount value=\"" + amount + "\"/></Payer>").contains("result=\"SUCCESS\""));
    }

    /** A PIN credential (subType e.g. NTPIN, MPIN) as the CL stand-in returns it: Base64 of the typed PIN. */
    public static CredItem pin(String subType, String value) {
        CredentialData data = new CredentialData();
        data.setCode("NPCI");
        data.setKi("20260101");
        // Base64 with NO_WRAP of the UTF-8 bytes, so "123456" becomes "MTIzNDU2".
        data.setPayload(Base64.encodeToString(value.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
        CredItem item = new CredItem();
        item.setType("PIN");
        item.setSubType(subType);
        item.setData(data);
        return item;
    }
}
