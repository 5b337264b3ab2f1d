/*
 * The account list arrives in the arguments Bundle under KEY_WALLET_ACCOUNTS and is read back in
 * onCreate. onViewCreated then builds one radio button per account, with the button id encoding
 * the list index. onClick turns the checked id back into an index and shows an alert if nothing
 * valid is checked. Otherwise it writes the choice to the tracker and SecureStorage before
 * navigating, so the next screen finds it there.
 */
package org.elnenor.token.onboarding;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import analytics.AnalyticsTracker;

import org.elnenor.token.R;
import org.elnenor.token.network.model.WalletAccount;
import org.elnenor.token.utils.AppUtils;
import org.elnenor.token.utils.SecureStorage;

/**
 * Lists the wallets the server already holds for this number (from SetupAppPinFragment's account
 * fetch). The picked wallet becomes the tracker's wallet account, its address and KYC level are
 * stored, and recovery continues on WalletPinSuccessFragment in recovery mode.
 */
public class OnboardingFinalFragment extends Fragment implements View.OnClickListener {

    private Context context;
    /**
     * Starts empty, so missing arguments give a screen with no rows, where Next always shows the
     * select-a-wallet alert.
     */
    private ArrayList<WalletAccount> accounts = new ArrayList<>();
    private RadioGroup accountsGroup;

    public OnboardingFinalFragment() {
        // Required empty public constructor
    }

    public static OnboardingFinalFragment newInstance(ArrayList<WalletAccount> accounts) {
        Bundle args = new Bundle();
        // The parameter is typed ArrayList rather than List because putSerializable needs a
        // Serializable value.
        args.putSerializable("KEY_WALLET_ACCOUNTS", accounts);
        OnboardingFinalFragment fragment = new OnboardingFinalFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Missing arguments or a missing key leave the empty default list in place.
        if (getArguments() != null && getArguments().getSerializable("KEY_WALLET_ACCOUNTS") != null) {
            accounts = (ArrayList<WalletAccount>) getArguments().getSerializable("KEY_WALLET_ACCOUNTS");
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_onboarding_final, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        AppUtils.getInstance().setTitleBar(context, context.getResources().getString(R.string.title_existing_wallets));
        accountsGroup = view.findViewById(R.id.rg_wallet_accounts);
        AppCompatButton nextButton = view.findViewById(R.id.btn_onboarding_final_next);
        nextButton.setOnClickListener(this);
        // One radio button per wallet; its id is its index in accounts plus one.
        for (int i = 0; i < accounts.size(); i++) {
            AppCompatRadioButton radioButton = new AppCompatRadioButton(context);
            // For example, three accounts get ids 1, 2 and 3; checking the second gives id 2,
            // which onClick turns back into index 1.
            radioButton.setId(i + 1);
            // A null KYC level is shown as "NO" in the row, but onClick stores nothing for it.
            radioButton.setText(context.getResources().getString(R.string.text_wallet_account_row,
                    accounts.get(i).getAccountNumber(),
                    accounts.get(i).getKycLevel() == null ? "NO" : accounts.get(i).getKycLevel()));
            accountsGroup.addView(radioButton);
        }
        // A single wallet is preselected; with two or more, the user must pick one before Next
        // succeeds.
        if (accounts.size() == 1) accountsGroup.check(1);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btn_onboarding_final_next) {
            // With nothing checked, getCheckedRadioButtonId returns -1, so index becomes -2 and
            // fails the range check below.
            int index = accountsGroup.getCheckedRadioButtonId() - 1;
            if (index < 0 || index >= accounts.size()) {
                new AlertDialogHelper().showAlert(context, context.getResources().getString(R.string._alert),
                        context.getResources().getString(R.string.text_please_select_wallet));
                return;
            }
            WalletAccount account = accounts.get(index);
            // WalletPinSuccessFragment reads the account from the tracker; its tasks read the
            // address, and ForgetPin the KYC level, from storage.
            AnalyticsTracker.getInstance().setWalletAccount(account);
            // Overwrites any address stored earlier with the chosen account's number.
            SecureStorage.getInstance(context).putEncryptedString("USER_WALLET_ADDRESS", account.getAccountNumber());
            // A null level leaves whatever KYC_COMPLETED already held.
            if (account.getKycLevel() != null) {
                SecureStorage.getInstance(context).putEncryptedString("KYC_COMPLETED", account.getKycLevel());
            }
            AppUtils.getInstance().navigateToFragment(context, WalletPinSuccessFragment.newInstance(true),
                    "WALLET_CREATE_WALLET_PIN_SUCCESS_FRAGMENT", R.id.fl_main_activity, false, true);
        }
    }
}
