/*
 * Runs multi-step TSP exchanges on one background thread and reports back on the main thread.
 * listKeys chains three calls to TspInteractionManager: GetToken, CL registration using the token
 * that call stored, then ListKeys. It then updates the UI unless it is only refreshing. The
 * transaction fetches call getTransaction and post the result to a ResultCallback. Work reaches
 * the UI only through mainHandler, and the background work uses the application context that
 * TspInteractionManager holds.
 */
package org.elnenor.token.network;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.network.model.CredItem;
import app.network.model.DeviceInfo;
import app.network.model.ProfileHolder;
import app.network.model.TransactionBundle;
import app.network.request.OperationCodes;

import org.elnenor.token.R;
import org.elnenor.token.onboarding.AlertDialogHelper;
import org.elnenor.token.onboarding.SetupAppPinFragment;
import org.elnenor.token.utils.AppLogger;
import org.elnenor.token.utils.AppUtils;
import org.elnenor.token.utils.CLUtilities;
import org.elnenor.token.utils.DeviceInfoHelper;
import org.elnenor.token.utils.SecureStorage;

/**
 * Network exchanges that run on a background thread and answer on the main thread.
 */
public class TokenNetworkManager {

    /**
     * Lazily created shared instance; getInstance is synchronized so two threads cannot create two
     * of them.
     */
    private static TokenNetworkManager instance;

    /**
     * A single worker thread runs tasks one at a time, in the order they were submitted, so a
     * listKeys chain and a fetch never overlap.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Bound to the main looper, so posted callbacks and UI steps run on the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private TokenNetworkManager() {
    }

    public static synchronized TokenNetworkManager getInstance() {
        if (instance == null) {
            instance = new TokenNetworkManager();
        }
        return instance;
    }

    /**
     * Sets up the CL's keys after a new challenge: sends the challenge credential in a GetToken
     * request (the answer's token is stored as PF_CL_TOKEN), registers the app with the CL using
     * that token, then fetches the key list (stored as PF_LIST_KEY_KEY). With refreshOnly false
     * (onboarding) it then, on the main thread, closes the loader and opens the app PIN set-up
     * screen, or shows the verification-failed alert. With refreshOnly true nothing is shown.
     */
    public void listKeys(final Context context, final boolean refreshOnly) {
        // Registers the context first, so the manager can resolve the server address and store
        // PF_CL_TOKEN and PF_LIST_KEY_KEY during the chain. The original context is kept for the
        // UI steps.
        TspInteractionManager.setContext(context);
        final Context appContext = TspInteractionManager.getContext();
        executor.execute(() -> {
            // Becomes true only if GetToken, registerApp and ListKeys all succeed; any failure or
            // exception leaves it false.
            boolean done = false;
            try {
                SecureStorage storage = SecureStorage.getInstance(appContext);
                String mobile = storage.getEncryptedString("PHONE_NUMBER", "");
                String walletAddress = storage.getEncryptedString("USER_WALLET_ADDRESS", "");
                TspInteractionManager manager = TspInteractionManager.getInstance();

                List<CredItem> challenge = CLUtilities.getInstance().buildChallengeBlocks(appContext);
                // A successful GetToken call makes TspInteractionManager.listKeys store
                // PF_CL_TOKEN, which the registerApp call below then reads back. The order of
                // these two steps matters.
                ProfileHolder token = manager.listKeys(appContext, AppUtils.getInstance().generateTransactionId(), challenge, mobile,
                        OperationCodes.getToken, walletAddress);
                if (token.isEnabled()) {
                    DeviceInfo deviceInfo = DeviceInfoHelper.getInstance().getDeviceInfo();
                    boolean registered = CLUtilities.getInstance().registerApp(mobile, deviceInfo.getDeviceId(),
                            storage.getEncryptedString("PF_CL_TOKEN", ""), CLUtilities.getInstance().getTimestamp());
                    AppLogger.getInstance().log("ListKeys registerApp", String.valueOf(registered));
                    if (registered) {
                        // Sends an empty credential list. On success this call stores the raw
                        // ListKeys answer as PF_LIST_KEY_KEY.
                        ProfileHolder keys = manager.listKeys(appContext, AppUtils.getInstance().generateTransactionId(), new ArrayList<CredItem>(),
                                mobile, OperationCodes.listKeys, walletAddress);
                        done = keys.isEnabled();
                    }
                } else {
                    AppLogger.getInstance().log("ListKeys GetToken failed", token.getTitle() + " " + token.getDescription());
                }
            } catch (Exception e) {
                AppLogger.getInstance().logError(e);
            }
            // Copied into a final variable so the posted lambda can read it.
            final boolean success = done;
            if (!refreshOnly) {
                mainHandler.post(() -> {
                    // The loader is closed on both outcomes, before navigating or showing the
                    // alert.
                    AppUtils.getInstance().dismissLoader(context);
                    if (success) {
                        AppUtils.getInstance().navigateToFragment(context, SetupAppPinFragment.newInstance(), "SET_APP_PIN_FRAGMENT",
                                R.id.fl_main_activity, false, true);
                    } else {
                        new AlertDialogHelper().showAlert(context, context.getString(R.string.title_alert_sim_verification_failed),
                                context.getString(R.string.message_generic_error));
                    }
                });
            }
        });
    }

    /**
     * Fetches one transaction (GetTxn) of this wallet and gives it to the callback on the main
     * thread.
     */
    public void fetchWalletDetails(Context context, String txnId, ResultCallback<TransactionBundle> callback) {
        // Uses the same code path as fetchTransactionStatus.
        fetchTransaction(context, txnId, callback);
    }

    /**
     * The same fetch as fetchWalletDetails, used by the unload status screen.
     */
    public void fetchTransactionStatus(Context context, String txnId, ResultCallback<TransactionBundle> callback) {
        fetchTransaction(context, txnId, callback);
    }

    private void fetchTransaction(Context context, final String txnId, final ResultCallback<TransactionBundle> callback) {
        TspInteractionManager.setContext(context);
        final Context appContext = TspInteractionManager.getContext();
        executor.execute(() -> {
            // Stays null only if an exception is thrown, because getTransaction itself always
            // returns a result object.
            TransactionBundle bundle = null;
            try {
                SecureStorage storage = SecureStorage.getInstance(appContext);
                bundle = TspInteractionManager.getInstance().getTransaction(AppUtils.getInstance().generateTransactionId(),
                        DeviceInfoHelper.getInstance().getDeviceInfo(), storage.getEncryptedString("USER_VPA", ""),
                        storage.getEncryptedString("USER_WALLET_ADDRESS", ""), txnId);
            } catch (Exception e) {
                AppLogger.getInstance().logError(e);
            }
            final TransactionBundle result = bundle;
            // With a null callback the fetch still runs, but nothing is posted.
            if (callback != null) {
                mainHandler.post(() -> callback.onResult(result));
            }
        });
    }
}
