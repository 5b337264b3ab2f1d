/*
 * Fills a read-only wallet summary from three shared sources. The name and address come from
 * secure storage, the balance from SessionManager, and the bank card from the AnalyticsTracker
 * accounts cache. Everything is bound once in onViewCreated, so values changed while the screen is
 * open appear only after the view is rebuilt. onResume only resets the title bar and hides the
 * bottom menu. The context captured in onAttach serves every later call.
 */
package app.deregister;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;

import java.util.List;

import analytics.AnalyticsTracker;

import org.elnenor.token.R;
import org.elnenor.token.network.model.AccountDetails;
import org.elnenor.token.utils.AppUtils;
import org.elnenor.token.utils.CLUtilities;
import org.elnenor.token.utils.SecureStorage;
import org.elnenor.token.utils.SessionManager;

/**
 * Wallet details shown after the profile's deregister item has synced the wallet: name, wallet
 * address, the synced balance and the linked bank (the default one, else the first) when the
 * accounts cache holds one. Deregister opens the deregistration instructions.
 */
public class WalletDetailsFragment extends Fragment {

    /**
     * Set in onAttach, which runs before onCreateView and onViewCreated, so both can use it.
     */
    private Context context;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_wallet_details, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        AppCompatTextView userName = view.findViewById(R.id.tv_about_wallet_user_name);
        AppCompatTextView walletAddress = view.findViewById(R.id.tv_wallet_address);
        AppCompatTextView balance = view.findViewById(R.id.tv_wallet_balance);
        View bankDetails = view.findViewById(R.id.cv_about_wallet_bank_details);
        View walletIcon = view.findViewById(R.id.rl_e_rupee_icon);
        AppCompatButton deregister = view.findViewById(R.id.btn_deregister);

        // An empty string is shown when the stored key is missing.
        userName.setText(SecureStorage.getInstance(context).getEncryptedString("USER_NAME", ""));
        walletAddress.setText(SecureStorage.getInstance(context).getEncryptedString("USER_WALLET_ADDRESS", ""));
        String amount = SessionManager.getInstance().getBalance();
        // A null balance shows as "0.00".
        balance.setText(String.format(context.getResources().getString(R.string.text_wallet_balance), amount != null ? amount : "0.00"));

        // With a null or empty accounts cache, the bank card hides and the wallet icon shows
        // instead.
        AccountDetails account = linkedAccount(AnalyticsTracker.getInstance().getAccounts());
        if (account != null) {
            bankDetails.setVisibility(View.VISIBLE);
            // The bank card and the wallet icon are never visible at the same time.
            walletIcon.setVisibility(View.GONE);
            ((AppCompatTextView) view.findViewById(R.id.tv_bank_name)).setText(account.getBankName());
            ((AppCompatTextView) view.findViewById(R.id.tv_bank_account_no)).setText(account.getAccountNumber());
            ((AppCompatTextView) view.findViewById(R.id.tv_IFSC_code)).setText(account.getIfsc());
            ((AppCompatImageView) view.findViewById(R.id.iv_wallet_profile_bank_icon)).setImageDrawable(CLUtilities.getInstance().getBankLogo(context));
        } else {
            bankDetails.setVisibility(View.GONE);
            walletIcon.setVisibility(View.VISIBLE);
        }
        deregister.setOnClickListener(v -> AppUtils.getInstance().navigateToFragment(context, DeregisterInstructionFragment.newInstance(), "DEREGISTER_INSTRUCTION_FRAGMENT", R.id.fl_main_activity, true, true));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so returning from the instructions screen restores this title and
        // the hidden bottom menu.
        AppUtils.getInstance().setTitleBar(context, context.getResources().getString(R.string.about_wallet_profile));
        AppUtils.getInstance().hideBottomMenu(context);
    }

    /**
     * Returns the first default account in list order, otherwise the first account. For example,
     * [A, B default, C default] gives B; [A, B] with neither default gives A; null or empty gives
     * null. A null isDefault counts as not default because equalsIgnoreCase returns false for
     * null.
     */
    private static AccountDetails linkedAccount(List<AccountDetails> accounts) {
        if (accounts == null || accounts.isEmpty()) {
            return null;
        }
        for (AccountDetails account : accounts) {
            if ("TRUE".equalsIgnoreCase(account.getIsDefault())) {
                return account;
            }
        }
        return accounts.get(0);
    }
}
