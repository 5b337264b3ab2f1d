/*
 * Shows the user's profile from values in SecureStorage: name, VPA, a masked wallet address, and a
 * header, button text and status text chosen by the stored KYC level, plus any linked accounts
 * returned by AnalyticsTracker. The KYC button and the PIN button each open another fragment in
 * the main container. The terms link opens a bottom sheet; confirming it with the box checked runs
 * LinkAccountTask, which registers the user from stored values and reports the outcome in a
 * dialog. The context saved in onAttach is shared by every method and by the task, which reaches
 * it through getHostContext.
 */
package org.elnenor.token.profile;

import android.content.Context;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import adapters.AccountListAdapter;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import app.network.request.ActionListener;
import app.network.request.CodeFlagCallback;

import androidx.core.content.ContextCompat;

import analytics.AnalyticsTracker;

import databinding.ProfileBinding;

import java.util.ArrayList;
import java.util.List;

import org.elnenor.token.R;
import org.elnenor.token.network.NetworkConstants;
import org.elnenor.token.network.TspInteractionManager;
import org.elnenor.token.network.model.AccountDetails;
import org.elnenor.token.onboarding.AlertDialogHelper;
import org.elnenor.token.onboarding.BankSelectFragment;
import org.elnenor.token.onboarding.WalletLinkOptionFragment;
import org.elnenor.token.utils.AppUtils;
import org.elnenor.token.utils.CLUtilities;
import org.elnenor.token.utils.DeviceInfoHelper;
import org.elnenor.token.utils.SecureStorage;
import org.elnenor.token.utils.SessionManager;

import app.network.model.WalletCreateRequest;

import registration.UserRegResponse;

/**
 * Also acts as the CodeFlagCallback of the account list adapter it creates in onCreateView.
 */
public class ProfileFragment extends androidx.fragment.app.Fragment implements CodeFlagCallback {
    /**
     * Set in onAttach, which runs before onCreate, and never cleared; every lookup here and in
     * LinkAccountTask goes through it.
     */
    private Context context;
    /**
     * Start empty and are overwritten from SecureStorage on each onCreateView; a value that is not
     * stored stays an empty string.
     */
    private String userName = "", vpa = "", phoneNumber = "", walletAddress = "";
    /**
     * Replaced in onCreateView by the list from AnalyticsTracker, which may be null.
     */
    private List<AccountDetails> linkedAccounts = new ArrayList<>();
    /**
     * Read from the KEY_IS_FROM argument in onCreate; stays null when the fragment has no
     * arguments.
     */
    private String fromScreen;
    /**
     * Rebuilt on every onCreateView, so it always refers to the current view tree.
     */
    public ProfileBinding binding;

    @Override
    public void onCodeFlag(int flag, boolean shouldTakeAction) {
        // Flag events from the account list are ignored here.
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The cast needs an AppCompatActivity host; any other host throws ClassCastException. The
        // white status bar set here lasts only until onResume sets it transparent.
        AppUtils.getInstance().setStatusBarColorRes((AppCompatActivity) context, R.color.white);
        AppUtils.getInstance().showBottomMenu(context);

        if (getArguments() != null) {
            fromScreen = getArguments().getString("KEY_IS_FROM");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = ProfileBinding.inflate(inflater, container, false);
        // Every stored value defaults to an empty string, so a missing name or VPA shows as blank
        // text rather than failing.
        userName = SecureStorage.getInstance(context).getEncryptedString("USER_NAME", "");
        phoneNumber = SecureStorage.getInstance(context).getEncryptedString("PHONE_NUMBER", "");
        vpa = SecureStorage.getInstance(context).getEncryptedString("USER_VPA", "");
        walletAddress = SecureStorage.getInstance(context).getEncryptedString("USER_WALLET_ADDRESS", "");
        binding.nameText.setText(userName);
        // The VPA is placed into the text_vpa format string; with an empty VPA only the fixed part
        // of the string shows.
        binding.vpaText.setText(String.format(context.getResources().getString(R.string.text_vpa), vpa));
        binding.profileImage.setImageDrawable(CLUtilities.getInstance().getProfileImage(context));
        // The KYC level picks the look: FULL gives green with add-account, MIN gives orange with
        // upgrade, and anything else, including an empty or missing value, gives red with upgrade.
        // Matching ignores case, so full counts as FULL.
        if (SecureStorage.getInstance(context).getEncryptedString("KYC_COMPLETED", "").equalsIgnoreCase("FULL")) {
            binding.profileHeader.setBackground(ContextCompat.getDrawable(context, R.drawable.ic_profile_green_background));
            binding.kycActionButton.setText(context.getResources().getString(R.string.text_add_account));
            binding.kycStatusText.setText(context.getResources().getString(R.string.text_you_are_a_full_kyc_customer));
            binding.kycStatusText.setTextColor(ContextCompat.getColor(context, R.color.color_status_green));
        } else if (SecureStorage.getInstance(context).getEncryptedString("KYC_COMPLETED", "").equalsIgnoreCase("MIN")) {
            binding.profileHeader.setBackground(ContextCompat.getDrawable(context, R.drawable.ic_profile_orange_background));
            binding.kycActionButton.setText(context.getResources().getString(R.string.text_upgrade_kyc));
            binding.kycStatusText.setTextColor(ContextCompat.getColor(context, R.color.status_orange));
            binding.kycStatusText.setText(context.getResources().getString(R.string.text_you_are_a_minimum_kyc_member));
        } else {
            binding.profileHeader.setBackground(ContextCompat.getDrawable(context, R.drawable.ic_profile_red_background));
            binding.kycActionButton.setText(context.getResources().getString(R.string.text_upgrade_kyc));
            binding.kycStatusText.setText(context.getResources().getString(R.string.text_to_use_wallet_complete_kyc));
            binding.kycStatusText.setTextColor(ContextCompat.getColor(context, R.color.status_red));
        }
        // maskString receives the result of lastChars for 6, the full address length and X as the
        // mask character; with no stored address the length passed is 0.
        String maskedAddress = AppUtils.getInstance().maskString(AppUtils.getInstance().lastChars(6, walletAddress), walletAddress.length(), "X");
        // Html.fromHtml parses the formatted resource, so markup inside the string renders as
        // styling.
        binding.walletAddressText.setText(Html.fromHtml(String.format(context.getResources().getString(R.string.text_wallet_address_dashboard), maskedAddress)));
        binding.nameText.setText(userName);
        // openLinkFlow reads the KYC level again on each tap instead of reusing the value the
        // header was drawn from.
        binding.kycActionButton.setOnClickListener(v -> openLinkFlow(v));
        binding.pinSettings.setOnClickListener(v -> openPinSettings(v));
        linkedAccounts = AnalyticsTracker.getInstance().getAccounts();
        // The accounts section is filled only for a non-null, non-empty list; otherwise the title
        // and list keep the visibility set in the layout.
        if (linkedAccounts != null && linkedAccounts.size() > 0) {
            binding.accountsTitle.setVisibility(View.VISIBLE);
            binding.accountsList.setVisibility(View.VISIBLE);
            binding.accountsList.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
            AccountListAdapter accountListAdapter = new AccountListAdapter(context, "ICICI", linkedAccounts);
            // Flag events from the adapter come back to onCodeFlag.
            accountListAdapter.setCallback(this);
            binding.accountsList.setAdapter(accountListAdapter);
        }
        // OR-ing in the underline flag keeps the paint flags the view already has.
        binding.termsText.setPaintFlags(binding.termsText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        binding.termsText.setOnClickListener(v -> onTermsClicked(v));
        return binding.getRoot();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on each return to this screen, restoring the bars, window background and bottom
        // menu that other screens change, such as WalletPinFragment hiding the bottom menu.
        AppUtils.getInstance().hideTitleBar(context);
        AppUtils.getInstance().setLightStatusBar((AppCompatActivity) context, 0);
        AppUtils.getInstance().showBottomMenu(context);
        AppUtils.getInstance().setWindowBackground((AppCompatActivity) context, R.drawable.background_gradient);
        AppUtils.getInstance().setStatusBarColorRes((AppCompatActivity) context, android.R.color.transparent);
    }

    private void openLinkFlow(View v) {
        // FULL, matched ignoring case, enables SessionManager before opening bank selection; every
        // other level opens the link-option screen with FROM_PROFILE.
        if (SecureStorage.getInstance(context).getEncryptedString("KYC_COMPLETED", "").equalsIgnoreCase("FULL")) {
            SessionManager.getInstance().setEnabled(true);
            AppUtils.getInstance().navigateToFragment(context, BankSelectFragment.newInstance(true), "WALLET_SELECT_BANK_FRAGMENT", R.id.fl_main_activity, true, true);
        } else {
            AppUtils.getInstance().navigateToFragment(context, WalletLinkOptionFragment.newInstance(true, "FROM_PROFILE"), "WALLET_LINK_OPTION_FRAGMENT", R.id.fl_main_activity, true, true);
        }
    }

    private void openPinSettings(View v) {
        // Like openLinkFlow, places the new fragment in fl_main_activity under its own tag.
        AppUtils.getInstance().navigateToFragment(context, WalletPinFragment.newInstance(), "CHANGE_PIN_FRAGMENT", R.id.fl_main_activity, true, true);
    }

    /**
     * Registers the user from stored profile values; it is started only from onTermsConfirmed and
     * reaches the fragment's context through getHostContext.
     */
    public final class LinkAccountTask extends AsyncTask<Void, Void, UserRegResponse> {

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // Runs on the main thread before doInBackground, so the loader is visible before the
            // request starts.
            AppUtils.getInstance().showLoader(getHostContext(ProfileFragment.this), getHostContext(ProfileFragment.this).getResources().getString(R.string.text_please_wait));
        }

        @Override
        public UserRegResponse doInBackground(Void... voids) {
            WalletCreateRequest walletCreateRequest = new WalletCreateRequest();
            // Runs on a background thread; missing stored values are sent as empty strings, and
            // email is always sent empty.
            walletCreateRequest.setName(SecureStorage.getInstance(getHostContext(ProfileFragment.this)).getEncryptedString("USER_NAME", ""));
            walletCreateRequest.setPhoneNumber(SecureStorage.getInstance(getHostContext(ProfileFragment.this)).getEncryptedString("PHONE_NUMBER", ""));
            walletCreateRequest.setEmail("");
            walletCreateRequest.setVpa(SecureStorage.getInstance(getHostContext(ProfileFragment.this)).getEncryptedString("USER_VPA", ""));
            walletCreateRequest.setWalletType(SecureStorage.getInstance(getHostContext(ProfileFragment.this)).getEncryptedString("WALLET_TYPE", ""));
            TspInteractionManager tspInteractionManager = TspInteractionManager.getInstance(NetworkConstants.deviceId, NetworkConstants.emptyValue);
            // Each registration passes a newly generated random string, with 32 as its length
            // argument, together with the device info.
            return tspInteractionManager.registerUser(AppUtils.getInstance().generateRandomString(32), DeviceInfoHelper.getInstance().getDeviceInfo(), walletCreateRequest);
        }

        @Override
        public void onPostExecute(UserRegResponse regResponse) {
            // The loader is dismissed before any branch, so every outcome, success or failure,
            // clears it.
            AppUtils.getInstance().dismissLoader(getHostContext(ProfileFragment.this));
            // A null response skips every error-code branch and reaches the last else. Codes are
            // compared ignoring case, so errregfailed matches ERRREGFAILED.
            if (regResponse != null && regResponse.isSuccess()) {
                // Both listener methods are empty, so closing this dialog does nothing beyond
                // dismissing it.
                new AlertDialogHelper().showIconDialog(getHostContext(ProfileFragment.this), ContextCompat.getDrawable(getHostContext(ProfileFragment.this), R.drawable.ic_success_wallet), "Mobile Number Linked Successfully", "Start receiving Digital Rupee in this wallet using mobile number", getHostContext(ProfileFragment.this).getResources().getString(R.string.button_ok), new ActionListener() {
                    @Override
                    public void onSuccess() {

                    }

                    @Override
                    public void onFailure() {

                    }
                });
            } else if (regResponse != null && regResponse.getErrorCode() != null && regResponse.getErrorCode().equalsIgnoreCase("ERRCRTDVIC")) {
                new AlertDialogHelper().showAlert(getHostContext(ProfileFragment.this), getHostContext(ProfileFragment.this).getResources().getString(R.string.title_registration_failed), getHostContext(ProfileFragment.this).getResources().getString(R.string.message_error_create_device));
            } else if (regResponse != null && regResponse.getErrorCode() != null && regResponse.getErrorCode().equalsIgnoreCase("ERRREGFAILED")) {
                new AlertDialogHelper().showAlert(getHostContext(ProfileFragment.this), getHostContext(ProfileFragment.this).getResources().getString(R.string.title_registration_failed), getHostContext(ProfileFragment.this).getResources().getString(R.string.message_err_registration_failed));
            } else if (regResponse != null && regResponse.getErrorCode() != null && (regResponse.getErrorCode().equalsIgnoreCase("ERRINTERSERVER") || regResponse.getErrorCode().equalsIgnoreCase("ERRNOARPC"))) {
                new AlertDialogHelper().showAlert(getHostContext(ProfileFragment.this), getHostContext(ProfileFragment.this).getResources().getString(R.string.title_internal_server_error), getHostContext(ProfileFragment.this).getResources().getString(R.string.message_internal_server_error));
            } else {
                // Any other code, a null code or a null response gets the internal-server-error
                // title with the create-device message.
                new AlertDialogHelper().showAlert(getHostContext(ProfileFragment.this), getHostContext(ProfileFragment.this).getResources().getString(R.string.title_internal_server_error), getHostContext(ProfileFragment.this).getResources().getString(R.string.message_error_create_device));
            }
        }
    }

    private void onTermsClicked(View v) {
        showTermsSheet();
    }

    private void onTermsConfirmed(AppCompatCheckBox termsCheck, BottomSheetDialog termsSheet, View v) {
        // The task runs only with the box checked, and the sheet is dismissed first. When
        // unchecked, an alert appears and the sheet stays open for another try.
        if (termsCheck.isChecked()) {
            termsSheet.dismiss();
            new ProfileFragment.LinkAccountTask().execute();
        } else {
            new AlertDialogHelper().showAlert(context, context.getResources().getString(R.string.text_alert), "Please confirm to proceed.");
        }
    }

    private void showTermsSheet() {
        BottomSheetDialog termsSheet = new BottomSheetDialog(context, R.style.ThemeOverlay_App_BottomSheetDialog);
        // Views are looked up only after setContentView inflates the sheet layout; before that
        // findViewById would find nothing.
        termsSheet.setContentView(R.layout.bottom_sheet_terms_and_conditions);
        AppCompatButton btnContinue = termsSheet.findViewById(R.id.btn_continue);
        AppCompatCheckBox termsCheck = termsSheet.findViewById(R.id.cb_terms_and_conditions);
        termsSheet.show();

        // The lambda captures this sheet and checkbox, so each opening of the sheet gets its own
        // confirm handler.
        btnContinue.setOnClickListener(v -> onTermsConfirmed(termsCheck, termsSheet, v));
    }

    /**
     * Static accessor for the context field, used by LinkAccountTask; it returns null if called
     * before onAttach.
     */
    public static Context getHostContext(ProfileFragment profile) {
        return profile.context;
    }


}
