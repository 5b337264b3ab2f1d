/*
 * Shows a confirmation screen for unloading an amount to a bank account and then submits the
 * unload. newInstance stores the amount and bank details as arguments, onCreate reads them back,
 * and onViewCreated fills the views and builds the token list. A click on confirm asks CLUtilities
 * for credentials, and the credential callback starts UnloadTokenTask. The task sends the request
 * through TspInteractionManager on a background thread, then opens the status fragment or shows a
 * failure popup that leads to the dashboard. The tokens list is shared by the adapter, the
 * credential request and the task.
 */
package org.elnenor.token.unloadtoken;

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
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.network.model.AccountAddress;
import app.network.model.ContactInfo;
import app.network.model.CredItem;
import app.network.model.ErrorResponse;
import app.network.model.PayeeInfo;
import app.network.model.PayerDetails;
import app.network.model.TokenDetails;
import app.network.model.Transaction;
import app.network.model.VerifiedParty;
import app.network.model.WalletDetails;

import adapter.TokenListAdapter;

import errors.ErrorCodes;

import details.AddressDetail;

import analytics.AnalyticsTracker;
import session.TokenEntry;

import credential.TokenGroup;
import credential.TokenItem;
import credential.TokenRequest;

import app.network.request.WalletOperation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.elnenor.token.R;
import org.elnenor.token.dashboard.DashboardFragment;
import org.elnenor.token.network.NetworkConstants;
import org.elnenor.token.network.TspInteractionManager;
import org.elnenor.token.network.model.AccountDetails;
import org.elnenor.token.onboarding.AlertDialogHelper;
import org.elnenor.token.utils.AppLogger;
import org.elnenor.token.utils.AppUtils;
import org.elnenor.token.utils.CLUtilities;
import org.elnenor.token.utils.DeviceInfoHelper;
import org.elnenor.token.utils.SecureStorage;
import org.elnenor.token.utils.TokenUtils;
import org.elnenor.token.utils.model.Token;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link UnloadTokenFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class UnloadTokenFragment extends Fragment implements View.OnClickListener {

    /**
     * Read from the arguments in onCreate, and stays 0 when there are none. It drives the total
     * shown on screen, the amount passed to getCredentials, the TokenDetails amount and the amount
     * reported in the status Transaction.
     */
    private double amount;

    /**
     * Regenerated on every submit, so it always holds the ID of the most recent submit; each
     * UnloadTokenTask takes the ID of its own submit from the credential callback.
     */
    private String transactionId;
    /**
     * Bound in setupViews. Each bank field keeps its layout text when the matching AccountDetails
     * value is null.
     */
    private AppCompatTextView userNameView;
    private AppCompatTextView bankAccountView;
    private AppCompatTextView bankNameView;
    private AppCompatTextView ifscCodeView;
    private AppCompatTextView totalAmountView;
    private AppCompatButton confirmButton;
    /**
     * Set in onAttach, which runs before onCreate, so onCreate can already use it. setupViews
     * casts it to AppCompatActivity, so the host must be one.
     */
    private Context context;
    private RecyclerView tokenList;
    private TokenListAdapter tokenAdapter;
    /**
     * May be null when no arguments were given, so every read checks for null first.
     */
    private AccountDetails bankDetails;
    private final String title = "Unload Token";

    /**
     * Filled by setupTokenList and handed by reference to the adapter and, on submit, to the
     * credential request and the task, so all of them see the same entries.
     */
    private List<Token> tokens = new ArrayList<>();

    public UnloadTokenFragment() {
        // Required empty public constructor
    }

    /**
     * Starts a new transaction ID and timestamp, builds a TokenRequest from the tokens with a
     * non-zero count, and asks CLUtilities for credentials. The unload continues asynchronously in
     * the callback. Any exception while building the request or calling getCredentials resyncs the
     * wallet and shows the failure dialog.
     */
    private void submitUnloadRequest(WalletOperation operation, Double amountToUnload, List<Token> tokens) {
        // The new ID is passed into the callback's constructor, so a later submit does not change
        // the ID that an earlier callback hands to its task.
        transactionId = AppUtils.getInstance().generateTransactionId();
        TokenRequest tokenRequest = new TokenRequest();
        // The same timestamp goes to getCredentials and is captured by the callback for the task.
        // This keeps the credentials and the pay request on one timestamp.
        String timeStamp = CLUtilities.getInstance().getTimestamp();
        CLUtilities.CredentialCallback callback = null;
        try {
            // Only PAY builds a callback; for any other operation getCredentials receives null.
            if (operation == WalletOperation.PAY) {
                callback = new CLUtilities.CredentialCallback(transactionId) {
                    @Override
                    public void onResult(List<CredItem> payInfoList, Bundle extras) {

                        // Non-empty credentials start the task, with the callback's label as its
                        // transaction ID. A null or empty list means no credentials came back, so
                        // the wallet is resynced and the failure dialog is shown.
                        if (payInfoList != null && payInfoList.size() != 0) {
                            new UnloadTokenTask(label, tokens, timeStamp, payInfoList).execute();
                        } else {
                            CLUtilities.getInstance().syncWallet(context,null);
                            showUnloadFailedDialog();
                        }
                    }
                };
            }

            // No groups are ever added, so the request carries only the individual token items.
            ArrayList<TokenGroup> groups = new ArrayList<>();

            ArrayList<TokenItem> items = new ArrayList<>();
            for (Token token : tokens) {
                // Zero-count denominations are left out. For example, Token(10, 3) becomes count
                // "3" with amount formatTwoDecimals(10), while Token(50, 0) adds nothing.
                if (token.getCount() != 0) {
                    TokenItem tokenItem = new TokenItem();
                    tokenItem.count = token.getCount() + "";
                    tokenItem.amount = AppUtils.getInstance().formatTwoDecimals(token.getAmount()) + "";
                    items.add(tokenItem);
                }
            }
            tokenRequest.groups = groups;
            tokenRequest.tokens = items;
            // Phone number, VPA and TSP VPA come from SecureStorage with an empty-string default,
            // so a missing value is sent as "" rather than stopping the call.
            CLUtilities.getInstance().getCredentials(context, transactionId,
                    SecureStorage.getInstance(getContext()).getEncryptedString("PHONE_NUMBER", ""),
                    AppUtils.getInstance().formatTwoDecimals(amountToUnload), operation,
                    SecureStorage.getInstance(getContext()).getEncryptedString("USER_VPA", ""),
                    SecureStorage.getInstance(getContext()).getEncryptedString("PF_META_TSP_VPA", ""),
                    tokenRequest, callback, timeStamp);
        } catch (Exception ex) {
            // Handles failures thrown before the callback exists or during getCredentials, the
            // same way as an empty credential result.
            CLUtilities.getInstance().syncWallet(context,null);
            showUnloadFailedDialog();
        }
    }

    /**
     * Sets the title text, a transparent status bar, the gradient window background and black
     * title colours on the host activity, then binds the views and the confirm listener.
     */
    private void setupViews(View view) {
        AppUtils.getInstance().setTitleBar(context, context.getResources().getString(R.string.title_confirm_un_load_token));
        AppUtils.getInstance().setStatusBarColorRes((AppCompatActivity) context, android.R.color.transparent);
        AppUtils.getInstance().setWindowBackground((AppCompatActivity)context, R.drawable.background_gradient);

        AppUtils.getInstance().unsetLightStatusBar((AppCompatActivity)context, 0);
        AppUtils.getInstance().setTitleBarColors(context, 0, ContextCompat.getColor(context,R.color.black));

        userNameView = view.findViewById(R.id.tv_unload_token_user_name);
        userNameView.setText(SecureStorage.getInstance(context).getEncryptedString("USER_NAME", ""));
        bankAccountView = view.findViewById(R.id.tv_unload_token_bank_account);
        bankNameView = view.findViewById(R.id.tv_unload_token_bank_name);
        ifscCodeView = view.findViewById(R.id.tv_unload_token_bank_ifsc_code);
        confirmButton = view.findViewById(R.id.btn_unload_token);

        totalAmountView = view.findViewById(R.id.tv_unload_token_total_amount);
        // The total shows the fragment amount formatted to two decimals, not a sum of the token
        // rows.
        totalAmountView.setText("e\u20b9" + AppUtils.getInstance().formatTwoDecimals(amount));

        tokenList = view.findViewById(R.id.rv_unload_token_list);

        confirmButton.setOnClickListener(this);
        // Each bank field is set only when both the details object and that field are non-null.
        if (bankDetails != null) {
            if(bankDetails.getName()!=null) {
                bankAccountView.setText(bankDetails.getName());
            }
            if(bankDetails.getBankName()!=null) {
                bankNameView.setText(bankDetails.getBankName());
            }

            if(bankDetails.getIfsc()!=null) {
                ifscCodeView.setText(bankDetails.getIfsc());
            }

        }
    }

    /**
     * Builds the displayed and submitted token list. Each selected entry becomes a Token of
     * (denomination, count), inserted at positions 0, 1, 2 and so on in the map's iteration order.
     * The fallback runs only when the map gave nothing.
     */
    private void setupTokenList() {
        Map<String, TokenEntry> tokensMap = AnalyticsTracker.getInstance().getSelectedTokens();
        int idx = 0;
        for (Map.Entry<String, TokenEntry> tk : tokensMap.entrySet()) {

            TokenEntry tokenEntry = tk.getValue();
            int count = tokenEntry.getCount();
            double tokenValue = tokenEntry.getDenomination();
            tokens.add(idx, new Token(tokenValue, count));
            idx = idx + 1;
        }

        // No stored tokens: derive the denominations from the wallets for the amount
        if (tokens.size() == 0) {
            // selectTokens picks counts from the wallet's denomination counts to cover the amount.
            // Tokens with a count of zero are dropped, so the list holds only denominations that
            // are actually used.
            for (Token token : AppUtils.getInstance().mapToTokens(
                    TokenUtils.selectTokens(
                            AnalyticsTracker.getInstance().getDenominationCounts(),
                            amount))) {
                if (token.getCount() != 0) {
                    tokens.add(token);
                }
            }
        }

        // Sorted before the adapter is built, so the order on screen is the order sent in both
        // requests.
        AppUtils.getInstance().sortTokens(tokens);
        tokenAdapter = new TokenListAdapter(context, tokens);
        tokenList.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
        tokenList.setAdapter(tokenAdapter);
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment UnloadTokenFragment.
     */
    public static UnloadTokenFragment newInstance(double amount,
                                                  AccountDetails bankDetails) {
        // These argument keys must match the ones onCreate reads back.
        UnloadTokenFragment fragment = new UnloadTokenFragment();
        Bundle args = new Bundle();
        args.putSerializable("KEY_BANK_DETAILS", bankDetails);
        args.putDouble("KEY_FRAGMENT_LOAD_TOKEN_AMOUNT", amount);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = context;
    }

    /**
     * The returned view reaches onViewCreated, which looks up all the views in it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_confirm_unload_token, container, false);
    }

    /**
     * setupViews must run first because it binds tokenList, which setupTokenList uses.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupViews(view);
        setupTokenList();
    }

    /**
     * Submits only when the network is connected; otherwise it shows an alert and nothing is sent.
     * Each tap makes a new submit with a new transaction ID.
     */
    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == R.id.btn_unload_token) {
            if (AppUtils.getInstance().isNetworkConnected(context)) {
                submitUnloadRequest(WalletOperation.PAY, amount, tokens);
            } else {
                new AlertDialogHelper().showAlert(context,
                        context.getResources().getString(R.string.title_no_internet),
                        context.getResources().getString(R.string.message_no_internet));
            }
        }
    }

    /**
     * hideTitleBar relies on the context that onAttach has already stored. With no arguments,
     * amount stays 0 and bankDetails stays null.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.getInstance().hideTitleBar(context);
        if (getArguments() != null) {
            amount = getArguments().getDouble("KEY_FRAGMENT_LOAD_TOKEN_AMOUNT");
            bankDetails = (AccountDetails) getArguments().getSerializable("KEY_BANK_DETAILS");
        }
    }

    /**
     * Non-static inner task that is given its submit's transaction ID and reads the fragment's
     * amount, bankDetails and context directly. The loader it shows before running is dismissed
     * in onPostExecute.
     */
    public final class UnloadTokenTask extends AsyncTask<Void, Void, ErrorResponse> {
        /**
         * Each task gets its manager from getInstance with the device ID and empty-value
         * constants.
         */
        private final TspInteractionManager tspInteractionManager = TspInteractionManager.getInstance(
                NetworkConstants.deviceId, NetworkConstants.emptyValue);
        public TokenDetails transactionRequest;
        public List<Token> tokens;
        public String timestamp;
        public List<CredItem> payInfoList;
        public String transactionId;

        /**
         * transactionId is the ID of this task's own submit, while the outer fragment field may
         * already hold a newer one.
         */
        public UnloadTokenTask(String transactionId, List<Token> tokens, String timestamp, List<CredItem> payInfoList) {
            this.transactionId = transactionId;
            this.tokens = tokens;
            this.timestamp = timestamp;
            this.payInfoList = payInfoList;
        }

        /**
         * Runs on the UI thread before doInBackground, so the loader is visible before any network
         * work starts.
         */
        @Override
        public void onPreExecute() {
            super.onPreExecute();
            AppUtils.getInstance().showLoader(context, context.getResources().getString(R.string.text_please_wait));
        }

        /**
         * Builds the wallet, address, verified-party, payer and payee objects from stored values
         * and fixed values. It then builds a TokenDetails with the amount and the non-zero tokens,
         * and calls initiatePayWithCredentials with the credentials. transactionRequest is kept in
         * a field because onPostExecute passes it on.
         */
        @Override
        public ErrorResponse doInBackground(Void... voids) {
            transactionRequest = new TokenDetails();
            WalletDetails txnDetails = new WalletDetails();
            txnDetails.setCurrency(SecureStorage.getInstance(context).getEncryptedString("PHONE_NUMBER", ""));
            txnDetails.setWalletId(transactionId);
            txnDetails.setWalletType("PAY");
            txnDetails.setOwnerId("PAY");
            txnDetails.setCountry("PAY");
            txnDetails.setAccountNumber(AppUtils.randomNumber(12) + "");
            txnDetails.setWalletName("1");
            txnDetails.setWalletVpa("http://upi");
            txnDetails.setIfsc("");
            txnDetails.setBranch("00");
            txnDetails.setKycStatus(CLUtilities.getInstance().getTspCode());
            txnDetails.setWalletStatus(timestamp);
            txnDetails.setBankCode("54");

            AccountAddress address = new AccountAddress();
            address.setType("WALLET");
            address.addDetail(new AddressDetail("ACTYPE", "WALLET"));
            address.addDetail(new AddressDetail("WALLETADDRESS", SecureStorage.getInstance(context).getEncryptedString("USER_WALLET_ADDRESS", "")));
            address.addDetail(new AddressDetail("TSPID", CLUtilities.getInstance().getTspId()));
            // The account-number detail is added only when bank details were supplied.
            if (bankDetails != null) {
                address.addDetail(new AddressDetail("ACNUM", bankDetails.getAccountNumber()));
            }

            VerifiedParty verifiedAddress = new VerifiedParty();
            verifiedAddress.setType("ACCOUNT");
            verifiedAddress.setId(SecureStorage.getInstance(context).getEncryptedString("USER_WALLET_ADDRESS", ""));
            verifiedAddress.setAddress("TRUE");
            verifiedAddress.setName(SecureStorage.getInstance(context).getEncryptedString("USER_NAME", ""));

            PayerDetails payerDetails = new PayerDetails();
            payerDetails.setDeviceInfo(DeviceInfoHelper.getInstance().getDeviceInfo());
            payerDetails.setVpa(SecureStorage.getInstance(getContext()).getEncryptedString("USER_VPA", ""));
            payerDetails.setName(SecureStorage.getInstance(context).getEncryptedString("USER_NAME", ""));
            payerDetails.setPin("0000");
            payerDetails.setAccountType("1");
            payerDetails.setPayerType("PERSON");
            payerDetails.setKycStatus(SecureStorage.getInstance(context).getEncryptedString("KYC_COMPLETED", ""));

            PayeeInfo payeeInfo = new PayeeInfo();
            payeeInfo.setType("1");
            payeeInfo.setAddr(SecureStorage.getInstance(context).getEncryptedString("PF_META_TSP_VPA", ""));
            payeeInfo.setName(SecureStorage.getInstance(context).getEncryptedString("PF_META_TSP_NAME", ""));
            payeeInfo.setType("PERSON");
            payeeInfo.setCode("0000");

            // The amount is the fragment's amount and the token lines are formatted separately, so
            // nothing here checks that the tokens add up to it.
            transactionRequest.setAmount(AppUtils.getInstance().formatTwoDecimals(amount));
            transactionRequest.setCurrency("INR");

            // Uses the same zero-count filter as the credential request, so both requests list the
            // same denominations.
            for (Token token : tokens) {
                if (token.getCount() != 0) {
                    transactionRequest.addToken(AppUtils.getInstance().formatTwoDecimals(token.getAmount()) + "",
                            token.getCount() + "");
                }
            }

            return tspInteractionManager.initiatePayWithCredentials(transactionId,
                    DeviceInfoHelper.getInstance().getDeviceInfo(), transactionRequest,
                    payInfoList, txnDetails, address, verifiedAddress, payerDetails,
                    payeeInfo, timestamp);
        }

        /**
         * Runs on the UI thread. The transaction ID comes from the response's result data when
         * present, otherwise from this task. The status is SUCCESS only when the response succeeds
         * and syncRegisterState returns true, and the balance is then refreshed. Any other case
         * resyncs the wallet and gives PENDING when the error code matches API_CALL_FAILURE
         * ignoring case, else FAILURE. A null response shows the failure popup instead of the
         * status screen.
         */
        @Override
        public void onPostExecute(ErrorResponse errorResponse) {
            AppUtils.getInstance().dismissLoader(context);
            Transaction transaction = new Transaction();
            transaction.setTxnTime(AppUtils.getInstance().formatDateSafe(timestamp, "yyyy-MM-dd'T'HH:mm:ss", "yyyy-dd-MM hh:mm:ss a"));
            // String concatenation uses Double's text form, so 100 becomes "100.0" and is not
            // formatted to two decimals.
            String amountTransferred = amount + "";
            transaction.setTxnAmount(amountTransferred);
            String bankName = bankDetails != null ? bankDetails.getBankName() : null;
            String bankAccountName = bankDetails != null ? bankDetails.getName() : null;
            String accountHolderName = bankDetails != null ? bankDetails.getName() : null;
            ContactInfo contactInfo = new ContactInfo();
            contactInfo.setVpa(bankName);
            contactInfo.setName(bankAccountName);
            contactInfo.setAddress(accountHolderName);

            if (errorResponse != null) {
                if (errorResponse.getResultData() != null && errorResponse.getResultData().getTxnId() != null) {
                    transaction.setTxnId(errorResponse.getResultData().getTxnId());
                } else {
                    transaction.setTxnId(transactionId);
                }
                String status = "FAILURE";
                // Short-circuit evaluation means registerState is attempted only for a successful
                // response. For example, a success whose state registration fails ends as FAILURE
                // and triggers syncWallet.
                if (errorResponse.isSuccess() && syncRegisterState(errorResponse, transactionRequest,tokens, timestamp)) {
                    CLUtilities.getInstance().refreshBalance(context);
                    status = "SUCCESS";
                } else {
                    CLUtilities.getInstance().syncWallet(context,null);
                    if (errorResponse.getErrorCode() != null &&
                            errorResponse.getErrorCode().equalsIgnoreCase(ErrorCodes.API_CALL_FAILURE + "")) {
                        status = "PENDING";
                    }
                }
                transaction.setTxnStatus(status);
                // The status fragment replaces the current one in fl_main_activity under the tag
                // UN_LOAD_TOKEN_STATUS_FRAGMENT, and gets the response's error message even on
                // success.
                AppUtils.getInstance().navigateToFragment(context,
                        UnloadTokenStatusFragment.newInstance(transaction, errorResponse.getErrorMessage(),
                                transactionRequest, "FROM_DASHBOARD", contactInfo), "UN_LOAD_TOKEN_STATUS_FRAGMENT",
                        R.id.fl_main_activity, false, true);
            } else {
                showUnloadFailedDialog();
            }
        }
    }

    /**
     * Returns false without calling the service when the response has no CredItem. Otherwise it
     * returns registerState's result for the phone number, device ID, wallet address and the
     * CredItem's payload. The result is always logged, and a false result also logs that a sync is
     * required.
     */
    private boolean syncRegisterState(ErrorResponse errorResponse, TokenDetails transactionRequest, List<Token> tokens,
                                      String timestamp) {

        boolean status = false;
        CredItem credItem = errorResponse.getCredItem();
        if (credItem != null) {
            status = AnalyticsTracker.getInstance().getServices().registerState(SecureStorage.getInstance(context).getEncryptedString("PHONE_NUMBER", ""),
                    DeviceInfoHelper.getInstance().getDeviceInfo().getDeviceId(),
                    SecureStorage.getInstance(context).getEncryptedString("USER_WALLET_ADDRESS", ""),
                    credItem.getAccountAddress().getPayload()
            );
        }
        AppLogger.getInstance().log("registerState status", String.valueOf(status));
        if (!status) {
            AppLogger.getInstance().log("SDK-LOG", "Unload- updation in CL failed," +
                    " sync required");
        }
        return status;
    }

    /**
     * Shows a single-button popup. Confirming navigates to the dashboard and cancelling does
     * nothing. It is used for an empty credential result, an exception during submit and a null
     * task response.
     */
    private void showUnloadFailedDialog() {
        AppUtils.getInstance().showPopup(context, context.getResources().getString(R.string.error_unload_failed),
                context.getResources().getString(R.string.error_failed_to_unload_erupee),
                context.getResources().getString(R.string.button_ok),
                null, false, new AppUtils.DialogCallback() {
                    @Override
                    public void onConfirm() {
                        AppUtils.getInstance().navigateToFragment(context, DashboardFragment.newInstance(),
                                "DASHBOARD_FRAGMENT",
                                R.id.fl_main_activity, false, true);
                    }

                    @Override
                    public void onCancel() {

                    }
                });
    }
}
