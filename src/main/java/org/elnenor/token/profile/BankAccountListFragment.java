/*
 * Lists the accounts a user holds at one chosen bank and links a picked account using the stored
 * user identifiers. newInstance stores the bank in the arguments, onCreate reads them along with
 * the stored identifiers, and onCreateView builds the list and starts LoadAccountsTask, which
 * merges results into the list the adapter shares. A row tap reaches onCodeFlag, which checks the
 * account against already linked accounts, asks for confirmation and starts LinkBankAccountTask,
 * getting a card credential first through linkWithCard when needed. A card-verified link at a
 * matching bank then runs UpdateDefaultBankTask. The tasks read the fragment's fields, so onCreate
 * and onCreateView must run before any of them.
 */
package org.elnenor.token.profile;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;

import app.network.request.ActionListener;
import app.network.request.CodeFlagCallback;
import app.network.request.WalletOperation;
import app.network.model.AccountHolder;
import app.network.model.AccountListRequest;
import app.network.model.AccountListResponse;
import app.network.model.AccountRequest;
import app.network.model.CodeSet;
import app.network.model.CredItem;
import app.network.model.DeviceInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import analytics.AnalyticsTracker;
import tokens.TokenDetails;

import org.elnenor.token.R;
import org.elnenor.token.network.NetworkConstants;
import org.elnenor.token.network.TspInteractionManager;
import org.elnenor.token.network.model.AccountDetails;
import org.elnenor.token.network.model.BankDetails;
import org.elnenor.token.onboarding.AlertDialogHelper;
import org.elnenor.token.utils.AppLogger;
import org.elnenor.token.utils.AppUtils;
import org.elnenor.token.utils.CLUtilities;
import org.elnenor.token.utils.DeviceInfoHelper;
import org.elnenor.token.utils.ScreenManager;
import org.elnenor.token.utils.SecureStorage;
import adapters.AccountListAdapter;
import databinding.AccountListBinding;

/**
 * The adapter reports row taps through CodeFlagCallback, so onCodeFlag receives the tapped
 * position in accounts.
 */
public class BankAccountListFragment extends Fragment implements CodeFlagCallback {

    /**
     * Set in onAttach and used by every dialog, loader and task below, so none of them may run
     * before the fragment is attached.
     */
    private Context context;
    private AccountListBinding binding;
    private BankDetails bankDetails;
    private AccountListAdapter adapter;
    private String bankName;
    /**
     * Set in onCodeFlag from the tapped row and cleared to an empty string on each onResume.
     */
    private String selectedAccountNumber;
    private DeviceInfo deviceInfo;
    private String userId, userVpa, walletAddress, phoneNumber;

    private AccountDetails selectedAccount;

    /**
     * The same list instance is handed to the adapter in setupRecyclerView and appended to by
     * LoadAccountsTask, so positions from onCodeFlag index into it directly.
     */
    private List<AccountDetails> accounts = new ArrayList<>();
    /**
     * Accounts already linked, used only for the duplicate check in onCodeFlag.
     */
    private List<AccountDetails> bankAccounts;

    private int selectedIndex = 0;
    /**
     * Starts empty and gets its value in onCodeFlag; LinkBankAccountTask compares its bank code
     * with that of bankName.
     */
    private String selectedBank = "";

    public BankAccountListFragment() {
    }

    /**
     * The bank travels in the fragment arguments under two keys that onCreate reads back; the
     * Bundle keeps them when the system re-creates the fragment.
     */
    public static BankAccountListFragment newInstance(String bankName, BankDetails bankDetails) {
        BankAccountListFragment fragment = new BankAccountListFragment();
        Bundle args = new Bundle();
        args.putParcelable("KEY_BANK_DETAILS", bankDetails);
        args.putString("KEY_BANK_NAME", bankName);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            bankDetails = getArguments().getParcelable("KEY_BANK_DETAILS");
            bankName = getArguments().getString("KEY_BANK_NAME");
        }

        // A null result is replaced by an empty list, so later size checks see zero linked
        // accounts instead of null.
        bankAccounts = AnalyticsTracker.getInstance().getAccounts();
        if (bankAccounts == null) {
            bankAccounts = new ArrayList<>();
        }

        AppUtils.getInstance().setTitleBar(context, getString(R.string.title_bank_account_list));
        // The cast requires the host to be an AppCompatActivity; any other host throws
        // ClassCastException here.
        AppUtils.getInstance().setStatusBarColorRes((AppCompatActivity) context, R.color.primary_color);
        AppUtils.getInstance().hideBottomMenu(context);

        // Each identifier falls back to an empty string when nothing is stored, and is sent
        // unchanged in the requests of all three tasks.
        userId = SecureStorage.getInstance(context).getEncryptedString("USER_ID", "");
        userVpa = SecureStorage.getInstance(context).getEncryptedString("USER_VPA", "");
        walletAddress = SecureStorage.getInstance(context).getEncryptedString("USER_WALLET_ADDRESS", "");
        phoneNumber = SecureStorage.getInstance(context).getEncryptedString("PHONE_NUMBER", "");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = AccountListBinding.inflate(inflater, container, false);
        // deviceInfo must be set before fetchAccounts, because doInBackground reads the fragment's
        // field.
        deviceInfo = DeviceInfoHelper.getInstance().getDeviceInfo();

        setupRecyclerView();
        // When offline no fetch runs, so the list stays empty and updateEmptyState, which only the
        // load task calls, is never reached.
        if (AppUtils.getInstance().isNetworkConnected(context)) {
            fetchAccounts();
        } else {
            new AlertDialogHelper().showAlert(context, context.getResources().getString(R.string.title_no_internet), context.getResources().getString(R.string.message_no_internet));
        }

        return binding.getRoot();
    }

    @Override
    public void onResume() {
        super.onResume();
        selectedAccountNumber = "";
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    private void setupRecyclerView() {
        String bankCode = "";
        // A null or empty bankName leaves the adapter with an empty bank code.
        if (bankName != null && !bankName.isEmpty()) {
            bankCode = AppUtils.getInstance().bankCode(bankName);
        }

        binding.accountList.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
        adapter = new AccountListAdapter(context, bankCode, accounts);
        adapter.setCallback(this);
        binding.accountList.setAdapter(adapter);
    }

    private void fetchAccounts() {
        // The loader shown here is dismissed in LoadAccountsTask.onPostExecute, whatever the
        // result.
        AppUtils.getInstance().showLoader(context, getString(R.string.text_please_wait));
        new LoadAccountsTask(deviceInfo).execute();
    }

    @Override
    public void onCodeFlag(int position, boolean flag) {
        selectedIndex = position;
        // The local declared next holds the same element and shadows this field for the rest of
        // the method, so the confirm callback below reads the local, while UpdateDefaultBankTask
        // later reads this field.
        selectedAccount = accounts.get(position);
        AccountDetails selectedAccount = accounts.get(selectedIndex);

        selectedAccountNumber = accounts.get(position).getAccountNumber();
        // selectedBank takes the account's trimmed bank name. If that name is null or empty, it
        // falls back to the code derived from bankName.
        if (accounts != null && accounts.get(position).getBankName() != null && !accounts.get(position).getBankName().isEmpty()) {
            selectedBank = accounts.get(position).getBankName().trim();
        } else {
            selectedBank = AppUtils.getInstance().bankCode(bankName);
        }

        // Compares the tapped number with every linked account, ignoring case, and does not stop
        // at the first match; for example "ab12" counts as linked when "AB12" is in bankAccounts.
        boolean accountAlreadyLinked = false;
        if (bankAccounts != null && bankAccounts.size() > 0) {
            for (int i = 0; i < bankAccounts.size(); i++) {
                if (selectedAccountNumber.equalsIgnoreCase(bankAccounts.get(i).getAccountNumber())) {
                    accountAlreadyLinked = true;
                }
            }
        }
        // A duplicate only shows an alert with an empty message; nothing is sent.
        if (accountAlreadyLinked) {
            new AlertDialogHelper().showAlert(context, context.getResources().getString(R.string.text_bank_already_linked), "");
        } else {
            // Only the positive answer acts; onFailure leaves the screen as it is.
            new AlertDialogHelper().showConfirm(context, context.getResources().getString(R.string.button_yes), getString(R.string.button_no), context.getResources().getString(R.string.message_link_bank_account), true, new ActionListener() {
                @Override
                public void onSuccess() {
                    // An account without a number skips linking and shows the generic error, whose
                    // confirm pops two fragments.
                    if (selectedAccount != null && !TextUtils.isEmpty(selectedAccount.getAccountNumber())) {
                        if (AppUtils.getInstance().isNetworkConnected(context)) {
                            // A debit card flag of "TRUE" (any case) goes to linkWithCard. "FALSE" or
                            // null starts a link with an empty credential and verifyName false.
                            // Any other value, including an empty string, shows the generic error.
                            if (selectedAccount.getDebitCardAvailable() != null && !selectedAccount.getDebitCardAvailable().isEmpty() && selectedAccount.getDebitCardAvailable().equalsIgnoreCase("TRUE")) {
                                linkWithCard(selectedAccountNumber);
                            } else if (AppUtils.getInstance().isNetworkConnected(context) && selectedAccount.getDebitCardAvailable() != null && !selectedAccount.getDebitCardAvailable().isEmpty() && selectedAccount.getDebitCardAvailable().equalsIgnoreCase("FALSE")) {
                                new LinkBankAccountTask(deviceInfo, selectedAccountNumber, "", false).execute();
                            } else if (selectedAccount.getDebitCardAvailable() == null) {
                                new LinkBankAccountTask(deviceInfo, selectedAccountNumber, "", false).execute();
                            } else {
                                // Reached for any flag value other than TRUE, FALSE or null, such
                                // as an empty string.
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
                        } else {
                            // onCancel reloads the account list instead of retrying the link;
                            // reloading adds no duplicates because LoadAccountsTask skips numbers
                            // already present. onConfirm pops two fragments.
                            AppUtils.getInstance().showPopup(context, context.getResources().getString(R.string.title_no_internet), context.getResources().getString(R.string.message_no_internet), context.getResources().getString(R.string.button_ok), context.getResources().getString(R.string.button_try_again), false, new AppUtils.DialogCallback() {
                                @Override
                                public void onCancel() {
                                    fetchAccounts();
                                }

                                @Override
                                public void onConfirm() {
                                    AppUtils.getInstance().popFragments(context, 2);
                                }
                            });
                        }
                    } else {
                        new AlertDialogHelper().showAlertWithAction(context, context.getResources().getString(R.string.text_alert), getString(R.string.message_generic_error), new ScreenManager.DialogActionListener() {
                            @Override
                            public void onConfirm() {
                                AppUtils.getInstance().popFragments(context, 2);
                            }

                            @Override
                            public void onCancel() {

                            }
                        });
                    }
                }

                @Override
                public void onFailure() {

                }
            });
        }
    }

    /**
     * An account that needs its debit card: the card is taken in the credential screen, as the
     * onboarding link takes it, and the link carries the card credential. A user abort is ignored.
     */
    private void linkWithCard(String accountNumber) {
        // One transaction id is passed both to the credential request and to its callback.
        String txnId = AppUtils.getInstance().generateTransactionId();
        CLUtilities.getInstance().getCredentials(context, txnId, phoneNumber, "", WalletOperation.FULL_KYC, "", "",
                new TokenDetails(), new CLUtilities.CredentialCallback(txnId) {
                    @Override
                    public void onResult(List<CredItem> list, Bundle bundle) {
                        // An "error" value equal to USER_ABORTED in any case returns silently: no
                        // alert appears and no link starts.
                        if (bundle != null && "USER_ABORTED".equalsIgnoreCase(bundle.getString("error"))) {
                            return;
                        }
                        if (list != null && !list.isEmpty()) {
                            // Only the first item's payload is sent as the credential, and
                            // verifyName is true, which enables the default-bank step after
                            // linking.
                            new LinkBankAccountTask(deviceInfo, accountNumber, list.get(0).getData().getPayload(), true).execute();
                        } else {
                            // A null or empty credential list shows a server error alert instead
                            // of linking.
                            new AlertDialogHelper().showAlert(context, getString(R.string.title_internal_server_error), getString(R.string.message_generic_error));
                        }
                    }
                }, CLUtilities.getInstance().getTimestamp());
    }

    /**
     * Fetches the account list off the main thread, then merges it into accounts and refreshes the
     * list on the main thread.
     */
    public final class LoadAccountsTask extends AsyncTask<Void, Void, AccountListResponse> {

        private DeviceInfo deviceInfo;
        private TspInteractionManager manager;

        public LoadAccountsTask(DeviceInfo deviceInfo) {
            this.deviceInfo = deviceInfo;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // Obtained in onPreExecute, which runs on the main thread before doInBackground uses
            // it.
            manager = TspInteractionManager.getInstance(NetworkConstants.deviceId, NetworkConstants.emptyValue);
        }

        @Override
        public AccountListResponse doInBackground(Void... params) {
            // A 32-character random request id, without the "001" prefix that the link and default
            // tasks add.
            String requestID = AppUtils.getInstance().generateRandomString(32);
            AccountListRequest accountListRequest = new AccountListRequest();
            accountListRequest.setPhoneNumber(phoneNumber);
            accountListRequest.setUserId(userId);
            accountListRequest.setVpa(userVpa);
            accountListRequest.setWalletAddress(walletAddress);
            AccountRequest accountRequest = new AccountRequest();
            accountRequest.setUserId(userId);
            accountRequest.setPhoneNumber(phoneNumber);
            accountRequest.setVpa(userVpa);
            // bankDetails comes only from the arguments; if it is null this call throws
            // NullPointerException on the background thread.
            accountRequest.setBankId(bankDetails.getBankId());
            return manager.getBankAccounts(requestID, BankAccountListFragment.this.deviceInfo, phoneNumber, accountRequest);
        }

        @Override
        public void onPostExecute(AccountListResponse accountListResponse) {
            // The loader is dismissed before the result is read; isSuccess is called on the
            // response, so it must not be null.
            AppUtils.getInstance().dismissLoader(context);
            boolean accountpresent = false;
            if (accountListResponse.isSuccess()) {
                // Appends each returned account whose number is not already in accounts, comparing
                // case-sensitively, unlike the linked check in onCodeFlag. Example: accounts holds
                // "111" and the response brings "111" and "222"; only "222" is appended, with
                // selected set to false, after the existing entries.
                for (int i = 0; i < accountListResponse.getAccounts().size(); i++) {
                    accountpresent = false;
                    AccountDetails accountDetails = accountListResponse.getAccounts().get(i);
                    for (int j = 0; j < accounts.size(); j++) {
                        if (accountDetails.getAccountNumber().equals(accounts.get(j).getAccountNumber())) {
                            accountpresent = true;
                        }
                    }

                    if (!accountpresent) {
                        accountDetails.setSelected(false);
                        accounts.add(accountDetails);
                    }
                }
            } else {
                // A failed response is only logged; the list keeps its old contents and the
                // empty-state alert may follow.
                AppLogger.getInstance().log("API_RESPONSE", accountListResponse.getMessage());
            }

            // Reassigns the same list the adapter already holds, then redraws every row.
            adapter.accounts = accounts;
            adapter.notifyDataSetChanged();
            updateEmptyState();
        }
    }

    /**
     * With no accounts, shows an alert whose confirm pops two fragments and hides the list and its
     * header; otherwise makes both visible.
     */
    private void updateEmptyState() {
        if (accounts.size() == 0) {
            AlertDialogHelper.getInstance().showAlertWithAction(context, context.getResources().getString(R.string.text_alert), context.getResources().getString(R.string.message_no_account_details_available), new ScreenManager.DialogActionListener() {
                @Override
                public void onConfirm() {
                    AppUtils.getInstance().popFragments(context, 2);
                }

                @Override
                public void onCancel() {

                }
            });
            binding.accountList.setVisibility(View.GONE);
            binding.accountListHeader.setVisibility(View.GONE);
        } else {
            binding.accountListHeader.setVisibility(View.VISIBLE);
            binding.accountList.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Links one account. accountNumber receives the selected account number from onCodeFlag and is
     * sent as the CodeSet short name.
     */
    public final class LinkBankAccountTask extends AsyncTask<Void, Void, AccountHolder> {

        /**
         * Holds the values given by the caller; verifyName is true only on the linkWithCard path,
         * and credential is empty on the other paths.
         */
        private DeviceInfo deviceInfo;
        private String accountNumber;
        private String credential;
        private boolean verifyName;
        private TspInteractionManager manager;

        public LinkBankAccountTask(DeviceInfo deviceInfo, String accountNumber, String credential, boolean verifyName) {
            this.deviceInfo = deviceInfo;
            this.accountNumber = accountNumber;
            this.credential = credential;
            this.verifyName = verifyName;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            manager = TspInteractionManager.getInstance(NetworkConstants.deviceId, NetworkConstants.emptyValue);
            // Shown before the request and dismissed first thing in onPostExecute.
            AppUtils.getInstance().showLoader(context, getString(R.string.text_please_wait));
        }

        @Override
        public AccountHolder doInBackground(Void... params) {
            // "001" plus 32 random characters gives a 35-character request id.
            String requestID = "001" + AppUtils.getInstance().generateRandomString(32);
            // Maps the stored identifiers onto CodeSet: phone number as category, user id as
            // value, VPA as label and wallet address as description.
            CodeSet codeSet = new CodeSet();
            codeSet.setCategory(phoneNumber);
            codeSet.setValue(userId);
            codeSet.setLabel(userVpa);
            codeSet.setDescription(walletAddress);
            codeSet.setShortName(accountNumber);
            return TspInteractionManager.getInstance().linkAccount(requestID, BankAccountListFragment.this.deviceInfo, codeSet, credential);
        }

        @Override
        public void onPostExecute(AccountHolder accountHolder) {
            AppUtils.getInstance().dismissLoader(context);
            if (accountHolder.isSuccess()) {
                // Both names are lowercased and turned into bank codes, then compared ignoring
                // case; the single & evaluates both operands. Example: bankName "Alpha" and
                // selectedBank "alpha" give equal codes, so verifyName true leads to
                // UpdateDefaultBankTask and verifyName false leads home.
                if (AppUtils.getInstance().bankCode(bankName.toLowerCase(Locale.ROOT)).equalsIgnoreCase(AppUtils.getInstance().bankCode(selectedBank.toLowerCase(Locale.ROOT))) & verifyName) {
                    new UpdateDefaultBankTask(accountNumber).execute();
                } else {
                    AppUtils.getInstance().navigateToHome(context);
                }
            } else {
                AppLogger.getInstance().log("API_RESPONSE", accountHolder.getMessage());
                // On failure the user stays on this list and can tap an account again.
                new AlertDialogHelper().showAlert(context, getString(R.string.text_failed_to_link_bank), getString(R.string.message_generic_error));
            }
        }
    }

    /**
     * Makes the newly linked account the user's default after a card-verified link.
     */
    public final class UpdateDefaultBankTask extends AsyncTask<Void, Void, AccountListResponse> {

        private String accountId;
        private TspInteractionManager manager;

        public UpdateDefaultBankTask(String accountId) {
            this.accountId = accountId;
            // The manager is fetched in the constructor, which runs on the caller's thread, the
            // main thread in this code.
            this.manager = TspInteractionManager.getInstance(NetworkConstants.deviceId, NetworkConstants.emptyValue);
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            AppUtils.getInstance().showLoader(context, context.getResources().getString(R.string.text_please_wait));
        }

        @Override
        public AccountListResponse doInBackground(Void... params) {
            String requestID = "001" + AppUtils.getInstance().generateRandomString(32);
            // Sends the fragment's deviceInfo and userId along with the linked account number.
            return manager.updateDefault(requestID, deviceInfo, userId, accountId);
        }

        @Override
        public void onPostExecute(AccountListResponse accountListResponse) {
            AppUtils.getInstance().dismissLoader(context);

            // The KYC flag and the accounts-fetched reset are written before the result is
            // checked, so they apply on failure too.
            SecureStorage.getInstance(context).putEncryptedString("KYC_COMPLETED", "FULL");
            AnalyticsTracker.getInstance().setAccountsFetched(false);

            // bankName takes the selected account's bank name when that name is present; otherwise
            // it keeps the value from the arguments.
            if (selectedAccount != null && selectedAccount.getBankName() != null && !selectedAccount.getBankName().isEmpty()) {
                bankName = selectedAccount.getBankName();
            }

            if (accountListResponse.isSuccess()) {
                AppUtils.getInstance().navigateToHome(context);
            } else {
                AppLogger.getInstance().log("API_RESPONSE", accountListResponse.getMessage());
                // On failure the alert's confirm still navigates home, so the link done by
                // LinkBankAccountTask stands without a default change.
                new AlertDialogHelper().showAlertWithAction(context, context.getResources().getString(R.string.text_failed_to_update_default_bank), context.getResources().getString(R.string.message_generic_error), new ScreenManager.DialogActionListener() {
                    @Override
                    public void onConfirm() {
                        AppUtils.getInstance().navigateToHome(context);
                    }

                    @Override
                    public void onCancel() {
                    }
                });
            }
        }
    }
}
