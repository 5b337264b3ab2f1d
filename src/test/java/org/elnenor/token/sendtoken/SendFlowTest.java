/*
 * Runs the pay, request, QR and report flows end to end under Robolectric. The app starts on a
 * registered wallet, a second wallet is registered on the local wallet server, and each test taps
 * through the real fragments, then checks both the screens and the server's text state. Helpers
 * build the shared paths: loading a 500 note, opening the payee sheet, paying with the PIN, and
 * opening the scanner or the request screen. Actions by the other party go through
 * RegisteredWallet and AppScreen.post, and late or unusual answers are fed straight to task
 * callbacks or by reflection. ZXing decodes generated codes, and two nested classes supply
 * contacts and gallery bitmaps.
 */
package org.elnenor.token.sendtoken;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.elnenor.token.testsupport.AppScreen.dialogText;
import static org.elnenor.token.testsupport.AppScreen.idle;
import static org.elnenor.token.testsupport.AppScreen.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import app.network.model.CreateDeviceResponse;
import model.DeviceStrategy;
import stub.server.StubServer;

import org.elnenor.token.MainActivity;
import org.elnenor.token.R;
import org.elnenor.token.dashboard.DashboardFragment;
import org.elnenor.token.network.TspInteractionManager;
import org.elnenor.token.receiveToken.EnterWalletAndPhoneFragment;
import org.elnenor.token.receiveToken.GenerateQrFragment;
import org.elnenor.token.receiveToken.ReceiveTokenAmountFragment;
import org.elnenor.token.receiveToken.ReceiveTokenFragment;
import org.elnenor.token.receiveToken.RequestTokenFragment;
import org.elnenor.token.report.ReportStatusFragment;
import org.elnenor.token.report.ReportTransactionFragment;
import org.elnenor.token.testsupport.AppScreen;
import org.elnenor.token.testsupport.CredentialEntry;
import org.elnenor.token.testsupport.RegisteredWallet;
import org.elnenor.token.utils.AppUtils;
import org.elnenor.token.utils.DeviceInfoHelper;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The send, request and QR jobs, driven through the app's screens against the stand-in wallet
 * server. Two wallets exist: the user's (Asha, asha@tsp, one linked HDFC account) and the
 * payee's (Ravi, 9123456780@tsp). Each test starts on Asha's dashboard.
 */
@RunWith(RobolectricTestRunner.class)
public class SendFlowTest {

    private static final String PHONE = "9876543210";
    private static final String PAYEE_PHONE = "9123456780";
    /**
     * The payee's address is built from the number, so changing the number changes the address the
     * server knows.
     */
    private static final String PAYEE_VPA = PAYEE_PHONE + "@tsp";
    private AppScreen screen;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // Starts on the dashboard of a registered wallet.
        screen = RegisteredWallet.start();
        activity = screen.activity;
        // The status screens' coin sound: Robolectric's MediaPlayer needs to know the clip.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + activity.getPackageName() + "/" + R.raw.coin_sound),
                new ShadowMediaPlayer.MediaInfo(100, 0));
        // Registers the payee's wallet on the server; every test that pays or requests relies on
        // it.
        RegisteredWallet.register("Ravi Kumar", PAYEE_PHONE, PAYEE_VPA);
        // The device binding the SIM screens would have done (the collect request names no mobile).
        CreateDeviceResponse device = TspInteractionManager.getInstance().createDevice("00dev",
                DeviceInfoHelper.getInstance().getDeviceInfo(), new DeviceStrategy());
        // The server's SMS delivery must return null for setup to go on; the value from
        // createDevice ties the binding to the user's number.
        assertEquals(null, StubServer.deliverSms("+91" + PHONE, null, device.getValue()));
    }

    @After
    public void tearDown() {
        screen.stop();
    }

    @Test
    public void sendToWalletAddressAsksForPinThenPayAgainReopensThePayee() throws Exception {
        loadFiveHundred();
        pickFiveHundredNoteForRavi();
        // Picking the note fills the amount field with two decimals.
        assertEquals("500.00", screen.text(R.id.et_amount_send_token));
        screen.click(R.id.btn_notes_send_token);
        waitFor(() -> screen.shown() instanceof SendTokenUserDetailsFragment);
        assertEquals("Ravi Kumar", screen.text(R.id.tv_send_token_user_name));
        payWithPin();
        // Pay again reopens the token picker for the same payee, named in the header.
        screen.click(R.id.tv_pay_again);
        waitFor(() -> screen.shown() instanceof SendTokenFragment);
        assertEquals("Sending to Ravi Kumar", screen.text(R.id.tv_send_token_username));
    }

    @Test
    public void sendScreenRefusesAmountsAboveBalanceOrNotAboveQuarter() throws Exception {
        loadFiveHundred();
        openPayeeSheet(R.id.ll_send_token_option_wallet, R.id.et_receive_token_wallet_address, PAYEE_VPA);
        continueWithRavi();
        waitFor(() -> screen.shown() instanceof SendTokenFragment);
        // 600 is above the 500 loaded, so the balance popup appears.
        screen.type(R.id.et_amount_send_token, "600");
        screen.click(R.id.btn_notes_send_token);
        assertEquals(activity.getString(R.string.message_amount_less_than_balance), dialogText(R.id.tv_popup_message));
        // 0.25 is within the balance but too small; the screen stays on the picker with the
        // invalid-amount title.
        screen.type(R.id.et_amount_send_token, "0.25");
        screen.click(R.id.btn_notes_send_token);
        assertTrue(screen.shown() instanceof SendTokenFragment);
        assertEquals(activity.getString(R.string.message_not_valid_amount), dialogText(R.id.tv_popup_title));
    }

    @Test
    public void sendToPhoneNumberFindsThePayeeButNotOneself() throws Exception {
        loadFiveHundred();
        openPayeeSheet(R.id.ll_send_token_option_phone, R.id.et_receive_token_phone_number, PHONE);
        // Own number: refused before any lookup.
        assertEquals(activity.getString(R.string.alert_collect_request), dialogText(R.id.tv_popup_message));
        // The international prefix is accepted, and the lookup finds the payee by number.
        screen.type(R.id.et_receive_token_phone_number, "+91" + PAYEE_PHONE);
        screen.click(R.id.btn_receive_send_token);
        waitFor(() -> dialogText(R.id.tv_receive_token_user_name).equals("Ravi Kumar"));
    }

    @Test
    public void scannedQrWithAmountPaysThePayee() throws Exception {
        loadFiveHundred();
        ScanQrFragmentProbe scanner = openScanner();
        // buildQrUri makes the same text the app encodes in its own codes, so the scanner parses a
        // real one.
        scanner.scan(AppUtils.getInstance().buildQrUri(activity, "Ravi Kumar", PAYEE_VPA, "500.00"));
        waitFor(() -> dialogText(R.id.tv_receive_token_user_name).equals("Ravi Kumar"));
        assertTrue(dialogText(R.id.tv_qr_amount).contains("500.00"));
        // Confirming a code that carries an amount skips the picker and goes straight to the
        // details screen.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_recovery_code_send_request).performClick();
        waitFor(() -> screen.shown() instanceof SendTokenUserDetailsFragment);
        payWithPin();
    }

    @Test
    public void scannerRejectsExpiredAndOwnQrCodes() throws Exception {
        ScanQrFragmentProbe scanner = openScanner();
        // replaceAll swaps the expiry value, up to the next &, for a past time and leaves the rest
        // of the code intact.
        String expired = AppUtils.getInstance().buildQrUri(activity, "Ravi Kumar", PAYEE_VPA, "5.00")
                .replaceAll("QRexpire=[^&]*", "QRexpire=2020-01-01T10:00:00+05:30");
        scanner.scan(expired);
        assertEquals(activity.getString(R.string.error_qr_code_expired), dialogText(R.id.tv_invalid_qr_msg));
        // The invalid-code dialog is closed before the next scan.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_invalid_qr_ok).performClick();
        idle();
        // The user's own address is refused with the same alert as typing the user's own number.
        scanner.scan(AppUtils.getInstance().buildQrUri(activity, "Asha Rao", "asha@tsp", "5.00"));
        assertEquals(activity.getString(R.string.alert_collect_request), dialogText(R.id.tv_popup_message));
    }

    @Test
    public void receiveQrCarriesOwnAddressAndAmount() throws Exception {
        screen.click(R.id.ll_dashboard_quicklinks_receive);
        waitFor(() -> screen.shown() instanceof GenerateQrFragment);
        screen.type(R.id.et_amount, "100");
        screen.click(R.id.btn_generate_qr);
        assertEquals(View.VISIBLE, screen.view(R.id.cv_qr).getVisibility());
        // The shown code is read back as a bitmap; getPixels fills the ARGB array row by row, the
        // layout RGBLuminanceSource expects.
        Bitmap qr = ((BitmapDrawable) ((ImageView) screen.view(R.id.iv_generated_qr)).getDrawable()).getBitmap();
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        String decoded = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)))).getText();
        // The assertion expects the address in pa and the amount in am with two decimals: 100
        // becomes 100.00.
        assertTrue(decoded, decoded.contains("pa=asha@tsp") && decoded.contains("am=100.00"));
        // An amount below 0.50 hides the code, and the hidden code is not shared with that amount.
        screen.type(R.id.et_amount, "0.3");
        screen.click(R.id.btn_generate_qr);
        assertEquals(View.GONE, screen.view(R.id.cv_qr).getVisibility());
        screen.click(R.id.btn_share_generated_qr);
        assertEquals(activity.getString(R.string.text_generate_qr_code), dialogText(R.id.tv_popup_message));
    }

    /** A phone-sized screen: the shared QR card fits the view drawing cache. */
    @Test
    @Config(qualifiers = "w411dp-h891dp-xxhdpi")
    public void receiveQrCardIsSharedAsAnImage() throws Exception {
        screen.click(R.id.ll_dashboard_quicklinks_receive);
        waitFor(() -> screen.shown() instanceof GenerateQrFragment);
        screen.type(R.id.et_amount, "100");
        screen.click(R.id.btn_generate_qr);
        // Share after a valid code: the chooser's inner intent is ACTION_SEND with an image
        // stream.
        screen.click(R.id.btn_share_generated_qr);
        android.content.Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(android.content.Intent.EXTRA_INTENT);
        assertEquals(android.content.Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getParcelableExtra(android.content.Intent.EXTRA_STREAM) != null);
    }

    @Test
    public void collectRequestsByWalletAddressAndByScannedQrStartFromTheDashboard() throws Exception {
        // Ravi paid Asha once, so he is in her people grid; Meena has a wallet and a QR code.
        RegisteredWallet.loadAndPay(PAYEE_VPA, "asha@tsp", "RAVIPAY1", "500.00");
        // The user id the SIM binding stored; the requests name Asha by it, her address and VPA.
        org.elnenor.token.utils.SecureStorage.getInstance(activity).putEncryptedString("USER_ID", "U" + PHONE);
        // A third wallet is registered by a raw request; the addr check confirms the server built
        // its address from the mobile number.
        assertTrue(AppScreen.post("ReqUserReg", "<Tag name=\"mobile\" value=\"9988776655\"/><Tag name=\"name\" value=\"Meena Iyer\"/>")
                .contains("addr=\"9988776655@tsp\""));
        openRequestScreen(R.id.ll_send_token_option_wallet);
        // A lookup answer without a name shows the not-found alert alone, no payee sheet over it.
        EnterWalletAndPhoneFragment.showPayeeSheet((EnterWalletAndPhoneFragment) screen.shown(), new app.network.model.PaymentDetails());
        idle();
        assertEquals(activity.getString(R.string.message_user_not_found_please_check_vpa), dialogText(R.id.tv_popup_message));
        screen.type(R.id.et_receive_token_wallet_address, PAYEE_VPA);
        screen.click(R.id.btn_receive_send_token);
        continueWithRavi();
        requestAmount("50");
        // Back from the sent request returns to the dashboard, where the scan tile starts the
        // second request.
        activity.onBackPressed();
        waitFor(() -> screen.shown() instanceof DashboardFragment);
        // An empty amount gives a code without one, so the request asks for the amount on the next
        // screen.
        openScanner(R.id.ll_dashboard_scan).scan(AppUtils.getInstance().buildQrUri(activity, "Meena Iyer", "9988776655@tsp", ""));
        waitFor(() -> dialogText(R.id.tv_receive_token_user_name).equals("Meena Iyer"));
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_recovery_code_send_request).performClick();
        requestAmount("100");
        String state = AppScreen.serverState();
        // (?s) lets .* run across lines, so each pending collect may sit anywhere in the
        // multi-line state; both must appear, each from its own payer to the user.
        assertTrue(state, state.matches("(?s).*COLLECT PENDING 50\\.00 from=" + PAYEE_VPA + " to=asha@tsp.*")
                && state.matches("(?s).*COLLECT PENDING 100\\.00 from=9988776655@tsp to=asha@tsp.*"));
    }

    /** In phone mode the request screen asks for READ_CONTACTS; once granted, the phone's contacts are listed. */
    @Test
    public void requestByPhoneListsTheContactsOnceTheirPermissionIsGranted() throws Exception {
        // Registers the two-contact provider under the contacts authority so the app's queries
        // reach it.
        org.robolectric.Robolectric.setupContentProvider(PhoneContacts.class, android.provider.ContactsContract.AUTHORITY);
        RegisteredWallet.loadAndPay(PAYEE_VPA, "asha@tsp", "RAVIPAY1", "500.00");
        openRequestScreen(R.id.ll_send_token_option_phone);
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(android.Manifest.permission.READ_CONTACTS, asked[0]);
        // Before the grant, the contact list is empty.
        assertEquals(0, screen.list(R.id.rv_send_contact).getChildCount());
        shadowOf(activity.getApplication()).grantPermissions(asked);
        // Granting alone does not notify the screen; the result is delivered by hand with the
        // fragment's request code.
        activity.onRequestPermissionsResult(EnterWalletAndPhoneFragment.CONTACTS_PERMISSION_REQUEST, asked,
                new int[]{android.content.pm.PackageManager.PERMISSION_GRANTED});
        // Both contacts from PhoneContacts appear once the grant is handled.
        waitFor(() -> screen.list(R.id.rv_send_contact).getChildCount() == 2);
    }

    @Test
    public void receivedTransferIsReportedOnceWithAValidMobile() throws Exception {
        RegisteredWallet.loadAndPay(PAYEE_VPA, "asha@tsp", "RAVIPAY1", "500.00");
        screen.open(DashboardFragment.newInstance(), "DASHBOARD_FRAGMENT");
        waitFor(() -> screen.shown() instanceof DashboardFragment && screen.list(R.id.rv_dashboard_transaction).getChildCount() > 0);
        screen.list(R.id.rv_dashboard_transaction).getChildAt(0).performClick();
        waitFor(() -> screen.shown() instanceof RequestTokenFragment);
        screen.click(R.id.tv_request_token_report);
        waitFor(() -> screen.shown() instanceof ReportTransactionFragment);
        assertEquals("RAVIPAY1", screen.text(R.id.tv_report_transaction_id));
        // Five digits are refused before any request is sent.
        screen.type(R.id.et_user_mobile_number, "98765");
        screen.click(R.id.btn_submit_report);
        assertEquals(activity.getString(R.string.alert_enter_valid_mobile_number), dialogText(R.id.tv_popup_message));
        screen.type(R.id.et_user_mobile_number, PHONE);
        screen.type(R.id.et_user_email_id, "asha@mail.com");
        screen.click(R.id.btn_submit_report);
        waitFor(() -> screen.shown() instanceof ReportStatusFragment);
        assertTrue(screen.text(R.id.tv_dispute_id).startsWith(activity.getString(R.string.text_dispute_id, "")));
        // The trailing newline makes sure the email is the last field of the report line.
        assertTrue(AppScreen.serverState().contains(" txn=RAVIPAY1 contact=" + PHONE + " asha@mail.com\n"));
        // OK leaves the status and the form; a second report of the same transaction is refused.
        screen.click(R.id.btn_dispute_ok);
        waitFor(() -> screen.shown() instanceof RequestTokenFragment);
        screen.click(R.id.tv_request_token_report);
        waitFor(() -> screen.shown() instanceof ReportTransactionFragment);
        screen.type(R.id.et_user_mobile_number, PHONE);
        screen.click(R.id.btn_submit_report);
        // The second submit ends in the already-raised message, not a new status screen.
        waitFor(() -> dialogText(R.id.tv_popup_message).equals(activity.getString(R.string.message_dispute_raised)));
    }

    @Test
    public void collectRequestFromAnotherWalletIsPaidFromTheNotifications() throws Exception {
        loadFiveHundred();
        openIncomingRequest();
        screen.click(R.id.btn_receive_token_pay);
        // Pay opens the send screen from token.fragments, already filled with the request's payee.
        waitFor(() -> screen.shown() instanceof token.fragments.SendTokenFragment);
        assertEquals("Ravi Kumar", screen.text(R.id.tv_send_token_user_name));
        screen.click(R.id.btn_send_token);
        // The confirmation dialog's button leads to the details screen where the PIN is asked.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_transaction_details_send_token).performClick();
        waitFor(() -> screen.shown() instanceof SendTokenUserDetailsFragment);
        payWithPin();
        // The request is settled and Ravi holds the 500.
        String state = AppScreen.serverState();
        // Both checks read the server: the payee's wallet line holds 500.00 and the collect is
        // marked SUCCESS.
        assertTrue(state, state.matches("(?s).*wallet " + PAYEE_PHONE + " [^\\n]*balance=500\\.00.*")
                && state.matches("(?s).*COLLECT SUCCESS 500\\.00.*"));
    }

    @Test
    @Config(shadows = RealGalleryImages.class)
    public void qrImageFromTheGalleryPaysThePayeeOnTheServer() throws Exception {
        // RealGalleryImages replaces the gallery decode so the picked PNG is really read.
        loadFiveHundred();
        openScanner();
        pickGalleryImage(AppUtils.getInstance().buildQrUri(activity, "Ravi Kumar", PAYEE_VPA, "500.00"));
        continueWithRavi();
        waitFor(() -> screen.shown() instanceof SendTokenUserDetailsFragment);
        payWithPin();
        String state = AppScreen.serverState();
        assertTrue(state, state.matches("(?s).*wallet " + PAYEE_PHONE + " [^\\n]*balance=500\\.00.*")
                && state.matches("(?s).*wallet " + PHONE + " [^\\n]*balance=0\\.00.*"));
        // The status screen's share opens a chooser with an image.
        screen.click(R.id.tv_share);
        assertSharedImage();
    }

    @Test
    @Config(shadows = RealGalleryImages.class)
    public void qrImageWithoutAmountOpensTheTokenPickerForThePayee() throws Exception {
        openScanner();
        // A code without an amount leads to the token picker instead of the details screen.
        pickGalleryImage(AppUtils.getInstance().buildQrUri(activity, "Ravi Kumar", PAYEE_VPA, ""));
        continueWithRavi();
        waitFor(() -> screen.shown() instanceof SendTokenFragment);
        assertEquals("Sending to Ravi Kumar", screen.text(R.id.tv_send_token_username));
    }

    @Test
    public void declineOfAnIncomingRequestSendsNothing() throws Exception {
        openIncomingRequest();
        screen.click(R.id.btn_receive_token_decline);
        waitFor(() -> screen.shown() instanceof token.fragments.SendTokenFragment);
        // The send screen's label switches to the decline wording.
        assertEquals(activity.getString(R.string.text_decline_amount), screen.text(R.id.tv_send_token));
        screen.click(R.id.btn_send_token);
        // The decline only keeps the request id: the screen stays and the request stays pending.
        assertTrue(screen.shown() instanceof token.fragments.SendTokenFragment);
        assertTrue(AppScreen.serverState().matches("(?s).*COLLECT PENDING 500\\.00.*"));
    }

    @Test
    public void sentAndReceivedTransfersShowTheirStatusFromTheRecentList() throws Exception {
        RegisteredWallet.loadAndPay(PAYEE_VPA, "asha@tsp", "RAVIPAY1", "500.00");
        RegisteredWallet.pay("asha@tsp", PAYEE_VPA, "ASHAPAY1", "500.00");
        java.util.Set<String> opened = new java.util.HashSet<>();
        // Row order is not fixed, so each opened id goes into a set and the screen a row opens
        // decides which checks run.
        for (int row = 0; row < 2; row++) {
            // The dashboard is reopened each round so the second row is tapped from a fresh list.
            screen.open(DashboardFragment.newInstance(), "DASHBOARD_FRAGMENT");
            waitFor(() -> screen.shown() instanceof DashboardFragment && screen.list(R.id.rv_dashboard_transaction).getChildCount() == 2);
            screen.list(R.id.rv_dashboard_transaction).getChildAt(row).performClick();
            waitFor(() -> screen.shown() instanceof SendTokenStatusFragment || screen.shown() instanceof RequestTokenFragment);
            if (screen.shown() instanceof SendTokenStatusFragment) {
                opened.add(screen.text(R.id.tv_send_token_transaction_id));
                assertEquals(activity.getString(R.string.title_token_transferred_status, activity.getString(R.string.text_successfully)),
                        screen.text(R.id.tv_send_token_transaction_status));
            } else {
                opened.add(screen.text(R.id.tv_request_token_transaction_id));
                assertEquals(activity.getString(R.string.title_token_received_status, activity.getString(R.string.text_successfully)),
                        screen.text(R.id.tv_request_token_status));
                assertEquals("Ravi Kumar", screen.text(R.id.tv_request_token_user_name));
            }
        }
        // Both transfers were opened, in either order.
        assertEquals(new java.util.HashSet<>(java.util.Arrays.asList("ASHAPAY1", "RAVIPAY1")), opened);
        // A transfer opened without its token details still shows its status.
        app.network.model.Transaction sent = new app.network.model.Transaction();
        sent.setTxnStatus("SUCCESS");
        sent.setTxnId("ASHAPAY1");
        // Opened with null token details and the history origin; the id still comes from the
        // Transaction.
        screen.open(SendTokenStatusFragment.newInstance(null, 500, sent, null, "FROM_TRANSACTION_HISTORY", false, null, null), "SEND_TOKEN_STATUS_FRAGMENT");
        assertEquals("ASHAPAY1", screen.text(R.id.tv_send_token_transaction_id));
    }

    @Test
    public void sendRefusedByTheServerEndsPendingAndRefreshFindsNoTransfer() throws Exception {
        loadFiveHundred();
        pickFiveHundredNoteForRavi();
        screen.click(R.id.btn_notes_send_token);
        waitFor(() -> screen.shown() instanceof SendTokenUserDetailsFragment);
        // Meanwhile Ravi closes his wallet, so the server refuses the payment.
        assertTrue(AppScreen.post("ReqPay", "<Txn id=\"RAVICLOSE\" type=\"PAY\" purpose=\"53\"/><Payer addr=\"" + PAYEE_VPA
                + "\"/><Amount value=\"0.00\"/>").contains("result=\"SUCCESS\""));
        screen.click(R.id.btn_send_token);
        CredentialEntry.enterPin(RegisteredWallet.PIN);
        waitFor(() -> screen.shown() instanceof SendTokenStatusFragment);
        // The refused payment leaves the status pending, not failed.
        assertEquals(activity.getString(R.string.title_token_transfer_status, activity.getString(R.string.text_pending)),
                screen.text(R.id.tv_send_token_transaction_status));
        screen.click(R.id.tv_report);
        // Reporting a pending transfer is refused with its own message.
        assertEquals(activity.getString(R.string.dispute_message_error_pending), dialogText(R.id.tv_popup_message));
        screen.click(R.id.tv_refresh);
        // Refresh finds no transfer and asks to try again.
        waitFor(() -> dialogText(R.id.tv_popup_title).equals(activity.getString(R.string.message_please_try_again)));
        ShadowDialog.getLatestDialog().dismiss();
        // A found answer that lists no transaction also asks to try again.
        app.network.model.TransactionBundle empty = new app.network.model.TransactionBundle();
        empty.setActive(true);
        // getDeclaredMethod finds the callback by its TransactionBundle parameter; setAccessible
        // allows the call whatever its modifier.
        java.lang.reflect.Method fetched = SendTokenStatusFragment.class.getDeclaredMethod("onTransactionFetched", empty.getClass());
        fetched.setAccessible(true);
        fetched.invoke(screen.shown(), empty);
        assertEquals(activity.getString(R.string.message_please_try_again), dialogText(R.id.tv_popup_title));
        String state = AppScreen.serverState();
        // The refused payment left the user's 500 in the user's wallet.
        assertTrue(state, state.matches("(?s).*wallet " + PHONE + " [^\\n]*balance=500\\.00.*"));
    }

    /** A payee check or collect request that fails after the user left its screen shows nothing there. */
    @Test
    public void failuresArrivingAfterTheScreenWasLeftAreDropped() throws Exception {
        RegisteredWallet.loadAndPay(PAYEE_VPA, "asha@tsp", "RAVIPAY1", "500.00");
        openRequestScreen(R.id.ll_send_token_option_wallet);
        screen.type(R.id.et_receive_token_wallet_address, PAYEE_VPA);
        screen.click(R.id.btn_receive_send_token);
        continueWithRavi();
        waitFor(() -> screen.shown() instanceof ReceiveTokenAmountFragment);
        ReceiveTokenAmountFragment amountScreen = (ReceiveTokenAmountFragment) screen.shown();
        // goBack lets the exit animation finish, so the amount screen is gone before its late
        // answer arrives.
        goBack();
        // A failed collect answer handed to the screen already left must show nothing.
        amountScreen.new CollectRequestTask(DeviceInfoHelper.getInstance().getDeviceInfo()).onPostExecute(new app.network.model.ErrorResponse());
        screen.open(DashboardFragment.newInstance(), "DASHBOARD_FRAGMENT");
        screen.click(R.id.ll_dashboard_quicklinks_send);
        waitFor(() -> screen.shown() instanceof SendTokenOptionsFragment);
        screen.click(R.id.ll_send_token_option_wallet);
        waitFor(() -> screen.shown() instanceof EnterWalletPhoneFragment);
        EnterWalletPhoneFragment payeeScreen = (EnterWalletPhoneFragment) screen.shown();
        goBack();
        // The latest dialog is kept so the check below can tell whether the late lookup opened a
        // new one.
        android.app.Dialog before = ShadowDialog.getLatestDialog();
        payeeScreen.new SendRequestTask(PAYEE_VPA).onPostExecute(new app.network.model.PaymentDetails());
        // The same dialog object and the options screen still shown mean the late answer was
        // dropped.
        assertTrue(ShadowDialog.getLatestDialog() == before && screen.shown() instanceof SendTokenOptionsFragment);
    }

    @Test
    public void phoneNumberIsPickedFromTheContactsFilteredAsTyped() throws Exception {
        // Granted up front, so the screen lists contacts without asking.
        shadowOf(activity.getApplication()).grantPermissions(android.Manifest.permission.READ_CONTACTS);
        org.robolectric.Robolectric.setupContentProvider(PhoneContacts.class, android.provider.ContactsContract.AUTHORITY);
        loadFiveHundred();
        screen.click(R.id.ll_dashboard_quicklinks_send);
        waitFor(() -> screen.shown() instanceof SendTokenOptionsFragment);
        screen.click(R.id.ll_send_token_option_phone);
        waitFor(() -> screen.shown() instanceof EnterWalletPhoneFragment && screen.list(R.id.rv_send_contact).getChildCount() == 2);
        screen.type(R.id.et_receive_token_phone_number, "91234");
        // Typing narrows the list to the one contact that matches the typed digits.
        waitFor(() -> screen.list(R.id.rv_send_contact).getChildCount() == 1);
        screen.list(R.id.rv_send_contact).getChildAt(0).performClick();
        // Picking fills the field with the ten-digit number, without the country code or spaces.
        assertEquals(PAYEE_PHONE, screen.text(R.id.et_receive_token_phone_number));
        screen.click(R.id.btn_receive_send_token);
        waitFor(() -> dialogText(R.id.tv_receive_token_user_name).equals("Ravi Kumar"));
    }

    /** The phone's address book: two people. */
    public static final class PhoneContacts extends android.content.ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public android.database.Cursor query(android.net.Uri uri, String[] projection, String selection, String[] args, String order) {
            // MatrixCursor uses the caller's projection as its columns and each row gives three
            // values, so the app's query must ask for exactly three columns or addRow throws.
            // Selection, arguments and order are ignored, so any filtering happens in the app.
            android.database.MatrixCursor cursor = new android.database.MatrixCursor(projection);
            cursor.addRow(new Object[]{"1", "Meena Iyer", "+91 99887 76655"});
            cursor.addRow(new Object[]{"2", "Ravi Kumar", "+91 91234 56780"});
            return cursor;
        }

        @Override
        public String getType(android.net.Uri uri) {
            return null;
        }

        @Override
        public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues values) {
            // Writes change nothing: insert gives null, and delete and update report zero rows.
            return null;
        }

        @Override
        public int delete(android.net.Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(android.net.Uri uri, android.content.ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    // ---------------------------------------------------------------------------------------




    /** Ravi asks Asha for 500; Asha opens the request from her notifications. */
    private void openIncomingRequest() throws Exception {
        // Ravi's phone binds itself and asks Asha for 500 (raw requests to the server).
        RegisteredWallet.collectFromAsha(PAYEE_PHONE, "500.00");
        screen.open(DashboardFragment.newInstance(), "DASHBOARD_FRAGMENT");
        // The badge turning visible shows the dashboard has fetched the pending request.
        waitFor(() -> screen.shown() instanceof DashboardFragment && screen.view(R.id.tv_notification_count).getVisibility() == View.VISIBLE);
        screen.click(R.id.iv_dashboard_notification);
        waitFor(() -> screen.shown() instanceof token.fragments.NotificationFragment
                && screen.list(R.id.rv_notification_list).getChildCount() > 0);
        View row = screen.list(R.id.rv_notification_list).getChildAt(0);
        // The first notification row must be the payee's request.
        assertEquals(activity.getString(R.string.text_request_from, "Ravi Kumar"),
                ((TextView) row.findViewById(R.id.tv_notification_description)).getText().toString());
        row.performClick();
        waitFor(() -> screen.shown() instanceof ReceiveTokenFragment);
        assertEquals(activity.getString(R.string.text_token_request), screen.text(R.id.tv_receive_token_title));
    }

    /** Back to the previous screen; the one left animates out and goes. */
    private void goBack() {
        activity.onBackPressed();
        // Advances the main looper two seconds of virtual time so the outgoing fragment's
        // animation can end and the fragment be removed.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
    }

    /** Loads one 500 note from the linked account through the load screens, then goes home. */
    private void loadFiveHundred() throws Exception {
        RegisteredWallet.loadFiveHundred(screen);
        // Back from the load screens returns to the dashboard; the recent list gaining a row shows
        // the load is listed.
        activity.onBackPressed();
        waitFor(() -> screen.shown() instanceof DashboardFragment
                && screen.list(R.id.rv_dashboard_transaction).getChildCount() > 0);
    }

    /** Ravi's address typed on the send screens, then his 500 note picked. */
    private void pickFiveHundredNoteForRavi() throws Exception {
        openPayeeSheet(R.id.ll_send_token_option_wallet, R.id.et_receive_token_wallet_address, PAYEE_VPA);
        continueWithRavi();
        waitFor(() -> screen.shown() instanceof SendTokenFragment);
        RegisteredWallet.plusOnSecondNote(screen);
    }

    /** Dashboard, Ravi in the people grid, Request, then the wallet or phone option. */
    private void openRequestScreen(int option) throws Exception {
        screen.open(DashboardFragment.newInstance(), "DASHBOARD_FRAGMENT");
        waitFor(() -> screen.list(R.id.rv_dashboard_people).getChildCount() > 0);
        // The first person in the grid is taken as the payee, so callers make the payee pay the
        // user first.
        screen.list(R.id.rv_dashboard_people).getChildAt(0).performClick();
        // The person sheet opens asynchronously; waiting for its Request button avoids tapping an
        // older dialog.
        waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog_request) != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog_request).performClick();
        waitFor(() -> screen.shown() instanceof SendTokenOptionsFragment);
        screen.click(option);
        waitFor(() -> screen.shown() instanceof EnterWalletAndPhoneFragment);
    }

    /** The amount asked for on the request screens, then the sent request shown. */
    private void requestAmount(String amount) throws Exception {
        waitFor(() -> screen.shown() instanceof ReceiveTokenAmountFragment);
        screen.type(R.id.et_receive_token_enter_amount, amount);
        screen.click(R.id.btn_enter_amount_proceed);
        waitFor(() -> screen.shown() instanceof ReceiveTokenFragment);
        assertEquals(activity.getString(R.string.text_request_sent), screen.text(R.id.tv_receive_token_title));
        // The amount is shown with two decimals: 50 becomes 50.00.
        assertTrue(screen.text(R.id.tv_receive_token_amount).contains(amount + ".00"));
    }

    /** Waits for the payee check's sheet naming Ravi and goes on with him. */
    private static void continueWithRavi() throws Exception {
        // dialogText reads the latest dialog, so this waits for the lookup's sheet to open and
        // name the payee.
        waitFor(() -> dialogText(R.id.tv_receive_token_user_name).equals("Ravi Kumar"));
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_recovery_code_send_request).performClick();
    }

    /** Send quick link, then the chosen option, then the payee typed and submitted. */
    private void openPayeeSheet(int option, int field, String payee) throws Exception {
        screen.click(R.id.ll_dashboard_quicklinks_send);
        waitFor(() -> screen.shown() instanceof SendTokenOptionsFragment);
        screen.click(option);
        waitFor(() -> screen.shown() instanceof EnterWalletPhoneFragment);
        screen.type(field, payee);
        screen.click(R.id.btn_receive_send_token);
    }

    private void payWithPin() throws Exception {
        screen.click(R.id.btn_send_token);
        // The PIN goes in through CredentialEntry, then the status screen must report success.
        CredentialEntry.enterPin(RegisteredWallet.PIN);
        waitFor(() -> screen.shown() instanceof SendTokenStatusFragment);
        assertEquals(activity.getString(R.string.title_token_transferred_status, activity.getString(R.string.text_successfully)),
                screen.text(R.id.tv_send_token_transaction_status));
    }

    /** Upload from gallery; the picker answers with a PNG of the app's own QR code for this text. */
    private void pickGalleryImage(String qrText) throws Exception {
        screen.click(R.id.btn_upload_from_gallery);
        org.robolectric.shadows.ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(android.content.Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        // Timestamps pinned: ZXing misses some of these flawless codes, depending on their content.
        String text = qrText.replaceAll("QRts=[^&]*", "QRts=2026-01-01T10:00:00+05:30").replaceAll("QRexpire=[^&]*", "QRexpire=2099-01-01T10:00:00+05:30");
        Bitmap qr = new qr.QrCodeGenerator().generate(activity, text, 0);
        // Written 500 wide (every second pixel), so the scanner decodes it as it is: its down-scaling
        // of larger images draws on a Canvas, which Robolectric's legacy graphics leave blank.
        java.awt.image.BufferedImage picture = new java.awt.image.BufferedImage(500, 500, java.awt.image.BufferedImage.TYPE_INT_RGB);
        // Output pixel (x, y) takes source pixel (2x, 2y): for i = 1001, x = 1 and y = 2, read
        // from (2, 4). The source must be at least 999 px each way or getPixel throws.
        for (int i = 0; i < 500 * 500; i++) {
            picture.setRGB(i % 500, i / 500, qr.getPixel(i % 500 * 2, i / 500 * 2));
        }
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        // Encoded as PNG in memory with ImageIO, outside Android's graphics.
        javax.imageio.ImageIO.write(picture, "png", png);
        android.net.Uri image = android.net.Uri.parse("content://media/external/images/media/7");
        // A new stream is made on each open, so repeated reads all see the whole PNG.
        shadowOf(activity.getContentResolver()).registerInputStreamSupplier(image, () -> new java.io.ByteArrayInputStream(png.toByteArray()));
        // The picker's result is delivered as if the gallery returned this image URI.
        shadowOf(activity).receiveResult(picker.intent, android.app.Activity.RESULT_OK, new android.content.Intent().setData(image));
        idle();
    }

    private ScanQrFragmentProbe openScanner() throws Exception {
        return openScanner(R.id.fa_btn_scan_qr);
    }

    /** The scan button pays, the Scan tile requests. */
    private ScanQrFragmentProbe openScanner(int control) throws Exception {
        // CAMERA is granted before the tap so the scanner opens without a permission prompt.
        shadowOf(activity.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        screen.click(control);
        waitFor(() -> screen.shown() instanceof app.scanqr.ScanQrFragment);
        // The probe wraps the fragment so tests feed text without a camera.
        return new ScanQrFragmentProbe((app.scanqr.ScanQrFragment) screen.shown());
    }

    /**
     * Robolectric's MediaStore.Images.Media.getBitmap gives a blank 100x100 bitmap whatever the
     * image; the framework's own does this: decode the content resolver's stream.
     */
    @Implements(android.provider.MediaStore.Images.Media.class)
    public static final class RealGalleryImages {
        @Implementation
        protected static Bitmap getBitmap(android.content.ContentResolver resolver, android.net.Uri uri) throws java.io.IOException {
            // The stream is closed after decoding; decodeStream returns null for data it cannot
            // read.
            try (java.io.InputStream in = resolver.openInputStream(uri)) {
                return android.graphics.BitmapFactory.decodeStream(in);
            }
        }
    }

    /** Hands a decoded QR text to the scanner as its camera analyzer does. */
    private static final class ScanQrFragmentProbe {
        private final app.scanqr.ScanQrFragment fragment;

        ScanQrFragmentProbe(app.scanqr.ScanQrFragment fragment) {
            this.fragment = fragment;
        }

        void scan(String text) {
            // Scanning is switched on before each text, so a scan is handled even after an earlier
            // one in the same test.
            app.scanqr.ScanQrFragment.setScanEnabled(fragment, true);
            app.scanqr.ScanQrFragment.onCodeScanned(fragment, text);
            // idle runs what the scan posted, such as dialogs or fragment changes, before the
            // caller checks.
            idle();
        }
    }

    /** The share sheet was opened with an image. */
    private void assertSharedImage() {
        // Consumes the next started activity, which must be the chooser.
        android.content.Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(android.content.Intent.ACTION_CHOOSER, chooser.getAction());
        android.content.Intent send = chooser.getParcelableExtra(android.content.Intent.EXTRA_INTENT);
        assertEquals("image/*", send.getType());
        assertTrue(send.getParcelableExtra(android.content.Intent.EXTRA_STREAM) != null);
    }
}
