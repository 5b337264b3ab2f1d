/*
 * Shows a two-option radio layout and, when Next is tapped, writes the chosen type to
 * SecureStorage under WALLET_TYPE as either "custodian" or "userHeld", then replaces itself with
 * WalletAddressFragment. The custodian radio button is looked up in onViewCreated and read only in
 * onClick. The context captured in onAttach serves for the title bar, storage and navigation, so
 * all of these run after attach.
 */
package org.elnenor.token.onboarding;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.fragment.app.Fragment;

import org.elnenor.token.R;
import org.elnenor.token.utils.AppUtils;
import org.elnenor.token.utils.SecureStorage;

/**
 * New-wallet step after the name: the user picks a custodian or a user-held wallet. The choice is
 * stored as WALLET_TYPE and the wallet address step follows.
 */
public class ChooseWalletTypeFragment extends Fragment implements View.OnClickListener {

    /**
     * Set in onAttach and used by onViewCreated and onClick, both of which run only while the
     * fragment is attached.
     */
    private Context context;
    private AppCompatRadioButton custodianRadio;

    public ChooseWalletTypeFragment() {
        // Required empty public constructor
    }

    public static ChooseWalletTypeFragment newInstance() {
        return new ChooseWalletTypeFragment();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_choose_wallet_type, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Set every time the view is created, because the title bar is shared and other screens
        // change it.
        AppUtils.getInstance().setTitleBar(context, context.getResources().getString(R.string.title_choose_wallet_type));
        custodianRadio = view.findViewById(R.id.rb_custodian);
        AppCompatButton nextButton = view.findViewById(R.id.btn_choose_wallet_type_next);
        nextButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Only the custodian button is read: any other state, including neither option being
        // checked, is stored as "userHeld". The value is written before the navigation below.
        if (view.getId() == R.id.btn_choose_wallet_type_next) {
            // The layout starts with the custodian option checked, so one type is always chosen.
            SecureStorage.getInstance(context).putEncryptedString("WALLET_TYPE", custodianRadio.isChecked() ? "custodian" : "userHeld");
            // Replaces this screen in fl_main_activity, under the tag
            // WALLET_CREATE_WALLET_ADDRESS_FRAGMENT.
            AppUtils.getInstance().navigateToFragment(context, WalletAddressFragment.newInstance(),
                    "WALLET_CREATE_WALLET_ADDRESS_FRAGMENT", R.id.fl_main_activity, false, true);
        }
    }
}
