/*
 * Test helper that runs the app the way a user would. start launches a local StubServer, points
 * NetworkConfig at it, prepares the device doubles, one SIM and its permissions, then builds
 * MainActivity under Robolectric. Instance methods find views in the fragment now hosted in
 * fl_main_activity and act on them. Static helpers read dialogs, list rows and the loading dialog,
 * or talk to the server directly. Every action ends with idle, which drains the main looper so the
 * UI settles before the next assertion; waitFor repeats that until a condition holds.
 */
package org.elnenor.token.testsupport;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import java.util.function.BooleanSupplier;

import org.elnenor.token.MainActivity;
import org.elnenor.token.R;
import org.elnenor.token.network.NetworkConfig;
import org.elnenor.token.utils.AppUtils;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import stub.server.StubServer;

/**
 * Drives the running app as a user would: the stand-in wallet server on a free local port, the
 * device stand-ins (TestDevice), one SIM with the given number, and MainActivity under Robolectric.
 * Views are looked up in the screen shown now in fl_main_activity.
 */
public final class AppScreen {

    public final MainActivity activity;

    private AppScreen(MainActivity activity) {
        this.activity = activity;
    }

    /** Starts server, device and app; the phone has one SIM with this number (e.g. "+919876543210"). */
    public static AppScreen start(String simNumber) throws java.io.IOException {
        // Port 0 lets the server take a free port, so the base URL must be read from StubServer
        // afterwards.
        StubServer.start(0);
        // The URL, device doubles and SIM are all set before the activity is built, so anything it
        // does at launch already sees them.
        NetworkConfig.setBaseUrl(StubServer.baseUrl());
        TestDevice.setUp();
        BiometricAnswer.enrolled();
        PhoneSims.insertOne(simNumber);
        PhoneSims.grantPhoneAndSmsPermissions();
        AppScreen screen = new AppScreen(Robolectric.buildActivity(MainActivity.class).setup().get());
        // Runs tasks that launch posted to the main looper before the screen is handed to the
        // test.
        idle();
        return screen;
    }

    /** One raw request to the stand-in server, as another phone's app would send it; returns the answer. */
    public static String post(String root, String body) throws java.io.IOException {
        // The root names both the path and the XML element, e.g. root "ReqPay" gives
        // ".../tsp/ReqPay" and a body wrapped in <ns2:ReqPay ...><Head
        // msgId="m"/>...</ns2:ReqPay>.
        java.net.HttpURLConnection post = (java.net.HttpURLConnection) new java.net.URL(StubServer.baseUrl() + "/tsp/" + root).openConnection();
        // Writing to the output stream makes HttpURLConnection send a POST even though no method
        // is set.
        post.setDoOutput(true);
        post.getOutputStream().write(("<ns2:" + root + " xmlns:ns2=\"http://elnenor.org/token/schema/\"><Head msgId=\"m\"/>" + body
                + "</ns2:" + root + ">").getBytes(java.nio.charset.StandardCharsets.UTF_8));
        // getInputStream throws IOException on an HTTP error status, so a rejected request fails
        // the test.
        return new String(post.getInputStream().readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
    }

    /** The stand-in server's state dump (GET /state). */
    public static String serverState() throws java.io.IOException {
        try (java.io.InputStream in = new java.net.URL(StubServer.baseUrl() + "/state").openStream()) {
            return new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
        }
    }

    public void stop() {
        // The device doubles are torn down first, then the server is stopped.
        TestDevice.tearDown();
        StubServer.stop();
    }

    public Fragment shown() {
        // Null when no fragment sits in the container.
        return activity.getSupportFragmentManager().findFragmentById(R.id.fl_main_activity);
    }

    /** A view of the screen shown now (earlier screens may share ids while they animate out). */
    public View view(int id) {
        Fragment fragment = shown();
        View root = fragment == null ? null : fragment.getView();
        // Falls back to an activity-wide lookup when there is no fragment or its view is not
        // created yet.
        return root == null ? activity.findViewById(id) : root.findViewById(id);
    }

    public String text(int id) {
        View view = view(id);
        // A missing view or one that is not a TextView gives "" rather than null.
        return view instanceof TextView ? ((TextView) view).getText().toString() : "";
    }

    public RecyclerView list(int id) {
        return (RecyclerView) view(id);
    }

    public void type(int id, String text) {
        ((TextView) view(id)).setText(text);
        idle();
    }

    public void click(int id) {
        // Throws NullPointerException if no view has this id.
        view(id).performClick();
        idle();
    }

    /** Shows this screen in place of the current one, as the app's own navigation does (no back stack). */
    public void open(Fragment fragment, String tag) {
        AppUtils.getInstance().navigateToFragment(activity, fragment, tag, R.id.fl_main_activity, false, true);
        idle();
    }

    /** The text of this view in the latest dialog (popup, sheet), or "" when there is none. */
    public static String dialogText(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog may already be dismissed; awaitPopup checks isShowing, this method
        // does not.
        View view = dialog == null ? null : dialog.findViewById(id);
        return view instanceof TextView ? ((TextView) view).getText().toString() : "";
    }

    /** Waits for a showing popup whose title or message contains the text; returns it. */
    public static Dialog awaitPopup(String text) throws InterruptedException {
        waitFor(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            return dialog != null && dialog.isShowing()
                    && (dialogText(R.id.tv_popup_title).contains(text) || dialogText(R.id.tv_popup_message).contains(text));
        });
        // Returns the dialog that matched the condition, read again after waitFor.
        return ShadowDialog.getLatestDialog();
    }

    /** Presses the popup's OK. */
    public static void tapPopupOk(Dialog popup) {
        popup.findViewById(R.id.btn_popup_ok).performClick();
        idle();
    }

    /** Whether the app's loading dialog is showing. */
    public static boolean loaderShowing() {
        Dialog loader = AppUtils.getInstance().loadingDialog;
        return loader != null && loader.isShowing();
    }

    /** The list row with a text view containing the text, or null. */
    public static View rowWithText(RecyclerView list, String text) {
        // Only rows the RecyclerView currently has attached are searched, so items scrolled off
        // screen are not found.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (containsText(list.getChildAt(i), text)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** Taps the list row with a text view containing the text. */
    public static void tapRow(RecyclerView list, String text) {
        View row = rowWithText(list, text);
        assertTrue("no row " + text, row != null);
        row.performClick();
        idle();
    }

    private static boolean containsText(View view, String text) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString().contains(text);
        }
        // The instanceof check in the loop condition means a plain leaf view checks no children
        // and returns false.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (containsText(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    public static void idle() {
        // Runs every task already due on the paused main looper; tasks posted for later wait.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds; background work (network) goes on meanwhile. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Gives up after 30 seconds.
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Sleeping, not just idling, lets network threads finish and post their results to the
            // main looper.
            Thread.sleep(20);
        }
    }
}
