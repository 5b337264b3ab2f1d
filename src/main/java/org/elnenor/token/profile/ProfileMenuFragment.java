/*
 * Reads the user name, phone number, VPA, wallet address and KYC level from SecureStorage when the
 * view is created and binds them into the ProfileBinding views. The QR code is taken from
 * AnalyticsTracker's cache, or generated and cached. Seven fixed ProfileMenuItem rows feed
 * ProfileMenuAdapter, whose clicks come back to onMenuItemClicked. Most rows open another screen
 * in fl_main_activity; the deregister row runs CLUtilities.syncWallet behind a loader and handles
 * the outcome in onDeregisterResult. onResume reapplies the title, colors and bottom-nav state,
 * and the share button builds a separate card bitmap and shares it through binding.ivShareCard.
 */
package org.elnenor.token.profile;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;

import qr.QrCodeGenerator;

import java.util.ArrayList;
import java.util.List;

import analytics.AnalyticsTracker;

import org.elnenor.token.MainActivity;
import org.elnenor.token.R;
import org.elnenor.token.onboarding.AlertDialogHelper;
import org.elnenor.token.utils.AppLogger;
import org.elnenor.token.utils.AppUtils;
import org.elnenor.token.utils.CLUtilities;
import org.elnenor.token.utils.ScreenManager;
import org.elnenor.token.utils.SecureStorage;

import androidx.core.content.ContextCompat;

import adapters.ProfileMenuAdapter;

import bindings.ProfileBinding;

import app.deregister.WalletDetailsFragment;

import menu.ProfileMenuItem;

import support.HelpSupportFragment;

/**
 * Profile screen showing the user's details, KYC status, QR code and the settings menu.
 */
public class ProfileMenuFragment extends Fragment {

    /**
     * Created in onCreateView. populateProfile, onDeregisterResult's callers and shareQrCode all
     * reach the views through it, so none of them may run before the view exists.
     */
    private ProfileBinding binding;
    private Context context;
    /**
     * userName and vpa are fields because shareQrCode, run later on a tap, rebuilds the same QR
     * URI from them; the phone number and wallet address stay local to populateProfile.
     */
    private String userName = "";
    private String vpa = "";

    /**
     * {@inheritDoc}
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // onCreate and populateProfile both read this, so it has to be set here before onCreate
        // runs.
        this.context = context;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set here and again in onResume because other screens, such as LinkedBanksFragment, hide
        // or change the shared title bar.
        AppUtils.getInstance().setTitleBar(context, context.getResources().getString(R.string.title_profile));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated fresh on each view creation, so populateProfile below always binds into new
        // views.
        binding = ProfileBinding.inflate(inflater, container, false);
        // Recorded each time the view is inflated, not only on the first visit.
        AnalyticsTracker.getInstance().setProfileShown(true);
        return binding.getRoot();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onResume() {
        super.onResume();
        // The host must be a MainActivity for the bottom-nav cast at the end of this method.
        AppUtils.getInstance().setTitleBar(context, context.getResources().getString(R.string.title_profile));
        // The colors are applied on each resume, next to the title, because another screen may
        // have left the shared title bar in different colors.
        AppUtils.getInstance().setTitleBarColors(context, ContextCompat.getColor(context, R.color.primary_color), ContextCompat.getColor(this.context, R.color.white));
        // This cast also requires the host to be an AppCompatActivity; onViewCreated makes the
        // same cast.
        AppUtils.getInstance().setStatusBarColorRes((AppCompatActivity) context, R.color.primary_color);
        // Shows the bottom menu again after screens such as WalletLinkOptionFragment have hidden
        // it.
        AppUtils.getInstance().showBottomMenu(context);
        ((MainActivity) context).checkBottomNavItem(R.id.bnv_profile);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The status bar color is set both here and in onResume, so it is already right when the
        // view first appears.
        AppUtils.getInstance().setStatusBarColorRes((AppCompatActivity) context, R.color.primary_color);
        // Runs once per view creation, not on resume, so stored values changed elsewhere show only
        // after the view is recreated.
        populateProfile();
    }

    private void populateProfile() {
        // Every read uses "" as its default, so a missing value shows as blank text and the string
        // calls below never see null.
        userName = SecureStorage.getInstance(context).getEncryptedString("USER_NAME", "");
        // The phone number is needed only to build the masked form below and is not kept.
        final String mobileNo = SecureStorage.getInstance(context).getEncryptedString("PHONE_NUMBER", "");
        vpa = SecureStorage.getInstance(context).getEncryptedString("USER_VPA", "");
        final String walletAddress = SecureStorage.getInstance(context).getEncryptedString("USER_WALLET_ADDRESS", "");
        binding.tvUserName.setText(userName);
        // The address is put into the text_wallet_id template, and ScreenManager.formatLabel then
        // pairs it with the wallet-address label.
        binding.tvWalletAddress.setText(ScreenManager.formatLabel(context.getResources().getString(R.string.text_wallet_address_colon),
                String.format(context.getResources().getString(R.string.text_wallet_id), walletAddress)));
        // maskString receives the last four characters of the number, the full length and "*" as
        // the fill. An empty stored number gives length 0.
        String maskedMobileNo = AppUtils.getInstance().maskString(AppUtils.getInstance().lastChars(4, mobileNo), mobileNo.length(), "*");
        // The same masked number feeds both this row and the QR description on the next line. The
        // mobile and VPA labels are literal strings, not resources.
        binding.tvMobileNo.setText(ScreenManager.formatLabel("Mobile No :", String.format(context.getResources().getString(R.string.text_mobile_no), maskedMobileNo)));
        binding.tvQrDescription.setText(ScreenManager.formatLabel("", String.format(context.getResources().getString(R.string.description_qr), maskedMobileNo)));
        binding.tvVpa.setText(ScreenManager.formatLabel("VPA :", String.format(context.getResources().getString(R.string.text_vpa), vpa)));
        binding.tvVersion.setText(String.format(context.getResources().getString(R.string.text_version), "1.6"));
        // The stored KYC level is matched case-insensitively: "FULL", "MIN", and anything else,
        // including the empty default, falls to the red prompt.
        if (SecureStorage.getInstance(context).getEncryptedString("KYC_COMPLETED", "").equalsIgnoreCase("FULL")) {
            // Full KYC gets the green background and text; the orange and red branches below
            // differ only in drawable, string and color.
            binding.layoutKycStatus.setBackground(ContextCompat.getDrawable(context,
                    R.drawable.ic_profile_green_background));
            binding.tvKycStatus.setText(context.getResources().getString(R.string.kyc_status_profile));
            binding.tvKycStatus.setTextColor(ContextCompat.getColor(context,
                    R.color.color_status_green));
        } else if (SecureStorage.getInstance(context).getEncryptedString("KYC_COMPLETED", "").equalsIgnoreCase("MIN")) {
            // This branch reads storage a second time rather than reusing the first read; both
            // reads see the same stored value.
            binding.layoutKycStatus.setBackground(ContextCompat.getDrawable(context,
                    R.drawable.ic_profile_orange_background));
            binding.tvKycStatus.setText(context.getResources().getString(R.string.text_you_are_a_minimum_kyc_member));
            binding.tvKycStatus.setTextColor(ContextCompat.getColor(context, R.color.status_orange));
        } else {
            binding.layoutKycStatus.setBackground(ContextCompat.getDrawable(context,
                    R.drawable.ic_profile_red_background));
            binding.tvKycStatus.setText(context.getResources().getString(R.string.text_to_use_wallet_complete_kyc));
            binding.tvKycStatus.setTextColor(ContextCompat.getColor(context, R.color.status_red));
        }

        // Reuse the cached QR code if one was generated before
        if (AnalyticsTracker.getInstance().getQrBitmap() != null) {
            binding.ivQrCode.setImageBitmap(AnalyticsTracker.getInstance().getQrBitmap());
        } else {
            QrCodeGenerator qrCodeGenerator = new QrCodeGenerator();
            // The content comes from buildQrUri with the stored name and VPA and an empty third
            // argument, drawn with the blue logo; shareQrCode builds identical content.
            Bitmap qrBitmap = qrCodeGenerator.generate(context,
                    AppUtils.getInstance().buildQrUri(context, userName, vpa, ""), R.drawable.icon_qr_logo_bg_blue);
            // Nothing in this class clears the cached bitmap, so a later change of name or VPA
            // keeps showing the first code generated.
            AnalyticsTracker.getInstance().setQrBitmap(qrBitmap);
            binding.ivQrCode.setImageBitmap(qrBitmap);
        }
        // Sharing goes through onQrClicked to shareQrCode, which generates its own bitmap instead
        // of reusing the one shown.
        binding.btnShareQr.setOnClickListener(v -> onQrClicked(v));
        // The order of these adds is the on-screen order of the rows. Each item takes a title, a
        // description and an icon; the deregister row has an empty description.
        List<ProfileMenuItem> menuItems = new ArrayList<>();
        menuItems.add(
            new ProfileMenuItem(
                context.getResources().getString(R.string.about_wallet_profile),
                context.getResources().getString(R.string.text_profile_about_wallet_info),
                R.drawable.ic_icon_wallet));
        menuItems.add(new ProfileMenuItem(context.getResources().getString(R.string.bank_details_profile),
                context.getResources().getString(R.string.text_profile_bank_details_info),
                R.drawable.ic_icon_wallet));
        menuItems.add(new ProfileMenuItem(context.getResources().getString(R.string.transaction_history),
                context.getResources().getString(R.string.text_profile_transaction_history_info),
                R.drawable.ic_history_black));
        menuItems.add(new ProfileMenuItem(context.getResources().getString(R.string.recovery_flag_profile),
                context.getResources().getString(R.string.text_profile_recovery_code_info),
                R.drawable.ic_icon_questionmark));
        menuItems.add(new ProfileMenuItem(context.getResources().getString(R.string.pin_settings_profile),
                context.getResources().getString(R.string.text_change_pin),
                R.drawable.ic_icon_questionmark));
        menuItems.add(new ProfileMenuItem(context.getResources().getString(R.string.deregister_wallet_profile), "",
                R.drawable.ic_icon_wallet));
        menuItems.add(new ProfileMenuItem(context.getResources().getString(R.string.help_and_support_profile),
                context.getResources().getString(R.string.description_help_and_support),
                R.drawable.ic_icon_questionmark));

        // Vertical and not reversed, so the first item added appears at the top.
        binding.rvMenu.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
        // Turns off the list's own nested scrolling so it does not scroll separately from its
        // parent.
        binding.rvMenu.setNestedScrollingEnabled(false);

        // Draws ic_bottom_blue_line between the rows in place of the default divider drawable.
        DividerItemDecoration dividerDecoration = new DividerItemDecoration(context, LinearLayoutManager.VERTICAL);
        dividerDecoration.setDrawable(ContextCompat.getDrawable(context, R.drawable.ic_bottom_blue_line));
        binding.rvMenu.addItemDecoration(dividerDecoration);

        // Clicks are dispatched by title, not position; see onMenuItemClicked.
        ProfileMenuAdapter menuAdapter = new ProfileMenuAdapter(context, menuItems, (position, title) -> onMenuItemClicked(position, title));
        // A new adapter is set on every view creation, together with the fresh binding.
        binding.rvMenu.setAdapter(menuAdapter);
    }


    /**
     * Receives the tapped view but only starts shareQrCode.
     */
    private void onQrClicked(View v) {
        shareQrCode();
    }

    /**
     * Receives the outcome of the CLUtilities.syncWallet call started by the deregister menu row.
     */
    private void onDeregisterResult(Boolean isSuccess) {
        AppUtils.getInstance().dismissLoader(context);
        // isSuccess must be non-null because it is unboxed here. The loader is dismissed before
        // either branch.
        if (isSuccess) {
            // On success, WalletDetailsFragment opens only when the tracker reports the metadata
            // as loaded. Otherwise a connection check and metadata fetch start, and this method
            // opens no screen.
            if (AnalyticsTracker.getInstance().isMetaLoaded()) {
                final WalletDetailsFragment walletDetailsFragment = new WalletDetailsFragment();
                // Uses the tag "ABOUT WALLET", the same one the About wallet menu row uses for
                // ProfileFragment.
                AppUtils.getInstance().navigateToFragment(context, walletDetailsFragment, "ABOUT WALLET", R.id.fl_main_activity, true, true);
            } else {
                AppUtils.getInstance().checkConnectionAndFetchMeta(context);
            }
        } else {
            final AlertDialogHelper alertDialogHelper = new AlertDialogHelper();
            // A failed sync shows an alert with message_err_update_balance_failed and leaves the
            // user on the profile screen.
            alertDialogHelper.showAlert(context, context.getResources().getString(R.string.text_alert), context.getResources().getString(R.string.message_err_update_balance_failed));
        }
    }

    /**
     * Called by the adapter with the tapped row's position and title. Only the title decides the
     * action, and a title that matches no branch does nothing.
     */
    private void onMenuItemClicked(final int position, final String title) {
        // Items are matched by displayed title against the same string resources used to build the
        // menu. Renaming a resource keeps both in step, and reordering the menu needs no change
        // here.
        if (title.equalsIgnoreCase(context.getResources().getString(R.string.about_wallet_profile))) {
            // Every screen opened from this menu goes into fl_main_activity with the same two
            // trailing true flags, as does the success path of onDeregisterResult.
            AppUtils.getInstance().navigateToFragment(context, new ProfileFragment(), "ABOUT WALLET", R.id.fl_main_activity, true, true);
        } else if (title.equalsIgnoreCase(context.getResources().getString(R.string.bank_details_profile))) {
            AppUtils.getInstance().navigateToFragment(context, new LinkedBanksFragment(), "BANK_DETAILS", R.id.fl_main_activity, true, true);
        } else if (title.equalsIgnoreCase(context.getResources().getString(R.string.transaction_history))) {
            // The argument passed here is the literal string "KEY_FRAGMENT_IS_FROM_PROFILE", not a
            // boolean.
            AppUtils.getInstance().navigateToFragment(context,
                    TransactionHistoryFragment.newInstance("KEY_FRAGMENT_IS_FROM_PROFILE"),
                    "TRANSACTION_HISTORY_FRAGMENT",
                    R.id.fl_main_activity, true, true);
        } else if (title.equalsIgnoreCase(context.getResources().getString(R.string.recovery_flag_profile))) {
            // Opens RecoveryCodeFragment with its no-argument constructor rather than a factory
            // method.
            AppUtils.getInstance().navigateToFragment(context, new RecoveryCodeFragment(), "RECOVERABLE_WALLET_FRAGMENT", R.id.fl_main_activity, true, true);
        } else if (title.equalsIgnoreCase(context.getResources().getString(R.string.deregister_wallet_profile))) {
            // The loader shown here is dismissed in onDeregisterResult on both outcomes.
            AppUtils.getInstance().showLoader(context, context.getString(R.string.text_please_wait));
            // The deregister row opens no screen itself: it runs syncWallet and lets
            // onDeregisterResult decide what follows.
            CLUtilities.getInstance().syncWallet(context, isSuccess -> onDeregisterResult(isSuccess));
        } else if (title.equalsIgnoreCase(context.getResources().getString(R.string.pin_settings_profile))) {
            AppUtils.getInstance().navigateToFragment(context, new WalletPinFragment(), "CHANGE_PIN_FRAGMENT", R.id.fl_main_activity, true, true);
        } else if (title.equalsIgnoreCase(context.getResources().getString(R.string.help_and_support_profile))) {
            AppUtils.getInstance().navigateToFragment(context, new HelpSupportFragment(), "HELP_SUPPORT_FRAGMENT", R.id.fl_main_activity, true, true);
        }
    }

    /**
     * The arguments bundle is empty; nothing in this class reads it.
     */
    public static ProfileMenuFragment newInstance() {
        // An empty Bundle is still set, so getArguments returns non-null for this fragment.
        ProfileMenuFragment fragment = new ProfileMenuFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    private void shareQrCode() {
        // Any exception from generating the code, building the card or sharing is logged and
        // swallowed, so a failed share shows the user nothing.
        try {
            final QrCodeGenerator qrCodeGenerator = new QrCodeGenerator();
            final int logoDrawable = R.drawable.icon_qr_logo_bg_blue;
            // Generated fresh rather than taken from the cache, with the same data and logo as the
            // on-screen code.
            final Bitmap qrBitmap = qrCodeGenerator.generate(context,
                    AppUtils.getInstance().buildQrUri(context, userName, vpa, ""),
                    logoDrawable);
            // Share card size in pixels: 1200 wide by 1000 high. buildShareCard takes the height
            // before the width.
            final int width = 1200;
            final int height = 1000;
            // Lays out item_share_qr with the fresh QR bitmap at 1200 by 1000 pixels and returns
            // the result as a bitmap.
            Bitmap bitmap = AppUtils.getInstance().buildShareCard(context, R.layout.item_share_qr, height, width, qrBitmap);
            // The card replaces whatever ivShareCard showed before and stays there after sharing.
            binding.ivShareCard.setImageBitmap(bitmap);
            // The card is set on an image view first because shareViewAsImage takes a view. The
            // host must be an Activity.
            AppUtils.getInstance().shareViewAsImage((Activity) context, binding.ivShareCard);
        } catch (Exception exp) {
            // The exception stops here, so the profile screen stays as it was.
            AppLogger.getInstance().logException(exp);
        }
    }
}
