/*
 * Offers two ways to address the other wallet and opens the matching entry screen, for sending or
 * for requesting tokens. The request flag is read from the arguments when the fragment attaches.
 * It decides the title, the option labels and which entry screen a tap opens. The option that is
 * tapped only decides the mode string passed on.
 */
package org.elnenor.token.sendtoken;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.fragment.app.Fragment;

import org.elnenor.token.R;
import org.elnenor.token.receiveToken.EnterWalletAndPhoneFragment;
import org.elnenor.token.utils.AppUtils;

/**
 * Lets the user choose how to address the payee: by wallet address or by phone number. Both open
 * EnterWalletPhoneFragment, in wallet mode ("Wallet") or phone mode; in request mode they open
 * EnterWalletAndPhoneFragment, which asks that wallet for tokens.
 */
public class SendTokenOptionsFragment extends Fragment implements View.OnClickListener {

    private Context context;
    /**
     * False unless the arguments carry KEY_REQUEST set to true.
     */
    private boolean request;

    public SendTokenOptionsFragment() {
        // Required empty public constructor
    }

    /**
     * Sets no arguments, so this instance always starts in send mode.
     */
    public static SendTokenOptionsFragment newInstance() {
        return new SendTokenOptionsFragment();
    }

    public static SendTokenOptionsFragment newInstance(boolean request) {
        SendTokenOptionsFragment fragment = new SendTokenOptionsFragment();
        Bundle args = new Bundle();
        args.putBoolean("KEY_REQUEST", request);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = context;
        // Read in onAttach, which runs before onViewCreated and onClick, so both of them see the
        // final value.
        request = getArguments() != null && getArguments().getBoolean("KEY_REQUEST");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_send_token_options, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Request mode reuses the receive-token title; send mode uses the send title.
        AppUtils.getInstance().setTitleBar(context, context.getString(request ? R.string.title_receive_token : R.string.title_send_e_tokens));
        // In send mode the option labels keep the layout's text.
        if (request) {
            ((AppCompatTextView) view.findViewById(R.id.tv_send_token_option_wallet)).setText(R.string.text_request_from_wallet_address);
            ((AppCompatTextView) view.findViewById(R.id.tv_send_token_option_phone)).setText(R.string.text_request_from_phone_number);
        }
        AppUtils.getInstance().hideBottomMenu(context);
        LinearLayoutCompat walletOption = view.findViewById(R.id.ll_send_token_option_wallet);
        LinearLayoutCompat phoneOption = view.findViewById(R.id.ll_send_token_option_phone);
        walletOption.setOnClickListener(this);
        phoneOption.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Any value other than "Wallet" puts either screen in phone mode.
        String mode = view.getId() == R.id.ll_send_token_option_wallet ? "Wallet" : "Phone";
        // Request and send open different screens under different tags, but both get the same mode
        // string.
        if (request) {
            AppUtils.getInstance().navigateToFragment(context, EnterWalletAndPhoneFragment.newInstance(mode),
                    "RECEIVE_TOKEN_ENTER_WALLET_AND_PHONE_NUMBER_FRAGMENT", R.id.fl_main_activity, true, true);
            // Returning here stops the send screen from being opened as well.
            return;
        }
        // The send path is reached only when request is false.
        AppUtils.getInstance().navigateToFragment(context, EnterWalletPhoneFragment.newInstance(mode),
                "SEND_TOKEN_ENTER_WALLET_AND_PHONE_NUMBER_FRAGMENT", R.id.fl_main_activity, true, true);
    }
}
