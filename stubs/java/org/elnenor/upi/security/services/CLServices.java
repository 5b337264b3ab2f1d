/*
 * STAND-IN for the UPI common-library (CL) service client, an external library that is not
 * available here. It is a small working replacement with the members the app calls; it runs
 * inside the app process and does no real cryptography.
 *
 * - initService "connects" at once and calls the notifier's serviceConnected; a second start
 *   throws Exception("Service already initiated"), as SplashFragment expects. reset() forgets the
 *   connection (for runs that start the app again in the same process).
 * - The device's binding state (challenge, app registration, vault onboarding per wallet address,
 *   token state per wallet address) is kept in the plain SharedPreferences file
 *   "cl_services_stand_in" instead of the library's secure vault.
 * - getCredential shows a plain entry dialog (CredentialEntryDialog) for the PIN and card
 *   credentials the Controls JSON asks for, and answers through the CLRemoteResultReceiver with a
 *   Bundle holding "credBlocks", a HashMap<String,String> in the shape CLUtilities.getCredentials
 *   reads: one entry per credential, value {"<subType>":"<{type, subType, data}>"} where data is the
 *   JSON text {"code","ki","encryptedBase64String"}. Typed text goes into encryptedBase64String as
 *   Base64 (team decision); DEVICE/IDENTITY carries the current challenge; ARQC/SIGNATURE carries the
 *   Base64 of the Salt JSON. Cancel answers "error" = "USER_ABORTED".
 * - registerState stores the token payload (Base64 of UTF-8 JSON {"activeTokens":[...]}, optional
 *   "kycStatus"), getBalance answers {"activeTokens":[...]} from it, isBound answers JSON with
 *   "bound" and, once a payload has carried one, "kycStatus".
 */
package org.elnenor.upi.security.services;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CLServices {

    /** Value of "error" in the result Bundle when the user cancels the entry dialog. */
    public static final String ERROR_USER_ABORTED = "USER_ABORTED";
    /** Value of "error" when no screen is there to show the entry dialog on. */
    public static final String ERROR_NO_SCREEN = "NO_SCREEN";

    /** Tag of the entry field for a credential sub type, e.g. "cl_input_TPIN". */
    public static final String TAG_INPUT_PREFIX = "cl_input_";
    /** Suffix of the tag of the repeat field of a new PIN, e.g. "cl_input_NTPIN_CONFIRM". */
    public static final String TAG_CONFIRM_SUFFIX = "_CONFIRM";
    public static final String TAG_OK = "cl_ok";
    public static final String TAG_CANCEL = "cl_cancel";

    private static final String PREFS_NAME = "cl_services_stand_in";
    private static final String KEY_CHALLENGE = "challenge";
    private static final String KEY_VAULT_DEVICE = "vault_device_";
    private static final String KEY_VAULT_MOBILE = "vault_mobile_";
    private static final String KEY_STATE = "state_";
    private static final String KEY_KYC = "kyc_";
    private static final String EMPTY_STATE = "{\"activeTokens\":[]}";
    private static final Pattern KEY_INDEX = Pattern.compile("\\bki\\s*=\\s*\"([^\"]+)\"");

    private static CLServices instance;
    private static ServiceConnectionStatusNotifier connectedNotifier;

    private final Application application;
    private final SharedPreferences prefs;
    private final SecureRandom random = new SecureRandom();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private WeakReference<Activity> currentActivity = new WeakReference<>(null);

    private final Application.ActivityLifecycleCallbacks activityTracker = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            currentActivity = new WeakReference<>(activity);
        }

        @Override
        public void onActivityStarted(Activity activity) {
            currentActivity = new WeakReference<>(activity);
        }

        @Override
        public void onActivityResumed(Activity activity) {
            currentActivity = new WeakReference<>(activity);
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            if (currentActivity.get() == activity) {
                currentActivity = new WeakReference<>(null);
            }
        }
    };

    private CLServices(Context context) {
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.application = appContext instanceof Application ? (Application) appContext : null;
        this.prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (context instanceof Activity) {
            currentActivity = new WeakReference<>((Activity) context);
        }
        if (application != null) {
            application.registerActivityLifecycleCallbacks(activityTracker);
        }
    }

    /**
     * Connects to the CL service and reports it to the notifier before returning. Throws
     * Exception("Service already initiated") when the service was started before.
     */
    public static synchronized void initService(Context context, ServiceConnectionStatusNotifier notifier, String appName) throws Exception {
        if (instance != null) {
            throw new Exception("Service already initiated");
        }
        if (context == null) {
            throw new Exception("Context is required");
        }
        CLServices services = new CLServices(context);
        instance = services;
        connectedNotifier = notifier;
        if (notifier != null) {
            notifier.serviceConnected(services);
        }
    }

    /** Disconnects: the notifier hears serviceDisconnected and the next initService starts afresh. */
    public static synchronized void reset() {
        CLServices old = instance;
        ServiceConnectionStatusNotifier notifier = connectedNotifier;
        instance = null;
        connectedNotifier = null;
        if (old != null && old.application != null) {
            old.application.unregisterActivityLifecycleCallbacks(old.activityTracker);
        }
        if (notifier != null) {
            notifier.serviceDisconnected();
        }
    }

    /**
     * "initial" hands out a new challenge; "rotate" replaces the current one and answers null when
     * there is none yet. Other types answer null.
     */
    public String getChallenge(String type, String id) {
        String current = prefs.getString(KEY_CHALLENGE, null);
        if ("rotate".equalsIgnoreCase(type)) {
            if (current == null) {
                return null;
            }
        } else if (!"initial".equalsIgnoreCase(type)) {
            return null;
        }
        String challenge = randomBase64(32);
        prefs.edit().putString(KEY_CHALLENGE, challenge).commit();
        return challenge;
    }

    /** Accepts an app registration that names a mobile number and device; the signature is not checked. */
    public boolean registerApp(String mobile, String deviceId, String timestamp, String signature, String nonce) {
        if (TextUtils.isEmpty(mobile) || TextUtils.isEmpty(deviceId) || TextUtils.isEmpty(signature)
                || TextUtils.isEmpty(nonce)) {
            return false;
        }
        return true;
    }

    /** Opens the vault of a wallet on this device; needs the wallet key payload from the server. */
    public boolean registerVaultOnboarding(String mobile, String deviceId, String walletAddress, String xmlPayload) {
        if (TextUtils.isEmpty(mobile) || TextUtils.isEmpty(deviceId) || TextUtils.isEmpty(walletAddress)
                || TextUtils.isEmpty(xmlPayload)) {
            return false;
        }
        return prefs.edit()
                .putString(KEY_VAULT_DEVICE + walletAddress, deviceId)
                .putString(KEY_VAULT_MOBILE + walletAddress, mobile)
                .commit();
    }

    /** JSON {"bound":..,"mobile":..,"walletAddress":..} plus "kycStatus" once a payload carried one. */
    public String isBound(String mobile, String deviceId, String walletAddress) {
        JSONObject result = new JSONObject();
        try {
            String vaultDevice = walletAddress == null ? null : prefs.getString(KEY_VAULT_DEVICE + walletAddress, null);
            String vaultMobile = walletAddress == null ? null : prefs.getString(KEY_VAULT_MOBILE + walletAddress, null);
            boolean bound = vaultDevice != null && vaultDevice.equals(deviceId)
                    && vaultMobile != null && vaultMobile.equals(mobile);
            result.put("bound", bound);
            result.put("mobile", mobile == null ? "" : mobile);
            result.put("walletAddress", walletAddress == null ? "" : walletAddress);
            String kycStatus = walletAddress == null ? null : prefs.getString(KEY_KYC + walletAddress, null);
            if (!TextUtils.isEmpty(kycStatus)) {
                result.put("kycStatus", kycStatus);
            }
        } catch (JSONException ignored) {
            // put only fails for non-finite numbers
        }
        return result.toString();
    }

    /**
     * Stores the wallet's token state. payload is Base64 of UTF-8 JSON {"activeTokens":[{"denomination",
     * "serialNumber"}, ...]} listing every token the wallet holds; false when it cannot be read.
     */
    public boolean registerState(String mobile, String deviceId, String walletAddress, String payload) {
        if (TextUtils.isEmpty(walletAddress) || TextUtils.isEmpty(payload)) {
            return false;
        }
        try {
            String json = new String(Base64.decode(payload, Base64.DEFAULT), StandardCharsets.UTF_8);
            JSONObject state = new JSONObject(json);
            JSONArray tokens = state.getJSONArray("activeTokens");
            for (int i = 0; i < tokens.length(); i++) {
                JSONObject token = tokens.getJSONObject(i);
                token.getString("denomination");
                token.getString("serialNumber");
            }
            JSONObject stored = new JSONObject();
            stored.put("activeTokens", tokens);
            SharedPreferences.Editor editor = prefs.edit().putString(KEY_STATE + walletAddress, stored.toString());
            String kycStatus = state.optString("kycStatus", "");
            if (!TextUtils.isEmpty(kycStatus)) {
                editor.putString(KEY_KYC + walletAddress, kycStatus);
            }
            return editor.commit();
        } catch (IllegalArgumentException | JSONException e) {
            return false;
        }
    }

    /** The stored token state of the wallet, {"activeTokens":[]} before any registerState. */
    public String getBalance(String mobile, String deviceId, String walletAddress) {
        if (walletAddress == null) {
            return EMPTY_STATE;
        }
        return prefs.getString(KEY_STATE + walletAddress, EMPTY_STATE);
    }

    /**
     * Captures the credentials the Controls JSON lists and answers through the receiver (see the
     * top of this file). A PIN or card credential opens the entry dialog on the current screen;
     * without one the answer is sent at once.
     */
    public void getCredential(String keyCode, String xmlPayload, String controls, String configuration,
                              final String salt, String payInfo, String trust, String language,
                              final CLRemoteResultReceiver receiver) {
        final List<Credential> requested = parseControls(controls);
        final String code = TextUtils.isEmpty(keyCode) ? "NPCI" : keyCode;
        final String keyIndex = keyIndex(xmlPayload);
        final List<Credential> typed = new ArrayList<>();
        for (Credential credential : requested) {
            if (credential.isTyped()) {
                typed.add(credential);
            }
        }
        if (typed.isEmpty()) {
            answer(receiver, buildBlocks(requested, Collections.<String, String>emptyMap(), code, keyIndex, salt));
            return;
        }
        Runnable show = new Runnable() {
            @Override
            public void run() {
                Activity activity = currentActivity.get();
                if (activity == null || activity.isFinishing()) {
                    answerError(receiver, ERROR_NO_SCREEN);
                    return;
                }
                new CredentialEntryDialog(activity, typed, salt, new CredentialEntryDialog.Listener() {
                    @Override
                    public void onEntered(Map<String, String> values) {
                        answer(receiver, buildBlocks(requested, values, code, keyIndex, salt));
                    }

                    @Override
                    public void onCancelled() {
                        answerError(receiver, ERROR_USER_ABORTED);
                    }
                }).show();
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            show.run();
        } else {
            mainHandler.post(show);
        }
    }

    private HashMap<String, String> buildBlocks(List<Credential> requested, Map<String, String> typedValues,
                                                String code, String keyIndex, String salt) {
        HashMap<String, String> blocks = new HashMap<>();
        for (Credential credential : requested) {
            String value;
            if (credential.isTyped()) {
                value = base64(typedValues.get(credential.subType));
            } else if ("DEVICE".equalsIgnoreCase(credential.type)) {
                value = prefs.getString(KEY_CHALLENGE, "");
            } else {
                // ARQC/SIGNATURE and anything else: the Salt the app handed over, as signed content
                value = base64(salt);
            }
            try {
                JSONObject data = new JSONObject();
                data.put("code", code);
                data.put("ki", keyIndex);
                data.put("encryptedBase64String", value);
                JSONObject block = new JSONObject();
                block.put("type", credential.type);
                block.put("subType", credential.subType);
                block.put("data", data.toString());
                JSONObject wrapper = new JSONObject();
                wrapper.put(credential.subType, block.toString());
                blocks.put(credential.subType, wrapper.toString());
            } catch (JSONException ignored) {
                // only strings are put
            }
        }
        return blocks;
    }

    private static void answer(CLRemoteResultReceiver receiver, HashMap<String, String> blocks) {
        Bundle result = new Bundle();
        result.putSerializable("credBlocks", blocks);
        receiver.send(Activity.RESULT_OK, result);
    }

    private static void answerError(CLRemoteResultReceiver receiver, String error) {
        Bundle result = new Bundle();
        result.putString("error", error);
        receiver.send(Activity.RESULT_CANCELED, result);
    }

    /** Reads the CredAllowed list: the first JSON array in the Controls object (or the array itself). */
    static List<Credential> parseControls(String controls) {
        List<Credential> result = new ArrayList<>();
        if (TextUtils.isEmpty(controls)) {
            return result;
        }
        try {
            JSONArray list = null;
            String text = controls.trim();
            if (text.startsWith("[")) {
                list = new JSONArray(text);
            } else {
                JSONObject object = new JSONObject(text);
                Iterator<String> keys = object.keys();
                while (keys.hasNext() && list == null) {
                    list = object.optJSONArray(keys.next());
                }
            }
            if (list == null) {
                return result;
            }
            for (int i = 0; i < list.length(); i++) {
                JSONObject item = list.optJSONObject(i);
                if (item == null) {
                    continue;
                }
                String type = field(item, "type");
                String subType = field(item, "subtype");
                if (TextUtils.isEmpty(type) || TextUtils.isEmpty(subType)) {
                    continue;
                }
                result.add(new Credential(type, subType, field(item, "dtype"), field(item, "dlength")));
            }
        } catch (JSONException e) {
            // unreadable controls ask for nothing
        }
        return result;
    }

    private static String field(JSONObject item, String name) {
        Iterator<String> keys = item.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (key.equalsIgnoreCase(name)) {
                return item.optString(key, "");
            }
        }
        return "";
    }

    private static String keyIndex(String xmlPayload) {
        if (xmlPayload != null) {
            Matcher matcher = KEY_INDEX.matcher(xmlPayload);
            if (matcher.find()) {
                return matcher.group(1);
            }
        }
        return new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
    }

    private static String base64(String text) {
        return Base64.encodeToString((text == null ? "" : text).getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    private String randomBase64(int length) {
        byte[] bytes = new byte[length];
        random.nextBytes(bytes);
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    /** One entry of the Controls' CredAllowed list. */
    static final class Credential {
        final String type;
        final String subType;
        final String dType;
        final String dLength;

        Credential(String type, String subType, String dType, String dLength) {
            this.type = type;
            this.subType = subType;
            this.dType = dType;
            this.dLength = dLength;
        }

        /** PIN and card credentials are typed by the user; DEVICE and ARQC are produced here. */
        boolean isTyped() {
            return "PIN".equalsIgnoreCase(type) || "CARD".equalsIgnoreCase(type);
        }

        boolean isNumeric() {
            return "NUM".equalsIgnoreCase(dType);
        }

        /** The exact length asked for, or 0 when none (or an implausible one) is given. */
        int length() {
            try {
                int length = Integer.parseInt(dLength.trim());
                return length > 0 && length <= 16 ? length : 0;
            } catch (RuntimeException e) {
                return 0;
            }
        }
    }
}
