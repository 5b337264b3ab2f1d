/*
 * Shows the outcome of a token load transaction and lets the user act on it. newInstance packs a
 * transaction, an error message, token details, a source tag and contact details into fragment
 * arguments; onCreate reads them into fields, and onViewCreated then calls bindViews, which finds
 * the views, fills the bank, date, user, token list and balance rows, and styles the screen for a
 * SUCCESS, PENDING or FAILED/FAILURE status. The source tag decides whether the coin sound and
 * vibration play and whether a wallet sync runs, whose callback redraws the balance. Tapping
 * refresh fetches the transaction again by id and, for a credit, replaces this screen with a new
 * instance built from the response. onAttach must run before anything else, since every method
 * reads the context it stores.
 */
package org.elnenor.token.loadtoken;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.activity.result.ActivityResultLauncher;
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

import java.util.List;
import java.util.Locale;

import analytics.AnalyticsTracker;
import androidx.core.content.ContextCompat;

import org.elnenor.token.MainActivity;
import org.elnenor.token.R;
import org.elnenor.token.common.TokenSerialAdapter;
import org.elnenor.token.dashboard.DashboardFragment;
import org.elnenor.token.network.TokenNetworkManager;
import org.elnenor.token.onboarding.AlertDialogHelper;
import org.elnenor.token.report.ReportTransactionFragment;
import org.elnenor.token.utils.AppLogger;
import org.elnenor.token.utils.AppUtils;
import org.elnenor.token.utils.CLUtilities;
import org.elnenor.token.utils.SecureStorage;
import org.elnenor.token.utils.SessionManager;

/**
 * Registered in bindViews as the click listener for several views; onClick dispatches on the view
 * id, so a new clickable view needs both a setOnClickListener call and a matching branch in
 * onClick.
 */
public class LoadTokenStatusFragment extends Fragment implements View.OnClickListener {

    /**
     * Set in onAttach and used by every method for resources, singletons and navigation; it is
     * also cast to AppCompatActivity and MainActivity, so a host of another type makes those casts
     * throw ClassCastException.
     */
    private Context context;

    private AppCompatTextView statusText, dateTimeText, userNameText, amountText, walletIdText, bankNameAccountText, bankUserNameText, bankAccountTitle,
            remarkText, transactionIdText, currentBalanceText, currentBalanceTitle, reportText, tokenListText, refreshText, shareText;
    private AppCompatImageView bankLogo, dropdownIcon, statusIcon;
    /**
     * The three model fields are filled from the arguments in onCreate and may each be null;
     * bindViews and setupBankDetails test for null before reading them.
     */
    private ContactInfo bankDetails;
    private Transaction transactionDetails;
    private TokenDetails tokenDetails;
    private RelativeLayout bankDetailsLayout, remarkLayout, titleLayout, shareLayout;
    private CardView statusCard, reportCard, shareCard;
    private LinearLayoutCompat loadAgainLayout, tokenListDropdownLayout;
    /**
     * Created again on each bindViews call, started only in the SUCCESS branch, stopped in onStop
     * and released in onDestroy.
     */
    private MediaPlayer coinSoundPlayer;
    private Vibrator vibrator;
    private TokenSerialAdapter tokenAdapter;
    private RecyclerView tokenRecyclerView;
    /**
     * Flips on every tap of the token list title or arrow; while false the next tap hides the
     * list, while true it shows it again.
     */
    private boolean tokenListExpanded = false;
    /**
     * source holds the IS_FROM argument and is compared, ignoring case, with the two history tags;
     * errorMessage is shown as the remark only for a failed transaction.
     */
    private String source, errorMessage;
    public ActivityResultLauncher<Intent> resultLauncher;
    private View aboveBalanceView, aboveBankDetailsView, currentBalanceLine, remarkDivider;

    /**
     * Hides the balance divider, title and value together so none of the three is left showing
     * without the others.
     */
    private void hideBalanceViews() {
        currentBalanceLine.setVisibility(View.GONE);
        currentBalanceTitle.setVisibility(View.GONE);
        currentBalanceText.setVisibility(View.GONE);
    }

    /**
     * Runs once per view creation, after onCreate has filled the fields. The order matters:
     * setupBankDetails and setupTokenList use views found above them, and the status styling later
     * overrides visibilities they set, such as aboveBalanceView, which the SUCCESS branch shows
     * again even when setupTokenList hid it.
     */
    private void bindViews(@NonNull View view) {
        AppUtils.getInstance().showBottomMenu(context);

        // Resets the amount held by the analytics tracker to zero whenever the status view is
        // built.
        AnalyticsTracker.getInstance().setAmount(Double.parseDouble("0.00"));

        statusText = view.findViewById(R.id.tv_load_token_transaction_status);
        dateTimeText = view.findViewById(R.id.tv_load_token_time_date);
        userNameText = view.findViewById(R.id.tv_load_token_user_name);
        amountText = view.findViewById(R.id.tv_load_token_amount);
        walletIdText = view.findViewById(R.id.tv_load_token_wallet_id);
        bankNameAccountText = view.findViewById(R.id.tv_load_token_bank_name_account_id);
        bankLogo = view.findViewById(R.id.iv_user_bank_logo);
        bankUserNameText = view.findViewById(R.id.tv_load_token_bank_user_name);
        bankAccountTitle = view.findViewById(R.id.tv_load_title_bank_account);
        bankDetailsLayout = view.findViewById(R.id.rl_load_bank_details);
        aboveBankDetailsView = view.findViewById(R.id.view_load_above_bank_details);
        aboveBalanceView = view.findViewById(R.id.view_load_above_balance);
        titleLayout = view.findViewById(R.id.rv_load_token_title);
        tokenListDropdownLayout = view.findViewById(R.id.ll_token_list_dropdown);

        refreshText = view.findViewById(R.id.tv_refresh);
        refreshText.setOnClickListener(this);

        remarkLayout = view.findViewById(R.id.rv_transaction_remark);
        remarkDivider = view.findViewById(R.id.view_transaction_remark);
        remarkText = view.findViewById(R.id.tv_transaction_remark);
        transactionIdText = view.findViewById(R.id.tv_load_token_transaction_id);
        currentBalanceText = view.findViewById(R.id.tv_load_token_current_balance);
        currentBalanceTitle = view.findViewById(R.id.tv_title_current_balance);
        currentBalanceLine = view.findViewById(R.id.view_line_above_current_balance);

        statusIcon = view.findViewById(R.id.iv_load_token_status_icon);
        statusCard = view.findViewById(R.id.cv_load_token_status);
        shareLayout = view.findViewById(R.id.rl_share_layout);

        // The title text and the arrow icon share one branch in onClick, so tapping either toggles
        // the list.
        tokenListText = view.findViewById(R.id.tv_load_status_token_list);
        tokenListText.setOnClickListener(this);
        dropdownIcon = view.findViewById(R.id.iv_token_loaded_dropdown);
        dropdownIcon.setOnClickListener(this);

        shareCard = view.findViewById(R.id.cv_share);
        shareCard.setOnClickListener(this);

        reportCard = view.findViewById(R.id.cv_report);
        reportCard.setOnClickListener(this);

        shareText = view.findViewById(R.id.tv_share);
        shareText.setOnClickListener(this);

        reportText = view.findViewById(R.id.tv_report);
        reportText.setOnClickListener(this);

        loadAgainLayout = view.findViewById(R.id.ll_load_again);
        loadAgainLayout.setOnClickListener(this);

        tokenRecyclerView = view.findViewById(R.id.rv_load_token_status_list);

        // Called only after every bank-related view is found, because it may hide the title,
        // divider and details layout.
        setupBankDetails(bankDetails);

        // Skipped when the time is null or empty, leaving the date view with its layout text.
        if (transactionDetails != null && transactionDetails.getTxnTime() != null && !transactionDetails.getTxnTime().isEmpty()) {
            String dateTimeFormat = AppUtils.getInstance().formatDateSafe(
                    transactionDetails.getTxnTime(),
                    "yyyy-dd-MM hh:mm:ss a",
                    "dd MMMM yyyy, h:mm a"
            );

            dateTimeText.setText(dateTimeFormat);
        }

        // Name and wallet address are read from SecureStorage with an empty default, so a missing
        // entry yields that default instead of null.
        userNameText.setText(SecureStorage.getInstance(context).getEncryptedString("USER_NAME", ""));
        walletIdText.setText(String.format(context.getResources().getString(R.string.text_wallet_address_next_line),
                SecureStorage.getInstance(context).getEncryptedString("USER_WALLET_ADDRESS", "")));

        // MediaPlayer.create can return null if the sound cannot be prepared. The SUCCESS branch,
        // onStop and onDestroy check for null before using it. A player of an earlier view is
        // released first.
        if (coinSoundPlayer != null) {
            coinSoundPlayer.release();
        }
        coinSoundPlayer = MediaPlayer.create(context, R.raw.coin_sound);
        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        // A null or empty token list is passed on as null, so setupTokenList handles one case for
        // nothing to show.
        List<TokenItem> tokenItemList = (tokenDetails != null && tokenDetails.getTokens() != null &&
                tokenDetails.getTokens().size() > 0) ? tokenDetails.getTokens() : null;
        setupTokenList(tokenItemList);

        // With no transaction, the status card, amount and remark keep their layout defaults; only
        // the bank, token and balance rows are filled.
        if (transactionDetails != null) {
            // Status matching ignores case; a status outside SUCCESS, PENDING, FAILED and FAILURE
            // matches none of the branches and leaves the header as laid out.
            if (transactionDetails.getTxnStatus() != null && !transactionDetails.getTxnStatus().isEmpty() &&
                    transactionDetails.getTxnStatus().equalsIgnoreCase("SUCCESS")) {
                statusText.setText(String.format(
                        context.getResources().getString(R.string.title_token_loading_status),
                        context.getResources().getString(R.string.text_successfully)
                ));

                if (transactionDetails.getTxnId() != null && !transactionDetails.getTxnId().isEmpty()) {
                    transactionIdText.setText(transactionDetails.getTxnId());
                }

                // The token details amount takes precedence over the transaction amount: with a
                // token amount of "100" and a transaction amount of "99", "100" is shown. Only
                // this SUCCESS fallback formats with text_status_e_rupee_amount; the other
                // branches use text_transaction_amount for both sources.
                if (tokenDetails != null && tokenDetails.getAmount() != null && !tokenDetails.getAmount().isEmpty()) {
                    amountText.setText(String.format(context.getResources().getString(R.string.text_transaction_amount),
                            "" + tokenDetails.getAmount()));
                } else if (transactionDetails != null && transactionDetails.getTxnAmount() != null && !transactionDetails.getTxnAmount().isEmpty()) {
                    amountText.setText(String.format(context.getResources().getString(R.string.text_status_e_rupee_amount),
                            "" + transactionDetails.getTxnAmount()));
                }

                amountText.setTextColor(ContextCompat.getColor(context, R.color.green));
                // The remark row shows a fixed success message, not the error message argument.
                remarkDivider.setVisibility(View.VISIBLE);
                remarkLayout.setVisibility(View.VISIBLE);
                remarkText.setText(context.getResources().getString(R.string.text_erupee_loaded_successfully));

                aboveBalanceView.setVisibility(View.VISIBLE);
                statusIcon.setImageResource(R.drawable.ic_status_success_background_white);
                statusCard.setCardBackgroundColor(ContextCompat.getColor(context, R.color.green));
                AppUtils.getInstance().setStatusBarColorRes((AppCompatActivity) context, R.color.green);

                // Sound and vibration only for a fresh load, not when opened from a history list
                if (!TextUtils.isEmpty(source)) {
                    // Sits inside the non-empty test, so a null or empty source also skips sound
                    // and vibration, as either history tag does.
                    if (!source.equalsIgnoreCase("FROM_TRANSACTION_HISTORY") &&
                            !source.equalsIgnoreCase("FROM_DASHBOARD_TRANSACTION_HISTORY")) {
                        if (coinSoundPlayer != null) {
                            coinSoundPlayer.start();
                        }
                        // Vibrates for 100 milliseconds alongside the coin sound.
                        vibrator.vibrate(100);
                    }
                }

            } else if (transactionDetails.getTxnStatus() != null && !transactionDetails.getTxnStatus().isEmpty() &&
                    transactionDetails.getTxnStatus().equalsIgnoreCase("PENDING")) {
                // The pending screen reuses the failure title format with the pending word, uses
                // orange styling, hides the remark and load-again rows, and shows report and
                // refresh so the user can query the status again.
                statusText.setText(String.format(
                        context.getResources().getString(R.string.title_token_loading_status_failure),
                        context.getResources().getString(R.string.text_pending)
                ));

                if (transactionDetails.getTxnId() != null && !transactionDetails.getTxnId().isEmpty()) {
                    transactionIdText.setText(transactionDetails.getTxnId());
                }

                if (tokenDetails != null && tokenDetails.getAmount() != null && !tokenDetails.getAmount().isEmpty()) {
                    amountText.setText(String.format(context.getResources().getString(R.string.text_transaction_amount),
                            "" + tokenDetails.getAmount()));
                } else if (transactionDetails != null && transactionDetails.getTxnAmount() != null && !transactionDetails.getTxnAmount().isEmpty()) {
                    amountText.setText(String.format(context.getResources().getString(R.string.text_transaction_amount),
                            "" + transactionDetails.getTxnAmount()));
                }

                amountText.setTextColor(ContextCompat.getColor(context, R.color.orange));
                // Replaces the token list title with the tokens_selected label for a pending load.
                tokenListText.setText(context.getResources().getString(R.string.tokens_selected));

                remarkLayout.setVisibility(View.GONE);
                remarkDivider.setVisibility(View.GONE);
                remarkText.setVisibility(View.GONE);

                statusIcon.setImageResource(R.drawable.ic_clock_white);
                statusCard.setCardBackgroundColor(ContextCompat.getColor(context, R.color.orange));
                AppUtils.getInstance().setStatusBarColorRes((AppCompatActivity) context, R.color.orange);

                loadAgainLayout.setVisibility(View.GONE);
                reportCard.setVisibility(View.VISIBLE);
                // Refresh is made visible only in this branch; its handler in onClick queries the
                // status again by transaction id.
                refreshText.setVisibility(View.VISIBLE);

            } else if (transactionDetails.getTxnStatus() != null && !transactionDetails.getTxnStatus().isEmpty() &&
                    (transactionDetails.getTxnStatus().equalsIgnoreCase("FAILED") ||
                    transactionDetails.getTxnStatus().equalsIgnoreCase("FAILURE"))) {
                // A failed load shows the report card but leaves the refresh control as laid out.
                reportCard.setVisibility(View.VISIBLE);
                statusText.setText(String.format(
                        context.getResources().getString(R.string.title_token_loading_status_failure),
                        context.getResources().getString(R.string.text_failed)
                ));

                transactionIdText.setText(transactionDetails.getTxnId());

                if (tokenDetails != null && tokenDetails.getAmount() != null && !tokenDetails.getAmount().isEmpty()) {
                    amountText.setText(String.format(context.getResources().getString(R.string.text_transaction_amount),
                            "" + tokenDetails.getAmount()));
                } else if (transactionDetails != null && transactionDetails.getTxnAmount() != null && !transactionDetails.getTxnAmount().isEmpty()) {
                    amountText.setText(String.format(context.getResources().getString(R.string.text_transaction_amount),
                            "" + transactionDetails.getTxnAmount()));
                }

                amountText.setTextColor(ContextCompat.getColor(context, R.color.light_grey));
                // A disabled view fires no click, so tapping the token list title does nothing for
                // a failed load.
                tokenListText.setEnabled(false);
                tokenListText.setText(context.getResources().getString(R.string.tokens_selected));
                statusIcon.setImageResource(R.drawable.ic_xcircle_white);
                statusCard.setCardBackgroundColor(ContextCompat.getColor(context, R.color.status_red));
                AppUtils.getInstance().setStatusBarColorRes((AppCompatActivity) context, R.color.status_red);
                loadAgainLayout.setVisibility(View.GONE);

                // The error message argument becomes the remark when present; otherwise the remark
                // text, its row and its divider are all hidden.
                if (errorMessage != null && !errorMessage.isEmpty()) {
                    remarkDivider.setVisibility(View.VISIBLE);
                    remarkLayout.setVisibility(View.VISIBLE);
                    remarkText.setText(errorMessage);
                } else {
                    remarkText.setVisibility(View.GONE);
                    remarkLayout.setVisibility(View.GONE);
                    remarkDivider.setVisibility(View.GONE);
                }
            }
        }

        // The sync runs for any non-empty source except FROM_TRANSACTION_HISTORY, so
        // FROM_DASHBOARD_TRANSACTION_HISTORY still syncs; a null or empty source goes to the else
        // branch and is recorded in analytics as FROM_TRANSACTION_HISTORY.
        if (!TextUtils.isEmpty(source) && !source.equalsIgnoreCase("FROM_TRANSACTION_HISTORY")) {
            // The updateBalance call below shows the cached balance at once, and onLoadRefreshed
            // redraws it when syncWallet reports back.
            CLUtilities.getInstance().syncWallet(context, this::onLoadRefreshed);
        } else {
            AnalyticsTracker.getInstance().setFromScreen("FROM_TRANSACTION_HISTORY");
        }

        updateBalance();
    }

    /**
     * The Boolean result is ignored; the balance is redrawn whatever the sync reported.
     */
    private void onLoadRefreshed(Boolean aBoolean) {
        updateBalance();
    }

    /**
     * Accepts only a successful bundle whose first transaction has type CREDIT; anything else,
     * including a null bundle, an empty list or a null type, shows the retry dialog. The first
     * transaction's fields are copied into a new Transaction, with the payment mode stored as its
     * code and the UPI reference as its note, which setupBankDetails reads to fill the UPI row.
     */
    private void onStatusResponse(@Nullable TransactionBundle bundle) {
        if (bundle != null && bundle.isSuccess() && !bundle.getTransactions().isEmpty() && bundle.getTransactions().get(0) != null && bundle.getTransactions().get(0).getTxnType() != null &&
                bundle.getTransactions().get(0).getTxnType().equalsIgnoreCase("CREDIT")) {

            Transaction transaction = new Transaction();
            transaction.setTxnStatus(bundle.getTransactions().get(0).getTxnStatus());
            transaction.setTxnTime(bundle.getTransactions().get(0).getTxnTime());
            transaction.setTxnAmount(bundle.getTransactions().get(0).getTxnAmount());
            transaction.setTxnId(bundle.getTransactions().get(0).getTxnId());

            // Code and note are set only when present; left null, they make setupBankDetails skip
            // its UPI branches.
            if (bundle.getTransactions().get(0).getPaymentMode() != null) {
                transaction.setTxnCode(bundle.getTransactions().get(0).getPaymentMode());
            }

            if (bundle.getTransactions().get(0).getUpiRefId() != null) {
                transaction.setTxnNote(bundle.getTransactions().get(0).getUpiRefId());
            }

            // Replaces this screen with a new instance tagged FROM_DASHBOARD_TRANSACTION_HISTORY,
            // so the new view plays no sound or vibration but still runs the wallet sync.
            AppUtils.getInstance().navigateToFragment(context, newInstance(transaction, bundle.getErrorMessage(),
                    bundle.getTokenDetails(), "FROM_DASHBOARD_TRANSACTION_HISTORY", bundle.getBankDetails()), "LOAD_TOKEN_STATUS_FRAGMENT", R.id.fl_main_activity, false, true);
        } else {
            showRetryDialog();
        }
    }

    /**
     * Builds a vertical list with a new adapter, replacing any earlier one; with null or empty
     * input it hides the dropdown row, the list and the divider above the balance instead.
     */
    private void setupTokenList(@Nullable List<TokenItem> tokenItemList) {
        if (tokenItemList != null && tokenItemList.size() > 0) {
            tokenAdapter = new TokenSerialAdapter(context, tokenItemList);
            tokenRecyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
            tokenRecyclerView.setAdapter(tokenAdapter);
        } else {
            tokenListDropdownLayout.setVisibility(View.GONE);
            tokenRecyclerView.setVisibility(View.GONE);
            aboveBalanceView.setVisibility(View.GONE);
        }
    }

    /**
     * Writes the keys that onCreate reads back; the three model objects go in through
     * putSerializable, and any of the five values may be null.
     */
    @NonNull
    public static LoadTokenStatusFragment newInstance(Transaction transaction, String transactionErrorMessage, TokenDetails tokenDetails,
                                                      String isFrom, ContactInfo contactInfo) {
        LoadTokenStatusFragment fragment = new LoadTokenStatusFragment();
        Bundle args = new Bundle();

        args.putString("IS_FROM", isFrom);
        args.putSerializable("KEY_FRAGMENT_TOKEN_TRANSACTION_DETAILS", transaction);
        args.putSerializable("KEY_FRAGMENT_TOKEN_DETAILS", tokenDetails);
        args.putString("TRANSACTION_ERROR_MESSAGE", transactionErrorMessage);
        args.putSerializable("KEY_BANK_DETAILS", contactInfo);

        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Shares a screenshot of shareLayout only, not the whole screen; any exception is logged and
     * otherwise ignored.
     */
    private void shareScreen() {
        try {
            AppUtils.getInstance().shareViewScreenshot((AppCompatActivity) context, shareLayout);
        } catch (Exception e) {
            AppLogger.getInstance().log(e);
        }
    }

    /**
     * The balance rows show only when the cached amount parses to a value above zero. For example,
     * "150.50" is shown through text_transaction_amount, while "0.00" or null hides the line,
     * title and value together until a later call finds a value above zero.
     */
    private void updateBalance() {
        // A balance string that is not a number makes parseDouble throw NumberFormatException,
        // which nothing in this method catches.
        if (SessionManager.getInstance() != null &&
                SessionManager.getInstance().getBalance() != null &&
                Double.parseDouble(SessionManager.getInstance().getBalance()) > 0d) {
            // The cached string is shown as stored, not the parsed number, so "150.5" stays
            // "150.5".
            currentBalanceText.setText(String.format(context.getResources().getString(R.string.text_transaction_amount),
                    "" + SessionManager.getInstance().getBalance()));
            currentBalanceLine.setVisibility(View.VISIBLE);
            currentBalanceTitle.setVisibility(View.VISIBLE);
            currentBalanceText.setVisibility(View.VISIBLE);
        } else {
            hideBalanceViews();
        }
    }

    /**
     * Picks one of four layouts for the payment source: a contact with VPA, name and address all
     * non-empty; a transaction code of UPI; any transaction note; or nothing, which hides the
     * section. The first match wins, so full contact details take precedence over the
     * transaction's own fields.
     */
    private void setupBankDetails(ContactInfo contactInfo) {
        if (contactInfo != null && contactInfo.getVpa() != null && !contactInfo.getVpa().isEmpty() &&
                contactInfo.getName() != null && !contactInfo.getName().isEmpty() &&
                contactInfo.getAddress() != null && !contactInfo.getAddress().isEmpty()) {
            // Joins the VPA and what lastChars(4, …) returns for the name, with a space between
            // them.
            String nameWithVPA = contactInfo.getVpa() + " " + AppUtils.getInstance().lastChars(4, contactInfo.getName());
            bankNameAccountText.setText(nameWithVPA);
            bankUserNameText.setText(contactInfo.getAddress());

            // Lowercasing with Locale.ROOT keeps the match independent of the device language;
            // several spellings map to each logo, and any other value gets the generic bank icon.
            switch (contactInfo.getVpa().toLowerCase(Locale.ROOT)) {
                case "idfc first bank":
                case "idfc":
                case "idfc bank":
                case "idfc first":
                    bankLogo.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.icon_idfc_bank_image));
                    break;

                case "icic":
                case "icici bank":
                case "icici":
                    bankLogo.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.icon_icici_bank_enhanced));
                    break;

                case "sbi":
                case "state bank of india":
                    bankLogo.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.icon_sbi));
                    break;

                default:
                    bankLogo.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_bank));
                    break;
            }
        } else if (transactionDetails != null && transactionDetails.getTxnCode() != null && !transactionDetails.getTxnCode().isEmpty() &&
                transactionDetails.getTxnCode().equalsIgnoreCase("UPI")) {
            bankAccountTitle.setText(context.getResources().getString(R.string.title_upi));

            bankLogo.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.icon_upi));

            if (transactionDetails.getTxnNote() != null && !transactionDetails.getTxnNote().isEmpty()) {
                bankNameAccountText.setText(transactionDetails.getTxnNote());
            } else return;
        } else if (transactionDetails != null && transactionDetails.getTxnNote() != null && !transactionDetails.getTxnNote().isEmpty()) {
            bankAccountTitle.setText(context.getResources().getString(R.string.title_upi));

            bankLogo.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.icon_upi));
            bankNameAccountText.setText(transactionDetails.getTxnNote());
        } else {
            // With no source to show, the divider, title and details layout are hidden together.
            aboveBankDetailsView.setVisibility(View.GONE);
            bankAccountTitle.setVisibility(View.GONE);
            bankDetailsLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Shows a popup with a go-home and an OK label; only onConfirm acts, replacing the screen with
     * the dashboard, while onCancel does nothing here.
     */
    private void showRetryDialog() {
        AppUtils.getInstance().showPopup(context, context.getResources().getString(R.string.message_please_try_again),
                null,
                context.getResources().getString(R.string.button_to_home),
                context.getResources().getString(R.string.button_ok), false, new AppUtils.DialogCallback() {
                    @Override
                    public void onConfirm() {
                        AppUtils.getInstance().navigateToFragment(context, DashboardFragment.newInstance(), "DASHBOARD_FRAGMENT", R.id.fl_main_activity,
                                false, true);
                    }
                    @Override
                    public void onCancel() {}
                });
    }

    /**
     * Kept public and argument-free so the framework can recreate the fragment; all inputs must
     * travel through the arguments set by newInstance.
     */
    public LoadTokenStatusFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Stored before onCreate runs, which already needs it for hideTitleBar.
        this.context = context;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.ll_load_again) {
            AppUtils.getInstance().navigateToFragment(context, LoadTokenParentFragment.newInstance(), "LOAD_TOKEN_PARENT_FRAGMENT", R.id.fl_main_activity,
                    true, true);
        } else if (view.getId() == R.id.tv_report) {
            // Reporting needs both a transaction id and a time; if either is missing a generic
            // error alert is shown. A pending transaction shows the pending dispute message
            // instead, and every other status opens the report screen with type LOAD.
            if (transactionDetails != null && transactionDetails.getTxnId() != null && !transactionDetails.getTxnId().isEmpty() && transactionDetails.getTxnTime() != null &&
                    !transactionDetails.getTxnTime().isEmpty()) {
                if (transactionDetails != null && transactionDetails.getTxnStatus() != null && transactionDetails.getTxnStatus().equalsIgnoreCase("PENDING")) {
                    new AlertDialogHelper().showAlert(context, context.getResources().getString(R.string.text_alert),
                            context.getResources().getString(R.string.dispute_message_error_pending));
                } else {
                    AppUtils.getInstance().navigateToFragment(context, ReportTransactionFragment.newInstance(transactionDetails, "LOAD"),
                            "REPORT_TRANSACTION", R.id.fl_main_activity, true, true);
                }
            } else {
                new AlertDialogHelper().showAlert(context, context.getResources().getString(R.string.text_alert),
                        context.getResources().getString(R.string.message_generic_error));
            }
        } else if (view.getId() == R.id.tv_share) {
            shareScreen();
        } else if (view.getId() == R.id.tv_load_status_token_list || view.getId() == R.id.iv_token_loaded_dropdown) {
            // With the flag false the tap hides the list and shows the up arrow; the flag then
            // records that the next tap shows it again with the down arrow.
            if (!tokenListExpanded) {
                tokenRecyclerView.setVisibility(View.GONE);
                dropdownIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_up_arrow));
                tokenListExpanded = true;
            } else {
                tokenRecyclerView.setVisibility(View.VISIBLE);
                dropdownIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_down_arrow));
                tokenListExpanded = false;
            }
        } else if (view.getId() == R.id.tv_refresh) {
            // Connectivity is checked first; offline, a no-internet alert is shown and no request
            // is made. Only a null transaction id leads to the retry dialog.
            if (AppUtils.getInstance().isNetworkConnected(context)) {
                if (transactionDetails != null && transactionDetails.getTxnId() != null) {
                    // onStatusResponse receives the result and either opens a new status screen or
                    // shows the retry dialog.
                    TokenNetworkManager.getInstance().fetchWalletDetails(context, transactionDetails.getTxnId(),
                            this::onStatusResponse);
                } else {
                    showRetryDialog();
                }
            } else {
                new AlertDialogHelper().showAlert(context, context.getResources().getString(R.string.title_no_internet),
                        context.getResources().getString(R.string.message_no_internet));
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Runs before onCreateView and onViewCreated, so bindViews sees the fields set here;
        // without arguments every field stays null.
        super.onCreate(savedInstanceState);

        AppUtils.getInstance().hideTitleBar(context);

        if (getArguments() != null) {
            bankDetails = (ContactInfo) getArguments().getSerializable("KEY_BANK_DETAILS");
            transactionDetails = (Transaction) getArguments().getSerializable("KEY_FRAGMENT_TOKEN_TRANSACTION_DETAILS");

            if (getArguments().getSerializable("KEY_FRAGMENT_TOKEN_DETAILS") != null) {
                tokenDetails = (TokenDetails) getArguments().getSerializable("KEY_FRAGMENT_TOKEN_DETAILS");
            }

            source = getArguments().getString("IS_FROM");
            errorMessage = getArguments().getString("TRANSACTION_ERROR_MESSAGE");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Passes false for attachToRoot because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_load_token_status, container, false);
    }

    @Override
    public void onDestroy() {
        // Frees the player when the fragment is destroyed; onStop has already stopped any
        // playback.
        super.onDestroy();

        if (coinSoundPlayer != null) {
            coinSoundPlayer.release();
        }
    }

    @Override
    public void onResume() {
        // Each time the screen returns to the foreground the title bar is hidden again and the
        // bottom navigation is reset; the cast requires the host to be MainActivity.
        super.onResume();

        AppUtils.getInstance().hideTitleBar(context);
        ((MainActivity)context).resetBottomNavCheckable(context);
    }

    @Override
    public void onStop() {
        // Stops any coin sound when the screen leaves view; the player stays allocated until
        // onDestroy or the next bindViews releases it.
        super.onStop();

        if (coinSoundPlayer != null) {
            coinSoundPlayer.stop();
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // All view work happens here, so each time the fragment's view is created again the screen
        // is rebuilt, the sound and vibration conditions are checked again and the wallet sync
        // runs again.
        bindViews(view);
    }
}
