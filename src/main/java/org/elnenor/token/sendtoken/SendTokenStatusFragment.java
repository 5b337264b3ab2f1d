/*
 * Builds a status screen for one outgoing token transaction from the arguments that newInstance
 * packs and onCreate unpacks into fields. After that, onViewCreated calls initViews, which binds
 * the views, styles the screen for a SUCCESS, PENDING or FAILED/FAILURE status, and then calls
 * setupTokenLists to fill up to three collapsible token lists. onClick toggles those lists and
 * handles share, pay again, report and refresh. Refresh fetches the transaction again, and
 * onTransactionFetched replaces this screen with a fresh instance built from the reply. The
 * context field comes from onAttach and is cast to AppCompatActivity and MainActivity, so the host
 * must be a MainActivity.
 */
package org.elnenor.token.sendtoken;

import static android.view.View.GONE;
import static android.view.View.VISIBLE;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.network.model.DeviceInfo;
import app.network.model.ErrorResponse;
import app.network.model.PaymentDetails;
import app.network.model.TokenDetails;
import app.network.model.TokenItem;
import app.network.model.Transaction;
import app.network.model.TransactionBundle;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import analytics.AnalyticsTracker;

import org.elnenor.token.MainActivity;
import org.elnenor.token.R;
import org.elnenor.token.common.TokenSerialAdapter;
import org.elnenor.token.dashboard.DashboardFragment;
import org.elnenor.token.network.TokenNetworkManager;
import org.elnenor.token.onboarding.AlertDialogHelper;
import org.elnenor.token.report.ReportTransactionFragment;
import org.elnenor.token.utils.AppLogger;
import org.elnenor.token.utils.AppUtils;
import org.elnenor.token.utils.DeviceInfoHelper;
import org.elnenor.token.utils.model.Token;

import androidx.core.content.ContextCompat;

import adapter.TokenListAdapter;

/**
 * Acts as its own click listener, so every view registered in initViews reaches the single onClick
 * method, which dispatches on the view id.
 */
public class SendTokenStatusFragment extends Fragment implements View.OnClickListener {
    /**
     * View references are bound once in initViews and stay null until onViewCreated has run.
     */
    private View remarkDivider, remarkTopLine, sentTokenDivider, changeDetailsDivider, changeReceivedLine;
    private CardView statusCard, reportCard, shareCard;
    private AppCompatImageView statusIcon, userImage, selectedTokenIcon, changeTokenIcon, usedTokenIcon;
    private AppCompatTextView statusText, dateTimeText, amountText, userNameText, tokensLabel, remarkText, reportText, shareText, refreshText,
            transactionIdText, changeTitleText, changeDescText, payAgainText;
    private LinearLayoutCompat selectedTokenLayout;
    private RelativeLayout remarkLayout, changeReceivedLayout, selectedTokenDetailsLayout, shareLayout, changeTokenLayout, usedTokenLayout;
    private RecyclerView tokenDetailsList, changeTokenList, usedTokenList;
    /**
     * Set in onAttach and used for resources, casts, dialogs and navigation. onCreate already
     * reads it, which works because onAttach runs before onCreate.
     */
    private Context context;
    /**
     * Read from the arguments in onCreate. When it is null, initViews skips the name, time and
     * status styling and leaves those views as the layout defines them.
     */
    private Transaction transactionDetails;
    /**
     * Created in initViews and stopped in both onStop and onDestroy.
     */
    private MediaPlayer mediaPlayer;
    private Vibrator vibrator;
    /**
     * errorMessage is shown only in the failed branch; fromScreen picks the analytics screen and
     * decides whether sound, vibration and pay again appear on success.
     */
    private String errorMessage, fromScreen;
    /**
     * Only assigned when tokens are locked and tokenList has items; otherwise the locked list gets
     * a null adapter.
     */
    private TokenListAdapter lockedTokenAdapter;
    private DecimalFormat amountFormat;
    /**
     * Fallback for the displayed amount when the transaction has no amount string, and the sent
     * amount that showChangeReceived compares with the token total.
     */
    private double amount;
    private List<Token> tokenList;
    /**
     * Chooses which source setupTokenLists uses: the passed tokenList when true, the pay response
     * or token details when false.
     */
    private boolean isTokenLocked;
    private DeviceInfo deviceInfo;
    /**
     * Built only on a success that did not come from transaction history; the pay again click
     * needs it and shows an error alert without it.
     */
    private PaymentDetails transferReceipt;
    /**
     * Reassigned for each list that setupTokenLists fills, so it only keeps the last adapter
     * created.
     */
    private TokenSerialAdapter tokenAdapter;
    private TokenDetails tokenDetails;
    /**
     * Its data items feed the change token list and its details items feed the sent token list.
     */
    private ErrorResponse payResponse;

    /**
     * Fragments need a public no-argument constructor so the system can recreate them; all inputs
     * arrive through the arguments bundle instead.
     */
    public SendTokenStatusFragment() {
        // Required empty public constructor
        amountFormat = new DecimalFormat("0.00");
    }

    private void initViews(View view) {
        // Runs from onViewCreated, so the inflated view exists and context has already been set by
        // onAttach.
        AppUtils.getInstance().showBottomMenu(context);
        AppUtils.getInstance().setWindowBackground((AppCompatActivity) context, R.color.white);
        deviceInfo = DeviceInfoHelper.getInstance().getDeviceInfo();
        statusCard = view.findViewById(R.id.cv_send_token_status);
        statusText = view.findViewById(R.id.tv_send_token_transaction_status);
        dateTimeText = view.findViewById(R.id.tv_send_token_time_date);
        statusIcon = view.findViewById(R.id.iv_send_token_status_icon);
        amountText = view.findViewById(R.id.tv_send_token_amount);
        userImage = view.findViewById(R.id.iv_send_token_user_image);
        userNameText = view.findViewById(R.id.tv_send_token_user_name);
        tokensLabel = view.findViewById(R.id.tv_sent_token_label);
        changeTitleText = view.findViewById(R.id.tv_transaction_change_title);
        changeDescText = view.findViewById(R.id.tv_transaction_change_desc);
        transactionIdText = view.findViewById(R.id.tv_send_token_transaction_id);
        selectedTokenLayout = view.findViewById(R.id.ll_selected_token);
        selectedTokenDetailsLayout = view.findViewById(R.id.rl_selected_token);
        selectedTokenIcon = view.findViewById(R.id.iv_token_selected_icon);
        changeReceivedLayout = view.findViewById(R.id.rl_transaction_change_received);
        changeReceivedLine = view.findViewById(R.id.view_line_above_change_received);
        payAgainText = view.findViewById(R.id.tv_pay_again);

        tokenDetailsList = view.findViewById(R.id.rv_send_token_details);
        sentTokenDivider = view.findViewById(R.id.view_above_sent_token_details);

        usedTokenIcon = view.findViewById(R.id.iv_token_used_icon);
        usedTokenLayout = view.findViewById(R.id.rl_used_token);
        usedTokenLayout.setOnClickListener(this);
        usedTokenList = view.findViewById(R.id.rv_used_token);

        changeTokenIcon = view.findViewById(R.id.iv_token_change_icon);
        changeDetailsDivider = view.findViewById(R.id.view_above_change_token_details);
        changeTokenLayout = view.findViewById(R.id.rl_change_token);
        changeTokenLayout.setOnClickListener(this);
        changeTokenList = view.findViewById(R.id.rv_change_token);

        shareLayout = view.findViewById(R.id.rl_share_layout);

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

        remarkLayout = view.findViewById(R.id.rv_transaction_remark);
        remarkDivider = view.findViewById(R.id.view_transaction_remark);
        remarkTopLine = view.findViewById(R.id.view_line_above_remark);
        remarkText = view.findViewById(R.id.tv_transaction_remark);

        // Only these two fromScreen values, matched case-insensitively, change the tracker's
        // screen; any other or empty value leaves it as it was.
        if (!TextUtils.isEmpty(fromScreen) && fromScreen.equalsIgnoreCase("FROM_DASHBOARD_TRANSACTION_HISTORY"))
            AnalyticsTracker.getInstance().setFromScreen("FROM_DASHBOARD_TRANSACTION_HISTORY");
        else if (!TextUtils.isEmpty(fromScreen) && fromScreen.equalsIgnoreCase("FROM_TRANSACTION_HISTORY"))
            AnalyticsTracker.getInstance().setFromScreen("FROM_TRANSACTION_HISTORY");

        if (transactionDetails != null) {
            // The name and time views are filled only for non-empty values, so empty fields keep
            // whatever text the layout supplies.
            if (transactionDetails.getToName() != null && !transactionDetails.getToName().isEmpty()) {
                userNameText.setText(transactionDetails.getToName());
            }
            if (transactionDetails.getTxnTime() != null && !transactionDetails.getTxnTime().isEmpty()) {
                // The source pattern puts the day before the month; the result shows the full
                // month name with a 12-hour clock.
                dateTimeText.setText(AppUtils.getInstance()
                        .formatDateSafe(transactionDetails.getTxnTime(), "yyyy-dd-MM hh:mm:ss a", "dd MMMM yyyy, h:mm a"));
            }
        }

        // The player is created on every view creation but only started in the success branch
        // below.
        mediaPlayer = MediaPlayer.create(context, R.raw.coin_sound);
        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);

        if (transactionDetails != null) {
            // Status strings are matched case-insensitively; a status outside SUCCESS, PENDING,
            // FAILED and FAILURE matches no branch and leaves the status card unstyled.
            if (transactionDetails.getTxnStatus() != null && transactionDetails.getTxnStatus().equalsIgnoreCase("SUCCESS")) {
                statusText.setText(String.format(
                        context.getResources().getString(R.string.title_token_transferred_status),
                        context.getResources().getString(R.string.text_successfully)));
                if (transactionDetails.getTxnId() != null && !TextUtils.isEmpty(transactionDetails.getTxnId())) {
                    transactionIdText.setText(transactionDetails.getTxnId());
                }
                // The server amount string is shown exactly as received. Only when it is missing
                // or empty is the amount field formatted, so 25.5 becomes "25.50" inside the
                // minus-amount string.
                if (transactionDetails.getTxnAmount() != null && !TextUtils.isEmpty(transactionDetails.getTxnAmount())) {
                    amountText.setText(String.format(context.getResources().getString(R.string.text_status_e_rupee_amount_minus),
                            "" + transactionDetails.getTxnAmount()));
                } else {
                    amountText.setText(String.format(context.getResources().getString(R.string.text_status_e_rupee_amount_minus),
                            "" + amountFormat.format(amount)));
                }
                amountText.setTextColor(ContextCompat.getColor(context, R.color.red));
                remarkText.setText(context.getResources().getString(R.string.text_remark_success));
                statusIcon.setImageResource(R.drawable.ic_status_success_background_white);
                statusCard.setCardBackgroundColor(ContextCompat.getColor(context, R.color.green));
                AppUtils.getInstance().setStatusBarColorRes((AppCompatActivity) context, R.color.green);

                // A success opened from transaction history hides pay again and plays no sound.
                // Any other origin shows pay again, plays the coin sound, vibrates for 100 ms and
                // builds the receipt.
                if (!TextUtils.isEmpty(fromScreen) && fromScreen.equalsIgnoreCase("FROM_TRANSACTION_HISTORY")) {
                    payAgainText.setVisibility(GONE);
                    AnalyticsTracker.getInstance().setFromScreen("FROM_TRANSACTION_HISTORY");
                } else {
                    payAgainText.setVisibility(VISIBLE);
                    // MediaPlayer.create gives null when the sound cannot be prepared.
                    if (mediaPlayer != null) mediaPlayer.start();
                    vibrator.vibrate(100);
                    // The receipt copies the recipient's name, wallet address and VPA so that pay
                    // again can open the send screen already aimed at the same payee.
                    transferReceipt = new PaymentDetails();
                    transferReceipt.setName(transactionDetails.getToName());
                    transferReceipt.setWalletAddress(transactionDetails.getToWalletAddress());
                    transferReceipt.setVpa(transactionDetails.getPayeeVpa());
                }

                tokensLabel.setText(context.getResources().getString(R.string.text_tokens_sent));
                // Passes null when there are no token details, which makes showChangeReceived do
                // nothing.
                showChangeReceived(amount, tokenDetails != null ? tokenDetails.getItems() : null);
            } else if (transactionDetails.getTxnStatus() != null && transactionDetails.getTxnStatus().equalsIgnoreCase("PENDING")) {
                statusText.setText(String.format(context.getResources().getString(R.string.title_token_transfer_status),
                        context.getResources().getString(R.string.text_pending)));
                if (transactionDetails.getTxnId() != null && !TextUtils.isEmpty(transactionDetails.getTxnId())) {
                    transactionIdText.setText(transactionDetails.getTxnId());
                }
                if (transactionDetails.getTxnAmount() != null && !TextUtils.isEmpty(transactionDetails.getTxnAmount())) {
                    amountText.setText(String.format(context.getResources().getString(R.string.text_transaction_amount),
                            "" + transactionDetails.getTxnAmount()));
                } else {
                    amountText.setText(String.format(context.getResources().getString(R.string.text_transaction_amount),
                            "" + amountFormat.format(amount)));
                }
                amountText.setTextColor(ContextCompat.getColor(context, R.color.orange));
                tokensLabel.setText(context.getResources().getString(R.string.tokens_locked));
                remarkLayout.setVisibility(VISIBLE);
                remarkDivider.setVisibility(VISIBLE);
                remarkText.setText(context.getResources().getString(R.string.text_token_locked_user_info));
                statusIcon.setImageResource(R.drawable.ic_clock_white);
                statusCard.setCardBackgroundColor(ContextCompat.getColor(context, R.color.orange));
                AppUtils.getInstance().setStatusBarColorRes((AppCompatActivity) context, R.color.orange);
                reportCard.setVisibility(VISIBLE);
                refreshText.setVisibility(VISIBLE);
            } else if (transactionDetails.getTxnStatus() != null
                    && (transactionDetails.getTxnStatus().equalsIgnoreCase("FAILED")
                    || transactionDetails.getTxnStatus().equalsIgnoreCase("FAILURE"))) {
                reportCard.setVisibility(VISIBLE);
                statusText.setText(String.format(context.getResources().getString(R.string.title_token_transfer_status),
                        context.getResources().getString(R.string.text_failed)));

                if (transactionDetails.getTxnId() != null && !TextUtils.isEmpty(transactionDetails.getTxnId())) {
                    transactionIdText.setText(transactionDetails.getTxnId());
                }
                if (transactionDetails.getTxnAmount() != null && !TextUtils.isEmpty(transactionDetails.getTxnAmount())) {
                    amountText.setText(String.format(context.getResources().getString(R.string.text_transaction_amount),
                            "" + transactionDetails.getTxnAmount()));
                } else {
                    amountText.setText(String.format(context.getResources().getString(R.string.text_transaction_amount),
                            "" + amountFormat.format(amount)));
                }
                // The error text becomes the remark; without one, the whole remark block,
                // including its top line and divider, is hidden.
                if (errorMessage != null && !errorMessage.isEmpty()) {
                    remarkText.setText(errorMessage);
                } else {
                    remarkTopLine.setVisibility(GONE);
                    remarkText.setVisibility(GONE);
                    remarkLayout.setVisibility(GONE);
                    remarkDivider.setVisibility(GONE);
                }
                amountText.setTextColor(ContextCompat.getColor(context, R.color.light_grey));
                // The token label is disabled and relabelled as selected tokens rather than sent
                // or locked.
                tokensLabel.setEnabled(false);
                tokensLabel.setText(context.getResources().getString(R.string.tokens_selected));
                tokensLabel.setCompoundDrawables(ContextCompat.getDrawable(context, R.drawable.ic_down_arrow),
                        null, null, null);
                statusIcon.setImageResource(R.drawable.ic_xcircle_white);
                statusCard.setCardBackgroundColor(ContextCompat.getColor(context, R.color.status_red));
                AppUtils.getInstance().setStatusBarColorRes((AppCompatActivity) context, R.color.status_red);
            }
        }

        // Runs for every status, including an unknown one or a null transaction, after the status
        // styling so the list visibility it sets is the final state.
        setupTokenLists();

        // These listeners are attached last, after setupTokenLists may already have hidden the
        // selected token layout.
        selectedTokenLayout.setOnClickListener(this);
        payAgainText.setOnClickListener(this);
    }

    /**
     * This is the callback for the refresh request. A new status screen opens only when the bundle
     * is active and its first transaction carries type "PAY". Any other result, including a null
     * bundle, shows the retry dialog.
     */
    private void onTransactionFetched(TransactionBundle bundle) {
        if (bundle != null && bundle.isActive() && !bundle.getTransactions().isEmpty() && bundle.getTransactions().get(0) != null
                && bundle.getTransactions().get(0).getTxnType() != null
                && bundle.getTransactions().get(0).getTxnType().equalsIgnoreCase("PAY")) {
            // Copies the nine fields this screen, the report path and pay again read into a fresh
            // Transaction built from the first returned entry.
            Transaction txn = new Transaction();
            txn.setTxnStatus(bundle.getTransactions().get(0).getTxnStatus());
            txn.setTxnTime(bundle.getTransactions().get(0).getTxnTime());
            txn.setTxnAmount(bundle.getTransactions().get(0).getTxnAmount());
            txn.setTxnId(bundle.getTransactions().get(0).getTxnId());
            txn.setToWalletAddress(bundle.getTransactions().get(0).getToWalletAddress());
            txn.setToName(bundle.getTransactions().get(0).getToName());
            txn.setFromWalletAddress(bundle.getTransactions().get(0).getFromWalletAddress());
            txn.setFromName(bundle.getTransactions().get(0).getFromName());
            txn.setPayeeVpa(bundle.getTransactions().get(0).getPayeeVpa());
            // The txnAmount string is parsed here as the amount, so a non-numeric value throws
            // NumberFormatException. The new screen gets no token list and is not locked, so its
            // token lists come from bundle.getSummary().
            Fragment payStatusFragment = SendTokenStatusFragment.newInstance(null,
                    Double.parseDouble(bundle.getTransactions().get(0).getTxnAmount()),
                    txn, bundle.getTitle(), "FROM_DASHBOARD_TRANSACTION_HISTORY", false, bundle.getSummary(), null);
            // The bundle title goes into the error-message slot, so a failed result shows it as
            // the remark. The history origin string means a success reply plays the sound and
            // shows pay again, because only "FROM_TRANSACTION_HISTORY" suppresses them.
            AppUtils.getInstance().navigateToFragment(context, payStatusFragment,
                    "SEND_TOKEN_STATUS_FRAGMENT", R.id.fl_main_activity, false, true);
        } else {
            showRetryDialog();
        }
    }

    /**
     * Packs every input into the arguments bundle so it survives recreation. tokenList is cast to
     * ArrayList before storing, so callers must pass an ArrayList or null, and the transaction,
     * token details and response objects are stored as Serializable.
     */
    public static SendTokenStatusFragment newInstance(List<Token> tokenList, double amount,
                                                      Transaction transactionDetails, String transactionError, String fromScreen,
                                                      boolean isTokenLocked, TokenDetails tokenDetails, ErrorResponse payResponse) {
        SendTokenStatusFragment fragment = new SendTokenStatusFragment();
        Bundle args = new Bundle();
        args.putString("IS_FROM", fromScreen);
        args.putParcelableArrayList("KEY_TOKEN_LIST", (ArrayList<? extends Parcelable>) tokenList);
        args.putDouble("KEY_FRAGMENT_LOAD_TOKEN_AMOUNT", amount);
        args.putSerializable("KEY_FRAGMENT_LOAD_TOKEN_TRANSACTION_DETAILS", transactionDetails);
        args.putBoolean("IS_TOKEN_LOCKED", isTokenLocked);
        args.putSerializable("KEY_FRAGMENT_TOKEN_DETAILS", tokenDetails);
        args.putString("TRANSACTION_ERROR_MESSAGE", transactionError);
        args.putSerializable("KEY_PAY_TRANSACTION_RESPONSE", payResponse);
        fragment.setArguments(args);
        return fragment;
    }

    // Shows the change received when the total value of the used tokens differs from the sent amount
    private void showChangeReceived(double sentAmount, List<TokenItem> tokenList) {
        // Does nothing for a zero sent amount or a null or empty list, so screens without token
        // details never show the change section.
        if (sentAmount != 0.00 && tokenList != null && tokenList.size() != 0) {
            double tokenValue = 0.00;
            // Each token adds value times quantity, both parsed from strings, so a non-numeric
            // value or quantity throws NumberFormatException.
            for (int i = 0; i < tokenList.size(); i++) {
                tokenValue = tokenValue + (Double.parseDouble(tokenList.get(i).getValue())
                        * Double.parseDouble(tokenList.get(i).getQuantity()));
            }
            // The comparison is exact on doubles. For example, sending 150 with tokens 2 × 100
            // gives 200, so the section is shown with change of 200 − 150 = "50.00".
            if (sentAmount != tokenValue) {
                changeReceivedLine.setVisibility(VISIBLE);
                changeReceivedLayout.setVisibility(VISIBLE);
                // A total of zero still reveals the section but leaves the description text as the
                // layout defines it.
                if (tokenValue != 0.00) {
                    changeDescText.setText(String.format(
                            context.getResources().getString(R.string.str_change_received_desc),
                            String.valueOf(amountFormat.format(tokenValue - sentAmount))));
                }
            }
        }
    }

    /**
     * Shares an image of the share layout; an IOException is only logged, and the user gets no
     * message.
     */
    private void shareStatus() {
        try {
            AppUtils.getInstance().shareViewAsImage((AppCompatActivity) context, shareLayout);
        } catch (IOException io) {
            AppLogger.getInstance().logException(io);
        }
    }

    private void showRetryDialog() {
        // The popup has no title, and its last argument is false. It uses the home and OK labels
        // for its two buttons.
        AppUtils.getInstance().showPopup(context,
                context.getResources().getString(R.string.message_please_try_again),
                null,
                context.getResources().getString(R.string.button_to_home),
                context.getResources().getString(R.string.button_ok),
                false,
                new AppUtils.DialogCallback() {
                    @Override
                    public void onConfirm() {
                        // Confirming replaces this screen with a new dashboard in the main
                        // container.
                        Fragment dashboardFragment = DashboardFragment.newInstance();
                        AppUtils.getInstance().navigateToFragment(context,
                                dashboardFragment, "DASHBOARD_FRAGMENT", R.id.fl_main_activity, false, true);
                    }

                    // Cancelling runs nothing here, so the user stays on this status screen.
                    @Override
                    public void onCancel() {
                    }
                });
    }

    private void setupTokenLists() {
        // The sent-token list gets its layout manager up front so that the locked path, which sets
        // no other manager, can still lay out its adapter.
        tokenDetailsList.setLayoutManager(new LinearLayoutManager(context, RecyclerView.VERTICAL, false));
        // For locked tokens, only the passed tokenList is used. An empty or null list hides both
        // selected-token layouts and leaves the adapter null.
        if (isTokenLocked) {
            if (tokenList != null && tokenList.size() > 0) {
                lockedTokenAdapter = new TokenListAdapter(context, tokenList);
            } else {
                selectedTokenDetailsLayout.setVisibility(GONE);
                selectedTokenLayout.setVisibility(GONE);
            }
            tokenDetailsList.setAdapter(lockedTokenAdapter);
        } else {
            // A pay response with data items takes priority over the token details and can fill
            // all three lists: used tokens from tokenDetails, change tokens from the response
            // data, and sent tokens from the response details.
            if (payResponse != null && payResponse.getData() != null &&
                    payResponse.getData().getItems() != null && payResponse.getData().getItems().size() > 0) {
                // The used-token section appears only when token details also have items; its list
                // starts collapsed until tapped.
                if (tokenDetails != null && tokenDetails.getItems() != null &&
                        tokenDetails.getItems().size() > 0) {
                    usedTokenLayout.setVisibility(VISIBLE);
                    usedTokenList.setLayoutManager(new LinearLayoutManager(context, RecyclerView.VERTICAL, false));
                    tokenAdapter = new TokenSerialAdapter(context, tokenDetails.getItems());
                    usedTokenList.setAdapter(tokenAdapter);
                }
                changeDetailsDivider.setVisibility(VISIBLE);
                changeTokenLayout.setVisibility(VISIBLE);
                changeTokenList.setLayoutManager(new LinearLayoutManager(context, RecyclerView.VERTICAL, false));
                tokenAdapter = new TokenSerialAdapter(context, payResponse.getData().getItems());
                changeTokenList.setAdapter(tokenAdapter);

                // The sent list is replaced with the response details only when they have items;
                // otherwise it keeps the layout manager set at the top and no adapter.
                if (payResponse.getDetails() != null && payResponse.getDetails().getItems() != null &&
                        payResponse.getDetails().getItems().size() > 0) {
                    sentTokenDivider.setVisibility(VISIBLE);
                    tokenDetailsList.setLayoutManager(new LinearLayoutManager(context, RecyclerView.VERTICAL, false));
                    tokenAdapter = new TokenSerialAdapter(context, payResponse.getDetails().getItems());
                    tokenDetailsList.setAdapter(tokenAdapter);
                }
            } else if (tokenDetails != null && tokenDetails.getItems() != null &&
                    tokenDetails.getItems().size() > 0) {
                tokenDetailsList.setLayoutManager(new LinearLayoutManager(context, RecyclerView.VERTICAL, false));
                tokenAdapter = new TokenSerialAdapter(context, tokenDetails.getItems());
                tokenDetailsList.setAdapter(tokenAdapter);
            } else {
                // With no token source at all, the divider and both selected-token layouts are
                // hidden, so the toggle row cannot be tapped.
                remarkDivider.setVisibility(GONE);
                selectedTokenDetailsLayout.setVisibility(GONE);
                selectedTokenLayout.setVisibility(GONE);
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onClick(View v) {
        // Each of the three rows toggles its list between VISIBLE and GONE, showing the down arrow
        // while the list is open and the up arrow while it is closed.
        if (v.getId() == R.id.ll_selected_token) {
            if (tokenDetailsList.getVisibility() != VISIBLE) {
                tokenDetailsList.setVisibility(VISIBLE);
                selectedTokenIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_down_arrow));
            } else {
                tokenDetailsList.setVisibility(GONE);
                selectedTokenIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_up_arrow));
            }
        } else if (v.getId() == R.id.rl_change_token) {
            if (changeTokenList.getVisibility() != VISIBLE) {
                changeTokenList.setVisibility(VISIBLE);
                changeTokenIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_down_arrow));
            } else {
                changeTokenList.setVisibility(GONE);
                changeTokenIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_up_arrow));
            }
        } else if (v.getId() == R.id.rl_used_token) {
            if (usedTokenList.getVisibility() != VISIBLE) {
                usedTokenList.setVisibility(VISIBLE);
                usedTokenIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_down_arrow));
            } else {
                usedTokenList.setVisibility(GONE);
                usedTokenIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_up_arrow));
            }
        } else if (v.getId() == R.id.tv_share) {
            shareStatus();
        } else if (v.getId() == R.id.tv_pay_again) {
            // transferReceipt exists only after a success that did not come from history, so in
            // every other case this shows the generic error alert.
            if (transferReceipt != null) {
                // The send screen is opened already aimed at the receipt's payee.
                Fragment sendTokenFragment = SendTokenFragment.newInstance(transferReceipt);
                AppUtils.getInstance().navigateToFragment(context, sendTokenFragment,
                        "SEND_TOKEN_VIEW_PAGER_PARENT_FRAGMENT", R.id.fl_main_activity, true, true);
            } else {
                new AlertDialogHelper().showAlert(context, context.getResources().getString(R.string.text_alert),
                        context.getResources().getString(R.string.message_generic_error));
            }
        } else if (v.getId() == R.id.tv_report) {
            // A report needs both a transaction id and a time. Pending transactions get the
            // dispute-pending alert, and any other status opens the report screen with the type
            // "TRANSFER".
            if (transactionDetails.getTxnId() == null || transactionDetails.getTxnId().isEmpty()
                    || transactionDetails.getTxnTime() == null || transactionDetails.getTxnTime().isEmpty()) {
                new AlertDialogHelper().showAlert(context, context.getResources().getString(R.string.text_alert),
                        context.getResources().getString(R.string.message_generic_error));
            } else if (transactionDetails != null && transactionDetails.getTxnStatus() != null
                    && transactionDetails.getTxnStatus().equalsIgnoreCase("PENDING")) {
                new AlertDialogHelper().showAlert(context, context.getResources().getString(R.string.text_alert),
                        context.getResources().getString(R.string.dispute_message_error_pending));
            } else {
                Fragment reportTransactionFragment =
                        ReportTransactionFragment.newInstance(transactionDetails, "TRANSFER");
                AppUtils.getInstance().navigateToFragment(context, reportTransactionFragment,
                        "REPORT_TRANSACTION", R.id.fl_main_activity, true, true);
            }
        } else if (v.getId() == R.id.tv_refresh) {
            // Without a network connection, only the no-internet alert is shown. With one, the
            // transaction id is required before fetching, and its absence shows the retry dialog.
            if (AppUtils.getInstance().isNetworkConnected(context)) {
                if (transactionDetails != null && transactionDetails.getTxnId() != null) {
                    // The reply arrives through the callback in onTransactionFetched, which either
                    // navigates to a new status screen or shows the retry dialog.
                    TokenNetworkManager.getInstance().fetchWalletDetails(context,
                            transactionDetails.getTxnId(), bundle -> onTransactionFetched(bundle));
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
        // Hiding the title bar here needs context, which onAttach has already set.
        super.onCreate(savedInstanceState);
        AppUtils.getInstance().hideTitleBar(context);
        // Only this block checks for null arguments; the two reads below it call getArguments()
        // again without that check.
        if (getArguments() != null) {
            fromScreen = getArguments().getString("IS_FROM");
            amount = getArguments().getDouble("KEY_FRAGMENT_LOAD_TOKEN_AMOUNT");
            tokenList = getArguments().getParcelableArrayList("KEY_TOKEN_LIST");
            transactionDetails = (Transaction) getArguments().getSerializable("KEY_FRAGMENT_LOAD_TOKEN_TRANSACTION_DETAILS");
            isTokenLocked = getArguments().getBoolean("IS_TOKEN_LOCKED");
            errorMessage = getArguments().getString("TRANSACTION_ERROR_MESSAGE");
        }
        // Token details and the pay response stay null unless their keys hold values.
        if (getArguments().getSerializable("KEY_FRAGMENT_TOKEN_DETAILS") != null) {
            tokenDetails = (TokenDetails) getArguments().getSerializable("KEY_FRAGMENT_TOKEN_DETAILS");
        }
        if (getArguments().getSerializable("KEY_PAY_TRANSACTION_RESPONSE") != null) {
            payResponse = (ErrorResponse) getArguments().getSerializable("KEY_PAY_TRANSACTION_RESPONSE");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflation only; view binding and all status logic wait for onViewCreated.
        return inflater.inflate(R.layout.fragment_send_token_status, container, false);
    }

    @Override
    public void onDestroy() {
        // Stopping again here covers a player that was still active when the fragment was
        // destroyed.
        super.onDestroy();
        if (mediaPlayer != null) {
            mediaPlayer.stop();
        }
    }

    @Override
    public void onResume() {
        // The title bar is hidden again on every return to this screen, and the bottom navigation
        // is reset through a cast that requires the host to be MainActivity.
        super.onResume();
        AppUtils.getInstance().hideTitleBar(context);
        ((MainActivity) context).resetBottomNavCheckable(context);
    }

    @Override
    public void onStop() {
        // Stops the coin sound once the screen is no longer visible.
        super.onStop();
        if (mediaPlayer != null) {
            mediaPlayer.stop();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // initViews runs here rather than in onCreateView so that every findViewById works on the
        // fully created view.
        super.onViewCreated(view, savedInstanceState);
        initViews(view);
    }
}
