/*
 * Runs the SIM verification step of onboarding: it shows the active SIMs, lets the user pick one,
 * registers the device with the TSP and sends a verification SMS from the chosen SIM.
 * onViewCreated binds the views and calls updateSimState, which loads the SIM list and shows the
 * dual-SIM, single-SIM or no-SIM layout. In the no-SIM case the Next button takes the OK text, and
 * tapping it returns to SplashFragment. Otherwise Next, guarded by the busy flag and a network
 * check, runs DeviceBindingTask. A successful createDevice stores the binding token and the
 * returned key/value pair, then calls sendVerificationSms, whose callback opens
 * SimVerificationFragment or shows a failure dialog. The fields selectedSimId, simSelected,
 * deviceBindingResult and busy carry state across taps, the task and the SMS callback.
 */
package org.elnenor.token.onboarding;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import model.DeviceStrategy;
import app.network.model.CreateDeviceResponse;
import app.network.model.DeviceInfo;
import app.network.model.TextPair;

import java.util.List;

import sim.SimInfo;

import org.elnenor.token.R;
import org.elnenor.token.login.SplashFragment;
import org.elnenor.token.network.TspInteractionManager;
import org.elnenor.token.utils.AppLogger;
import org.elnenor.token.utils.AppUtils;
import org.elnenor.token.utils.DeviceInfoHelper;
import org.elnenor.token.utils.PermissionManager;
import org.elnenor.token.utils.RootChecker;
import org.elnenor.token.utils.SecureStorage;
import org.elnenor.token.utils.SimManager;
import org.elnenor.token.utils.SmsSender;
import org.elnenor.token.network.NetworkConstants;

public class SimSelectionFragment extends Fragment implements View.OnClickListener {

    public static SimSelectionFragment newInstance() {
        return new SimSelectionFragment();
    }

    private Context context;
    private LinearLayoutCompat simOneLayout;
    private LinearLayoutCompat simTwoLayout;
    private LinearLayoutCompat singleSimLayout;
    private LinearLayoutCompat noSimLayout;
    private AppCompatButton nextButton;
    private CardView singleSimCard;
    private CardView dualSimCard;
    private AppCompatTextView titleText;

    /**
     * Filled only by loadSimList while READ_PHONE_STATE is granted, and stays null otherwise. The
     * row handlers index it at 0 and 1.
     */
    private List<SimInfo> simList;
    /**
     * Guards against starting a second binding. onClick sets it before binding, and it is cleared
     * on a failed response, when the network is missing, once the SMS is handed off or refused, on
     * OK navigation, and in onResume.
     */
    private boolean busy = false;
    private CardView simInfoCard;
    private AppCompatTextView sim1CarrierName;
    private AppCompatTextView sim2CarrierName;
    private AppCompatTextView singleSimCarrierName;
    /**
     * Holds the subscription id of the last SIM row tapped. It stays empty until a tap and is
     * passed to SmsSender as the sending SIM.
     */
    private String selectedSimId = "";
    /**
     * Set from the createDevice response before sendVerificationSms runs. Its value becomes the
     * last argument of sendSms.
     */
    private TextPair deviceBindingResult;
    /**
     * Set by any SIM row tap and never reset in this class.
     */
    private boolean simSelected = false;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_sim_selction, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The loader may still be showing from DeviceBindingTask or a pending SMS, so it is
        // dismissed when the fragment is destroyed.
        AppUtils.getInstance().dismissLoader(context);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The cast requires the hosting context to be an AppCompatActivity. The same holds in
        // onViewCreated.
        AppUtils.getInstance().setStatusBarColorRes((AppCompatActivity) context, R.color.primary_color);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        AppUtils.getInstance().unsetLightStatusBar(((AppCompatActivity) context), 0);
        AppUtils.getInstance().setTitleBar(context, context.getResources().getString(R.string.title_sim_verification));

        AppUtils.getInstance().setWindowBackground((AppCompatActivity) context, R.color.primary_color);

        simOneLayout = view.findViewById(R.id.ll_sim1);
        simTwoLayout = view.findViewById(R.id.ll_sim2);
        nextButton = view.findViewById(R.id.btn_next);
        singleSimLayout = view.findViewById(R.id.ll_single_sim_selected);
        noSimLayout = view.findViewById(R.id.ll_no_sim);
        singleSimCard = view.findViewById(R.id.cv_single_sim);
        dualSimCard = view.findViewById(R.id.cv_dual_sim);
        titleText = view.findViewById(R.id.tv_title);
        simInfoCard = view.findViewById(R.id.cv_sim_info);

        sim1CarrierName = view.findViewById(R.id.tv_sim1_carrier_name);
        sim2CarrierName = view.findViewById(R.id.tv_sim2_carrier_name);
        singleSimCarrierName = view.findViewById(R.id.tv_sim_carrier_name);

        simOneLayout.setOnClickListener(this);
        simTwoLayout.setOnClickListener(this);
        singleSimLayout.setOnClickListener(this);
        nextButton.setOnClickListener(this);

        // This must run after every view above is bound, because it changes their visibility and
        // text.
        updateSimState(context);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.ll_sim1) {
            simSelected = true;

            // The null check covers simList but not its size, so get(0) needs at least one entry.
            if (simList != null && simList.get(0) != null) {
                selectedSimId = simList.get(0).getSubscriptionId();

                // The tapped SIM's binding (mcc/mnc/iccId) is saved on every tap, before Next is
                // pressed, so the last SIM tapped wins.
                SimManager.getInstance().saveSimBinding(context, simList.get(0));
            }

            // Setting the border on one row and clearing the other leaves only the last tapped SIM
            // highlighted.
            simOneLayout.setBackground(ContextCompat.getDrawable(context, R.drawable.rounded_corner_green_border));
            simTwoLayout.setBackground(null);
        } else if (view.getId() == R.id.ll_sim2) {
            simSelected = true;

            if (simList != null && simList.get(1) != null) {
                selectedSimId = simList.get(1).getSubscriptionId();

                SimManager.getInstance().saveSimBinding(context, simList.get(1));
            }

            simTwoLayout.setBackground(ContextCompat.getDrawable(context, R.drawable.rounded_corner_green_border));
            simOneLayout.setBackground(null);
        } else if (view.getId() == R.id.ll_single_sim_selected) {
            simSelected = true;

            if (simList != null && simList.get(0) != null) {
                selectedSimId = simList.get(0).getSubscriptionId();

                SimManager.getInstance().saveSimBinding(context, simList.get(0));
            }

            singleSimLayout.setBackground(ContextCompat.getDrawable(context, R.drawable.rounded_corner_green_border));
        } else if (view.getId() == R.id.btn_next) {
            // The button text serves as the mode switch. updateSimState sets it to button_ok only
            // when no SIM is usable.
            if (nextButton.getText().toString().equals(context.getResources().getString(R.string.button_ok))) {
                busy = false;

                AppUtils.getInstance().navigateToFragment(context, SplashFragment.newInstance(), "SPLASH_FRAGMENT", R.id.fl_main_activity, false, true);
            } else {
                // The select-SIM alert appears only when a list exists and no row has been tapped.
                // With a null simList, binding goes ahead with selectedSimId still empty.
                if (!simSelected && simList != null) {
                    new AlertDialogHelper().showAlert(context, context.getResources().getString(R.string.text_alert), context.getResources().getString(R.string.text_select_sim));
                } else {
                    // While a binding is in progress, further Next taps are ignored.
                    if (busy) {
                        return;
                    }

                    busy = true;

                    if (AppUtils.getInstance().isNetworkConnected(context)) {
                        startDeviceBinding();
                    } else {
                        // Cleared so that Next can be tried again once the connection is back.
                        busy = false;
                        new AlertDialogHelper().showAlert(context, context.getResources().getString(R.string.title_no_internet), context.getResources().getString(R.string.message_no_internet));
                    }
                }
            }
        }
    }

    private void startDeviceBinding() {
        DeviceStrategy request = new DeviceStrategy();

        // The only field the request carries here is the root status from RootChecker.
        request.setRootStatus(RootChecker.getRootStatus(context));
        new DeviceBindingTask(DeviceInfoHelper.getInstance().getDeviceInfo(), request).execute();
    }

    private void updateSimState(Context context) {
        // The SIM must be ready and READ_PHONE_STATE must be granted. If the permission is
        // missing, the no-SIM layout appears even when a SIM is present.
        if (SimManager.getInstance().isSimReady(context) && PermissionManager.getInstance().hasPermission(context, android.Manifest.permission.READ_PHONE_STATE)) {
            loadSimList(context);
            // SimManager.isDualSimActive decides between the dual and single layouts, not the size
            // of simList.
            if (SimManager.getInstance().isDualSimActive(context)) {
                dualSimCard.setVisibility(View.VISIBLE);
                // Carrier names (the subscriptions' display names) are set only when both entries
                // and both names are non-null.
                // Otherwise the text views keep their layout defaults.
                if (simList != null && simList.size() > 1 && simList.get(0) != null && simList.get(0).getDisplayName() != null && simList.get(1) != null && simList.get(1).getDisplayName() != null) {
                    sim1CarrierName.setText(simList.get(0).getDisplayName());
                    sim2CarrierName.setText(simList.get(1).getDisplayName());
                }
            } else {
                if (dualSimCard.getVisibility() == View.VISIBLE) {
                    dualSimCard.setVisibility(View.GONE);
                }

                singleSimCard.setVisibility(View.VISIBLE);

                if (simList != null && simList.size() > 0 && simList.get(0) != null && simList.get(0).getDisplayName() != null) {
                    singleSimCarrierName.setText(simList.get(0).getDisplayName());
                }
            }
        } else {
            // In the no-SIM state the info card is hidden and the button becomes OK, which onClick
            // routes to SplashFragment.
            noSimLayout.setVisibility(View.VISIBLE);
            simInfoCard.setVisibility(View.GONE);

            nextButton.setText(context.getResources().getString(R.string.button_ok));
            titleText.setText(context.getResources().getString(R.string.title_no_sim_detected));
        }
    }

    private void loadSimList(Context context) {
        // The permission is checked again here. If it is denied, simList keeps whatever value it
        // held before.
        if (PermissionManager.getInstance().hasPermission(context, android.Manifest.permission.READ_PHONE_STATE)) {
            simList = SimManager.getInstance().getActiveSims(context);
        }
    }

    private void sendVerificationSms(String recipientNumber) {
        // Above API 26 the phone-number permission is required as well
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O) {
            // If any of the three permissions is missing, the loader is dismissed and a dialog is
            // shown. No permission request is made here.
            if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.READ_PHONE_NUMBERS) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(context, android.Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(context, android.Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED) {
                AppUtils.getInstance().dismissLoader(context);
                new AlertDialogHelper().showAlert(context, context.getResources().getString(R.string.title_no_permission), context.getResources().getString(R.string.message_no_permission));
            } else {
                // deviceBindingResult was assigned in DeviceBindingTask.onPostExecute just before
                // this method was called, so it is set here. The send reports back through
                // proceedAfterSms.
                SmsSender.getInstance().sendSms(context, s -> proceedAfterSms(s), selectedSimId, recipientNumber, deviceBindingResult.getValue());
            }
        } else {
            // This branch does not check READ_PHONE_NUMBERS, and its callback goes to
            // proceedAfterSmsAlt.
            if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(context, android.Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED) {
                AppUtils.getInstance().dismissLoader(context);
                new AlertDialogHelper().showAlert(context, context.getResources().getString(R.string.title_no_permission), context.getResources().getString(R.string.message_no_permission));
            } else {
                SmsSender.getInstance().sendSms(context, s -> proceedAfterSmsAlt(s), selectedSimId, recipientNumber, deviceBindingResult.getValue());
            }
        }

        // busy is cleared as soon as the send has been handed to SmsSender or refused, not when
        // the callback reports a result.
        busy = false;
    }

    private void proceedAfterSms(String sentMessage) {
        // Failure means a null result or text equal to message_sms_sending_failed, ignoring case.
        // Any other string counts as sent and moves on to SimVerificationFragment.
        if (sentMessage == null || sentMessage.equalsIgnoreCase(context.getResources().getString(R.string.message_sms_sending_failed))) {
            AppUtils.getInstance().dismissLoader(context);
            new AlertDialogHelper().showAlert(context, context.getResources().getString(R.string.text_alert), context.getResources().getString(R.string.message_sms_sending_failed));
        } else {
            AppUtils.getInstance().dismissLoader(context);

            AppUtils.getInstance().navigateToFragment(context, SimVerificationFragment.newInstance(), "SIM_VERIFICATION_FRAGMENT", R.id.fl_main_activity, false, true);
        }
    }

    private void proceedAfterSmsAlt(String sentMessage) {
        // Same handling as proceedAfterSms: a null result or the failure text, ignoring case,
        // shows the alert. Anything else navigates to SimVerificationFragment.
        if (sentMessage == null || sentMessage.equalsIgnoreCase(context.getResources().getString(R.string.message_sms_sending_failed))) {
            AppUtils.getInstance().dismissLoader(context);
            new AlertDialogHelper().showAlert(context, context.getResources().getString(R.string.text_alert), context.getResources().getString(R.string.message_sms_sending_failed));
        } else {
            AppUtils.getInstance().dismissLoader(context);

            AppUtils.getInstance().navigateToFragment(context, SimVerificationFragment.newInstance(), "SIM_VERIFICATION_FRAGMENT", R.id.fl_main_activity, false, true);
        }
    }

    /**
     * createDevice runs off the main thread. On the success path the loader shown in onPreExecute
     * stays up until the SMS callback or the permission check dismisses it.
     */
    public final class DeviceBindingTask extends AsyncTask<Void, Void, CreateDeviceResponse> {

        private DeviceStrategy request;
        private DeviceInfo deviceInfo;

        public DeviceBindingTask(DeviceInfo deviceInfo, DeviceStrategy request) {
            this.deviceInfo = deviceInfo;
            this.request = request;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();

            AppUtils.getInstance().showLoader(context, context.getResources().getString(R.string.text_please_wait));
        }

        @Override
        public CreateDeviceResponse doInBackground(Void... params) {
            // The transaction id is a random string from generateRandomString(32), not
            // generateTransactionId as in SetupAppPinFragment.
            String transactionId = AppUtils.getInstance().generateRandomString(32);
            return TspInteractionManager.getInstance(NetworkConstants.deviceId).createDevice(transactionId, deviceInfo, request);
        }

        @Override
        public void onPostExecute(CreateDeviceResponse response) {
            // On success busy stays true, and sendVerificationSms clears it later.
            if (response.isSuccess()) {
                try {
                    TextPair keyValue = new TextPair();
                    keyValue.setKey(response.getKey());
                    keyValue.setValue(response.getValue());

                    // This must be stored before sendVerificationSms is called, because that
                    // method reads it.
                    deviceBindingResult = keyValue;
                    // The binding token is saved encrypted under DEVICE_BINDING_TOKEN before the
                    // SMS step, so it is kept even if sending fails.
                    SecureStorage.getInstance(context).putEncryptedString("DEVICE_BINDING_TOKEN", response.getDeviceBindingToken());

                    if (response.getMobileNumber() != null && !response.getMobileNumber().isEmpty()) {
                        // The argument is the number prefix string followed by the returned mobile
                        // number. It arrives in sendVerificationSms as recipientNumber.
                        sendVerificationSms(context.getResources().getString(R.string.ind_prefix_mobile_number) + response.getMobileNumber());
                    } else {
                        // When no mobile number comes back, no SMS is sent, busy is cleared and a
                        // generic error is shown.
                        AppUtils.getInstance().dismissLoader(context);
                        busy = false;
                        new AlertDialogHelper().showAlert(context, context.getResources().getString(R.string.title_internal_server_error), context.getResources().getString(R.string.message_generic_error));
                    }
                } catch (Exception e) {
                    // An exception here dismisses the loader and is logged, but no dialog is shown
                    // and busy is left as it is until onResume clears it.
                    AppUtils.getInstance().dismissLoader(context);
                    AppLogger.getInstance().logError(e);
                }
            } else {
                AppUtils.getInstance().dismissLoader(context);

                busy = false;

                // Error codes are compared ignoring case. ERRCRTDVIC gets the create-device
                // message, and ERRINTERSERVER and any other code share the internal-server
                // message.
                if (response.getErrorCode().equalsIgnoreCase("ERRCRTDVIC")) {
                    new AlertDialogHelper().showAlert(context, context.getResources().getString(R.string.title_verification_failed), context.getResources().getString(R.string.message_error_create_device));
                } else if (response.getErrorCode().equalsIgnoreCase("ERRINTERSERVER")) {
                    new AlertDialogHelper().showAlert(context, context.getResources().getString(R.string.title_internal_server_error), context.getResources().getString(R.string.message_internal_server_error));
                } else {
                    new AlertDialogHelper().showAlert(context, context.getResources().getString(R.string.title_internal_server_error), context.getResources().getString(R.string.message_internal_server_error));
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Clearing the flag each time the fragment resumes keeps a binding that never finished
        // from blocking Next.
        busy = false;
    }
}
