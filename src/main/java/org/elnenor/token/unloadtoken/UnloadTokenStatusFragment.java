/*
 * Shows the outcome of one token-unload transaction: a status card coloured by status, the amount,
 * the bank account, the unloaded token serials and the current balance. It also offers actions to
 * unload again, share, report and refresh. newInstance packs the inputs into the arguments bundle,
 * onCreate reads them back into fields, and onViewCreated calls bindViews, which fills every view
 * from those fields. A single onClick dispatches all taps by view id. Refresh fetches the status
 * again and replaces this screen with a new instance built from the response. The sound player is
 * shared state: bindViews creates it, onStop stops it and onDestroy releases it.
 */
package org.elnenor.token.unloadtoken;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.network.model.ContactInfo;
import app.network.model.TokenDetails;
import app.network.model.TokenItem;
import app.network.model.Transaction;
import app.network.model.TransactionBundle;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import org.elnenor.token.MainActivity;
import org.elnenor.token.R;
import org.elnenor.token.common.TokenSerialAdapter;
import org.elnenor.token.dashboard.DashboardFragment;
import org.elnenor.token.loadtoken.LoadTokenParentFragment;
import org.elnenor.token.onboarding.AlertDialogHelper;
import org.elnenor.token.network.TokenNetworkManager;
import org.elnenor.token.report.ReportTransactionFragment;
import org.elnenor.token.utils.AppLogger;
import org.elnenor.token.utils.SecureStorage;
import org.elnenor.token.utils.SessionManager;
import org.elnenor.token.utils.AppUtils;
import androidx.core.content.ContextCompat;
import analytics.AnalyticsTracker;

/**
 * Implements View.OnClickListener itself, so every view registered with this as its listener is
 * routed through one onClick method that tells them apart by id.
 */
public class UnloadTokenStatusFragment extends Fragment implements View.OnClickListener {

    /**
     * Bundle keys shared by newInstance, which writes them, and onCreate, which reads them back;
     * both sides must use the same constants or the values come back null.
     */
    private static final String IS_FROM = "IS_FROM";
    private static final String KEY_FRAGMENT_TOKEN_TRANSACTION_DETAILS = "KEY_FRAGMENT_TOKEN_TRANSACTION_DETAILS";
    private static final String TRANSACTION_ERROR_CODE = "TRANSACTION_ERROR_CODE";
    private static final String KEY_FRAGMENT_TOKEN_DETAILS = "KEY_FRAGMENT_TOKEN_DETAILS";
    private static final String KEY_BANK_DETAILS = "KEY_BANK_DETAILS";

    /**
     * Stored in onAttach and used for resources, dialogs and navigation; other methods cast it to
     * AppCompatActivity and MainActivity, so the host activity has to be a MainActivity.
     */
    private Context context;
    private String fromSource, errorCode;
    private Transaction transactionDetails;
    private TokenDetails tokenDetails;
    private AppCompatTextView statusText, timeDateText, userNameText, amountText,
            walletIdText, bankNameText, bankAccountTitle, refreshText, currentBalanceText;
    private AppCompatTextView bankNameAccountText, bankUserNameText, remarkText;
    private AppCompatTextView shareText, reportText, transactionIdText, unloadAgainText;
    private AppCompatImageView statusIcon, bankLogo, dropdownIcon;
    private CardView statusCard, shareCard, reportCard;
    private LinearLayoutCompat unloadAgainLayout, remarkLayout, tokenListTitleLayout, currentBalanceLayout;
    private RecyclerView tokenList;
    private MediaPlayer player;
    private Vibrator vibrator;
    /**
     * Stays 0 unless onCreate finds a non-empty session balance to parse.
     */
    private double walletBalance = 0;
    private RelativeLayout bankDetailsLayout, shareLayout, tokenDetailsLayout;
    private TokenSerialAdapter tokenListAdapter;
    private AppCompatTextView tokenListToggleText;
    private ContactInfo bankDetails;
    private View aboveBankDivider, aboveBalanceDivider, remarkDivider;
    /**
     * Flips on each tap of the token list title or its arrow; while it is false, the next tap
     * hides the list and shows the up arrow.
     */
    private boolean listExpanded = false;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = context;
    }

    /**
     * All five values may be null; bindViews checks each before use. The three model objects go
     * into the bundle as Serializable, so their classes must implement it, and the arguments are
     * kept by the framework when the fragment is recreated.
     */
    public static UnloadTokenStatusFragment newInstance(Transaction transactionDetails, String errorCode,
                                                        TokenDetails tokenDetails, String source, ContactInfo bankDetails) {
        UnloadTokenStatusFragment fragment = new UnloadTokenStatusFragment();
        Bundle bundle = new Bundle();
        bundle.putString(IS_FROM, source);
        bundle.putSerializable(KEY_FRAGMENT_TOKEN_TRANSACTION_DETAILS, transactionDetails);
        bundle.putSerializable(KEY_FRAGMENT_TOKEN_DETAILS, tokenDetails);
        bundle.putString(TRANSACTION_ERROR_CODE, errorCode);
        bundle.putSerializable(KEY_BANK_DETAILS, bankDetails);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.getInstance().hideTitleBar(context);
        // Arguments are absent only if the fragment was built without newInstance, in which case
        // every field stays null and bindViews hides the bank, token and remark details.
        if (getArguments() != null) {
            fromSource = getArguments().getString(IS_FROM);
            errorCode = getArguments().getString(TRANSACTION_ERROR_CODE);
            bankDetails = (ContactInfo) getArguments().getSerializable(KEY_BANK_DETAILS);
            transactionDetails = (Transaction) getArguments().getSerializable(KEY_FRAGMENT_TOKEN_TRANSACTION_DETAILS);
            if (getArguments().getSerializable(KEY_FRAGMENT_TOKEN_DETAILS) != null)
                tokenDetails = (TokenDetails) getArguments().getSerializable(KEY_FRAGMENT_TOKEN_DETAILS);
        }
        // The session keeps the balance as a string; for example "250.5" parses to 250.5 here, and
        // a non-numeric string would make parseDouble throw NumberFormatException.
        if (SessionManager.getInstance().getBalance() != null && !TextUtils.isEmpty(SessionManager.getInstance().getBalance())) {
            walletBalance = Double.parseDouble(SessionManager.getInstance().getBalance());
            AppLogger.getInstance().log("walletBalance", String.valueOf(walletBalance));
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_unload_token_status, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // All view lookups and data binding run here, so they repeat whenever the view is
        // recreated, for example after returning from the back stack.
        bindViews(view);
    }

    private void bindViews(@NonNull View view) {
        AppUtils.getInstance().showBottomMenu(context);
        statusText = view.findViewById(R.id.tv_unload_token_transaction_status);
        timeDateText = view.findViewById(R.id.tv_unload_token_time_date);
        userNameText = view.findViewById(R.id.tv_unload_token_user_name);
        unloadAgainText = view.findViewById(R.id.tv_unload_again);
        // This listener and the others registered below are handled in onClick, which matches on
        // the view id.
        unloadAgainText.setOnClickListener(this);
        amountText = view.findViewById(R.id.tv_unload_token_amount);
        walletIdText = view.findViewById(R.id.tv_unload_token_wallet_id);
        bankNameAccountText = view.findViewById(R.id.tv_unload_token_bank_name_account_id);
        bankLogo = view.findViewById(R.id.iv_user_bank_logo);
        bankUserNameText = view.findViewById(R.id.tv_unload_token_bank_user_name);
        bankNameText = view.findViewById(R.id.tv_unload_token_bank_name);
        bankAccountTitle = view.findViewById(R.id.tv_unload_title_bank_account);
        aboveBankDivider = view.findViewById(R.id.view_unload_above_bank_details);
        bankDetailsLayout = view.findViewById(R.id.rv_bank_details);
        aboveBalanceDivider = view.findViewById(R.id.view_unload_above_balance);
        tokenDetailsLayout = view.findViewById(R.id.rv_token_details);
        remarkLayout = view.findViewById(R.id.ll_transaction_remark);
        remarkDivider  = view.findViewById(R.id.view_transaction_remark);
        remarkText = view.findViewById(R.id.tv_unload_token_transaction_remark);
        tokenListTitleLayout = view.findViewById(R.id.ll_token_list_title);
        shareLayout = view.findViewById(R.id.rl_share_layout);
        transactionIdText = view.findViewById(R.id.tv_unload_token_transaction_id);
        currentBalanceText = view.findViewById(R.id.tv_unload_token_current_balance);
        currentBalanceLayout = view.findViewById(R.id.ll_current_balance);
        tokenListToggleText = view.findViewById(R.id.tv_unload_status_token_list);
        tokenListToggleText.setOnClickListener(this);
        dropdownIcon = view.findViewById(R.id.iv_token_unloaded_dropdown);
        dropdownIcon.setOnClickListener(this);
        statusIcon = view.findViewById(R.id.iv_unload_token_status_icon);
        statusCard = view.findViewById(R.id.cv_unload_token_status);
        tokenList = view.findViewById(R.id.rv_unload_token_status_list);
        unloadAgainLayout = view.findViewById(R.id.ll_unload_again);
        unloadAgainLayout.setOnClickListener(this);
        shareCard = view.findViewById(R.id.cv_share);
        shareCard.setOnClickListener(this);
        reportCard = view.findViewById(R.id.cv_report);
        reportCard.setOnClickListener(this);
        shareText = view.findViewById(R.id.tv_share);
        shareText.setOnClickListener(this);
        reportText = view.findViewById(R.id.tv_report);
        reportText.setOnClickListener(this);
        refreshText = view.findViewById(R.id.tv_refresh);
        refreshText.setOnClickListener(this);
        // Either fills the bank section or hides it, its title and its divider, depending on
        // whether the bank details are complete.
        bindBankDetails(bankDetails);
        // The stored date is reformatted from the pattern yyyy-dd-MM hh:mm:ss a to dd MMMM yyyy,
        // h:mm a; when the transaction or its date is null the row keeps the text from the layout.
        if (transactionDetails != null && transactionDetails.getDateTime() != null)
            timeDateText.setText(AppUtils.getInstance().formatDateSafe(transactionDetails.getDateTime(), "yyyy-dd-MM hh:mm:ss a", "dd MMMM yyyy, h:mm a"));
        // Both values fall back to an empty string, so a missing name or wallet address shows as
        // blank text rather than failing.
        userNameText.setText(SecureStorage.getInstance(context).getString("USER_NAME", ""));
        walletIdText.setText(String.format(context.getResources().getString(R.string.text_wallet_address_next_line),
                SecureStorage.getInstance(context).getString("USER_WALLET_ADDRESS", "")));
        // A player is created each time the view is bound, after the earlier one is released. It
        // is started only in the SUCCESS branch below, stopped in onStop and released in onDestroy.
        if (player != null) {
            player.release();
        }
        player = MediaPlayer.create(context, R.raw.coin_sound);
        // Used only for the short vibration in the SUCCESS branch.
        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);

        // A non-empty error code makes the remark row visible before the status branches run.
        // PENDING hides it again, FAILED hides it only when the code is empty, and SUCCESS leaves
        // its visibility unchanged.
        if (errorCode != null && !errorCode.isEmpty()) {
            remarkLayout.setVisibility(View.VISIBLE);
        }
        // A list is passed only when it holds at least one token; otherwise null is passed, which
        // populateTokenList treats like a non-success status and hides the token section.
        populateTokenList((tokenDetails != null && tokenDetails.getTokens() != null && tokenDetails.getTokens().size() > 0)
                ? tokenDetails.getTokens() : null);

        // Status is compared ignoring case against SUCCESS, PENDING, and FAILED or FAILURE. A null
        // or other status skips all three branches and leaves the card, icon, text and amount as
        // the layout defines them.
        if (transactionDetails != null) {
            if (transactionDetails.getStatus() != null
                    && transactionDetails.getStatus().equalsIgnoreCase("SUCCESS")) {
                statusText.setText(String.format(context.getResources().getString(R.string.title_token_unloaded_status), "Successfully"));
                transactionIdText.setText(transactionDetails.getTransactionId());
                statusIcon.setImageResource(R.drawable.ic_status_success_background_white);
                // The amount is taken from the token details first and from the transaction
                // second; if neither holds a non-empty amount, the amount text is not set.
                if (tokenDetails != null && tokenDetails.getAmount() != null && !tokenDetails.getAmount().isEmpty()) {
                    amountText.setText(String.format(context.getResources().getString(R.string.text_status_e_rupee_amount_minus), "" + tokenDetails.getAmount()));
                } else if (transactionDetails != null && transactionDetails.getAmount() != null && !transactionDetails.getAmount().isEmpty()) {
                    amountText.setText(String.format(context.getResources().getString(R.string.text_status_e_rupee_amount_minus), "" + transactionDetails.getAmount()));
                }
                // SUCCESS shows the amount with the minus format string in red, while PENDING and
                // FAILED use the plain amount string in orange or light grey.
                amountText.setTextColor(ContextCompat.getColor(context, R.color.red));
                remarkText.setText(context.getResources().getString(R.string.text_erupee_redeemed_successfully));
                statusCard.setCardBackgroundColor(ContextCompat.getColor(context, R.color.green));
                // The status bar colour is set to match the card in each branch, which is why the
                // context must be an AppCompatActivity.
                AppUtils.getInstance().setStatusBarColorRes((AppCompatActivity) context, R.color.green);
                // Sound and a 100 ms vibration play only when the source is non-empty and is
                // neither history source. Reopening a past transaction therefore stays silent, and
                // so does the refreshed copy that handleTransactionResponse opens with the
                // dashboard history source.
                if (!TextUtils.isEmpty(fromSource) && !fromSource.equalsIgnoreCase("FROM_TRANSACTION_HISTORY") &&
                        !fromSource.equalsIgnoreCase("FROM_DASHBOARD_TRANSACTION_HISTORY")) {
                    if (player != null) {
                        player.start();
                    }
                    vibrator.vibrate(100);
                }

            } else if (transactionDetails.getStatus() != null
                    && transactionDetails.getStatus().equalsIgnoreCase("PENDING")) {
                // Only this branch makes the refresh action visible, letting the user re-fetch an
                // unload that is still in progress; it also hides the unload-again row and the
                // whole remark area.
                statusText.setText(String.format(context.getResources().getString(R.string.title_token_unloading_status), "In Progress"));
                transactionIdText.setText(transactionDetails.getTransactionId());
                statusIcon.setImageResource(R.drawable.ic_clock_white);
                if (tokenDetails != null && tokenDetails.getAmount() != null && !tokenDetails.getAmount().isEmpty())
                    amountText.setText(String.format(context.getResources().getString(R.string.text_transaction_amount), "" + tokenDetails.getAmount()));
                else if (transactionDetails != null && transactionDetails.getAmount() != null && !transactionDetails.getAmount().isEmpty())
                    amountText.setText(String.format(context.getResources().getString(R.string.text_transaction_amount), "" + transactionDetails.getAmount()));
                amountText.setTextColor(ContextCompat.getColor(context, R.color.orange));
                statusCard.setCardBackgroundColor(ContextCompat.getColor(context, R.color.orange));
                AppUtils.getInstance().setStatusBarColorRes((AppCompatActivity) context, R.color.orange);
                unloadAgainLayout.setVisibility(View.GONE);
                remarkLayout.setVisibility(View.GONE);
                remarkDivider.setVisibility(View.GONE);
                remarkText.setVisibility(View.GONE);
                reportCard.setVisibility(View.VISIBLE);
                refreshText.setVisibility(View.VISIBLE);
            } else if (transactionDetails.getStatus() != null && (transactionDetails.getStatus().equalsIgnoreCase("FAILED")
                    || transactionDetails.getStatus().equalsIgnoreCase("FAILURE"))) {
                // A failed unload can be reported. The remark shows the error code when one was
                // passed, and otherwise the remark text, row and divider are all hidden.
                reportCard.setVisibility(View.VISIBLE);
                statusText.setText(String.format(context.getResources().getString(R.string.title_token_unloading_status), "Failed"));
                transactionIdText.setText(transactionDetails.getTransactionId());
                statusIcon.setImageResource(R.drawable.ic_xcircle_white);
                if (tokenDetails != null && tokenDetails.getAmount() != null && !tokenDetails.getAmount().isEmpty()) {
                    amountText.setText(String.format(context.getResources().getString(R.string.text_transaction_amount), "" + tokenDetails.getAmount()));
                } else if (transactionDetails != null && transactionDetails.getAmount() != null && !transactionDetails.getAmount().isEmpty()) {
                    amountText.setText(String.format(context.getResources().getString(R.string.text_transaction_amount), "" + transactionDetails.getAmount()));
                }
                amountText.setTextColor(ContextCompat.getColor(context, R.color.light_grey));
                if (errorCode != null && !errorCode.isEmpty()) {
                    remarkText.setText(errorCode);
                } else {
                    remarkText.setVisibility(View.GONE);
                    remarkLayout.setVisibility(View.GONE);
                    remarkDivider.setVisibility(View.GONE);
                }
                statusCard.setCardBackgroundColor(ContextCompat.getColor(context, R.color.status_red));
                AppUtils.getInstance().setStatusBarColorRes((AppCompatActivity) context, R.color.status_red);
                unloadAgainLayout.setVisibility(View.GONE);
            }
        }
        // Only the two history sources are recorded as the screen of origin; any other source
        // leaves the tracker's value unchanged.
        if (!TextUtils.isEmpty(fromSource) && fromSource.equalsIgnoreCase("FROM_TRANSACTION_HISTORY")) {
            AnalyticsTracker.getInstance().setFromScreen("FROM_TRANSACTION_HISTORY");
        } else if (!TextUtils.isEmpty(fromSource) && fromSource.equalsIgnoreCase("FROM_DASHBOARD_TRANSACTION_HISTORY")) {
            AnalyticsTracker.getInstance().setFromScreen("FROM_DASHBOARD_TRANSACTION_HISTORY");
        }
        // The current balance is read from the session again rather than from walletBalance, so
        // its text is shown exactly as stored; when it is absent the balance row is hidden.
        if (SessionManager.getInstance().getBalance() != null && !SessionManager.getInstance().getBalance().isEmpty())
            currentBalanceText.setText(String.format(context.getResources().getString(R.string.text_transaction_amount), "" + SessionManager.getInstance().getBalance()));
        else
            currentBalanceLayout.setVisibility(View.GONE);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Repeated from onCreate so the title bar stays hidden when this screen comes back to the
        // foreground.
        AppUtils.getInstance().hideTitleBar(context);
        ((MainActivity) context).resetBottomNavCheckable(context);
    }

    @Override
    public void onClick(View view) {
        // A balance that parses to exactly zero, such as "0" or "0.00", opens a popup offering to
        // load tokens instead. Confirming navigates to LoadTokenParentFragment, and cancelling
        // does nothing. A missing or non-zero balance goes straight to UnloadTokenParentFragment.
        if (view.getId() == R.id.tv_unload_again) {
            if (SessionManager.getInstance().getBalance() != null &&
                    !TextUtils.isEmpty(SessionManager.getInstance().getBalance()) && Double.parseDouble(SessionManager.getInstance().getBalance()) == 0) {
                AppUtils.getInstance().showPopup(context, context.getResources().getString(R.string.text_alert),
                        String.format(context.getResources().getString(R.string.text_navigate_load), SecureStorage.getInstance(context).getString("USER_NAME", "")),
                        context.getResources().getString(R.string.button_ok), context.getResources().getString(R.string.button_cancel), false,
                        new AppUtils.DialogCallback() {
                            @Override
                            public void onCancel() {

                            }

                            @Override
                            public void onConfirm() {
                                AppUtils.getInstance().navigateToFragment(context, LoadTokenParentFragment.newInstance(),
                                        "LOAD_TOKEN_PARENT_FRAGMENT", R.id.fl_main_activity, false, true);
                            }
                        });
            } else {
                AppUtils.getInstance().navigateToFragment(context, UnloadTokenParentFragment.newInstance(),
                        "UNLOAD_LOAD_TOKEN_PARENT_FRAGMENT", R.id.fl_main_activity, false, true);
            }
        } else if (view.getId() == R.id.tv_unload_status_token_list || view.getId() == R.id.iv_token_unloaded_dropdown) {
            // The title text and the arrow share this branch, so tapping either toggles the same
            // list and flag.
            if (!listExpanded) {
                tokenList.setVisibility(View.GONE);
                dropdownIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_up_arrow));
                listExpanded = true;
            } else {
                tokenList.setVisibility(View.VISIBLE);
                dropdownIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_down_arrow));
                listExpanded = false;
            }
        } else if (view.getId() == R.id.tv_share) {
            // A failure to share is only logged, and the user sees no message.
            try {
                shareScreenshot();
            } catch (IOException e) {
                AppLogger.getInstance().logException(e);
            }
        } else if (view.getId() == R.id.tv_report) {
            // Reporting needs both a transaction id and a date; without them a generic error alert
            // is shown instead.
            if (transactionDetails == null || transactionDetails.getTransactionId() == null || transactionDetails.getTransactionId().isEmpty()
                    || transactionDetails.getDateTime() == null || transactionDetails.getDateTime().isEmpty()) {
                new AlertDialogHelper().showAlert(context, context.getResources().getString(R.string.text_alert),
                        context.getResources().getString(R.string.message_generic_error));
            } else {
                // A pending transaction cannot be disputed, so it gets its own alert. Any other
                // status opens ReportTransactionFragment with the transaction and the type
                // "UNLOAD".
                if (transactionDetails != null && transactionDetails.getStatus() != null &&
                        transactionDetails.getStatus().equalsIgnoreCase("PENDING")) {
                    new AlertDialogHelper().showAlert(context, context.getResources().getString(R.string.text_alert),
                            context.getResources().getString(R.string.dispute_message_error_pending));
                } else {
                    AppUtils.getInstance().navigateToFragment(context,
                            ReportTransactionFragment.newInstance(transactionDetails, "UNLOAD"),
                            "REPORT_TRANSACTION", R.id.fl_main_activity, true, true);
                }
            }
        } else if (view.getId() == R.id.tv_refresh) {
            // The fetch starts only when a network connection is present and a transaction id is
            // known; the response is handled asynchronously by handleTransactionResponse.
            if (AppUtils.getInstance().isNetworkConnected(context)) {
                if (transactionDetails != null && transactionDetails.getTransactionId() != null) {
                    TokenNetworkManager.getInstance().fetchTransactionStatus(context, transactionDetails.getTransactionId(), this::handleTransactionResponse);
                } else {
                    showTryAgainDialog();
                }
            } else {
                new AlertDialogHelper().showAlert(context, context.getResources().getString(R.string.title_no_internet),
                        context.getResources().getString(R.string.message_no_internet));
            }
        }
    }

    /**
     * Passes only shareLayout to shareView as the view to share, not the whole screen.
     */
    private void shareScreenshot() throws IOException {
        AppUtils.getInstance().shareView((AppCompatActivity) context, shareLayout);
    }

    /**
     * The bank name, account number and holder name must all be non-null and non-empty. If any one
     * is missing, the whole bank section, its title and the divider above it are hidden.
     */
    private void bindBankDetails(ContactInfo bankDetails) {
        if (bankDetails != null && bankDetails.getBankName() != null && !bankDetails.getBankName().isEmpty()
                && bankDetails.getAccountNumber() != null && !bankDetails.getAccountNumber().isEmpty()
                && bankDetails.getAccountHolderName() != null && !bankDetails.getAccountHolderName().isEmpty()) {
            // The shown text is the bank name, a space, and the result of maskAccountNumber given
            // 4 and the account number.
            String bankAccountNumber = bankDetails.getBankName() + " " + AppUtils.getInstance().maskAccountNumber(4, bankDetails.getAccountNumber());
            bankNameAccountText.setText(bankAccountNumber);
            bankUserNameText.setText(bankDetails.getAccountHolderName());
            // The bank logo is picked from the lower-cased bank name
            switch (bankDetails.getBankName().toLowerCase(Locale.ROOT)) {
                case "icic":
                case "icici":
                case "icici bank":
                    bankLogo.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.icon_icici_bank_enhanced));
                    break;
                case "sbi":
                case "state bank of india":
                    bankLogo.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.icon_sbi));
                    break;
                case "idfc":
                case "idfc bank":
                case "idfc first":
                case "idfc first bank":
                    bankLogo.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.icon_idfc_bank_image));
                    break;
                default:
                    bankLogo.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_bank));
                    break;
            }
        } else {
            aboveBankDivider.setVisibility(View.GONE);
            bankAccountTitle.setVisibility(View.GONE);
            bankDetailsLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Tokens are listed only for a SUCCESS transaction with a non-empty list, and a vertical
     * LinearLayoutManager is set before the adapter so the RecyclerView can lay out rows. In every
     * other case the token section, its title and the divider above the balance are hidden.
     */
    private void populateTokenList(List<TokenItem> tokenSerialResponse) {
        if (transactionDetails != null && transactionDetails.getStatus() != null
                && transactionDetails.getStatus().equalsIgnoreCase("SUCCESS")
                && tokenSerialResponse != null && tokenSerialResponse.size() > 0) {
            tokenListAdapter = new TokenSerialAdapter(context, tokenSerialResponse);
            tokenList.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
            tokenList.setAdapter(tokenListAdapter);
        } else {
            tokenDetailsLayout.setVisibility(View.GONE);
            tokenListTitleLayout.setVisibility(View.GONE);
            aboveBalanceDivider.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the player's native resources; bindViews also releases an earlier player before
        // creating a new one, so at most one is held at a time.
        if (player != null) {
            player.release();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Ends any coin sound when the screen leaves view; the player is released later in
        // onDestroy.
        if (player != null) {
            player.stop();
        }
    }

    /**
     * Uses only the first transaction in the bundle. It must come from a successful response, be
     * non-null and have the type DEBIT. Its status, time, amount and id are copied into a new
     * Transaction, and a fresh instance of this fragment is opened with the bundle's error code,
     * token and bank details. Any other response shows the try-again dialog.
     */
    private void handleTransactionResponse(TransactionBundle bundle) {
        if (bundle != null && bundle.isSuccess() && !bundle.getTransactions().isEmpty() && bundle.getTransactions().get(0) != null
                && bundle.getTransactions().get(0).getTxnType() != null
                && bundle.getTransactions().get(0).getTxnType().equalsIgnoreCase("DEBIT")) {
            Transaction transaction = new Transaction();
            transaction.setStatus(bundle.getTransactions().get(0).getTxnStatus());
            transaction.setDateTime(bundle.getTransactions().get(0).getTxnTime());
            transaction.setAmount(bundle.getTransactions().get(0).getTxnAmount());
            transaction.setTransactionId(bundle.getTransactions().get(0).getTxnId());
            // The dashboard history source keeps the refreshed screen from replaying the success
            // sound and vibration.
            AppUtils.getInstance().navigateToFragment(context, UnloadTokenStatusFragment.newInstance(transaction, bundle.getErrorCode(), bundle.getTokenDetails(), "FROM_DASHBOARD_TRANSACTION_HISTORY", bundle.getBankDetails())
                    , "UN_LOAD_TOKEN_STATUS_FRAGMENT", R.id.fl_main_activity, false, true);
        } else {
            showTryAgainDialog();
        }
    }

    private void showTryAgainDialog() {
        // The popup has no message body, only the please-try-again title. Its confirm callback
        // navigates to DashboardFragment, and its cancel callback does nothing.
        AppUtils.getInstance().showPopup(context, context.getResources().getString(R.string.message_please_try_again),
                null, context.getResources().getString(R.string.button_to_home), context.getResources().getString(R.string.button_ok),
                false, new AppUtils.DialogCallback() {
                    @Override
                    public void onCancel() {

                    }

                    @Override
                    public void onConfirm() {
                        AppUtils.getInstance().navigateToFragment(context, DashboardFragment.newInstance(), "DASHBOARD_FRAGMENT", R.id.fl_main_activity, false, true);
                    }
                });
    }
}
