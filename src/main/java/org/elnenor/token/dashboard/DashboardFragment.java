/*
 * Runs the wallet home screen. It binds the views and shows the stored name, wallet address and
 * KYC color. On start it fetches the transaction history, whose rows fill the history list, the
 * notification badge (pending collect requests) and a people grid that is merged into the
 * encrypted PF_PEOPLE_DETAILS entry. A person tap reaches onPersonSelected, since PeopleAdapter
 * gets this fragment as its listener, and verifies that VPA with VpaVerifyTask before opening a
 * pay/request dialog; a history row tap fetches that transaction with TransactionDetailTask and
 * routes it by type to a status screen. Balance-dependent actions first call
 * CLUtilities.syncWallet and then read SessionManager's balance string in their callbacks. The
 * three AsyncTasks and the static accessors share the context field set in onAttach, and scanning
 * runs through permissionLauncher, whose result reaches the permissionCallback set in
 * onViewCreated.
 */
package org.elnenor.token.dashboard;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import app.network.model.DeviceInfo;
import app.network.model.PayeeInfo;
import app.network.model.PayerDetails;
import app.network.model.PaymentDetails;
import app.network.model.Transaction;
import app.network.model.TransactionBundle;
import app.network.model.TransactionRecord;
import app.network.model.VerifiedParty;
import app.network.model.WalletDetails;
import app.network.request.ActionListener;
import app.network.request.ResultCallback;
import app.scanqr.ScanQrFragment;
import app.notification.NotificationAdapter;
import history.TransactionHistoryAdapter;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import o5.PeopleAdapter;
import p5.PeopleData;
import p5.PersonEntry;
import q5.UserWalletFragment;
import analytics.AnalyticsTracker;
import token.fragments.NotificationFragment;

import org.elnenor.token.MainActivity;
import org.elnenor.token.R;
import org.elnenor.token.loadtoken.LoadTokenParentFragment;
import org.elnenor.token.loadtoken.LoadTokenStatusFragment;
import org.elnenor.token.network.NetworkConstants;
import org.elnenor.token.network.TspInteractionManager;
import org.elnenor.token.onboarding.AlertDialogHelper;
import org.elnenor.token.onboarding.BankSelectFragment;
import org.elnenor.token.onboarding.WalletLinkOptionFragment;
import org.elnenor.token.profile.ProfileMenuFragment;
import org.elnenor.token.receiveToken.GenerateQrFragment;
import org.elnenor.token.receiveToken.ReceiveTokenFragment;
import org.elnenor.token.receiveToken.RequestTokenFragment;
import org.elnenor.token.sendtoken.SendTokenFragment;
import org.elnenor.token.sendtoken.SendTokenOptionsFragment;
import org.elnenor.token.sendtoken.SendTokenStatusFragment;
import org.elnenor.token.unloadtoken.UnloadTokenParentFragment;
import org.elnenor.token.unloadtoken.UnloadTokenStatusFragment;
import org.elnenor.token.utils.AppLogger;
import org.elnenor.token.utils.AppUtils;
import org.elnenor.token.utils.CLUtilities;
import org.elnenor.token.utils.DeviceInfoHelper;
import org.elnenor.token.utils.ScreenManager;
import org.elnenor.token.utils.SecureStorage;
import org.elnenor.token.utils.SessionManager;

/**
 * Fragment that displays the user's dashboard.
 */
public class DashboardFragment extends Fragment implements View.OnClickListener, DashboardListener {

    /**
     * Host context stored by onAttach and read by almost every method and inner task, directly or
     * through getHostContext; it is null until the fragment is attached.
     */
    private Context context;
    /**
     * Dashboard heading that shows USER_NAME; set in bindViews and again in refreshUserName.
     * openPayOptions declares a local TextView with the same name that shadows this field inside
     * that method.
     */
    public AppCompatTextView title;
    private DeviceInfo deviceInfo;
    private AppCompatTextView noTransactionText;
    private RecyclerView transactionRecycler;
    private TransactionHistoryAdapter transactionAdapter;
    private ProgressBar progressBar;
    /**
     * Becomes true once more than ten people are loaded or merged, and is then passed to every
     * PeopleAdapter built afterwards; nothing in this class sets it back to false.
     */
    private boolean showAll = false;
    private RecyclerView peopleRecycler;
    private PeopleAdapter peopleAdapter;
    private AppCompatTextView noPeopleText;
    private AppCompatImageView eyeIcon;
    /**
     * Starts true, so the first tap on the eye or balance card runs a wallet sync;
     * onBalanceEyeResult clears it on success and a later tap sets it again without any network
     * call.
     */
    private boolean isBalanceHidden = true;
    /**
     * Receiver of the CAMERA grant result delivered by permissionLauncher; onViewCreated installs
     * onPermissionResult here through setPermissionCallback.
     */
    private ResultCallback permissionCallback;
    private AppCompatTextView balanceText;
    /**
     * Id of the last tapped history row, written by onTransactionClicked; TransactionDetailTask
     * appends it to PF_TOKEN_LOCKED_DETAILS to form the storage key it checks and removes.
     */
    private String selectedTransactionId;
    private AppCompatImageView notificationIcon;
    /**
     * Passed as false to each PeopleAdapter built from stored or merged people, since no code in
     * this class assigns it; onViewMoreToggled has a parameter with the same name that shadows it.
     */
    private boolean hasMore = false;
    /**
     * Full people list, filled only when more than ten people are loaded, so onViewMoreToggled can
     * rebuild either the full grid or the nine-plus-tile grid from it.
     */
    private ArrayList<PersonEntry> allPeople = new ArrayList<>();
    /**
     * VPA-to-name map rebuilt from PAY and RECEIVE rows on every non-empty history load and then
     * merged into the stored people.
     */
    public HashMap<String, String> contacts;
    /**
     * Pending collect requests taken from the last non-empty history load; handed to
     * NotificationFragment when the bell is tapped.
     */
    private TransactionBundle notificationList;
    /**
     * True when notificationList has at least one entry; onClick uses it to choose between
     * NotificationFragment and the no-notification alert.
     */
    private boolean isNotificationAvailable;
    private AppCompatTextView notificationCount;
    // The scanner's mode once CAMERA is granted: "SEND" from the scan button, "REQUEST" from the Scan tile.
    private String scanMode = "SEND";

    /**
     * Fetches the details of a selected transaction and opens its status screen.
     */
    public final class TransactionDetailTask extends AsyncTask<Void, Void, TransactionBundle> {
        private final String transactionId;

        public TransactionDetailTask(String transactionId) {
            this.transactionId = transactionId;
        }

        /**
         * A field initializer, so the manager is fetched when the task object is constructed on
         * the calling thread, before execute hands doInBackground to a background thread.
         */
        private final TspInteractionManager manager =
                TspInteractionManager.getInstance(
                        NetworkConstants.deviceId, NetworkConstants.emptyValue);

        @Override
        public TransactionBundle doInBackground(Void... voids) {
            // Each call builds a new request id from generateRandomString(16).
            String requestId = AppUtils.getInstance().generateRandomString(16);
            // Asks for the single transactionId with the stored USER_VPA and USER_WALLET_ADDRESS,
            // each read with an empty-string default; the bundle returned is delivered to
            // onPostExecute on the main thread.
            return manager.getTransaction(
                    requestId,
                    DeviceInfoHelper.getInstance().getDeviceInfo(),
                    SecureStorage.getInstance(context).getEncryptedString("USER_VPA", ""),
                    SecureStorage.getInstance(context)
                            .getEncryptedString("USER_WALLET_ADDRESS", ""),
                    transactionId);
        }

        @Override
        public void onPostExecute(TransactionBundle bundle) {
            // The loader shown by onPreExecute is dismissed before any branching, so every outcome
            // below, including a type that opens nothing, leaves no loader on screen.
            AppUtils.getInstance().dismissLoader(context);
            // Only the first transaction in the bundle is ever read. Success needs an active
            // bundle with at least one entry, the first with a non-empty type.
            if (bundle != null && bundle.isActive() && !bundle.getTransactions().isEmpty() &&
                    bundle.getTransactions().get(0).getTxnType() != null && !bundle.getTransactions().get(0).getTxnType().isEmpty()) {
                // A successful fetch clears any stored locked-details entry for selectedTransactionId
                // before navigating, so a later failure for the same transaction falls back to the
                // generic alert.
                if (SecureStorage.getInstance(context).hasEncryptedKey("PF_TOKEN_LOCKED_DETAILS" + selectedTransactionId )) {
                    SecureStorage.getInstance(context).removeEncrypted("PF_TOKEN_LOCKED_DETAILS" + selectedTransactionId );
                }
                // Types are matched case-insensitively against six values. Any other type
                // opens nothing: the loader has already been dismissed and the locked-details
                // entry already removed.
                if (bundle.getTransactions().get(0).getTxnType().equalsIgnoreCase("CREDIT")) {
                    // CREDIT rows go to LoadTokenStatusFragment in a new Transaction with status,
                    // time, amount and id; the payment mode and UPI reference are copied into the
                    // code and note fields only when non-null, otherwise those fields keep the new
                    // object's defaults.
                    Transaction transaction = new Transaction();
                    transaction.setTxnStatus(bundle.getTransactions().get(0).getTxnStatus());
                    transaction.setTxnTime(bundle.getTransactions().get(0).getTxnTime());
                    transaction.setTxnAmount(bundle.getTransactions().get(0).getTxnAmount());
                    transaction.setTxnId(bundle.getTransactions().get(0).getTxnId());
                    if (bundle.getTransactions().get(0).getPaymentMode() != null) {
                        transaction.setTxnCode(bundle.getTransactions().get(0).getPaymentMode());
                    }
                    if (bundle.getTransactions().get(0).getUpiRefId() != null) {
                        transaction.setTxnNote(bundle.getTransactions().get(0).getUpiRefId());
                    }
                    // The status screen also gets the bundle's title, summary and contact and the
                    // FROM_DASHBOARD_TRANSACTION_HISTORY source tag; like every screen opened
                    // here, it is placed in fl_main_activity.
                    AppUtils.getInstance().navigateToFragment(context,
                            LoadTokenStatusFragment.newInstance(transaction,
                                    bundle.getTitle(),
                            bundle.getSummary(),
                                    "FROM_DASHBOARD_TRANSACTION_HISTORY",
                                    bundle.getContact()),
                            "LOAD_TOKEN_STATUS_FRAGMENT",
                            R.id.fl_main_activity,
                            true,
                            true);

                } else if (bundle.getTransactions().get(0).getTxnType().equalsIgnoreCase("PAY")) {
                    // PAY rows also carry both wallet addresses, both names and the payee VPA,
                    // because SendTokenStatusFragment shows the counterparty of an outgoing
                    // payment.
                    Transaction transaction = new Transaction();
                    transaction.setTxnStatus(bundle.getTransactions().get(0).getTxnStatus());
                    transaction.setTxnTime(bundle.getTransactions().get(0).getTxnTime());
                    transaction.setTxnAmount(bundle.getTransactions().get(0).getTxnAmount());
                    transaction.setTxnId(bundle.getTransactions().get(0).getTxnId());
                    transaction.setToWalletAddress(bundle.getTransactions().get(0).getToWalletAddress());
                    transaction.setToName(bundle.getTransactions().get(0).getToName());
                    transaction.setFromWalletAddress(bundle.getTransactions().get(0).getFromWalletAddress());
                    transaction.setFromName(bundle.getTransactions().get(0).getFromName());
                    transaction.setPayeeVpa(bundle.getTransactions().get(0).getPayeeVpa());
                    // The amount string is parsed again for the fragment's numeric argument, so
                    // getTxnAmount must hold a number: Double.parseDouble throws
                    // NumberFormatException for other text and NullPointerException for null, here
                    // on the main thread.
                    AppUtils.getInstance().navigateToFragment(context,
                            SendTokenStatusFragment.newInstance(null,
                                    Double.parseDouble(bundle.getTransactions().get(0).getTxnAmount()),
                                    transaction,
                                    bundle.getTitle(),
                                    "FROM_DASHBOARD_TRANSACTION_HISTORY",
                                    false, bundle.getSummary(),
                                    null),
                            "SEND_TOKEN_STATUS_FRAGMENT",
                            R.id.fl_main_activity,
                            true,
                            true);
                } else if (bundle.getTransactions().get(0).getTxnType().equalsIgnoreCase("RECEIVE")) {
                    // RECEIVE rows copy addresses and names but no VPA, and open
                    // RequestTokenFragment with the parsed amount, the summary and the title, in
                    // that argument order.
                    Transaction transaction = new Transaction();
                    transaction.setTxnStatus(bundle.getTransactions().get(0).getTxnStatus());
                    transaction.setTxnTime(bundle.getTransactions().get(0).getTxnTime());
                    transaction.setTxnAmount(bundle.getTransactions().get(0).getTxnAmount());
                    transaction.setTxnId(bundle.getTransactions().get(0).getTxnId());
                    transaction.setToWalletAddress(bundle.getTransactions().get(0).getToWalletAddress());
                    transaction.setToName(bundle.getTransactions().get(0).getToName());
                    transaction.setFromWalletAddress(bundle.getTransactions().get(0).getFromWalletAddress());
                    transaction.setFromName(bundle.getTransactions().get(0).getFromName());

                    AppUtils.getInstance().navigateToFragment(context,
                            RequestTokenFragment.newInstance(Double.parseDouble(bundle.getTransactions().get(0).getTxnAmount()), transaction,
                             "FROM_DASHBOARD_TRANSACTION_HISTORY", bundle.getSummary(),bundle.getTitle()),
                            "REQUEST_TOKEN_STATUS_FRAGMENT",
                            R.id.fl_main_activity,
                            true, true);
                } else if (bundle.getTransactions().get(0).getTxnType().equalsIgnoreCase("DEBIT")) {
                    // DEBIT rows pass only status, time, amount and id to
                    // UnloadTokenStatusFragment, plus the same title, summary, source tag and
                    // contact as the CREDIT branch.
                    Transaction transaction = new Transaction();
                    transaction.setTxnStatus(bundle.getTransactions().get(0).getTxnStatus());
                    transaction.setTxnTime(bundle.getTransactions().get(0).getTxnTime());
                    transaction.setTxnAmount(bundle.getTransactions().get(0).getTxnAmount());
                    transaction.setTxnId(bundle.getTransactions().get(0).getTxnId());
                    AppUtils.getInstance().navigateToFragment(context,
                            UnloadTokenStatusFragment.newInstance(transaction,
                                    bundle.getTitle(),
                                    bundle.getSummary(),
                                    "FROM_DASHBOARD_TRANSACTION_HISTORY",
                                    bundle.getContact()),
                            "UN_LOAD_TOKEN_STATUS_FRAGMENT",
                            R.id.fl_main_activity,
                            true,
                            true);
                } else if (bundle.getTransactions().get(0).getTxnType().equalsIgnoreCase("PAY_COLLECT")) {
                    // PAY_COLLECT rows fill the payer side (from address, payer VPA, from name) of
                    // a Transaction and pass it as ReceiveTokenFragment's first argument with null
                    // as the second.
                    Transaction transaction = new Transaction();
                    transaction.setTxnStatus(bundle.getTransactions().get(0).getTxnStatus());
                    transaction.setTxnTime(bundle.getTransactions().get(0).getTxnTime());
                    transaction.setTxnAmount(bundle.getTransactions().get(0).getTxnAmount());
                    transaction.setTxnId(bundle.getTransactions().get(0).getTxnId());
                    transaction.setFromWalletAddress(bundle.getTransactions().get(0).getFromWalletAddress());
                    transaction.setPayerVpa(bundle.getTransactions().get(0).getPayerVpa());
                    transaction.setFromName(bundle.getTransactions().get(0).getFromName());
                    AppUtils.getInstance().navigateToFragment(getHostContext(DashboardFragment.this),
                            ReceiveTokenFragment.newInstance(transaction, null),
                            "SEND_TOKEN_USER_DETAILS_FRAGMENT",
                            R.id.fl_main_activity,
                            true, true);
                } else if (bundle.getTransactions().get(0).getTxnType().equalsIgnoreCase("RECEIVE_COLLECT")) {
                    // RECEIVE_COLLECT rows fill the payee side of a TransactionRecord instead and
                    // pass it as the second argument with null first, so exactly one of the two
                    // arguments is non-null; both collect types use the
                    // SEND_TOKEN_USER_DETAILS_FRAGMENT tag.
                    TransactionRecord record = new TransactionRecord();
                    record.setTxnStatus(bundle.getTransactions().get(0).getTxnStatus());
                    record.setTxnTime(bundle.getTransactions().get(0).getTxnTime());
                    record.setTxnAmount(bundle.getTransactions().get(0).getTxnAmount());
                    record.setTxnId(bundle.getTransactions().get(0).getTxnId());
                    record.setToWalletAddress(bundle.getTransactions().get(0).getToWalletAddress());
                    record.setPayeeVpa(bundle.getTransactions().get(0).getPayeeVpa());
                    record.setToName(bundle.getTransactions().get(0).getToName());
                    AppUtils.getInstance().navigateToFragment(getHostContext(DashboardFragment.this),
                            ReceiveTokenFragment.newInstance(null, record),
                            "SEND_TOKEN_USER_DETAILS_FRAGMENT",
                            R.id.fl_main_activity,
                            true, true);
                }
            } else {
                // On failure, a stored locked-details JSON for selectedTransactionId that also has
                // selectedTransactionId as a key switches the alert to the token-locked message. Any
                // other stored JSON gets the generic failure alert.
                if (SecureStorage.getInstance(context).hasEncryptedKey("PF_TOKEN_LOCKED_DETAILS" + selectedTransactionId )) {
                    // The stored value is parsed by Gson into a string-keyed map; only whether
                    // selectedTransactionId appears as a key decides between the token-locked and
                    // the generic message.
                    String detailsJson = SecureStorage.getInstance(context)
                            .getEncryptedString("PF_TOKEN_LOCKED_DETAILS" + selectedTransactionId , "");
                    Gson gson = new Gson();
                    Type type = new TypeToken<HashMap<String, Object>>() {}.getType();
                    Map<String, Object> lockedMap = gson.fromJson(detailsJson, type);
                    if (lockedMap.containsKey(selectedTransactionId)) {
                        lockedMap.get(selectedTransactionId);
                        AlertDialogHelper dialogHelper = new AlertDialogHelper();
                        dialogHelper.showAlert(getHostContext(DashboardFragment.this), getHostContext(DashboardFragment.this).getResources().getString(R.string.text_alert),
                                getHostContext(DashboardFragment.this).getResources().getString(R.string.text_token_locked_user_info));

                    } else {
                        AlertDialogHelper dialogHelper = new AlertDialogHelper();
                        dialogHelper.showAlert(getHostContext(DashboardFragment.this), getHostContext(DashboardFragment.this).getResources().getString(R.string.text_alert),
                                getHostContext(DashboardFragment.this).getResources().getString(R.string.alert_failed_transaction_details));
                    }
                } else {
                    // With no locked-details entry, the generic alert shows and the failure is
                    // logged with the bundle's title as error code and its subtitle as message,
                    // both printed as null when the bundle itself is null; only this branch logs.
                    AlertDialogHelper dialogHelper = new AlertDialogHelper();
                    dialogHelper.showAlert(getHostContext(DashboardFragment.this), getHostContext(DashboardFragment.this).getResources().getString(R.string.text_alert),
                            getHostContext(DashboardFragment.this).getResources().getString(R.string.alert_failed_transaction_details));
                    AppLogger.getInstance()
                            .logError("ContentValues", "Fetched Transaction History Failed - Error code : "
                                    + (bundle != null ? bundle.getTitle() : null) + ".Error message : "
                                    + (bundle != null ? bundle.getSubtitle() : null));
                }
            }
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // The please-wait loader stays up during the background fetch until onPostExecute
            // dismisses it.
            AppUtils.getInstance().showLoader(getHostContext(DashboardFragment.this), getHostContext(DashboardFragment.this).getString(R.string.text_please_wait));
        }
    }

    /**
     * The TransactionHistoryTask class is responsible for fetching the user's transaction history
     * from the server.
     */
    public final class TransactionHistoryTask extends AsyncTask<Void, Void, TransactionBundle> {

        /**
         * As in TransactionDetailTask, the manager is obtained when the task is constructed, not
         * inside doInBackground.
         */
        private TspInteractionManager manager =
                TspInteractionManager.getInstance(
                        NetworkConstants.deviceId, NetworkConstants.emptyValue);

        @Override
        public TransactionBundle doInBackground(Void... voids) {
            // The request id is the literal 001 followed by generateRandomString(32).
            String uuid = "001"
                    + AppUtils.getInstance().generateRandomString(32);
            // Uses the deviceInfo field and the stored VPA and wallet address, each read with an
            // empty-string default.
            return manager.getAllTransactions(
                    uuid,
                    getDeviceInfo(DashboardFragment.this),
                    SecureStorage.getInstance(getHostContext(DashboardFragment.this)).getEncryptedString("USER_VPA", ""),
                    SecureStorage.getInstance(getHostContext(DashboardFragment.this)).getEncryptedString("USER_WALLET_ADDRESS", ""));
        }

        @Override
        public void onPostExecute(TransactionBundle bundle) {
            if (bundle != null && bundle.isActive()) {
                // An active bundle with a null or empty list is not treated as an error: the
                // spinner hides and the no-transactions text shows, while the people grid, the
                // notification badge and notificationList keep their earlier state.
                if (bundle.getTransactions() == null || bundle.getTransactions().size() <= 0) {
                    getProgressBar(DashboardFragment.this).setVisibility(View.GONE);
                    getNoTransactionText(DashboardFragment.this)
                            .setVisibility(View.VISIBLE);
                    getNoTransactionText(DashboardFragment.this)
                            .setText(getHostContext(DashboardFragment.this)
                                    .getResources()
                                    .getString(R.string.text_no_transaction_displayed));

                } else {
                    // onTransactionsLoaded runs before the history list is shown, so the people
                    // grid is rebuilt from the same rows first.
                    onTransactionsLoaded(bundle);
                    // The notifications are the pending collect requests to this wallet found in
                    // the same history (the rows NotificationAdapter draws).
                    notificationList = new TransactionBundle();
                    for (TransactionRecord record : bundle.getTransactions()) {
                        if (NotificationAdapter.isPendingRequest(record)) {
                            notificationList.addTransaction(record);
                        }
                    }
                    // Badge example: three pending requests among twenty rows set the count text
                    // to 3 and make it visible; none hides the badge and makes the bell show the
                    // no-notification alert.
                    isNotificationAvailable = !notificationList.getTransactions().isEmpty();
                    notificationCount.setText(String.valueOf(notificationList.getTransactions().size()));
                    notificationCount.setVisibility(isNotificationAvailable ? View.VISIBLE : View.GONE);

                    getNoTransactionText(DashboardFragment.this)
                            .setVisibility(View.GONE);
                    getProgressBar(DashboardFragment.this).setVisibility(View.GONE);
                    getTransactionRecycler(DashboardFragment.this).setVisibility(View.VISIBLE);
                    // The adapter receives the rows through AppUtils.reverseList and is fully
                    // redrawn with notifyDataSetChanged rather than per-item updates.
                    getTransactionAdapter(DashboardFragment.this).setItems(AppUtils
                            .reverseList(bundle.getTransactions()));
                    getTransactionAdapter(DashboardFragment.this).notifyDataSetChanged();
                }
            } else {
                // A null or inactive bundle shows the load-failure text; onClick reruns this fetch
                // when that text is tapped.
                showTransactionError(DashboardFragment.this);
                AppLogger.getInstance()
                        .logError(
                                "ContentValues",
                                "Fetched Transaction History Failed - Error code : "
                                        + (bundle != null ? bundle.getTitle() : null)
                                        + ".Error message : "
                                        + (bundle != null ? bundle.getSubtitle() : null));
            }
        }

        @Override
        public void onPreExecute() {
            // Unlike the other two tasks, no loader dialog is shown for the history fetch.
            super.onPreExecute();
        }
    }

    /**
     * Checks a tapped person's VPA through validateAddPayee and, on success, opens the pay/request
     * dialog for that payee; onPersonSelected starts it only when the network is up and the VPA is
     * non-empty.
     */
    public final class VpaVerifyTask extends AsyncTask<Void, Void, PaymentDetails> {
        private final String vpa;

        public VpaVerifyTask(String vpa) {
            this.vpa = vpa;
        }
        private TspInteractionManager manager =
                TspInteractionManager.getInstance(
                        NetworkConstants.deviceId, NetworkConstants.emptyValue);

        @Override
        public PaymentDetails doInBackground(Void... voids) {
            // The request id is the literal 001 followed by generateRandomString(32), and the same
            // value is also set as the wallet id below.
            String uuid =
                    "001"
                            + AppUtils.getInstance().generateRandomString(32);
            // The timestamp is taken once here, before the request parts are built, and is sent as
            // validateAddPayee's last argument.
            String timestamp = CLUtilities.getInstance().getTimestamp();
            // The wallet, verification and payer parts are filled from encrypted storage and fixed
            // literals; the payee address is the only part that comes from the tapped person.
            WalletDetails wallet = new WalletDetails();
            wallet.setCurrency(
                    SecureStorage.getInstance(getHostContext(DashboardFragment.this)).getEncryptedString("PHONE_NUMBER", ""));
            wallet.setWalletId(uuid);
            wallet.setWalletType("ValAdd");
            wallet.setOwnerId("ValAdd");
            wallet.setAccountNumber("");
            wallet.setWalletName("0");
            wallet.setWalletVpa("http://upi");
            wallet.setIfsc("");
            wallet.setBranch("00");
            wallet.setKycStatus(CLUtilities.getInstance().getTspCode());
            wallet.setWalletStatus(CLUtilities.getInstance().getTimestamp());
            wallet.setBankCode("56");

            VerifiedParty verification = new VerifiedParty();
            verification.setType("ACCOUNT");
            verification.setId(
                    SecureStorage.getInstance(getHostContext(DashboardFragment.this))
                            .getEncryptedString("USER_WALLET_ADDRESS", ""));
            verification.setAddress("TRUE");
            verification.setName(SecureStorage.getInstance(getHostContext(DashboardFragment.this)).getEncryptedString("USER_NAME", ""));

            PayerDetails payer = new PayerDetails();
            payer.setDeviceInfo(DeviceInfoHelper.getInstance().getDeviceInfo());
            payer.setVpa(
                    SecureStorage.getInstance(getContext()).getEncryptedString("USER_VPA", ""));
            payer.setName(SecureStorage.getInstance(getHostContext(DashboardFragment.this)).getEncryptedString("USER_NAME", ""));
            payer.setPin("0000");
            payer.setIndex("1");
            payer.setPayerType("PERSON");

            PayeeInfo payee = new PayeeInfo();
            payee.setType("1");
            payee.setAddr(vpa);

            // The response, null included, is delivered to onPostExecute on the main thread.
            return manager.validateAddPayee(
                    uuid,
                    getDeviceInfo(DashboardFragment.this),
                    wallet,
                    verification,
                    payer,
                    payee,
                    timestamp);
        }

        @Override
        public void onPostExecute(PaymentDetails paymentDetails) {
            // The verifying loader is dismissed before any branch, so success and every alert path
            // both end with it closed.
            AppUtils.getInstance().dismissLoader(getHostContext(DashboardFragment.this));
            // A successful response opens the pay dialog for the verified payee. Any other response,
            // including null, shows an alert.
            if (paymentDetails != null && paymentDetails.isSuccess()) {
                openPayOptionsFor(DashboardFragment.this, paymentDetails);
            } else {
                // The response's error code is matched case-insensitively. Three
                // codes show the internal-error message, two show the invalid-VPA message, and
                // anything else shows the generic error.
                if (paymentDetails != null && paymentDetails.getErrorCode() != null && ((paymentDetails.getErrorCode().equalsIgnoreCase("ERRINTERSERVER") ||
                        paymentDetails.getErrorCode().equalsIgnoreCase("ERRCRTDVIC") ||
                        paymentDetails.getErrorCode().equalsIgnoreCase("ERRPSOREJECT")))) {
                    AlertDialogHelper alertDialogHelper = new AlertDialogHelper();
                    alertDialogHelper.showAlert(getHostContext(DashboardFragment.this), getHostContext(DashboardFragment.this).getResources().getString(R.string.title_verification_failed),
                            getHostContext(DashboardFragment.this).getResources().getString(R.string.message_internal_server_error));

                } else if (paymentDetails != null && paymentDetails.getErrorCode() != null &&
                        (paymentDetails.getErrorCode().equalsIgnoreCase("INVWALLETADDR") || paymentDetails.getErrorCode().equalsIgnoreCase("ZH"))) {
                    AlertDialogHelper alertDialogHelper = new AlertDialogHelper();
                    alertDialogHelper.showAlert(getHostContext(DashboardFragment.this), getHostContext(DashboardFragment.this).getResources().getString(R.string.title_verification_failed),
                            getHostContext(DashboardFragment.this).getResources().getString(R.string.message_user_invalid_vpa));

                } else {
                    AlertDialogHelper alertDialogHelper = new AlertDialogHelper();
                    alertDialogHelper.showAlert(getHostContext(DashboardFragment.this), getHostContext(DashboardFragment.this).getResources().getString(R.string.text_alert),
                            getString(R.string.message_generic_error));

                }
            }
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // Shows the verifying-user loader, which stays until onPostExecute dismisses it.
            AppUtils.getInstance().showLoader(getHostContext(DashboardFragment.this), getHostContext(DashboardFragment.this).getString(R.string.text_verifying_user));

        }
    }

    /**
     * Starts the dashboard's data loads. Meta, balance and accounts are each fetched only when
     * AnalyticsTracker reports them as not yet loaded, so a return to the dashboard does not
     * repeat them. The history fetch runs only when the network is connected; offline, the
     * load-failure text shows at once and a tap on it retries.
     */
    private void loadDashboard() {
        if (AnalyticsTracker.getInstance() != null && !AnalyticsTracker.getInstance().isMetaLoaded()) {
            AppUtils.getInstance().checkConnectionAndFetchMeta(context);
        }
        if (AnalyticsTracker.getInstance() != null && !AnalyticsTracker.getInstance().isBalanceFetched()) {
            CLUtilities.getInstance().refreshBalance(context);
        }
        if (AnalyticsTracker.getInstance() != null && !AnalyticsTracker.getInstance().isAccountsFetched()) {
            // The accounts callback goes to onUserInfoRefreshed, which refreshes the heading from
            // the profile name.
            AppUtils.getInstance().fetchAccounts(context, this::onUserInfoRefreshed);
        }
        if (AppUtils.getInstance().isNetworkConnected(context)) {
            new TransactionHistoryTask().execute();
        } else {
            showTransactionLoadError();
        }
    }

    /**
     * Shows the verified payee in a dialog with an initials badge, the name and a bank line, and
     * wires Pay to a wallet sync and balance check and Request to the request options.
     */
    private void openPayOptions(PaymentDetails paymentDetails) {
        View currentAmountDialog = LayoutInflater.from(context).inflate(R.layout.dialog_pay_request_option, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(currentAmountDialog);
        AlertDialog userInfoDialog = builder.create();
        // A transparent window background lets the layout's own shape show instead of the default
        // dialog frame.
        userInfoDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        userInfoDialog.show();
        // The local title shadows the fragment's title field, so the initials below go into the
        // dialog's badge and the dashboard heading stays as it is.
        Button payBtn = currentAmountDialog.findViewById(R.id.btn_dialog_pay);
        TextView title = currentAmountDialog.findViewById(R.id.tv_popup_title);
        TextView name = currentAmountDialog.findViewById(R.id.tv_popup_name);
        TextView walletIn = currentAmountDialog.findViewById(R.id.tv_popup_wallet_in);
        AppCompatTextView vpa = currentAmountDialog.findViewById(R.id.tv_popup_vpa);

        // With a null or empty name, the badge and name views keep whatever the layout gives them.
        if (paymentDetails.getName() != null && !paymentDetails.getName().isEmpty()) {

            String nameText = paymentDetails.getName();
            StringBuilder capitalLetters = new StringBuilder();
            if (nameText.contains(" ")) {
                nameText = nameText.replaceAll(" ", "");
            }
            // Initials: spaces are removed, then every uppercase letter is collected when the name
            // has an A to Z capital, otherwise the first letter is uppercased; at most two are
            // kept. Example: Ab Cd Ef becomes AbCdEf, capitals ACE, cut to AC; xyz gives X. A name
            // whose only capitals lie outside A to Z takes the else branch and uses its first
            // letter.
            if (nameText.matches(".*[A-Z].*")) {
                for (int i = 0; i < nameText.length(); i++) {
                    if (Character.isUpperCase(nameText.charAt(i))) {
                        capitalLetters.append(nameText.charAt(i));
                    }
                }
            } else {
                capitalLetters = new StringBuilder(nameText.substring(0, 1).toUpperCase(Locale.ROOT));
            }
            String initials = "";
            if (capitalLetters.toString().length() > 2) {
                initials = capitalLetters.substring(0, 2);
            } else {
                initials = capitalLetters.toString();
            }
            GradientDrawable shape = new GradientDrawable();
            shape.setShape(GradientDrawable.OVAL);
            shape.setColor(AppUtils.getInstance().randomMaterialColor(context));
            title.setBackground(shape);
            title.setText(initials);
            name.setText(paymentDetails.getName());
        }
        // The bank line is filled from bankNameFromVpa(getVpa()) and hidden when that field is
        // empty or yields no bank name.
        if (!TextUtils.isEmpty(paymentDetails.getVpa()) && !TextUtils.isEmpty(AppUtils.getInstance().bankNameFromVpa(paymentDetails.getVpa()))) {
            // The bank name is looked up twice, once for the emptiness test and once for the
            // formatted text, and is shown through text_wallet_in_bank_name.
            walletIn.setText(String.format(context.getResources().getString(R.string.text_wallet_in_bank_name), AppUtils.getInstance().bankNameFromVpa(paymentDetails.getVpa())));
        } else {
            walletIn.setVisibility(View.GONE);
        }
        // Pay closes this dialog and syncs the wallet before deciding where to go;
        // onPayConfirmClick and onSendBalanceChecked handle it.
        payBtn.setOnClickListener(v -> onPayConfirmClick(userInfoDialog, paymentDetails, v));
        // Request offers the wallet address / phone number choice of the request screen.
        currentAmountDialog.findViewById(R.id.btn_dialog_request).setOnClickListener(v -> {
            userInfoDialog.dismiss();
            AppUtils.getInstance().navigateToFragment(context, SendTokenOptionsFragment.newInstance(true),
                    "RECEIVE_TOKEN_OPTIONS_FRAGMENT", R.id.fl_main_activity, true, true);
        });
    }

    /**
     * Shows the failure text in place of the spinner; it is used both offline from loadDashboard
     * and for a failed history response.
     */
    private void showTransactionLoadError() {
        progressBar.setVisibility(View.GONE);
        noTransactionText.setVisibility(View.VISIBLE);
        String errorText = context.getResources().getString(R.string.text_failed_to_load_transaction);
        // Only the part from the first occurrence of Refresh to the end is colored primary_color;
        // if the resource text lacks that word, indexOf returns -1 and that value is passed to
        // styleRange as the start.
        int start = errorText.indexOf("Refresh");
        int end = errorText.length();
        noTransactionText.setText(AppUtils.getInstance().styleRange(start, end, ContextCompat.getColor(context, R.color.primary_color), errorText));
    }

    // Keeps the first nine people and appends an empty entry for the extra tile.
    private ArrayList<PersonEntry> withAddMoreButton(ArrayList<PersonEntry> original) {
        // original must hold at least nine entries, or get throws IndexOutOfBoundsException; the
        // result always has ten entries, exactly two rows of the five-column grid.
        ArrayList<PersonEntry> limitedPeople = new ArrayList<>();
        for (int i = 0; i < 9; i++) {
            limitedPeople.add(original.get(i));

        }
        limitedPeople.add(new PersonEntry("", ""));

        return limitedPeople;
    }

    /**
     * Binds every dashboard view and click target and ends with loadDashboard, because the history
     * fetch and its error path use progressBar, noTransactionText, notificationCount and
     * transactionAdapter, all assigned earlier in this method.
     */
    private void bindViews(View view) {
        // Opening the dashboard records registration as complete and the user as existing in
        // encrypted storage before any view is bound.
        SecureStorage.getInstance(context).putEncryptedBoolean("PF_REGISTRATION_COMPLETE", true);
        SecureStorage.getInstance(context).putEncryptedBoolean("IS_EXISTING_USER", true);
        ImageView profilePic = view.findViewById(R.id.iv_dashboard_profile_pic);
        profilePic.setOnClickListener(this);
        AppCompatImageView bankLogo = view.findViewById(R.id.iv_dashboard_bank_logo);
        bankLogo.setImageDrawable(CLUtilities.getInstance().getBankLogo(context));
        title = view.findViewById(R.id.tv_dashboard_title);
        notificationIcon = view.findViewById(R.id.iv_dashboard_notification);
        notificationCount = view.findViewById(R.id.tv_notification_count);
        ImageView logout = view.findViewById(R.id.iv_dashboard_logout);
        TextView walletAddress = view.findViewById(R.id.tv_dashboard_wallet_address);
        LinearLayoutCompat llTap = view.findViewById(R.id.ll_dashboard_tap);
        LinearLayoutCompat llScan = view.findViewById(R.id.ll_dashboard_scan);
        RelativeLayout rlCurrentBalance = view.findViewById(R.id.rl_dashboard_current_balance);
        // The balance card and the eye icon share one onClick branch, so a tap on either toggles
        // the balance.
        rlCurrentBalance.setOnClickListener(this);
        notificationIcon.setOnClickListener(this);
        logout.setOnClickListener(this);
        llScan.setOnClickListener(this);
        balanceText = view.findViewById(R.id.tv_current_balance_value);
        LinearLayoutCompat rlViewWallet = view.findViewById(R.id.ll_dashboard_view_wallet);
        rlViewWallet.setOnClickListener(this);
        AnalyticsTracker.getInstance().setDashboardVisible(false);
        LinearLayoutCompat llSend = view.findViewById(R.id.ll_dashboard_quicklinks_send);
        llSend.setOnClickListener(this);
        LinearLayoutCompat llReceive = view.findViewById(R.id.ll_dashboard_quicklinks_receive);
        llReceive.setOnClickListener(this);
        LinearLayoutCompat llLoad = view.findViewById(R.id.ll_dashboard_quicklinks_load);
        llLoad.setOnClickListener(this);
        LinearLayoutCompat llUnload = view.findViewById(R.id.ll_dashboard_quicklinks_unload);
        llUnload.setOnClickListener(this);
        eyeIcon = view.findViewById(R.id.iv_current_balance_eye);
        eyeIcon.setOnClickListener(this);
        View unloadQuickLink = view.findViewById(R.id.ll_dashboard_quicklinks_unload);
        unloadQuickLink.setOnClickListener(this);

        AppCompatImageView ivLoadToken = view.findViewById(R.id.iv_dashboard_load_token);
        AppCompatImageView ivUnloadToken = view.findViewById(R.id.iv_dashboard_unload_token);
        AppCompatTextView tvLoadToken = view.findViewById(R.id.tv_dashboard_load_rupee);
        AppCompatTextView tvUnloadToken = view.findViewById(R.id.tv_dashboard_unload_token);
        noPeopleText = view.findViewById(R.id.tv_dashboard_no_people);
        noTransactionText = view.findViewById(R.id.tv_dashboard_no_recent_transaction);
        noTransactionText.setOnClickListener(this);
        peopleRecycler = view.findViewById(R.id.rv_dashboard_people);
        transactionRecycler = view.findViewById(R.id.rv_dashboard_transaction);
        transactionRecycler.setNestedScrollingEnabled(false);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        transactionRecycler.setLayoutManager(layoutManager);
        transactionRecycler.setItemAnimator(new DefaultItemAnimator());
        // The history adapter reports row taps to onTransactionClicked, which starts
        // TransactionDetailTask for that row.
        transactionAdapter =
                new TransactionHistoryAdapter(
                        context,
                        false,
                        this::onTransactionClicked);
        transactionRecycler.setAdapter(transactionAdapter);
        // Profile ring by the stored KYC level, compared without case: FULL gives green, MIN
        // orange, and any other value, including the default read when nothing is stored, red.
        if (SecureStorage.getInstance(context).getEncryptedString("KYC_COMPLETED", "").equalsIgnoreCase("FULL")) {
            profilePic.setBackground(ContextCompat.getDrawable(context, R.drawable.ic_profile_green_background));
        } else if (SecureStorage.getInstance(context).getEncryptedString("KYC_COMPLETED", "").equalsIgnoreCase("MIN")) {
            profilePic.setBackground(ContextCompat.getDrawable(context, R.drawable.ic_profile_orange_background));
        } else {
            profilePic.setBackground(ContextCompat.getDrawable(context, R.drawable.ic_profile_red_background));
        }
        profilePic.setOnClickListener(this);
        llSend.setOnClickListener(this);
        // deviceInfo must be set before loadDashboard, because TransactionHistoryTask and
        // VpaVerifyTask read it through getDeviceInfo.
        deviceInfo = DeviceInfoHelper.getInstance().getDeviceInfo();
        title.setText(SecureStorage.getInstance(context).getEncryptedString("USER_NAME", ""));
        LinearLayoutCompat llViewMore = view.findViewById(R.id.ll_dashboard_view_more);
        llViewMore.setOnClickListener(this);
        progressBar = view.findViewById(R.id.progress_circular_transaction);
        FloatingActionButton scanQrCode = view.findViewById(R.id.fa_btn_scan_qr);
        scanQrCode.setOnClickListener(this);
        // Stored people are shown before the history fetch starts, so the grid is filled while the
        // network call runs; savePeople later replaces the adapter with the merged list.
        loadPeopleFromPrefs();
        // The wallet address line is filled only when an address is stored; Html.fromHtml turns
        // any markup in the format string into styled text.
        if (!TextUtils.isEmpty(SecureStorage.getInstance(context).getEncryptedString("USER_WALLET_ADDRESS", ""))) {
            walletAddress.setText(Html.fromHtml(String
                    .format(context.getResources().getString(R.string.text_wallet_address_dashboard),
                            SecureStorage.getInstance(context)
                                    .getEncryptedString("USER_WALLET_ADDRESS", ""))));
        }
        loadDashboard();
    }

    /**
     * Callback for fetchAccounts; it refreshes the heading whatever the result.
     */
    private void onUserInfoRefreshed(Void result) {
        refreshUserName();
    }

    /**
     * Callback of the wallet sync started from the pay dialog: a positive stored balance opens
     * SendTokenFragment for the verified payee, zero or less offers the load screen, and a failed
     * sync or missing balance shows the update-failed alert.
     */
    private void onSendBalanceChecked(PaymentDetails paymentDetails, Boolean isSuccess) {
        AppUtils.getInstance().dismissLoader(context);
        if (isSuccess) {
            if (SessionManager.getInstance().getBalance() != null && !TextUtils.isEmpty(SessionManager.getInstance().getBalance())) {
                // Example: a balance of 0.00 parses to 0.0, which is not greater than 0.0, so the
                // insufficient-balance dialog appears; 5 opens the send screen. A non-numeric
                // string makes Double.parseDouble throw.
                if (Double.parseDouble(SessionManager.getInstance().getBalance()) > 0.0) {

                    AppUtils.getInstance().navigateToFragment(context, SendTokenFragment.newInstance(paymentDetails),
                            "SEND_TOKEN_VIEW_PAGER_PARENT_FRAGMENT", R.id.fl_main_activity, true, true);
                } else {
                    AlertDialogHelper alertDialogHelper = new AlertDialogHelper();
                    alertDialogHelper.showAlertWithAction(
                            context,
                            context.getString(R.string.message_insufficient_balance),
                            context.getString(R.string.message_load_token),
                            new ScreenManager.DialogActionListener() {
                                @Override
                                public void onConfirm() {
                                    // Confirming opens the load flow in the main container;
                                    // cancelling leaves the user on the dashboard.
                                    AppUtils.getInstance().navigateToFragment(DashboardFragment.getHostContext(DashboardFragment.this), LoadTokenParentFragment.newInstance(),
                                            "LOAD_TOKEN_PARENT_FRAGMENT", R.id.fl_main_activity, true, true);
                                }

                                @Override
                                public void onCancel() {
                                }
                            });

                }
            } else {
                AlertDialogHelper alertDialogHelper = new AlertDialogHelper();
                alertDialogHelper.showAlert(context, context.getResources().getString(R.string.text_alert),
                        context.getResources().getString(R.string.message_err_update_balance_failed));
            }
        } else {
            AlertDialogHelper alertDialogHelper = new AlertDialogHelper();
            alertDialogHelper.showAlert(context, context.getResources().getString(R.string.text_alert),
                    context.getResources().getString(R.string.message_err_update_balance_failed));
        }
    }

    /**
     * Closes the pay dialog if it is still showing, shows a loader and syncs the wallet;
     * onSendBalanceChecked dismisses the loader and decides using the refreshed balance.
     */
    private void onPayConfirmClick(AlertDialog payDialog, PaymentDetails paymentDetails, View v) {
        if (payDialog != null && payDialog.isShowing()) {
            payDialog.dismiss();
        }
        AppUtils.getInstance().showLoader(context, context.getResources().getString(R.string.text_please_wait));
        CLUtilities.getInstance().syncWallet(context, success -> onSendBalanceChecked(paymentDetails, success));
    }

    /**
     * Rows without a type start no fetch, so tapping them does nothing.
     */
    private void onTransactionClicked(TransactionRecord txn) {
        if (txn != null && txn.getTxnType() != null) {
            // selectedTransactionId is set before the task starts because onPostExecute reads this
            // field, not the task's own transactionId, to find the PF_TOKEN_LOCKED_DETAILS entry.
            selectedTransactionId = txn.getTxnId();
            new TransactionDetailTask(txn.getTxnId()).execute();
        }
    }

    /**
     * Callback of the sync started by the Send quick link. Unlike onSendBalanceChecked, success
     * also needs the wallet meta, and a missing balance string offers the load screen instead of
     * the update-failed alert.
     */
    private void onSendBalanceResult(Boolean isSuccess) {
        AppUtils.getInstance().dismissLoader(context);
        if (isSuccess) {
            // A successful sync still needs the wallet meta. Without it, the user gets the metadata
            // fetch instead of the send options.
            if (AnalyticsTracker.getInstance().isMetaLoaded()) {
                if (SessionManager.getInstance().getBalance() != null && !TextUtils.isEmpty(SessionManager.getInstance().getBalance())) {
                    if (Double.parseDouble(SessionManager.getInstance().getBalance()) > 0.0) {
                        // Example: a stored 12.5 parses to 12.5, which is above 0.0, and opens
                        // SendTokenOptionsFragment; 0 leads to the insufficient-balance dialog.
                        AppUtils.getInstance().navigateToFragment(context, SendTokenOptionsFragment.newInstance(),
                                "SEND_TOKEN_OPTIONS_FRAGMENT", R.id.fl_main_activity, true, true);
                    } else {
                        AlertDialogHelper alertDialogHelper = new AlertDialogHelper();
                        alertDialogHelper.showAlertWithAction(
                                context,
                                context.getString(R.string.message_insufficient_balance),
                                context.getString(R.string.message_load_token),
                                new ScreenManager.DialogActionListener() {
                                    @Override
                                    public void onConfirm() {
                                        AppUtils.getInstance().navigateToFragment(DashboardFragment.getHostContext(DashboardFragment.this), LoadTokenParentFragment.newInstance(),
                                                "LOAD_TOKEN_PARENT_FRAGMENT", R.id.fl_main_activity, true, true);
                                    }

                                    @Override
                                    public void onCancel() {
                                    }
                                });

                    }
                } else {
                    AlertDialogHelper alertDialogHelper = new AlertDialogHelper();
                    alertDialogHelper.showAlertWithAction(
                            context,
                            context.getString(R.string.message_insufficient_balance),
                            context.getString(R.string.message_load_token),
                            new ScreenManager.DialogActionListener() {
                                @Override
                                public void onConfirm() {
                                    AppUtils.getInstance().navigateToFragment(DashboardFragment.getHostContext(DashboardFragment.this), LoadTokenParentFragment.newInstance(),
                                            "LOAD_TOKEN_PARENT_FRAGMENT", R.id.fl_main_activity, true, true);
                                }

                                @Override
                                public void onCancel() {
                                }
                            });

                }
            } else {
                // The loader was already dismissed at the top, so the meta fetch starts with no
                // loader of this method's own.
                AppUtils.getInstance().checkConnectionAndFetchMeta(context);
            }
        } else {
            AlertDialogHelper alertDialogHelper = new AlertDialogHelper();
            alertDialogHelper.showAlert(context, context.getResources().getString(R.string.text_alert),
                    context.getResources().getString(R.string.message_err_update_balance_failed));
        }
    }

    /**
     * Callback of the sync started from the balance card or eye: success reveals the balance and
     * marks it shown, failure keeps it hidden and shows the update-failed alert.
     */
    private void onBalanceEyeResult(Boolean isSuccess) {
        AppUtils.getInstance().dismissLoader(context);
        if (isSuccess) {
            isBalanceHidden = false;
            eyeIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_dashboard_eye));

            if (SessionManager.getInstance().getBalance() != null && !TextUtils.isEmpty(SessionManager.getInstance().getBalance())) {
                // A stored balance is parsed and passed through formatTwoDecimals into
                // text_transaction_amount; with none stored, text_zero_balance fills the same
                // format, so the card never stays blank after a successful sync.
                balanceText.setText(String.format(context.getResources().getString(R.string.text_transaction_amount),
                        "" + AppUtils.getInstance().formatTwoDecimals(Double.parseDouble(SessionManager.getInstance().getBalance()))));
            } else {
                balanceText.setText(String.format(context.getResources().getString(R.string.text_transaction_amount), context.getResources().getString(R.string.text_zero_balance)));
            }
        } else {
            AlertDialogHelper alertDialogHelper = new AlertDialogHelper();
            alertDialogHelper.showAlert(context, context.getResources().getString(R.string.text_alert),
                    context.getResources().getString(R.string.message_err_update_balance_failed));
        }
    }

    /**
     * Callback of the sync started by View wallet: a positive balance opens UserWalletFragment,
     * zero or less offers the load screen, a missing balance shows the zero-balance alert with no
     * title, and a failed sync shows the update-failed alert.
     */
    private void onWalletBalanceResult(Boolean isSuccess) {
        AppUtils.getInstance().dismissLoader(context);
        if (isSuccess) {
            if (SessionManager.getInstance().getBalance() != null && !TextUtils.isEmpty(SessionManager.getInstance().getBalance())) {
                if (Double.parseDouble(SessionManager.getInstance().getBalance()) > 0.0) {
                    AppUtils.getInstance().navigateToFragment(context, UserWalletFragment.newInstance(),
                            "USER_WALLET_PARENT_FRAGMENT",
                            R.id.fl_main_activity, true, true);
                } else {
                    AlertDialogHelper alertDialogHelper = new AlertDialogHelper();
                    alertDialogHelper.showAlertWithAction(
                            context,
                            context.getString(R.string.message_insufficient_balance),
                            context.getString(R.string.message_load_token),
                            new ScreenManager.DialogActionListener() {
                                @Override
                                public void onConfirm() {
                                    AppUtils.getInstance().navigateToFragment(DashboardFragment.getHostContext(DashboardFragment.this), LoadTokenParentFragment.newInstance(),
                                            "LOAD_TOKEN_PARENT_FRAGMENT", R.id.fl_main_activity, true, true);
                                }

                                @Override
                                public void onCancel() {
                                }
                            });

                }
            } else {
                AlertDialogHelper alertDialogHelper = new AlertDialogHelper();
                alertDialogHelper.showAlert(context,  null,
                        context.getResources().getString(R.string.alert_zero_balance_view_wallet));
            }
        } else {
            AlertDialogHelper alertDialogHelper = new AlertDialogHelper();
            alertDialogHelper.showAlert(context, context.getResources().getString(R.string.text_alert),
                    context.getResources().getString(R.string.message_err_update_balance_failed));
        }
    }

    /**
     * Result of the CAMERA request: granted opens ScanQrFragment in the mode set by the tapped
     * control; refused shows a confirm whose OK calls openAppSettings with
     * ACTION_APPLICATION_DETAILS_SETTINGS and whose cancel does nothing.
     */
    private void onPermissionResult(boolean isAllowed) {
        if (!isAllowed){
            AlertDialogHelper settingsPrompt = new AlertDialogHelper();
            settingsPrompt.showConfirm(context, context.getResources().getString(R.string.button_ok), context.getResources().getString(R.string.button_cancel), context.getResources().getString(R.string.message_permission_camera_gallery_qr_code), true, new ActionListener() {
                    @Override
                    public void onSuccess() {
                        AppUtils.getInstance().openAppSettings(DashboardFragment.getHostContext(DashboardFragment.this), Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    }

                    @Override
                    public void onFailure() {

                    }
                });
        } else {
            AppUtils.getInstance().navigateToFragment(context,
                    ScanQrFragment.newInstance(scanMode),
                    "SCAN_QR_CODE_FRAGMENT",
                    R.id.fl_main_activity, true, true);
        }
    }

    /**
     * Static accessors through which the inner tasks and the permission launcher reach this
     * fragment's fields and private methods; each returns the field as it stands, which is null
     * before onAttach or bindViews has assigned it.
     */
    public static ResultCallback getPermissionCallback(DashboardFragment fragment) {
        return fragment.permissionCallback;
    }

    public static Context getHostContext(DashboardFragment fragment) {
        return fragment.context;
    }

    public static DeviceInfo getDeviceInfo(DashboardFragment fragment) {
        return fragment.deviceInfo;
    }

    /**
     * Lets VpaVerifyTask open the pay/request dialog after a successful verification.
     */
    public static void openPayOptionsFor(DashboardFragment fragment, PaymentDetails paymentDetails) {
        fragment.openPayOptions(paymentDetails);
    }

    public static AppCompatTextView getNoTransactionText(DashboardFragment fragment) {
        return fragment.noTransactionText;
    }

    public static ProgressBar getProgressBar(DashboardFragment fragment) {
        return fragment.progressBar;
    }

    public static RecyclerView getTransactionRecycler(DashboardFragment fragment) {
        return fragment.transactionRecycler;
    }

    public static TransactionHistoryAdapter getTransactionAdapter(DashboardFragment fragment) {
        return fragment.transactionAdapter;
    }

    /**
     * Called by TransactionHistoryTask for a null or inactive response.
     */
    public static void showTransactionError(DashboardFragment fragment) {
        fragment.showTransactionLoadError();
    }

    /**
     * Replaces the receiver of the permission result; only the latest callback set gets the next
     * result.
     */
    public void setPermissionCallback(ResultCallback permissionCallback) {
        this.permissionCallback = permissionCallback;
    }

    /**
     * Registered in a field initializer, so registration happens while the fragment is
     * constructed, as registerForActivityResult requires before the fragment is created; onClick
     * launches it later for the scan controls.
     */
    public ActivityResultLauncher<String[]> permissionLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestMultiplePermissions(),
            permissions -> {
                // allGranted is false if any requested permission was refused. An empty result map
                // counts as granted. The result is routed through permissionCallback, which
                // onViewCreated sets to onPermissionResult.
                boolean allGranted = !permissions.containsValue(false);
                getPermissionCallback(DashboardFragment.this).onResult(allGranted);
            }
    );

    /**
     * Shows the people stored under PF_PEOPLE_DETAILS, if any: up to ten are shown as stored, more
     * than ten are cut to nine plus the extra tile, with the full list kept in allPeople. A
     * missing or empty entry, or an empty list, leaves the grid without an adapter and
     * noPeopleText as laid out.
     */
    private void loadPeopleFromPrefs() {
        if (SecureStorage.getInstance(context).hasEncryptedKey("PF_PEOPLE_DETAILS")
                && !SecureStorage.getInstance(context).getEncryptedString("PF_PEOPLE_DETAILS", "").isEmpty()) {
            Gson gson = new Gson();
            PeopleData peopleData = gson.fromJson(
                    SecureStorage.getInstance(context).getEncryptedString("PF_PEOPLE_DETAILS", ""),
                    PeopleData.class
            );
            ArrayList<PersonEntry> peopleList = peopleData.getPeople();
            if (peopleList != null && peopleList.size() > 0) {
                noPeopleText.setVisibility(View.GONE);
                // Example: 11 stored people give allPeople of 11 and a grid of 10 tiles (nine
                // people and the extra tile); exactly 10 are shown in full with no extra tile.
                if (peopleList.size() > 10) {
                    showAll = true;
                    allPeople = new ArrayList<>();
                    allPeople.addAll(peopleList);
                    ArrayList<PersonEntry> showMoreList = withAddMoreButton(new ArrayList<>(peopleList));
                    peopleAdapter = new PeopleAdapter(showMoreList, context, showAll, hasMore, this);
                } else {
                    peopleAdapter = new PeopleAdapter(peopleList, context, showAll, hasMore, this);
                }
                // Five columns per row, so the ten-tile truncated grid fills two rows.
                GridLayoutManager layoutManager = new GridLayoutManager(context, 5);
                peopleRecycler.setLayoutManager(layoutManager);
                peopleRecycler.setAdapter(peopleAdapter);
                peopleAdapter.notifyDataSetChanged();
            }

        }
    }

    /**
     * Creates a new instance of the DashboardFragment.
     */
    public static DashboardFragment newInstance() {
        // Builds the fragment without an arguments bundle; everything it shows comes from storage
        // and the network once its view is created.
        return new DashboardFragment();
    }

    /**
     * Asks the user to finish onboarding before load or unload: isMinimumKyc true asks to link a
     * bank account, false asks to complete KYC; OK passes the same flag to onLinkBankChosen and
     * Cancel only closes the dialog.
     */
    private void showKycDialog(boolean isMinimumKyc) {
        View kycDialog = LayoutInflater.from(context).inflate(R.layout.popup_ok_cancel, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(kycDialog);
        AlertDialog userInfoDialog = builder.create();
        userInfoDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        userInfoDialog.show();
        AppCompatTextView description = kycDialog.findViewById(R.id.tv_popup_message);
        Button btnYes = kycDialog.findViewById(R.id.btn_popup_ok);
        Button btnNo = kycDialog.findViewById(R.id.btn_popup_cancel);
        description.setText(isMinimumKyc ? context.getResources().getString(R.string.text_link_bank_account_to_proceed) : context.getResources().getString(R.string.text_complete_kyc_to_proceed));
        description.setTypeface(null, Typeface.BOLD);
        btnYes.setText(context.getResources().getString(R.string.button_ok));
        btnNo.setText(context.getResources().getString(R.string.button_cancel));
        btnNo.setOnClickListener(v -> dismissDialog(userInfoDialog, v));
        btnYes.setOnClickListener(v -> onLinkBankChosen(isMinimumKyc, userInfoDialog, v));
    }

    private static void dismissDialog(AlertDialog d, View v) {
        d.dismiss();
    }

    /**
     * Minimum-KYC users get SessionManager's enabled flag set and the bank picker; others get the
     * wallet-link options with the FROM_DASHBOARD source. In both cases the dialog is dismissed
     * after navigation.
     */
    private void onLinkBankChosen(boolean isMinimumKyc, AlertDialog d, View v) {
        if (isMinimumKyc) {
            SessionManager.getInstance().setEnabled(true);
            AppUtils.getInstance().navigateToFragment(context,
                    BankSelectFragment.newInstance(true),
                    "WALLET_SELECT_BANK_FRAGMENT",
                    R.id.fl_main_activity,
                    true,
                    true);
        } else {
            AppUtils.getInstance().navigateToFragment(context,
                    WalletLinkOptionFragment.newInstance(
                            true,
                            "FROM_DASHBOARD"
                    ),
                    "WALLET_LINK_OPTION_FRAGMENT",
                    R.id.fl_main_activity,
                    true,
                    true
            );
        }
        d.dismiss();
    }

    /**
     * Merges newPeople (VPA to name) into the stored people list, writes the result back and
     * rebuilds the grid with the same ten-entry rule as loadPeopleFromPrefs.
     */
    private void savePeople(HashMap<String, String> newPeople) {
        PeopleData peopleData = new PeopleData();
        // Each map entry becomes a PersonEntry built from its key and value.
        ArrayList<PersonEntry> finalList = new ArrayList<>();
        for (Map.Entry<String, String> entry : newPeople.entrySet()) {
            finalList.add(new PersonEntry(entry.getKey(), entry.getValue()));
        }
        if (SecureStorage.getInstance(context).hasEncryptedKey("PF_PEOPLE_DETAILS")
                && !SecureStorage.getInstance(context).getEncryptedString("PF_PEOPLE_DETAILS", "").isEmpty()) {
            Gson gson = new Gson();
            PeopleData existingData = gson.fromJson(
                    SecureStorage.getInstance(context).getEncryptedString("PF_PEOPLE_DETAILS", ""),
                    PeopleData.class
            );
            ArrayList<PersonEntry> existingList = existingData.getPeople();
            // The merge is keyed by getKey, with stored entries put first and new ones after, so a
            // new name replaces a stored one with the same key. Example: stored a=Old and new
            // a=New, b=B give a=New and b=B. The list comes from HashMap values, so its order does
            // not follow insertion.
            HashMap<String, PersonEntry> mergedMap = new HashMap<>();
            for (PersonEntry e : existingList) {
                mergedMap.put(e.getKey(), new PersonEntry(e));
            }
            for (PersonEntry e : finalList) {
                mergedMap.put(e.getKey(), new PersonEntry(e));
            }
            ArrayList<PersonEntry> mergedList = new ArrayList<>(mergedMap.values());
            peopleData.setPeople(mergedList);
            // The stored JSON is rewritten even when newPeople is empty, re-serializing the
            // existing entries.
            SecureStorage.getInstance(context).putEncryptedString("PF_PEOPLE_DETAILS", gson.toJson(peopleData));
            noPeopleText.setVisibility(View.GONE);
            if (mergedList.size() > 10) {
                showAll = true;
                allPeople = new ArrayList<>();
                allPeople.addAll(mergedList);
                ArrayList<PersonEntry> showMoreList = withAddMoreButton(new ArrayList<>(mergedList));
                peopleAdapter = new PeopleAdapter(showMoreList, context, showAll, hasMore, this);
            } else {
                peopleAdapter = new PeopleAdapter(mergedList, context, showAll, hasMore, this);
            }
        } else if (finalList.size() > 0) {
            // With nothing stored, only a non-empty newPeople is written; an empty one leaves
            // storage, noPeopleText and the adapter as they were.
            PeopleData data = new PeopleData();
            data.setPeople(finalList);
            Gson gson = new Gson();
            SecureStorage.getInstance(context).putEncryptedString("PF_PEOPLE_DETAILS", gson.toJson(data));
            noPeopleText.setVisibility(View.GONE);
            if (finalList.size() > 10) {
                showAll = true;
                allPeople = new ArrayList<>();
                allPeople.addAll(finalList);
                ArrayList<PersonEntry> showMoreList = withAddMoreButton(new ArrayList<>(finalList));
                peopleAdapter = new PeopleAdapter(showMoreList, context, showAll, hasMore, this);
            } else {
                peopleAdapter = new PeopleAdapter(finalList, context, showAll, hasMore, this);
            }
        }
        // peopleAdapter may still be the one built by loadPeopleFromPrefs or by an earlier call;
        // either way it is attached here with a new five-column layout manager.
        if (peopleAdapter != null) {
            GridLayoutManager layoutManager = new GridLayoutManager(context, 5);
            peopleRecycler.setLayoutManager(layoutManager);
            peopleRecycler.setAdapter(peopleAdapter);
            peopleAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Collects counterparties from the history into contacts and hands them to savePeople;
     * TransactionHistoryTask calls it before showing the list.
     */
    public void onTransactionsLoaded(TransactionBundle bundle) {
        // contacts is replaced, not extended, on each call, so it holds only this history's
        // people; savePeople carries older people forward from storage.
        contacts = new HashMap<>();
        if (bundle != null && bundle.getTransactions() != null && bundle.getTransactions().size() > 0) {
            for (int i = 0; i < bundle.getTransactions().size(); i++) {
                // A PAY row adds a person keyed by getPayeeVpa with getToName as the value, and
                // only when both are non-empty.
                if (bundle.getTransactions().get(i).getTxnType() != null
                        && !bundle.getTransactions().get(i).getTxnType().isEmpty()
                        && bundle.getTransactions().get(i).getTxnType().equalsIgnoreCase("PAY")
                        && (bundle.getTransactions().get(i).getPayeeVpa() != null && !bundle.getTransactions().get(i).getPayeeVpa().isEmpty())
                        && (bundle.getTransactions().get(i).getToName() != null && !bundle.getTransactions().get(i).getToName().isEmpty())) {
                    // The first name seen for a VPA is kept: two PAY rows to the same VPA named X
                    // and then Y keep X.
                    if (!contacts.containsKey(bundle.getTransactions().get(i).getPayeeVpa())) {
                        contacts.put(bundle.getTransactions().get(i).getPayeeVpa(), bundle.getTransactions().get(i).getToName());
                    }
                } else {
                    // A RECEIVE row adds a person keyed by getPayerVpa with getFromName as the value,
                    // and only when both are non-empty.
                    if (bundle.getTransactions().get(i).getTxnType() != null
                            && !bundle.getTransactions().get(i).getTxnType().isEmpty()
                            && bundle.getTransactions().get(i).getTxnType().equalsIgnoreCase("RECEIVE")
                            && (bundle.getTransactions().get(i).getPayerVpa() != null && !bundle.getTransactions().get(i).getPayerVpa().isEmpty())
                            && (bundle.getTransactions().get(i).getFromName() != null && !bundle.getTransactions().get(i).getFromName().isEmpty())) {
                        // The same first-wins rule applies across types, so a VPA already added
                        // from a PAY row keeps that name when a later RECEIVE row shows it with
                        // another.
                        if (!contacts.containsKey(bundle.getTransactions().get(i).getPayerVpa())) {
                            contacts.put(bundle.getTransactions().get(i).getPayerVpa(), bundle.getTransactions().get(i).getFromName());
                        }

                    }
                }

            }
        }
        // Runs even for a null or empty bundle, with an empty map.
        savePeople(contacts);
    }

    /**
     * Stores the profile name as USER_NAME when the profile has a non-empty one, then always shows
     * the stored name, so a missing profile name leaves the last stored name in the heading.
     */
    public void refreshUserName() {
        if (AnalyticsTracker.getInstance().getProfile() != null
                && AnalyticsTracker.getInstance().getProfile().getName() != null
                && !AnalyticsTracker.getInstance().getProfile().getName().isEmpty()) {
            SecureStorage.getInstance(context).putEncryptedString("USER_NAME", AnalyticsTracker.getInstance().getProfile().getName());
        }
        title.setText(SecureStorage.getInstance(context).getEncryptedString("USER_NAME", ""));
    }

    /**
     * Listener callback from the people grid: the network check comes first, then an empty VPA
     * gets the invalid-VPA alert, and any other VPA starts VpaVerifyTask.
     */
    @Override
    public void onPersonSelected(String vpa) {
        if (AppUtils.getInstance().isNetworkConnected(context)) {
            if (!vpa.isEmpty()) {
                new VpaVerifyTask(vpa).execute();
            } else {
                AlertDialogHelper alertDialogHelper = new AlertDialogHelper();
                alertDialogHelper.showAlert(context, context.getResources().getString(R.string.text_alert),
                        context.getResources().getString(R.string.alert_invalid_valid_vpa));
            }

        } else {
            AlertDialogHelper alertDialogHelper = new AlertDialogHelper();
            alertDialogHelper.showAlert(context, context.getResources().getString(R.string.title_no_internet),
                    context.getResources().getString(R.string.message_no_internet));
        }

    }

    /**
     * Rebuilds the grid from allPeople: true shows every person plus an empty tile, false shows
     * the first nine plus the tile. Only the adapter is replaced and the layout manager is kept;
     * the parameter shadows the hasMore field, which is left as it was.
     */
    @Override
    public void onViewMoreToggled(boolean hasMore) {
        ArrayList<PersonEntry> updatedList = new ArrayList<>();
        if (hasMore) {
            updatedList.addAll(allPeople);
            updatedList.add(new PersonEntry("", ""));
        } else {
            updatedList = withAddMoreButton(allPeople);
        }
        peopleAdapter = new PeopleAdapter(updatedList, context, showAll, hasMore, this);
        peopleRecycler.setAdapter(peopleAdapter);
    }

    /**
     * Keeps the host context for the fragment's lifetime; most methods here read this field rather
     * than calling getContext.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    /**
     * Dispatches every bound view by id; all the controls set in bindViews share this one
     * listener.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.iv_dashboard_profile_pic) {
            AppUtils.getInstance().navigateToFragment(context, new ProfileMenuFragment(), "PROFILE FRAGMENT",
                    R.id.fl_main_activity, true, true);
        } else if (v.getId() == R.id.ll_dashboard_quicklinks_load) {
            // Load needs the wallet meta first. With it, FULL or MIN KYC opens the load flow and
            // any other level asks to complete KYC; without it, the meta is fetched and the tap
            // does nothing else.
            if (AnalyticsTracker.getInstance().isMetaLoaded()) {
                if (SecureStorage.getInstance(context).getEncryptedString("KYC_COMPLETED", "").equalsIgnoreCase("FULL") ||
                        SecureStorage.getInstance(context).getEncryptedString("KYC_COMPLETED", "").equalsIgnoreCase("MIN")) {
                    AppUtils.getInstance().navigateToFragment(context, LoadTokenParentFragment.newInstance(),
                            "LOAD_TOKEN_PARENT_FRAGMENT", R.id.fl_main_activity,
                            true, true);
                } else {
                    showKycDialog(false);
                }
            } else {
                AppUtils.getInstance().checkConnectionAndFetchMeta(context);
            }
        } else if (v.getId() == R.id.ll_dashboard_quicklinks_send) {
            // Send shows a loader and syncs before deciding; onSendBalanceResult does the rest.
            AppUtils.getInstance().showLoader(context, context.getString(R.string.text_please_wait));
            CLUtilities.getInstance().syncWallet(context, this::onSendBalanceResult);
        } else if (v.getId() == R.id.ll_dashboard_quicklinks_unload) {
            // Unload also needs the wallet meta and then branches by KYC level: FULL checks the
            // balance, MIN checks accounts then balance, and any other level asks to complete KYC.
            if (AnalyticsTracker.getInstance().isMetaLoaded()) {
                if (SecureStorage.getInstance(context).getEncryptedString("KYC_COMPLETED", "").equalsIgnoreCase("FULL")) {
                    // With full KYC, unload needs a stored non-zero balance string. Without one,
                    // the popup offers to load tokens instead.
                    if (SessionManager.getInstance().getBalance() != null && !TextUtils.isEmpty(SessionManager.getInstance().getBalance()) &&
                            (!SessionManager.getInstance().getBalance().equalsIgnoreCase("0.00") && !SessionManager.getInstance().getBalance().equalsIgnoreCase("0.0"))) {
                        // The zero test compares strings, so 0.00 and 0.0 are refused while 0 or
                        // 0.000 reach the unload flow.
                        AppUtils.getInstance().navigateToFragment(context, UnloadTokenParentFragment.newInstance(),
                                "UNLOAD_LOAD_TOKEN_PARENT_FRAGMENT", R.id.fl_main_activity,
                                true, true);
                    } else {
                        // The popup inserts the stored user name into text_navigate_load; OK opens
                        // the load flow and cancel does nothing.
                        AppUtils.getInstance().showPopup(context, context.getResources().getString(R.string.text_alert),
                                String.format(context.getResources().getString(R.string.text_navigate_load), SecureStorage.getInstance(context).getEncryptedString("USER_NAME", "")),
                                context.getResources().getString(R.string.button_ok), context.getResources().getString(R.string.button_cancel), true, new AppUtils.DialogCallback() {
                                    @Override
                                    public void onCancel() {
                                    }

                                    @Override
                                    public void onConfirm() {
                                        AppUtils.getInstance().navigateToFragment(getHostContext(DashboardFragment.this), LoadTokenParentFragment.newInstance(),
                                                "LOAD_TOKEN_PARENT_FRAGMENT", R.id.fl_main_activity, true, true);
                                    }
                                });
                    }
                } else if (SecureStorage.getInstance(context).getEncryptedString("KYC_COMPLETED", "").equalsIgnoreCase("MIN")) {
                    // MIN KYC needs at least one account in AnalyticsTracker; then any non-empty
                    // balance string, even a zero one, opens unload. With no accounts, the dialog
                    // asks to link a bank account.
                    if (AnalyticsTracker.getInstance().getAccounts() != null && AnalyticsTracker.getInstance().getAccounts().size() > 0) {
                        if (SessionManager.getInstance().getBalance() != null && !TextUtils.isEmpty(SessionManager.getInstance().getBalance())) {
                            AppUtils.getInstance().navigateToFragment(context, UnloadTokenParentFragment.newInstance(),
                                    "UNLOAD_LOAD_TOKEN_PARENT_FRAGMENT", R.id.fl_main_activity,
                                    true, true);
                        } else {
                            AppUtils.getInstance().showPopup(context, context.getResources().getString(R.string.text_alert),
                                    String.format(context.getResources().getString(R.string.text_navigate_load), SecureStorage.getInstance(context).getEncryptedString("USER_NAME", "")),
                                    context.getResources().getString(R.string.button_ok), context.getResources().getString(R.string.button_cancel), true, new AppUtils.DialogCallback() {
                                        @Override
                                        public void onCancel() {
                                        }

                                        @Override
                                        public void onConfirm() {
                                            AppUtils.getInstance().navigateToFragment(getHostContext(DashboardFragment.this), LoadTokenParentFragment.newInstance(),
                                                    "LOAD_TOKEN_PARENT_FRAGMENT", R.id.fl_main_activity, true, true);
                                        }
                                    });
                        }
                    } else {
                        showKycDialog(true);
                    }
                } else {
                    showKycDialog(false);
                }
            } else {
                AppUtils.getInstance().checkConnectionAndFetchMeta(context);
            }
        } else if (v.getId() == R.id.ll_dashboard_quicklinks_receive) {
            // Receive opens the QR generator at once, with no sync, meta or KYC check.
            AppUtils.getInstance().navigateToFragment(context,
                    GenerateQrFragment.newInstance(),
                    "RECEIVE_TOKEN_GENERATE_QR_CODE_FRAGMENT",
                    R.id.fl_main_activity,
                    true,
                    true);
        } else if (v.getId() == R.id.iv_current_balance_eye || v.getId() == R.id.rl_dashboard_current_balance) {
            // While the balance is hidden, a tap syncs and
            // reveals it. When the balance is visible, a tap hides it at once without a network
            // call.
            if (isBalanceHidden) {
                // Reveal path: the loader stays until onBalanceEyeResult, which updates the icon,
                // text and flag.
                AppUtils.getInstance().showLoader(context, context.getString(R.string.text_please_wait));
                CLUtilities.getInstance().syncWallet(context, this::onBalanceEyeResult);
            } else {
                isBalanceHidden = true;
                eyeIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_eye_closed));
                balanceText.setText("");
            }
        } else if (v.getId() == R.id.ll_dashboard_view_wallet) {
            // View wallet syncs first; onWalletBalanceResult dismisses the loader and decides.
            AppUtils.getInstance().showLoader(context, context.getString(R.string.text_please_wait));
            CLUtilities.getInstance().syncWallet(context, this::onWalletBalanceResult);
        } else  if(v.getId()==R.id.iv_dashboard_notification){
            // The bell uses the flag and list from the last non-empty history load; before one has
            // arrived, it shows the no-notification alert.
            if(isNotificationAvailable) {
                AppUtils.getInstance().navigateToFragment(context, NotificationFragment.newInstance(notificationList),
                        "NOTIFICATION_FRAGMENT",
                        R.id.fl_main_activity,
                        true,
                        true);
            }else {
                AlertDialogHelper noAlert = new AlertDialogHelper();
                noAlert.showAlert(context,
                        null,
                        context.getResources().getString(R.string.alert_no_notification));
            }
        }else if(v.getId()==R.id.fa_btn_scan_qr || v.getId()==R.id.ll_dashboard_scan){
            scanMode = v.getId() == R.id.ll_dashboard_scan ? "REQUEST" : "SEND";
            // Only CAMERA is requested; the result goes through permissionLauncher and
            // permissionCallback to onPermissionResult.
            permissionLauncher.launch(new String[]{
                    Manifest.permission.CAMERA,
            });
        }else if (v.getId() == R.id.tv_dashboard_no_recent_transaction) {
            // Tapping the failure or empty-history text runs the history fetch again directly,
            // without the network check loadDashboard makes.
            new TransactionHistoryTask().execute();
        } else if (v.getId() == R.id.iv_dashboard_logout) {
            // Logout asks for confirmation first; cancelling does nothing.
            AlertDialogHelper alertDialogHelper = new AlertDialogHelper();
            alertDialogHelper.showConfirm(context, context.getResources().getString(R.string.button_confirm),
                    context.getResources().getString(R.string.button_cancel),
                    getString(R.string.message_logout), true, new ActionListener() {
                        @Override
                        public void onSuccess() {
                            // The flag is written before the activities close; onViewCreated sets
                            // it back to false the next time the dashboard is shown.
                            SecureStorage.getInstance(getHostContext(DashboardFragment.this)).putEncryptedBoolean("PF_LOGOUT_FROM_DASHBOARD", true);
                            // finishAffinity closes this activity and those below it in the task
                            // with the same affinity, and MainActivity is then started afresh.
                            DashboardFragment.this.getActivity().finishAffinity();
                            DashboardFragment.this.getActivity().startActivity(new Intent(DashboardFragment.this.getActivity(), MainActivity.class));
                        }

                        @Override
                        public void onFailure() {

                        }
                    });

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_dashboard, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        // Applied on every resume: the title bar is hidden and the status bar made transparent, so
        // both are set again whenever the dashboard comes back into view.
        super.onResume();
        AppUtils.getInstance().hideTitleBar(context);
        AppUtils.getInstance().setStatusBarColorRes(((AppCompatActivity) context), android.R.color.transparent);
    }

    /**
     * Window styling and the bottom menu are set before bindViews. The casts need the host to be
     * MainActivity, which is also an AppCompatActivity, or they throw ClassCastException; the home
     * item of the bottom navigation is marked checked.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        AppUtils.getInstance().setWindowBackground(((AppCompatActivity) context), R.drawable.background_gradient);
        AppUtils.getInstance().unsetLightStatusBar(((AppCompatActivity) context), 0);
        AppUtils.getInstance().showBottomMenu(context);
        ((MainActivity) context).checkBottomNavItem(R.id.bnv_home);
        bindViews(view);
        // Cleared after binding, so returning to the dashboard resets the flag that logout sets.
        SecureStorage.getInstance(context).putEncryptedBoolean("PF_LOGOUT_FROM_DASHBOARD", false);
        // The permission callback is installed last; scan taps can only come after the view is
        // shown, so it is in place before any result arrives from them.
        setPermissionCallback(this::onPermissionResult);
    }
}
