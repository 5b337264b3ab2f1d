/*
 * Polls a token service to verify the device's SIM, then shows a success or failure state and
 * decides where the next button leads. onCreate schedules the first attempt, and each attempt runs
 * SimVerificationTask off the main thread. Its onPostExecute either ends the flow or posts another
 * attempt through the shared handler, with elapsedMs and startTime bounding the total wait. An
 * accepted answer is persisted by onSimVerified, in one case only after the user accepts a terms
 * bottom sheet. Once verified, the next button requests a challenge and a key list; otherwise it
 * returns to SIM selection.
 */
package org.elnenor.token.onboarding;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import app.network.model.DeviceInfo;
import app.network.model.MerchantInfo;
import app.network.model.SingleValue;

import java.util.Date;

import analytics.AnalyticsTracker;
import org.elnenor.token.R;
import org.elnenor.token.network.NetworkConstants;
import org.elnenor.token.network.TokenNetworkManager;
import org.elnenor.token.network.TspInteractionManager;
import org.elnenor.token.utils.AppLogger;
import org.elnenor.token.utils.AppUtils;
import org.elnenor.token.utils.DeviceInfoHelper;
import org.elnenor.token.utils.SecureStorage;
import androidx.core.content.ContextCompat;

public class SimVerificationFragment extends Fragment implements View.OnClickListener {

    private AppCompatButton nextButton;
    private AppCompatTextView titleText;
    private AppCompatTextView messageText;
    private AppCompatTextView subMessageText;
    private AppCompatImageView simIcon;
    private AppCompatImageView statusIcon;
    private Context context;
    /**
     * Set only by onSimVerified's success branch and cleared by both failure screens; onClick
     * reads it to choose between the challenge request and going back to SIM selection.
     */
    private boolean simVerified = false;
    /**
     * Uptime in ms from SystemClock.elapsedRealtime, taken in onCreate; onPostExecute stops
     * retrying once more than maxWaitMs plus 2000 ms (47 s) have passed since it. It is reset to 0
     * when the flow ends.
     */
    private long startTime;
    private final Handler handler = new Handler();
    /**
     * The most recent attempt, kept so onDestroy can cancel it; each retry builds a new task
     * because an AsyncTask can be executed only once.
     */
    private SimVerificationTask verificationTask;
    /**
     * Used as the delay before the first attempt, as the delay between retries, and as the amount
     * added to elapsedMs per failed attempt.
     */
    private final int retryIntervalMs = 6000;  // 6 seconds in milliseconds
    /**
     * Retry budget counted in failed attempts. Failures 1 to 7 leave elapsedMs at 6000 to 42000
     * and trigger a retry, while the 8th brings it to 48000 and ends in the failure screen.
     */
    private final int maxWaitMs = 45000;
    private int elapsedMs = 0;
    /**
     * Starts at 1, appears only in log lines, and grows by one per retried failure.
     */
    private int attemptCount = 1;

    public SimVerificationFragment() {
        // Required empty public constructor
    }

    public static SimVerificationFragment newInstance() {
        SimVerificationFragment fragment = new SimVerificationFragment();
        return fragment;
    }

    /**
     * Passes false as the second argument to listKeys on the shared network manager; nothing in
     * this class waits for or reads the outcome.
     */
    private void startNetworkRequest() {
        TokenNetworkManager.getInstance().listKeys(getContext(), false);
    }

    /**
     * Stores the returned fields whether or not verification passed. The screen switches to
     * success when getPhone() is "TRUE" and to the failure state otherwise.
     */
    private void onSimVerified(MerchantInfo merchantInfo) {
        // The value returned by getEmail() is what gets stored under PHONE_NUMBER and set as the
        // device info's phone below.
        SecureStorage.getInstance(getContext()).putEncryptedString("PHONE_NUMBER", merchantInfo.getEmail());
        // onClick asks the CL for the challenge with the device info's phone.
        DeviceInfoHelper.getInstance().getDeviceInfo().setPhone(merchantInfo.getEmail());
        // A wallet address already held for this number; the wallet address step starts from it.
        if (merchantInfo.getLogo() != null && !merchantInfo.getLogo().isEmpty()) {
            SecureStorage.getInstance(context).putEncryptedString("USER_WALLET_ADDRESS", merchantInfo.getLogo());
        }
        // Only a value containing "@" is kept. The part after the first "@" becomes
        // PF_META_TSP_HANDLE, so "a@b@c" stores "b@c", and the whole value is stored as USER_VPA.
        if (merchantInfo.getGstNumber() != null && !merchantInfo.getGstNumber().isEmpty() && merchantInfo.getGstNumber().contains("@")) {
            String[] split = merchantInfo.getGstNumber().split("@", 2);
            if (split.length > 1) {
                SecureStorage.getInstance(context).putEncryptedString("PF_META_TSP_HANDLE", split[1]);
            }
            SecureStorage.getInstance(context).putEncryptedString("USER_VPA", merchantInfo.getGstNumber());
        }
        // The binding token that startVerificationTask sends is removed once an answer is
        // accepted, so a later read would return the empty default.
        SecureStorage.getInstance(context).removeEncrypted("DEVICE_BINDING_TOKEN");
        // isVerified() of the response is stored as the existing-user flag, whether or not the SIM
        // check itself passed.
        SecureStorage.getInstance(getContext()).putEncryptedBoolean("IS_EXISTING_USER", merchantInfo.isVerified());
        if (merchantInfo.getWebsite() != null) {
            SecureStorage.getInstance(context).putEncryptedString("USER_NAME", merchantInfo.getWebsite());
        }
        // equalsIgnoreCase is called on the literal, so a null phone does not throw and counts as
        // failure; by this point the fields above have already been saved.
        if ("TRUE".equalsIgnoreCase(merchantInfo.getPhone())) {
            simVerified = true;
            simIcon.setVisibility(View.GONE);
            statusIcon.setVisibility(View.VISIBLE);
            statusIcon.setImageResource(R.drawable.icon_sim_verification_success);
            // The button keeps its layout text, and onClick will request the challenge because
            // simVerified is now true.
            nextButton.setVisibility(View.VISIBLE);
            messageText.setText(context.getResources().getString(R.string.title_sim_verified));
            subMessageText.setVisibility(View.GONE);
            titleText.setText(R.string.title_sim_verification_completed);
        } else {
            showVerificationFailure(merchantInfo);
        }
    }

    /**
     * Shared end state for a null response, exhausted retries, an enabled response missing
     * required fields, missing device info and a cancelled terms dialog; the button then leads
     * back to SIM selection.
     */
    private void showVerificationFailure(MerchantInfo merchantInfo) {
        titleText.setText(R.string.title_sim_verification_in_completed);
        simIcon.setVisibility(View.GONE);
        statusIcon.setVisibility(View.VISIBLE);
        statusIcon.setImageResource(R.drawable.icon_sim_verification_failure);
        nextButton.setVisibility(View.VISIBLE);
        nextButton.setText(R.string.button_ok);
        simVerified = false;
        titleText.setText(R.string.title_sim_verification_in_completed);
        subMessageText.setVisibility(View.GONE);
        // The message is chosen from getName(). A null response selects the create-device message
        // because of the leading null test, each of the four known codes selects its own message,
        // and a null or unknown name shows the generic not-verified text.
        if (merchantInfo == null || merchantInfo.getName() != null && merchantInfo.getName().equalsIgnoreCase("ERRCRTDVIC"))
            messageText.setText(context.getResources().getString(R.string.message_error_create_device));
        else if (merchantInfo != null && merchantInfo.getName() != null && merchantInfo.getName().equalsIgnoreCase("ERRINTERSERVER"))
            messageText.setText(context.getResources().getString(R.string.message_internal_server_error));
        else if (merchantInfo != null && merchantInfo.getName() != null && merchantInfo.getName().equalsIgnoreCase("ERRRTYDVIC"))
            messageText.setText(context.getResources().getString(R.string.message_err_retry_verification));
        else if (merchantInfo != null && merchantInfo.getName() != null && merchantInfo.getName().equalsIgnoreCase("ERRBINDVIC"))
            messageText.setText(context.getResources().getString(R.string.message_err_token_expired));
        else
            messageText.setText(context.getResources().getString(R.string.title_sim_not_verified));

    }

    /**
     * Its only caller passes names ERR or ERR1. The first replaces title and message with the
     * pilot-full texts; the second blanks the title and shows the not-whitelisted message.
     */
    private void showPilotError(MerchantInfo merchantInfo) {
        simIcon.setVisibility(View.GONE);
        statusIcon.setVisibility(View.VISIBLE);
        statusIcon.setImageResource(R.drawable.icon_sim_verification_failure);
        nextButton.setVisibility(View.VISIBLE);
        nextButton.setText(R.string.button_ok);
        simVerified = false;
        titleText.setText(R.string.title_sim_verification_in_completed);
        subMessageText.setVisibility(View.GONE);
        if (merchantInfo != null && merchantInfo.getName() != null && merchantInfo.getName().equalsIgnoreCase("ERR")) {
            titleText.setText(context.getResources().getString(R.string.text_pilot_program_full));
            messageText.setText(context.getResources().getString(R.string.text_pilot_program_full_sub_message));
        } else if (merchantInfo != null && merchantInfo.getName() != null && merchantInfo.getName().equalsIgnoreCase("ERR1")) {
            titleText.setText("");
            messageText.setText(context.getResources().getString(R.string.text_user_not_whitelisted));
        }
    }

    /**
     * Runs one verification request off the main thread. Its onPostExecute runs on the main
     * thread, decides between finishing, retrying and failing, and updates the outer fragment's
     * counters and views directly.
     */
    public final class SimVerificationTask extends AsyncTask<Void, Void, MerchantInfo> {
        private final DeviceInfo deviceInfo;
        private final SingleValue verifyRequest;

        public SimVerificationTask(DeviceInfo deviceInfo, SingleValue verifyRequest) {
            this.deviceInfo = deviceInfo;
            this.verifyRequest = verifyRequest;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        public MerchantInfo doInBackground(Void... voids) {
            TspInteractionManager tspInteractionManager = TspInteractionManager.getInstance(NetworkConstants.deviceId, NetworkConstants.emptyValue);
            MerchantInfo merchantInfo = null;
            // A new 32-character random request id is made for each attempt, so retries never
            // reuse an id.
            String requestId = AppUtils.getInstance().generateRandomString(32);
            try {
                merchantInfo = tspInteractionManager.verifyToken(requestId, this.deviceInfo, this.verifyRequest);
            } catch (Exception e) {
                AppLogger.getInstance().logException(e);
            }
            return merchantInfo;
        }

        @Override
        public void onPostExecute(MerchantInfo merchantInfo) {
            // An enabled response ends polling whatever follows. It goes on only if getEmail(),
            // getPanNumber() and getGstNumber() are all non-empty; otherwise it drops to the
            // failure screen at the end without a retry.
            if (merchantInfo != null && merchantInfo.isEnabled()) {
                startTime = 0;
                elapsedMs = 0;
                if (merchantInfo.getEmail() != null && !merchantInfo.getEmail().isEmpty() && merchantInfo.getPanNumber() != null && !merchantInfo.getPanNumber().isEmpty() && merchantInfo.getGstNumber() != null && !merchantInfo.getGstNumber().isEmpty()) {
                    AppLogger.getInstance().logInfo("SIM Verification", "SUCCESS COUNT :" + attemptCount);

                    // A legal name of PORT-VPA requires acceptance in a terms bottom sheet before
                    // the data is stored; any other value is stored at once.
                    if (merchantInfo.getLegalName() != null && merchantInfo.getLegalName().equalsIgnoreCase("PORT-VPA")) {
                        openTermsDialog(merchantInfo);
                    } else {
                        onSimVerified(merchantInfo);
                    }
                    return;
                }
            } else {
                // This failure is counted against the budget before the test, so the 8th failed
                // attempt (48000 ms) is the first that no longer retries.
                elapsedMs += retryIntervalMs;
                // Keep retrying until the waiting budget is used up
                if (elapsedMs < maxWaitMs && SystemClock.elapsedRealtime() - startTime < maxWaitMs + 2000) {
                    // ERR and ERR1 are treated as final answers: they stop polling at once and
                    // show the pilot error instead of retrying.
                    if (merchantInfo != null && merchantInfo.getName() != null && (merchantInfo.getName().equalsIgnoreCase("ERR") || merchantInfo.getName().equalsIgnoreCase("ERR1"))) {
                        startTime = 0;
                        elapsedMs = 0;
                        showPilotError(merchantInfo);
                    } else {
                        AppLogger.getInstance().logInfo("SIM Verification", "FAILED COUNT :" + attemptCount);
                        attemptCount++;
                        // Schedule another fetch after 6 seconds
                        handler.postDelayed(() -> startVerificationTask(), retryIntervalMs);
                    }
                    return;
                }
                // Reached when either bound is exceeded; the code then falls through to the shared
                // reset and failure screen.
                AppLogger.getInstance().logInfo("SIM Verification", "FAILED FINAL COUNT :" + attemptCount);
            }
            // Clearing both counters marks the flow as finished; no new attempt is posted on this
            // path.
            startTime = 0;
            elapsedMs = 0;
            showVerificationFailure(merchantInfo);
        }
    }

    private void startVerificationTask() {
        // Polling stops once the user has left this screen.
        if (!isAdded()) return;
        SingleValue singleValue = new SingleValue();
        // Sends the stored binding token, or the empty default when none is stored.
        singleValue.setValue(SecureStorage.getInstance(context).getEncryptedString("DEVICE_BINDING_TOKEN", ""));
        // Without device info no request can be built, so the failure screen is shown and polling
        // stops.
        if (DeviceInfoHelper.getInstance().getDeviceInfo() != null) {
            verificationTask = new SimVerificationTask(DeviceInfoHelper.getInstance().getDeviceInfo(), singleValue);
            verificationTask.execute();
        } else {
            showVerificationFailure(null);
        }
    }

    /**
     * Both outcomes are final. Cancelling the sheet shows the failure screen; continuing with the
     * box ticked dismisses it and stores the response through onSimVerified.
     */
    private void openTermsDialog(MerchantInfo merchantInfo) {
        BottomSheetDialog mBottomSheetDialog = new BottomSheetDialog(context, R.style.ThemeOverlay_App_BottomSheetDialog);
        mBottomSheetDialog.setContentView(R.layout.bottom_sheet_terms_and_conditions);

        AppCompatButton termsContinueButton = mBottomSheetDialog.findViewById(R.id.btn_continue);
        AppCompatCheckBox termsCheckbox = mBottomSheetDialog.findViewById(R.id.cb_terms_and_conditions);
        mBottomSheetDialog.show();
        mBottomSheetDialog.setOnCancelListener(dialog -> {
            showVerificationFailure(merchantInfo);
        });
        termsContinueButton.setOnClickListener(view -> {
            if (termsCheckbox.isChecked()) {
                mBottomSheetDialog.dismiss();
                onSimVerified(merchantInfo);
            } else {
                AlertDialogHelper alertDialogHelper = new AlertDialogHelper();
                alertDialogHelper.showAlert(context, context.getResources().getString(R.string._alert), "Please confirm to proceed.");
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The wait is measured from creation, so time spent before the view appears counts against
        // the 47 s limit.
        startTime = SystemClock.elapsedRealtime();
        // The first attempt runs 6 s after creation, not at once; onDestroy removes it if the
        // screen goes away first.
        handler.postDelayed(() -> {
            startVerificationTask();
        }, retryIntervalMs);

    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_sim_verification, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        nextButton = view.findViewById(R.id.btn_next);
        simIcon = view.findViewById(R.id.iv_sim_verification);
        statusIcon = view.findViewById(R.id.iv_sim_verification_status_icon);
        titleText = view.findViewById(R.id.tv_title);
        subMessageText = view.findViewById(R.id.tv_sub_sim_verification_message);
        messageText = view.findViewById(R.id.tv_sim_verification_message);
        nextButton.setOnClickListener(this);
        // The hourglass stays until a result hides simIcon and shows statusIcon instead.
        Glide.with(context).load(ContextCompat.getDrawable(context, R.drawable.hourglass)).into(simIcon);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btn_next) {
            if (simVerified) {
                // Each branch below dismisses this loader, whichever check fails.
                AppUtils.getInstance().showLoader(context, context.getResources().getString(R.string.text_please_wait));
                if (AnalyticsTracker.getInstance().getServices() != null) {
                    // The phone was set from the verification response in onSimVerified; a missing
                    // value shows a generic alert instead.
                    if (DeviceInfoHelper.getInstance().getDeviceInfo().getPhone() != null) {
                        AppUtils.getInstance().dismissLoader(context);
                        String mobileNumber = DeviceInfoHelper.getInstance().getDeviceInfo().getPhone();
                        // The challenge comes from AnalyticsTracker's services object with the
                        // fixed kind "initial". It is stored together with the current time in ms
                        // before the key list request starts.
                        String challenge = AnalyticsTracker.getInstance().getServices().getChallenge("initial", mobileNumber);
                        AppLogger.getInstance().logInfo("Challenge", challenge);
                        if (challenge != null) {
                            SecureStorage.getInstance(getContext()).putEncryptedString("CHALLENGE_STRING", challenge);
                            SecureStorage.getInstance(getContext()).putEncryptedString("TIMESTAMP_KEY", String.valueOf(new Date().getTime()));
                            startNetworkRequest();
                        } else {
                            AppUtils.getInstance().dismissLoader(context);
                            AppLogger.getInstance().logInfo("Sim Verification", "Failed to generate challenge from CL");
                            AlertDialogHelper alertDialogHelper = new AlertDialogHelper();
                            alertDialogHelper.showAlert(context, context.getResources().getString(R.string.title_alert_sim_verification_failed), context.getResources().getString(R.string.message_generic_error));
                        }
                    } else {
                        AppUtils.getInstance().dismissLoader(context);
                        AlertDialogHelper alertDialogHelper = new AlertDialogHelper();
                        alertDialogHelper.showAlert(context, context.getResources().getString(R.string._alert), context.getResources().getString(R.string.message_generic_error));
                    }
                } else {
                    AppUtils.getInstance().dismissLoader(context);
                }
            } else {
                // Without a verified SIM, the button, which the failure screens relabel OK, takes
                // the user back to SIM selection.
                AppUtils.getInstance().navigateToFragment(context, SimSelectionFragment.newInstance(), "SIM_SELECTION_FRAGMENT", R.id.fl_main_activity, false, true);
            }
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // onAttach runs before onCreate and onViewCreated, so the delayed attempt, the view setup
        // and the dialogs can all rely on this field.
        this.context = context;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clears any loader still showing when the screen returns to the foreground.
        AppUtils.getInstance().dismissLoader(context);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Polling ends with the screen: no further attempt, and a running one reports nothing.
        handler.removeCallbacksAndMessages(null);
        if (verificationTask != null) {
            verificationTask.cancel(false);
        }
    }
}
