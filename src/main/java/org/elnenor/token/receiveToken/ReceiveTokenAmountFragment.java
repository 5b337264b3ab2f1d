/*
 * Takes an amount from the user and sends a collect request asking the payer described by the
 * PaymentDetails argument to pay it. newInstance stores the details in the arguments and onCreate
 * reads them back. The proceed button and the keyboard Done action both check the network and then
 * call submitAmount. submitAmount validates the text, fills the amount and amountText fields, and
 * starts CollectRequestTask. In the background the task builds the requester, payer and token
 * objects from those fields, secure storage and the payment details. Its result either opens
 * ReceiveTokenFragment or shows a retry alert.
 */
package org.elnenor.token.receiveToken;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;

import app.network.model.DeviceInfo;
import app.network.model.ErrorResponse;
import app.network.model.PaymentDetails;
import app.network.model.TokenDetails;
import model.PayUserDetails;

import java.util.HashMap;

import org.elnenor.token.R;
import org.elnenor.token.network.NetworkConstants;
import org.elnenor.token.network.TspInteractionManager;
import org.elnenor.token.onboarding.AlertDialogHelper;
import org.elnenor.token.utils.AmountInputFilter;
import org.elnenor.token.utils.AppLogger;
import org.elnenor.token.utils.AppUtils;
import org.elnenor.token.utils.ScreenManager;
import org.elnenor.token.utils.CLUtilities;
import org.elnenor.token.utils.DeviceInfoHelper;
import org.elnenor.token.utils.SecureStorage;

public class ReceiveTokenAmountFragment extends Fragment implements View.OnClickListener {



    private Context context;
    private AppCompatEditText amountInput;
    /**
     * Stays null when the fragment was built without arguments; setupViews checks it before
     * showing the name.
     */
    private PaymentDetails validateResponse;
    /**
     * Rounded amount set by submitAmount and read later by the task's background step.
     */
    private double amount =0 ;
    /**
     * Typed text after trimming and removing the e-rupee symbol, before rounding; it is sent as
     * the remarks of both parties.
     */
    private String amountText ="";

    public ReceiveTokenAmountFragment() {

    }


    public static ReceiveTokenAmountFragment newInstance(PaymentDetails validateResponse) {
        ReceiveTokenAmountFragment fragment = new ReceiveTokenAmountFragment();
        Bundle args = new Bundle();
        // Passed as Serializable, so PaymentDetails has to implement Serializable for the bundle
        // to hold it.
        args.putSerializable("KEY_FRAGMENT_VALIDATE_RESPONSE", validateResponse);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = context;

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            validateResponse = (PaymentDetails) getArguments().getSerializable("KEY_FRAGMENT_VALIDATE_RESPONSE");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_receive_token_enter_amount, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupViews(view);
    }

    @Override
    public void onResume() {
        super.onResume();
        AppUtils.getInstance().hideBottomMenu(context);
        // Clears the field on every resume, so coming back from the next screen shows an empty
        // amount.
        amountInput.setText("");
    }

    /**
     * create/initialize ui component and listener
     *
     * @param view use to find out ui component
     */
    private void setupViews(View view) {
        ScreenManager.getInstance().prepareScreen(context);
         AppUtils.getInstance().setStatusBarColorRes(((AppCompatActivity) context),R.color.primary_color);
        AppCompatTextView userName = view.findViewById(R.id.tv_receive_token_user_name);
        AppCompatTextView userVpa = view.findViewById(R.id.tv_receive_token_user_vpa);
        amountInput = view.findViewById(R.id.et_receive_token_enter_amount);
        // Caps input at 12 characters and applies AmountInputFilter.
        amountInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(12), new AmountInputFilter()});

        AppCompatButton proceed = view.findViewById(R.id.btn_enter_amount_proceed);
        AppCompatImageView iv_back = view.findViewById(R.id.iv_back);
        proceed.setOnClickListener(this);
        iv_back.setOnClickListener(this);
        AppCompatImageView bankIcon = view.findViewById(R.id.iv_bank_icon);
        bankIcon.setImageDrawable(CLUtilities.getInstance().getBankLogo(context));
        // The name is set only when details with a name were supplied; otherwise the layout's text
        // stays.
        if (validateResponse != null && validateResponse.getName() != null) {
            userName.setText(validateResponse.getName());
        }
        amountInput.setOnEditorActionListener(this::onEditorAction);
    }

    @Override
    public void onClick(View view) {
        // Back and proceed are tested independently by id.
        if (view.getId() == R.id.iv_back) {
            AppUtils.getInstance().popFragments(context, 2);
        }
        if (view.getId() == R.id.btn_enter_amount_proceed) {
            if (AppUtils.getInstance().isNetworkConnected(context)) {
                submitAmount();
            } else {
               AlertDialogHelper alertDialogHelper = new AlertDialogHelper();
               alertDialogHelper.showAlert(context, context.getResources().getString(R.string.title_no_internet), context.getResources().getString(R.string.message_no_internet));

            }
        }
    }

    private boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        // Only the Done action is consumed (returns true) after a submit attempt; every other
        // action returns false and gets the default handling.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            if (AppUtils.getInstance().isNetworkConnected(context)) {
                submitAmount();
            } else {
                AlertDialogHelper alertDialogHelper = new AlertDialogHelper();
                alertDialogHelper.showAlert(context, context.getResources().getString(R.string.title_no_internet), context.getResources().getString(R.string.message_no_internet));
            }
            return true;
        }
        return false;
    }

    /**
     * Validates the entered amount and sends the collect request.
     */
    private void submitAmount() {

        // Validation runs in order: empty field, a lone ".", nothing left after removing the
        // symbol, then non-positive, then at most 0.25. Each failure shows an alert with no
        // request sent. For example, "5" parses to 5.0, passes every check and starts the task.
        if (!TextUtils.isEmpty(amountInput.getText().toString())) {
            String amount = amountInput.getText().toString().trim();
            // Removes every occurrence of the symbol string, so text made only of the symbol
            // becomes empty and fails the next check.
            if (amount.contains(context.getString(R.string.icon_e_rupee))) {
                amount = amount.replace(context.getString(R.string.icon_e_rupee), "");
            }
            // Catches the one input the filter may allow that Double.parseDouble would reject with
            // an exception.
            if (!amount.equalsIgnoreCase(".")) {
                if (!TextUtils.isEmpty(amount)) {
                    if (Double.parseDouble(amount) > 0) {
                        // Set before the 0.25 check, so it changes even when the request is then
                        // refused.
                        this.amountText = amount;
                        if (amount.contains(".")) {
                            this.amount = AppUtils.getInstance().roundChange(Double.parseDouble(amount));
                        } else {
                            this.amount = Double.parseDouble(amount);
                        }

                        // The threshold is inclusive: 0.25 is refused and only larger amounts send
                        // a request, unlike the QR screen's minimum of 0.5.
                        if (this.amount <= 0.25) {
                            AlertDialogHelper alertDialogHelper = new AlertDialogHelper();
                            alertDialogHelper.showAlert(context, getString(R.string.message_not_valid_amount), "");
                        } else {
                            // A fresh task is needed on each submit because an AsyncTask instance
                            // can be executed only once.
                            CollectRequestTask collectRequestTask = new CollectRequestTask(DeviceInfoHelper.getInstance().getDeviceInfo());
                            collectRequestTask.execute();

                        }

                    } else {
                        AlertDialogHelper alertDialogHelper = new AlertDialogHelper();
                        alertDialogHelper.showAlert(context, context.getString(R.string.message_not_valid_amount), "");
                    }
                } else {
                    AlertDialogHelper alertDialogHelper = new AlertDialogHelper();
                    alertDialogHelper.showAlert(context, context.getString(R.string.message_not_valid_amount), "");
                }
            } else {
                AlertDialogHelper alertDialogHelper = new AlertDialogHelper();
                alertDialogHelper.showAlert(context, getString(R.string.message_not_valid_amount), "");
            }
        } else {
            AlertDialogHelper alertDialogHelper = new AlertDialogHelper();
            alertDialogHelper.showAlert(context, context.getString(R.string.message_enter_amount), "");
        }
    }


    /**
     * Non-static inner class so that its steps can read the fragment's context, amount, amountText
     * and validateResponse.
     */
    public final class CollectRequestTask extends AsyncTask<Void, Void, ErrorResponse> {
        private DeviceInfo deviceInfo;
        private HashMap<Integer, Integer> codeMap;
        private TspInteractionManager interactionManager;

        public CollectRequestTask(DeviceInfo deviceInfo) {
            this.interactionManager = TspInteractionManager.getInstance(NetworkConstants.deviceId, NetworkConstants.emptyValue);
            this.deviceInfo = deviceInfo;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // Shown on the main thread before the background call; onPostExecute dismisses it
            // whatever the result.
            AppUtils.getInstance().showLoader(context, context.getResources().getString(R.string.text_please_wait));

        }

        @Override
        public ErrorResponse doInBackground(Void... voids) {

            // The transaction id is "001" followed by 32 generated characters, 35 characters in
            // all.
            String compositeTxnId = "001" + AppUtils.getInstance().generateRandomString(32);
            PayUserDetails requester = new PayUserDetails();
            // The requester is this user: id, wallet address and VPA come from secure storage.
            requester.setUserId(SecureStorage.getInstance(context).getEncryptedString("USER_ID", ""));
            requester.setName(SecureStorage.getInstance(context).getEncryptedString("USER_NAME", ""));
            // The requester, the token and the payer all use the same formatTwoDecimals text of
            // the amount.
            requester.setTransferAmount(""+AppUtils.getInstance().formatTwoDecimals(amount));
            requester.setRemarks(amountText);
            requester.setWalletAddress(SecureStorage.getInstance(context).getEncryptedString("USER_WALLET_ADDRESS", ""));
            requester.setVpa(SecureStorage.getInstance(context).getEncryptedString("USER_VPA", ""));

            TokenDetails tokenDetails = new TokenDetails();
            tokenDetails.setAmount(""+AppUtils.getInstance().formatTwoDecimals(amount));
            // The token currency is fixed as INR.
            tokenDetails.setCurrency("INR");


            // The payer is filled from the payment details this fragment received.
            PayUserDetails payer = new PayUserDetails();
            // The payer has an empty user id and is identified by the VPA and wallet address from
            // the payment details.
            payer.setUserId("");
            payer.setName(validateResponse.getName());
            payer.setTransferAmount(""+AppUtils.getInstance().formatTwoDecimals(amount));
            payer.setRemarks(amountText);
            payer.setVpa(validateResponse.getVpa());
            payer.setWalletAddress(validateResponse.getWalletAddress());

            // The same DeviceInfo is passed for both device arguments, and the returned
            // ErrorResponse goes to onPostExecute.
            return interactionManager.initiatePayWithAddress(compositeTxnId, deviceInfo, payer, tokenDetails, deviceInfo, requester);

        }

        @Override
        public void onPostExecute(ErrorResponse errorResponse) {
            // Dismissed before the isAdded check, so the loader closes even when the screen is
            // gone.
            AppUtils.getInstance().dismissLoader(context);
            // The user left the screen meanwhile: nothing to show the answer on.
            if (!isAdded()) return;
            // Success needs both a non-null response and isSuccess; the response data goes to the
            // status screen with null as its second argument.
            if (errorResponse != null && errorResponse.isSuccess()) {
                AppUtils.getInstance().navigateToFragment(context, ReceiveTokenFragment.newInstance(errorResponse.getData(), null), "RECEIVE_TOKEN_REQUEST_SEND_TOKEN_STATUS_FRAGMENT", R.id.fl_main_activity, true, true);
            } else {
                // Error code and message go only to the log; the user sees a generic retry prompt.
                // A null response (no answer from the server) gets the same prompt.
                if (errorResponse != null)
                    AppLogger.getInstance().log("Collect Request Failed ", "Error code : " + errorResponse.getErrorCode() + "." + "Error message : " + errorResponse.getErrorMessage());
                AlertDialogHelper alertDialogHelper = new AlertDialogHelper();
                alertDialogHelper.showAlert(context, getString(R.string.error_collect_request_failed), getString(R.string.text_please_try_again));
            }
        }
    }



}
