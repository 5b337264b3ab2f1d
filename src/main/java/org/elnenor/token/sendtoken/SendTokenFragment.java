/*
 * Shows the payee's name and address, a two-tab pager of token pages and an amount field, then
 * checks the typed amount before opening the user-details screen. The amount field is filled from
 * the activity-scoped SendTokenViewModel amount, observed while the fragment is resumed; pausing
 * or destroying the view sets that amount back to zero. The selected tokens live in a list on
 * MainActivity: setupViews replaces it with an empty list, the bottom sheet sorts and lists it,
 * and isAmountDifferentFromTotal sums it. onClick routes the back button, the notes button with
 * its chain of amount checks, and the selected-token label.
 */
package org.elnenor.token.sendtoken;

import android.content.Context;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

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

import viewmodel.SendTokenViewModel;

import app.network.model.PaymentDetails;

import analytics.AnalyticsTracker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.elnenor.token.MainActivity;
import org.elnenor.token.R;
import org.elnenor.token.dashboard.DashboardFragment;
import org.elnenor.token.onboarding.AlertDialogHelper;
import org.elnenor.token.utils.model.Token;
import org.elnenor.token.utils.AmountInputFilter;
import org.elnenor.token.utils.AppUtils;
import org.elnenor.token.utils.SessionManager;

import adapter.TabPagerAdapter;
import adapter.TokenListAdapter;

/**
 * Lets the user enter an amount and send tokens to the selected payee.
 */
public class SendTokenFragment extends Fragment implements View.OnClickListener {

    /**
     * Host saved in onAttach; every cast to MainActivity or AppCompatActivity in this class
     * assumes the fragment is attached to MainActivity.
     */
    private Context context;
    private SendTokenViewModel viewModel;

    /**
     * Set only in onClick once the typed text passes the empty, digit and positive checks, then
     * handed to the next screen.
     */
    private double amount = 0.00d;

    private AppCompatImageView backButton;
    private AppCompatTextView usernameView, walletAddressView, selectedTokenView;
    private AppCompatEditText amountEditText;
    private AppCompatButton notesButton;
    private TabLayout tabLayout;
    private ViewPager viewPager;

    private List<Token> tokens;

    /**
     * Read from the arguments in onCreate and stays null if none were given, which setupTabs and
     * onClick both check before use.
     */
    private PaymentDetails payeeDetails;

    /**
     * Stores the payee under the same key that onCreate reads back, so the two strings must match.
     */
    public static SendTokenFragment newInstance(PaymentDetails payeeDetails) {
        SendTokenFragment fragment = new SendTokenFragment();
        Bundle args = new Bundle();
        args.putSerializable("KEY_PAYEE_DETAILS", payeeDetails);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            payeeDetails = (PaymentDetails) getArguments().getSerializable("KEY_PAYEE_DETAILS");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Turned on for as long as this view exists; onDestroyView turns it off again with the
        // same call.
        AppUtils.getInstance().setSecureFlag(true, (MainActivity) context);

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_viewpager_parent, container, false);
        // Scoped to the activity rather than the fragment, so any fragment of the same activity
        // that asks this way gets the same instance and the same amount data.
        viewModel = new ViewModelProvider((AppCompatActivity) context).get(SendTokenViewModel.class);

        setupViews(view);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        AppUtils.getInstance().setSecureFlag(false, (MainActivity) context);
        // Clearing the shared amount here means a later view of this screen does not start with
        // the previous amount.
        viewModel.setAmount(Double.parseDouble("0.00"));
        viewModel.getAmount().removeObservers(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Observed with this fragment as owner, so the removeObservers(this) calls below remove it.
        viewModel.getAmount().observe(this, this::updateAmountText);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaving the screen discards the chosen amount in both the view model and the tracker,
        // and detaches the observer added in onResume.
        viewModel.setAmount(Double.parseDouble("0.00"));
        AnalyticsTracker.getInstance().setAmount(Double.parseDouble("0.00"));
        viewModel.getAmount().removeObservers(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Repeats the removal from onPause; removing an observer that is already gone does
        // nothing.
        viewModel.getAmount().removeObservers(this);
    }

    /**
     * setup initial views of the fragment
     */
    private void setupViews(View view) {
        ((MainActivity) context).tokens = new ArrayList<>();
        AnalyticsTracker.getInstance().setSelectedTokens(new HashMap<>());
        // setupViews also resets the MainActivity token list and the pages' selection, so every
        // new view starts with no tokens selected.
        AppUtils.getInstance().setStatusBarColorRes((AppCompatActivity) context, R.color.primary_color);
        AnalyticsTracker.getInstance().setAmount(Double.parseDouble("0.00"));
        //ImageView
        backButton = view.findViewById(R.id.iv_send_token_back_press);
        backButton.setOnClickListener(this);

        //TextView
        usernameView = view.findViewById(R.id.tv_send_token_username);
        walletAddressView = view.findViewById(R.id.tv_send_token_wallet_address);
        selectedTokenView = view.findViewById(R.id.tv_send_token_view_selected_token);

        //EditText
        amountEditText = view.findViewById(R.id.et_amount_send_token);
        // Limits the field to 12 characters, then applies AmountInputFilter to each edit.
        amountEditText.setFilters(new InputFilter[]{
                new InputFilter.LengthFilter(12), new AmountInputFilter()});

        //TabLayout
        tabLayout = view.findViewById(R.id.tl_send_token);

        //ViewPager
        viewPager = view.findViewById(R.id.vp_send_token);

        //Button
        notesButton = view.findViewById(R.id.btn_notes_send_token);
        notesButton.setOnClickListener(this);

        selectedTokenView.setOnClickListener(this);

        AppUtils.getInstance().hideTitleBar(context);
        AppUtils.getInstance().hideBottomMenu(context);

        // Runs last because it writes to the views found above.
        setupTabs();
    }

    /**
     * Shows the payee details on top of the view and sets up the token tabs
     */
    private void setupTabs() {
        // With no payee both header texts keep their layout values; with no name only the address
        // is set.
        if (payeeDetails != null) {
            if (payeeDetails.getName() != null) {
                usernameView.setText("Sending to " + payeeDetails.getName());
            }

            walletAddressView.setText(payeeDetails.getVpa());
        }

        tabLayout.addTab(tabLayout.newTab().setText(context.getString(R.string.text_notes)));
        tabLayout.addTab(tabLayout.newTab().setText(context.getString(R.string.text_coins)));

        // Given the tab count, which is 2 after the two addTab calls above.
        TabPagerAdapter adapter = new TabPagerAdapter(context, getChildFragmentManager(), tabLayout.getTabCount());
        viewPager.setAdapter(adapter);

        // Moves the tab indicator when the user swipes pages; the tab listener below does the
        // reverse, so tabs and pages stay in step both ways.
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

    /**
     * Orders tokens by ascending value.
     */
    private static int compareTokens(Token first, Token second) {
        // Example: values 5 and 10 give a negative result, so the 5 token sorts first.
        return Double.compare(first.getValue(), second.getValue());
    }

    private void showTokenListSheet() {
        final BottomSheetDialog dialog = new BottomSheetDialog(context, R.style.ThemeOverlay_App_BottomSheetDialog);
        dialog.setContentView(R.layout.bottom_sheet_token_list_layout);
        AppCompatImageView backButton = dialog.findViewById(R.id.iv_Back);

        // Sorts the activity's list in place, so the new order stays for every later reader of
        // that list, not just this sheet.
        if (((MainActivity) context).tokens != null && ((MainActivity) context).tokens.size() > 0) {
            Collections.sort(((MainActivity) context).tokens, SendTokenFragment::compareTokens);
        }

        RecyclerView tokenListRecyclerView = dialog.findViewById(R.id.rv_send_token_list);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
        tokenListRecyclerView.setLayoutManager(linearLayoutManager);
        // The adapter gets the same list instance that was just sorted.
        TokenListAdapter tokenListAdapter = new TokenListAdapter(context, ((MainActivity) context).tokens);
        tokenListRecyclerView.setAdapter(tokenListAdapter);


        backButton.setOnClickListener(v -> {
            dialog.dismiss();
        });
        dialog.show();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.iv_send_token_back_press) {
            AppUtils.getInstance().navigateToFragment(context, DashboardFragment.newInstance(),
                    "DASHBOARD_FRAGMENT", R.id.fl_main_activity, false, true);
        } else if (view.getId() == R.id.btn_notes_send_token) {

            // An empty field means nothing was chosen, so the user is asked to swipe a token.
            if (TextUtils.isEmpty(amountEditText.getText().toString())) {
                AlertDialogHelper helper = new AlertDialogHelper();
                helper.showAlert(context, context.getString(R.string.message_please_swipe_token_to_send_token), "");
                return;
            } else {
                String amountText = amountEditText.getText().toString();
                // The field text may carry the currency icon; it is stripped before any number
                // check.
                if (amountText.contains(context.getString(R.string.icon_e_rupee))) {
                    amountText = amountText.replace(context.getString(R.string.icon_e_rupee), "");
                }

                // At least one digit from 1 to 9 is required, so "0" or "0.00" is turned away here
                // before any parsing.
                if (!TextUtils.isEmpty(amountText) && amountText.matches(".*[1-9].*")) {
                    // Example: "0.5" contains 5 and parses to 0.5, so it goes on to the balance
                    // checks.
                    if (Double.parseDouble(amountText) > 0) {

                        if (amountText.contains(".")) {
                            // Amounts with a decimal point go through roundChange; whole numbers
                            // are parsed as typed.
                            amount = AppUtils.getInstance().roundChange(Double.parseDouble(amountText));
                        } else {
                            amount = Double.parseDouble(amountText);
                        }

                        // A null or empty stored balance cannot be compared, so it is reported as
                        // an invalid amount; an amount above the balance falls to the alert
                        // further down.
                        if (SessionManager.getInstance().getBalance() == null || TextUtils.isEmpty(SessionManager.getInstance().getBalance())) {
                            AlertDialogHelper helper = new AlertDialogHelper();
                            helper.showAlert(context, context.getString(R.string.message_invalid_amount), "");
                        } else if (amount <= Double.parseDouble(SessionManager.getInstance().getBalance())) {

                            // The lower bound is inclusive: 0.25 is rejected while 0.26 moves on.
                            if (amount <= 0.25) {
                                AlertDialogHelper helper = new AlertDialogHelper();
                                helper.showAlert(context, getString(R.string.message_not_valid_amount), "");

                            } else {

                                if (payeeDetails != null) {
                                    AnalyticsTracker.getInstance().setPayeeDetails(payeeDetails);
                                    // Passes the amount, the payee and whether the typed amount
                                    // differs from the summed token value.
                                    AppUtils.getInstance().navigateToFragment(context, SendTokenUserDetailsFragment.newInstance(amount, payeeDetails, isAmountDifferentFromTotal()),
                                            "SEND_TOKEN_USER_DETAILS_FRAGMENT", R.id.fl_main_activity, false, true);
                                } else {
                                    AlertDialogHelper helper = new AlertDialogHelper();
                                    helper.showAlert(context, context.getString(R.string.alert_enter_valid_vpa), "");
                                }
                            }

                        } else {
                            AlertDialogHelper helper = new AlertDialogHelper();
                            helper.showAlert(context, context.getString(R.string.message_invalid_amount),
                                    context.getString(R.string.message_amount_less_than_balance));
                        }

                    } else {
                        AlertDialogHelper helper = new AlertDialogHelper();
                        helper.showAlert(context, context.getString(R.string.message_please_swipe_token_to_send_token), "");
                    }
                } else {
                    AlertDialogHelper helper = new AlertDialogHelper();
                    helper.showAlert(context, context.getString(R.string.message_please_swipe_token_to_send_token), "");
                }
            }
        } else if (view.getId() == R.id.tv_send_token_view_selected_token) {
            // The list is never null here because setupViews sets it to an empty list; the sheet
            // opens only when tokens have been added.
            if (((MainActivity) context).tokens.size() > 0) {
                showTokenListSheet();
            } else {
                AlertDialogHelper helper = new AlertDialogHelper();
                helper.showAlert(context, context.getString(R.string.message_please_swipe_token_to_send_token), "");
            }
        }
    }

    /**
     * Turns the observed value into text, drops any commas, parses it again and shows it in the
     * field through formatTwoDecimals.
     */
    private void updateAmountText(Double selectedAmount) {
        final String amountData = selectedAmount.toString();
        String finalAmount = amountData.contains(",") ? amountData.replaceAll(",", "") : amountData;
        amountEditText.setText(AppUtils.getInstance().formatTwoDecimals(Double.parseDouble(finalAmount)));
    }

    /**
     * Adds value times quantity for every token in the activity list and compares the sum exactly
     * with the typed amount once the icon is stripped. Example: tokens 10 x 2 and 5 x 1 give 25,
     * so typed "25" returns false and "20" returns true. It is called only after the checks in
     * onClick, when the field holds a number that parses.
     */
    private boolean isAmountDifferentFromTotal() {
        String amountText = "";
        if (amountEditText.getText().toString() != null && !amountEditText.getText().toString().isEmpty()) {
            amountText = amountEditText.getText().toString().replace(context.getString(R.string.icon_e_rupee), "");
        }
        double totalTokensValue = 0;

        for (Token token : ((MainActivity) context).tokens) {
            totalTokensValue += ((token.getValue() * token.getQuantity()));
        }

        if (Double.parseDouble(amountText) != totalTokensValue) {
            return true;
        } else {
            return false;
        }
    }
}
