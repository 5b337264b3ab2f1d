/*
 * Lets the user name a payer by VPA or by phone number, look that payee up in the background,
 * confirm them on a bottom sheet and move on to the amount screen. The mode given to newInstance
 * is copied in onCreate and read in initViews, which shows either the wallet-address field or the
 * phone field with a contact list. The button or the keyboard's done action leads through network
 * and format checks to sendCollectRequest, which refuses the user's own VPA or phone and otherwise
 * starts a VpaLookupTask. That task opens showPayeeBottomSheet on success or an error alert on
 * failure, and the sheet's button navigates to ReceiveTokenAmountFragment with the PaymentDetails.
 * Contacts come from a list cached on AnalyticsTracker, which is filled once READ_CONTACTS is
 * granted, and typing in the phone field filters that list.
 */
package org.elnenor.token.receiveToken;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.gson.Gson;

import contacts.ContactsAdapter;

import analytics.AnalyticsTracker;
import contacts.Contact;

import app.network.model.DeviceInfo;
import app.network.model.PaymentDetails;

import java.util.ArrayList;
import java.util.Objects;

import org.elnenor.token.MainActivity;
import org.elnenor.token.R;
import org.elnenor.token.onboarding.AlertDialogHelper;
import org.elnenor.token.sendtoken.EnterWalletPhoneFragment;
import org.elnenor.token.utils.AppLogger;
import org.elnenor.token.utils.AppUtils;
import org.elnenor.token.utils.CLUtilities;
import org.elnenor.token.utils.DeviceInfoHelper;
import org.elnenor.token.utils.ScreenManager;
import org.elnenor.token.utils.SecureStorage;

/**
 * The fields are set in onAttach, onCreate and initViews. context is the attached host and is cast
 * to AppCompatActivity and MainActivity, so any other host type throws ClassCastException.
 */
public class EnterWalletAndPhoneFragment extends Fragment {

    /**
     * Request code used by both permission requests in requestContactsPermission, whether the
     * fragment or the activity makes the request.
     */
    public static final int CONTACTS_PERMISSION_REQUEST = 1;
    private Context context;
    private AppCompatEditText walletAddressInput;
    private AppCompatEditText phoneNumberInput;
    private LinearLayoutCompat searchingWalletLayout;
    /**
     * Copied from the AnalyticsTracker cache and null until that cache holds a list. The text
     * watcher checks the adapter before calling size(), and the adapter is only built when this
     * list is non-null.
     */
    private ArrayList<Contact> contacts;
    private RecyclerView contactRecyclerView;
    /**
     * Empty until onCreate copies the argument. initViews compares it with "Wallet" exactly, while
     * setupContactList ignores case.
     */
    private String mode = "";
    private ContactsAdapter contactAdapter;
    /**
     * Set in initViews and read by VpaLookupTask.doInBackground, so a lookup depends on the views
     * having been initialised.
     */
    private DeviceInfo deviceInfo;

    /**
     * Looks up the given VPA or phone number, unless it is the user's own
     */
    private void sendCollectRequest(String vpaOrPhone) {
        // The input matches if it equals either the stored VPA or the stored phone number,
        // ignoring case. A match shows an alert and starts no lookup.
        if (vpaOrPhone.equalsIgnoreCase(SecureStorage.getInstance(context).getString("USER_VPA", ""))
                || vpaOrPhone.equalsIgnoreCase(SecureStorage.getInstance(context).getString("PHONE_NUMBER", ""))
        ) {
            AlertDialogHelper alertDialogHelper = new AlertDialogHelper();
            alertDialogHelper.showAlert(context, context.getResources().getString(R.string.text_alert),
                    context.getResources().getString(R.string.alert_collect_request));
        } else {
            // A new task is created on every call, because an AsyncTask instance can only be
            // executed once.
            new VpaLookupTask(vpaOrPhone).execute();
        }
    }

    /**
     * Task class for vpa lookup
     */
    public final class VpaLookupTask extends AsyncTask<Void, Void, PaymentDetails> {

        /**
         * Holds the value to look up, which is either a VPA or a phone number depending on the
         * path that called sendCollectRequest.
         */
        private String vpa;

        public VpaLookupTask(String vpa) {
            this.vpa = vpa;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // Runs on the main thread before the background work. The loader it shows is dismissed
            // first thing in onPostExecute, so every outcome clears it, including a detached
            // fragment.
            AppUtils.getInstance().showLoader(getAppContext(EnterWalletAndPhoneFragment.this),
                    getAppContext(EnterWalletAndPhoneFragment.this).getResources().getString(R.string.text_verifying_user));
        }

        /**
         * Runs off the main thread and reads the fragment's context and deviceInfo fields
         * directly. Its return value, which may be null, goes to onPostExecute.
         */
        @Override
        public PaymentDetails doInBackground(Void... params) {
            // The same payee check as the send side.
            return EnterWalletPhoneFragment.validatePayee(context, deviceInfo, vpa, CLUtilities.getInstance().getTimestamp());
        }

        @Override
        public void onPostExecute(PaymentDetails paymentDetails) {
            AppUtils.getInstance().dismissLoader(getAppContext(EnterWalletAndPhoneFragment.this));
            // Logs the whole result as JSON; Gson writes the text "null" when the lookup returned
            // null.
            AppLogger.getInstance().log("VpaDetails", new Gson().toJson(paymentDetails));
            // The user left the screen meanwhile: nothing to show the answer on.
            if (!isAdded()) return;
            // Success needs both a non-null result and isSuccess(). A null result falls to the
            // else branch with an empty error code, which matches none of the codes and reaches
            // the generic message.
            if (paymentDetails != null && paymentDetails.isSuccess()) {
                showPayeeSheet(EnterWalletAndPhoneFragment.this, paymentDetails);
            } else {
                // On failure the error code is in getTxnId. The first code is matched
                // case-sensitively and the other two ignoring case; all three lead to the same
                // internal-server-error message.
                String errorCode = paymentDetails != null && paymentDetails.getErrorCode() != null ? paymentDetails.getErrorCode() : "";
                if (errorCode.equals("ERRINTERSERVER") ||
                        errorCode.equalsIgnoreCase("ERRCRTDVIC") ||
                        errorCode.equalsIgnoreCase("ERRPSOREJECT")) {
                    new AlertDialogHelper().showAlert(getAppContext(EnterWalletAndPhoneFragment.this),
                            getAppContext(EnterWalletAndPhoneFragment.this).getResources().getString(R.string.title_verification_failed),
                            getAppContext(EnterWalletAndPhoneFragment.this).getResources().getString(R.string.message_internal_server_error));
                } else if (errorCode.equalsIgnoreCase("INVWALLETADDR")) {
                    // INVWALLETADDR in any letter case, for example "invwalletaddr", gives the
                    // invalid-wallet-address message.
                    new AlertDialogHelper().showAlert(getAppContext(EnterWalletAndPhoneFragment.this),
                            getAppContext(EnterWalletAndPhoneFragment.this).getResources().getString(R.string.title_verification_failed),
                            getAppContext(EnterWalletAndPhoneFragment.this).getResources().getString(R.string.message_invalid_wallet_address));
                } else {
                    // Any other code, including the empty code from a null result, gets an empty
                    // title. getString is called on the fragment here, which the isAdded check
                    // above allows.
                    new AlertDialogHelper().showAlert(getAppContext(EnterWalletAndPhoneFragment.this), "", getString(R.string.message_generic_error));
                }
            }
        }
    }

    /**
     * Only validateMobileAndProceed calls this, after the format check has passed. It repeats the
     * network check and rejects empty text before handing the phone text to sendCollectRequest.
     */
    private void validatePhoneAndSend() {
        if (AppUtils.getInstance().isNetworkConnected(context)) {
            // requireNonNull throws if the field returns null text, before the empty-string
            // comparison runs.
            if (!Objects.requireNonNull(phoneNumberInput.getText()).toString().equals("")) {
                sendCollectRequest(phoneNumberInput.getText().toString());
            } else {
                new AlertDialogHelper().showAlert(context, context.getString(R.string.message_enter_valid_mobile_number), "");
            }
        } else {
            new AlertDialogHelper().showAlert(context, context.getString(R.string.message_no_internet), "");
        }
    }

    /**
     * Binds the views, sets the title bar and status bar colour, chooses the wallet or phone
     * layout from mode, and wires the listeners. setupContactList later relies on
     * contactRecyclerView being bound here.
     */
    private void initViews(View view) {
        AppCompatTextView enterWalletAddressTextView = view.findViewById(R.id.tv_message_enter_field);
        walletAddressInput = view.findViewById(R.id.et_receive_token_wallet_address);
        phoneNumberInput = view.findViewById(R.id.et_receive_token_phone_number);
        searchingWalletLayout = view.findViewById(R.id.ll_searching_wallet_id);
        RelativeLayout contactAccessLayout = view.findViewById(R.id.ll_mobile_number);
        AppCompatImageView contactIcon = view.findViewById(R.id.iv_user_contacts);
        contactIcon.setVisibility(View.GONE);
        AppCompatButton button = view.findViewById(R.id.btn_receive_send_token);
        contactRecyclerView = view.findViewById(R.id.rv_send_contact);
        AppCompatImageView userContacts = view.findViewById(R.id.iv_user_contacts);
        button.setOnClickListener(this::onSendClick);
        AppUtils.getInstance().setTitleBar(context, context.getString(R.string.title_receive_token));
        AppUtils.getInstance().setStatusBarColorRes((AppCompatActivity) context, R.color.primary_color);
        ScreenManager.getInstance().prepareScreen(context);
        // Captured once per view creation and used by every later lookup from this screen.
        deviceInfo = DeviceInfoHelper.getInstance().getDeviceInfo();
        // This check is case-sensitive, while setupContactList compares mode ignoring
        // case. Only the exact value "Wallet" shows the VPA field here; any other value, including
        // the default empty string, shows the phone layout.
        if (mode.equals("Wallet")) {
            enterWalletAddressTextView.setText(getString(R.string.text_enter_e_vpa));
            walletAddressInput.setVisibility(View.VISIBLE);
            contactRecyclerView.setVisibility(View.GONE);
            contactAccessLayout.setVisibility(View.GONE);
        } else {
            enterWalletAddressTextView.setText(getString(R.string.text_enter_phone_number));
            walletAddressInput.setVisibility(View.GONE);
            contactRecyclerView.setVisibility(View.VISIBLE);
            contactAccessLayout.setVisibility(View.VISIBLE);
        }
        phoneNumberInput.setOnEditorActionListener(this::onPhoneEditorAction);
        // Each change to the phone text re-filters the contact list.
        phoneNumberInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // Filtering starts only after setupContactList has built an adapter over a
                // non-empty list. Until then, typing leaves the list alone.
                if (getContactAdapter(EnterWalletAndPhoneFragment.this) != null
                        && getContacts(EnterWalletAndPhoneFragment.this).size() > 0) {
                    getContactAdapter(EnterWalletAndPhoneFragment.this).getFilter().filter(charSequence);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
        walletAddressInput.setOnEditorActionListener(this::onVpaEditorAction);
        userContacts.setOnClickListener(this::onContactsClick);
    }

    /**
     * Picks the path from whichever field is visible, checking the wallet field first. In phone
     * mode the wallet field is GONE, so the phone path runs. If neither field is visible, nothing
     * happens.
     */
    private void onSendClick(View view) {
        if (AppUtils.getInstance().isNetworkConnected(context)) {
            if (walletAddressInput.getVisibility() == View.VISIBLE) {
                validateVpaAndProceed(view, walletAddressInput.getText().toString());
            } else if (phoneNumberInput.getVisibility() == View.VISIBLE) {
                validateMobileAndProceed(view, phoneNumberInput.getText().toString());
            }
        } else {
            new AlertDialogHelper().showAlert(context, context.getString(R.string.text_alert), context.getString(R.string.message_no_internet));
        }
    }

    /**
     * Only the done action is handled and consumed by returning true. Other actions return false
     * so the editor's default handling still applies.
     */
    private boolean onPhoneEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            validateMobileAndProceed(textView, phoneNumberInput.getText().toString());
            return true;
        }
        return false;
    }

    /**
     * Mirrors onPhoneEditorAction for the wallet field: done starts VPA validation and anything
     * else is left to the editor.
     */
    private boolean onVpaEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            validateVpaAndProceed(textView, walletAddressInput.getText().toString());
            return true;
        }
        return false;
    }

    private void onContactsClick(View view) {
        setupContactList();
    }

    /**
     * Fires however the rationale dialog closes, whether by OK or by cancelling, and then asks
     * again. It uses the fragment's requestPermissions, so the result goes to the fragment instead
     * of to the activity as in the other branch.
     */
    private void onPermissionDialogDismissed(DialogInterface dialog) {
         requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, CONTACTS_PERMISSION_REQUEST);
    }

    private void fillPhoneNumber(String number) {
        if (!TextUtils.isEmpty(number)) {
            // replace removes every "+91", wherever it appears. For example, "+91 98765 43210"
            // becomes "98765 43210" after trimming and "9876543210" once inner spaces are removed.
            number = number.replace("+91", "").trim().replaceAll("\\s", "");
            // Only the last ten characters of the cleaned number are kept, the length
            // isValidPhoneNumber checks.
            number = number.substring(Math.max(0, number.length() - 10), number.length());
            // Example: a cleaned "09876543210" has 11 characters, so substring(1) leaves
            // "9876543210"; numbers of ten or fewer characters are kept whole.
            phoneNumberInput.setText(number);
            // Moves the cursor to the end of the inserted number.
            phoneNumberInput.setSelection(phoneNumberInput.getText().length());
        }
    }

    /**
     * The view argument exists only to fit the click-listener signature and is not read.
     */
    private static void dismissDialog(BottomSheetDialog bottomSheetDialog, View v) {
        bottomSheetDialog.dismiss();
    }

    /**
     * The sheet is dismissed before navigating, and the looked-up PaymentDetails are passed on to
     * the amount screen.
     */
    private void openAmountFragment(BottomSheetDialog bottomSheetDialog, PaymentDetails paymentDetails, View v) {
        bottomSheetDialog.dismiss();
        AppUtils.getInstance().navigateToFragment(context, ReceiveTokenAmountFragment.newInstance(paymentDetails), "RECEIVE_TOKEN_ENTER_AMOUNT_FRAGMENT", R.id.fl_main_activity, true, true);

    }

    /**
     * Stores mode under KEY_FRAGMENT_DATA, the key onCreate reads. Because it sits in the fragment
     * arguments, it survives the fragment being recreated.
     */
    public static EnterWalletAndPhoneFragment newInstance(String mode) {
        EnterWalletAndPhoneFragment fragment = new EnterWalletAndPhoneFragment();
        Bundle args = new Bundle();
        args.putString("KEY_FRAGMENT_DATA", mode);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Show bottom sheet for the payee details
     */
    private void showPayeeBottomSheet(PaymentDetails paymentDetails) {
        // A new sheet is built for every successful lookup; nothing keeps a reference to earlier
        // ones.
        final BottomSheetDialog user_bottom_sheet_dialog = new BottomSheetDialog(
                context, R.style.ThemeOverlay_App_BottomSheetDialog
        );
        user_bottom_sheet_dialog.setContentView(R.layout.bottom_sheet_user_wallet_address_layout);

        AppCompatImageView back_Button = user_bottom_sheet_dialog.findViewById(R.id.iv_Back);
        AppCompatTextView userNameTextView = user_bottom_sheet_dialog.findViewById(R.id.tv_receive_token_user_name);
        AppCompatImageView userImageView = user_bottom_sheet_dialog.findViewById(R.id.iv_receive_token_user_image);
        AppCompatButton sendRequestButton = user_bottom_sheet_dialog.findViewById(R.id.btn_recovery_code_send_request);
        AppCompatTextView userVpaTextView = user_bottom_sheet_dialog.findViewById(R.id.tv_receive_token_user_vpa);
        AppCompatImageView bank_icon = user_bottom_sheet_dialog.findViewById(R.id.iv_bank_icon);
        bank_icon.setImageDrawable(CLUtilities.getInstance().getBankLogo(context));
        sendRequestButton.setText(context.getString(R.string.button_send_request));


        // The name line shows the payee name, and only when it is non-empty. Otherwise the
        // sheet is dismissed and a payee-not-found alert is shown.
        if (paymentDetails != null && paymentDetails.getName() != null && !paymentDetails.getName().isEmpty()) {
            userNameTextView.setText(paymentDetails.getName());
        } else {
            user_bottom_sheet_dialog.dismiss();

            new AlertDialogHelper().showAlert(context,
                    context.getString(R.string.message_payee_verification_failed),
                    context.getString(R.string.message_user_not_found_please_check_vpa)
            );
            return;
        }

        back_Button.setOnClickListener(v -> {
            dismissDialog(user_bottom_sheet_dialog, v);
        });

        // The send-request listener is attached right after show(). Both calls run on the main
        // thread, so it is in place before the user can tap.
        user_bottom_sheet_dialog.show();

        sendRequestButton.setOnClickListener(v -> {
            openAmountFragment(user_bottom_sheet_dialog, paymentDetails, v);
        });
    }

    /**
     * The format check runs first. Only a number that passes it goes on to the network and empty
     * checks in validatePhoneAndSend. A failure hides the keyboard so the snackbar anchored to the
     * view can be seen.
     */
    private void validateMobileAndProceed(View view, String mobileNumber) {
        if (AppUtils.getInstance().isValidPhoneNumber(mobileNumber)) {
            validatePhoneAndSend();
        } else {
            ScreenManager.getInstance().hideKeyboard(context);
            AppUtils.getInstance().showSnackbar(context, view,
                    context.getResources().getString(R.string.alert_enter_valid_mobile_number),
                    context.getResources().getString(R.string.button_ok), R.color.white, R.color.red,
                    R.color.black);
        }
    }

    /**
     * The network check comes first here, unlike the phone path. Both callers pass the wallet
     * field text, so the checked string and the one sent are the same.
     */
    private void validateVpaAndProceed(View view, String vpa) {
        if (AppUtils.getInstance().isNetworkConnected(context)) {
            if (AppUtils.getInstance().isDigitHandle(vpa)) {
                sendCollectRequest(walletAddressInput.getText().toString());
            } else {
                ScreenManager.getInstance().hideKeyboard(context);
                AppUtils.getInstance().showSnackbar(context, view, context.getResources().getString(R.string.alert_enter_valid_vpa), context.getResources().getString(R.string.button_ok), R.color.white, R.color.red, R.color.black);
            }
        } else {
            new AlertDialogHelper().showAlert(context, context.getString(R.string.message_no_internet), "");
        }

    }

    /**
     * These static accessors take the fragment explicitly. The inner task and the text watcher use
     * them to reach its private fields.
     */
    public static ContactsAdapter getContactAdapter(EnterWalletAndPhoneFragment fragment) {
        return fragment.contactAdapter;
    }

    /**
     * Returns the raw list type; the only shown caller uses it for size().
     */
    public static ArrayList getContacts(EnterWalletAndPhoneFragment fragment) {
        return fragment.contacts;
    }

    public static Context getAppContext(EnterWalletAndPhoneFragment fragment) {
        return fragment.context;
    }

    public static String getMode(EnterWalletAndPhoneFragment fragment) {
        return fragment.mode;
    }

    public static DeviceInfo getDeviceInfo(EnterWalletAndPhoneFragment fragment) {
        return fragment.deviceInfo;
    }


    /**
     * Called from VpaLookupTask.onPostExecute after the isAdded check, so the sheet is only built
     * while the fragment is attached.
     */
    public static void showPayeeSheet(EnterWalletAndPhoneFragment fragment, PaymentDetails paymentDetails) {
        fragment.showPayeeBottomSheet(paymentDetails);
    }

    /**
     * Before Android M this does nothing. In that case the list appears only if onViewCreated
     * found the cache already filled.
     */
    public void requestContactsPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int hasContactsPermission = ContextCompat.checkSelfPermission(
                    context, Manifest.permission.READ_CONTACTS
            );
            if (hasContactsPermission != PackageManager.PERMISSION_GRANTED) {
                // The rationale flag is true when the user has denied the permission before
                // without blocking further requests. In that case an explanation is shown before
                // asking again.
                if (ActivityCompat.shouldShowRequestPermissionRationale((MainActivity) context, Manifest.permission.READ_CONTACTS)) {
                    AlertDialog.Builder dialogBuilder =
                            new AlertDialog.Builder(context);
                    dialogBuilder.setTitle("Read contacts access needed");
                    // OK has no listener of its own. The dismiss listener set below does the
                    // request once the dialog closes.
                    dialogBuilder.setPositiveButton(android.R.string.ok, null);
                    dialogBuilder.setMessage("Please enable access to contacts.");
                    dialogBuilder.setOnDismissListener(this::onPermissionDialogDismissed);
                    dialogBuilder.show();
                } else {
                     ActivityCompat.requestPermissions((MainActivity) context,
                            new String[]{Manifest.permission.READ_CONTACTS},
                            CONTACTS_PERMISSION_REQUEST
                    );
                }
            } else {
                // Contacts that neither screen has read yet are read once and cached for both.
                if (AnalyticsTracker.getInstance().getContacts() == null) {
                    // Contacts are read only when the shared cache is empty, so later visits reuse
                    // the earlier list.
                    AnalyticsTracker.getInstance().setContacts(EnterWalletPhoneFragment.readContacts(context));
                }
                setupContactList();
            }
        }
    }

    /**
     * Setting up the contacts list
     */
    private void setupContactList() {
        // If the cache is still null, nothing changes: no adapter is built and the text watcher
        // keeps skipping the filter.
        contacts = AnalyticsTracker.getInstance().getContacts();
        if (contacts != null) {
            if (mode.equalsIgnoreCase("Wallet")) {
                contactRecyclerView.setVisibility(View.GONE);
            } else {
                contactRecyclerView.setVisibility(View.VISIBLE);
            }
            LinearLayoutManager layoutManager = new LinearLayoutManager(context, RecyclerView.VERTICAL, false);
            contactRecyclerView.setLayoutManager(layoutManager);
            // Clears views recycled from any earlier adapter before a fresh one is attached. This
            // method can run more than once, from onViewCreated, from the permission path and from
            // the contacts icon.
            contactRecyclerView.getRecycledViewPool().clear();
            // fillPhoneNumber is handed to the adapter as its selection callback; it cleans the
            // chosen number and writes it into the phone field.
            contactAdapter = new ContactsAdapter(context, contacts, this::fillPhoneNumber);
            contactRecyclerView.setAdapter(contactAdapter);
            contactRecyclerView.animate();
            contactAdapter.notifyDataSetChanged();
        }
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept for the whole fragment and used for resources, dialogs, permission checks and the
        // activity casts.
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // mode is left at its empty default when there are no arguments, which selects phone mode.
        if (getArguments() != null) {
            // Without arguments mode keeps its empty default, which selects phone mode.
            mode = getArguments().getString("KEY_FRAGMENT_DATA");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_receive_token_enter_wallet_and_phone_number_, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Must run before setupContactList, which uses the contactRecyclerView bound here.
        initViews(view);
        // A cached list is shown at once. If the permission is already granted,
        // requestContactsPermission then calls setupContactList again and rebuilds the adapter
        // over the same cached list.
        if (AnalyticsTracker.getInstance().getContacts() != null) {
            contacts = AnalyticsTracker.getInstance().getContacts();
            setupContactList();
        }
        requestContactsPermission();
    }

}
