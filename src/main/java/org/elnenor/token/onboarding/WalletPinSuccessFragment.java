/*
 * Runs the wallet PIN screen through a chain of steps: a credential capture for identity, a key
 * fetch with vault onboarding, a second capture that sets or changes the PIN, and then wallet
 * registration and navigation onward. The encrypted flag PF_PIN_SETUP_COMPLETE, written by the
 * three show methods, decides what the next button does: false starts the identity capture, true
 * starts RegisterWalletTask. Each network step runs in an inner AsyncTask whose onPostExecute
 * either chains to the next capture through startPinAction or redraws the screen as complete or
 * incomplete. The recoveryRequired argument switches the texts and picks CHANGE_PIN over SET_PIN.
 * The forgot-PIN link either opens wallet linking or runs a forget-PIN capture followed by
 * ForgetPinTask.
 */
package org.elnenor.token.onboarding;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;

import app.network.model.AccountAddress;
import app.network.model.CredItem;
import app.network.model.DeviceInfo;
import app.network.model.PayerDetails;
import app.network.model.ProfileHolder;
import app.network.model.RegMobResponse;
import app.network.model.WalletCreateRequest;
import app.network.request.WalletOperation;

import details.AddressDetail;

import pin.PinResponse;

import analytics.AnalyticsTracker;

import registration.UserRegResponse;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

import org.elnenor.token.R;
import org.elnenor.token.dashboard.DashboardFragment;
import org.elnenor.token.network.NetworkConstants;
import org.elnenor.token.network.TspInteractionManager;
import org.elnenor.token.network.model.WalletAccount;
import org.elnenor.token.utils.AppLogger;
import org.elnenor.token.utils.AppUtils;
import org.elnenor.token.utils.CLUtilities;
import org.elnenor.token.utils.DeviceInfoHelper;
import org.elnenor.token.utils.ScreenManager;
import org.elnenor.token.utils.SecureStorage;

/**
 * Acts as its own click listener for the next button and the forgot-PIN text, and initViews
 * registers both. The inner task classes are non-static, so they read this fragment's fields and
 * helpers directly.
 */
public class WalletPinSuccessFragment extends Fragment implements View.OnClickListener {

    /**
     * Snapshot of the tracker's wallet account, taken once in initViews. It may be null, and every
     * KYC check in this class guards for that before reading the level.
     */
    private WalletAccount walletAccount;
    /**
     * Set in onAttach, which the fragment lifecycle runs before onCreate and onViewCreated, so
     * initViews and the show methods can use it. The inner tasks reach it through getHostContext.
     */
    private Context context;
    private AppCompatButton nextButton;
    private AppCompatImageView pinSetupImage, pinSetupSuccessImage, pinSetupFailedImage,recoveryIncompleteImage;
    private AppCompatImageView progressBarImage;
    private AppCompatTextView forgotPinText, messageText, titleText;
    /**
     * Read from the KEY_IS_RECOVERY_REQUIRED argument in onCreate. It stays false when the
     * fragment was created without arguments.
     */
    private boolean recoveryRequired;
    /**
     * Only the forgot-PIN click sets this, to forgot. ForgetPinTask shows its success screen only
     * for forgot or reset, so with the empty default a successful reset shows nothing.
     */
    private String pinFlow = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_wallet_pin_success, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // initViews needs the context from onAttach and the recoveryRequired value from onCreate.
        // The lifecycle has already run both by this point.
        initViews(view);
    }

    /**
     * The context is cast to AppCompatActivity, so the host activity must be that type. walletAccount is read
     * once here and not refreshed while the view lives.
     */
    private void initViews(View view) {
        walletAccount = AnalyticsTracker.getInstance().getWalletAccount();
        AppUtils.getInstance().setTitleBar(context, context.getResources().getString(R.string.title_wallet_profile_and_pin));
        AppUtils.getInstance().unsetLightStatusBar((AppCompatActivity) context, 0);
        AppUtils.getInstance().setWindowBackground((AppCompatActivity) context, R.color.primary_color);
        pinSetupImage = view.findViewById(R.id.iv_pin_setup);
        pinSetupSuccessImage = view.findViewById(R.id.iv_pin_setup_success);
        pinSetupFailedImage = view.findViewById(R.id.iv_pin_setup_failed);
        recoveryIncompleteImage = view.findViewById(R.id.iv_recovery_incomplete);
        messageText = view.findViewById(R.id.tv_message);
        titleText = view.findViewById(R.id.tv_title);
        progressBarImage = view.findViewById(R.id.iv_progress_bar);
        nextButton = view.findViewById(R.id.btn_wallet_pin_success_next);
        forgotPinText = view.findViewById(R.id.tv_forgot_pin);
        nextButton.setOnClickListener(this);
        forgotPinText.setOnClickListener(this);
        // Drawing the first screen also resets PF_PIN_SETUP_COMPLETE to false. Each newly created
        // view therefore starts at the identity step, even when an earlier view had finished the
        // PIN setup.
        showPinSetupScreen();
        // RegisterWalletTask and ForgetPinTask read WALLET_TYPE, and both start only from user
        // actions that come after this line. The type chosen on ChooseWalletTypeFragment stands;
        // with none stored (a wallet recovered on a new phone) it is custodian.
        if (SecureStorage.getInstance(context).getEncryptedString("WALLET_TYPE", "").isEmpty()) {
            SecureStorage.getInstance(context).putEncryptedString("WALLET_TYPE", "custodian");
        }
    }

    /**
     * Builds the fragment with the recovery flag stored in its arguments, and the key must match
     * the one read in onCreate. For example, newInstance(true) gives the recovery texts, the
     * recover-with-PIN button, and a CHANGE_PIN step after the key fetch.
     */
    public static WalletPinSuccessFragment newInstance(boolean isRecoveryRequired) {
        WalletPinSuccessFragment fragment = new WalletPinSuccessFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("KEY_IS_RECOVERY_REQUIRED", isRecoveryRequired);
        fragment.setArguments(bundle);
        return  fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            this.recoveryRequired = getArguments().getBoolean("KEY_IS_RECOVERY_REQUIRED");
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Marks the setup as incomplete, so the next tap on the button restarts the identity capture
     * instead of registering. On recovery runs, fixed English text replaces the title and message.
     * The forgot-PIN text and the recovery-incomplete image keep whatever state they already had.
     */
    private void showIncompleteSetup() {
        SecureStorage.getInstance(context).putEncryptedBoolean("PF_PIN_SETUP_COMPLETE", false);
        titleText.setVisibility(View.VISIBLE);
        titleText.setText(R.string.text_incomplete_pin_setup);
        pinSetupImage.setVisibility(View.GONE);
        pinSetupFailedImage.setVisibility(View.VISIBLE);
        pinSetupSuccessImage.setVisibility(View.GONE);
        messageText.setVisibility(View.VISIBLE);
        messageText.setText(R.string.text_incomplete_setup_pin_message);
        nextButton.setVisibility(View.VISIBLE);
        nextButton.setText(R.string.retry);
        if (recoveryRequired) {
            titleText.setText("Recovery Failed");
            messageText.setText("Your Recovery is incomplete, Please try again later.");
        }
    }

    /**
     * Marks the setup as complete, so the next tap on the button runs RegisterWalletTask. Only the
     * success paths of SetPinTask and ChangePinTask call it, and it hides the forgot-PIN link.
     */
    private void showCompleteSetup() {
        SecureStorage.getInstance(context).putEncryptedBoolean("PF_PIN_SETUP_COMPLETE", true);
        titleText.setVisibility(View.VISIBLE);
        titleText.setText(R.string.text_create_your_wallet_pin);
        pinSetupImage.setVisibility(View.GONE);
        pinSetupFailedImage.setVisibility(View.GONE);
        pinSetupSuccessImage.setVisibility(View.VISIBLE);
        messageText.setVisibility(View.VISIBLE);
        messageText.setText(R.string.text_wallet_secured);
        nextButton.setVisibility(View.VISIBLE);
        forgotPinText.setVisibility(View.GONE);
        nextButton.setText(R.string.text_continue);
        if(recoveryRequired) {
            titleText.setText("Wallet Recovered Successfully");
            messageText.setText("Your Wallet has been recovered successfully!.");
        }
    }

    /**
     * Starts the first capture of the chain, and its callback runs FetchWalletKeyTask with the
     * captured credentials.
     */
    private void startIdentitySetup() {
        startPinAction(WalletOperation.IDENTITY);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onClick(View view) {
        // The next button is a two-step control. With the flag false it starts the capture chain;
        // once showCompleteSetup has set the flag to true, it registers the wallet.
        if (view.getId() == R.id.btn_wallet_pin_success_next) {
            if (SecureStorage.getInstance(context).getEncryptedBoolean("PF_PIN_SETUP_COMPLETE", false)) {
                new RegisterWalletTask().execute();
            } else {
                startIdentitySetup();
            }
        } else if (view.getId() == R.id.tv_forgot_pin) {
            // Matches the case where showPinSetupScreen labelled the link Complete KYC, which is a
            // recovery run with KYC level NO. The link is visible only when recoveryRequired is
            // true, so either branch here is reached only on recovery.
            if (walletAccount != null && walletAccount.getKycLevel() != null && walletAccount.getKycLevel().equalsIgnoreCase("NO")) {
                AnalyticsTracker.getInstance().setWalletLinkPending(true);
                AppUtils.getInstance().navigateToFragment(context,
                        WalletLinkOptionFragment.newInstance(false,""), "WALLET_LINK_OPTION_FRAGMENT", R.id.fl_main_activity, false, true);
            }
            else {
                // pinFlow must be set before the capture starts, because
                // ForgetPinTask.onPostExecute reads it later to decide whether to show the success
                // screen.
                pinFlow = "forgot";
                startPinAction(WalletOperation.SET_FORGET_PIN_FULL);
            }
        }
    }

    /**
     * Registers the user and wallet once the PIN step has succeeded, then routes to the dashboard
     * or to wallet linking. It reads every value from SecureStorage at run time, so it sends
     * whatever earlier steps wrote, such as WALLET_TYPE from initViews.
     */
    public final class RegisterWalletTask extends AsyncTask<Void, Void, UserRegResponse> {

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            AppUtils.getInstance().showLoader(context, context.getResources().getString(R.string.text_please_wait));
        }

        @Override
        public UserRegResponse doInBackground(Void... voids) {
            WalletCreateRequest walletRequest = new WalletCreateRequest();
            walletRequest.setName(SecureStorage.getInstance(context).getEncryptedString("USER_NAME", ""));
            walletRequest.setPhone(SecureStorage.getInstance(context).getEncryptedString("PHONE_NUMBER", ""));
            walletRequest.setEmail("");
            // The wallet handle is sent only when both the wallet address and the TSP handle are
            // stored and non-empty. For example, address abc and handle xyz give abc@xyz. If
            // either one is missing, the request carries no handle at all.
            if (SecureStorage.getInstance(context).hasEncryptedKey("USER_WALLET_ADDRESS") &&
                    !SecureStorage.getInstance(context).getEncryptedString("USER_WALLET_ADDRESS", "").isEmpty() &&
                    SecureStorage.getInstance(context).hasEncryptedKey("PF_META_TSP_HANDLE") &&
                    !SecureStorage.getInstance(context).getEncryptedString("PF_META_TSP_HANDLE", "").isEmpty()) {
                walletRequest.setWalletHandle(SecureStorage.getInstance(context).getEncryptedString("USER_WALLET_ADDRESS", "") + "@" + SecureStorage.getInstance(context).getEncryptedString("PF_META_TSP_HANDLE", ""));
            }
            // Non-empty once initViews has run, since initViews writes custodian when nothing is
            // stored.
            walletRequest.setWalletType(SecureStorage.getInstance(context).getEncryptedString("WALLET_TYPE",""));

            // A new message id is generated for each registration attempt.
            return TspInteractionManager.getInstance(NetworkConstants.deviceId, NetworkConstants.emptyValue).registerUser(AppUtils.getInstance().generateRandomString(32), DeviceInfoHelper.getInstance().getDeviceInfo(), walletRequest);
        }

        @Override
        public void onPostExecute(UserRegResponse response) {
            // The loader is dismissed before any branch runs, including when the response is null.
            AppUtils.getInstance().dismissLoader(context);
            if (response != null && response.isSuccess()) {
                // Recovery runs go to the dashboard only when the fetched account's KYC level is
                // FULL, in any case. A null account, a null level or any other level goes to
                // wallet linking.
                if(recoveryRequired){
                        if(getWalletAccount() != null && getWalletAccount().getKycLevel() != null && getWalletAccount().getKycLevel().equalsIgnoreCase("FULL"))
                        {
                            AppUtils.getInstance().navigateToFragment(context,
                                    DashboardFragment.newInstance(), "DASHBOARD_FRAGMENT", R.id.fl_main_activity, false, true);
                        }
                        else {
                            AppUtils.getInstance().navigateToFragment(context,
                                    WalletLinkOptionFragment.newInstance(false,""), "WALLET_LINK_OPTION_FRAGMENT", R.id.fl_main_activity, false, true);
                        }
                } else {
                    // New registrations record KYC_COMPLETED as NO. The forget-PIN callback in
                    // startPinAction starts no task for that value.
                    SecureStorage.getInstance(context).putEncryptedString("KYC_COMPLETED", "NO");
                    AppUtils.getInstance().navigateToFragment(context,
                            WalletLinkOptionFragment.newInstance(false,""), "WALLET_LINK_OPTION_FRAGMENT", R.id.fl_main_activity, false, true);
                }
                // The VPA is stored only when the response carries a non-empty one. SetPinTask,
                // ChangePinTask and ForgetPinTask read USER_VPA when they build the payer.
                if(response.getVpa() != null && !response.getVpa().isEmpty())
                {
                    SecureStorage.getInstance(context).putEncryptedString("USER_VPA", response.getVpa());
                }

            } else {
                // A null response or a null code becomes an empty string. That matches no known
                // code, so it falls through to the last branch.
                String code = response != null && response.getCode() != null ? response.getCode() : "";
                if (code.equalsIgnoreCase("ERRCRTDVIC")) {
                    new AlertDialogHelper().showAlert(context,
                            context.getResources().getString(R.string.title_registration_failed),
                            context.getResources().getString(R.string.message_error_create_device));
                } else if (code.equalsIgnoreCase("ERRREGFAILED")) {
                    new AlertDialogHelper().showAlert(context,
                            context.getResources().getString(R.string.title_registration_failed),
                            context.getResources().getString(R.string.message_err_registration_failed));
                } else if (code.equalsIgnoreCase("ERRINTERSERVER") || code.equalsIgnoreCase("ERRNOARPC")) {
                    // Two different codes share the internal server error dialog.
                    new AlertDialogHelper().showAlert(context,
                            context.getResources().getString(R.string.title_internal_server_error),
                            context.getResources().getString(R.string.message_internal_server_error));
                } else {
                    // Unknown codes pair the internal server error title with the device-creation
                    // message.
                    new AlertDialogHelper().showAlert(context,
                            context.getResources().getString(R.string.title_internal_server_error),
                            context.getResources().getString(R.string.message_error_create_device));
                }
            }
        }
    }

    /**
     * Resets the screen to its starting state and the flag to false. Outside recovery the link is
     * hidden and the button reads continue. In recovery the link text depends on the KYC level,
     * and onClick checks the same condition to decide what a tap on the link does.
     */
    public void showPinSetupScreen() {
        SecureStorage.getInstance(context).putEncryptedBoolean("PF_PIN_SETUP_COMPLETE", false);
        titleText.setVisibility(View.VISIBLE);
        titleText.setText(context.getResources().getString(R.string.text_set_pin));
        pinSetupImage.setVisibility(View.VISIBLE);
        pinSetupSuccessImage.setVisibility(View.GONE);
        pinSetupFailedImage.setVisibility(View.GONE);
        recoveryIncompleteImage.setVisibility(View.GONE);
        messageText.setVisibility(View.VISIBLE);
        messageText.setText("Continue to Set your Wallet PIN");
        nextButton.setVisibility(View.VISIBLE);
        forgotPinText.setVisibility(View.VISIBLE);
        if(recoveryRequired){
            titleText.setText("Recover your Wallet");
            messageText.setText("Use your Wallet PIN to recover your wallet");
            nextButton.setText(context.getResources().getString(R.string.recover_with_pin));
            // A null account or a null level takes the Forgot PIN branch.
            if(walletAccount != null && walletAccount.getKycLevel() != null && walletAccount.getKycLevel().equalsIgnoreCase("NO")) {
                messageText.setText("Use your Wallet PIN to recover your wallet, In order to use the wallet benefits complete KYC");
                forgotPinText.setText("Complete KYC");
            } else {
                forgotPinText.setText("Forgot PIN ?");
            }
        } else{
            nextButton.setText(R.string.text_continue);
            forgotPinText.setVisibility(View.GONE);
        }

    }

    /**
     * Opens a credential capture through CLUtilities for the given operation, with a callback that
     * starts the matching network task. A fresh transaction id goes to the capture. SET_PIN,
     * CHANGE_PIN and the forget variants also pass that id to their callback's constructor, while
     * IDENTITY uses the no-argument one. An operation that matches no branch leaves the callback
     * null.
     */
    private void startPinAction(WalletOperation walletOperation) {
        final String transactionId = AppUtils.getInstance().generateTransactionId();
        CLUtilities.CredentialCallback resultCallback = null;
        if (walletOperation == WalletOperation.IDENTITY) {

            // The identity callback ignores the bundle. An abort or error reported there still
            // starts FetchWalletKeyTask with whatever credentials arrive.
            resultCallback = new CLUtilities.CredentialCallback() {
                @Override
                public void onResult(List<CredItem> credentials, Bundle bundle) {
                    new WalletPinSuccessFragment.FetchWalletKeyTask(credentials).execute();
                }
            };

        } else if (walletOperation == WalletOperation.SET_PIN) {
            resultCallback = new CLUtilities.CredentialCallback(transactionId) {
                @Override
                public void onResult(List<CredItem> credentials, Bundle bundle) {
                    // label is not one of this fragment's own fields. It resolves through the
                    // callback class and becomes the task's txnId, as it does in the other
                    // callbacks below.
                    new WalletPinSuccessFragment.SetPinTask(credentials, label, "PIN").execute();
                }
            };
        } else if (walletOperation == WalletOperation.CHANGE_PIN) {
            resultCallback = new CLUtilities.CredentialCallback(transactionId) {
                @Override
                public void onResult(List<CredItem> credentials, Bundle bundle) {
                    // CHANGE_PIN is chosen only on recovery, so a recovered wallet's new PIN goes
                    // through setCredentials instead of regMobile.
                    new WalletPinSuccessFragment.ChangePinTask(credentials, label).execute();
                }
            };
        } else if (walletOperation == WalletOperation.SET_FORGET_PIN_FULL || walletOperation == WalletOperation.SET_FORGET_PIN_MIN || walletOperation == WalletOperation.AADHAAR) {
            resultCallback = new CLUtilities.CredentialCallback(transactionId) {
                @Override
                public void onResult(List<CredItem> credentials, Bundle bundle) {
                    AsyncTask<Void, Void, RegMobResponse> task = null;
                    // A user abort, matched case-insensitively, returns quietly and leaves the
                    // current screen as it was. Other error strings fall through to the credentials
                    // check.
                    if(bundle != null && bundle.getString("error") != null && !bundle.getString("error").isEmpty() && bundle.getString("error").equalsIgnoreCase("USER_ABORTED"))
                        return;
                    // If capture returns no credentials, the user gets the generic error dialog
                    // instead of a reset attempt.
                    if(credentials.size() != 0) {
                        // For AADHAAR, a second capture for SET_FORGET_PIN_MIN opens, and
                        // execution continues. The task below is still chosen and run for these
                        // credentials.
                        if (walletOperation == WalletOperation.AADHAAR) {
                            startPinAction(WalletOperation.SET_FORGET_PIN_MIN);
                        }
                        // The task's role comes from the stored KYC_COMPLETED value. FULL or MIN,
                        // in any case, pick that level. Any other value, including the NO written
                        // at registration, leaves task null, so nothing runs and no message
                        // appears.
                        if (SecureStorage.getInstance(getContext()).getEncryptedString("KYC_COMPLETED", "").equalsIgnoreCase("FULL")) {
                            task = new ForgetPinTask(credentials, label, "PIN", "FULL");
                        } else if (SecureStorage.getInstance(getContext()).getEncryptedString("KYC_COMPLETED", "").equalsIgnoreCase("MIN")) {
                            task = new ForgetPinTask(credentials, label, "PIN", "MIN");
                        }
                        if (task != null) {
                            task.execute();
                        }
                    }
                    else{
                        new AlertDialogHelper().showAlert(getHostContext(),getHostContext().getResources().getString(R.string.title_internal_server_error),getHostContext().getResources().getString(R.string.message_generic_error) );
                    }
                }
            };
        }
        try {
            // getTimestamp runs inside the try, so a failure there also ends in the incomplete
            // screen after the exception is logged.
            String timeStamp = CLUtilities.getInstance().getTimestamp();
            CLUtilities.getInstance().getCredentials(context, transactionId, SecureStorage.getInstance(getContext()).getEncryptedString("PHONE_NUMBER", ""), "", walletOperation, "", "", null, resultCallback, timeStamp);
        } catch (Exception e) {
            AppLogger.getInstance().logException(e);
            showIncompleteSetup();
        }
    }

    /**
     * Sends the identity credentials to listKeys to get the wallet key, then registers vault
     * onboarding and chains to the PIN capture. It keeps the credentials list exactly as the
     * callback delivered it.
     */
    public final class FetchWalletKeyTask extends AsyncTask<Void, Void, ProfileHolder> {

        public List<CredItem> credentials;

        public FetchWalletKeyTask(List<CredItem> credentials) {
            this.credentials = credentials;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            AppUtils.getInstance().showLoader(getHostContext(), getHostContext().getResources().getString(R.string.text_please_wait));
        }

        @Override
        public ProfileHolder doInBackground(Void... unused) {
            // Uses a fresh transaction id, separate from the one created in startPinAction,
            // together with the stored phone number and wallet address.
            return TspInteractionManager.getInstance(NetworkConstants.deviceId, NetworkConstants.emptyValue)
                    .listKeys(getContext(),AppUtils.getInstance().generateTransactionId(),credentials, SecureStorage.getInstance(getHostContext()).getEncryptedString("PHONE_NUMBER", ""),"GetWalletKey",SecureStorage.getInstance(getHostContext()).getEncryptedString("USER_WALLET_ADDRESS", ""));
        }

        @Override
        public void onPostExecute(ProfileHolder response) {
            AppUtils.getInstance().dismissLoader(getHostContext());
            // Only an enabled ProfileHolder continues. A disabled one is logged and a null one is
            // not, and both end in showIncompleteSetup.
            if (response != null && response.isEnabled()) {
                    DeviceInfo deviceInfo = DeviceInfoHelper.getInstance().getDeviceInfo();
                    String mobile = SecureStorage.getInstance(getHostContext()).getEncryptedString("PHONE_NUMBER", "");
                    // The payload is read from storage after listKeys returns. If the entry is
                    // absent, an empty string is read and still sent.
                    String xmlPayload = SecureStorage.getInstance(getHostContext()).getEncryptedString("PF_GET_WALLET_KEY_PAYLOAD", "");
                    AppLogger.getInstance().log("[registerVaultOnboarding] deviceId", deviceInfo.getDeviceId());
                String walletAddress = SecureStorage.getInstance(getHostContext()).getEncryptedString("USER_WALLET_ADDRESS", "");
                    // This call runs in onPostExecute, on the main thread, and its boolean result
                    // decides whether the chain continues.
                    boolean status = AnalyticsTracker.getInstance().getServices().registerVaultOnboarding(mobile, deviceInfo.getDeviceId(), walletAddress, xmlPayload);
                    AppLogger.getInstance().log("[registerVaultOnboarding] status", String.valueOf(status));
                    if (status) {
                        // Recovery changes the existing PIN, while a new wallet sets one.
                        if(isRecoveryRequired()) {
                            startPinAction(WalletOperation.CHANGE_PIN);
                        } else {
                            startPinAction(WalletOperation.SET_PIN);
                        }
                        // Returning here is what keeps showIncompleteSetup below from overwriting the
                        // chained PIN step.
                        return;
                    }
            } else if (response != null) {
                AppLogger.getInstance().log("List Keys (GetWalletKey) Failed", response.getDescription() + "Error Message" + response.getLabel());
            }
            // Reached for a null, disabled or failed-onboarding result. The button is left as
            // Retry, which starts another identity capture.
            showIncompleteSetup();
        }
    }

    /**
     * Registers the mobile number with the captured PIN for the stored wallet address, using
     * action set and the given credential type.
     */
    public final class SetPinTask extends AsyncTask<Void, Void, RegMobResponse> {

        public List<CredItem> credentials;
        public String txnId;
        public String credentialType;

        public SetPinTask(List<CredItem> credentials, String txnId, String credentialType) {
            this.credentials = credentials;
            this.txnId = txnId;
            this.credentialType = credentialType;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            AppUtils.getInstance().showLoader(getHostContext(), getHostContext().getResources().getString(R.string.text_please_wait));
        }

        @Override
        public RegMobResponse doInBackground(Void... unused) {
            TspInteractionManager tspInteractionManager = TspInteractionManager.getInstance(NetworkConstants.deviceId, NetworkConstants.emptyValue);
            PayerDetails payerDetails = new PayerDetails();
            payerDetails.setDeviceInfo(DeviceInfoHelper.getInstance().getDeviceInfo());
            payerDetails.setVpa(SecureStorage.getInstance(getHostContext()).getEncryptedString("USER_VPA", ""));
            payerDetails.setName(SecureStorage.getInstance(getHostContext()).getEncryptedString("USER_NAME", ""));
            payerDetails.setPin("0000");
            payerDetails.setSequence("1");
            payerDetails.setType("PERSON");
            // The role is fixed to NO and the account TYPE to WALLET here. ForgetPinTask instead
            // takes the role from the KYC level and TYPE from WALLET_TYPE.
            payerDetails.setRole("NO");
            AccountAddress accountAddress = new AccountAddress();
            accountAddress.setType("WALLET");
            accountAddress.addDetail(new AddressDetail("WALLETADDRESS", SecureStorage.getInstance(getHostContext()).getEncryptedString("USER_WALLET_ADDRESS", "")));
            accountAddress.addDetail(new AddressDetail("TSPID", CLUtilities.getInstance().getTspId()));
            accountAddress.addDetail(new AddressDetail("TYPE", "WALLET"));
            payerDetails.setAccount(accountAddress);
            return tspInteractionManager.regMobile(txnId, SecureStorage.getInstance(getHostContext()).getEncryptedString("PHONE_NUMBER", ""), payerDetails, credentials, credentialType, "set");
        }

        @Override
        public void onPostExecute(RegMobResponse response) {
            AppUtils.getInstance().dismissLoader(getHostContext());

            // Success marks the setup complete. Failure is logged only when a response exists, and
            // both failure cases show the incomplete screen.
            if (response != null && response.isSuccess()) {
                showCompleteSetup();
            } else {
                if (response != null) {
                    AppLogger.getInstance().log("Reg Mob Failed", response.getCode() + "Error Message" + response.getMessage());
                }
                showIncompleteSetup();
            }
        }
    }

    /**
     * Used on recovery. It splits the captured credentials into the new PIN and the rest, then
     * sends both lists to setCredentials.
     */
    public final class ChangePinTask extends AsyncTask<Void, Void, PinResponse> {

        public List<CredItem> credentials;
        public String txnId;

        public ChangePinTask(List<CredItem> credentials, String txnId) {
            this.credentials = credentials;
            this.txnId = txnId;

        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            AppUtils.getInstance().showLoader(getHostContext(), getHostContext().getResources().getString(R.string.text_please_wait));
        }

        @Override
        public PinResponse doInBackground(Void... unused) {
            TspInteractionManager tspInteractionManager = TspInteractionManager.getInstance(NetworkConstants.deviceId, NetworkConstants.emptyValue);
            PayerDetails payerDetails = new PayerDetails();
            payerDetails.setDeviceInfo(DeviceInfoHelper.getInstance().getDeviceInfo());
            payerDetails.setVpa(SecureStorage.getInstance(getHostContext()).getEncryptedString("USER_VPA", ""));
            payerDetails.setName(SecureStorage.getInstance(getHostContext()).getEncryptedString("USER_NAME", ""));
            payerDetails.setPin("0000");
            payerDetails.setSequence("1");
            payerDetails.setType("PERSON");
            payerDetails.setRole("NO");
            AccountAddress accountAddress = new AccountAddress();
            accountAddress.setType("WALLET");
            accountAddress.addDetail(new AddressDetail("WALLETADDRESS", SecureStorage.getInstance(getHostContext()).getEncryptedString("USER_WALLET_ADDRESS", "")));
            accountAddress.addDetail(new AddressDetail("TSPID", CLUtilities.getInstance().getTspId()));
            accountAddress.addDetail(new AddressDetail("TYPE", "WALLET"));
            payerDetails.setAccount(accountAddress);

            // Moves the new PIN (PIN / NTPIN) credentials into their own list
            List<CredItem> credsList = new ArrayList<>();
            // A null or empty list sends nothing and returns null, which onPostExecute shows as an
            // incomplete setup.
            if (credentials != null && credentials.size() > 0) {
                // For a list of PIN/NTPIN, PIN/other and PIN/NTPIN, credsList ends with the first
                // and third items and credentials keeps only the middle one. The removals change
                // the list the callback handed over, since the constructor kept that reference.
                for (int i = 0; i < credentials.size(); i++) {
                    String credentialType = credentials.get(i).getCredentialType();
                    String credentialSubType = credentials.get(i).getCredentialSubType();
                    if (credentialType != null && credentialType.equalsIgnoreCase("PIN")) {
                        if (credentialSubType != null && credentialSubType.equalsIgnoreCase("NTPIN")) {
                            credsList.add(credentials.get(i));
                            // Steps back so the item that moves into slot i is checked too.
                            credentials.remove(i--);
                        }
                    }
                }
                return tspInteractionManager.setCredentials(txnId, SecureStorage.getInstance(getHostContext()).getEncryptedString("PHONE_NUMBER", ""), payerDetails, credentials, credsList);
            }
            return null;
        }

        @Override
        public void onPostExecute(PinResponse response) {
            AppUtils.getInstance().dismissLoader(getHostContext());

            if (response != null && response.isSuccess()) {
                showCompleteSetup();
            } else {
                // The failure is logged only when both the code and the message are present. A
                // null response still shows the incomplete screen.
                if (response != null && response.getCode() != null && response.getMessage() != null) {
                    AppLogger.getInstance().log("SetCre Failed", response.getCode() + "Error Message" + response.getMessage());
                }
                showIncompleteSetup();
            }
        }
    }

    /**
     * Resets a forgotten PIN through regMobile with action forget. It sends the KYC level chosen
     * in startPinAction as the payer role.
     */
    public final class ForgetPinTask extends AsyncTask<Void, Void, RegMobResponse> {

        public List<CredItem> credentials;
        public String txnId;
        public String credentialType;
        public String kycLevel;

        public ForgetPinTask(List<CredItem> credentials, String txnId, String credentialType, String kycLevel) {
            this.credentials = credentials;
            this.txnId = txnId;
            this.credentialType = credentialType;
            this.kycLevel = kycLevel;
        }

        @Override
        public RegMobResponse doInBackground(Void... params) {

            TspInteractionManager tspInteractionManager = TspInteractionManager.getInstance(NetworkConstants.deviceId, NetworkConstants.emptyValue);
            PayerDetails payerDetails = new PayerDetails();
            payerDetails.setDeviceInfo(DeviceInfoHelper.getInstance().getDeviceInfo());
            payerDetails.setVpa(SecureStorage.getInstance(getContext()).getEncryptedString("USER_VPA", ""));
            payerDetails.setName(SecureStorage.getInstance(getHostContext()).getEncryptedString("USER_NAME", ""));
            payerDetails.setPin("0000");
            payerDetails.setSequence("1");
            payerDetails.setType("PERSON");
            payerDetails.setRole(kycLevel);
            AccountAddress accountAddress = new AccountAddress();
            accountAddress.setType("WALLET");
            accountAddress.addDetail(new AddressDetail("WALLETADDRESS", SecureStorage.getInstance(getHostContext()).getEncryptedString("USER_WALLET_ADDRESS", "")));
            accountAddress.addDetail(new AddressDetail("TSPID", CLUtilities.getInstance().getTspId()));
            // Unlike SetPinTask, the account TYPE here is the stored WALLET_TYPE, which initViews
            // defaults to custodian.
            accountAddress.addDetail(new AddressDetail("TYPE", SecureStorage.getInstance(getHostContext()).getEncryptedString("WALLET_TYPE", "")));
            payerDetails.setAccount(accountAddress);

            return tspInteractionManager.regMobile(txnId, SecureStorage.getInstance(getHostContext()).getEncryptedString("PHONE_NUMBER", ""), payerDetails, credentials, credentialType, "forget");
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            AppUtils.getInstance().showLoader(getHostContext(), getHostContext().getResources().getString(R.string.text_please_wait));
        }


        @Override
        public void onPostExecute(RegMobResponse response) {
            AppUtils.getInstance().dismissLoader(getHostContext());
            if (response != null && response.isSuccess()) {
                // The success screen appears only when pinFlow is reset or forgot. For any other
                // value, such as the empty default, the loader is dismissed and nothing else is
                // shown.
                if(getPinFlow().equals("reset")){
                    ScreenManager.getInstance().show(
                            getHostContext(),
                            ContextCompat.getDrawable(getHostContext(), R.drawable.ic_pin_success),
                            getHostContext().getResources().getString(R.string.title_pin_success),
                            AppUtils.getInstance().currentDateTimeText(),
                            new ScreenManager.DialogActionListener() {
                                @Override
                                public void onConfirm() {
                                    // Confirming asks AppUtils to pop 2 fragments, and cancelling
                                    // does nothing. The forgot branch below behaves the same way.
                                    AppUtils.getInstance().popFragments(getHostContext(), 2);
                                }

                                @Override
                                public void onCancel() {
                                }
                            }
                    );
                }else if (getPinFlow().equals("forgot")){
                    ScreenManager.getInstance().show(
                            getHostContext(),
                            ContextCompat.getDrawable(getHostContext(), R.drawable.ic_pin_success),
                            getHostContext().getResources().getString(R.string.title_pin_success),
                            AppUtils.getInstance().currentDateTimeText(),
                            new ScreenManager.DialogActionListener() {
                                @Override
                                public void onConfirm() {
                                    AppUtils.getInstance().popFragments(getHostContext(), 2);
                                }

                                @Override
                                public void onCancel() {
                                }
                            }
                    );
                }
            }  else{
                // Null and failed responses share one generic dialog, and the response code is not
                // logged here.
                new AlertDialogHelper().showAlert(getHostContext(), getHostContext().getResources().getString(R.string.error_failed_to_change_wallet_pin), getHostContext().getResources().getString(R.string.message_generic_error));
            }
        }
    }

    /**
     * The inner tasks use the context captured at onAttach instead of asking the fragment for it
     * again.
     */
    private Context getHostContext() {
        return context;
    }

    /**
     * RegisterWalletTask reads this to choose between the dashboard and wallet linking on
     * recovery.
     */
    private WalletAccount getWalletAccount() {
        return walletAccount;
    }

    private boolean isRecoveryRequired() {
        return recoveryRequired;
    }

    private String getPinFlow(){ return pinFlow;}
}
