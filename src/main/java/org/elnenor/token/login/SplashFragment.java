/*
 * Runs the launch screen. It styles the window, prepares device details, secure storage and a
 * security service connection, refreshes an expired challenge and requests a push token. Returning
 * users, whose existing-user and registration flags are both stored true, see only the fingerprint
 * card and are prompted for biometrics once the device checks pass. New users tap the enter
 * button, which requests phone and SMS permissions. The launcher passes the outcome through the
 * stored callback to onPermissionResult, which opens terms, biometric login or a settings prompt.
 * After biometrics succeed, the stored KYC level chooses between the dashboard and wallet linking.
 */
package org.elnenor.token.login;

import android.Manifest;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.SpannableString;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import app.network.request.ActionListener;
import app.network.request.ResultCallback;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import com.bumptech.glide.Glide;

import java.util.Date;
import java.util.Map;

import analytics.AnalyticsTracker;

import org.elnenor.token.MainActivity;
import org.elnenor.token.R;
import org.elnenor.token.dashboard.DashboardFragment;
import org.elnenor.token.network.TokenNetworkManager;
import org.elnenor.token.onboarding.AlertDialogHelper;
import org.elnenor.token.onboarding.TermsConditionFragment;
import org.elnenor.token.onboarding.WalletLinkOptionFragment;
import org.elnenor.token.utils.AppLogger;
import org.elnenor.token.utils.AppUtils;
import org.elnenor.token.utils.AppUtils.DialogCallback;
import org.elnenor.token.utils.AuthCallback;
import org.elnenor.token.utils.BiometricHelper;
import org.elnenor.token.utils.CLUtilities;
import org.elnenor.token.utils.DeviceInfoHelper;
import org.elnenor.token.utils.PermissionManager;
import org.elnenor.token.utils.RootChecker;
import org.elnenor.token.utils.SecureStorage;
import org.elnenor.token.utils.SimManager;
import org.elnenor.upi.security.services.CLServices;
import org.elnenor.upi.security.services.ServiceConnectionStatusNotifier;

public class SplashFragment extends Fragment implements View.OnClickListener {

    /**
     * Host captured in onAttach and used for storage, dialogs and navigation. Several calls cast
     * it to AppCompatActivity and the root dialog casts it to MainActivity, so the host must be
     * that activity.
     */
    private Context context;
    private AppCompatTextView termsTextView;
    private AppCompatButton enterButton;
    private CardView touchIdCard;
    /**
     * Receives the permission outcome. It is set in initViews and read by the permission launcher
     * through getCallback, so it stays null until the view has been created.
     */
    private ResultCallback callback;
    private static String tag = "";
    public SplashFragment() {
        // Required empty public constructor
    }

    public static SplashFragment newInstance() {
        SplashFragment fragment = new SplashFragment();
        return fragment;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_splash, container, false);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews(view);
        AppUtils.getInstance().setWindowBackground((AppCompatActivity) context, R.drawable.background_gradient);
        AppUtils.getInstance().unsetLightStatusBar((AppCompatActivity) context, 0);
        AppUtils.getInstance().setStatusBarColorRes((AppCompatActivity) context, android.R.color.transparent);
        AppUtils.getInstance().hideTitleBar(context);
        AppUtils.getInstance().hideBottomMenu(context);
        // initSdk runs before the flag check below, so legacy storage keys are migrated before
        // those flags are read.
        initSdk();
        fetchFcmToken();
        // A user counts as returning only when both keys exist and both hold true. A missing key
        // or any false value, for example registration stored false, leaves the enter button and
        // terms link in place.
        if(SecureStorage.getInstance(context).hasEncryptedKey("IS_EXISTING_USER") && SecureStorage.getInstance(context).getEncryptedBoolean("IS_EXISTING_USER",false) && SecureStorage.getInstance(context).hasEncryptedKey("PF_REGISTRATION_COMPLETE") && SecureStorage.getInstance(context).getEncryptedBoolean("PF_REGISTRATION_COMPLETE",false)) {
            enterButton.setVisibility(View.GONE);
            termsTextView.setVisibility(View.GONE);
            touchIdCard.setVisibility(View.VISIBLE);
            // On failure the device checks show their own dialog and return false, and no prompt
            // is scheduled; the user can still tap the card. On success the biometric prompt is
            // posted to run after 60 ms.
            if(checkDeviceSecurity(context)) new Handler().postDelayed(() -> navigateToNextScreen(), 60);

        }
    }

    @Override
    public void onClick(View v) {
        // Dispatches by view id. The terms link opens terms with false, whereas the permission
        // path passes true; the card starts biometric login, and the enter button starts the
        // permission request.
        if (v.getId() == R.id.tv_terms_and_conditions) {
            AppUtils.getInstance().navigateToFragment(context,
                    TermsConditionFragment.newInstance(false),
                    "TERMS_AND_CONDITION_FRAGMENT",
                    R.id.fl_main_activity, false, true);
        } else if (v.getId() == R.id.cv_touch_id) {
           authenticateUser();
        }else if(v.getId() == R.id.btn_enter) {
            // READ_PHONE_NUMBERS joins the request only when SDK_INT is above 26, that is API 27
            // and up. On 26 and below only the SMS and phone-state permissions are requested.
            if(Build.VERSION.SDK_INT > Build.VERSION_CODES.O) {
                permissionLauncher.launch(new String[]{Manifest.permission.SEND_SMS,
                        Manifest.permission.READ_PHONE_STATE,
                        Manifest.permission.READ_PHONE_NUMBERS});
            }else {
                permissionLauncher.launch(new String[]{Manifest.permission.SEND_SMS,
                        Manifest.permission.READ_PHONE_STATE});
            }

        }
    }

    /**
     * Initializes UI components and sets up listeners.
     */
    private void initViews(View view) {
        AppCompatImageView touchIdImageView = view.findViewById(R.id.iv_touch_id);
        termsTextView = view.findViewById(R.id.tv_terms_and_conditions);
        enterButton = view.findViewById(R.id.btn_enter);
        AppCompatImageView poweredByImageView = view.findViewById(R.id.iv_splash_powered_by);

        enterButton.setOnClickListener(this);

        touchIdCard = view.findViewById(R.id.cv_touch_id);
        touchIdCard.setOnClickListener(this);
        poweredByImageView.setImageDrawable(CLUtilities.getInstance().getPoweredByLogo(context));

        // Colors from the first occurrence of "Terms" to the end of the text; for example, a
        // 30-character text with "Terms" at index 13 gets characters 13 to 30 colored. If the text
        // lacks "Terms", begin is -1 and is passed on unchanged.
        String text = context.getResources().getString(R.string.text_terms_conditions);
        String subStringTarget = "Terms";
        int begin = text.indexOf(subStringTarget);
        int end = text.length();
        SpannableString terms = AppUtils.getInstance().styleRange(begin, end, ContextCompat.getColor(context, R.color.primary_color), text);
        termsTextView.setText(terms);
        termsTextView.setOnClickListener(this);

        Glide.with(context).load(R.drawable.fingerprint).into(touchIdImageView);

        // The callback is set here, before the enter button can be tapped, so the launcher has a
        // callback to report to once the view exists.
        setCallback(isGranted -> onPermissionResult(isGranted));
    }

    /**
     * Static accessors let the anonymous callbacks reach this fragment's callback and its host.
     * getActivityContext returns the Context stored in onAttach.
     */
    public static ResultCallback getCallback(SplashFragment fragment) {
        return fragment.callback;
    }

    public static Context getActivityContext(SplashFragment fragment) {
        return fragment.context;
    }

    /**
     * Handles all SDK, security, and service initialization logic.
     */
    private void initSdk() {
        // SDK / Device Initialization
        try {
            // Collect device details
            DeviceInfoHelper.getInstance().collectDeviceDetails(context, getActivity());
            // Legacy keys are migrated before any secure-storage read in this fragment, including
            // the returning-user flags checked after initSdk returns.
            SecureStorage.getInstance(getContext()).migrateLegacyKeys(getContext());

            // Initialize CL common services
            try {
                // The notifier stores the connected services on the shared analytics tracker and
                // clears them on disconnect. The challenge step below reads them from there.
                CLServices.initService(getContext(), new ServiceConnectionStatusNotifier() {
                    @Override
                    public void serviceConnected(CLServices services) {
                        AnalyticsTracker.getInstance().setServices(services);
                    }

                    @Override
                    public void serviceDisconnected() {
                        AnalyticsTracker.getInstance().setServices(null);
                    }
                }, "ERUPEE");
            } catch (Exception exception) {
                // An exception whose message is exactly "Service already initiated" leaves the
                // stored services as they are. Any other failure clears them and is logged.
                if(!exception.getMessage().equals("Service already initiated")) {
                    AnalyticsTracker.getInstance().setServices(null);
                    AppLogger.getInstance().log("SDK-LOG", "Common CL Initialization Failed: " + exception.getMessage());
                }
            }

            // Challenge handling
            if(AnalyticsTracker.getInstance().getServices() != null) {
                // With an expired timestamp and a known device id, a "rotate" challenge is
                // requested first, and an "initial" one only if rotate yields null. The first
                // non-null challenge is stored with the current time in epoch milliseconds, and
                // the key list is then fetched. If both are null nothing is written, so the
                // timestamp stays expired and the next launch tries again.
                if(CLUtilities.getInstance().isTimestampExpired(context)) {
                    AppLogger.getInstance().log("SDK-LOG", "Challenge is expired");
                    if(DeviceInfoHelper.getInstance().getDeviceInfo().getDeviceId() != null) {
                        String deviceId = DeviceInfoHelper.getInstance().getDeviceInfo().getDeviceId();
                        String challenge = AnalyticsTracker.getInstance().getServices().getChallenge("rotate", deviceId);
                        if (challenge != null) {
                            SecureStorage.getInstance(getContext()).putEncryptedString("CHALLENGE_STRING", challenge);
                            SecureStorage.getInstance(getContext()).putEncryptedString("TIMESTAMP_KEY", String.valueOf(new Date().getTime()));
                            TokenNetworkManager.getInstance().listKeys(getContext(), true);
                        } else {
                            String initialChallenge = AnalyticsTracker.getInstance().getServices().getChallenge("initial", deviceId);
                            if (initialChallenge != null) {
                                SecureStorage.getInstance(getContext()).putEncryptedString("CHALLENGE_STRING", initialChallenge);
                                SecureStorage.getInstance(getContext()).putEncryptedString("TIMESTAMP_KEY", String.valueOf(new Date().getTime()));
                                TokenNetworkManager.getInstance().listKeys(getContext(), true);
                            }
                        }
                    }
                }

                // Logged whenever services are present, whether or not a challenge was refreshed.
                AppLogger.getInstance().log("SDK-LOG", "Common CL Initialized Successfully");
            }
        }catch (Exception e) {
                // Any failure in device collection, migration or challenge handling lands here.
                // The fragment still goes on to the token request and the flag check.
                AppLogger.getInstance().logException(e);
                AppLogger.getInstance().log("SDK-LOG", "SDK Initialization Failed: " + e.getMessage());
        }
    }

    /**
     * Fetches FCM token for push notifications.
     */
    private void fetchFcmToken() {
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(@NonNull Task<String> task) {
                        // The token request completes asynchronously. A failed task only logs a
                        // warning with its exception.
                        if (!task.isSuccessful()) {
                            Log.w("TAG", "Fetching FCM registration token failed", task.getException());
                            return;
                        }
                        String token = task.getResult();
                        String msg = "Token:" + token;
                    }
                });
    }

    /**
     * Triggered when the user taps "Enter" or "Touch ID".
     * Handles security checks before proceeding.
     */
    private void authenticateUser() {
        // The biometric prompt appears only after every device check passes. A failing check has
        // already shown its dialog.
        if(checkDeviceSecurity(context)) {
            BiometricHelper.getInstance().authenticate(context, new AuthCallback() {
                @Override
                public void onSuccess() {
                    // MIN or FULL goes to the dashboard, as in navigateToNextScreen. Any other value,
                    // including the "" default for a missing key, goes to wallet linking.
                    String kycLevel = SecureStorage.getInstance(getActivityContext(SplashFragment.this)).getEncryptedString("KYC_COMPLETED", "");
                    if(kycLevel.equalsIgnoreCase("FULL") || kycLevel.equalsIgnoreCase("MIN")) {
                        AppUtils.getInstance().navigateToFragment(getActivityContext(SplashFragment.this),
                                DashboardFragment.newInstance(),
                                "DASHBOARD_FRAGMENT",
                                R.id.fl_main_activity, false, true);
                    }else {
                        AppUtils.getInstance().navigateToFragment(getActivityContext(SplashFragment.this),
                                WalletLinkOptionFragment.newInstance(false,""),
                                "WALLET_LINK_OPTION_FRAGMENT",
                                R.id.fl_main_activity, false, true);
                    }
                }
                @Override
                public void onError(int errorCode, CharSequence errString) {}
            });
        }
    }

    /**
     * Handles the result of the Permission Launcher.
     */
    private void onPermissionResult(boolean isGranted) {
        // On denial, a confirm dialog opens this app's settings page on OK. Cancel does nothing,
        // and the user stays on this screen.
        if(!isGranted) {
            new AlertDialogHelper()
                    .showConfirm(context, context.getResources().getString(R.string.button_ok),
                            context.getResources().getString(R.string.button_cancel),
                            getString(R.string.title_alert_permission_message), true,
                            new ActionListener() {
                                @Override
                                public void onSuccess() {
                                    AppUtils.getInstance().openAppSettings(getActivityContext(SplashFragment.this), Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                }

                                @Override
                                public void onFailure() {
                                }
                            });
        }else if(SecureStorage.getInstance(context).hasEncryptedKey("IS_EXISTING_USER") && SecureStorage.getInstance(context).getEncryptedBoolean("IS_EXISTING_USER",false) && SecureStorage.getInstance(context).hasEncryptedKey("PF_REGISTRATION_COMPLETE") && SecureStorage.getInstance(context).getEncryptedBoolean("PF_REGISTRATION_COMPLETE",false)) {
            authenticateUser();
        }else {
            // Permission Granted, proceed to Terms
            AppUtils.getInstance().navigateToFragment(context, TermsConditionFragment.newInstance(true), "TERMS_AND_CONDITION_FRAGMENT", R.id.fl_main_activity, false, true);
        }
    }

    /**
     * Registered as a field initializer, which satisfies the Activity Result API's rule that
     * registration happens before the fragment is created. Any false entry reports denial. An
     * empty result map has no false entry, so it is reported as granted.
     */
    public ActivityResultLauncher<String[]> permissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), new ActivityResultCallback<Map<String, Boolean>>() {
        @Override
        public void onActivityResult(Map<String, Boolean> result) {
            if (result.containsValue(false)) {
                getCallback(SplashFragment.this).onResult(false);
            } else {
                getCallback(SplashFragment.this).onResult(true);
            }
        }
    });
    public void setCallback(ResultCallback callback) {
        this.callback = callback;
    }

    /**
     * Checks run in a fixed order and stop at the first failure: not rooted, SIM ready,
     * READ_PHONE_STATE granted, SIM bound. Each failure shows its own dialog and returns false,
     * and only a device passing all four returns true. A rooted device, for example, never reaches
     * the SIM checks.
     */
    private boolean checkDeviceSecurity(Context context) {
        // Check Root
        if (!RootChecker.isDeviceRooted(context)) {
            // Check SIM Ready
            if (SimManager.getInstance().isSimReady(context)) {
                // Check Permissions
                if (PermissionManager.getInstance().hasPermission(context, Manifest.permission.READ_PHONE_STATE)) {
                    // Check SIM Subscription ID
                    if(SimManager.getInstance().isSimBound(context)) {
                        return true;
                    }else {
                        new AlertDialogHelper()
                                .showAlert(context, context.getResources().getString(R.string.text_alert), context.getResources().getString(R.string.message_different_sim));
                        return false;
                    }
                } else {
                    // Permission missing: confirming the popup opens this app's settings page.
                    AppUtils.getInstance().showPopup(context,
                            context.getResources().getString(R.string.title_alert_permission),
                            context.getResources().getString(R.string.alert_permission_message),
                            context.getResources().getString(R.string.text_got_to_settings),
                            context.getResources().getString(R.string.button_cancel), true, new DialogCallback() {
                                @Override
                                public void onConfirm() {
                                    AppUtils.getInstance().openAppSettings(context, Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                }
                                @Override
                                public void onCancel() {}
                            });
                    return false;
                }
            } else {
                new AlertDialogHelper()
                        .showAlert(context, context.getResources().getString(R.string.text_alert), context.getResources().getString(R.string.no_sim_detected_message));
                return false;
            }
        } else {
            // Rooted device: the popup offers only OK, and confirming calls finishAffinity on the
            // host cast to MainActivity, closing the activities of this task.
            AppUtils.getInstance().showPopup(context,
                    context.getResources().getString(R.string.text_alert),
                    context.getResources().getString(R.string.text_root_message),
                    context.getResources().getString(R.string.button_ok),
                    null, false, new DialogCallback() {
                        @Override
                        public void onConfirm() {
                            ((MainActivity) context).finishAffinity();
                        }
                        @Override
                        public void onCancel() {}
                    });
            return false;
        }
    }

    /**
     * Prompts for biometrics without running the device checks, so callers run them first, as
     * onViewCreated does. On success, a KYC level other than MIN or FULL leads to wallet linking;
     * the comparison ignores case and a missing key reads as empty. MIN or FULL leads to the
     * dashboard. Errors are ignored.
     */
    private void navigateToNextScreen() {
        BiometricHelper.getInstance().authenticate(context, new AuthCallback() {
            @Override
            public void onSuccess() {
                if (!SecureStorage.getInstance(getActivityContext(SplashFragment.this)).getEncryptedString("KYC_COMPLETED", "").equalsIgnoreCase("MIN")
                        && !SecureStorage.getInstance(getActivityContext(SplashFragment.this)).getEncryptedString("KYC_COMPLETED", "").equalsIgnoreCase("FULL")) {
                    AppUtils.getInstance().navigateToFragment(getActivityContext(SplashFragment.this),
                            WalletLinkOptionFragment.newInstance(false, ""),
                            "WALLET_LINK_OPTION_FRAGMENT",
                            R.id.fl_main_activity, false, true);
                } else {
                    AppUtils.getInstance().navigateToFragment(getActivityContext(SplashFragment.this),
                            DashboardFragment.newInstance(),
                            "DASHBOARD_FRAGMENT",
                            R.id.fl_main_activity, false, true);
                }
            }

            @Override
            public void onError(int errorCode, CharSequence errString) {}
        });
    }
}
