/*
 * Lets the user pick a bank from a searchable list and then go on to the next screen. setupViews
 * first tries the bank list cached in AnalyticsTracker. If that list is empty, it runs
 * FetchBanksTask when the network is connected, or shows a dialog and hides the list when offline.
 * Taps in BankListAdapter fill selectedBank, selectedBankName and selectedBankCode, and onClick
 * reads these when Next is pressed. The SessionManager flag then picks the screen that follows.
 * The confirm handlers of the offline and fetch dialogs all call popFragments(hostContext, 2).
 */
package org.elnenor.token.onboarding;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatAutoCompleteTextView;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.network.model.BankListResponse;
import app.network.model.DeviceInfo;

import adapter.BankListAdapter;
import analytics.AnalyticsTracker;

import java.util.ArrayList;
import java.util.List;

import org.elnenor.token.R;
import org.elnenor.token.network.NetworkConstants;
import org.elnenor.token.network.TspInteractionManager;
import org.elnenor.token.network.model.BankDetails;
import org.elnenor.token.profile.BankAccountListFragment;
import org.elnenor.token.utils.AppUtils;
import org.elnenor.token.utils.DeviceInfoHelper;
import org.elnenor.token.utils.ScreenManager;
import org.elnenor.token.utils.SecureStorage;
import org.elnenor.token.utils.SessionManager;

/**
 * Acts as the Next button's click listener and as the offline dialog's DialogActionListener.
 */
public class BankSelectFragment extends Fragment implements
        View.OnClickListener, ScreenManager.DialogActionListener {
    /**
     * Holds the fetched banks. onPostExecute clears and refills it, then hands it to
     * AnalyticsTracker and setupList. It stays empty when the cached list is shown.
     */
    private final List<BankDetails> banks = new ArrayList<>();
    /**
     * Set in onAttach and used as the Context for every helper call. setupViews casts it to
     * AppCompatActivity, so the host must be one.
     */
    private Context hostContext;
    private AppCompatAutoCompleteTextView searchView;
    private RecyclerView bankList;
    private BankListAdapter bankAdapter;
    private AppCompatButton nextButton;
    private boolean fromProfile;
    private AppCompatTextView selectBankLabel;
    private AppCompatTextView noDataLabel;
    private AppCompatImageView statusIcon;
    private AppCompatTextView bankNameView;
    /**
     * An empty string means no bank is chosen. onClick tests only this field to decide whether
     * Next may proceed.
     */
    private String selectedBankName = "";
    /**
     * Passed to WalletProfileFragment. It is cleared together with the name in onBankCleared.
     */
    private String selectedBankCode = "";
    /**
     * Read in onViewCreated before setupViews runs, so it is already set when FetchBanksTask is
     * built with it.
     */
    private DeviceInfo deviceInfo;

    /**
     * The whole selected entry, passed to BankAccountListFragment. It is null after onBankCleared.
     */
    private BankDetails selectedBank;

    public BankSelectFragment() {
    }

    /**
     * Focus listener installed in onResume. Losing focus empties the search box, and that text
     * change passes through the TextWatcher, which re-runs the adapter filter with an empty query.
     */
    private void onSearchFocusChanged(View view, boolean hasFocus) {
        if (!hasFocus) {
            searchView.setText(null);
        }

    }

    /**
     * The flag travels in the arguments Bundle, so onCreate can read it back, also when the
     * fragment is recreated.
     */
    public static BankSelectFragment newInstance(boolean fromProfile) {
        Bundle args = new Bundle();
        BankSelectFragment fragment = new BankSelectFragment();
        args.putBoolean("KEY_FRAGMENT_IS_FROM_PROFILE", fromProfile);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Builds a new adapter and a vertical layout manager on each call and attaches both to
     * bankList, so bankList must already be bound by setupViews. The item listener keeps the three
     * selection fields in step: a pick fills all three, and a clear empties all three.
     */
    private void setupList(List<BankDetails> banks) {
        final LinearLayoutManager layoutManager = new LinearLayoutManager(hostContext, RecyclerView.VERTICAL, false);
        bankAdapter = new BankListAdapter(hostContext);
        bankAdapter.setItems(banks);
        bankAdapter.setItemListener(new BankListAdapter.BankItemListener() {
            @Override
            public void onBankSelected(BankDetails bank) {
                selectedBank = bank;
                selectedBankName = bank.getBankName();
                selectedBankCode = bank.getBankCode();
                // Tells ScreenManager about the new choice through the host context.
                ScreenManager.getInstance().notifyBankChanged(hostContext);
            }

            @Override
            public void onBankCleared() {
                selectedBank = null;
                selectedBankName = "";
                selectedBankCode = "";

            }
        });
        bankList.setLayoutManager(layoutManager);
        bankList.setAdapter(bankAdapter);
        bankAdapter.notifyDataSetChanged();
    }

    /**
     * Binds the views and decides where the list comes from. There are three outcomes: a cached
     * list that is non-null with at least one item is shown at once; otherwise a connected device
     * runs FetchBanksTask; otherwise an offline dialog appears. For example, a cached list of size
     * 0 goes to the network check, the same as a null one.
     */
    private void setupViews(View view) {
        AppUtils.getInstance().setTitleBar(hostContext,
                getString(R.string.title_select_your_bank));
        // Needs the host to be an AppCompatActivity; otherwise this cast throws
        // ClassCastException.
        AppUtils.getInstance().setStatusBarColorRes((AppCompatActivity) hostContext,
                R.color.primary_color);

        AppUtils.getInstance().hideBottomMenu(hostContext);
        AppUtils.getInstance().setStatusBarColorRes((AppCompatActivity) hostContext,
                R.color.primary_color);

        selectBankLabel = view.findViewById(R.id.tv_select_bank_label);
        searchView = view.findViewById(R.id.tv_search_bank);
        searchView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // not implemented
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Each text change passes the whole current text to the adapter's filter.
                // bankAdapter is assigned only in setupList, so this relies on setupList having
                // run first.
                bankAdapter.getFilter().filter(charSequence.toString());
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // not implemented
            }
        });
        bankList = view.findViewById(R.id.rvBankList);
        nextButton = view.findViewById(R.id.btn_wallet_bank_select_next);
        noDataLabel = view.findViewById(R.id.tv_select_bank_no_data_found);
        nextButton.setOnClickListener(this);
        statusIcon = view.findViewById(R.id.iv_select_bank_status);
        bankNameView = view.findViewById(R.id.tv_bank_name);

        if (AnalyticsTracker.getInstance() != null && AnalyticsTracker.getInstance().getBanks() != null
                && AnalyticsTracker.getInstance().getBanks().size() > 0) {
            // The cached list goes straight to the adapter, so the banks field stays empty on this
            // path.
            setupList(AnalyticsTracker.getInstance().getBanks());
            selectBankLabel.setVisibility(View.VISIBLE);
            nextButton.setVisibility(View.VISIBLE);
            searchView.setVisibility(View.VISIBLE);
        } else
            // fetch banks
            if (AppUtils.getInstance().isNetworkConnected(hostContext)) {
                // The request runs on an AsyncTask, and the list UI is updated only in
                // onPostExecute.
                new FetchBanksTask(deviceInfo).execute();
            } else {
                AlertDialogHelper dialogHelper = new AlertDialogHelper();
                // This fragment is the dialog's listener, so confirming runs this class's
                // onConfirm.
                dialogHelper.showActionDialog(hostContext,
                        getString(R.string.title_no_internet),
                        getString(R.string.message_no_internet),
                        BankSelectFragment.this);
                // Shows the no-data label and hides Next, the label, the list and the search box,
                // so no bank can be chosen offline.
                noDataLabel.setVisibility(View.VISIBLE);
                nextButton.setVisibility(View.GONE);

                selectBankLabel.setVisibility(View.GONE);
                bankList.setVisibility(View.GONE);
                searchView.setVisibility(View.GONE);
            }

        // Runs on every path above. Only the status icon depends on the profile flag.
        if (fromProfile) {
            statusIcon.setVisibility(View.GONE);
        }
    }

    @Override
    public void onConfirm() {
        // Confirm handler for the offline dialog. It uses the same popFragments count of 2 as the
        // fetch dialogs.
        AppUtils.getInstance().popFragments(hostContext, 2);
    }

    @Override
    public void onCancel() {
        // Not implemented
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // onAttach runs before onCreate and onViewCreated, so hostContext is set by the time
        // setupViews uses it.
        this.hostContext = context;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btn_wallet_bank_select_next) {
            // An empty name shows an alert instead of moving on. The name is empty when nothing
            // was picked, after a clear, or after the reset in onResume.
            if (selectedBankName.isEmpty()) {
                final AlertDialogHelper dialogHelper = new AlertDialogHelper();
                dialogHelper.showAlert(hostContext, hostContext.getResources().getString(R.string.error_no_bank_selected),
                        hostContext.getResources().getString(R.string.error_please_select_bank));
            } else {
                // The SessionManager flag picks the next screen. The bank account list gets the
                // name and the full BankDetails; the wallet profile gets the name, the code and
                // fromProfile.
                if (SessionManager.getInstance().isEnabled()) {
                    AppUtils.getInstance().navigateToFragment(hostContext,
                            BankAccountListFragment.newInstance(selectedBankName, selectedBank),
                            "BANK_LIST",
                            R.id.fl_main_activity, true, true);
                } else {
                    AppUtils.getInstance().navigateToFragment(hostContext,
                            WalletProfileFragment.newInstance(selectedBankName, selectedBankCode, fromProfile),
                            "WALLET_PROFILE_FRAGMENT",
                            R.id.fl_main_activity, true, true);
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, fromProfile keeps its default of false. getBoolean also returns false
        // when the key is missing.
        if (getArguments() != null) {
            fromProfile = getArguments().getBoolean("KEY_FRAGMENT_IS_FROM_PROFILE");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_wallet_select_bank, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only the name is reset here. On returning to this screen, Next asks for a fresh pick
        // even though selectedBank and selectedBankCode still hold the earlier values.
        selectedBankName = "";
        // Focus is cleared before the listener is attached, so on the first resume this does not
        // run onSearchFocusChanged. On later resumes the listener is already set, so losing focus
        // here empties the search text.
        searchView.clearFocus();
        searchView.setOnFocusChangeListener(this::onSearchFocusChanged);
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // get device info
        deviceInfo = DeviceInfoHelper.getInstance().getDeviceInfo();
        // Device info must be read before this call, because setupViews may build FetchBanksTask
        // with it.
        setupViews(view);
    }
    /**
     * Worker thread to fetch banks.
     */
    public final class FetchBanksTask extends AsyncTask<Void, Void, BankListResponse>
            implements AppUtils.DialogCallback {
        /**
         * Inner, non-static task. Besides this copy of the device info, it reads the fragment's
         * hostContext, the banks list and the views directly.
         */
        private DeviceInfo deviceInfo;
        /**
         * Obtained in onPreExecute on the UI thread and then used in doInBackground.
         */
        private TspInteractionManager bankManager;

        public FetchBanksTask(DeviceInfo deviceInfo) {
            this.deviceInfo = deviceInfo;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // The loader is shown before the request, and onPostExecute dismisses it first on
            // every outcome.
            AppUtils.getInstance().showLoader(hostContext, hostContext.getResources().getString(R.string.text_please_wait));
            bankManager = TspInteractionManager.getInstance(NetworkConstants.deviceId,
                    NetworkConstants.emptyValue);
        }

        @Override
        public BankListResponse doInBackground(Void... voids) {
            // Each request gets a new random 16-character session id.
            String sessionId = AppUtils.getInstance().generateRandomString(16);
            // Runs off the UI thread. The phone number is read from SecureStorage, with an
            // empty-string default when none is stored.
            return bankManager.getBankList(sessionId, deviceInfo,
                    SecureStorage.getInstance(hostContext).getEncryptedString("PHONE_NUMBER", ""));
        }

        @Override
        public void onPostExecute(BankListResponse bankResponse) {
            AppUtils.getInstance().dismissLoader(hostContext);
            // There are four outcomes. Success with items fills the list and returns. Success with
            // a null list shows a popup and returns. Success with an empty list, and every error,
            // fall through to the hide block at the end.
            if (bankResponse.isSuccess()) {
                if (bankResponse.getBanks() != null) {
                    // Cleared before refilling, so a repeated fetch does not append duplicates.
                    banks.clear();
                    if (bankResponse.getBanks().size() != 0) {
                        banks.addAll(bankResponse.getBanks());
                        noDataLabel.setVisibility(View.GONE);
                        nextButton.setVisibility(View.VISIBLE);

                        selectBankLabel.setVisibility(View.VISIBLE);
                        bankList.setVisibility(View.VISIBLE);
                        searchView.setVisibility(View.VISIBLE);

                        // store bank list in analytics
                        AnalyticsTracker.getInstance().setBanks(banks);
                        // The list is given to AnalyticsTracker, which setupViews reads first on a
                        // later visit. setupList then builds a new adapter over banks.
                        setupList(banks);
                        bankAdapter.notifyDataSetChanged();
                        return;
                    }
                } else {
                    // This task is the popup's callback, so its own onConfirm handles the OK.
                    AppUtils.getInstance().showPopup(hostContext,
                            hostContext.getResources().getString(R.string.title_fetch_bank_failed),
                            hostContext.getResources().getString(R.string.message_no_bank_alert),
                            hostContext.getResources().getString(R.string.button_ok), null,
                            false, this);
                    // Returning here skips the hide block at the end, so the views keep whatever
                    // visibility they already had.
                    return;
                }
            } else {
                // Only this code is compared case-sensitively; the others ignore case. For
                // example, "errcrtdvic" matches the second branch, but "errinterserver" matches
                // none and reaches the final else. That branch shows the server-error title with
                // the create-device message.
                if (bankResponse.getErrorCode().equals("ERRINTERSERVER")) {
                    final AlertDialogHelper dialogHelper = new AlertDialogHelper();
                    dialogHelper.showActionDialog(hostContext,
                            hostContext.getResources().getString(R.string.title_internal_server_error),
                            hostContext.getResources().getString(R.string.message_internal_server_error),
                            new ScreenManager.DialogActionListener() {
                                @Override
                                public void onConfirm() {
                                    AppUtils.getInstance().popFragments(hostContext, 2);
                                }

                                @Override
                                public void onCancel() {

                                }
                            });

                } else if (bankResponse.getErrorCode().equalsIgnoreCase("ERRCRTDVIC")) {
                    final AlertDialogHelper dialogHelper = new AlertDialogHelper();
                    dialogHelper.showActionDialog(hostContext,
                            hostContext.getResources().getString(R.string.title_fetch_bank_failed),
                            hostContext.getResources().getString(R.string.message_error_create_device),
                            new ScreenManager.DialogActionListener() {
                                @Override
                                public void onConfirm() {
                                    AppUtils.getInstance().popFragments(hostContext, 2);
                                }

                                @Override
                                public void onCancel() {

                                }
                            });
                } else if (bankResponse.getErrorCode().equalsIgnoreCase("ERRNOBANK")) {
                    final AlertDialogHelper dialogHelper = new AlertDialogHelper();
                    dialogHelper.showActionDialog(hostContext,
                            hostContext.getResources().getString(R.string.title_fetch_bank_failed),
                            hostContext.getResources().getString(R.string.message_no_bank_alert),
                            new ScreenManager.DialogActionListener() {
                                @Override
                                public void onConfirm() {
                                    AppUtils.getInstance().popFragments(hostContext, 2);
                                }

                                @Override
                                public void onCancel() {

                                }
                            });
                } else {
                    final AlertDialogHelper dialogHelper = new AlertDialogHelper();
                    dialogHelper.showActionDialog(hostContext,
                            hostContext.getResources().getString(R.string.title_internal_server_error),
                            hostContext.getResources().getString(R.string.message_error_create_device),
                            new ScreenManager.DialogActionListener() {
                                @Override
                                public void onConfirm() {
                                    AppUtils.getInstance().popFragments(hostContext, 2);
                                }

                                @Override
                                public void onCancel() {

                                }
                            });
                }
            }

            // Reached for a successful empty list and for every error code. It hides the selection
            // UI and shows the no-data label, as the offline path does.
            noDataLabel.setVisibility(View.VISIBLE);
            nextButton.setVisibility(View.GONE);

            selectBankLabel.setVisibility(View.GONE);
            bankList.setVisibility(View.GONE);
            searchView.setVisibility(View.GONE);

        }

        @Override
        public void onConfirm() {
            // Handler for the null-list popup. It calls popFragments with a count of 2, like the
            // other dialogs.
            AppUtils.getInstance().popFragments(hostContext, 2);
        }

        @Override
        public void onCancel() {
            // not implemented
        }
    }


}
