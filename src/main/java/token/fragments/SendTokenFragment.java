/*
 * Shows a TransactionRecord's payee, VPA, wallet address and amount, and either sends tokens for
 * the request in approve mode or, in decline mode, only records the request id. newInstance packs
 * the record and the approveMode flag into arguments, and onCreate reads them back. onAttach keeps
 * the context, and onViewCreated calls initViews, which fills the views and copies the record's
 * amount into the amount field. When the network is connected in approve mode, a click on the send
 * button opens a bottom sheet with the details and a note field. The sheet's send button dismisses
 * it and calls sendTokens, which builds a PaymentDetails for the payee and navigates to
 * SendTokenUserDetailsFragment.
 */
package token.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.textfield.TextInputEditText;

import app.network.model.ErrorResponse;
import app.network.model.PaymentDetails;
import app.network.model.TransactionRecord;

import org.elnenor.token.R;
import org.elnenor.token.onboarding.AlertDialogHelper;
import org.elnenor.token.sendtoken.SendTokenUserDetailsFragment;
import org.elnenor.token.utils.AppUtils;
import org.elnenor.token.utils.CLUtilities;

/**
 * <p>Screen to confirm or decline a token request and send the tokens</p>
 */
public class SendTokenFragment extends Fragment implements View.OnClickListener {

    private int index = 0;
    /**
     * Set to the record's transaction id by onClick in decline mode and by sendTokens.
     */
    private String requestId;
    /**
     * When true, a click opens the note sheet. When false, the heading and button show decline
     * wording and a click only stores requestId.
     */
    private boolean approveMode;
    private Context context;
    private TransactionRecord transactionDetails;
    private AppCompatTextView sendTokenView, userNameView, walletAddressView,
            contactNumberView, totalAmountView, selectedLabelView;
    private AppCompatImageView userImageView;
    private RecyclerView tokenListView;
    private AppCompatButton sendButton;
    /**
     * Transaction amount as text, copied from transactionDetails in initViews, so it stays null
     * when there are no details. Double.parseDouble turns it into a number before sending.
     */
    private String amount;

    /**
     * Shows a bottom sheet with the transaction details and a note field
     *
     * @param details TransactionRecord to display the transaction details
     * @param amount  to transfer
     */
    private void showTransactionNote(TransactionRecord details, String amount) {
        // Each call builds a new dialog, so every click in approve mode opens its own sheet.
        BottomSheetDialog transactionNoteDialog = new BottomSheetDialog(context, R.style.ThemeOverlay_App_BottomSheetDialog);
        transactionNoteDialog.setContentView(R.layout.bottom_sheet_transaction_note);
        AppCompatImageView backView = transactionNoteDialog.findViewById(R.id.iv_Back);
        AppCompatTextView userNameView = transactionNoteDialog.findViewById(R.id.tv_to_user_name);
        AppCompatTextView vpaNameView = transactionNoteDialog.findViewById(R.id.tv_to_vpa);
        AppCompatTextView walletNameView = transactionNoteDialog.findViewById(R.id.tv_to_wallet_address);
        AppCompatTextView amountView = transactionNoteDialog.findViewById(R.id.tv_transaction_amount);
        AppCompatButton sendButton = transactionNoteDialog.findViewById(R.id.btn_transaction_details_send_token);
        TextInputEditText editText = transactionNoteDialog.findViewById(R.id.et_transaction_note);
        AppCompatImageView imageView = transactionNoteDialog.findViewById(R.id.iv_bank_icon);
        // The views are looked up in the dialog's content, so setContentView must come before
        // these lookups.
        imageView.setImageDrawable(CLUtilities.getInstance().getBankLogo(context));

        //Set transaction details
        if (details != null && details.getToName() != null && !TextUtils.isEmpty(details.getToName())) {
            userNameView.setText(details.getToName());
        }
        if (details != null && details.getPayeeVpa() != null && !details.getPayeeVpa().isEmpty()) {
            vpaNameView.setVisibility(View.VISIBLE);
            vpaNameView.setText(String.format(context.getResources().getString(R.string.text_vpa), details.getPayeeVpa()));
        }
        if (details != null && details.getToWalletAddress() != null && !details.getToWalletAddress().isEmpty()) {
            walletNameView.setVisibility(View.VISIBLE);
            walletNameView.setText(details.getToWalletAddress());
        }
        // The amount parameter is parsed here, not the field. For example, "250" parses to 250.0,
        // and formatTwoDecimals formats that value for the amount label. Text that is not a number
        // makes parseDouble throw NumberFormatException.
        if (amount != null && !amount.isEmpty()) {
            amountView.setText(String.format(context.getResources().getString(R.string.text_transaction_amount),
                    AppUtils.getInstance().formatTwoDecimals(Double.parseDouble(amount))));
        }
        // The back arrow only dismisses the sheet; nothing is sent.
        backView.setOnClickListener(v -> dismissDialog(transactionNoteDialog, v));

        transactionNoteDialog.show();

        // Enter hides the keyboard and returns true, so the edit text does not handle that key
        // press itself.
        editText.setOnKeyListener((v, keyCode, event) -> onNoteKey(v, keyCode, event));

        // The lambda captures the same amount that the sheet displays, so the sent amount matches
        // the one shown.
        sendButton.setOnClickListener(v -> onNoteSend(transactionNoteDialog, editText, amount, v));
    }

    /**
     * This is used to Initialize the UI Views
     *
     * @param view root view of the fragment
     */
    private void initViews(View view) {

        AppUtils.getInstance().setTitleBar(context, context.getResources().getString(R.string.title_send_e_tokens));
        AppUtils.getInstance().hideBottomMenu(context);
        // The host context must be an AppCompatActivity, or this cast throws ClassCastException.
        AppUtils.getInstance().setStatusBarColorRes((AppCompatActivity) context, android.R.color.transparent);

        sendTokenView = view.findViewById(R.id.tv_send_token);
        userNameView = view.findViewById(R.id.tv_send_token_user_name);
        walletAddressView = view.findViewById(R.id.tv_send_token_user_wallet_address);
        contactNumberView = view.findViewById(R.id.tv_send_token_user_contact_number);
        totalAmountView = view.findViewById(R.id.tv_send_token_total_amount);
        sendButton = view.findViewById(R.id.btn_send_token);
        // The fragment itself handles the send button in onClick.
        sendButton.setOnClickListener(this);
        selectedLabelView = view.findViewById(R.id.tv_label_token_selected);
        userImageView = view.findViewById(R.id.iv_send_token_user_image);
        tokenListView = view.findViewById(R.id.rv_send_token_list);

        // With no transaction details, every label keeps its layout text and amount stays null.
        if (transactionDetails != null) {
            // Decline mode only swaps the heading and button text; the rest of the details are
            // filled the same way in both modes.
            if (!approveMode) {
                sendTokenView.setText(context.getResources().getString(R.string.text_decline_amount));
                sendButton.setText(context.getResources().getString(R.string.button_decline));
            }
            userNameView.setText(transactionDetails.getToName());
            // This row shows the payee VPA through the text_vpa format string.
            contactNumberView.setText(String.format(context.getResources().getString(R.string.text_vpa), transactionDetails.getPayeeVpa()));
            //amount
            totalAmountView.setText(String.format(context.getResources().getString(R.string.text_transaction_amount), transactionDetails.getTxnAmount()));
            // A null or empty wallet address sets the row to GONE, so it takes no space in the
            // layout.
            if (transactionDetails.getToWalletAddress() != null && !TextUtils.isEmpty(transactionDetails.getToWalletAddress())) {
                walletAddressView.setVisibility(View.VISIBLE);
                walletAddressView.setText(String.format(context.getResources().getString(R.string.text_wallet_id), transactionDetails.getToWalletAddress()));
            } else {
                walletAddressView.setVisibility(View.GONE);
            }
            // Stored for onClick, which passes it to the note sheet, where it is parsed as a
            // double.
            amount = transactionDetails.getTxnAmount();
        }
    }

    /**
     * The clicked view is not used; the parameter only matches the listener's call shape.
     */
    private static void dismissDialog(BottomSheetDialog noteDialog, View view) {
        noteDialog.dismiss();
    }

    /**
     * This handles the Editor key clicked
     */
    private boolean onNoteKey(View v, int keyCode, KeyEvent event) {
        // Only the key-down of Enter is handled. Other keys, and the key-up, return false so the
        // field processes them normally.
        if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
            //Hide Soft Keypad
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            // Hides the keyboard for the window that holds the note field; 0 passes no extra hide
            // flags.
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            return true;
        }
        return false;
    }

    /**
     * This handles the Send Click from the note prompt
     */
    private void onNoteSend(BottomSheetDialog noteDialog, TextInputEditText editText, String amount, View view) {
        // The sheet is closed before navigating, so it does not stay over the next screen.
        noteDialog.dismiss();
        // An empty note is sent as an empty string, and any other text is passed as typed. The
        // amount text is parsed the same way in both branches, so "100.5" becomes 100.5.
        if (!editText.getText().toString().isEmpty()) {
            sendTokens(Double.parseDouble(amount), editText.getText().toString());
        } else {
            sendTokens(Double.parseDouble(amount), "");
        }
    }

    /**
     * Instantiates the fragment
     */
    public static SendTokenFragment newInstance(boolean approveMode, TransactionRecord transactionDetails) {

        SendTokenFragment fragment = new SendTokenFragment();
        Bundle args = new Bundle();
        // These keys must match the ones read in onCreate.
        args.putSerializable("KEY_FRAGMENT_WALLET_TRANSACTION_DETAILS", transactionDetails);
        args.putBoolean("KEY_FRAGMENT_APPROVE", approveMode);
        fragment.setArguments(args);
        return fragment;
    }

    /*
     * Get token acceptance errors and show it as error messages to the User
     * */
    private void showError(ErrorResponse errorResponse) {
        AlertDialogHelper alertDialog;
        // ERRINTERSERVER is matched case-sensitively with equals, while the other codes are
        // compared ignoring case. Each known code picks a title and message pair.
        if (errorResponse.getErrorCode().equals("ERRINTERSERVER") || errorResponse.getErrorCode().equalsIgnoreCase("ERRNOARPC")) {
            alertDialog = new AlertDialogHelper();
            alertDialog.showAlert(context, context.getResources().getString(R.string.title_internal_server_error), context.getResources().getString(R.string.message_internal_server_error));
        } else if (errorResponse.getErrorCode().equalsIgnoreCase("ERRINVPIN")) {
            alertDialog = new AlertDialogHelper();
            alertDialog.showAlert(context, context.getResources().getString(R.string.title_transfer_failed), context.getResources().getString(R.string.message_invalid_pin));
        } else if (errorResponse.getErrorCode().equalsIgnoreCase("ERRNOCHNG")) {
            alertDialog = new AlertDialogHelper();
            alertDialog.showAlert(context, context.getResources().getString(R.string.title_transfer_failed), context.getResources().getString(R.string.message_err_no_change));
        } else if (errorResponse.getErrorCode().equalsIgnoreCase("ERRCREDBL") || errorResponse.getErrorCode().equalsIgnoreCase("ERRCRTDVIC") || errorResponse.getErrorCode().equalsIgnoreCase("ERRPSOREJECT")) {
            alertDialog = new AlertDialogHelper();
            alertDialog.showAlert(context, context.getResources().getString(R.string.title_internal_server_error), context.getResources().getString(R.string.message_error_create_device));
        } else if (errorResponse.getErrorCode().equalsIgnoreCase("ERRINVLTKN")) {
            alertDialog = new AlertDialogHelper();
            alertDialog.showAlert(context, context.getResources().getString(R.string.title_transfer_failed), context.getResources().getString(R.string.message_err_invalid_token));
        } else {
            // Any unlisted code falls back to the same internal server error alert as
            // ERRINTERSERVER.
            alertDialog = new AlertDialogHelper();
            alertDialog.showAlert(context, context.getResources().getString(R.string.title_internal_server_error), context.getResources().getString(R.string.message_internal_server_error));
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Kept for resources, dialogs and AppUtils calls. It is set before onCreate and
        // onViewCreated run.
        this.context = context;
    }

    /**
     * Shows the note prompt in approve mode, otherwise keeps the request id
     *
     * @param view clicked view
     */
    @Override
    public void onClick(View view) {
        // Without a connection, only the no-internet alert is shown and neither branch runs.
        if (AppUtils.getInstance().isNetworkConnected(context)) {
            if (approveMode) {
                // Uses the amount field that initViews filled from the record.
                showTransactionNote(transactionDetails, amount);
            } else {
                // Decline mode only stores the id; this method makes no call with it.
                requestId = transactionDetails.getTxnId();
            }
        } else {
            AlertDialogHelper alertDialog = new AlertDialogHelper();
            alertDialog.showAlert(context, context.getResources().getString(R.string.title_no_internet), context.getResources().getString(R.string.message_no_internet));

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, transactionDetails stays null and approveMode stays false.
        if (getArguments() != null) {
            this.transactionDetails = (TransactionRecord) getArguments().getSerializable("KEY_FRAGMENT_WALLET_TRANSACTION_DETAILS");
            // getBoolean returns false when the key is missing, which selects decline mode.
            this.approveMode = getArguments().getBoolean("KEY_FRAGMENT_APPROVE");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_confirm_request_send_token, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // initViews runs after inflation so its findViewById calls find the layout's views.
        initViews(view);
    }

    /**
     * Pays the request through the send confirmation screen, which picks the tokens from the
     * wallet for the amount, asks for the PIN and sends the payment with the note.
     */
    public void sendTokens(final double amount, String note) {
        // The request id is recorded before navigating, so requestId names the request being paid.
        requestId = transactionDetails.getTxnId();
        // The requester is the payee.
        PaymentDetails payee = new PaymentDetails();
        // The name, VPA and wallet address come from the record's "to" fields.
        payee.setName(transactionDetails.getToName());
        payee.setVpa(transactionDetails.getPayeeVpa());
        payee.setWalletAddress(transactionDetails.getToWalletAddress());
        // The parsed amount and the note are forwarded unchanged to SendTokenUserDetailsFragment,
        // which is placed in R.id.fl_main_activity under the given tag.
        AppUtils.getInstance().navigateToFragment(context, SendTokenUserDetailsFragment.newInstance(amount, payee, true, note),
                "SEND_TOKEN_USER_DETAILS_FRAGMENT", R.id.fl_main_activity, true, true);
    }
}
