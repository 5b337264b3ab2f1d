/*
 * Each test builds MainActivity fresh after TestDevice.setUp and idles the main looper, so the
 * splash screen's CL connection and any posted start-up work are done before the test body runs.
 * tearDown drops the connection so the next test's start connects again. The tests then call the
 * shared singletons directly and check their results, stored values or the shown dialog.
 */
package org.elnenor.token.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.util.Base64;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import analytics.AnalyticsTracker;
import org.elnenor.token.MainActivity;
import org.elnenor.token.R;
import org.elnenor.token.onboarding.AlertDialogHelper;
import org.elnenor.token.testsupport.TestDevice;
import org.elnenor.token.utils.model.Token;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The shared layer as the started app uses it: balance refresh from the CL service, the offline
 * alert of the meta fetch, times in the device's language, and encrypted storage with its ciphers.
 */
@RunWith(RobolectricTestRunner.class)
public class SharedLayerTest {

    private MainActivity activity;

    @Before
    public void setUp() {
        TestDevice.setUp();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Under Robolectric's paused looper, posted main-thread work does not run on its own, so
        // it is run here.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        TestDevice.tearDown();
    }

    @Test
    public void balanceRefreshGroupsTheWalletTokens() {
        SecureStorage storage = SecureStorage.getInstance(activity);
        // These are stored so the refresh finds the same number and wallet address that the state
        // is registered under below.
        storage.putEncryptedString("PHONE_NUMBER", "9876543210");
        storage.putEncryptedString("USER_WALLET_ADDRESS", "wallet-1");
        // The four tokens are two 500.00, one 10.00 and one 0.50, given out of order so grouping
        // cannot rely on sorted input. Their total is 1010.50.
        String state = "{\"activeTokens\":[{\"denomination\":\"500.00\",\"serialNumber\":\"A1\"},"
                + "{\"denomination\":\"0.50\",\"serialNumber\":\"C1\"},{\"denomination\":\"500.00\",\"serialNumber\":\"A2\"},"
                + "{\"denomination\":\"10.00\",\"serialNumber\":\"B1\"}]}";
        // The CL service was connected by the splash screen
        assertNotNull(AnalyticsTracker.getInstance().getServices());
        // The payload is Base64 of the UTF-8 JSON, and the device id is the one the app itself
        // reports.
        assertTrue(AnalyticsTracker.getInstance().getServices().registerState("9876543210",
                DeviceInfoHelper.getInstance().getDeviceInfo().getDeviceId(), "wallet-1",
                Base64.encodeToString(state.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP)));

        assertTrue(CLUtilities.getInstance().refreshBalance(activity));

        // 500 + 500 + 10 + 0.5 = 1010.5, expected as a two-decimal string.
        assertEquals("1010.50", SessionManager.getInstance().getBalance());
        // This stored count is of tokens (four), not of distinct denominations (three).
        assertEquals("4", storage.getString("PF_ACTIVE_TOKENS_COUNT", ""));
        HashMap<Double, Integer> counts = new HashMap<>();
        counts.put(500.0, 2);
        counts.put(10.0, 1);
        counts.put(0.5, 1);
        assertEquals(counts, AnalyticsTracker.getInstance().getDenominationCounts());
        assertTrue(AnalyticsTracker.getInstance().isBalanceFetched());
        // 0.50 is expected as the only coin, while 10 and 500 are expected among the notes, with
        // one entry per denomination carrying its count.
        List<Token> coins = AnalyticsTracker.getInstance().getCoins();
        assertEquals(1, coins.size());
        assertEquals(0.5, coins.get(0).getValue(), 0);
        List<Token> notes = AnalyticsTracker.getInstance().getTokens();
        assertEquals(2, notes.size());
        // Notes come in ascending value: 10 first, then the 500 entry with count 2 and both
        // serials in registration order.
        assertEquals(10.0, notes.get(0).getValue(), 0);
        assertEquals(2, notes.get(1).getCount());
        assertEquals(Arrays.asList("A1", "A2"), notes.get(1).getSerialNumbers());
    }

    @Test
    public void offlineMetaFetchShowsAnAlertThatDismissAlertCloses() {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the connection check takes its offline path.
        shadowOf(cm).setActiveNetworkInfo(null);

        AppUtils.getInstance().checkConnectionAndFetchMeta(activity);
        // Idling runs anything the check posted, so the dialog exists before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();

        Dialog alert = ShadowDialog.getLatestDialog();
        assertTrue(alert.isShowing());
        TextView message = alert.findViewById(R.id.tv_popup_message);
        assertEquals(activity.getString(R.string.message_no_internet), message.getText().toString());
        // A new helper instance closes the alert shown earlier, so dismissAlert acts on dialog
        // state shared across instances.
        new AlertDialogHelper().dismissAlert();
        assertFalse(alert.isShowing());
    }

    @Test
    public void storageKeepsValuesAndGivesTheDefaultForMissingKeys() {
        SecureStorage storage = SecureStorage.getInstance(activity);
        storage.putEncryptedString("KYC_COMPLETED", "FULL");
        assertEquals("FULL", storage.getEncryptedString("KYC_COMPLETED", "NO"));
        // After removal, the caller's default comes back, just as for a key that was never
        // written.
        storage.removeEncrypted("KYC_COMPLETED");
        assertEquals("NO", storage.getEncryptedString("KYC_COMPLETED", "NO"));
    }

    @Test
    public void hoursSinceADateCountInAnyDeviceLanguage() {
        Locale device = Locale.getDefault();
        // Russian month abbreviations are not English ones, so formatting and parsing of the MMM
        // field must use the same locale. The finally restores the default.
        Locale.setDefault(Locale.forLanguageTag("ru-RU"));
        try {
            String format = "dd MMM yyyy HH:mm";
            // 330 minutes is 5.5 hours, and the format drops seconds, so the elapsed time reads
            // between 5.5 and about 5.52 hours. The expected 5 means hoursBetween truncates, since
            // rounding would give 6.
            String then = AppUtils.getInstance().formatDate(new Date(System.currentTimeMillis() - 330 * 60000L), format);
            assertEquals(5, AppUtils.getInstance().hoursBetween(then, format));
        } finally {
            Locale.setDefault(device);
        }
    }

    @Test
    public void cipherFailuresReachTheCallerAsNull() {
        CryptoHelper crypto = CryptoHelper.getInstance();
        // The wrong key used below has the same 24-character length, so only its content differs.
        String key = "5f3a9c21d04e7b68a0b1c2d3";
        String sealed = crypto.encryptToBase64("PHONE_NUMBER", key, "org.elnenor");
        assertEquals("PHONE_NUMBER", crypto.decryptBase64(sealed, key, "org.elnenor"));

        // Each failing call gives null instead of throwing: a wrong key, "org" instead of
        // "org.elnenor" on decrypt and on encrypt, and AES-GCM given byte arrays of 32, 15 and 12
        // bytes.
        assertNull(crypto.decryptBase64(sealed, "0000000000000000aaaaaaaa", "org.elnenor"));
        assertNull(crypto.decryptBase64(sealed, key, "org"));
        assertNull(crypto.encryptToBase64("PHONE_NUMBER", key, "org"));
        assertNull(crypto.encryptAesGcm(new byte[32], new byte[15], new byte[12]));
    }
}
