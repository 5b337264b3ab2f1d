/*
 * Collects a dispute report for one transaction and submits it. newInstance stores the transaction
 * and the screen it came from (raisedFrom) in the arguments, and onCreate reads them back.
 * onViewCreated binds the views, picks the title and dispute reasons from raisedFrom, shows the
 * transaction id and time, and captures device info. Tapping submit checks the chosen reason, then
 * the mobile number, then the optional email, and shows the first failing alert. If every check
 * passes it runs SubmitDisputeTask, whose onPostExecute either opens ReportStatusFragment or shows
 * an alert.
 */
package org.elnenor.token.report;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;

import app.network.model.DeviceInfo;
import app.network.model.DisputeInfo;
import app.network.model.Transaction;

import org.elnenor.token.MainActivity;
import org.elnenor.token.R;
import org.elnenor.token.network.NetworkConstants;
import org.elnenor.token.network.TspInteractionManager;
import org.elnenor.token.network.model.DisputeDetails;
import org.elnenor.token.onboarding.AlertDialogHelper;
import org.elnenor.token.utils.AppUtils;
import org.elnenor.token.utils.DeviceInfoHelper;
import org.elnenor.token.utils.ScreenManager;
import org.elnenor.token.utils.SecureStorage;

public class ReportTransactionFragment extends Fragment implements View.OnClickListener {

    /**
     * Bundle key for the serialized Transaction; written in newInstance and read in onCreate.
     */
    private static final String KEY_FRAGMENT_TOKEN_TRANSACTION_DETAILS = "KEY_FRAGMENT_TOKEN_TRANSACTION_DETAILS";
    /**
     * Bundle key for the source screen name, which selects the title and options and is also sent
     * as part of the dispute.
     */
    private static final String KEY_DISPUTE_RAISED_FROM = "KEY_DISPUTE_RAISED_FROM";

    private AppCompatEditText emailInput;
    private EditText mobileNumberInput;
    private AppCompatSpinner disputeTitleSpinner;
    private AppCompatEditText noteInput;

    private AppCompatTextView titleView;
    private AppCompatTextView transactionIdView;
    private AppCompatTextView transactionTimeView;

    private AppCompatButton submitButton;

    private Context context;
    /**
     * Filled by setupDisputeOptions and read by index in the spinner listener, so it must match
     * the adapter's items position for position.
     */
    private String[] disputeOptions;
    /**
     * Stays null until the spinner reports a selection; onClick refuses to submit while it is null
     * or empty.
     */
    private String selectedDisputeTitle;
    private Transaction transactionDetails;
    private String defaultText = "";
    /**
     * Starts empty and is replaced from the arguments in onCreate, before onViewCreated passes it
     * to setupDisputeOptions.
     */
    private String raisedFrom = "";

    /**
     * Captured at the end of onViewCreated and later sent with the request in raiseDispute.
     */
    private DeviceInfo deviceInfo;


    /**
     * The framework recreates fragments through a public no-argument constructor; state comes back
     * through the arguments.
     */
    public ReportTransactionFragment() {
    }

    /**
     * Matches ignore case. Example: "unload" sets the unload title and two options. SEND and
     * TRANSFER share the send title, and SEND, RECEIVE and TRANSFER each offer only "Other".
     */
    private void setupDisputeOptions(String raisedFrom) {
        if (raisedFrom.equalsIgnoreCase("LOAD")) {
            titleView.setText(context.getResources().getString(R.string.title_raise_dispute_load));
            disputeOptions = new String[]{"Amount debit from account, Tokens not credited", "Other"};
        } else if (raisedFrom.equalsIgnoreCase("UNLOAD")) {
            titleView.setText(context.getResources().getString(R.string.title_raise_dispute_unload));
            disputeOptions = new String[]{"Token debit from Wallet, Amount not credited in the account", "Other"};
        } else if (raisedFrom.equalsIgnoreCase("SEND")) {
            titleView.setText(context.getResources().getString(R.string.title_raise_dispute_send));
            disputeOptions = new String[]{"Other"};
        } else if (raisedFrom.equalsIgnoreCase("RECEIVE")) {
            titleView.setText(context.getResources().getString(R.string.title_raise_dispute_receive));
            disputeOptions = new String[]{"Other"};
        } else if (raisedFrom.equalsIgnoreCase("TRANSFER")) {
            titleView.setText(context.getResources().getString(R.string.title_raise_dispute_send));
            disputeOptions = new String[]{"Other"};
        }

        // Adapter positions follow the disputeOptions order, so index i in onItemSelected maps
        // straight to the chosen reason.
        final ArrayAdapter optionsAdapter = new ArrayAdapter(context, android.R.layout.simple_spinner_item, disputeOptions);
        optionsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        disputeTitleSpinner.setAdapter(optionsAdapter);

        disputeTitleSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int i, long l) {
                // A null or empty entry never becomes the selected title, so the previous choice
                // is kept.
                if (disputeOptions[i] != null && !disputeOptions[i].isEmpty())
                    selectedDisputeTitle = disputeOptions[i];
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    public static ReportTransactionFragment newInstance(Transaction transaction, String raisedFrom) {
        ReportTransactionFragment fragment = new ReportTransactionFragment();
        Bundle args = new Bundle();
        args.putSerializable(KEY_FRAGMENT_TOKEN_TRANSACTION_DETAILS, transaction);
        args.putString(KEY_DISPUTE_RAISED_FROM, raisedFrom);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onClick(View v) {
        // The submit button is the only view registered with this listener.
        int viewId = v.getId();

        if (viewId == R.id.btn_submit_report) {
            String mobileNumber = mobileNumberInput.getText().toString();
            String emailId = emailInput.getText().toString();

            // Checks run in order and stop at the first failure. Example: mobile "98765" passes
            // the empty check but fails isTenDigits and shows the invalid-number alert. An empty
            // email skips its check, since email is optional.
            if (selectedDisputeTitle == null || selectedDisputeTitle.isEmpty())
                new AlertDialogHelper().showAlert(context, context.getResources().getString(R.string.text_alert), context.getResources().getString(R.string.text_select_dispute_title));
            else if (mobileNumber.isEmpty())
                new AlertDialogHelper().showAlert(context, context.getResources().getString(R.string.text_alert), context.getResources().getString(R.string.text_enter_mobile_number));
            else if (!mobileNumber.isEmpty() && !AppUtils.getInstance().isTenDigits(mobileNumber))
                new AlertDialogHelper().showAlert(context, context.getResources().getString(R.string.text_alert), context.getResources().getString(R.string.alert_enter_valid_mobile_number));
            else if (!emailId.isEmpty() && !AppUtils.getInstance().isValidUpi(emailId))
                new AlertDialogHelper().showAlert(context, context.getResources().getString(R.string.text_alert), context.getResources().getString(R.string.message_invalid_email));
            else
                new SubmitDisputeTask().execute();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((MainActivity) context).getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        if (getArguments() != null) {
            transactionDetails = (Transaction) getArguments().getSerializable(KEY_FRAGMENT_TOKEN_TRANSACTION_DETAILS);
            raisedFrom = getArguments().getString(KEY_DISPUTE_RAISED_FROM);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_report_transaction, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        AppUtils.getInstance().setStatusBarColorRes((AppCompatActivity) context, android.R.color.transparent);
        // Hides the bottom menu so the form has the screen while the dispute is entered.
        AppUtils.getInstance().hideBottomMenu(context);

        titleView = view.findViewById(R.id.tv_title_report);
        transactionIdView = view.findViewById(R.id.tv_report_transaction_id);
        transactionTimeView = view.findViewById(R.id.tv_transaction_time);

        mobileNumberInput = view.findViewById(R.id.et_user_mobile_number);
        emailInput = view.findViewById(R.id.et_user_email_id);
        disputeTitleSpinner = view.findViewById(R.id.sp_dispute_title);
        noteInput = view.findViewById(R.id.et_dispute_note);

        submitButton = view.findViewById(R.id.btn_submit_report);
        submitButton.setOnClickListener(this);

        // Must run after titleView and disputeTitleSpinner are bound, because it writes to both.
        setupDisputeOptions(raisedFrom);

        AppUtils.getInstance().setWindowBackground((AppCompatActivity) context, R.drawable.background_gradient);
        AppUtils.getInstance().unsetLightStatusBar((AppCompatActivity) context, 0);

        // Id and time are shown only when the transaction and both values exist; otherwise the
        // layout's own text stays.
        if (transactionDetails != null && transactionDetails.getTransactionId() != null && transactionDetails.getTransactionTime() != null) {
            transactionIdView.setText(transactionDetails.getTransactionId());
            // formatDateSafe takes the stored time in the first pattern and renders it in the
            // second, display pattern.
            transactionTimeView.setText(AppUtils.getInstance().formatDateSafe(transactionDetails.getTransactionTime(), "yyyy-dd-MM hh:mm:ss a", "dd MMMM yyyy, h:mm a"));
        }

        deviceInfo = DeviceInfoHelper.getInstance().getDeviceInfo();
    }

    /**
     * Started from onClick; doInBackground builds and sends the request, and onPostExecute handles
     * the reply on the main thread.
     */
    public final class SubmitDisputeTask extends AsyncTask<Void, Void, DisputeInfo> {

        /**
         * The manager is obtained once per task, when the task object is created.
         */
        private TspInteractionManager interactionManager = TspInteractionManager.getInstance(NetworkConstants.deviceId, NetworkConstants.emptyValue);

        public SubmitDisputeTask() {
        }

        @Override
        public DisputeInfo doInBackground(Void... voids) {
            String disputeId;
            String txnId = "";
            // Each submission gets a fresh 32-character dispute id, so a retry sends a new id.
            disputeId = AppUtils.getInstance().generateRandomString(32);
            // A missing or empty transaction id is sent as "".
            txnId = transactionDetails.getTransactionId() != null && !transactionDetails.getTransactionId().isEmpty() ? transactionDetails.getTransactionId() : "";

            // User id is read from SecureStorage under USER_ID, defaulting to "" when absent.
            String userId = SecureStorage.getInstance(context).getString("USER_ID", "");

            // The note passes through stripHtml before sending. Constructor order is user id,
            // transaction id, source screen, reason, note.
            DisputeDetails dispute = new DisputeDetails(userId, txnId, raisedFrom, selectedDisputeTitle, AppUtils.getInstance().stripHtml(context, noteInput.getText().toString()));
            dispute.setMobile(mobileNumberInput.getText().toString());
            dispute.setEmail(emailInput.getText().toString());
            return interactionManager.raiseDispute(disputeId, deviceInfo, dispute);
        }

        @Override
        public void onPostExecute(DisputeInfo disputeInfo) {
            // A successful result opens the status screen with the returned dispute. Error code
            // ERRDSPRAISED (case ignored) gets its own message. Anything else, including a null
            // result, shows the generic error. Both dialogs leave the form when confirmed
            // (popFragments(2) pops one entry).
            if (disputeInfo != null && disputeInfo.isSuccess()) {
                // The status screen goes into fl_main_activity under its tag. Its OK button later
                // pops two entries, leaving both the status screen and this form.
                AppUtils.getInstance().navigateToFragment(context, ReportStatusFragment.newInstance(disputeInfo), "REPORT_DISPUTE_STATUS", R.id.fl_main_activity, true, true);
            } else if (disputeInfo != null && disputeInfo.getErrorCode() != null && disputeInfo.getErrorCode().equalsIgnoreCase("ERRDSPRAISED")) {
                new AlertDialogHelper().showAlertWithAction(context, context.getResources().getString(R.string.text_alert), context.getResources().getString(R.string.message_dispute_raised), new ScreenManager.DialogActionListener() {
                    @Override
                    public void onConfirm() {
                        AppUtils.getInstance().popFragments(context, 2);
                    }

                    @Override
                    public void onCancel() {

                    }
                });
            } else
                new AlertDialogHelper().showAlertWithAction(context, context.getResources().getString(R.string.text_alert), context.getResources().getString(R.string.message_generic_error), new ScreenManager.DialogActionListener() {
                    @Override
                    public void onConfirm() {
                        AppUtils.getInstance().popFragments(context, 2);
                    }

                    @Override
                    public void onCancel() {

                    }
                });
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

    }
}
