/*
 * Prefills an edit box from USER_WALLET_ADDRESS, shows the PF_META_TSP_HANDLE suffix beside it,
 * and when Next is tapped trims, validates and stores the typed address before replacing itself
 * with RecoveryCodeFragment. Stored values are the only link with the other steps: this screen
 * reads what earlier steps wrote and overwrites the address for later ones. A missing value reads
 * as "", so the box and the handle line both start blank.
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
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;

import org.elnenor.token.R;
import org.elnenor.token.utils.AppUtils;
import org.elnenor.token.utils.SecureStorage;

/**
 * New-wallet step: the user chooses the wallet address. It is stored as USER_WALLET_ADDRESS;
 * registration later sends it as address@PF_META_TSP_HANDLE. The recovery code step follows.
 */
public class WalletAddressFragment extends Fragment implements View.OnClickListener {

    private Context context;
    /**
     * Looked up in onViewCreated and read again in onClick, after the user has typed.
     */
    private AppCompatEditText addressEditText;

    public WalletAddressFragment() {
        // Required empty public constructor
    }

    public static WalletAddressFragment newInstance() {
        return new WalletAddressFragment();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_wallet_address, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        AppUtils.getInstance().setTitleBar(context, context.getResources().getString(R.string.title_wallet_address));
        addressEditText = view.findViewById(R.id.et_wallet_address);
        AppCompatTextView handleText = view.findViewById(R.id.tv_wallet_handle);
        AppCompatButton nextButton = view.findViewById(R.id.btn_wallet_address_next);
        nextButton.setOnClickListener(this);
        // Starts from an address already known for this number, if any.
        addressEditText.setText(SecureStorage.getInstance(context).getEncryptedString("USER_WALLET_ADDRESS", ""));
        String handle = SecureStorage.getInstance(context).getEncryptedString("PF_META_TSP_HANDLE", "");
        // An empty handle shows nothing rather than a lone "@"; a handle of "bank" shows "@bank".
        handleText.setText(handle.isEmpty() ? "" : "@" + handle);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btn_wallet_address_next) {
            // A null Editable counts as empty, and trimming keeps leading or trailing spaces both
            // from failing the check and from being stored.
            String address = addressEditText.getText() == null ? "" : addressEditText.getText().toString().trim();
            // Letters, digits, dot, dash and underscore, 3 to 50 of them; the handle is added later.
            if (!address.matches("[A-Za-z0-9._-]{3,50}")) {
                // matches tests the whole string: "ab" (two characters) and "my wallet" (a space)
                // fail, "my.wallet_01" passes. A failure shows the error on the field and stores
                // nothing.
                addressEditText.setError(context.getResources().getString(R.string.error_invalid_wallet_address));
                return;
            }
            // Stored only after the address passes the check, replacing the prefilled value.
            SecureStorage.getInstance(context).putEncryptedString("USER_WALLET_ADDRESS", address);
            AppUtils.getInstance().navigateToFragment(context, RecoveryCodeFragment.newInstance(),
                    "WALLET_SAVE_RECOVERY_CODE_FRAGMENT", R.id.fl_main_activity, false, true);
        }
    }
}
