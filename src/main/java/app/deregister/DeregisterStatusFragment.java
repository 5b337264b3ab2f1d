/*
 * Shows the result screen after deregistration, then wipes the stored user data. It shows a bank
 * card when complete account details were passed in, and a wallet icon layout otherwise.
 * setupViews reads the user name and wallet address from SecureStorage before it clears that
 * storage and the session, so that order must be kept. The exit button returns to the splash
 * screen.
 */
package app.deregister;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import org.elnenor.token.R;
import org.elnenor.token.login.SplashFragment;
import org.elnenor.token.network.model.AccountDetails;
import org.elnenor.token.utils.AppUtils;
import org.elnenor.token.utils.CLUtilities;
import org.elnenor.token.utils.SecureStorage;
import org.elnenor.token.utils.SessionManager;

public class DeregisterStatusFragment extends Fragment {

    /**
     * Set in onAttach. onCreate uses it for window setup, so attachment must come first.
     */
    public Context context;
    /**
     * Read from arguments in onCreate. It is null when newInstance was given null, as the
     * instruction screen does.
     */
    public AccountDetails accountDetails;
    public AppCompatImageView bankIcon;
    /**
     * Copied from the account details in populateBankDetails.
     */
    public String bankName = "";
    public AppCompatTextView bankNameView;
    public AppCompatTextView accountNoView;
    public AppCompatTextView ifscView;


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_deregister_status, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupViews(view);
    }

    public final void setupViews(View view) {

        CardView bankDetails = view.findViewById(R.id.cv_about_wallet_bank_details);
        RelativeLayout walletIconLayout = view.findViewById(R.id.rl_e_rupee_icon);
        AppCompatTextView tokenStatus = view.findViewById(R.id.tv_tokens_unloaded);
        AppCompatTextView walletAddress = view.findViewById(R.id.tv_wallet_address);
        bankIcon = view.findViewById(R.id.iv_wallet_profile_bank_icon);
        AppCompatTextView userName = view.findViewById(R.id.tv_about_wallet_user_name);
        bankNameView = view.findViewById(R.id.tv_bank_name);
        accountNoView = view.findViewById(R.id.tv_bank_account_no);
        ifscView = view.findViewById(R.id.tv_IFSC_code);

        AppCompatButton button = view.findViewById(R.id.bt_deregister_exit);

        // TextUtils.isEmpty treats null and "" alike. For example, an empty IFSC hides the bank
        // card and shows the wallet icon instead.
        if (accountDetails != null && !TextUtils.isEmpty(accountDetails.getAccountNumber()) && !TextUtils.isEmpty(accountDetails.getIfsc()) && !TextUtils.isEmpty(accountDetails.getBankName())) {
            bankDetails.setVisibility(View.VISIBLE);
            tokenStatus.setVisibility(View.VISIBLE);

            walletIconLayout.setVisibility(View.GONE);
            populateBankDetails();
        } else {
            bankDetails.setVisibility(View.GONE);
            tokenStatus.setVisibility(View.GONE);
            walletIconLayout.setVisibility(View.VISIBLE);
        }
        // This read must come before clearEncrypted below, or it would return the empty default.
        userName.setText(SecureStorage.getInstance(context).getEncryptedString("USER_NAME", ""));

        button.setOnClickListener(this::onExitClicked);

        // When the key is missing or empty, the view keeps whatever text the layout gives it.
        if (SecureStorage.getInstance(context).hasEncryptedKey("USER_WALLET_ADDRESS") && !SecureStorage.getInstance(context).getEncryptedString("USER_WALLET_ADDRESS", "").isEmpty()) {
            walletAddress.setText(SecureStorage.getInstance(context).getEncryptedString("USER_WALLET_ADDRESS", ""));
        }
        // Clears all encrypted values and the session once the view is built. A later setupViews
        // in the same process would read empty values.
        SecureStorage.getInstance(context).clearEncrypted();
        SessionManager.getInstance().clearInstance();
    }

    private void onExitClicked(View view) {

        // Exit replaces the content of fl_main_activity with the splash screen.
        AppUtils.getInstance().navigateToFragment(context, SplashFragment.newInstance(), "SPLASH_FRAGMENT", R.id.fl_main_activity, false, true);

    }

    public static DeregisterStatusFragment newInstance(AccountDetails accountDetails) {
        DeregisterStatusFragment fragment = new DeregisterStatusFragment();
        Bundle args = new Bundle();
        // Uses the same key that onCreate reads. A null value is stored and read back as null.
        args.putSerializable("KEY_BANK_DETAILS", accountDetails);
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

        // This line and the cast below need context, so they rely on onAttach having run. The cast
        // also requires an AppCompatActivity host.
        AppUtils.getInstance().hideTitleBar(context);
        // Requires the attached context to be an AppCompatActivity.
        AppUtils.getInstance().setStatusBarColorRes((AppCompatActivity) context, R.color.green);
        AppUtils.getInstance().hideBottomMenu(context);

        if (getArguments() != null)
        accountDetails = (AccountDetails) getArguments().getSerializable("KEY_BANK_DETAILS");

    }

    /**
     * Called only after setupViews has checked that all three fields are non-empty. The bank logo
     * comes from CLUtilities, independent of the bank name.
     */
    public final void populateBankDetails() {

        if (accountDetails.getAccountNumber() != null)
            accountNoView.setText(accountDetails.getAccountNumber());

        if (accountDetails.getIfsc() != null)
            ifscView.setText(accountDetails.getIfsc());

        if (accountDetails.getBankName() != null) {
            bankNameView.setText(accountDetails.getBankName());
            bankName = accountDetails.getBankName();
        }

        bankIcon.setImageDrawable(CLUtilities.getInstance().getBankLogo(context));
    }
}
