/*
 * Shows one collect request from either side and, for an incoming request, hands it on to the
 * confirm screen. newInstance packs a Transaction or a TransactionRecord into the arguments,
 * onCreate reads both back, and onViewCreated uses whichever is non-null to fill the same set of
 * text views. Only the TransactionRecord branch makes the Pay and Decline buttons visible. onClick
 * passes that same record to SendTokenFragment, with true for Pay and false for Decline. The
 * context kept in onAttach is used for every string, title-bar and navigation call.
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
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;

import app.network.model.Transaction;
import app.network.model.TransactionRecord;

import org.elnenor.token.R;
import org.elnenor.token.utils.AppUtils;

import token.fragments.SendTokenFragment;

/**
 * Detail of a collect request. Given a Transaction it is the requester's view: the request that
 * was sent and its status. Given a TransactionRecord it is the payer's view of an incoming
 * request, whose Pay and Decline buttons open the confirm screen in approve or decline mode.
 */
public class ReceiveTokenFragment extends Fragment implements View.OnClickListener {

    /**
     * Set in onAttach and used by onViewCreated and onClick, both for string lookups and as the
     * host given to AppUtils for the title bar, bottom menu and navigation.
     */
    private Context context;
    /**
     * Non-null for a request this user sent; when it is set, onViewCreated uses it and ignores
     * transactionRecord.
     */
    private Transaction transaction;
    /**
     * The incoming request; it is also the object onClick forwards to SendTokenFragment.
     */
    private TransactionRecord transactionRecord;

    public ReceiveTokenFragment() {
        // Required empty public constructor
    }

    /**
     * One of the two arguments is null: the Transaction for a request this user sent, the
     * TransactionRecord for a request this user received.
     */
    public static ReceiveTokenFragment newInstance(Transaction transaction, TransactionRecord transactionRecord) {
        ReceiveTokenFragment fragment = new ReceiveTokenFragment();
        Bundle args = new Bundle();
        // Both keys are always written, so a null argument is stored as a null entry and read back
        // as null in onCreate.
        args.putSerializable("KEY_FRAGMENT_TOKEN_TRANSACTION_DETAILS", transaction);
        args.putSerializable("KEY_FRAGMENT_WALLET_TRANSACTION_DETAILS", transactionRecord);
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
        // Without arguments both fields stay null, and onViewCreated fills no data fields, leaving
        // the layout's own text.
        if (getArguments() != null) {
            transaction = (Transaction) getArguments().getSerializable("KEY_FRAGMENT_TOKEN_TRANSACTION_DETAILS");
            transactionRecord = (TransactionRecord) getArguments().getSerializable("KEY_FRAGMENT_WALLET_TRANSACTION_DETAILS");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_receive_token, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        AppUtils.getInstance().setTitleBar(context, context.getString(R.string.title_receive_token));
        AppUtils.getInstance().hideBottomMenu(context);

        AppCompatTextView titleText = view.findViewById(R.id.tv_receive_token_title);
        AppCompatTextView statusText = view.findViewById(R.id.tv_receive_token_status);
        AppCompatTextView nameText = view.findViewById(R.id.tv_receive_token_user_name);
        AppCompatTextView vpaText = view.findViewById(R.id.tv_receive_token_user_vpa);
        AppCompatTextView amountText = view.findViewById(R.id.tv_receive_token_amount);
        AppCompatTextView timeText = view.findViewById(R.id.tv_receive_token_time);
        AppCompatTextView idText = view.findViewById(R.id.tv_receive_token_transaction_id);
        AppCompatButton payButton = view.findViewById(R.id.btn_receive_token_pay);
        AppCompatButton declineButton = view.findViewById(R.id.btn_receive_token_decline);
        // Listeners are attached in both modes; this method only sets the buttons visible in the
        // received-request branch.
        payButton.setOnClickListener(this);
        declineButton.setOnClickListener(this);

        // Each value starts as null, so a field the chosen object does not supply, or no object at
        // all, skips its setText below.
        String name = null, vpa = null, amount = null, time = null, id = null, status = null;
        if (transaction != null) {
            // A sent request: the other party is the payer.
            titleText.setText(context.getString(R.string.text_request_sent));
            name = transaction.getFromName();
            vpa = transaction.getPayerVpa();
            amount = transaction.getTxnAmount();
            time = transaction.getTxnTime();
            id = transaction.getTxnId();
            status = transaction.getTxnStatus();
        } else if (transactionRecord != null) {
            // A received request: the other party is the requester.
            titleText.setText(context.getString(R.string.text_token_request));
            name = transactionRecord.getToName();
            vpa = transactionRecord.getPayeeVpa();
            amount = transactionRecord.getTxnAmount();
            time = transactionRecord.getTxnTime();
            id = transactionRecord.getTxnId();
            status = transactionRecord.getTxnStatus();
            payButton.setVisibility(View.VISIBLE);
            declineButton.setVisibility(View.VISIBLE);
        }
        // Empty or null values leave the layout's default text instead of blanking the view.
        if (!TextUtils.isEmpty(name)) nameText.setText(name);
        // The VPA and amount go through format strings, so each resource must hold exactly one
        // string placeholder for the value.
        if (!TextUtils.isEmpty(vpa)) vpaText.setText(String.format(context.getString(R.string.text_vpa), vpa));
        if (!TextUtils.isEmpty(amount)) amountText.setText(String.format(context.getString(R.string.text_transaction_amount), amount));
        // formatDateSafe takes the server time in the first pattern and renders it in the second,
        // "dd MMMM yyyy, h:mm a".
        if (!TextUtils.isEmpty(time)) timeText.setText(AppUtils.getInstance().formatDateSafe(time, "yyyy-dd-MM hh:mm:ss a", "dd MMMM yyyy, h:mm a"));
        if (!TextUtils.isEmpty(id)) idText.setText(id);
        if (!TextUtils.isEmpty(status)) statusText.setText(status);
    }

    @Override
    public void onClick(View view) {
        // Both buttons open the same screen under the same tag and with the same flags; only the
        // boolean differs, true to approve and false to decline.
        if (view.getId() == R.id.btn_receive_token_pay) {
            AppUtils.getInstance().navigateToFragment(context, SendTokenFragment.newInstance(true, transactionRecord),
                    "CONFIRM_RECEIVE_TOKEN_REQUEST_FRAGMENT", R.id.fl_main_activity, true, true);
        } else if (view.getId() == R.id.btn_receive_token_decline) {
            AppUtils.getInstance().navigateToFragment(context, SendTokenFragment.newInstance(false, transactionRecord),
                    "CONFIRM_RECEIVE_TOKEN_REQUEST_FRAGMENT", R.id.fl_main_activity, true, true);
        }
    }
}
