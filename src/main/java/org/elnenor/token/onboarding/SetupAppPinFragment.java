/*
 * Runs the onboarding step that, after a biometric check, finds out whether the user already has
 * wallet accounts with this app's TSP and picks the next screen. A Next tap starts
 * BiometricHelper. On success, and only with a network connection, CheckWalletTask lists account
 * providers off the main thread. If an entry's TSP id matches the one from CLUtilities, the task
 * starts FetchAccountsTask with fetch type "FETCH". FetchAccountsTask builds payer details from
 * values in SecureStorage and calls listAccount, then navigates to OnboardingFinalFragment when
 * there are usable accounts or to WalletProfileNameFragment when there are none. Every callback
 * and task uses the context stored in onAttach for its dialogs, loaders and navigation.
 */
package org.elnenor.token.onboarding;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.Fragment;

import app.network.model.AccountAddress;
import app.network.model.AddressBook;
import app.network.model.DeviceInfo;
import app.network.model.PayerDetails;
import app.network.model.WalletAccounts;

import details.AddressDetail;

import java.util.ArrayList;

import org.elnenor.token.R;
import org.elnenor.token.network.NetworkConstants;
import org.elnenor.token.network.TspInteractionManager;
import org.elnenor.token.network.model.WalletAccount;
import org.elnenor.token.utils.AppLogger;
import org.elnenor.token.utils.AppUtils;
import org.elnenor.token.utils.AuthCallback;
import org.elnenor.token.utils.BiometricHelper;
import org.elnenor.token.utils.CLUtilities;
import org.elnenor.token.utils.DeviceInfoHelper;
import org.elnenor.token.utils.SecureStorage;

public class SetupAppPinFragment extends Fragment implements View.OnClickListener {

    public static SetupAppPinFragment newInstance() {
        return new SetupAppPinFragment();
    }

    /**
     * Returns the Context stored by onAttach, or null if onAttach has not run. The inner callback
     * and both tasks reach the fragment's context through this method with
     * SetupAppPinFragment.this.
     */
    public static Context getAppContext(SetupAppPinFragment fragment) {
        return fragment.context;
    }

    /**
     * Assigned in onAttach and never cleared in this class, so it still holds the old value after
     * detach.
     */
    private Context context;
    private AppCompatButton nextButton;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_setup_app_pin, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This reads context, which onAttach has already set, because the fragment lifecycle calls
        // onAttach before onCreate.
        AppUtils.getInstance().setTitleBar(context, context.getResources().getString(R.string.title_authentication_process));
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The button can be bound only once the inflated view exists, which is why this happens
        // here and not in onCreate.
        bindNextButton(view);
    }

    private void bindNextButton(View view) {
        // The layout must contain btn_next, because the result is used without a null check.
        nextButton = view.findViewById(R.id.btn_next);
        nextButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // The fragment is the click listener only for btn_next, so no other id reaches this
        // method.
        if (view.getId() == R.id.btn_next) {
            // Nothing touches the network until authentication succeeds, and the callback below
            // decides the outcome in both cases.
            BiometricHelper.getInstance().authenticate(context, new AuthCallback() {
                @Override
                public void onSuccess() {
                    // Connectivity is checked only after authentication succeeds. With no
                    // connection the no-internet dialog appears and no task starts.
                    if (AppUtils.getInstance().isNetworkConnected(getAppContext(SetupAppPinFragment.this))) {
                        checkWalletAccount();
                    } else {
                        new AlertDialogHelper().showAlert(getAppContext(SetupAppPinFragment.this), getAppContext(SetupAppPinFragment.this).getResources().getString(R.string.title_no_internet), getAppContext(SetupAppPinFragment.this).getResources().getString(R.string.message_no_internet));
                    }
                }

                @Override
                public void onError(int errorCode, CharSequence errString) {
                    // Error code 101 gets the generic error message. Every other code shows the
                    // helper's errString as it is. Both dialogs have an empty title.
                    if (errorCode == 101) {
                        new AlertDialogHelper().showAlert(getAppContext(SetupAppPinFragment.this), "", getAppContext(SetupAppPinFragment.this).getResources().getString(R.string.message_generic_error));
                    } else {
                        new AlertDialogHelper().showAlert(getAppContext(SetupAppPinFragment.this), "", errString.toString());
                    }
                }
            });
        }
    }

    public void checkWalletAccount() {
        // A new task is created on each call, because an AsyncTask instance can be executed only
        // once.
        new CheckWalletTask().execute();
    }

    /**
     * listAccountProviders runs on a background thread, and its AddressBook result is handled on
     * the UI thread in onPostExecute. As an inner class, the task keeps a reference to the
     * fragment.
     */
    public final class CheckWalletTask extends AsyncTask<Void, Void, AddressBook> {
        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // onPostExecute dismisses this loader before anything else, whatever the response.
            AppUtils.getInstance().showLoader(getAppContext(SetupAppPinFragment.this), getAppContext(SetupAppPinFragment.this).getResources().getString(R.string.text_please_wait));
        }

        @Override
        public AddressBook doInBackground(Void... params) {

            String transactionId = AppUtils.getInstance().generateTransactionId();

            // This uses the one-argument getInstance with the device id. FetchAccountsTask uses
            // the two-argument form.
            return TspInteractionManager.getInstance(NetworkConstants.deviceId).listAccountProviders(transactionId);
        }

        @Override
        public void onPostExecute(AddressBook response) {
            AppUtils.getInstance().dismissLoader(getAppContext(SetupAppPinFragment.this));

            // A null response, or one whose isEnabled is false, gets the internal-server-error
            // dialog. The description is logged only when the response is not null.
            if (response != null && response.isEnabled()) {
                AppLogger.getInstance().log("API_RESPONSE", response.toString());
                // If the entry list is null or empty, or no entry matches, the method ends with
                // the loader dismissed and no dialog or navigation.
                if (response.getEntries() != null && response.getEntries().size() > 0) {
                    // Fetch accounts for the provider whose TSP id matches this app's
                    for (int i = 0; i < response.getEntries().size(); i++) {
                        // Entries with a null TSP id are skipped. Because equals is called on the
                        // entry's id, a null id from CLUtilities never matches.
                        if (response.getEntries().get(i).getTspId() != null && response.getEntries().get(i).getTspId().equals(CLUtilities.getInstance().getTspId())) {
                            // Marking the entry disabled changes only this response object, which
                            // is not used again after this method.
                            response.getEntries().get(i).setEnabled(false);

                            if (AppUtils.getInstance().isNetworkConnected(getAppContext(SetupAppPinFragment.this))) {
                                // The return stops the loop at the first matching entry. With no
                                // network, the dialog is shown and the loop goes on, so each
                                // further match shows the dialog again.
                                new FetchAccountsTask(DeviceInfoHelper.getInstance().getDeviceInfo(), "FETCH").execute();
                                return;
                            } else {
                                new AlertDialogHelper().showAlert(getAppContext(SetupAppPinFragment.this), getAppContext(SetupAppPinFragment.this).getResources().getString(R.string.title_no_internet), getAppContext(SetupAppPinFragment.this).getResources().getString(R.string.message_no_internet));
                            }
                        }
                    }
                }
            } else {
                new AlertDialogHelper().showAlert(getAppContext(SetupAppPinFragment.this), getAppContext(SetupAppPinFragment.this).getResources().getString(R.string.title_internal_server_error), getAppContext(SetupAppPinFragment.this).getResources().getString(R.string.message_generic_error));
                if (response != null) {
                    AppLogger.getInstance().log("API_RESPONSE", response.getDescription());
                }
            }
        }
    }

    /**
     * Fetches the wallet accounts for this app's TSP id. The DeviceInfo passed in is sent both
     * inside the payer details and as its own argument to listAccount.
     */
    public final class FetchAccountsTask extends AsyncTask<Void, Void, WalletAccounts> {

        private String fetchType;
        private DeviceInfo deviceInfo;

        /**
         * CheckWalletTask passes "FETCH". onPostExecute handles only that value, so any other
         * fetch type gives the generic error dialog even when the response is enabled.
         */
        public FetchAccountsTask(DeviceInfo deviceInfo, String fetchType) {
            this.deviceInfo = deviceInfo;
            this.fetchType = fetchType;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            AppUtils.getInstance().showLoader(getAppContext(SetupAppPinFragment.this), getAppContext(SetupAppPinFragment.this).getResources().getString(R.string.text_please_wait));
        }

        @Override
        public WalletAccounts doInBackground(Void... params) {

            String transactionId = AppUtils.getInstance().generateTransactionId();
            // The value stored under "PHONE_NUMBER" is what goes into listAccount's mobile
            // argument. It is empty when nothing is stored.
            String mobile = SecureStorage.getInstance(getContext()).getEncryptedString("PHONE_NUMBER", "");

            PayerDetails user = new PayerDetails();
            user.setDeviceInfo(deviceInfo);
            // The VPA and the user name default to empty strings when nothing is stored under
            // USER_VPA or USER_NAME.
            user.setVpa(SecureStorage.getInstance(getAppContext(SetupAppPinFragment.this)).getEncryptedString("USER_VPA", ""));
            user.setUserName(SecureStorage.getInstance(getAppContext(SetupAppPinFragment.this)).getEncryptedString("USER_NAME", ""));
            user.setPin("0000");
            user.setCredentialType("1");
            user.setPayerType("PERSON");
            // The KYC status defaults to "NO" when nothing is stored under KYC_COMPLETED.
            user.setKycStatus(SecureStorage.getInstance(getContext()).getEncryptedString("KYC_COMPLETED", "NO"));

            AccountAddress accountAddress = new AccountAddress();
            accountAddress.setAddressType("WALLET");
            // The payer gets one WALLET address carrying the same TSP id that CheckWalletTask
            // matched against.
            accountAddress.addDetail(new AddressDetail("TSPID", CLUtilities.getInstance().getTspId()));
            user.addAddress(accountAddress);

            // This call uses the two-argument getInstance, with NetworkConstants.emptyValue as the
            // second argument.
            return TspInteractionManager.getInstance(NetworkConstants.deviceId, NetworkConstants.emptyValue).listAccount(transactionId, deviceInfo, mobile, user, fetchType);

        }

        @Override
        public void onPostExecute(WalletAccounts response) {

            // The loader shown in onPreExecute is dismissed first, on every path.
            AppUtils.getInstance().dismissLoader(getAppContext(SetupAppPinFragment.this));

            if (response != null && response.isEnabled()) {
                if ("FETCH".equals(fetchType)) {
                    AppLogger.getInstance().log("API_RESPONSE", response.toString());
                    ArrayList<WalletAccount> accountsSet = new ArrayList<>();
                    if (response.getAccounts() != null && response.getAccounts().size() > 0) {
                        for (int i = 0; i < response.getAccounts().size(); i++) {

                            // Only accounts with a non-empty account number are copied, each
                            // marked unselected. For example, accounts numbered "123", "" and null
                            // produce a one-element list holding "123".
                            if (response.getAccounts().get(i).getAccountNumber() != null && !response.getAccounts().get(i).getAccountNumber().isEmpty()) {
                                response.getAccounts().get(i).setSelected(false);
                                accountsSet.add(response.getAccounts().get(i));

                                // A null account type is replaced with "NO" after the account has
                                // been added. The list holds the same object, so the list sees the
                                // change.
                                if (response.getAccounts().get(i).getAccountType() == null) {
                                    response.getAccounts().get(i).setAccountType("NO");
                                }
                            }
                        }
                    }

                    // When no account passes the filter, including when the response has no
                    // accounts at all, the flow goes to the wallet profile name screen instead of
                    // the account list.
                    if (accountsSet.size() > 0) {

                        AppUtils.getInstance().navigateToFragment(getAppContext(SetupAppPinFragment.this), OnboardingFinalFragment.newInstance(accountsSet), "LIST_ACCOUNT_FRAGMENT", R.id.fl_main_activity, false, true);

                    } else {

                        AppUtils.getInstance().navigateToFragment(getAppContext(SetupAppPinFragment.this), WalletProfileNameFragment.newInstance(), "WALLET_PROFILE_NAME_FRAGMENT", R.id.fl_main_activity, false, true);
                    }
                } else {
                    // An enabled response with a fetch type other than "FETCH" ends here, with no
                    // logging.
                    new AlertDialogHelper().showAlert(getAppContext(SetupAppPinFragment.this), getAppContext(SetupAppPinFragment.this).getResources().getString(R.string.title_internal_server_error), getAppContext(SetupAppPinFragment.this).getResources().getString(R.string.message_generic_error));
                }
            } else {
                new AlertDialogHelper().showAlert(getAppContext(SetupAppPinFragment.this), getAppContext(SetupAppPinFragment.this).getResources().getString(R.string.title_internal_server_error), getAppContext(SetupAppPinFragment.this).getResources().getString(R.string.message_generic_error));
                if (response != null) {
                    AppLogger.getInstance().log("API_RESPONSE", response.getDescription());
                }
            }
        }
    }
}
