package org.elnenor.token.profile;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import app.network.model.DeviceInfo;
import app.network.model.Transaction;
import app.network.model.TransactionBundle;
import app.network.model.TransactionRecord;

import app.network.request.CodeCallback;

import analytics.AnalyticsTracker;

import history.TransactionHistoryAdapter;

import androidx.core.content.ContextCompat;

import filter.FilterAdapter;

import databinding.TransactionHistoryBinding;

import filterdata.FilterItem;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.elnenor.token.MainActivity;
import org.elnenor.token.R;
import org.elnenor.token.loadtoken.LoadTokenStatusFragment;
import org.elnenor.token.network.NetworkConfig;
import org.elnenor.token.network.TspInteractionManager;
import org.elnenor.token.onboarding.AlertDialogHelper;
import org.elnenor.token.receiveToken.ReceiveTokenFragment;
import org.elnenor.token.receiveToken.RequestTokenFragment;
import org.elnenor.token.sendtoken.SendTokenStatusFragment;
import org.elnenor.token.unloadtoken.UnloadTokenStatusFragment;
import org.elnenor.token.utils.AppLogger;
import org.elnenor.token.utils.AppUtils;
import org.elnenor.token.utils.CLUtilities;
import org.elnenor.token.utils.DeviceInfoHelper;
import org.elnenor.token.utils.SecureStorage;

/**
 * TransactionHistoryFragment - Displays a user's transaction history in a RecyclerView.
 * Supports search and filtering by transaction type (Sent, Received, Load, Unload).
 */
public class TransactionHistoryFragment extends Fragment implements View.OnClickListener, CodeCallback {

    /** Tag to identify the source of this fragment (e.g., coming from Profile screen) */
    private String sourceTag;

    private Context context;
    private TransactionHistoryAdapter transactionAdapter;
    private TransactionHistoryBinding binding;
    private BottomSheetDialog filterDialog;
    private RecyclerView filterList;
    private FilterAdapter filterAdapter;
    private List<FilterItem> filterItems = new ArrayList<>();

    // Transactions List
    private List<TransactionRecord> transactions;

    // ID of the transaction selected for detail view
    private String selectedId;

    /**
     * Type matching ignores case. Each record's type must be non-null here, or
     * equalsIgnoreCase throws.
     */
    private static boolean isDebit(TransactionRecord transaction) {
        return transaction.getTxnType().equalsIgnoreCase("DEBIT");
    }

    private static boolean isCredit(TransactionRecord transaction) {
        return transaction.getTxnType().equalsIgnoreCase("CREDIT");
    }

    private static boolean isReceive(TransactionRecord transaction) {
        return transaction.getTxnType().equalsIgnoreCase("RECEIVE");
    }

    private static boolean isPay(TransactionRecord transaction) {
        return transaction.getTxnType().equalsIgnoreCase("PAY");
    }

    /**
     * Called when a transaction item in the list is clicked.
     * Initiates fetching of transaction details.
     *
     * @param transactionRecord The clicked TransactionRecord
     */
    private void onTransactionClicked(TransactionRecord transactionRecord) {
        // Records with a null type are ignored. selectedId is kept in a field because
        // onPostExecute of the details task uses it to build the locked-token key.
        if (transactionRecord != null && transactionRecord.getTxnType() != null) {
            // Track the selected transaction ID
            selectedId = transactionRecord.getTxnId();
            // Fetch transaction details using an AsyncTask
            new TransactionDetailsTask(transactionRecord.getTxnId()).execute();
        }
    }

    /**
     * Dismiss the currently open filter dialog.
     *
     * @param v View (unused, follows click listener signature)
     */
    private void dismissFilter(View v) {
        // Relies on showFilterDialog having created filterDialog.
        filterDialog.dismiss();
    }

    /**
     * Create a new instance of this fragment with a specific source tag.
     *
     * @param sourceTag Tag indicating source screen
     * @return TransactionHistoryFragment instance
     */
    public static TransactionHistoryFragment newInstance(String sourceTag) {
        TransactionHistoryFragment fragment = new TransactionHistoryFragment();
        Bundle args = new Bundle();
        // The key must match the one read in onCreate.
        args.putString("IS_FROM", sourceTag);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Shows the bottom sheet dialog for filtering transactions.
     */
    private void showFilterDialog() {
        // A new dialog and adapter are built on every open, but both reuse the same filterItems
        // list. The last selection therefore carries over between openings.
        filterDialog = new BottomSheetDialog(context, R.style.ThemeOverlay_App_BottomSheetDialog);
        filterDialog.setContentView(R.layout.bottom_sheet_filter_transactions);

        AppCompatImageView closeDialogButton = filterDialog.findViewById(R.id.iv_close);
        filterList = filterDialog.findViewById(R.id.rv_transaction_filter);

        filterList.setLayoutManager(new LinearLayoutManager(context, RecyclerView.VERTICAL, false));
        filterAdapter = new FilterAdapter(context, filterItems);
        // The fragment is the listener, so a tapped filter arrives in onCode with its position.
        filterAdapter.setOnFilterSelectedListener(this);
        filterList.setAdapter(filterAdapter);

        closeDialogButton.setOnClickListener((view) -> dismissFilter(view));
        filterDialog.show();
    }

    /**
     * Shows or hides the empty state view depending on whether there are transactions to display.
     *
     * @param transactionRecords List of filtered transactions to show
     */
    private void updateEmptyState(List<TransactionRecord> transactionRecords) {
        // A null or empty list shows the no-transactions text and hides the search box entirely.
        // This also happens when a filter matches nothing.
        if (transactionRecords == null || transactionRecords.isEmpty() || transactionRecords.size() <= 0) {
            binding.tvNoTransactions.setVisibility(View.VISIBLE);
            binding.tvNoTransactions.setText(context.getResources().getString(R.string.text_no_transaction_displayed));
            binding.actvSearchTransactions.setVisibility(View.GONE);
        } else {
            // INVISIBLE rather than GONE keeps the empty-state text's layout space, so the
            // surrounding views do not shift.
            binding.tvNoTransactions.setVisibility(View.INVISIBLE);
            binding.actvSearchTransactions.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Called when the fragment is attached to the context.
     *
     * @param context The context (typically the hosting Activity)
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // This context is used throughout, including by both AsyncTasks when they post results
        // back.
        this.context = context;
    }


    /**
     * Initializes the filter items shown in the filter bottom sheet.
     */
    private void initFilterItems() {
        // Must run before TransactionHistoryTask is started. It guarantees that transactions is
        // non-null, because the task appends to it with addAll.
        if (filterItems == null)
            filterItems = new ArrayList<>();
        if (transactions == null)
            transactions = new ArrayList<>();
        // Insertion order defines the index passed to onCode, so reordering these lines changes
        // which type each filter keeps.
        filterItems.add(new FilterItem(getResources().getString(R.string.text_filter_all), true));
        filterItems.add(new FilterItem(getResources().getString(R.string.text_filter_sent), false));
        filterItems.add(new FilterItem(getResources().getString(R.string.text_filter_receive), false));
        filterItems.add(new FilterItem(getResources().getString(R.string.text_filter_load), false));
        filterItems.add(new FilterItem(getResources().getString(R.string.text_filter_unload), false));
    }

    /**
     * Handles click events like profile icon and filter buttons.
     *
     * @param v Clicked view
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.iv_user_profile_picture) {
            Fragment fragment = new ProfileMenuFragment();
            AppUtils.getInstance().navigateToFragment(context, fragment, "PROFILE FRAGMENT", R.id.fl_main_activity, true, true);
        } else if (v.getId() == R.id.tv_transaction_filter || v.getId() == R.id.iv_transaction_filter) {
            showFilterDialog();
        }
    }


    /**
     * Called when the fragment is first created.
     *
     * @param savedInstanceState Previously saved state (if any)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            sourceTag = getArguments().getString("IS_FROM");
        }
    }


    /**
     * Inflates the UI layout and sets up the transaction history list and filter.
     *
     * @param inflater  LayoutInflater to inflate the view
     * @param container Parent container
     * @param savedInstanceState Saved state bundle
     * @return Root view of the inflated layout
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The analytics flag is only ever set here, never cleared, and only for the profile source
        // tag.
        if (sourceTag != null && sourceTag.equalsIgnoreCase("KEY_FRAGMENT_IS_FROM_PROFILE")) {
            AnalyticsTracker.getInstance().setProfileSource(true);
        }

        binding = TransactionHistoryBinding.inflate(inflater, container, false);
        // Initializing the filter items
        initFilterItems();

        // Setting the user's data on the screen
        binding.tvWalletAddress.setText(Html.fromHtml(String.format(context.getResources().getString(R.string.text_wallet_address_dashboard), SecureStorage.getInstance(context).getEncryptedString("USER_WALLET_ADDRESS", ""))));
        binding.tvUserName.setText(SecureStorage.getInstance(context).getEncryptedString("USER_NAME", ""));
        binding.tvVpa.setText(String.format(context.getResources().getString(R.string.text_vpa), SecureStorage.getInstance(context).getEncryptedString("USER_VPA", "")));

        binding.ivProfileImage.setImageDrawable(CLUtilities
                .getInstance()
                .getProfileImage(context));

        // Setting the KYC status on the user Avatar
        if (SecureStorage.getInstance(context).getEncryptedString("KYC_COMPLETED", "").equalsIgnoreCase("FULL")) {
            // FULL gives a green background, MIN gives orange, and any other value, including the
            // default when nothing is stored, gives red.
            binding.ivKycBackground.setBackground(ContextCompat.getDrawable(context, R.drawable.ic_profile_green_background));
        } else if (SecureStorage.getInstance(context).getEncryptedString("KYC_COMPLETED", "").equalsIgnoreCase("MIN")) {
            binding.ivKycBackground.setBackground(ContextCompat.getDrawable(context, R.drawable.ic_profile_orange_background));
        } else {
            binding.ivKycBackground.setBackground(ContextCompat.getDrawable(context, R.drawable.ic_profile_red_background));
        }

        // Loading Transactions History RecyclerView
        LinearLayoutManager transactionLayoutManager = new LinearLayoutManager(context);
        binding.rvTransactions.setLayoutManager(transactionLayoutManager);
        transactionAdapter = new TransactionHistoryAdapter(context, true,
                transactionRecord -> onTransactionClicked(transactionRecord));
        binding.rvTransactions.setAdapter(transactionAdapter);

        binding.actvSearchTransactions.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every keystroke is passed to the adapter's filter as the full current text, not
                // just the change.
                transactionAdapter.getFilter().filter(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });
        // Check if internet connectivity is available and send request to get all transactions associated with a vpa
        if (AppUtils.getInstance().isNetworkConnected(context))
            new TransactionHistoryTask().execute();
        else {
            // With no connection the history task is not started, so the list stays empty until
            // the view is created again.
            AlertDialogHelper alertDialogHelper = new AlertDialogHelper();
            alertDialogHelper.showAlert(context, context.getString(R.string.title_no_internet), context.getString(R.string.message_no_internet));
        }
        return binding.getRoot();
    }

    /**
     * Cleanup after the view is destroyed.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Both lists are fields, so they outlive the view. Without clearing, the next onCreateView
        // would add five more filter entries and the next fetch would append a second copy of
        // every transaction.
        if (filterItems != null)
            filterItems.clear();
        if (transactions != null) {
            transactions.clear();
        }
    }

    /**
     * Called when fragment is resumed. Hides title bar and sets bottom nav.
     */
    @Override
    public void onResume() {
        super.onResume();
        // onResume casts context to MainActivity and AppCompatActivity, so this fragment must be
        // hosted by MainActivity.
        AppUtils.getInstance().hideTitleBar(context);
        AppUtils.getInstance().showBottomMenu(context);
        ((MainActivity) context).checkBottomNavItem(R.id.bnv_history);
        // Resetting the status bar color
        AppUtils.getInstance().setStatusBarColorRes((AppCompatActivity) context, android.R.color.transparent);
        AppUtils.getInstance().setWindowBackground((AppCompatActivity) context, R.drawable.background_gradient);
        AppUtils.getInstance().unsetLightStatusBar((AppCompatActivity) context, 0);
    }

    /**
     * Called when the view is created. Sets click listeners for user actions.
     *
     * @param view Root view
     * @param savedInstanceState Previously saved state (if any)
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        binding.tvTransactionFilter.setOnClickListener(this);
        binding.ivTransactionFilter.setOnClickListener(this);
        binding.ivProfileImage.setOnClickListener(this);
    }


    /**
     * Filter item click callback (when a filter button is selected).
     *
     * @param code Index of the selected filter
     */
    @Override
    public void onCode(int code) {
        List<TransactionRecord> filteredRecords = new ArrayList<>();
        for (int i = 0; i < filterItems.size(); i++) {
            // Exactly one filter is marked selected, the one whose position equals code. Each row
            // is redrawn so the bottom sheet shows the new choice if it is opened again.
            filterItems.get(i).setSelected(i == code);
            filterAdapter.notifyItemChanged(i);
        }

        // Positions follow the order set in initFilterItems: 1 (Sent) keeps PAY, 2 (Receive) keeps
        // RECEIVE, 3 (Load) keeps CREDIT, 4 (Unload) keeps DEBIT, and 0 (All) shows every record.
        // Any other code deselects every filter, leaves the list unchanged and only closes the
        // dialog.
        switch (code) {
            case 1:
                // Streams need API 24 (N). The loop below is the fallback for older devices and
                // must compare the same type string as the stream predicate, or the two paths
                // would show different lists.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    filteredRecords = transactions.stream().filter(transactionRecord -> isPay(transactionRecord)).collect(Collectors.toList());
                } else {
                    for (int txnIndex = 0; txnIndex < transactions.size(); txnIndex++) {
                        if (transactions.get(txnIndex).getTxnType().equalsIgnoreCase("PAY")) {
                            filteredRecords.add(transactions.get(txnIndex));
                        }
                    }
                }
                // Filtered results go through AppUtils.reverseList just like the full list in case
                // 0, so filtered and unfiltered views show records in the same order.
                transactionAdapter.setItems(AppUtils.reverseList(filteredRecords));
                transactionAdapter.notifyDataSetChanged();
                updateEmptyState(filteredRecords);
                break;
            case 2:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    filteredRecords = transactions.stream().filter(transactionRecord -> isReceive(transactionRecord)).collect(Collectors.toList());
                } else {
                    for (int txnIndex = 0; txnIndex < transactions.size(); txnIndex++) {
                        if (transactions.get(txnIndex).getTxnType().equalsIgnoreCase("RECEIVE")) {
                            filteredRecords.add(transactions.get(txnIndex));
                        }
                    }
                }
                transactionAdapter.setItems(AppUtils.reverseList(filteredRecords));
                transactionAdapter.notifyDataSetChanged();
                updateEmptyState(filteredRecords);
                break;
            case 3:
                filteredRecords = new ArrayList<>();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    filteredRecords = transactions.stream().filter(transactionRecord -> isCredit(transactionRecord)).collect(Collectors.toList());
                } else {
                    for (int txnIndex = 0; txnIndex < transactions.size(); txnIndex++) {
                        if (transactions.get(txnIndex).getTxnType().equalsIgnoreCase("CREDIT")) {
                            filteredRecords.add(transactions.get(txnIndex));
                        }
                    }
                }
                transactionAdapter.setItems(AppUtils.reverseList(filteredRecords));
                transactionAdapter.notifyDataSetChanged();
                updateEmptyState(filteredRecords);
                break;
            case 4:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    filteredRecords = transactions.stream().filter(transactionRecord -> isDebit(transactionRecord)).collect(Collectors.toList());
                } else {
                    for (int txnIndex = 0; txnIndex < transactions.size(); txnIndex++) {
                        if (transactions.get(txnIndex).getTxnType().equalsIgnoreCase("DEBIT")) {
                            filteredRecords.add(transactions.get(txnIndex));
                        }
                    }
                }
                transactionAdapter.setItems(AppUtils.reverseList(filteredRecords));
                transactionAdapter.notifyDataSetChanged();
                updateEmptyState(filteredRecords);
                break;
            case 0:
                transactionAdapter.setItems(AppUtils.reverseList(new ArrayList<>(transactions)));
                transactionAdapter.notifyDataSetChanged();
                updateEmptyState(transactions);
                break;
        }
        // onCode is only reached through the adapter created in showFilterDialog, so filterDialog
        // and filterAdapter are set by the time this runs.
        filterDialog.dismiss();
    }


    /**
     * AsyncTask to get detailed data of a specific transaction.
     */
    public final class TransactionDetailsTask extends AsyncTask<Void, Void, TransactionBundle> {
        private TspInteractionManager interactionManager;
        private String transactionId;

        /**
         * An AsyncTask can only be executed once, so each click creates a new task with the id
         * captured at that moment.
         */
        public TransactionDetailsTask(String transactionId) {
            interactionManager = TspInteractionManager.getInstance(NetworkConfig.baseUrl, NetworkConfig.clientId);
            this.transactionId = transactionId;
        }

        @Override
        public TransactionBundle doInBackground(Void... voids) {
            // A new request id, with length argument 16, is generated for every call.
            String randomRequestId = AppUtils.getInstance().generateRandomString(16);
            DeviceInfo deviceInfo = DeviceInfoHelper.getInstance().getDeviceInfo();
            return interactionManager.getTransaction(randomRequestId, deviceInfo, SecureStorage.getInstance(context).getEncryptedString("USER_VPA", ""), SecureStorage.getInstance(context).getEncryptedString("USER_WALLET_ADDRESS", ""), transactionId);
        }

        /**
         * Handles result of transaction detail fetch and navigates to appropriate status fragment.
         * Also checks if the token is locked and shows alerts accordingly.
         *
         * @param result Bundle containing transaction details and UI mapping
         */
        @Override
        public void onPostExecute(TransactionBundle result) {
            // The loader is dismissed before any branch, so it closes on success, failure and
            // unmatched types alike.
            AppUtils.getInstance().dismissLoader(context);
            // A result counts only if it is active and holds at least one record, the first with
            // a non-empty type. Only element 0 of getTransactions() is read.
            if (result != null && result.isActive() && !result.getTransactions().isEmpty() && result.getTransactions().get(0).getTxnType() != null && !result.getTransactions().get(0).getTxnType().isEmpty()) {
                // A successful fetch drops any stored locked-token entry for this id, so a later
                // failure no longer shows the locked message.
                if (SecureStorage.getInstance(context).hasEncryptedKey("PF_TOKEN_LOCKED_DETAILS" + selectedId)) {
                    SecureStorage.getInstance(context).removeEncrypted("PF_TOKEN_LOCKED_DETAILS" + selectedId);
                }
                // The type is matched case-insensitively. A type that matches none of the branches
                // dismisses the loader and navigates nowhere.
                if (result.getTransactions().get(0).getTxnType().equalsIgnoreCase("CREDIT")) {
                    Transaction loadTokenResponse = new Transaction();
                    loadTokenResponse.setTxnStatus(result.getTransactions().get(0).getTxnStatus());
                    loadTokenResponse.setTxnTime(result.getTransactions().get(0).getTxnTime());
                    loadTokenResponse.setTxnAmount(result.getTransactions().get(0).getTxnAmount());
                    loadTokenResponse.setTxnId(result.getTransactions().get(0).getTxnId());
                    if (result.getTransactions().get(0).getPaymentMode() != null)
                        loadTokenResponse.setTxnCode(result.getTransactions().get(0).getPaymentMode());
                    if (result.getTransactions().get(0).getUpiRefId() != null) {
                        loadTokenResponse.setTxnNote(result.getTransactions().get(0).getUpiRefId());
                    }
                    AppUtils.getInstance().navigateToFragment(context, LoadTokenStatusFragment.newInstance(loadTokenResponse, result.getTitle(), result.getSummary(),
                                    "FROM_TRANSACTION_HISTORY", result.getContact()),
                            "LOAD_TOKEN_STATUS_FRAGMENT", R.id.fl_main_activity, false, true);
                } else if (result.getTransactions().get(0).getTxnType().equalsIgnoreCase("PAY")) {
                    Transaction loadTokenResponse = new Transaction();
                    loadTokenResponse.setTxnStatus(result.getTransactions().get(0).getTxnStatus());
                    loadTokenResponse.setTxnTime(result.getTransactions().get(0).getTxnTime());
                    loadTokenResponse.setTxnAmount(result.getTransactions().get(0).getTxnAmount());
                    loadTokenResponse.setTxnId(result.getTransactions().get(0).getTxnId());
                    loadTokenResponse.setToName(result.getTransactions().get(0).getToName());
                    loadTokenResponse.setFromWalletAddress(result.getTransactions().get(0).getFromWalletAddress());
                    loadTokenResponse.setFromName(result.getTransactions().get(0).getFromName());
                    // txnAmount is parsed as the amount, so it must hold a decimal number. A
                    // non-numeric value makes Double.parseDouble throw.
                    AppUtils.getInstance().navigateToFragment(context, SendTokenStatusFragment.newInstance(null,
                                    Double.parseDouble(result.getTransactions().get(0).getTxnAmount()),
                                    loadTokenResponse, result.getTitle(), "FROM_TRANSACTION_HISTORY", false, result.getSummary(), null),
                            "SEND_TOKEN_STATUS_FRAGMENT", R.id.fl_main_activity, true, true);
                } else if (result.getTransactions().get(0).getTxnType().equalsIgnoreCase("RECEIVE")) {
                    Transaction loadTokenResponse = new Transaction();
                    loadTokenResponse.setTxnStatus(result.getTransactions().get(0).getTxnStatus());
                    loadTokenResponse.setTxnTime(result.getTransactions().get(0).getTxnTime());
                    loadTokenResponse.setTxnAmount(result.getTransactions().get(0).getTxnAmount());
                    loadTokenResponse.setTxnId(result.getTransactions().get(0).getTxnId());
                    loadTokenResponse.setToWalletAddress(result.getTransactions().get(0).getToWalletAddress());
                    loadTokenResponse.setToName(result.getTransactions().get(0).getToName());
                    loadTokenResponse.setFromWalletAddress(result.getTransactions().get(0).getFromWalletAddress());
                    loadTokenResponse.setFromName(result.getTransactions().get(0).getFromName());
                    // Same as the PAY branch: txnAmount must parse as a double here.
                    AppUtils.getInstance().navigateToFragment(context, RequestTokenFragment.newInstance(Double.parseDouble(result.getTransactions().get(0).getTxnAmount()),
                                    loadTokenResponse, "FROM_TRANSACTION_HISTORY", result.getSummary(), result.getTitle()),
                            "REQUEST_TOKEN_STATUS_FRAGMENT", R.id.fl_main_activity, true, true);
                } else if (result.getTransactions().get(0).getTxnType().equalsIgnoreCase("DEBIT")) {
                    Transaction loadTokenResponse = new Transaction();
                    loadTokenResponse.setTxnStatus(result.getTransactions().get(0).getTxnStatus());
                    loadTokenResponse.setTxnTime(result.getTransactions().get(0).getTxnTime());
                    loadTokenResponse.setTxnAmount(result.getTransactions().get(0).getTxnAmount());
                    loadTokenResponse.setTxnId(result.getTransactions().get(0).getTxnId());
                    AppUtils.getInstance().navigateToFragment(context, UnloadTokenStatusFragment.newInstance(loadTokenResponse, result.getTitle(), result.getSummary(), "FROM_TRANSACTION_HISTORY", result.getContact()),
                            "UN_LOAD_TOKEN_STATUS_FRAGMENT", R.id.fl_main_activity, true, true);
                } else if (result.getTransactions().get(0).getTxnType().equalsIgnoreCase("PAY_COLLECT")) {
                    Transaction loadTokenResponse = new Transaction();
                    loadTokenResponse.setTxnStatus(result.getTransactions().get(0).getTxnStatus());
                    loadTokenResponse.setTxnTime(result.getTransactions().get(0).getTxnTime());
                    loadTokenResponse.setTxnAmount(result.getTransactions().get(0).getTxnAmount());
                    loadTokenResponse.setTxnId(result.getTransactions().get(0).getTxnId());
                    loadTokenResponse.setFromWalletAddress(result.getTransactions().get(0).getFromWalletAddress());
                    loadTokenResponse.setPayerVpa(result.getTransactions().get(0).getPayerVpa());
                    loadTokenResponse.setFromName(result.getTransactions().get(0).getFromName());
                    AppUtils.getInstance().navigateToFragment(context, ReceiveTokenFragment.newInstance(loadTokenResponse, null),
                            "SEND_TOKEN_USER_DETAILS_FRAGMENT", R.id.fl_main_activity, true, true);
                } else if (result.getTransactions().get(0).getTxnType().equalsIgnoreCase("RECEIVE_COLLECT")) {
                    TransactionRecord transactionRecord = new TransactionRecord();
                    transactionRecord.setTxnStatus(result.getTransactions().get(0).getTxnStatus());
                    transactionRecord.setTxnTime(result.getTransactions().get(0).getTxnTime());
                    transactionRecord.setTxnAmount(result.getTransactions().get(0).getTxnAmount());
                    transactionRecord.setTxnId(result.getTransactions().get(0).getTxnId());
                    transactionRecord.setToWalletAddress(result.getTransactions().get(0).getToWalletAddress());
                    transactionRecord.setPayeeVpa(result.getTransactions().get(0).getPayeeVpa());
                    transactionRecord.setToName(result.getTransactions().get(0).getToName());
                    AppUtils.getInstance().navigateToFragment(context, ReceiveTokenFragment.newInstance(null, transactionRecord),
                            "SEND_TOKEN_USER_DETAILS_FRAGMENT", R.id.fl_main_activity, true, true);
                }
            } else {
                // The stored value is a JSON object, and Gson reads it as a map of string keys.
                // The locked-token message appears only when that map contains the selected id as
                // a key. Otherwise the generic failure alert is shown.
                if (SecureStorage.getInstance(context).hasEncryptedKey("PF_TOKEN_LOCKED_DETAILS" + selectedId)) {
                    String pfToken = SecureStorage.getInstance(context).getEncryptedString("PF_TOKEN_LOCKED_DETAILS" + selectedId, "");
                    Gson gson = new Gson();
                    Type mapType = new TypeToken<HashMap<String, Object>>() {
                    }.getType();
                    Map<String, Object> pfTokenDetailsMap = gson.fromJson(pfToken, mapType);

                    if (pfTokenDetailsMap.containsKey(selectedId)) {
                        pfTokenDetailsMap.get(selectedId);
                        AlertDialogHelper alertDialogHelper = new AlertDialogHelper();
                        alertDialogHelper.showAlert(context, context.getResources().getString(R.string.text_alert),
                                context.getResources().getString(R.string.text_token_locked_user_info)
                        );
                    } else {
                        AlertDialogHelper alertDialogHelper = new AlertDialogHelper();
                        alertDialogHelper.showAlert(context, context.getResources().getString(R.string.text_alert),
                                context.getResources().getString(R.string.alert_failed_transaction_details)
                        );
                    }
                } else {
                    AlertDialogHelper alertDialogHelper = new AlertDialogHelper();
                    alertDialogHelper.showAlert(context, context.getResources().getString(R.string.text_alert),
                            context.getResources().getString(R.string.alert_failed_transaction_details));

                    // result may be null when this branch is reached, so the error is logged only
                    // if there is a bundle to read a title and subtitle from.
                    if (result != null) {
                        AppLogger.getInstance().log("ContentValues", "Fetched Transaction History Failed - Error code : " + result.getTitle() + ".Error message : " + result.getSubtitle());
                    }
                }
            }
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            AppUtils.getInstance().showLoader(context, context.getString(R.string.text_please_wait));
        }
    }


    /**
     * AsyncTask to get all transactions associated with the current VPA.
     */
    public final class TransactionHistoryTask extends AsyncTask<Void, Void, TransactionBundle> {
        /**
         * The interaction manager is fetched when the task is constructed, using the current
         * NetworkConfig values.
         */
        private TspInteractionManager interactionManager = TspInteractionManager.getInstance(NetworkConfig.baseUrl, NetworkConfig.clientId);

        @Override
        public TransactionBundle doInBackground(Void... voids) {
            String randomRequestId = AppUtils.getInstance().generateRandomString(16);
            DeviceInfo deviceInfo = DeviceInfoHelper.getInstance().getDeviceInfo();
            return interactionManager.getAllTransactions(randomRequestId, deviceInfo, SecureStorage.getInstance(context).getEncryptedString("USER_VPA", ""), SecureStorage.getInstance(context).getEncryptedString("USER_WALLET_ADDRESS", ""));
        }

        /**
         * Processes backend response and updates UI based on result.
         *
         * @param result Transaction response bundle
         */
        @Override
        public void onPostExecute(TransactionBundle result) {
            AppUtils.getInstance().dismissLoader(context);
            if (result.isActive()) {
                // An active result with no transactions leaves the list and the empty-state view
                // as they were inflated.
                if (result.getTransactions().size() > 0) {
                    binding.actvSearchTransactions.setVisibility(View.VISIBLE);
                    // Appends to the existing list, which relies on onDestroyView having cleared
                    // it since the last fetch. reverseList reverses in place, so it gets a copy
                    // and transactions keeps the server order for the filters.
                    transactions.addAll(result.getTransactions());
                    transactionAdapter.setItems(AppUtils.reverseList(new ArrayList<>(transactions)));
                    transactionAdapter.notifyDataSetChanged();
                    updateEmptyState(transactions);
                }
            } else {
                // On a failed fetch the empty state is driven by whatever transactions already
                // holds.
                updateEmptyState(transactions);
                AlertDialogHelper alertDialogHelper = new AlertDialogHelper();
                alertDialogHelper.showAlert(context, context.getResources().getString(R.string.title_internal_server_error), context.getResources().getString(R.string.message_error_create_device)
                );
                AppLogger.getInstance().log("ContentValues", "Fetched Transaction History Failed - Error code : " + result.getTitle() + ".Error message : " + result.getSubtitle());
            }
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // onPostExecute always dismisses this loader first.
            AppUtils.getInstance().showLoader(context, context.getString(R.string.text_please_wait));
        }
    }
}
