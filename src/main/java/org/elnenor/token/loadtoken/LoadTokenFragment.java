/*
 * Confirm-and-pay screen for loading tokens: the factory packs the amount, bank details and two
 * flags into arguments, onCreate unpacks them, and the views are bound before the chosen tokens
 * are listed. Pressing the load button starts either a UPI-app payment through a chooser, whose
 * result returns to onActivityResult, or a direct DEBIT request. Both paths end in LoadTokenTask,
 * which builds the pay request on a background thread and then opens a status screen or a failure
 * popup. The shared fields txnRef, requestId and selectedTokens carry state from one of these
 * steps to the next.
 */
package org.elnenor.token.loadtoken;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.network.model.AccountAddress;
import app.network.model.ContactInfo;
import app.network.model.PayeeInfo;
import app.network.model.PayerDetails;
import app.network.model.ReferenceHolder;
import app.network.model.TokenDetails;
import app.network.model.Transaction;

import details.AddressDetail;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import analytics.AnalyticsTracker;
import session.TokenEntry;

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
import org.elnenor.token.utils.model.Token;

import adapter.TokenListAdapter;
import upi.UpiResponse;
import errors.ErrorCodes;

public class LoadTokenFragment extends Fragment implements View.OnClickListener {

    /**
     * Log tag for the activity-result logging.
     */
    private static final String TAG = "Load_Token_UPI_Intent";
    /**
     * Filled by showSelectedTokens and passed by reference to LoadTokenTask. When amountMismatched
     * is true it is never filled, so the request carries only the total amount.
     */
    public List<Token> selectedTokens = new ArrayList<>();
    private LinearLayoutCompat userDetailsLayout;
    private LinearLayoutCompat upiLayout;
    private RecyclerView tokenListView;
    private RelativeLayout tokenListLayout;
    private AppCompatTextView chosenTokensView;
    private AppCompatTextView userNameView, bankAccountView, bankNameView, upiUserNameView, ifscCodeView, totalAmountView;
    private AppCompatButton loadButton;
    private Context context;
    private double amount;
    private AccountDetails accountDetails;
    private TokenListAdapter tokenAdapter;
    /**
     * When true, the token list stays hidden and selectedTokens stays empty.
     */
    private boolean amountMismatched;
    /**
     * Written by doInBackground and read by onPostExecute as the fallback transaction id.
     */
    private String requestId;
    private String pendingLabel;
    /**
     * Set fresh on each UPI button press and sent as both tid and tr; replaced when the payment
     * app returns a usable txnRef.
     */
    private String txnRef;//UPI transaction id
    /**
     * Decides three things: which path onClick takes, which layout setupViews shows, and whether
     * onPostExecute records a note or bank contact details.
     */
    private boolean isUpiAppPayment;

    /**
     * Amount and amountMismatched are unboxed when put into the bundle, so passing null for either
     * throws a NullPointerException.
     */
    public static LoadTokenFragment newInstance(Double amount, AccountDetails accountDetails, Boolean amountMismatched, boolean isUpiAppPayment) {
        LoadTokenFragment fragment = new LoadTokenFragment();

        Bundle args = new Bundle();

        // These keys must match those read back in onCreate.
        args.putDouble("KEY_FRAGMENT_LOAD_TOKEN_AMOUNT", amount);
        args.putParcelable("KEY_BANK_DETAILS", accountDetails);
        args.putBoolean("KEY_FRAGMENT_DATA", amountMismatched);
        args.putBoolean("KEY_IS_FROM", isUpiAppPayment);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (data != null) {
            AppLogger.getInstance().log(TAG, "onActivityResult: data: " + data.getDataString());
            if (data.getStringExtra("response") != null) {
                if (!data.getStringExtra("response").contains("://")) {
                    data.setData(Uri.parse("response://intent?" + data.getStringExtra("response")));
                } else if (data.getData() == null) {
                    data.setData(Uri.parse(data.getStringExtra("response")));
                }

                UpiResponse upiResponse = new UpiResponse();
                // Parses whichever string is now the intent's data: the wrapped response, the raw
                // response URI or the data the intent already had.
                Uri uri = Uri.parse(data.getDataString());

                upiResponse.setStatus(uri.getQueryParameter("Status"));
                upiResponse.setTxnRef(uri.getQueryParameter("txnRef"));

                // Keeps the generated txnRef unless the returned one is non-null, non-empty and
                // not the literal text "null" in any letter case.
                if (upiResponse.getTxnRef() != null && !upiResponse.getTxnRef().isEmpty() && !upiResponse.getTxnRef().toLowerCase(Locale.ROOT).equalsIgnoreCase("null")) {
                    txnRef = upiResponse.getTxnRef();
                }

                if (upiResponse.getStatus() != null) {
                    // Only SUCCESS, compared case-insensitively, goes on to submission, and the
                    // return skips the failure toast.
                    if (upiResponse.getStatus().equalsIgnoreCase("SUCCESS")) {
                        payWithUpi(txnRef);
                        return;
                    }
                }
            }
        }
        // Reached for null data, a missing response extra, a missing status or any status other
        // than SUCCESS.
        Toast.makeText(context, "Payment Failed", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Kept for use everywhere, including inside LoadTokenTask; onAttach runs before onCreate,
        // which already needs it.
        this.context = context;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_load_token:

                if (isUpiAppPayment) {
                    // Each press builds a new reference, so a retried payment never reuses the
                    // previous one.
                    txnRef = "GTZ" + AppUtils.getInstance().generateRandomString(32);
                    launchUpiPayment(v);
                } else {
                    // The DEBIT path checks connectivity before submitting and passes an empty UPI
                    // reference.
                    if (AppUtils.getInstance().isNetworkConnected(context)) {
                        submitTransaction("DEBIT", "");
                    } else {
                        AlertDialogHelper alertDialogHelper = new AlertDialogHelper();
                        alertDialogHelper.showAlert(context,
                                context.getResources().getString(R.string.title_no_internet),
                                context.getResources().getString(R.string.message_no_internet));
                    }
                }


                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.getInstance().hideTitleBar(context);
        // Without arguments the fields keep their defaults: amount 0, no account details, tokens
        // shown and the DEBIT path.
        if (getArguments() != null) {
            amount = getArguments().getDouble("KEY_FRAGMENT_LOAD_TOKEN_AMOUNT");
            accountDetails = getArguments().getParcelable("KEY_BANK_DETAILS");
            amountMismatched = getArguments().getBoolean("KEY_FRAGMENT_DATA");
            isUpiAppPayment = getArguments().getBoolean("KEY_IS_FROM");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        return inflater.inflate(R.layout.fragment_confirm_load_token, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Views must be bound first, because showSelectedTokens uses the list views that
        // setupViews finds.
        setupViews(view);

        if (!amountMismatched) {
            showSelectedTokens();
        }
    }

    /**
     * Needs txnRef to be set first, since it goes into both tid and tr; onClick does that just
     * before calling. The amount is formatted to two decimals through formatTwoDecimals.
     */
    public void launchUpiPayment(View view) {
        final String sendData =
                "upi://pay?pa=wallet@examplebank&"
                        + "pn=Example Wallet&"
                        + "tn=Load Example Wallet&"
                        + "mc=6540&"
                        + "tid=" + txnRef + "&"
                        + "tr=" + txnRef + "&"
                        + "am=" + AppUtils.getInstance().formatTwoDecimals(amount) + "&"
                        + "mode=04&"
                        + "orgid=129229&"
                        + "purpose=00&"
                        + "cu=INR";
        Uri uri = Uri.parse(sendData);
        launchUpiIntent(uri);
    }

    /**
     * The chooser lets the user pick any app that can view the upi URI. Its result comes back to
     * onActivityResult under request code 1.
     */
    private void launchUpiIntent(Uri uri) {
        Intent upiIntent = new Intent();
        upiIntent.setAction(Intent.ACTION_VIEW);
        upiIntent.setData(uri);
        Intent chooser = Intent.createChooser(upiIntent, "Pay with...");
        startActivityForResult(chooser, 1, null);
    }

    /**
     * The parameter shadows the field of the same name. requireActivity throws
     * IllegalStateException if the fragment is no longer attached.
     */
    private void payWithUpi(String txnRef) {
        boolean isConnected = AppUtils.getInstance().isNetworkConnected(requireActivity());
        if (isConnected)
            submitTransaction("UPI", txnRef);
        else {
            Toast.makeText(context, "Payment Failed", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Casts context to AppCompatActivity, so the host activity must be one or a ClassCastException
     * is thrown.
     */
    private void setupViews(View parent) {
        AppUtils.getInstance().setTitleBar(context, context.getResources().getString(R.string.title_confirm_load_token));
        AppUtils.getInstance().setStatusBarColorRes((AppCompatActivity) context, android.R.color.transparent);
        AppUtils.getInstance().setWindowBackground((AppCompatActivity) context, R.drawable.background_gradient);
        AppUtils.getInstance().unsetLightStatusBar((AppCompatActivity) context, 0);
        AppUtils.getInstance().setTitleBarColors(context, 0, ContextCompat.getColor(context, R.color.black));

        userDetailsLayout = parent.findViewById(R.id.ll_load_token_user_details);
        userNameView = parent.findViewById(R.id.tv_load_token_user_name);
        bankAccountView = parent.findViewById(R.id.tv_load_token_bank_account);
        bankNameView = parent.findViewById(R.id.tv_load_token_bank_name);
        ifscCodeView = parent.findViewById(R.id.tv_load_token_bank_ifsc_code);
        loadButton = parent.findViewById(R.id.btn_load_token);
        totalAmountView = parent.findViewById(R.id.tv_load_token_total_amount);
        tokenListView = parent.findViewById(R.id.rv_load_token_list);
        chosenTokensView = parent.findViewById(R.id.tv_confirm_tokens_chosen);
        tokenListLayout = parent.findViewById(R.id.rl_confirm_tokens_list);
        loadButton.setOnClickListener(this);


        upiLayout = parent.findViewById(R.id.ll_load_token_upi);
        upiUserNameView = parent.findViewById(R.id.tv_load_upi_user_name);

        // UPI mode swaps the bank details block for the UPI block, showing the stored user name;
        // in bank mode the UPI block keeps its layout visibility.
        if (isUpiAppPayment) {
            userDetailsLayout.setVisibility(View.GONE);
            upiLayout.setVisibility(View.VISIBLE);
            upiUserNameView.setText(SecureStorage.getInstance(context).getEncryptedString("USER_NAME", ""));
        } else {
            userDetailsLayout.setVisibility(View.VISIBLE);
        }

        // Each bank field is set only when non-null, so missing values leave the layout's own text
        // in place.
        if (accountDetails != null) {
            if (accountDetails.getAccountNumberMasked() != null) {
                bankAccountView.setText(accountDetails.getAccountNumberMasked());
            }
            if (accountDetails.getBankName() != null) {
                bankNameView.setText(accountDetails.getBankName());
            }
            if (accountDetails.getIfsc() != null) {
                ifscCodeView.setText(accountDetails.getIfsc());
            }
        }
        userNameView.setText(SecureStorage.getInstance(context).getEncryptedString("USER_NAME", ""));

        totalAmountView.setText(String.format(
                context.getResources().getString(R.string.text_transaction_amount),
                AppUtils.getInstance().formatTwoDecimals(amount))
        );
    }

    /**
     * Copies the tracker's selected tokens in map iteration order. Because key starts at 0 and the
     * list starts empty, each add at key++ behaves as an append.
     */
    private void showSelectedTokens() {
        chosenTokensView.setVisibility(View.VISIBLE);
        tokenListLayout.setVisibility(View.VISIBLE);

        int key = 0;
        for (Map.Entry<String, TokenEntry> entry : AnalyticsTracker.getInstance().getSelectedTokens().entrySet()) {
            TokenEntry t = entry.getValue();
            selectedTokens.add(key++, new Token(t.getDenomination(), t.getCount()));
        }

        // Fallback when nothing was selected: every denomination count is mapped to a token, and
        // zero-count ones are dropped. For example, counts of 2, 0 and 5 give two tokens.
        if (selectedTokens.size() == 0) {
            List<Token> allTokens = AppUtils.getInstance().mapToTokens(AnalyticsTracker.getInstance().getDenominationCounts());
            for (Token token : allTokens) {
                if (token.getCount() != 0)
                    selectedTokens.add(token);
            }
        }

        // Sorted in place before the adapter receives the same list object.
        AppUtils.getInstance().sortTokens(selectedTokens);

        tokenAdapter = new TokenListAdapter(context, selectedTokens);
        tokenListView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
        tokenListView.setAdapter(tokenAdapter);
    }

    /**
     * A new task is built on each call because an AsyncTask instance can run only once. It
     * receives selectedTokens by reference, not as a copy.
     */
    public void submitTransaction(String paymentMode, String upiRefId) {
        new LoadTokenTask(selectedTokens, paymentMode, upiRefId).execute();
    }

    private void showLoadFailure() {
        // Only an OK button is offered. Confirming replaces this screen with the dashboard, and
        // cancelling does nothing.
        AppUtils.getInstance().showPopup(context, context.getResources().getString(R.string.error_load_failed), context.getResources().getString(R.string.error_failed_to_load_erupee), context.getResources().getString(R.string.button_ok), null, false, new AppUtils.DialogCallback() {
            @Override
            public void onConfirm() {
                AppUtils.getInstance().navigateToFragment(context, DashboardFragment.newInstance(), "DASHBOARD_FRAGMENT", R.id.fl_main_activity, false, true);
            }

            @Override
            public void onCancel() {
            }
        });
    }

    /**
     * Inner class: it reads the fragment's amount, accountDetails, context and isUpiAppPayment,
     * and writes the fragment's requestId.
     */
    public final class LoadTokenTask extends AsyncTask<Void, Void, ReferenceHolder> {
        private List<Token> tokens;
        private String paymentMode;
        private String upiRefId;
        /**
         * Captured when the task is constructed, so the request and the displayed time both use
         * this one value.
         */
        private String timestamp = CLUtilities.getInstance().getTimestamp();
        private TspInteractionManager tspManager = TspInteractionManager.getInstance(NetworkConstants.deviceId, NetworkConstants.emptyValue);
        private TokenDetails tokenRequest;

        public LoadTokenTask(List<Token> tokens, String paymentMode, String upiRefId) {
            this.tokens = tokens;
            this.paymentMode = paymentMode;
            this.upiRefId = upiRefId;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread before the background work; the loader is dismissed at the
            // start of onPostExecute in every outcome.
            AppUtils.getInstance().showLoader(context, context.getResources().getString(R.string.text_please_wait));
        }

        @Override
        public ReferenceHolder doInBackground(Void... voids) {
            // A new id is made for each run and read again in onPostExecute when the response
            // carries no reference title.
            requestId = AppUtils.getInstance().generateTransactionId();
            tokenRequest = new TokenDetails();
            tokenRequest.setTotalAmount(AppUtils.getInstance().formatTwoDecimals(amount));
            tokenRequest.setCurrency("INR");
            // Zero-count tokens are skipped. Each remaining token is sent as its two-decimal
            // amount plus its count as text, for example a count of 3 as "3".
            for (Token token : tokens) {
                if (token.getCount() != 0)
                    tokenRequest.addToken("" + (AppUtils.getInstance().formatTwoDecimals(token.getAmount())), "" + token.getCount());
            }

            PayerDetails payerDetails = new PayerDetails();
            // Payer fields come from the stored PF_META_TSP_* values, and each falls back to an
            // empty string when nothing is stored.
            payerDetails.setDeviceDetails(DeviceInfoHelper.getInstance().getDeviceInfo());
            payerDetails.setVpa(SecureStorage.getInstance(getContext()).getEncryptedString("PF_META_TSP_VPA", ""));
            payerDetails.setName(SecureStorage.getInstance(context).getEncryptedString("PF_META_TSP_NAME", ""));
            payerDetails.setPin("0000");
            payerDetails.setPriority("1");
            payerDetails.setPayerType("ENTITY");

            AccountAddress payerAccount = new AccountAddress();
            payerAccount.setType("WALLET");
            // Wallet type falls back to "custodian" when nothing is stored, and the same default
            // is used for the payee account.
            payerAccount.addAddressDetail(new AddressDetail("TYPE", SecureStorage.getInstance(context).getEncryptedString("WALLET_TYPE", "custodian")));
            payerAccount.addAddressDetail(new AddressDetail("WALLETADDRESS", SecureStorage.getInstance(context).getEncryptedString("PF_META_TSP_WALLET_ADDRESS", "")));
            payerAccount.addAddressDetail(new AddressDetail("TSPID", CLUtilities.getInstance().getTspId()));

            PayeeInfo payeeInfo = new PayeeInfo();
            payeeInfo.setSeqNum("1");
            // Payee details come from the stored USER_* values, which are different keys from the
            // payer's.
            payeeInfo.setAddr(SecureStorage.getInstance(context).getEncryptedString("USER_VPA", ""));
            payeeInfo.setName(SecureStorage.getInstance(context).getEncryptedString("USER_NAME", ""));
            payeeInfo.setType("PERSON");


            AccountAddress payeeAccount = new AccountAddress();
            payeeAccount.setType("WALLET");
            payeeAccount.addAddressDetail(new AddressDetail("TYPE", SecureStorage.getInstance(context).getEncryptedString("WALLET_TYPE", "custodian")));
            payeeAccount.addAddressDetail(new AddressDetail("WALLETADDRESS", SecureStorage.getInstance(context).getEncryptedString("USER_WALLET_ADDRESS", "")));
            payeeAccount.addAddressDetail(new AddressDetail("TSPID", CLUtilities.getInstance().getTspId()));
            payeeAccount.addAddressDetail(new AddressDetail("paymentMode", paymentMode));
            // UPI adds upiRefId when it is non-null, and DEBIT adds the full account number only
            // when accountDetails is present. Any other mode adds nothing beyond paymentMode.
            if (paymentMode.equalsIgnoreCase("UPI")) {
                if (upiRefId != null) {
                    payeeAccount.addAddressDetail(new AddressDetail("upiRefId", upiRefId));
                }
            } else if (paymentMode.equalsIgnoreCase("DEBIT")) {
                if (accountDetails != null) {
                    payeeAccount.addAddressDetail(new AddressDetail("ACNUM", accountDetails.getAccountNumber()));
                }
            }

            // A blocking network call on the background thread; its result, possibly null, is
            // handed to onPostExecute.
            return tspManager.initiatePay(requestId, DeviceInfoHelper.getInstance().getDeviceInfo(), payerAccount, payeeAccount, tokenRequest, SecureStorage.getInstance(context).getEncryptedString("PHONE_NUMBER", ""), payeeInfo, payerDetails, timestamp);
        }

        @Override
        public void onPostExecute(ReferenceHolder response) {
            AppUtils.getInstance().dismissLoader(context);
            Transaction transaction = new Transaction();
            // Reformats the captured timestamp from the pattern "yyyy-MM-dd'T'HH:mm:ss" into
            // "yyyy-dd-MM hh:mm:ss a", which puts the day before the month and uses a 12-hour
            // clock.
            transaction.setTxnTime(AppUtils.getInstance().formatDateSafe(timestamp, "yyyy-MM-dd'T'HH:mm:ss", "yyyy-dd-MM hh:mm:ss a"));
            transaction.setTxnCode(paymentMode);
            // Uses String.valueOf, not the two-decimal formatter, so 150.5 becomes "150.5" and 100
            // becomes "100.0".
            transaction.setTxnAmount(String.valueOf(amount));


            ContactInfo contactInfo = new ContactInfo();

            // UPI payments record the reference as the note. Bank payments instead fill the
            // contact: bank name in vpa, masked account number in name, and the account holder's
            // name in address.
            if (isUpiAppPayment) {
                transaction.setTxnNote(upiRefId);
            } else {
                if (accountDetails != null) {
                    contactInfo.setVpa(accountDetails.getBankName());
                    contactInfo.setName(accountDetails.getAccountNumberMasked());
                    contactInfo.setAddress(accountDetails.getName());
                }
            }
            if (response != null) {
                // A successful response gives SUCCESS. A failure whose error code matches
                // String.valueOf(ErrorCodes.API_CALL_FAILURE), ignoring case, gives PENDING, and
                // every other failure gives FAILURE.
                transaction.setTxnStatus(response.isSuccess() ? "SUCCESS" : (response.getErrorCode() != null && response.getErrorCode().equalsIgnoreCase(String.valueOf(ErrorCodes.API_CALL_FAILURE))) ? "PENDING" : "FAILURE");

                String messageTxt = "";
                // The message is kept here only for failures that have a non-empty message.
                if (!response.isSuccess() && response.getMessage() != null && !response.getMessage().isEmpty()) {
                    messageTxt = response.getMessage();
                }
                // When a reference title exists it becomes the transaction id, and the message is
                // replaced by the response message even on success. Otherwise the generated
                // requestId is used.
                if (response.getReference() != null && response.getReference().getTitle() != null) {
                    transaction.setTxnId(response.getReference().getTitle());
                    messageTxt = response.getMessage();
                } else {
                    transaction.setTxnId(requestId);
                }
                AppUtils.getInstance().navigateToFragment(context, LoadTokenStatusFragment.newInstance(transaction, messageTxt, null, "FROM_DASHBOARD", contactInfo),
                        "LOAD_TOKEN_STATUS_FRAGMENT", R.id.fl_main_activity, false, true);
            } else {
                // A null response shows the failure popup instead of the status screen.
                showLoadFailure();
            }
        }
    }
}
