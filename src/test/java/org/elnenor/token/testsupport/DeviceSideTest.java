/*
 * Exercises the app's device-facing helpers end to end inside Robolectric. setUp resets the test
 * device, runs MainActivity through its lifecycle and idles, so the splash screen creates the
 * CLServices instance that tests later reach through the tracker singleton. Credential tests start
 * CLUtilities.getCredentials with a callback that stores its answer, then drive the dialog through
 * CredentialEntry. The biometric, SIM, SMS and QR tests use BiometricAnswer, PhoneSims, BindingSms
 * and CameraFrames the same way and assert on what the app's callbacks received.
 */
package org.elnenor.token.testsupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.elnenor.token.testsupport.AppScreen.idle;

import android.app.Activity;
import android.os.Bundle;
import android.util.Base64;

import analytics.AnalyticsTracker;
import app.network.model.CredItem;
import app.network.request.WalletOperation;
import app.scanner.QrAnalyzer;
import app.scanner.QrScanCallback;

import org.elnenor.token.MainActivity;
import org.elnenor.token.utils.AuthCallback;
import org.elnenor.token.utils.BiometricHelper;
import org.elnenor.token.utils.CLUtilities;
import org.elnenor.token.utils.DeviceInfoHelper;
import org.elnenor.token.utils.SimManager;
import org.elnenor.token.utils.SmsSender;
import org.elnenor.upi.security.services.CLServices;
import org.json.JSONObject;

import qr.QrCodeGenerator;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The device side the app's jobs rest on: CL credential capture as CLUtilities reads it, the
 * biometric check, the SIM check and binding SMS, and the QR reader (the token state behind the balance: SharedLayerTest). The app
 * is started as a user starts it; its splash screen connects the CL service.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceSideTest {

    private static final Duration WAIT = Duration.ofSeconds(10);

    private MainActivity activity;
    private CLServices services;

    @Before
    public void setUp() {
        TestDevice.setUp();
        // setup() takes the activity through create, start, resume and visible, so it is on screen
        // before idle runs its posted work.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        // Read from the tracker singleton rather than created here, so tests use the same instance
        // the app connected.
        services = AnalyticsTracker.getInstance().getServices();
        assertNotNull("the splash screen connects the CL service", services);
    }

    @After
    public void tearDown() {
        TestDevice.tearDown();
    }

    @Test
    public void typedPinsBecomeCredItems() throws Exception {
        AtomicReference<List<CredItem>> result = capture(WalletOperation.CHANGE_PIN, "");
        // NTPIN's repeat field, when present, gets the same text from enter.
        CredentialEntry.enter(WAIT, "TPIN", "123456", "NTPIN", "654321");
        idle();

        Map<String, CredItem> items = bySubType(result.get());
        // Exactly the two typed credentials come back, and nothing else.
        assertEquals(2, items.size());
        assertEquals("PIN", items.get("TPIN").getType());
        // Payloads are Base64 of the typed text, which decode reverses.
        assertEquals("123456", decode(items.get("TPIN").getData().getPayload()));
        assertEquals("654321", decode(items.get("NTPIN").getData().getPayload()));
        assertEquals("NPCI", items.get("NTPIN").getData().getCode());
    }

    @Test
    public void payAsksThePinAndSignsTheSalt() throws Exception {
        // A non-empty amount makes capture also pass a payee VPA.
        AtomicReference<List<CredItem>> result = capture(WalletOperation.PAY, "10.00");
        CredentialEntry.enterPin("123456");
        idle();

        Map<String, CredItem> items = bySubType(result.get());
        assertEquals("123456", decode(items.get("TPIN").getData().getPayload()));
        // The DS item's payload decodes to JSON, which must carry the amount under txnAmount.
        JSONObject salt = new JSONObject(decode(items.get("DS").getData().getPayload()));
        assertEquals("10.00", salt.getString("txnAmount"));
    }

    @Test
    public void bindingNeedsNoEntryAndCarriesTheChallenge() {
        // The challenge is fetched before the capture starts, so the IDENTITY payload built
        // afterwards can include it.
        String challenge = services.getChallenge("initial", "9876543210");
        AtomicReference<List<CredItem>> result = capture(WalletOperation.IDENTITY, "");
        idle();

        // An identity capture must complete without showing any entry dialog.
        assertNull(CredentialEntry.showing());
        CredItem identity = bySubType(result.get()).get("IDENTITY");
        String deviceId = DeviceInfoHelper.getInstance().getDeviceInfo().getDeviceId();
        // The expected payload is the device id, package name, phone and challenge joined with
        // "|", compared without Base64 decoding.
        assertEquals(deviceId + "|com.example.wallet|9876543210|" + challenge, identity.getData().getPayload());
    }

    @Test
    public void cancelReportsUserAborted() throws Exception {
        final AtomicReference<Bundle> answer = new AtomicReference<>();
        // Written out here instead of using capture, because the error arrives in resultData,
        // which capture ignores.
        CLUtilities.getInstance().getCredentials(activity, "TXN1", "9876543210", "", WalletOperation.DEREGISTER, "", "", null,
                new CLUtilities.CredentialCallback() {
                    @Override
                    public void onResult(List<CredItem> credItem, Bundle resultData) {
                        answer.set(resultData);
                    }
                }, CLUtilities.getInstance().getTimestamp());
        // cancel waits for the dialog itself, so no idle is needed before it.
        CredentialEntry.cancel();

        assertEquals(CLServices.ERROR_USER_ABORTED, answer.get().getString("error"));
    }

    @Test
    public void biometricPromptIsAnswered() throws Exception {
        // Enrollment is set before authenticate is called, so the app finds a usable biometric and
        // shows a prompt.
        BiometricAnswer.enrolled();
        final AtomicReference<String> outcome = new AtomicReference<>();
        BiometricHelper.getInstance().authenticate(activity, new AuthCallback() {
            @Override
            public void onSuccess() {
                outcome.set("success");
            }

            @Override
            public void onError(int errorCode, CharSequence errString) {
                outcome.set("error " + errorCode);
            }
        });
        // approve waits for the prompt, answers it with success and idles, so outcome is already
        // set when the assertion runs.
        BiometricAnswer.approve(WAIT);

        assertEquals("success", outcome.get());
    }

    @Test
    public void simCheckWithoutThePhonePermissionFindsNoBoundSim() {
        // A SIM is present but no phone permissions are granted, and that must be enough for
        // isSimBound to report false.
        PhoneSims.insertOne("+919876543210");

        assertFalse(SimManager.getInstance().isSimBound(activity));
    }

    @Test
    public void eachBindingSmsReportsOnceAndAFailedSendReportsNull() throws Exception {
        PhoneSims.insertOne("+919876543210");
        List<String> first = new ArrayList<>();
        List<String> second = new ArrayList<>();
        SmsSender.getInstance().sendSms(activity, first::add, "1", "9900099000", "TSPBIND one");
        // takeSent takes the send just made, so each Sent pairs with one sendSms call. Both are
        // reported only after the second send, which checks that each callback receives only its
        // own message.
        BindingSms.Sent sentFirst = BindingSms.takeSent();
        SmsSender.getInstance().sendSms(activity, second::add, "1", "9900099000", "TSPBIND two");
        BindingSms.Sent sentSecond = BindingSms.takeSent();
        BindingSms.reportSent(sentFirst, Activity.RESULT_OK);
        BindingSms.reportSent(sentSecond, Activity.RESULT_OK);
        assertEquals(Arrays.asList("TSPBIND one"), first);
        assertEquals(Arrays.asList("TSPBIND two"), second);

        List<String> failed = new ArrayList<>();
        // An empty destination number makes the send fail.
        SmsSender.getInstance().sendSms(activity, failed::add, "1", "", "TSPBIND three");
        // Exactly one null entry means the failure is reported once, with null in place of the
        // message.
        assertEquals(Arrays.asList((String) null), failed);
    }

    @Test
    public void scannerReadsTheQrTheAppMakes() throws Exception {
        final AtomicReference<String> read = new AtomicReference<>();
        QrAnalyzer analyzer = new QrAnalyzer(new QrScanCallback() {
            @Override
            public void onScanSuccess(String qr) {
                read.set(qr);
            }

            @Override
            public void onScanFailed() {
                read.set("failed");
            }
        });
        CameraFrames.Frame blank = CameraFrames.blank(1280, 720);
        // A blank frame must be closed without producing either a success or a failure.
        analyzer.analyze(blank);
        assertTrue(blank.closed);
        assertNull(read.get());

        String text = "upi://pay?pa=alice01@tsp&pn=Alice&am=10.00";
        // The bitmap comes from the app's own QR generator and is drawn into a row-padded 1280x720
        // frame, so stride handling is exercised as well.
        CameraFrames.Frame frame = CameraFrames.showing(new QrCodeGenerator().generate(activity, text, 0), 1280, 720);
        analyzer.analyze(frame);
        assertTrue(frame.closed);
        assertEquals(text, read.get());
    }

    /**
     * Starts a capture and returns a holder that the callback fills. It stays empty until the
     * dialog or service answers, so callers enter values and idle before reading it.
     */
    private AtomicReference<List<CredItem>> capture(WalletOperation operation, String amount) {
        final AtomicReference<List<CredItem>> result = new AtomicReference<>();
        CLUtilities.getInstance().getCredentials(activity, "TXN1", "9876543210", amount, operation, "",
                amount.isEmpty() ? "" : "bob01@tsp", null,
                new CLUtilities.CredentialCallback() {
                    @Override
                    public void onResult(List<CredItem> credItem, Bundle resultData) {
                        result.set(credItem);
                    }
                }, CLUtilities.getInstance().getTimestamp());
        return result;
    }

    /**
     * Keys each item by sub type; if a sub type appears twice, the last item wins.
     */
    private static Map<String, CredItem> bySubType(List<CredItem> items) {
        assertNotNull("no answer from the CL stand-in", items);
        Map<String, CredItem> map = new HashMap<>();
        for (CredItem item : items) {
            map.put(item.getSubType(), item);
        }
        return map;
    }

    /**
     * Decodes with Base64.DEFAULT, then reads the bytes as UTF-8.
     */
    private static String decode(String base64) {
        return new String(Base64.decode(base64, Base64.DEFAULT), StandardCharsets.UTF_8);
    }
}
