/*
 * Screen for loading tokens against an amount that is either typed or derived from picked tokens.
 * onViewCreated wires the amount field, the Notes and Coins pager and the buttons, and observes
 * the activity-scoped SendTokenViewModel amount through formatAmount. The load button validates
 * and rounds the amount and checks the stored holding counts. It then opens a payment sheet where
 * one account, another UPI app or epay is chosen, and confirming opens LoadTokenFragment.
 * Selection state is spread over selectedOption, selectedIndex, selectedAccount and the flags of
 * shared AccountDetails objects, and AnalyticsTracker's token map is cleared on setup, resume and
 * destroy.
 */
package org.elnenor.token.loadtoken;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.tabs.TabLayout;

import bankaccounts.AccountListAdapter;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import app.network.request.ActionListener;

import viewmodel.SendTokenViewModel;

import analytics.AnalyticsTracker;
import session.TokenEntry;

import org.elnenor.token.MainActivity;
import org.elnenor.token.R;
import org.elnenor.token.network.model.AccountDetails;
import org.elnenor.token.onboarding.AlertDialogHelper;
import org.elnenor.token.unloadtoken.UnloadTokenParentFragment;
import org.elnenor.token.utils.AppLogger;
import org.elnenor.token.utils.AmountInputFilter;
import org.elnenor.token.utils.ScreenManager;
import org.elnenor.token.utils.AppUtils;
import org.elnenor.token.utils.SecureStorage;
import org.elnenor.token.utils.model.Token;

import androidx.core.content.ContextCompat;

import adapter.TabPagerAdapter;

import pager.TokenPageFragment;

/**
 * Also a TextWatcher whose afterTextChanged regroups the field's digits with commas.
 */
public class LoadTokenParentFragment extends Fragment implements View.OnClickListener, TextWatcher {
    private AppCompatButton loadButton;
    private AppCompatEditText amountInput;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private Context context;

    private AppCompatImageView backImage;
    /**
     * Accounts from AnalyticsTracker, never null after onViewCreated. The payment sheet copies
     * this list but shares its elements.
     */
    private List<AccountDetails> accounts;
    /**
     * Validated and possibly rounded amount from the last load tap, passed on to LoadTokenFragment
     * at confirm.
     */
    private double amount;
    private AccountListAdapter adapter;
    private SendTokenViewModel viewModel;
    /**
     * Set when Done is pressed on a non-empty field, which makes isAmountMismatched return true
     * until onResume clears it.
     */
    private boolean amountSubmitted;

    /**
     * Set only by selectAccount and never cleared. The other-UPI path therefore passes the account
     * tapped most recently in any sheet, or null if none was tapped.
     */
    private AccountDetails selectedAccount;
    /**
     * Created once in onCreate and reused whenever setupViews sets the field's filters.
     */
    private AmountInputFilter amountFilter;

    /**
     * Encodes the payment choice in the sheet: -1 means nothing chosen, 0 to 999 is an index into
     * the account list, 1000 is another UPI app and 2000 is ePay. onConfirmSelection branches on
     * exactly these ranges.
     */
    private int selectedOption = -1;
    /**
     * Index of the last account tapped. It is used to clear that account's flag when another
     * option is chosen or on confirm.
     */
    private int selectedIndex = 0;

    /**
     * Zero empties the field so the "0.00" hint shows. Positive values are shown with two
     * decimals. Negative values leave the field unchanged.
     */
    private void formatAmount(Double amountUpdated) {
        // The value goes to text and back: 1500.0 prints as "1500.0", which parses back to 1500.0.
        String amount = amountUpdated.toString();
        if (amount.contains(",")) {
            amount = amount.replaceAll(",", "");
        }
        // Every comparison here is with zero, so any zero total, including -0.0, clears the field.
        if (Double.parseDouble(amount) == 0 || Double.parseDouble(amount) == 0.0 || Double.parseDouble(amount) == 0f) {
            amountInput.setText("");
            amountInput.setHint("0.00");
        } else if (Double.parseDouble(amount) > 0) {
            // Positive totals replace the field text, so picking tokens overwrites anything typed.
            amountInput.setText(AppUtils.getInstance().formatTwoDecimals(Double.parseDouble(amount)));
        }
    }

    /**
     * Gives accounts a non-null value before setupViews runs; onViewCreated then replaces it with
     * the tracker's list.
     */
    private void ensureAccounts() {
        if (accounts == null) {
            accounts = new ArrayList<>();
        }
    }

    /**
     * Close handler of the payment sheet; it only dismisses. selectedOption and any account's
     * selected flag survive into the next sheet, and a confirm there acts on that earlier choice.
     */
    private static void dismissDialog(BottomSheetDialog bottomSheetDialog, View v) {
        bottomSheetDialog.dismiss();
    }



    /**
     * Keeps a single selection: the account at position is marked and every other one is unmarked.
     * The UPI and ePay radio buttons are unchecked too. If position is out of range, every account
     * is unmarked and selectedOption keeps its old value.
     */
    private void selectAccount(List accounts, AppCompatRadioButton otherUpi, AppCompatRadioButton epay, int position) {
            // Tapping index 2 of four accounts leaves the flags as false, false, true, false and
            // sets both selectedOption and selectedIndex to 2.
            for (int i = 0; i < accounts.size(); i++) {
                if (i == position) {
                    if (otherUpi.isChecked()) {
                        otherUpi.setChecked(false);
                    }
                    if (epay.isChecked()) {
                        epay.setChecked(false);
                    }
                    // Cast from the raw List; the sheet's list holds only AccountDetails.
                    selectedAccount = (AccountDetails) accounts.get(position);
                    ((AccountDetails) accounts.get(position)).setSelected(true);
                    // Both fields get the same index. selectedOption is reset after confirm, but
                    // selectedIndex stays so the flag can still be cleared.
                    selectedOption = position;
                    selectedIndex = position;
                } else {
                    ((AccountDetails) accounts.get(i)).setSelected(false);
                }
            }
    }

    /**
     * Only the account at selectedIndex is cleared. This relies on selectAccount keeping at most
     * one account selected, and selectedIndex pointing at it.
     */
    private void selectOtherUpi(List accounts, AppCompatRadioButton otherUpi, AppCompatRadioButton epay, View v) {
        // For an empty list the check is skipped, so only the radio buttons change.
        if (accounts !=null && accounts.size() > 0 &&
                accounts.get(selectedIndex) != null && ((AccountDetails)accounts.get(selectedIndex)).isSelected()) {
            ((AccountDetails)accounts.get(selectedIndex)).setSelected(false);
        }
        otherUpi.setChecked(true);
        if (epay.isChecked()) {
            epay.setChecked(false);
        }
        // Sentinel for the other-UPI path. It sits above any account index that onConfirmSelection
        // accepts (0 to 999).
        selectedOption = 1000;
        // Redraws the account rows so the cleared account's selection disappears.
        adapter.notifyDataSetChanged();
    }

    /**
     * Mirrors selectOtherUpi: clears the last-tapped account, checks epay, unchecks other UPI and
     * redraws the rows.
     */
    private void selectEpay(List accounts, AppCompatRadioButton epay, AppCompatRadioButton otherUpi, View v) {
        if (accounts !=null && accounts.size() > 0 &&
                accounts.get(selectedIndex) != null && ((AccountDetails)accounts.get(selectedIndex)).isSelected()) {
            ((AccountDetails)accounts.get(selectedIndex)).setSelected(false);
        }
        epay.setChecked(true);
        if (otherUpi.isChecked()) {
            otherUpi.setChecked(false);
        }
        // Sentinel for the ePay path. onConfirmSelection answers it with an under-construction
        // alert instead of navigating.
        selectedOption = 2000;
        adapter.notifyDataSetChanged();
    }

    /**
     * The mismatch flag is computed only here, at navigation, from the field text and the
     * tracker's tokens at that moment. amount, by contrast, is the value stored when load was
     * tapped. The fourth LoadTokenFragment argument is false on the account path.
     */
    private void onConfirmSelection(BottomSheetDialog bottomSheetDialog, List accounts, View v) {

        // While selectedOption is still -1, confirm does nothing and the sheet stays open.
        if(selectedOption >= 0 && selectedOption < 1000){
            bottomSheetDialog.dismiss();
            // Reset before navigating so the next sheet starts with no choice.
            selectedOption = -1;
            // The sheet's list is a shallow copy, so the selected flag sits on the shared
            // AccountDetails objects. It is cleared here so the account does not show as
            // preselected the next time the sheet opens.
            if (accounts !=null && accounts.size() > 0 &&
                    accounts.get(selectedIndex) != null && ((AccountDetails)accounts.get(selectedIndex)).isSelected()) {
                ((AccountDetails)accounts.get(selectedIndex)).setSelected(false);
            }

            AppUtils.getInstance().navigateToFragment(context, LoadTokenFragment.newInstance(amount, selectedAccount, isAmountMismatched(), false), "LOAD_TOKEN_CONFIRMATION_FRAGMENT", R.id.fl_main_activity, true, true);

        } else if(selectedOption == 1000){

                // Same reset as the account path, but no account flag is cleared here, because
                // selectOtherUpi already cleared the last-tapped one.
                bottomSheetDialog.dismiss();

            selectedOption = -1;
            // A short toast announces the redirection before the same confirmation screen opens.
            Toast.makeText(context, context.getResources().getString(R.string.message_redirection_to_other_app), Toast.LENGTH_SHORT).show();
            // Same destination as the account path, but the last argument is true. That marks the
            // load as going through another UPI app.
            AppUtils.getInstance().navigateToFragment(context, LoadTokenFragment.newInstance(amount, selectedAccount, isAmountMismatched(), true), "LOAD_TOKEN_CONFIRMATION_FRAGMENT", R.id.fl_main_activity, true, true);
        } else if(selectedOption == 2000){

                bottomSheetDialog.dismiss();

            selectedOption = -1;

            // The epay path ends at this alert: nothing is navigated and the amount is not used.
            AlertDialogHelper alertDialogHelper = new AlertDialogHelper();
            alertDialogHelper.showAlert(
                    context,
                    context.getResources().getString(R.string.text_alert),
                    context.getResources().getString(R.string.title_under_construction)
            );

        }
    }

    /**
     * The token sheet never sets selectedOption. The reset here only affects a later payment
     * sheet, clearing a choice left behind by that sheet's close button.
     */
    private void dismissTokenSheet(BottomSheetDialog bottomSheetDialog, View v) {
        bottomSheetDialog.dismiss();
        // Unlike the close button on the payment sheet, this also resets selectedOption.
        selectedOption = -1;
    }

    /**
     * Carries an empty arguments bundle; the state comes from AnalyticsTracker and the ViewModel
     * instead.
     */
    public static LoadTokenParentFragment newInstance() {
        LoadTokenParentFragment fragment = new LoadTokenParentFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Builds a new sheet and adapter on every call. The handlers capture this call's list copy and
     * radio buttons, while their results go into the fragment fields that onConfirmSelection
     * reads.
     */
    private void showPaymentGatewayDialog() {

        BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(context, R.style.ThemeOverlay_App_BottomSheetDialog);
        bottomSheetDialog.setContentView(R.layout.bottom_sheet_confirm_payment_gateway);

        AppCompatImageView btnClose = bottomSheetDialog.findViewById(R.id.iv_close);
        AppCompatButton btnConfirm = bottomSheetDialog.findViewById(R.id.btn_confirm);
        LinearLayoutCompat lLDivider = bottomSheetDialog.findViewById(R.id.ll_divider);
        CardView cvOtherUPI = bottomSheetDialog.findViewById(R.id.cv_other_upi);
        CardView cvEpay = bottomSheetDialog.findViewById(R.id.cv_sbi_epay);
        // The other-UPI card is shown even when there are no accounts.
        cvOtherUPI.setVisibility(View.VISIBLE);
        // The divider is hidden only when the account list is empty.
        if(accounts != null && accounts.size() == 0){
            lLDivider.setVisibility(View.GONE);
        }else{
            lLDivider.setVisibility(View.VISIBLE);
        }
        AppCompatRadioButton otherUpi = bottomSheetDialog.findViewById(R.id.rb_other_upi);
        AppCompatRadioButton epay = bottomSheetDialog.findViewById(R.id.rb_epay);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context, RecyclerView.VERTICAL, false);
        RecyclerView rvAccounts = bottomSheetDialog.findViewById(R.id.rv_bank_details);
        // The new ArrayList holds the same AccountDetails objects as the field. Setting
        // setSelected on items here changes the field's items too.
        List accounts = new ArrayList(LoadTokenParentFragment.this.accounts);
        LinearLayout lLBankList = bottomSheetDialog.findViewById(R.id.ll_bank_list);

        ViewGroup.LayoutParams params = lLBankList.getLayoutParams();
        // With one account the layout's own height is kept. With 2 to 5 the list wraps its
        // content. With more than 5 it is fixed at 250, which LayoutParams reads as raw pixels,
        // not dp.
        if (LoadTokenParentFragment.this.accounts.size() > 1) {
            params.height = LoadTokenParentFragment.this.accounts.size() > 5 ? 250 : ViewGroup.LayoutParams.WRAP_CONTENT;
        }
        lLBankList.setLayoutParams(params);

        // The adapter field is replaced each time the sheet opens. selectOtherUpi and selectEpay
        // refresh whichever adapter the latest sheet created.
        adapter = new AccountListAdapter(context, accounts, key -> selectAccount(accounts,otherUpi,epay,key));

        rvAccounts.setLayoutManager(linearLayoutManager);
        rvAccounts.setAdapter(adapter);


        // Each radio handler checks its own button and unchecks the other itself.
        otherUpi.setOnClickListener( v -> selectOtherUpi(accounts,otherUpi, epay, v));

        epay.setOnClickListener( v -> selectEpay(accounts,epay, otherUpi,v));

        btnClose.setOnClickListener(v -> dismissDialog(bottomSheetDialog, v));

        // Confirm gets the sheet's copy, whose elements are the shared objects whose flags it
        // clears.
        btnConfirm.setOnClickListener(v -> onConfirmSelection(bottomSheetDialog, accounts, v));
        bottomSheetDialog.show();
    }

    /**
     * Hands the list and the empty-state text view to TokenPageFragment.showSelectedTokens to
     * populate. This sheet wires only its back icon.
     */
    private void showTokenListDialog() {
        BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(context, R.style.ThemeOverlay_App_BottomSheetDialog);
        bottomSheetDialog.setContentView(R.layout.bottom_sheet_token_list_layout);
        ImageView btnClose = bottomSheetDialog.findViewById(R.id.iv_Back);
        RecyclerView rvTokenDetails = bottomSheetDialog.findViewById(R.id.rv_send_token_list);
        AppCompatTextView tvNoTokenSelected = bottomSheetDialog.findViewById(R.id.tv_no_token_selected);
        TokenPageFragment.showSelectedTokens(context, rvTokenDetails, tvNoTokenSelected);

        btnClose.setOnClickListener(v -> dismissTokenSheet(bottomSheetDialog, v));

        bottomSheetDialog.show();
    }

    //Whether the amount was typed in directly or differs from the total of the selected tokens
    private boolean isAmountMismatched(){
        String enteredAmount = "";
             if (amountInput.getText().toString() != null &&
                    !amountInput.getText().toString().isEmpty())
            enteredAmount = amountInput.getText().toString();

        boolean mismatched = false;
        int i = 0;
        double totalAmount = 0;
        List<Token> tokenList = new ArrayList<>();
        // Rebuilds Token objects from the tracker's selected-token map. Keys are ignored, and
        // order does not matter because only the sum is used.
        for (Map.Entry<String, TokenEntry> entry : AnalyticsTracker.getInstance().getSelectedTokens().entrySet()) {
            TokenEntry t = entry.getValue();
            // Inserting at the running index i only appends, in map iteration order.
            tokenList.add(i, new Token(t.getDenomination(), t.getCount()));
            i++;
        }

        // Sums denomination times quantity: two 500 notes and three 10 coins give 1030.
        for (Token token : tokenList)
            totalAmount = totalAmount + (token.getDenomination() * (double)token.getQuantity());

        // Apart from the typed-amount case, the parsed field must equal the total by exact double
        // comparison; with no tokens the total is 0.
        if (amountSubmitted)
            mismatched = true;
        else if(!(AppUtils.getInstance().parseAmount(enteredAmount) == totalAmount))
            mismatched = true;

        return (mismatched);
    }

    /**
     * The context kept here is the host activity. Later code casts it to MainActivity and
     * AppCompatActivity, so the fragment requires MainActivity as host.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // One filter instance, reused each time the field's filters are set.
        amountFilter = new AmountInputFilter();
    }

    /**
     * Turns the activity's secure flag on for as long as this view exists; onDestroyView turns it
     * off.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        AppUtils.getInstance().setSecureFlag(true, (MainActivity) context);
        return inflater.inflate(R.layout.fragment_load_token_parent, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Scoped to the activity, so other fragments asking with the same activity get this
        // instance and its amount.
        viewModel = new ViewModelProvider((AppCompatActivity) context).get(SendTokenViewModel.class);
        ensureAccounts();
        setupViews(view);
        // Tied to the view lifecycle, so updates stop once the view is destroyed. Each amount
        // change rewrites the field through formatAmount.
        viewModel.getAmount().observe(getViewLifecycleOwner(), this::formatAmount);
        // This replaces the empty list from ensureAccounts. The null fallback lets later code call
        // size() on accounts.
        accounts = AnalyticsTracker.getInstance().getAccounts();
        if (accounts == null) {
            accounts = new ArrayList<>();
        }
    }

    private void setupViews(View view) {
        AppUtils.getInstance().setStatusBarColorRes((AppCompatActivity) context, R.color.primary_color);
        // Starts from a clean state, with no token total and no selected tokens left over from
        // another screen.
        AnalyticsTracker.getInstance().setAmount(Double.parseDouble("0.00"));

        // Cleared before setupTabs creates the pager pages, so they start with an empty selection.
        AnalyticsTracker.getInstance().setSelectedTokens(new HashMap<>());
        backImage = view.findViewById(R.id.iv_load_token_back_press);
        amountInput = view.findViewById(R.id.et_amount_load_token);
        // Done with a non-empty amount drops any picked tokens and marks the amount as typed,
        // which isAmountMismatched then reports. Returning true consumes the action.
        amountInput.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                if (!TextUtils.isEmpty(amountInput.getText().toString())) {
                    AnalyticsTracker.getInstance().setSelectedTokens(new HashMap<>());
                    amountSubmitted = true;
                } else
                    amountSubmitted = false;
                // The keyboard is hidden on Done whether or not the field had text.
                ScreenManager.getInstance().hideKeyboard(context);
                return true;
            }
            // Other IME actions are not consumed and get their default handling.
            return false;
        });
        loadButton = view.findViewById(R.id.btn_load_token);
        // Load, back and view-selected-token all go to onClick, which dispatches on the view id.
        loadButton.setOnClickListener(this);
        backImage.setOnClickListener(this);
        tabLayout = view.findViewById(R.id.tl_send_token);
        viewPager = view.findViewById(R.id.vp_load_token);
        // The 12-character limit counts every character in the field, including grouping commas.
        amountInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(12), amountFilter});
        AppCompatTextView viewSelectedToken = view.findViewById(R.id.tv_load_token_view_selected_token);
        viewSelectedToken.setOnClickListener(this);
        setupTabs();
    }

    private void setupTabs() {
        // Notes is tab 0 and Coins is tab 1. The pager adapter gets the tab count, so tabs must be
        // added before it is built.
        tabLayout.addTab(tabLayout.newTab().setText(context.getString(R.string.text_notes)));
        tabLayout.addTab(tabLayout.newTab().setText(context.getString(R.string.text_coins)));
        // Pages are child fragments, so they live under this fragment's child FragmentManager and
        // go away with it.
        TabPagerAdapter adapter = new TabPagerAdapter(context, getChildFragmentManager(), tabLayout.getTabCount());
        viewPager.setAdapter(adapter);
        // Pager swipes move the tab indicator; with onTabSelected below, tab and page stay in step
        // both ways.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Tab taps drive the pager page.
                viewPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }

    @Override
    public void onStop() {
        super.onStop();
        viewModel.getAmount().removeObservers(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        viewModel.getAmount().removeObservers(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The selected-token map is held outside this fragment, so it is emptied when the fragment
        // goes away.
        AnalyticsTracker.getInstance().setSelectedTokens(new HashMap<>());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears the secure flag set in onCreateView, matching the view's lifetime.
        AppUtils.getInstance().setSecureFlag(false, (MainActivity) context);
        // The ViewModel is scoped to the activity and outlives this view, so its amount is reset
        // to zero here.
        viewModel.setAmount(Double.parseDouble("0.00"));
        viewModel.getAmount().removeObservers(this);
    }

    @Override
    public void onClick(View v) {
        // Load path: the field must be non-empty, parse above 0, round to more than 0.25 and pass
        // the holding checks before the payment sheet opens. Each failure shows an alert and
        // leaves the screen as it was.
        if (v.getId() == R.id.btn_load_token) {

            if (!TextUtils.isEmpty(amountInput.getText().toString())) {

                String amountText = amountInput.getText().toString().trim();
                // The rupee symbol may be part of the field text. It is removed before parsing.
                if (amountText.contains(context.getString(R.string.icon_e_rupee))) {
                    amountText = amountText.replace(context.getString(R.string.icon_e_rupee), "");
                }
                // A lone decimal point would not parse, so it is answered with the invalid-amount
                // alert.
                if (amountText.equalsIgnoreCase(".")) {
                    new AlertDialogHelper().showAlert(context, getString(R.string.message_not_valid_amount), "");
                } else {
                    if (!TextUtils.isEmpty(amountText)) {
                        // The parsed value must be strictly positive; the same parse is repeated
                        // below to store the amount.
                        if (AppUtils.getInstance().parseAmount(amountText) > 0) {

                            // Only amounts typed with a decimal point go through roundChange;
                            // "500" is used as parsed, 500.0.
                            amount = amountText.contains(".") ? AppUtils.getInstance().roundChange(AppUtils.getInstance().parseAmount(amountText)) : AppUtils.getInstance().parseAmount(amountText);
                            // This check runs after roundChange, so it looks at the rounded value.
                            // Anything up to and including 0.25 is rejected.
                            if ((amount <= 0.25))
                                new AlertDialogHelper().showAlert(context, getString(R.string.message_not_valid_amount), "");
                            else {
                                /*
                                 * Check holding limit
                                 * */
                                if (!TextUtils.isEmpty(SecureStorage.getInstance(context).getEncryptedString("PF_ACTIVE_TOKENS_COUNT", "")) &&
                                        !TextUtils.isEmpty(SecureStorage.getInstance(context).getEncryptedString("PF_META_MAX_TOKEN_IN_SDK", ""))) {
                                     // The holding checks run only when both stored counts are
                                     // non-empty. A count equal to the maximum is not "greater",
                                     // so it falls through to the percentage warning instead.
                                     if (Integer.parseInt(SecureStorage.getInstance(context).getEncryptedString("PF_ACTIVE_TOKENS_COUNT", "")) >
                                            Integer.parseInt(SecureStorage.getInstance(context).getEncryptedString("PF_META_MAX_TOKEN_IN_SDK", ""))
                                    ) {
                                        /*
                                         * Already exceeded its holding limit
                                         * */
                                        AlertDialogHelper alertDialogHelper = new AlertDialogHelper();
                                        // Blocking dialog: the negative label is null and
                                        // onFailure does nothing. The only way on is redeeming
                                        // tokens.
                                        alertDialogHelper.showActionDialog(context,
                                                ContextCompat.getDrawable(context, R.drawable.ic_wallet_alert),
                                                context.getResources().getString(R.string.title_holding_limits),
                                                String.format(context.getResources().getString(R.string.message_holding_limits_greater_than_max_holding), SecureStorage.getInstance(context).getEncryptedString("PF_META_MAX_TOKEN_IN_SDK", "")),
                                                null,
                                                context.getResources().getString(R.string.text_redeem_digital_rupee),
                                                new ActionListener() {
                                                    // The primary action opens the unload screen so
                                                    // tokens can be redeemed; the load does not
                                                    // continue.
                                                    @Override
                                                    public void onSuccess() {
                                                        //open unload fragment
                                                        AppUtils.getInstance().navigateToFragment(context, UnloadTokenParentFragment.newInstance(), "UNLOAD_LOAD_TOKEN_PARENT_FRAGMENT", R.id.fl_main_activity, true, true);
                                                    }

                                                    @Override
                                                    public void onFailure() {

                                                    }
                                                });
                                        // Stops here so the payment sheet below is not also shown.
                                        return;
                                    } else if (AppUtils.getInstance().percentage(Integer.parseInt(SecureStorage.getInstance(context).getEncryptedString("PF_ACTIVE_TOKENS_COUNT", "")), Integer.parseInt(SecureStorage.getInstance(context).getEncryptedString("PF_META_MAX_TOKEN_IN_SDK", ""))) >= (double) 95) {
                                        /*
                                         * will reach its holding limit
                                         * */
                                        AlertDialogHelper alertDialogHelper = new AlertDialogHelper();
                                        // Reached when percentage() of the active count against
                                        // the maximum is 95 or more. Unlike the over-limit case,
                                        // this dialog's onFailure opens the payment sheet, so the
                                        // warning can lead on to the load.
                                        alertDialogHelper.showActionDialog(context,
                                                ContextCompat.getDrawable(context, R.drawable.ic_wallet_alert),
                                                context.getResources().getString(R.string.title_holding_limits),
                                                context.getResources().getString(R.string.message_holding_limits_exceeded),
                                                context.getResources().getString(R.string.text_will_do_later),
                                                context.getResources().getString(R.string.text_redeem_digital_rupee),
                                                new ActionListener() {
                                                    @Override
                                                    public void onSuccess() {
                                                        //open unload fragment
                                                        AppUtils.getInstance().navigateToFragment(context, UnloadTokenParentFragment.newInstance(), "UNLOAD_LOAD_TOKEN_PARENT_FRAGMENT", R.id.fl_main_activity, true, true);
                                                    }

                                                    @Override
                                                    public void onFailure() {
                                                        showPaymentGatewayDialog();
                                                    }
                                                });
                                        // Returns so the payment sheet below does not also open;
                                        // onFailure opens it when chosen.
                                        return;
                                    }
                                }

                                // Reached when either stored count is empty, or when the count is
                                // within the maximum and under the warning percentage.
                                showPaymentGatewayDialog();

                            }
                        } else {
                            // Non-positive parsed amounts, such as "0", get the same
                            // invalid-amount alert.
                            new AlertDialogHelper().showAlert(context, context.getString(R.string.message_not_valid_amount), "");
                        }


                    } else {
                        // A field that held only the rupee symbol is empty after removal and lands
                        // here.
                        new AlertDialogHelper().showAlert(context, context.getString(R.string.message_not_valid_amount), "");
                    }

                }

            } else {
                // An empty field gets the enter-amount prompt instead of the invalid-amount alert.
                new AlertDialogHelper().showAlert(context, context.getString(R.string.message_enter_amount), "");
            }
        } else if (v.getId() == R.id.iv_load_token_back_press) {
            // Pops two entries at once.
            AppUtils.getInstance().popFragments(context, 2);
        } else if (v.getId() == R.id.tv_load_token_view_selected_token) {
            // Shows the picked tokens in a sheet; no amount check runs here.
            showTokenListDialog();
        }
    }

    @Override
    public void onResume() {
        // Runs after onViewCreated on first show, so amountInput and viewModel are already set.
        super.onResume();
        // Every return to this screen, for example back from confirmation, starts over: no
        // typed-amount flag, no tokens, an empty field.
        amountSubmitted = false;
        AppUtils.getInstance().hideTitleBar(context);
        AppUtils.getInstance().hideBottomMenu(context);
        AnalyticsTracker.getInstance().setSelectedTokens(new HashMap<>());
        AnalyticsTracker.getInstance().setAmount(Double.parseDouble("0.00"));
        // Emptied after the token map, so the field and the map both show no amount.
        amountInput.setText("");
        amountInput.setHint("0.00");
        viewModel.getAmount().removeObservers(this);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable editable) {
        // The listener is detached while the text is rewritten, because setText would call
        // afterTextChanged again and loop. It is reattached at the end, including after a parse
        // failure.
        amountInput.removeTextChangedListener(this);
        try {
            String originalString = editable.toString();
            // For example, text "1,2345" becomes "12345", parses to 12345.0 and is shown as
            // "12,345".
            if (originalString.contains(",")) {
                originalString = originalString.replaceAll(",", "");
            }
            // Commas from an earlier pass are removed first so the text parses. Text that is not a
            // number, such as "" or ".", throws, and the field is left as typed.
            double longval = Double.parseDouble(originalString);
            // NumberFormat.getInstance returns a DecimalFormat on Android, which the cast relies
            // on to call applyPattern.
            DecimalFormat formatter = (DecimalFormat) NumberFormat.getInstance(Locale.ROOT);

            // Groups the digits in threes and keeps no fraction digits. With Locale.ROOT the
            // separator is always a comma: 1234567 becomes "1,234,567". A fractional part is
            // rounded away, with 12.5 becoming "12" under DecimalFormat's default half-even
            // rounding.
            formatter.applyPattern("#,###,###,###");
            String formattedString = formatter.format(longval);
            amountInput.setText(formattedString);
            // Moves the cursor to the end, since the reformatted text can differ in length from
            // what was typed.
            amountInput.setSelection(amountInput.getText().length());
        } catch (NumberFormatException nfe) {
            AppLogger.getInstance().log("Number Exception :", nfe.toString());

        }
        amountInput.addTextChangedListener(this);
    }
}
