/*
 * Runs the deregistration flow: it confirms with the user, collects credentials for a PAY of the
 * session balance, sends the pay request in the background and, on success, records the new state
 * before opening the status screen. onAttach stores the context, and onCreate uses it, so onAttach
 * must run first. A confirmed click calls startDeregistration, which sets the shared txnRef and
 * timestamp fields and asks CLUtilities for credentials. The credential callback then starts a
 * DeregisterTask, which reads those fields again when it builds its request. The task's
 * onPostExecute either maps the error code to an alert or calls registerWallet.
 */
package app.deregister;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;

import app.network.model.AccountAddress;
import app.network.model.CredItem;
import app.network.model.DeviceInfo;
import app.network.model.ErrorResponse;
import app.network.model.PayeeInfo;
import app.network.model.PayerDetails;
import app.network.model.TokenDetails;
import app.network.model.VerifiedParty;
import app.network.model.WalletDetails;

import details.AddressDetail;

import java.util.ArrayList;
import java.util.List;

import app.network.request.ActionListener;
import app.network.request.WalletOperation;

import org.elnenor.token.R;
import org.elnenor.token.network.NetworkConstants;
import org.elnenor.token.network.TspInteractionManager;
import org.elnenor.token.onboarding.AlertDialogHelper;
import org.elnenor.token.utils.AppLogger;
import org.elnenor.token.utils.AppUtils;
import org.elnenor.token.utils.CLUtilities;
import org.elnenor.token.utils.DeviceInfoHelper;
import org.elnenor.token.utils.SecureStorage;
import org.elnenor.token.utils.SessionManager;
import org.elnenor.token.utils.model.Token;

import androidx.core.content.ContextCompat;
import analytics.AnalyticsTracker;
import x5.AddressEntry;
import x5.RequestPayload;
import x5.TokenEntry;

/**
 * Screen that confirms deregistration and collects credentials for a PAY of the session balance. It
 * submits them in the background, and on success it registers the new state and opens the status
 * screen.
 */
public class DeregisterInstructionFragment extends Fragment {

    /**
     * Set in onAttach and used by every method here, including the task's UI callbacks, so none of
     * them can run before the fragment is attached.
     */
    public Context context;
    /**
     * Written from the session balance. Inside startDeregistration and DeregisterTask, this name
     * is shadowed by a parameter and by the task's own field.
     */
    public double amount = 0;
    /**
     * Both txnRef and timestamp are rewritten on each startDeregistration call. The credential
     * request and DeregisterTask.doInBackground read them from here.
     */
    public String txnRef;
    public String timestamp;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_deregister_instruction, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupViews(view);

        // The session balance is a decimal string, and a non-numeric value throws
        // NumberFormatException here. When it is absent, amount keeps its current value, which is
        // 0 on a fresh fragment.
        if (SessionManager.getInstance().getBalance() != null)
            amount = Double.parseDouble(SessionManager.getInstance().getBalance());

    }

    /**
     * Called from DeregisterTask.onPostExecute only after a successful response. It returns true
     * only when the response carries credential data and registerState accepts it. Every other
     * path shows the same internal-error alert and returns false.
     */
    public final boolean registerWallet(ErrorResponse response, TokenDetails request, List<Token> pendingTokens) {
        boolean isRegistered;
        CredItem credItem = response.getCredItem();
        if (credItem != null && credItem.getCredData() != null) {

            // Logs the credential payload under a fixed tag before it is passed to registerState.
            AppLogger.getInstance().log("getEncryptedBase64String", credItem.getCredData().getPayload());
            // Stored values that are missing are sent as empty strings. The device id comes from
            // DeviceInfoHelper.
            isRegistered = AnalyticsTracker.getInstance().getServices().registerState(SecureStorage.getInstance(context).getEncryptedString("PHONE_NUMBER", ""), DeviceInfoHelper.getInstance().getDeviceInfo().getDeviceId(), SecureStorage.getInstance(context).getEncryptedString("USER_WALLET_ADDRESS", ""), credItem.getCredData().getPayload());
            // The status screen is opened with null account details, so it shows the wallet icon
            // layout instead of the bank card.
            if (isRegistered)
                AppUtils.getInstance().navigateToFragment(context, DeregisterStatusFragment.newInstance(null), "DEREGISTER_STATUS_FRAGMENT", R.id.fl_main_activity, false, true);

            else {
                new AlertDialogHelper().showAlert(context, context.getResources().getString(R.string.title_internal_server_error), "Something went wrong, please try again later.");

            }
        } else {
            // A response without a cred item, or with one that has no cred data, counts as not
            // registered.
            isRegistered = false;
            new AlertDialogHelper().showAlert(context, context.getResources().getString(R.string.title_internal_server_error), "Something went wrong, please try again later.");

        }
        return isRegistered;
    }

    /**
     * Called from onViewCreated. At that point the context has already been set by onAttach.
     */
    public final void setupViews(View view) {
        // These casts require the attached context to be an AppCompatActivity. Any other host
        // throws ClassCastException.
        AppUtils.getInstance().setWindowBackground((AppCompatActivity) context, R.drawable.background_gradient);
        AppUtils.getInstance().unsetLightStatusBar((AppCompatActivity) context, 0);
        AppUtils.getInstance().setTitleBarColors(context, 0, ContextCompat.getColor(context, R.color.black));

        AppUtils.getInstance().setStatusBarColorRes((AppCompatActivity) context, android.R.color.transparent);

        AppCompatTextView deregisterInstructionFirst = view.findViewById(R.id.tv_deregister_instruction_first);
        AppCompatTextView deregisterInstructionSecond = view.findViewById(R.id.tv_deregister_instruction_second);
        AppCompatButton button = view.findViewById(R.id.btn_deregister);


        deregisterInstructionFirst.setText(context.getResources().getString(R.string.de_register_instruction_first));
        deregisterInstructionSecond.setText(context.getResources().getString(R.string.de_register_instruction_second));

        // Clicking the button only opens the confirmation. Nothing is sent until the user
        // confirms.
        button.setOnClickListener(this::onDeregisterClicked);
    }

    /**
     * The confirm dialog is offered only when the session has a balance; without one, an alert is
     * shown and nothing is sent. onSuccess parses the session balance again, so the value sent is
     * whatever the session holds at confirmation time.
     */
    private void onDeregisterClicked(View view) {
        if (SessionManager.getInstance().getBalance()!=null) {
            amount = Double.parseDouble(SessionManager.getInstance().getBalance());
            new AlertDialogHelper().showConfirm(context, context.getResources().getString(R.string.button_continue), context.getResources().getString(R.string.button_cancel), context.getResources().getString(R.string.message_generic_de_register), true, new ActionListener() {
                @Override
                public void onSuccess() {
                    // The remark "Deregister" becomes DeregisterTask's reason. The balance is
                    // passed as a boxed Double, and the credential callback captures it.
                    startDeregistration(WalletOperation.PAY, Double.parseDouble(SessionManager.getInstance().getBalance()), "Deregister");

                }

                // A failure result from the dialog leaves the screen unchanged and sends nothing.
                @Override
                public void onFailure() {

                }
            });
        } else {
            // Shown when the session has no balance, so no credential request is made.
            new AlertDialogHelper().showAlert(context, context.getResources().getString(R.string.text_alert), context.getResources().getString(R.string.message_internal_server_error));
        }

    }

    /**
     * The arguments bundle is empty, and this fragment reads no arguments.
     */
    public static DeregisterInstructionFragment newInstance() {
        DeregisterInstructionFragment fragment = new DeregisterInstructionFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Fragment lifecycle calls onAttach before onCreate, which is what lets onCreate use this
        // field.
        this.context = context;

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This depends on context already being set by onAttach.
        AppUtils.getInstance().hideBottomMenu(context);
        AppUtils.getInstance().setTitleBar(context, context.getResources().getString(R.string.title_deregister_wallet));
    }

    /**
     * Each call makes a new txnRef and timestamp. They are kept in fields so that the credential
     * request and the later pay request carry the same values.
     */
    public final void startDeregistration(WalletOperation walletOperation, Double amount, String remark) {

        txnRef = AppUtils.getInstance().generateTransactionId();
        timestamp = CLUtilities.getInstance().getTimestamp();
        // The payload always gets empty address and token lists. Tokens are added to it only when
        // the amount is positive.
        RequestPayload requestPayload = new RequestPayload();
        CLUtilities.CredentialCallback credentialCallback;


        try {


            if (walletOperation == WalletOperation.PAY) {
                // The callback is built with the fresh txnRef. It captures remark and the amount
                // parameter, but not the timestamp.
                credentialCallback = new CLUtilities.CredentialCallback(txnRef) {
                    @Override
                    public void onResult(List<CredItem> credentials, Bundle result) {
                        // Starting from "NA" means a null result bundle is treated as not aborted.
                        // A bundle with no "error" key returns null, which is also treated as not
                        // aborted. For example, "user_aborted" matches case-insensitively and
                        // stops here, while "NA" proceeds to the credentials check.
                        String errorString = "NA";
                        if (result != null) {
                            errorString = result.getString("error");

                        }
                        // Nothing to do when the user cancelled the credential entry
                        if ( errorString == null || errorString.isEmpty() || !errorString.equalsIgnoreCase("USER_ABORTED")) {
                            // An empty credential list shows an alert. A non-empty list starts the
                            // task with fresh device info and the captured amount.
                            if (credentials.size() != 0) {
                                new DeregisterTask(DeviceInfoHelper.getInstance().getDeviceInfo(), remark, credentials, amount).execute();
                            } else {
                                new AlertDialogHelper().showAlert(context, context.getResources().getString(R.string.title_internal_server_error), "Something went wrong, please try again later.");

                            }
                        }


                    }


                };
            } else {
                // Any operation other than PAY passes a null callback into getCredentials.
                credentialCallback = null;
            }

            ArrayList<AddressEntry> addresses         = new ArrayList<>();
            ArrayList<TokenEntry>   tokens            = new ArrayList<>();

            ArrayList<PayeeInfo> addressPayeeInfoList = new ArrayList<>();
            // Token counts are read now. DeregisterTask reads them again later when it builds its
            // own request.
            List<Token> pendingTokensList = AppUtils.getInstance().mapToTokens(AnalyticsTracker.getInstance().getDenominationCounts());
            // With a positive amount, only denominations with a nonzero count are listed. Each
            // entry has value = count and key = denomination, both as plain string concatenation.
            if (amount > 0) {

                for (Token token : pendingTokensList) {
                    if (token.getCount() != 0) {

                        // For example, a denomination with count 3 yields value "3", and a
                        // denomination with count 0 adds no entry.
                        TokenEntry tokenEntry = new TokenEntry();
                        tokenEntry.value = token.getCount() + "";
                        tokenEntry.key = token.getDenomination() + "";
                        tokens.add(tokenEntry);

                    }
                }

                requestPayload.addresses = addresses;
                requestPayload.tokens = tokens;

                // The payer address comes from USER_VPA and the payee address from
                // PF_META_TSP_VPA. The amount goes in as a two-decimal formatted string.
                CLUtilities.getInstance().getCredentials(context, txnRef, SecureStorage.getInstance(getContext()).getEncryptedString("PHONE_NUMBER", ""), AppUtils.getInstance().formatTwoDecimals(amount), walletOperation, SecureStorage.getInstance(getContext()).getEncryptedString("USER_VPA", ""), SecureStorage.getInstance(getContext()).getEncryptedString("PF_META_TSP_VPA", ""), requestPayload, credentialCallback, timestamp);
            } else {
                // With a zero amount, the token list stays empty and USER_VPA is passed as both
                // payer and payee. DeregisterTask likewise uses the user's own address as payee
                // when the amount is zero.
                requestPayload.addresses = addresses;
                requestPayload.tokens = tokens;

                CLUtilities.getInstance().getCredentials(context, txnRef, SecureStorage.getInstance(getContext()).getEncryptedString("PHONE_NUMBER", ""), AppUtils.getInstance().formatTwoDecimals(amount), walletOperation, SecureStorage.getInstance(getContext()).getEncryptedString("USER_VPA", ""), SecureStorage.getInstance(getContext()).getEncryptedString("USER_VPA", ""), requestPayload, credentialCallback, timestamp);
            }
        } catch (Exception e) {
            AppLogger.getInstance().log("Error", e.getMessage());
            new AlertDialogHelper().showAlert(context, context.getResources().getString(R.string.title_internal_server_error), "Something went wrong, please try again later.");

        }
    }

    /**
     * Inner class that reads txnRef, timestamp and context from the enclosing fragment when it
     * runs, not when it is created. A later startDeregistration therefore changes what a pending
     * task sends.
     */
    public final class DeregisterTask extends AsyncTask<Void, Void, ErrorResponse> {

        /**
         * Obtained when the task is constructed, that is, on the thread that runs the credential
         * callback.
         */
        public TspInteractionManager interactionManager;
        public DeviceInfo deviceInfo;
        public Double amount;
        public List<CredItem> credentials;
        public String reason;
        /**
         * Filled in doInBackground, then handed to registerWallet on success.
         */
        public TokenDetails request;
        /**
         * Created empty and passed unchanged to registerWallet.
         */
        public List<Token> pendingTokens;

        public DeregisterTask(DeviceInfo deviceInfo, String reason, List<CredItem> credentials, Double amount) {
            interactionManager = TspInteractionManager.getInstance(NetworkConstants.deviceId, NetworkConstants.emptyValue);
            this.deviceInfo = deviceInfo;
            this.reason = reason;
            this.credentials = credentials;
            this.amount = amount;
            request = new TokenDetails();
            pendingTokens = new ArrayList<>();
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();

            // Runs on the UI thread before the background work. The loader is removed in
            // onPostExecute, or in onPause if the user leaves the screen.
            AppUtils.getInstance().showLoader(context, context.getString(R.string.text_please_wait));

        }

        @Override
        public ErrorResponse doInBackground(Void... params) {

            // The txnRef and timestamp placed below are the fragment's current field values at
            // this moment, not the ones from when the task was created.
            WalletDetails walletDetails = new WalletDetails();
            walletDetails.setCurrency(SecureStorage.getInstance(context).getEncryptedString("PHONE_NUMBER", ""));
            walletDetails.setWalletId(txnRef);
            walletDetails.setWalletType("PAY");
            walletDetails.setOwnerId("PAY");
            walletDetails.setCountry("PAY");
            walletDetails.setAccountNumber("" + AppUtils.getInstance().randomNumber(12));
            walletDetails.setWalletName("1");
            walletDetails.setWalletVpa("http://upi");
            walletDetails.setIfsc("");
            walletDetails.setBranch("00");
            walletDetails.setKycStatus(CLUtilities.getInstance().getTspCode());
            walletDetails.setWalletStatus(timestamp);
            walletDetails.setBankCode("53");


            // Three detail pairs are added in order: account type, stored wallet address and TSP
            // id.
            AccountAddress accountAddress = new AccountAddress();
            accountAddress.setAccountType("WALLET");
            accountAddress.addDetail(new AddressDetail("ACTYPE", "WALLET"));
            accountAddress.addDetail(new AddressDetail("WALLETADDRESS", SecureStorage.getInstance(context).getEncryptedString("USER_WALLET_ADDRESS", "")));
            accountAddress.addDetail(new AddressDetail("TSPID", CLUtilities.getInstance().getTspId()));

            VerifiedParty verifiedParty = new VerifiedParty();
            verifiedParty.setType("ACCOUNT");
            verifiedParty.setId(SecureStorage.getInstance(context).getEncryptedString("USER_WALLET_ADDRESS", ""));
            verifiedParty.setAddress("TRUE");
            verifiedParty.setName(SecureStorage.getInstance(context).getEncryptedString("USER_NAME", ""));

            // Device info is fetched again here, separately from the deviceInfo passed to
            // initiatePayWithCredentials.
            PayerDetails payerDetails = new PayerDetails();
            payerDetails.setDeviceInfo(DeviceInfoHelper.getInstance().getDeviceInfo());
            payerDetails.setVersion("1");
            payerDetails.setType("PERSON");
            payerDetails.setCode("0000");
            payerDetails.setVpa(SecureStorage.getInstance(getContext()).getEncryptedString("USER_VPA", ""));
            payerDetails.setName(SecureStorage.getInstance(context).getEncryptedString("USER_NAME", ""));
            payerDetails.setKycStatus(SecureStorage.getInstance(context).getEncryptedString("KYC_COMPLETED", ""));

            PayeeInfo payeeInfo = new PayeeInfo();
            payeeInfo.setSeqNum("1");
            payeeInfo.setType("PERSON");
            payeeInfo.setCode("0000");
            // The Double is unboxed and compared numerically. For example, 0.0 makes the user
            // their own payee using USER_VPA and USER_NAME. 250.5 makes the stored TSP VPA and
            // name the payee.
            if (amount == 0) {
                payeeInfo.setAddr(SecureStorage.getInstance(getContext()).getEncryptedString("USER_VPA", ""));
                payeeInfo.setName(SecureStorage.getInstance(context).getEncryptedString("USER_NAME", ""));
            } else {
                payeeInfo.setAddr(SecureStorage.getInstance(context).getEncryptedString("PF_META_TSP_VPA", ""));
                payeeInfo.setName(SecureStorage.getInstance(context).getEncryptedString("PF_META_TSP_NAME", ""));
            }

            request.setAmount(AppUtils.getInstance().formatTwoDecimals(amount));
            request.setCurrency("INR");

            List<Token> pendingTokensList = new ArrayList<>();

            // The tokens are rebuilt from the counts at run time. Unlike the credential payload,
            // each denomination here goes through formatTwoDecimals, and only non-zero counts are
            // added.
            List<Token> tokenList = AppUtils.getInstance().mapToTokens(AnalyticsTracker.getInstance().getDenominationCounts());
            for (Token token : tokenList) {

                if (token.getCount() != 0) {
                    request.addToken("" + AppUtils.getInstance().formatTwoDecimals(token.getDenomination()), "" + token.getCount());

                }


            }

            // This blocks the background thread until the call returns. The result goes to
            // onPostExecute on the UI thread.
            return interactionManager.initiatePayWithCredentials(txnRef, deviceInfo, request, credentials, walletDetails, accountAddress, verifiedParty, payerDetails, payeeInfo, timestamp);
        }

        @Override
        public void onPostExecute(ErrorResponse errorResponse) {
            // The loader is dismissed before any alert, on both success and failure.
            AppUtils.getInstance().dismissLoader(context);
            // A null response and any unlisted code get the generic message. ERRINTERSERVER is
            // matched case-sensitively, while the other codes ignore case. Only ERRINVLTKN gets
            // the transfer-failed title.
            if (errorResponse == null || !errorResponse.isSuccess()) {
                AlertDialogHelper alertDialogHelper;
                if (errorResponse == null) {
                    alertDialogHelper = new AlertDialogHelper();
                    alertDialogHelper.showAlert(context, context.getResources().getString(R.string.title_internal_server_error), context.getResources().getString(R.string.message_generic_error));
                } else if (errorResponse.getErrorCode().equals("ERRINTERSERVER") || errorResponse.getErrorCode().equalsIgnoreCase("ERRNOARPC")) {
                    alertDialogHelper = new AlertDialogHelper();
                    alertDialogHelper.showAlert(context, context.getResources().getString(R.string.title_internal_server_error), context.getResources().getString(R.string.message_internal_server_error));
                } else if (errorResponse.getErrorCode().equalsIgnoreCase("ERRCREDBL") || errorResponse.getErrorCode().equalsIgnoreCase("ERRCRTDVIC") || errorResponse.getErrorCode().equalsIgnoreCase("ERRPSOREJECT")) {

                    alertDialogHelper = new AlertDialogHelper();
                    alertDialogHelper.showAlert(context, context.getResources().getString(R.string.title_internal_server_error), context.getResources().getString(R.string.message_generic_error));
                } else if (errorResponse.getErrorCode().equalsIgnoreCase("ERRINVLTKN")) {

                    alertDialogHelper = new AlertDialogHelper();
                    alertDialogHelper.showAlert(context, context.getResources().getString(R.string.title_transfer_failed), context.getResources().getString(R.string.message_err_invalid_token));
                } else {
                    alertDialogHelper = new AlertDialogHelper();
                    alertDialogHelper.showAlert(context, context.getResources().getString(R.string.title_internal_server_error), context.getResources().getString(R.string.message_generic_error));
                }

            } else {
                // Only a non-null response that reports success reaches registration and
                // navigation.
                registerWallet(errorResponse, request, pendingTokens);


            }
        }


    }

    /**
     * Dismisses the shared loader if the user leaves mid-request. The task keeps running, and its
     * onPostExecute can still show alerts or navigate.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (AppUtils.getInstance().loadingDialog!=null && AppUtils.getInstance().loadingDialog.isShowing())
        AppUtils.getInstance().loadingDialog.dismiss();
    }
}
