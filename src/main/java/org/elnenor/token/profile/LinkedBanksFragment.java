/*
 * Shows the user's linked bank accounts next to their profile details and KYC status, and lets the
 * user pick a row to make it the default or to unlink it. The view is built in onCreateView from
 * values read out of SecureStorage. Each onResume refetches the account list through AppUtils,
 * whose callback copies the list from AnalyticsTracker into the accounts field and redraws the
 * screen. Row events arrive through onCodeMessage, which records selectedIndex; the unlink button
 * and both AsyncTask subclasses then act on that index. Each task shows a loader, calls
 * TspInteractionManager off the main thread, and refetches the accounts when the call succeeds.
 */
package org.elnenor.token.profile;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;

import app.network.model.AccountHolder;
import app.network.model.AccountListResponse;
import app.network.model.DeviceInfo;
import app.network.model.DeLinkAccountRequest;
import app.network.request.ActionListener;
import app.network.request.CodeMessageCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import analytics.AnalyticsTracker;

import org.elnenor.token.R;
import org.elnenor.token.network.NetworkConstants;
import org.elnenor.token.network.TspInteractionManager;
import org.elnenor.token.network.model.AccountDetails;
import org.elnenor.token.onboarding.AlertDialogHelper;
import org.elnenor.token.onboarding.BankSelectFragment;
import org.elnenor.token.utils.AppLogger;
import org.elnenor.token.utils.AppUtils;
import org.elnenor.token.utils.CLUtilities;
import org.elnenor.token.utils.DeviceInfoHelper;
import org.elnenor.token.utils.SecureStorage;
import org.elnenor.token.utils.SessionManager;

import androidx.core.content.ContextCompat;

import adapters.LinkedBanksAdapter;

import bindings.LinkedBanksBinding;

import support.HelpSupportFragment;

/**
 * Registered as the adapter's CodeMessageCallback in setupRecyclerView. The host must be an
 * AppCompatActivity, because onCreate and onResume cast the stored context to that type.
 */
public class LinkedBanksFragment extends Fragment implements CodeMessageCallback {

    /**
     * Host context stored in onAttach. Every method reaches resources, storage and dialogs through
     * it, and the inner tasks reach it through getHostContext.
     */
    private Context context;

    private DeviceInfo deviceInfo;

    /**
     * Read from SecureStorage in onCreateView, with an empty string passed as the default, and
     * drawn by updateUi.
     */
    private String userName = "";
    private String vpa = "";
    private LinkedBanksBinding binding;

    /**
     * The list the rows are indexed against. onCodeMessage, onUnlinkClicked and DeLinkAccountTask
     * read or remove entries by selectedIndex, so its order has to match the adapter's rows.
     */
    private List<AccountDetails> accounts;
    private LinkedBanksAdapter adapter;
    private String pendingMessage = "";
    /**
     * Sent with every de-link request and also formatted into the wallet address line on screen.
     */
    private String walletAddress = "";
    /**
     * Position of the last row reported through onCodeMessage. It stays 0 until the first row
     * event, so an unlink before any event targets row 0.
     */
    private int selectedIndex = 0;
    private AccountDetails selectedAccount;
    /**
     * Taken from the reported row in onCodeMessage and passed to AccountStatusTask.
     */
    private String accountId = "";
    private String bankName = "";

    /**
     * {@inheritDoc}
     */
    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        // Stored before onCreate runs, which casts it to AppCompatActivity.
        this.context = context;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // While the fragment is created, the status bar is transparent and the title bar and
        // bottom menu are hidden. onResume later switches to a white status bar and shows the
        // bottom menu again.
        AppUtils.getInstance().setStatusBarColorRes((AppCompatActivity) context, android.R.color.transparent);
        // Read once per creation and reused for every request: AccountStatusTask reads the field
        // and DeLinkAccountTask receives it in its constructor.
        deviceInfo = DeviceInfoHelper.getInstance().getDeviceInfo();
        AppUtils.getInstance().hideTitleBar(context);
        AppUtils.getInstance().hideBottomMenu(context);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        binding = LinkedBanksBinding.inflate(inflater, container, false);

        // Each key is read with an empty string as its default value.
        userName = SecureStorage.getInstance(context).getEncryptedString("USER_NAME", "");
        vpa = SecureStorage.getInstance(context).getEncryptedString("USER_VPA", "");
        walletAddress = SecureStorage.getInstance(context).getEncryptedString("USER_WALLET_ADDRESS", "");

        // Must run before setupRecyclerView so the adapter is built around a non-null list.
        ensureAccountsList();
        setupRecyclerView();
        return binding.getRoot();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onResume() {
        super.onResume();
        // Accounts are refetched on every resume. With no network, the list already shown stays in
        // place and an alert is shown instead.
        if (AppUtils.getInstance().isNetworkConnected(context)) {
            fetchAccounts();
        } else {
            AlertDialogHelper dialogHelper = new AlertDialogHelper();
            dialogHelper.showAlert(context, context.getResources().getString(R.string.title_no_internet), context.getResources().getString(R.string.message_no_internet));
        }
        // The chrome is restyled whether or not a fetch started. The fetched list arrives later
        // through refreshAccounts.
        AppUtils.getInstance().hideTitleBar(context);
        AppUtils.getInstance().setLightStatusBar((AppCompatActivity) context, 0);
        AppUtils.getInstance().setStatusBarColorRes((AppCompatActivity) context, R.color.white);
        AppUtils.getInstance().showBottomMenu(context);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Listeners are attached here because binding only exists after onCreateView has run.
        binding.btnLinkBank.setOnClickListener(v -> onLinkBankClicked(v));
        binding.btnDeleteBank.setOnClickListener(v -> onUnlinkClicked(v));
        binding.btnHelp.setOnClickListener(v -> onHelpClicked(v));
    }

    private void setupRecyclerView() {
        binding.rvBanks.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
        // The adapter gets the list object held at this moment. Later reassignments of the
        // accounts field do not reach it; refreshAccounts sets adapter.items to the new list.
        adapter = new LinkedBanksAdapter(context, accounts);
        adapter.setListener(this);
        binding.rvBanks.setAdapter(adapter);
    }

    private void refreshAccounts(Void result) {
        // The Void result carries no data; the accounts are read from AnalyticsTracker into a
        // copy that the field and the adapter share, so row positions index the field.
        List<AccountDetails> fetched = AnalyticsTracker.getInstance().getAccounts();
        accounts = fetched != null ? new ArrayList<>(fetched) : new ArrayList<>();
        adapter.items = accounts;
        adapter.notifyDataSetChanged();
        updateUi();
    }

    private void onLinkBankClicked(final View view) {
        SessionManager.getInstance().setEnabled(true);
        AppUtils.getInstance().navigateToFragment(context, BankSelectFragment.newInstance(true), "WALLET_SELECT_BANK_FRAGMENT", R.id.fl_main_activity, true, true);
    }

    private void onUnlinkClicked(final View view) {
        // Reads whichever row selectedIndex points to at the moment of the click.
        final AccountDetails account = accounts.get(selectedIndex);
        // An ICICI account flagged "TRUE" cannot be unlinked
        if (AppUtils.getInstance().bankCode("ICICI".toLowerCase(Locale.ROOT))
            .equalsIgnoreCase(AppUtils.getInstance().bankCode(account.getBankName().toLowerCase(Locale.ROOT)))
                    && account.getIsDefault().equalsIgnoreCase("TRUE")) {
            final AlertDialogHelper alertDialogHelper = new AlertDialogHelper();
            alertDialogHelper.showAlert(context, getString(R.string.text_could_not_delete), getString(R.string.message_could_not_delete_bank));
            // When the unlink is blocked, the row is deselected, the delete button is swapped back
            // for the link button, and only that row is redrawn.
            accounts.get(selectedIndex).setSelected(false);
            binding.btnDeleteBank.setVisibility(View.GONE);
            binding.btnLinkBank.setVisibility(View.VISIBLE);
            adapter.notifyItemChanged(selectedIndex);
        } else {
            AlertDialogHelper deLinkAccountDialogHelper = new AlertDialogHelper();
            // showConfirm receives the No label, the Yes label and the message in that order. Its
            // onFailure callback is the path that starts the de-link; onSuccess only clears the
            // selection.
            deLinkAccountDialogHelper.showConfirm(this.context,
                    this.context.getResources().getString(R.string.button_no),
                    this.context.getResources().getString(R.string.button_yes),
                    this.context.getResources().getString(R.string.message_de_link_account), true, new ActionListener() {
                        @Override
                        public void onSuccess() {
                            // Clears the flag and swaps the buttons without notifying the adapter.
                            accounts.get(selectedIndex).setSelected(false);
                            binding.btnDeleteBank.setVisibility(View.GONE);
                            binding.btnLinkBank.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onFailure() {
                            // DeLinkAccountTask starts only when the account has a non-empty id
                            // and the network is up. The early return skips the reset below, and
                            // the task's own refresh redraws the list afterwards.
                            if (account != null) {
                                if (account.getAccountId() != null && !TextUtils.isEmpty(account.getAccountId())) {
                                    if (AppUtils.getInstance().isNetworkConnected(getHostContext(LinkedBanksFragment.this))) {
                                        new DeLinkAccountTask(deviceInfo, account.getAccountId()).execute();
                                        return;
                                    } else {
                                        String alertTitle = LinkedBanksFragment.this.getString(R.string.title_no_internet);
                                        String alertMessage = LinkedBanksFragment.this.getString(R.string.message_no_internet);
                                        AlertDialogHelper alertDialog = new AlertDialogHelper();
                                        alertDialog.showAlert(getHostContext(LinkedBanksFragment.this), alertTitle, alertMessage);
                                    }
                                } else {
                                    // An empty or null account id gives a generic error title with
                                    // an empty message.
                                    String alertTitle = LinkedBanksFragment.this.getString(R.string.message_generic_error);
                                    String alertMessage = "";
                                    AlertDialogHelper alertDialog = new AlertDialogHelper();
                                    alertDialog.showAlert(getHostContext(LinkedBanksFragment.this), alertTitle, alertMessage);
                                }
                            } else {
                                String alertTitle = LinkedBanksFragment.this.getString(R.string.message_generic_error);
                                String alertMessage = "";
                                AlertDialogHelper alertDialog = new AlertDialogHelper();
                                alertDialog.showAlert(getHostContext(LinkedBanksFragment.this), alertTitle, alertMessage);
                            }
                            // Reached after each alert branch. The row is deselected and redrawn
                            // and the link button is shown; the delete button's visibility is left
                            // unchanged.
                            accounts.get(selectedIndex).setSelected(false);
                            binding.btnLinkBank.setVisibility(View.VISIBLE);
                            adapter.notifyItemChanged(selectedIndex);
                        }
                    });
        }
    }

    private void onHelpClicked(final View view) {
        AppUtils.getInstance().navigateToFragment(context, new HelpSupportFragment(), "HELP_SUPPORT_FRAGMENT", R.id.fl_main_activity, true, true);
    }

    private void updateUi() {
        // Runs after each refresh and after a successful de-link, and rebuilds every view from the
        // current fields.
        binding.layoutProfile.setVisibility(View.VISIBLE);
        binding.layoutBanks.setVisibility(View.VISIBLE);
        // An empty list hides the recycler view and the delete button; a non-empty one hides the
        // empty-state text and shows the recycler view again.
        if (accounts.size() == 0) {
            binding.tvNoBanks.setVisibility(View.VISIBLE);
            binding.rvBanks.setVisibility(View.GONE);
            binding.btnDeleteBank.setVisibility(View.GONE);
        } else {
            binding.tvNoBanks.setVisibility(View.GONE);
            binding.rvBanks.setVisibility(View.VISIBLE);
        }
        // This line shows the button, but the KYC branch below sets its final state: visible for
        // FULL or MIN, gone for any other stored value, including the empty default.
        binding.btnLinkBank.setVisibility(View.VISIBLE);
        binding.tvVpa.setText(String.format(context.getResources().getString(R.string.text_vpa), vpa));
        binding.ivProfile.setImageDrawable(CLUtilities.getInstance().getProfileImage(context));
        // Compared ignoring case, so "full" also takes the green branch. KYC_COMPLETED is read
        // again for the MIN check.
        if (SecureStorage.getInstance(context).getEncryptedString("KYC_COMPLETED", "")
                .equalsIgnoreCase("FULL")) {
            binding.btnLinkBank.setVisibility(View.VISIBLE);
            binding.layoutKycStatus.setBackground(ContextCompat.getDrawable(context,
                    R.drawable.ic_profile_green_background));
            binding.tvKycStatus.setText(context.getResources().getString(R.string.text_you_are_a_full_kyc_customer));
            binding.tvKycStatus.setTextColor(ContextCompat.getColor(context,
                    R.color.color_status_green));
        } else if (SecureStorage.getInstance(context).getEncryptedString("KYC_COMPLETED", "")
                .equalsIgnoreCase("MIN")) {
            binding.btnLinkBank.setVisibility(View.VISIBLE);
            binding.layoutKycStatus.setBackground(ContextCompat.getDrawable(context,
                    R.drawable.ic_profile_orange_background));
            binding.tvKycStatus.setTextColor(ContextCompat.getColor(context, R.color.status_orange));
            binding.tvKycStatus.setText(context.getResources().getString(R.string.text_you_are_a_minimum_kyc_member));
        } else {
            binding.btnLinkBank.setVisibility(View.GONE);
            binding.layoutKycStatus.setBackground(ContextCompat.getDrawable(context,
                    R.drawable.ic_profile_red_background));
            binding.tvKycStatus.setText(context.getResources().getString(R.string.text_to_use_wallet_complete_kyc));
            binding.tvKycStatus.setTextColor(ContextCompat.getColor(context, R.color.status_red));
        }
        // walletAddress is substituted into the string resource first, and the result is parsed as
        // HTML, so any markup in the resource is rendered rather than shown as text.
        binding.tvWalletAddress.setText(Html.fromHtml(
                String.format(context.getResources().getString(R.string.text_wallet_address_dashboard), walletAddress)));
        binding.tvUserName.setText(userName);
        binding.tvVpa.setText(String.format(context.getResources().getString(R.string.text_vpa), vpa));
    }

    /**
     * Sends updateDefault for one account id. When the response reports success, it empties the
     * field and refetches the account list.
     */
    public final class AccountStatusTask extends AsyncTask<Void, Void, AccountListResponse> {

        private TspInteractionManager interactionManager;
        private String accountId;

        public AccountStatusTask(String accountId) {
            this.accountId = accountId;
            // The interaction manager is obtained on the main thread when the task is constructed,
            // not in doInBackground.
            interactionManager = TspInteractionManager.getInstance(NetworkConstants.deviceId, NetworkConstants.emptyValue);
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            AppUtils.getInstance().showLoader(getHostContext(LinkedBanksFragment.this), getHostContext(LinkedBanksFragment.this).getResources().getString(R.string.text_please_wait));
        }

        @Override
        public AccountListResponse doInBackground(Void... voids) {
            // The request id is the literal 001 followed by generateRandomString(32).
            // DeLinkAccountTask builds its request id the same way.
            String requestId = "001" + AppUtils.getInstance().generateRandomString(32);
            return interactionManager.updateDefault(requestId, deviceInfo, "", accountId);
        }

        @Override
        public void onPostExecute(AccountListResponse response) {
            // The loader is dismissed before the branch, so it is hidden on both outcomes.
            AppUtils.getInstance().dismissLoader(getHostContext(LinkedBanksFragment.this));
            if (response.isSuccess()) {
                AppLogger.getInstance().log("API_RESPONSE", response.toString());
                // Replaces the field with a new empty list. adapter.items still holds the old list
                // until refreshAccounts assigns the fetched copy, so the old rows stay visible
                // until then.
                accounts = new ArrayList<>();
                if (AppUtils.getInstance().isNetworkConnected(getHostContext(LinkedBanksFragment.this))) {
                    fetchAccounts();
                } else {
                    AlertDialogHelper alertDialogHelper = new AlertDialogHelper();
                    alertDialogHelper.showAlert(getHostContext(LinkedBanksFragment.this), getHostContext(LinkedBanksFragment.this).getResources().getString(R.string.title_no_internet), getHostContext(LinkedBanksFragment.this).getResources().getString(R.string.message_no_internet));
                }
            } else {
                // A failed response logs its error message and shows a generic alert.
                AppLogger.getInstance().log("API_RESPONSE", response.getErrorMessage());
                AlertDialogHelper alertDialogHelper = new AlertDialogHelper();
                alertDialogHelper.showAlert(getHostContext(LinkedBanksFragment.this), getHostContext(LinkedBanksFragment.this).getResources().getString(R.string.text_failed_to_link_bank), getHostContext(LinkedBanksFragment.this).getResources().getString(R.string.message_generic_error));
            }
        }
    }

    /**
     * Removes one account link on the server. The device info is fixed at construction, while the
     * user id and walletAddress are read only when doInBackground runs.
     */
    public final class DeLinkAccountTask extends AsyncTask<Void, Void, AccountHolder> {

        private DeviceInfo deviceInfo;
        private TspInteractionManager interactionManager;
        private String accountId;

        public DeLinkAccountTask(DeviceInfo deviceInfo, String accountId) {
            this.accountId = accountId;
            this.deviceInfo = deviceInfo;
            interactionManager = TspInteractionManager.getInstance(NetworkConstants.deviceId, NetworkConstants.emptyValue);
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            AppUtils.getInstance().showLoader(getHostContext(LinkedBanksFragment.this), LinkedBanksFragment.this.getString(R.string.text_please_wait));
        }

        @Override
        public AccountHolder doInBackground(Void... voids) {
            final String requestId = "001" + AppUtils.getInstance().generateRandomString(32);
            final DeLinkAccountRequest accountInfo = new DeLinkAccountRequest();
            // The user id is read from SecureStorage on the worker thread, with an empty string as
            // the default.
            accountInfo.setUserId(SecureStorage.getInstance(getHostContext(LinkedBanksFragment.this)).getEncryptedString("USER_ID", ""));
            accountInfo.setAccountLinkId(accountId);
            accountInfo.setWalletAddress(walletAddress);

            return interactionManager.deLinkAccount(requestId, deviceInfo, accountInfo);
        }

        @Override
        public void onPostExecute(AccountHolder response) {
            AppUtils.getInstance().dismissLoader(getHostContext(LinkedBanksFragment.this));
            // isActive() marks success. The removed row is the one selectedIndex points to when
            // the response arrives, not necessarily the one chosen when the task began.
            if (response.isActive()) {
                // After a refresh the field and adapter.items are the same list, so the row leaves
                // the adapter's data as well. updateUi then redraws, and fetchAccounts replaces
                // the list with the server's.
                accounts.remove(selectedIndex);
                binding.btnDeleteBank.setVisibility(View.GONE);
                refreshUi(LinkedBanksFragment.this);
                reloadAccounts(LinkedBanksFragment.this);
            } else {
                // Show Alert dialog
                String alertTitle = getHostContext(LinkedBanksFragment.this).getResources().getString(R.string.text_failed_to_link_bank);
                String alertMessage = getHostContext(LinkedBanksFragment.this).getResources().getString(R.string.message_generic_error);
                AlertDialogHelper alertDialog = new AlertDialogHelper();
                alertDialog.showAlert(getHostContext(LinkedBanksFragment.this), alertTitle, alertMessage);
            }
        }
    }

    private void fetchAccounts() {
        // The callback runs refreshAccounts, which uses adapter and binding, so this must only be
        // called after onCreateView.
        AppUtils.getInstance().fetchAccounts(context, result -> refreshAccounts(result));
    }

    private void ensureAccountsList() {
        // An existing list is kept as it is, so a recreated view starts from the last known
        // accounts.
        if (accounts == null) {
            accounts = new ArrayList<>();
        }
    }

    /**
     * Static accessors over private state. The inner tasks use getHostContext, refreshUi and
     * reloadAccounts to reach the fragment.
     */
    public static Context getHostContext(final LinkedBanksFragment linkedBanksFragment) {
        return linkedBanksFragment.context;
    }

    public static int getSelectedIndex(final LinkedBanksFragment linkedBanksFragment) {
        return linkedBanksFragment.selectedIndex;
    }

    /**
     * Returns the live field as a raw List, with no copy made here.
     */
    public static List getAccounts(final LinkedBanksFragment linkedBanksFragment) {
        return linkedBanksFragment.accounts;
    }

    /**
     * Replaces only the field. adapter.items keeps pointing at the previous list until
     * refreshAccounts runs. Returns the list that was just set.
     */
    public static List setAccounts(final LinkedBanksFragment linkedBanksFragment, final List accounts) {
        linkedBanksFragment.accounts = accounts;
        return linkedBanksFragment.accounts;
    }

    public static LinkedBanksBinding getBinding(final LinkedBanksFragment linkedBanksFragment) {
        return linkedBanksFragment.binding;
    }

    /**
     * Runs updateUi, so binding and context must already be set.
     */
    public static void refreshUi(final LinkedBanksFragment linkedBanksFragment) {
        linkedBanksFragment.updateUi();
    }

    public static void reloadAccounts(final LinkedBanksFragment linkedBanksFragment) {
        // Starts a fetch whose callback redraws through refreshAccounts.
        linkedBanksFragment.fetchAccounts();
    }

    public static DeviceInfo getDeviceInfo(final LinkedBanksFragment linkedBanksFragment) {
        return linkedBanksFragment.deviceInfo;
    }

    public static LinkedBanksAdapter getAdapter(final LinkedBanksFragment linkedBanksFragment) {
        return linkedBanksFragment.adapter;
    }

    @Override
    public void onCodeMessage(int position, String message) {
        // The position is stored before either branch so the unlink button and both tasks act on
        // this row. An out-of-range position fails at the get below.
        selectedIndex = position;
        accountId = accounts.get(position).getAccountId();
        bankName = accounts.get(position).getBankName();
        // message must not be null. Only "status" triggers a request; any other value records
        // the selection and shows the delete button while the row is selected.
        if (message.equalsIgnoreCase("status")) {
            // A status request hides the delete button first; the refetch after success then
            // redraws the list.
            binding.btnDeleteBank.setVisibility(View.GONE);
            if (AppUtils.getInstance().isNetworkConnected(context)) {
                new AccountStatusTask(accountId).execute();
            } else {
                AlertDialogHelper dialogHelper = new AlertDialogHelper();
                dialogHelper.showAlert(context, context.getResources().getString(R.string.title_no_internet), context.getResources().getString(R.string.message_no_internet));
            }
        } else {
            // The delete button follows the isSelected flag of the reported row: visible when it
            // is set, gone otherwise.
            binding.btnDeleteBank.setVisibility(accounts.get(position).isSelected() ? View.VISIBLE : View.GONE);
        }
    }

}
