/*
 * Shows the outcome of a token transfer received from another wallet and lets the user report it.
 * newInstance stores an amount, a Transaction, a source label, the token list and a message in the
 * arguments, and onCreate copies them into fields. onViewCreated turns the transaction's status
 * into a colour and a label, prefers the server amount over the passed one, and lists the tokens
 * when there are any. onClick checks that the transaction has an id and a time before it opens
 * ReportTransactionFragment with "RECEIVE".
 */
package org.elnenor.token.receiveToken;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.network.model.TokenDetails;
import app.network.model.Transaction;

import java.text.DecimalFormat;

import org.elnenor.token.R;
import org.elnenor.token.common.TokenSerialAdapter;
import org.elnenor.token.onboarding.AlertDialogHelper;
import org.elnenor.token.report.ReportTransactionFragment;
import org.elnenor.token.utils.AppUtils;

/**
 * Status of tokens received from another wallet, the counterpart of SendTokenStatusFragment: status,
 * amount, sender, time, id and the received tokens, with a link to report the transaction.
 */
public class RequestTokenFragment extends Fragment implements View.OnClickListener {

    private Context context;
    /**
     * Fallback amount, shown only when the transaction is null or has no amount string.
     */
    private double amount;
    private Transaction transactionDetails;
    /**
     * Read from the arguments but not used by any method in this class.
     */
    private String fromScreen;
    private TokenDetails tokenDetails;
    /**
     * Shown as the remark, and only when the status is failed.
     */
    private String transactionTitle;

    public RequestTokenFragment() {
        // Required empty public constructor
    }

    public static RequestTokenFragment newInstance(double amount, Transaction transactionDetails, String fromScreen,
                                                   TokenDetails tokenDetails, String title) {
        RequestTokenFragment fragment = new RequestTokenFragment();
        Bundle args = new Bundle();
        args.putDouble("KEY_FRAGMENT_LOAD_TOKEN_AMOUNT", amount);
        args.putSerializable("KEY_FRAGMENT_LOAD_TOKEN_TRANSACTION_DETAILS", transactionDetails);
        args.putString("IS_FROM", fromScreen);
        args.putSerializable("KEY_FRAGMENT_TOKEN_DETAILS", tokenDetails);
        // The title is stored under the error-message key, and onCreate reads it back from the
        // same key into transactionTitle.
        args.putString("TRANSACTION_ERROR_MESSAGE", title);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Bundle.getDouble returns 0.0 for a missing key, so a missing amount shows as "0.00".
            amount = getArguments().getDouble("KEY_FRAGMENT_LOAD_TOKEN_AMOUNT");
            transactionDetails = (Transaction) getArguments().getSerializable("KEY_FRAGMENT_LOAD_TOKEN_TRANSACTION_DETAILS");
            fromScreen = getArguments().getString("IS_FROM");
            tokenDetails = (TokenDetails) getArguments().getSerializable("KEY_FRAGMENT_TOKEN_DETAILS");
            transactionTitle = getArguments().getString("TRANSACTION_ERROR_MESSAGE");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_request_token_status, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The bars are set the other way from ReceiveTokenFragment: the title bar is hidden and
        // the bottom menu shown.
        AppUtils.getInstance().hideTitleBar(context);
        AppUtils.getInstance().showBottomMenu(context);

        CardView statusCard = view.findViewById(R.id.cv_request_token_status);
        AppCompatTextView statusText = view.findViewById(R.id.tv_request_token_status);
        AppCompatTextView amountText = view.findViewById(R.id.tv_request_token_amount);
        AppCompatTextView nameText = view.findViewById(R.id.tv_request_token_user_name);
        AppCompatTextView timeText = view.findViewById(R.id.tv_request_token_time_date);
        AppCompatTextView idText = view.findViewById(R.id.tv_request_token_transaction_id);
        AppCompatTextView remarkText = view.findViewById(R.id.tv_request_token_remark);
        AppCompatTextView reportText = view.findViewById(R.id.tv_request_token_report);
        RecyclerView tokenList = view.findViewById(R.id.rv_request_token_details);
        reportText.setOnClickListener(this);

        // The server amount string is shown as received; the passed amount only when it is missing.
        String amountValue = new DecimalFormat("0.00").format(amount);
        // Without a transaction only the amount line is filled, and status, name, time, id and
        // card colour keep the layout's values. For example, a passed 50 gives "50.00", but a
        // txnAmount of "49.5" replaces it unchanged and is not reformatted.
        if (transactionDetails != null) {
            if (!TextUtils.isEmpty(transactionDetails.getTxnAmount())) amountValue = transactionDetails.getTxnAmount();
            if (!TextUtils.isEmpty(transactionDetails.getFromName())) nameText.setText(transactionDetails.getFromName());
            if (!TextUtils.isEmpty(transactionDetails.getTxnTime())) {
                timeText.setText(AppUtils.getInstance().formatDateSafe(transactionDetails.getTxnTime(), "yyyy-dd-MM hh:mm:ss a", "dd MMMM yyyy, h:mm a"));
            }
            if (!TextUtils.isEmpty(transactionDetails.getTxnId())) idText.setText(transactionDetails.getTxnId());

            // The status defaults to pending in orange, so null or any other value, such as
            // "PROCESSING", shows as pending.
            String status = transactionDetails.getTxnStatus();
            int colour = R.color.orange;
            String statusLabel = context.getString(R.string.text_pending);
            // The match ignores case, so "success" and "Success" both turn the card green.
            if (status != null && status.equalsIgnoreCase("SUCCESS")) {
                colour = R.color.green;
                statusLabel = context.getString(R.string.text_successfully);
            } else if (status != null && (status.equalsIgnoreCase("FAILED") || status.equalsIgnoreCase("FAILURE"))) {
                colour = R.color.status_red;
                statusLabel = context.getString(R.string.text_failed);
                // A failed transfer shows the bundle's message as its remark.
                if (!TextUtils.isEmpty(transactionTitle)) {
                    remarkText.setVisibility(View.VISIBLE);
                    remarkText.setText(transactionTitle);
                }
            }
            // The chosen label fills the single placeholder in title_token_received_status.
            statusText.setText(String.format(context.getString(R.string.title_token_received_status), statusLabel));
            // colour is a resource id and must be resolved through ContextCompat before it can be
            // used as the card background.
            statusCard.setCardBackgroundColor(ContextCompat.getColor(context, colour));
        }
        // This runs whether or not there is a transaction, so the amount line is always set.
        amountText.setText(String.format(context.getString(R.string.text_transaction_amount), amountValue));

        // A null holder, a null list or an empty list leaves the RecyclerView without an adapter,
        // so nothing is listed.
        if (tokenDetails != null && tokenDetails.getItems() != null && tokenDetails.getItems().size() > 0) {
            tokenList.setLayoutManager(new LinearLayoutManager(context, RecyclerView.VERTICAL, false));
            tokenList.setAdapter(new TokenSerialAdapter(context, tokenDetails.getItems()));
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.tv_request_token_report) {
            // Reporting needs a transaction id and a time, as on the send status screen.
            if (transactionDetails == null || TextUtils.isEmpty(transactionDetails.getTxnId()) || TextUtils.isEmpty(transactionDetails.getTxnTime())) {
                // A missing transaction, id or time shows a generic error instead of opening the
                // report screen.
                new AlertDialogHelper().showAlert(context, context.getString(R.string.text_alert), context.getString(R.string.message_generic_error));
            } else {
                // The whole Transaction is passed on, together with the direction label "RECEIVE".
                AppUtils.getInstance().navigateToFragment(context, ReportTransactionFragment.newInstance(transactionDetails, "RECEIVE"),
                        "REPORT_TRANSACTION", R.id.fl_main_activity, true, true);
            }
        }
    }
}
