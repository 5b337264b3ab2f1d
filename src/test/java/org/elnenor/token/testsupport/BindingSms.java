/*
 * Plays the phone network for the binding SMS. It takes the text the app sent through SmsManager,
 * as recorded by Robolectric's shadow for each inserted SIM, posts it as JSON to the server's SMS
 * endpoint under the SIM's number, then fires the app's sent PendingIntent. deliverToServer chains
 * awaitSent, postToServer and reportSent in that order, so the server already holds the SMS when
 * the app learns it went out.
 */
package org.elnenor.token.testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.os.Looper;
import android.telephony.SmsManager;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSmsManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

/**
 * The phone network for the binding SMS under Robolectric: takes the text the app sent through
 * SmsManager (ShadowSmsManager's last sent text, on any SIM PhoneSims put in), delivers it to the
 * stand-in server's SMS endpoint as coming from that SIM's number, and then reports the SMS as sent
 * to the app (its sent PendingIntent with RESULT_OK), as the radio would. Nothing in the app is
 * skipped: the app builds and sends the SMS itself.
 */
public final class BindingSms {

    /** Path of the stand-in server's SMS endpoint (see stubs/README.md). */
    public static final String SMS_PATH = "/sms";

    /** One SMS the app sent. */
    public static final class Sent {
        public final PhoneSims.Sim sim;
        /**
         * Always the number of the SIM the text was sent on, not an address the app chose.
         */
        public final String from;
        public final String to;
        public final String text;
        /**
         * May be null when the app passed no sent intent; reportSent then only idles.
         */
        public final PendingIntent sentIntent;

        Sent(PhoneSims.Sim sim, String from, String to, String text, PendingIntent sentIntent) {
            this.sim = sim;
            this.from = from;
            this.to = to;
            this.text = text;
            this.sentIntent = sentIntent;
        }
    }

    private BindingSms() {
    }

    /** The SMS the app sent last on any inserted SIM (and forgets it), or null. */
    public static Sent takeSent() {
        // SIMs are checked in PhoneSims.inserted() order, and the first one with a recorded text
        // wins.
        for (PhoneSims.Sim sim : PhoneSims.inserted()) {
            SmsManager smsManager = SmsManager.getSmsManagerForSubscriptionId(sim.subscriptionId);
            ShadowSmsManager shadow = shadowOf(smsManager);
            ShadowSmsManager.TextSmsParams params = shadow.getLastSentTextMessageParams();
            if (params != null) {
                // Clearing the record keeps a later call from returning the same SMS twice; the
                // shadow holds only the last text per manager, so two sends between polls leave
                // one.
                shadow.clearLastSentTextMessageParams();
                return new Sent(sim, sim.number, params.getDestinationAddress(), params.getText(), params.getSentIntent());
            }
        }
        return null;
    }

    /** Runs the main looper (and gives background tasks time) until the app has sent an SMS. */
    public static Sent awaitSent(Duration timeout) throws InterruptedException {
        long end = System.currentTimeMillis() + timeout.toMillis();
        while (true) {
            // Idling first lets main-thread work that sends the SMS run before each check.
            shadowOf(Looper.getMainLooper()).idle();
            Sent sent = takeSent();
            if (sent != null) {
                return sent;
            }
            // The deadline is checked only after a take, so a text sent just before timeout is
            // still found.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("The app sent no SMS within " + timeout);
            }
            Thread.sleep(50);
        }
    }

    /**
     * Waits for the app's SMS, posts it to the stand-in server at serverBaseUrl (e.g.
     * "http://127.0.0.1:8089") and reports it sent to the app. Returns the SMS.
     */
    public static Sent deliverToServer(String serverBaseUrl, Duration timeout) throws Exception {
        Sent sent = awaitSent(timeout);
        postToServer(serverBaseUrl, sent);
        reportSent(sent, Activity.RESULT_OK);
        return sent;
    }

    /** Fires the app's sent PendingIntent with this result code (RESULT_OK = the SMS went out). */
    public static void reportSent(Sent sent, int resultCode) throws PendingIntent.CanceledException {
        if (sent.sentIntent != null) {
            // Delivers the result code to the app's receiver; the idle that follows runs that
            // receiver on the main thread.
            sent.sentIntent.send(RuntimeEnvironment.getApplication(), resultCode, null);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * POSTs {"from","to","text"} as JSON to serverBaseUrl + SMS_PATH; fails on a non-2xx answer.
     */
    public static void postToServer(String serverBaseUrl, Sent sent) throws IOException {
        String body;
        try {
            body = new JSONObject().put("from", sent.from).put("to", sent.to).put("text", sent.text).toString();
        } catch (JSONException e) {
            // Wrapped so callers handle a single exception type.
            throw new IOException(e);
        }
        String base = serverBaseUrl.endsWith("/") ? serverBaseUrl.substring(0, serverBaseUrl.length() - 1) : serverBaseUrl;
        HttpURLConnection connection = (HttpURLConnection) new URL(base + SMS_PATH).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            // Five seconds to connect and ten to read, so a dead server fails the test rather than
            // hanging it.
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(10000);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            int status = connection.getResponseCode();
            // Error statuses (400 and up) carry their body on the error stream; either stream is
            // closed unread.
            InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            if (in != null) {
                in.close();
            }
            // Any status outside 200 to 299, e.g. 404 or 500, throws after the stream is closed.
            if (status < 200 || status >= 300) {
                throw new IOException("SMS endpoint answered HTTP " + status);
            }
        } finally {
            // Runs on success and failure alike, so the connection is always released.
            connection.disconnect();
        }
    }
}
