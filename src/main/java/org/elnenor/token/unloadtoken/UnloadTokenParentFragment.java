/*
 * Collects an unload amount and a bank account, then opens UnloadTokenFragment with both. The
 * amount is either typed or comes from the activity-scoped SendTokenViewModel, whose updates are
 * written into the field. Tokens picked in the pager live in AnalyticsTracker's selected-token
 * map, which this screen resets on entry, on Done after typing, and on destroy. Next checks the
 * amount, the session balance and the linked accounts in that order and drops a pick that does not
 * match the amount. Only then does it open the account sheet, and confirming an account there is
 * what moves on.
 */
package org.elnenor.token.unloadtoken;

import android.content.Context;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import adapter.TabPagerAdapter;
import analytics.AnalyticsTracker;
import app.network.request.FragmentTags;
import bankaccounts.AccountListAdapter;
import pager.TokenPageFragment;
import viewmodel.SendTokenViewModel;

import org.elnenor.token.R;
import org.elnenor.token.network.model.AccountDetails;
import org.elnenor.token.onboarding.AlertDialogHelper;
import org.elnenor.token.utils.AmountInputFilter;
import org.elnenor.token.utils.AppUtils;
import org.elnenor.token.utils.ScreenManager;
import org.elnenor.token.utils.SessionManager;

/**
 * First screen of an unload, the twin of LoadTokenParentFragment: an amount typed in or
 * notes/coins picked in the pager (the pick goes into the tracker's selected-token map, which
 * UnloadTokenFragment reads), then a linked bank account chosen in a sheet. It leads to
 * UnloadTokenFragment(amount, account). Back from UnloadTokenFragment returns here; back from here
 * goes to the dashboard (MainActivity).
 */
public class UnloadTokenParentFragment extends Fragment implements View.OnClickListener {

    private Context context;
    /**
     * The single value read by Next; typed input and view-model updates both end up here.
     */
    private AppCompatEditText amountInput;
    /**
     * Obtained from the activity, so it is the same instance that any other fragment of that
     * activity gets for SendTokenViewModel.
     */
    private SendTokenViewModel viewModel;
    /**
     * Taken from AnalyticsTracker in onViewCreated and never null afterwards; the account sheet
     * marks selection on these same objects.
     */
    private List<AccountDetails> accounts;
    /**
     * Null until a row is tapped in the account sheet, and reset to null each time the sheet
     * opens.
     */
    private AccountDetails selectedAccount;
    /**
     * Parsed from the field on Next and passed to UnloadTokenFragment when an account is
     * confirmed.
     */
    private double amount;

    public static UnloadTokenParentFragment newInstance() {
        UnloadTokenParentFragment fragment = new UnloadTokenParentFragment();
        // An empty arguments bundle is set, so getArguments is non-null even though nothing is
        // read from it.
        fragment.setArguments(new Bundle());
        return fragment;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_unload_token_parent, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        viewModel = new ViewModelProvider((AppCompatActivity) context).get(SendTokenViewModel.class);
        AppUtils.getInstance().setStatusBarColorRes((AppCompatActivity) context, R.color.primary_color);
        // The tracker's amount and pick are cleared on every view creation, so tokens from an
        // earlier flow are not carried in.
        AnalyticsTracker.getInstance().setAmount(0);
        AnalyticsTracker.getInstance().setSelectedTokens(new HashMap<>());

        AppCompatImageView back = view.findViewById(R.id.iv_unload_token_back_press);
        back.setOnClickListener(this);
        amountInput = view.findViewById(R.id.et_amount_unload_token);
        // Input is capped at 12 characters and further shaped by AmountInputFilter.
        amountInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(12), new AmountInputFilter()});
        // Done with a typed amount drops any picked tokens, so the amount decides the tokens.
        amountInput.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                // An empty field on Done keeps the current pick.
                if (!TextUtils.isEmpty(amountInput.getText().toString())) {
                    AnalyticsTracker.getInstance().setSelectedTokens(new HashMap<>());
                }
                ScreenManager.getInstance().hideKeyboard(context);
                // Returning true consumes Done; other actions return false and get the default
                // handling.
                return true;
            }
            return false;
        });
        AppCompatButton unloadButton = view.findViewById(R.id.btn_unload_token_next);
        unloadButton.setOnClickListener(this);
        AppCompatTextView viewSelected = view.findViewById(R.id.tv_unload_token_view_selected_token);
        viewSelected.setOnClickListener(this);

        TabLayout tabLayout = view.findViewById(R.id.tl_unload_token);
        ViewPager viewPager = view.findViewById(R.id.vp_unload_token);
        tabLayout.addTab(tabLayout.newTab().setText(context.getString(R.string.text_notes)));
        tabLayout.addTab(tabLayout.newTab().setText(context.getString(R.string.text_coins)));
        viewPager.setAdapter(new TabPagerAdapter(context, getChildFragmentManager(), tabLayout.getTabCount()));
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(viewPager));

        // Observed with the view's lifecycle owner, so updates stop when the view is destroyed;
        // each new total replaces whatever was typed.
        viewModel.getAmount().observe(getViewLifecycleOwner(), this::formatAmount);
        accounts = AnalyticsTracker.getInstance().getAccounts();
        // A null list becomes empty, which Next then reports as needing a linked bank account.
        if (accounts == null) {
            accounts = new ArrayList<>();
        }
    }

    /**
     * Zero empties the field so the "0.00" hint shows; a positive total is shown with two decimals.
     */
    private void formatAmount(Double total) {
        // A null total is treated like zero; a total of 125.5, for example, goes through
        // formatTwoDecimals.
        if (total == null || total <= 0) {
            amountInput.setText("");
            amountInput.setHint("0.00");
        } else {
            amountInput.setText(AppUtils.getInstance().formatTwoDecimals(total));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Done in onResume so the bars are hidden again on returning from UnloadTokenFragment.
        AppUtils.getInstance().hideTitleBar(context);
        AppUtils.getInstance().hideBottomMenu(context);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Resets the shared amount, so a later view of this screen, which observes it, does not
        // start with the old total.
        viewModel.setAmount(0);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the pick when the fragment itself goes away, not just its view.
        AnalyticsTracker.getInstance().setSelectedTokens(new HashMap<>());
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.iv_unload_token_back_press) {
            AppUtils.getInstance().popFragments(context, 2);
        } else if (v.getId() == R.id.tv_unload_token_view_selected_token) {
            showTokenListDialog();
        } else if (v.getId() == R.id.btn_unload_token_next) {
            // A null Editable is treated as empty text.
            String amountText = amountInput.getText() != null ? amountInput.getText().toString().trim() : "";
            // The rupee icon string is removed so that only the number is parsed.
            amountText = amountText.replace(context.getString(R.string.icon_e_rupee), "");
            if (TextUtils.isEmpty(amountText)) {
                new AlertDialogHelper().showAlert(context, context.getString(R.string.message_enter_amount), "");
                return;
            }
            try {
                // An unparsable value becomes 0 and is then rejected by the non-positive check
                // below.
                amount = AppUtils.getInstance().parseAmount(amountText);
            } catch (NumberFormatException e) {
                amount = 0;
            }
            // The checks run in order (non-positive amount, then missing or lower balance, then no
            // accounts), and only the first failure is shown.
            String balance = SessionManager.getInstance().getBalance();
            if (amount <= 0) {
                new AlertDialogHelper().showAlert(context, context.getString(R.string.message_not_valid_amount), "");
            } else if (TextUtils.isEmpty(balance) || amount > Double.parseDouble(balance)) {
                new AlertDialogHelper().showAlert(context, context.getString(R.string.text_alert),
                        context.getString(R.string.message_insufficient_balance));
            } else if (accounts.isEmpty()) {
                new AlertDialogHelper().showAlert(context, context.getString(R.string.text_alert),
                        context.getString(R.string.text_link_bank_account_to_proceed));
            } else {
                // A pick that does not add up to the amount is dropped, so the confirmation screen
                // builds the tokens for the amount from the wallet.
                if (TokenPageFragment.totalOf(AnalyticsTracker.getInstance().getSelectedTokens()) != amount) {
                    AnalyticsTracker.getInstance().setSelectedTokens(new HashMap<>());
                }
                // The amount field already holds the parsed value, which the confirm button later
                // passes on.
                showAccountDialog();
            }
        }
    }

    private void showAccountDialog() {
        BottomSheetDialog dialog = new BottomSheetDialog(context, R.style.ThemeOverlay_App_BottomSheetDialog);
        dialog.setContentView(R.layout.bottom_sheet_select_bank_account);
        AppCompatImageView close = dialog.findViewById(R.id.iv_select_bank_close);
        AppCompatButton confirm = dialog.findViewById(R.id.btn_select_bank_confirm);
        RecyclerView list = dialog.findViewById(R.id.rv_select_bank_account);
        // Every opening starts with nothing selected, so a choice made in a sheet that was
        // dismissed cannot carry over.
        selectedAccount = null;
        for (AccountDetails account : accounts) {
            account.setSelected(false);
        }
        list.setLayoutManager(new LinearLayoutManager(context, RecyclerView.VERTICAL, false));
        // Tapping a row marks only that row as selected and records it, which gives single
        // selection.
        list.setAdapter(new AccountListAdapter(context, accounts, position -> {
            for (int i = 0; i < accounts.size(); i++) {
                accounts.get(i).setSelected(i == position);
            }
            selectedAccount = accounts.get(position);
        }));
        // Closing leaves selectedAccount as it is, but the next opening resets it.
        close.setOnClickListener(v -> dialog.dismiss());
        // Confirm does nothing until an account is chosen.
        confirm.setOnClickListener(v -> {
            if (selectedAccount != null) {
                dialog.dismiss();
                // The flag is cleared on the shared account object before that object is passed
                // on.
                selectedAccount.setSelected(false);
                // The amount sent is the one parsed when Next was pressed.
                AppUtils.getInstance().navigateToFragment(context, UnloadTokenFragment.newInstance(amount, selectedAccount),
                        FragmentTags.UN_LOAD_TOKEN_CONFIRMATION_TAG, R.id.fl_main_activity, true, true);
            }
        });
        dialog.show();
    }

    private void showTokenListDialog() {
        BottomSheetDialog dialog = new BottomSheetDialog(context, R.style.ThemeOverlay_App_BottomSheetDialog);
        dialog.setContentView(R.layout.bottom_sheet_token_list_layout);
        View close = dialog.findViewById(R.id.iv_Back);
        RecyclerView list = dialog.findViewById(R.id.rv_send_token_list);
        AppCompatTextView noToken = dialog.findViewById(R.id.tv_no_token_selected);
        // Filling the list and the no-token view is left to TokenPageFragment.showSelectedTokens,
        // which works from the current pick.
        TokenPageFragment.showSelectedTokens(context, list, noToken);
        close.setOnClickListener(v -> dialog.dismiss());
        dialog.show();
    }
}
