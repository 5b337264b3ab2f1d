/*
 * Confirms and sends a token payment to a payee that was checked earlier, then opens a status
 * screen with the result. newInstance packs the amount, payee details, flag and note into
 * arguments, and onCreate reads them back. onViewCreated gets the activity-wide view model and
 * calls initViews, which fills the screen and picks tokensToSend. A tap on send runs proceedSend,
 * which checks the payee, the per-transaction token cap and the network. startPayment then builds
 * the selected and change token lists and asks CLUtilities for signed credentials. The credential
 * callback starts SendTokenTransactionTask, which builds the request from the fields
 * transactionId, transactionDate, validateResponse and tokensToSend, and routes the response to
 * the success or pending screen.
 */
package org.elnenor.token.sendtoken;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.textfield.TextInputEditText;

import viewmodel.SendTokenViewModel;

import app.network.model.AccountAddress;
import app.network.model.CredItem;
import app.network.model.DeviceInfo;
import app.network.model.ErrorResponse;
import app.network.model.PayeeInfo;
import app.network.model.PayerDetails;
import app.network.model.PaymentDetails;
import app.network.model.TokenDetails;
import app.network.model.Transaction;
import app.network.model.VerifiedParty;
import app.network.model.WalletDetails;

import app.network.request.ActionListener;
import app.network.request.WalletOperation;

import details.AddressDetail;

import analytics.AnalyticsTracker;

import androidx.core.content.ContextCompat;

import payload.ChangeTokenItem;
import payload.PaymentTokens;
import payload.SelectedTokenItem;

import adapter.TokenListAdapter;

import java.util.ArrayList;
import java.util.List;

import org.elnenor.token.MainActivity;
import org.elnenor.token.R;
import org.elnenor.token.dashboard.DashboardFragment;
import org.elnenor.token.network.NetworkConstants;
import org.elnenor.token.network.TspInteractionManager;
import org.elnenor.token.onboarding.AlertDialogHelper;
import org.elnenor.token.utils.AppLogger;
import org.elnenor.token.utils.AppUtils;
import org.elnenor.token.utils.CLUtilities;
import org.elnenor.token.utils.DeviceInfoHelper;
import org.elnenor.token.utils.SecureStorage;
import org.elnenor.token.utils.TokenUtils;
import org.elnenor.token.utils.model.Token;

/**
 * Confirmation screen for sending tokens to a validated payee. It reads the amount, the payee
 * details and the pickTokensForAmount flag from its arguments, and it casts its context to MainActivity
 * and AppCompatActivity throughout.
 */
public class SendTokenUserDetailsFragment extends Fragment implements View.OnClickListener {
    /**
     * Activity-scoped view model fetched in onViewCreated; onPause, onStop and onDestroyView
     * dereference it, so it must be set before any of them run.
     */
    private SendTokenViewModel viewModel;
    /**
     * Overwritten by proceedSend and again by startPayment, then read by the async task after
     * signing, so it must stay unchanged between the credential request and the task.
     */
    private String transactionId;
    /**
     * Timestamp set once per send in proceedSend; it is signed in getCredentials, sent in the
     * request, and formatted for the status record on both outcomes.
     */
    private  String transactionDate;
    private String payeeVpa;
    /**
     * Set in onAttach; every other method relies on it and casts it to MainActivity or
     * AppCompatActivity.
     */
    private Context context;
    /**
     * Read from arguments; it is shown on screen and used as the amount on the status record,
     * while the request amount travels separately as amountValue.
     */
    private double amount;
    private String referenceNote;
    private AppCompatButton btnSend;
    private AppCompatTextView tvUserName, tvTotalAmount, tvVpa;
    /**
     * initViews appends the activity's tokens to this separate list when the view is built.
     */
    private List<Token> selectedTokens = new ArrayList<>();

    private RecyclerView rvTokenList;
    /**
     * Payee details from the arguments; proceedSend refuses to send when this or its VPA is null,
     * so the task can read it without checks.
     */
    private PaymentDetails validateResponse;
    private TokenListAdapter tokenListAdapter;
    private AppCompatTextView tvLabelTokenSelected;
    private TokenDetails transactionDetails;
    /**
     * Chooses where tokensToSend comes from and whether the selected-token list is shown.
     */
    private boolean pickTokensForAmount;
    /**
     * When pickTokensForAmount is false, initViews makes this the activity's own token list, not a copy.
     */
    private List<Token> tokensToSend = new ArrayList<>();


    /**
     * The view argument is ignored; it only matches the click-listener shape used for the sheet's
     * back button.
     */
    private static void dismissDialog(BottomSheetDialog dialog, View view) {
        dialog.dismiss();
    }

    /**
     * Consumes only the Enter key-down, hiding the keyboard; every other key, and the Enter
     * key-up, returns false so the edit text handles it normally.
     */
    private boolean handleNoteKey(View view, int keyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            return true;
        }
        return false;
    }

    /**
     * Closes the note sheet, clears the tracked screen and sends with the typed note, or with an
     * empty note when the field is blank.
     */
    private void onSendClicked(BottomSheetDialog dialog, TextInputEditText textInputEditText, Double amountValue, View view) {
        dialog.dismiss();
        AnalyticsTracker.getInstance().setScreen(null);

            if(!textInputEditText.getText().toString().isEmpty()) {
                proceedSend(amountValue, textInputEditText.getText().toString());
            }
            else {
                proceedSend(amountValue, "");
            }
    }



    public static SendTokenUserDetailsFragment newInstance( double amount, PaymentDetails validateResponse, boolean pickTokensForAmount) {
        // Delegates with an empty note, so onCreate always reads a non-null note.
        return newInstance(amount, validateResponse, pickTokensForAmount, "");
    }

    /**
     * Same as above, with a note that is sent with the payment (used when paying a request).
     */
    public static SendTokenUserDetailsFragment newInstance( double amount, PaymentDetails validateResponse, boolean pickTokensForAmount, String note) {
        SendTokenUserDetailsFragment fragment = new SendTokenUserDetailsFragment();
        Bundle args = new Bundle();
        // These keys must match the ones onCreate reads; the amount goes under KEY_FRAGMENT_DATA
        // and the token-picking flag under KEY_FRAGMENT_USER_ACTION.
        args.putDouble("KEY_FRAGMENT_DATA", amount);
        // putSerializable requires PaymentDetails to be Serializable, and onCreate casts it back
        // to that type.
        args.putSerializable("KEY_FRAGMENT_VALIDATE_RESPONSE", validateResponse);
        args.putBoolean("KEY_FRAGMENT_USER_ACTION", pickTokensForAmount);
        args.putString("KEY_FRAGMENT_NOTE", note);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Runs on the UI thread after a successful response; returns true only when a signed
     * credential is present and registerState accepts it, and shows the failure dialog on either
     * of the two false paths.
     */
    private boolean registerTransaction(ErrorResponse response, TokenDetails transactionDetails, List<Token> pendingTokenList) {
        boolean registerStatus = false;
        CredItem signedCredential = response.getSignedCredential();
        Transaction transactionData = null;
        if (signedCredential != null) {
            AppLogger.getInstance().log("getEncryptedBase64String", signedCredential.getData().getPayload());
            // Phone number, device id, wallet address and the signed payload go to registerState;
            // missing stored values are sent as empty strings.
            registerStatus = AnalyticsTracker.getInstance().getServices().registerState(SecureStorage.getInstance(context).getString("PHONE_NUMBER", ""), DeviceInfoHelper.getInstance().getDeviceInfo().getDeviceId(), SecureStorage.getInstance(context).getString("USER_WALLET_ADDRESS", ""), signedCredential.getData().getPayload());
            if (registerStatus) {
                transactionData = new Transaction();
                // Converts transactionDate from the request pattern into the display pattern used
                // by the status screen.
                transactionData.setTxnTime(AppUtils.getInstance().formatDateSafe(transactionDate, "yyyy-MM-dd'T'HH:mm:ss", "yyyy-dd-MM hh:mm:ss a"));
                transactionData.setTxnStatus("SUCCESS");
                // Prefers the id inside txnInfo and falls back to the response's top-level txnId
                // when txnInfo or its id is null.
                transactionData.setTxnId(response.getTxnInfo() == null || response.getTxnInfo().getId() == null ? response.getTxnId() : response.getTxnInfo().getId());
                transactionData.setToName(validateResponse.getName());
                transactionData.setPayeeVpa(validateResponse.getVpa());
                transactionData.setTxnAmount(AppUtils.getInstance().formatTwoDecimals(amount));
                CLUtilities.getInstance().refreshBalance(context);
                // The amount argument is parsed from the two-decimal string the task stored, so a
                // send of 150 arrives as 150.0.
                AppUtils.getInstance().navigateToFragment(context, SendTokenStatusFragment.newInstance(pendingTokenList, Double.parseDouble(transactionDetails.getAmount()), transactionData, response.getStatusMessage(), "",false, transactionDetails,response), "SEND_TOKEN_STATUS_FRAGMENT", R.id.fl_main_activity,false, true);
            } else {
                showTransferFailedDialog();
            }
        } else {
            showTransferFailedDialog();
        }
        return registerStatus;
    }

    /**
     * Non-static inner task, so it reads the fragment's fields at run time; doInBackground runs
     * off the UI thread, while onPreExecute and onPostExecute run on it.
     */
    public final class SendTokenTransactionTask extends AsyncTask<Void, Void, ErrorResponse> {

        private String note;
        private List<CredItem> tokenSignList;

        private TspInteractionManager tspManager = TspInteractionManager.getInstance(NetworkConstants.deviceId, NetworkConstants.emptyValue);
        private DeviceInfo deviceInfo;
        private Double amountValue;
        /**
         * Filled in doInBackground and read in onPostExecute on both outcomes, so its amount is
         * set by the time the status screen is built.
         */
        public TokenDetails transactionInfo;
        /**
         * Starts empty and is passed as is to the status screen on both outcomes.
         */
        private List<Token> pendingTokens;

        /**
         * doInBackground sets the note as the request note.
         */
        public SendTokenTransactionTask(DeviceInfo deviceInfo, String note, List<CredItem> signedResponseList, Double amountValue) {
            this.deviceInfo = deviceInfo;
            this.note = note;
            this.tokenSignList = signedResponseList;
            this.amountValue = amountValue;
            this.transactionInfo = new TokenDetails();
            this.pendingTokens = new ArrayList<>();
        }

        @Override
        public ErrorResponse doInBackground(Void... unused) {
            // transactionId and transactionDate must be the values the credentials were signed
            // with. startPayment regenerates transactionId before creating this task, so the id
            // proceedSend set is not the one used here.
            // The builder fills the Txn template by position, so each value goes into the setter
            // for its slot: mobile in currency, txn id in walletId, note in walletType, txn type in
            // ownerId, sub type in country, customer ref in accountNumber, ref URL in walletVpa,
            // ref id in walletName, initiation mode in branch, org id in kycStatus, timestamp in
            // walletStatus and purpose in bankCode.
            WalletDetails wi = new WalletDetails();
            wi.setCurrency(SecureStorage.getInstance(context).getString("PHONE_NUMBER", ""));
            wi.setWalletId(transactionId);
            wi.setWalletType(note);
            wi.setOwnerId("PAY");
            wi.setCountry("PAY");
            // A new random value is drawn each time the request is built.
            wi.setAccountNumber(AppUtils.getInstance().randomNumber(12) + "");
            wi.setWalletVpa("http://upi");
            wi.setWalletName("");
            wi.setBranch("00");
            wi.setKycStatus(CLUtilities.getInstance().getTspCode());
            wi.setWalletStatus(transactionDate);
            wi.setBankCode("54");

            // Payer account identifies the sender by stored wallet address and the TSP id from
            // CLUtilities.
            AccountAddress payerAccount = new AccountAddress();
            payerAccount.setType("WALLET");
            payerAccount.addDetail(new AddressDetail("ACTYPE", "WALLET"));
            payerAccount.addDetail(new AddressDetail("WALLETADDRESS", SecureStorage.getInstance(context).getString("USER_WALLET_ADDRESS", "")));
            payerAccount.addDetail(new AddressDetail("TSPID", CLUtilities.getInstance().getTspId()));

            VerifiedParty vp = new VerifiedParty();
            vp.setType("ACCOUNT");
            vp.setId(SecureStorage.getInstance(context).getString("USER_WALLET_ADDRESS", ""));
            vp.setAddress("TRUE");
            vp.setName(SecureStorage.getInstance(context).getString("USER_NAME", ""));

            PayerDetails payerDet = new PayerDetails();
            payerDet.setDevice(DeviceInfoHelper.getInstance().getDeviceInfo());
            // Reads the VPA through getContext() rather than the stored context field.
            payerDet.setAddr(SecureStorage.getInstance(getContext()).getString("USER_VPA", ""));
            payerDet.setName(SecureStorage.getInstance(context).getString("USER_NAME", ""));
            payerDet.setType("PERSON");
            payerDet.setCode("0000");
            payerDet.setSeqNum("1");
            payerDet.setKycStatus(SecureStorage.getInstance(context).getString("KYC_COMPLETED", ""));

            PayeeInfo payeeInfo = new PayeeInfo();
            payeeInfo.setSeqNum("1");

            // Each payee field is copied only when present; a missing code falls back to "0000" so
            // the code is always set.
            if (validateResponse.getVpa() != null) {
                payeeInfo.setAddr(validateResponse.getVpa());
            }
            if (validateResponse.getName() != null) {
                payeeInfo.setName(validateResponse.getName());
            }
            if (validateResponse.getType() != null) {
                payeeInfo.setType(validateResponse.getType());
            }
            if (validateResponse.getCode() != null) {
                payeeInfo.setCode(validateResponse.getCode());
            } else {
                payeeInfo.setCode("0000");
            }
            // The request amount comes from amountValue passed through proceedSend and
            // startPayment, not from the amount field.
            transactionInfo.setAmount(AppUtils.getInstance().formatTwoDecimals(amountValue));
            transactionInfo.setCurrency("INR");
            for (Token token : tokensToSend) {
                // Zero-count entries are skipped; for 500×1, 100×0 and 50×2 only the 500 and 50
                // denominations are added, with counts "1" and "2".
                if (token.getCount() != 0) {
                    transactionInfo.addToken(AppUtils.getInstance().formatTwoDecimals(token.getDenomination()) + "", token.getCount() + "");
                }
            }
            // May return null or a failed response; onPostExecute treats both as pending rather
            // than as failed.
            return tspManager.initiatePayWithCredentials(transactionId, deviceInfo, transactionInfo, tokenSignList, wi, payerAccount, vp, payerDet, payeeInfo, transactionDate);
        }

        @Override
        public void onPostExecute(ErrorResponse response) {
            // Dismisses the loader from onPreExecute before either branch navigates away.
            AppUtils.getInstance().dismissLoader(context);
            if (response != null && response.isSuccess()) {
                registerTransaction(response, transactionInfo, pendingTokens);
            } else {
                // Without a successful response the wallet is synced and the payment is recorded
                // as PENDING; the status screen gets the error message, or null when no response
                // arrived.
                CLUtilities.getInstance().syncWallet(context,null);
                Transaction transaction= new Transaction();
                transaction.setTxnTime(AppUtils.getInstance().formatDateSafe(transactionDate, "yyyy-MM-dd'T'HH:mm:ss", "yyyy-dd-MM hh:mm:ss a"));
                transaction.setTxnStatus("PENDING");
                // Unlike the success path, the fallback here is the local transactionId, which
                // also covers a null response.
                transaction.setTxnId(response == null || response.getTxnInfo() == null || response.getTxnInfo().getId() == null ? transactionId : response.getTxnInfo().getId());
                transaction.setToName(validateResponse.getName());
                transaction.setPayeeVpa(validateResponse.getVpa());
                transaction.setTxnAmount(AppUtils.getInstance().formatTwoDecimals(amount));
                CLUtilities.getInstance().refreshBalance(context);
                AppUtils.getInstance().navigateToFragment(context, SendTokenStatusFragment.newInstance(pendingTokens, Double.parseDouble(transactionInfo.getAmount()), transaction, response != null ? response.getErrorMessage() : null, "",false,transactionInfo,response), "SEND_TOKEN_STATUS_FRAGMENT", R.id.fl_main_activity,false, true);
            }
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            AppUtils.getInstance().showLoader(context, context.getString(R.string.text_please_wait));
        }
    }

    /**
     * One-button popup; OK replaces the current screen with the dashboard, cancel does nothing;
     * every failure path in this class uses it.
     */
    private void showTransferFailedDialog() {
        AppUtils.getInstance().showPopup(context, context.getResources().getString(R.string.title_transfer_failed), context.getResources().getString(R.string.message_transfer_failed), context.getResources().getString(R.string.button_ok), null, false, new AppUtils.DialogCallback() {
            @Override
            public void onConfirm() {
                AppUtils.getInstance().navigateToFragment(context, DashboardFragment.newInstance(), "DASHBOARD_FRAGMENT", R.id.fl_main_activity,false, true);
            }

            @Override
            public void onCancel() {
            }
        });
    }

    /**
     * A callback is built only for PAY, so for other operations cb stays null. Credentials are
     * requested only when tokensToSend is non-empty; an empty list returns quietly, and any
     * exception while building the lists or requesting shows the failure dialog.
     */
    private void startPayment(WalletOperation operation, Double amountValue, String referenceNoteText) {

        // Running face value of the selected tokens, compared against amountValue to decide on
        // change.
        Double amt = 0.0;
        transactionId = AppUtils.getInstance().generateTransactionId();
        CLUtilities.CredentialCallback cb = null;
        PaymentTokens paymentTokens = new PaymentTokens();

        if (operation == WalletOperation.PAY) {
            // The callback is built with the freshly generated transactionId, the same id passed
            // to getCredentials below.
            cb = new CLUtilities.CredentialCallback(transactionId) {
                @Override
                public void onResult(List<CredItem> signedResponseList, Bundle metaInfo) {

                    // Nothing is done when the user aborted signing
                    if (metaInfo == null || metaInfo.getString("error") == null || metaInfo.getString("error").isEmpty() || !metaInfo.getString("error").equalsIgnoreCase("USER_ABORTED")) {
                        // A null or empty signed list means signing produced nothing to send, so
                        // the failure dialog is shown instead of starting the task.
                        if (signedResponseList == null || signedResponseList.size() == 0) {
                            showTransferFailedDialog();
                        } else {
                            DeviceInfo deviceInfo = DeviceInfoHelper.getInstance().getDeviceInfo();
                            // referenceNoteText becomes the task's note and ends up as the
                            // request note.
                            new SendTokenTransactionTask(deviceInfo, referenceNoteText, signedResponseList, amountValue).execute();
                        }
                    }
                }
            };
        }
        try {
            List<Token> changeSplit = new ArrayList<>();
            List<ChangeTokenItem> cTokens = new ArrayList<>();
            List<SelectedTokenItem> tokens = new ArrayList<>();
            if(tokensToSend.size()!= 0) {
                for (Token token : tokensToSend) {
                    if (token.getCount() != 0) {
                        SelectedTokenItem item = new SelectedTokenItem();
                        item.count = token.getCount() + "";
                        item.denomination = AppUtils.getInstance().formatTwoDecimals(token.getDenomination()) + "";
                        tokens.add(item);
                        // For 100×2 and 50×1 this adds 200 and then 50, giving 250.
                        amt = amt + token.getDenomination() * token.getCount();
                    }
                }
                // Change is due when the selected tokens exceed the amount
                if (amt > amountValue) {
                    // With amt 250 and amountValue 230, the 20 difference is split into change
                    // tokens.
                    changeSplit = AppUtils.getInstance().splitAmountIntoTokens(amt - amountValue);
                    for (Token token : changeSplit) {
                        // Zero-count change entries are dropped, as for the selected tokens.
                        if (token.getCount() != 0) {
                            ChangeTokenItem change = new ChangeTokenItem();
                            change.count = token.getCount() + "";
                            change.denomination = AppUtils.getInstance().formatTwoDecimals(token.getDenomination()) + "";
                            cTokens.add(change);
                        }
                    }

                }
                // When amt does not exceed amountValue, changeTokens stays an empty list rather
                // than null.
                paymentTokens.changeTokens = cTokens;
                paymentTokens.selectedTokens = tokens;

                // Passes transactionId and transactionDate, which the task later reuses in the
                // request, plus the two-decimal amount and both VPAs.
                CLUtilities.getInstance().getCredentials(context, transactionId, SecureStorage.getInstance(getContext()).getString("PHONE_NUMBER", ""), AppUtils.getInstance().formatTwoDecimals(amountValue), operation, SecureStorage.getInstance(getContext()).getString("USER_VPA", ""), payeeVpa, paymentTokens, cb, transactionDate);
            }
        } catch (Exception ex) {
            showTransferFailedDialog();
        }
    }

    /**
     * Bottom sheet showing the payee name, wallet address and amount, with a note field; each text
     * is set only when its value is present, and Send routes the typed note to proceedSend through
     * onSendClicked.
     */
    private void showTransactionNoteSheet(PaymentDetails userDetailsRes, Double amount) {
        BottomSheetDialog dialog = new BottomSheetDialog(context, R.style.ThemeOverlay_App_BottomSheetDialog);
        dialog.setContentView(R.layout.bottom_sheet_transaction_note);
        ImageView btnBack = dialog.findViewById(R.id.iv_Back);
        TextView tvToUserName = dialog.findViewById(R.id.tv_to_user_name);
        TextView tvToVpa = dialog.findViewById(R.id.tv_to_vpa);
        TextView tvToWalletAddress = dialog.findViewById(R.id.tv_to_wallet_address);
        TextView tvTransactionAmount = dialog.findViewById(R.id.tv_transaction_amount);
        TextInputEditText etTransactionNote = dialog.findViewById(R.id.et_transaction_note);
        Button btnSendTokens = dialog.findViewById(R.id.btn_transaction_details_send_token);
        ImageView ivBank = dialog.findViewById(R.id.iv_bank_icon);

        ivBank.setImageDrawable(CLUtilities.getInstance().getBankLogo(context));

        if (userDetailsRes != null && userDetailsRes.getName() != null && !TextUtils.isEmpty(userDetailsRes.getName()))
            tvToUserName.setText(userDetailsRes.getName());


        btnSendTokens.setText(context.getString(R.string.title_send_e_tokens));


        if (userDetailsRes != null && userDetailsRes.getWalletAddress() != null && !userDetailsRes.getWalletAddress().isEmpty())
            tvToWalletAddress.setText(userDetailsRes.getWalletAddress());

        // String.valueOf on a non-null Double is never empty, so this only skips a null amount.
        if (amount != null && !String.valueOf(amount).isEmpty())
            tvTransactionAmount.setText(String.format(context.getResources().getString(R.string.text_transaction_amount), AppUtils.getInstance().formatTwoDecimals(amount)));
        btnBack.setOnClickListener(v -> dismissDialog(dialog, v));

        dialog.show();
        etTransactionNote.setOnKeyListener((v, keyCode, event) -> handleNoteKey(v, keyCode, event));

        btnSendTokens.setOnClickListener(v -> onSendClicked(dialog, etTransactionNote, amount, v));
    }

    /**
     * The selected-token list is hidden when the activity holds no tokens, and also when
     * pickTokensForAmount is true. In that case the tokens come from the cache, not from the activity's
     * selection.
     */
    private void updateSelectedTokensView() {
        // The null check comes before size() so a null list hides the label without throwing.
        if(((MainActivity)context).tokens == null || ((MainActivity)context).tokens.size()==0 || pickTokensForAmount){
            tvLabelTokenSelected.setVisibility(View.GONE);
        }else {
            tvLabelTokenSelected.setVisibility(View.VISIBLE);
            tvLabelTokenSelected.setText(context.getString(R.string.text_tokens_selected));
            rvTokenList.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
            // The adapter is given the activity's list itself, so later changes to that list
            // affect what it holds.
            tokenListAdapter = new TokenListAdapter(context,((MainActivity)context).tokens);
            rvTokenList.setAdapter(tokenListAdapter);
        }
    }

    /**
     * Needs onAttach and onCreate to have run first, because it reads context, amount,
     * validateResponse and the flag.
     */
    private void initViews(View view) {
        tvUserName = view.findViewById(R.id.tv_send_token_user_name);
        tvLabelTokenSelected = view.findViewById(R.id.tv_label_token_selected);
        tvVpa = view.findViewById(R.id.tv_send_token_vpa);
        tvTotalAmount = view.findViewById(R.id.tv_send_token_total_amount);
        rvTokenList = view.findViewById(R.id.rv_send_token_list);
        btnSend = view.findViewById(R.id.btn_send_token);
        btnSend.setOnClickListener(this);
        AppUtils.getInstance().setWindowBackground((AppCompatActivity) context, R.color.primary_color);
        AppUtils.getInstance().setTitleBar(context, context.getString(R.string.confirm_send_rupee_tokens));
        AppUtils.getInstance().setTitleBarColors(context, ContextCompat.getColor(context, R.color.primary_color), ContextCompat.getColor(context, R.color.white));
        AppUtils.getInstance().setStatusBarColorRes((AppCompatActivity) context, android.R.color.transparent);
        // Requires the activity's token list to be non-null here, since addAll takes a collection.
        selectedTokens.addAll(((MainActivity) context).tokens);
        transactionDetails = new TokenDetails();

        updateSelectedTokensView();

        // A 250 amount is shown as its two-decimal form inside the transaction-amount string.
        tvTotalAmount.setText(String.format(context.getResources().getString(R.string.text_transaction_amount), "" + AppUtils.getInstance().formatTwoDecimals(amount)));

        if (validateResponse != null) {
            if (validateResponse.getName() != null && !validateResponse.getName().isEmpty()) {
                tvUserName.setText(validateResponse.getName());
            } else {
                tvUserName.setVisibility(View.GONE);
            }

            // Only hides the VPA view when there is no VPA; its text is not set here.
            if (validateResponse.getVpa() == null || validateResponse.getVpa().isEmpty()) {
                tvVpa.setVisibility(View.GONE);
            }
        }

        // Without pickTokensForAmount the activity's own list is used. With it, tokens are derived from
        // the cached tokens filtered for this amount.
        tokensToSend = !pickTokensForAmount ? ((MainActivity)context).tokens: AppUtils.getInstance().mapToTokens(TokenUtils.selectTokens(AnalyticsTracker.getInstance().getDenominationCounts(), amount));
    }

    /**
     * Sends only when the payee has a VPA, otherwise shows the failure dialog. It fixes the payee
     * and timestamp, starts a location fetch, then applies the token cap and the network check
     * before startPayment.
     */
    public void proceedSend(double amount, String note) {
        if (validateResponse != null && validateResponse.getVpa() != null) {
            transactionId = AppUtils.getInstance().generateRandomString(32);
            payeeVpa = validateResponse.getVpa();
            // Must be set before startPayment, since getCredentials signs with it and the task
            // sends the same value.
            transactionDate = CLUtilities.getInstance().getTimestamp();
            DeviceInfoHelper.getInstance().fetchLocation(context, (MainActivity) context);
            // Counts tokens, not value: 100×2 and 50×1 give 3.
            int numberOfTokensAdded = 0;
            if(tokensToSend != null && tokensToSend.size()>0) {
                for (int counter = 0; counter < tokensToSend.size(); counter++) {
                    numberOfTokensAdded += tokensToSend.get(counter).getCount();
                }
            }
            // The cap applies only when a value is stored; with a stored cap of "5" and 6 tokens
            // the limit dialog is shown and nothing is sent.
            if(!TextUtils.isEmpty(SecureStorage.getInstance(context).getString("PF_META_MAX_TOKEN_PER_TRANSACTION", "")) && (numberOfTokensAdded > Integer.parseInt(SecureStorage.getInstance(context).getString("PF_META_MAX_TOKEN_PER_TRANSACTION", "")))) {
                AlertDialogHelper alertDialogHelper = new AlertDialogHelper();
                alertDialogHelper.showConfirm(context,context.getResources().getString(R.string.button_ok),null, String.format(context.getResources().getString(R.string.message_transaction_limits_exceeded),SecureStorage.getInstance(context).getString("PF_META_MAX_TOKEN_PER_TRANSACTION", "")), true, new ActionListener() {
                    @Override
                    public void onSuccess() {
                        // OK returns to the send screen for the same payee; onFailure does
                        // nothing.
                        AppUtils.getInstance().navigateToFragment(context , SendTokenFragment.newInstance(validateResponse),"SEND_TOKEN_VIEW_PAGER_PARENT_FRAGMENT", R.id.fl_main_activity, true, true);
                    }

                    @Override
                    public void onFailure() {

                    }
                });
            } else {
                // Network is checked here as well because the note sheet reaches proceedSend
                // without going through onClick.
                if (AppUtils.getInstance().isNetworkConnected(context)) {

                    startPayment(WalletOperation.PAY, amount, note);

                } else {
                    AlertDialogHelper alertDialogHelper = new AlertDialogHelper();
                    alertDialogHelper.showAlert(context, context.getResources().getString(R.string.title_no_internet), context.getResources().getString(R.string.message_no_internet));
                }
            }
        }else {
            showTransferFailedDialog();
        }

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Stored for use by every other method, including the inner task and callbacks.
        this.context = context;
    }


    @Override
    public void onClick(View v) {

        if(AppUtils.getInstance().isNetworkConnected(context)) {
            // The note from the arguments, or an empty string if it is null.
            proceedSend(amount, referenceNote != null ? referenceNote : "");
        }else {
            AlertDialogHelper alertDialogHelper = new AlertDialogHelper();
            alertDialogHelper.showAlert(context,context.getResources().getString(R.string.title_no_internet),context.getResources().getString(R.string.message_no_internet));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, amount stays 0 and validateResponse stays null, so a later send ends
        // in the failure dialog.
        if (getArguments() != null) {
            amount = getArguments().getDouble("KEY_FRAGMENT_DATA");
            validateResponse = (PaymentDetails) getArguments().getSerializable("KEY_FRAGMENT_VALIDATE_RESPONSE");
            pickTokensForAmount = getArguments().getBoolean("KEY_FRAGMENT_USER_ACTION");
            // After this read the note is never null.
            referenceNote = getArguments().getString("KEY_FRAGMENT_NOTE", "");
        }
        // Kept for MainActivity, which rebuilds the send screen for this payee on back.
        AnalyticsTracker.getInstance().setPayeeDetails(validateResponse);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the view itself.
        return inflater.inflate(R.layout.fragment_send_token_user_details, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Resets the shared amount and empties the activity's token list so the next send starts
        // clear; when tokensToSend is that same list, it is emptied too.
        viewModel.setAmount(Double.parseDouble("0.00"));
        ((MainActivity)context).tokens.clear();
        viewModel.getAmount().removeObservers(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        viewModel.getAmount().removeObservers(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        viewModel.getAmount().removeObservers(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Scoped to the activity, so the amount is shared with the other send screens.
        viewModel = new ViewModelProvider((AppCompatActivity) context).get(SendTokenViewModel.class);

        // The reset runs only if the view lifecycle is already RESUMED at this point.
        if (getViewLifecycleOwner().getLifecycle().getCurrentState() == Lifecycle.State.RESUMED) {
            viewModel.setAmount(Double.parseDouble("0.00"));
            viewModel.getAmount().removeObservers(this);
        }

        // Runs last, after the view model is set, so the views are filled with the amount and
        // payee read in onCreate.
        initViews(view);
    }
}
