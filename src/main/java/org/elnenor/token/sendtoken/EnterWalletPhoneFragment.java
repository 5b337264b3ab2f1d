/*
 * Lets the user pick the recipient of a token transfer, either by typing a wallet address or by
 * typing or picking a phone number, depending on the mode string passed to newInstance. A valid
 * entry goes to sendRequest, which refuses the user's own stored address or number and otherwise
 * runs SendRequestTask, whose background call to validatePayee asks the server to check the payee.
 * A successful answer opens a bottom sheet showing the recipient, and its button moves on to
 * SendTokenFragment. In phone mode the fragment asks for the contacts permission, loads contacts
 * through ContactsLoadTask and readContacts, caches them in AnalyticsTracker and filters the list
 * as the number is typed. The fields context, mode, contacts and transactionId are shared by the
 * view code and both background tasks.
 */
package org.elnenor.token.sendtoken;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.Settings;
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

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.core.content.ContextCompat;
import androidx.core.widget.ContentLoadingProgressBar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import contacts.ContactsAdapter;

import app.network.model.DeviceInfo;
import app.network.model.PayeeInfo;
import app.network.model.PayerDetails;
import app.network.model.PaymentDetails;
import app.network.model.VerifiedParty;
import app.network.model.WalletDetails;

import app.network.request.ActionListener;
import app.network.request.ResultCallback;

import analytics.AnalyticsTracker;
import contacts.Contact;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import org.elnenor.token.R;
import org.elnenor.token.network.NetworkConstants;
import org.elnenor.token.network.TspInteractionManager;
import org.elnenor.token.onboarding.AlertDialogHelper;
import org.elnenor.token.utils.AppUtils;
import org.elnenor.token.utils.CLUtilities;
import org.elnenor.token.utils.DeviceInfoHelper;
import org.elnenor.token.utils.ScreenManager;
import org.elnenor.token.utils.SecureStorage;

public class EnterWalletPhoneFragment extends Fragment implements View.OnClickListener {

  public static final int CONTACTS_PERMISSION_REQUEST = 1;
  /**
   * Set in onAttach and used by every view helper, dialog and both background tasks; initViews
   * casts it to AppCompatActivity.
   */
  private Context context;
  private AppCompatTextView messageText;
  private AppCompatEditText walletAddressField;
  private AppCompatEditText phoneNumberField;
  private AppCompatButton sendButton;
  /**
   * Replaced in onCreate by the KEY_FRAGMENT_DATA argument and compared case-insensitively with
   * "Wallet" wherever the two modes differ.
   */
  private String mode = "";
  private LinearLayoutCompat searchingWalletLayout;
  private ContentLoadingProgressBar checkUserProgressBar;
  private RelativeLayout mobileNumberLayout;
  /**
   * Contacts shown in the list, taken from the AnalyticsTracker cache that ContactsLoadTask fills
   * and shared with the adapter built in showCachedContacts.
   */
  private ArrayList<Contact> contacts;
  private RecyclerView contactsRecyclerView;
  private ContactsAdapter contactsAdapter;
  private AppCompatImageView contactsButton;
  private DeviceInfo deviceInfo;
  /**
   * Holds the last non-null answer from SendRequestTask, whether or not it was a success.
   */
  private PaymentDetails lastResponse;
  /**
   * Written by SendRequestTask on its background thread with a fresh timestamp before each payee
   * check, then passed to validatePayee.
   */
  private String transactionId;

  /**
   * Receives the contacts permission outcome from permissionLauncher; onViewCreated points it at
   * onContactsPermissionResult.
   */
  private ResultCallback listener;

  // Granted only when no requested permission was denied
  public ActivityResultLauncher<String[]> permissionLauncher =
      registerForActivityResult(
          new ActivityResultContracts.RequestMultiplePermissions(),
          map -> {
            // The launcher is registered in a field initializer, so registration happens when the
            // fragment is constructed, before it is created, as the Activity Result API requires.
            // An empty result map holds no FALSE and is therefore passed on as granted.
            listener.onResult(!map.containsValue(Boolean.FALSE));
          });

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    // Kept for the view helpers, dialogs and background tasks that all take a Context.
    this.context = context;
  }

  @Override
  public void onClick(View view) {
    // Any mode other than "Wallet", in any letter case, is treated as phone mode.
    if (view.getId() == R.id.btn_receive_send_token) {
      if (mode.equalsIgnoreCase("Wallet")) {
        validateAndSubmitVpa(view, walletAddressField.getText().toString());
      } else {
        validateAndSubmitPhone(view, phoneNumberField.getText().toString());
      }
    } else if (view.getId() == R.id.iv_user_contacts) {
      requestContactsPermission();
    }
  }

  public void requestContactsPermission() {
    // Requests only READ_CONTACTS; the outcome comes back through the callback registered on
    // permissionLauncher.
    permissionLauncher.launch(new String[] {Manifest.permission.READ_CONTACTS});
  }

  public void setListener(ResultCallback listener) {
    // Replaces any earlier callback, since only one listener is kept.
    this.listener = listener;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (getArguments() != null) {
      // These are the arguments set by newInstance; the mode string decides which input the layout
      // shows.
      mode = getArguments().getString("KEY_FRAGMENT_DATA");
    }
    // Device info is fetched once here and reused for each payee check this fragment sends.
    deviceInfo = DeviceInfoHelper.getInstance().getDeviceInfo();
  }

  @Override
  public View onCreateView(
      LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(
        R.layout.fragment_receive_token_enter_wallet_and_phone_number_, container, false);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // Views must be bound before showCachedContacts, which needs the RecyclerView.
    initViews(view);
    // Contacts cached by an earlier load are shown at once, without waiting for the permission
    // result.
    if (AnalyticsTracker.getInstance().getContacts() != null) {
      contacts = AnalyticsTracker.getInstance().getContacts();
      showCachedContacts();
    }
    // Wallet mode does not ask for the contacts permission on open; the contacts icon can still
    // ask for it through onClick.
    if (!mode.equalsIgnoreCase("Wallet")) {
      requestContactsPermission();
    }
    // Must be set before permissionLauncher delivers a result, because the launcher's callback
    // calls listener.onResult directly.
    setListener(granted -> onContactsPermissionResult(granted));
  }

  private void showCachedContacts() {
    // Re-reads the cache rather than using the field, so it also picks up a list just stored by
    // ContactsLoadTask.
    contacts = AnalyticsTracker.getInstance().getContacts();
    if (contacts != null) {
      // In wallet mode the adapter is still built but the list stays hidden.
      if (mode.equalsIgnoreCase("Wallet")) {
        contactsRecyclerView.setVisibility(View.GONE);
      } else {
        contactsRecyclerView.setVisibility(View.VISIBLE);
      }
      LinearLayoutManager layoutManager = new LinearLayoutManager(context, RecyclerView.VERTICAL, false);
      contactsRecyclerView.setLayoutManager(layoutManager);
      // Clearing the pool stops item views made for an earlier adapter from being reused with the
      // new one.
      contactsRecyclerView.getRecycledViewPool().clear();
      // Tapping a contact passes its number to setPhoneFromContact.
      contactsAdapter = new ContactsAdapter(context, contacts, number -> setPhoneFromContact(number));
      contactsRecyclerView.setAdapter(contactsAdapter);
    }
  }

  private void setPhoneFromContact(String number) {
    if (number != null && !TextUtils.isEmpty(number)) {
      // Removes every occurrence of the ind_prefix_mobile_number string, then all whitespace; for
      // example "12 345 67890" with no prefix becomes "1234567890".
      String cleaned = number.replace(context.getResources().getString(R.string.ind_prefix_mobile_number), "").trim().replaceAll("\\s", "");
      phoneNumberField.setText(cleaned);
      // Puts the cursor after the last character so further typing appends.
      phoneNumberField.setSelection(phoneNumberField.getText().length());
    }
  }

  private void onContactsPermissionResult(boolean granted) {
    // Denied: offer to open the app's settings page; cancel does nothing and the list stays as it
    // is.
    if (!granted) {
      new AlertDialogHelper()
              .showConfirm(
                      context,
                      getString(R.string.button_ok),
                      getString(R.string.button_cancel),
                      getString(R.string.message_permission_contact),
                      true,
                      new ActionListener() {
                        @Override
                        public void onSuccess() {
                          AppUtils.getInstance().openAppSettings(context, Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        }

                        @Override
                        public void onFailure() {
                        }
                      });
    } else if (contacts != null) {
      // Granted with contacts already cached: only the list is rebuilt.
      showCachedContacts();
    } else if (!mode.equalsIgnoreCase("Wallet")) {
      // Granted with no cache in phone mode: the loader shown here is dismissed by
      // ContactsLoadTask. In wallet mode with no cache nothing happens.
      AppUtils.getInstance().showLoader(context, context.getString(R.string.text_please_wait));
      new ContactsLoadTask().execute();
    }
  }

  public static EnterWalletPhoneFragment newInstance(String mode) {
    // The mode travels in the arguments bundle under KEY_FRAGMENT_DATA, which the framework keeps
    // across fragment re-creation; onCreate reads it back.
    EnterWalletPhoneFragment fragment = new EnterWalletPhoneFragment();
    Bundle args = new Bundle();
    args.putString("KEY_FRAGMENT_DATA", mode);
    fragment.setArguments(args);
    return fragment;
  }

  private void initViews(View view) {
    messageText = view.findViewById(R.id.tv_message_enter_field);
    walletAddressField = view.findViewById(R.id.et_receive_token_wallet_address);
    phoneNumberField = view.findViewById(R.id.et_receive_token_phone_number);
    sendButton = view.findViewById(R.id.btn_receive_send_token);
    // The send button and the contacts icon both route to onClick, which tells them apart by view
    // id.
    sendButton.setOnClickListener(this);
    searchingWalletLayout = view.findViewById(R.id.ll_searching_wallet_id);
    checkUserProgressBar = view.findViewById(R.id.pb_check_user);
    mobileNumberLayout = view.findViewById(R.id.ll_mobile_number);
    contactsRecyclerView = view.findViewById(R.id.rv_send_contact);
    contactsButton = view.findViewById(R.id.iv_user_contacts);
    contactsButton.setOnClickListener(this);
    AppUtils.getInstance()
        .setTitleBar(context, context.getResources().getString(R.string.title_send_e_tokens));
    AppUtils.getInstance()
        .setTitleBarColors(
            context,
            ContextCompat.getColor(context, R.color.primary_color),
            ContextCompat.getColor(context, R.color.white));
    // This cast needs the hosting context to be an AppCompatActivity; any other host throws
    // ClassCastException.
    AppUtils.getInstance().setWindowBackground(((AppCompatActivity) context), R.color.primary_color);
    // Wallet mode shows only the address field; phone mode shows the number field and the contacts
    // list.
    if (mode.equalsIgnoreCase("Wallet")) {
      messageText.setText(context.getResources().getString(R.string.text_enter_e_vpa));
      walletAddressField.setVisibility(View.VISIBLE);
      contactsRecyclerView.setVisibility(View.GONE);
      mobileNumberLayout.setVisibility(View.GONE);
    } else {
      messageText.setText(context.getResources().getString(R.string.text_enter_phone_number));
      walletAddressField.setVisibility(View.GONE);
      contactsRecyclerView.setVisibility(View.VISIBLE);
      mobileNumberLayout.setVisibility(View.VISIBLE);
    }
    phoneNumberField.setOnEditorActionListener(
        new TextView.OnEditorActionListener() {
          @Override
          public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
            boolean handled = false;
            // Only the Done action submits; returning false for other actions leaves them to
            // default handling.
            if (actionId == EditorInfo.IME_ACTION_DONE) {
              ScreenManager.getInstance().hideKeyboard(context);
              validateAndSubmitPhone(textView, phoneNumberField.getText().toString());
              handled = true;
            }
            return handled;
          }
        });
    phoneNumberField.addTextChangedListener(
        new TextWatcher() {
          @Override
          public void beforeTextChanged(
              CharSequence charSequence, int start, int count, int after) {
            // Both callbacks filter the list: beforeTextChanged with the text before the edit and
            // onTextChanged with the text after it. The adapter is built only when contacts is
            // non-null.
            if (contactsAdapter != null) {
              if (contacts.size() > 0) {
                contactsAdapter.getFilter().filter(charSequence);
              }
            }
          }

          @Override
          public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            if (contactsAdapter != null) {
              if (contacts.size() > 0) {
                contactsAdapter.getFilter().filter(charSequence);
              }
            }
          }

          @Override
          public void afterTextChanged(Editable editable) {}
        });
    walletAddressField.setOnEditorActionListener(
        new TextView.OnEditorActionListener() {
          @Override
          public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
            boolean handled = false;
            if (actionId == EditorInfo.IME_ACTION_DONE) {
              // The keyboard is left open here; validateAndSubmitVpa hides it only when the
              // address is rejected.
              validateAndSubmitVpa(textView, walletAddressField.getText().toString());
              handled = true;
            }
            return handled;
          }
        });
  }

  private void validateAndSubmitVpa(View view, String vpaValue) {
    // Addresses accepted by AppUtils.isDigitHandle go straight to sendRequest with no network
    // check; others get a snackbar after the keyboard is hidden.
    if (AppUtils.getInstance().isDigitHandle(vpaValue)) {
      sendRequest(vpaValue);
    } else {
      ScreenManager.getInstance().hideKeyboard(context);
      AppUtils.getInstance()
          .showSnackbar(
              context,
              view,
              context.getResources().getString(R.string.alert_enter_valid_vpa),
              context.getResources().getString(R.string.button_ok),
              R.color.white,
              R.color.red,
              R.color.black);
    }
  }

  private void validateAndSubmitPhone(View view, String phoneValue) {
    // The check uses the field's own text length; for a 13-character entry such as "0012345678901"
    // the substring runs from index 3 to 13 and gives "2345678901".
    if (phoneNumberField.length() >= 10) {
      // Only the last 10 digits are used, dropping any country prefix
      String numberValue =
          phoneNumberField
              .getText()
              .toString()
              .substring(phoneNumberField.length() - 10, phoneNumberField.length());
      // The 10-character tail must pass isValidPhoneNumber before submission; submitPhoneNumber
      // then re-reads the field itself.
      if (AppUtils.getInstance().isValidPhoneNumber(numberValue)) {
        submitPhoneNumber();
      } else {
        ScreenManager.getInstance().hideKeyboard(context);
        AppUtils.getInstance()
            .showSnackbar(
                context,
                view,
                context.getResources().getString(R.string.alert_enter_valid_mobile_number),
                context.getResources().getString(R.string.button_ok),
                R.color.white,
                R.color.red,
                R.color.black);
      }
    } else {
      // Entries under 10 characters get a dialog instead of a snackbar.
      new AlertDialogHelper()
          .showAlert(
              context,
              context.getResources().getString(R.string.text_alert),
              context.getResources().getString(R.string.error_valid_mobile_number));
    }
  }

  private void submitPhoneNumber() {
    // Without a connection no request is started and only a dialog is shown.
    if (AppUtils.getInstance().isNetworkConnected(context)) {
      if (!Objects.requireNonNull(phoneNumberField.getText()).toString().equals("")
          && phoneNumberField.length() >= 10) {
        String numberValue =
            phoneNumberField
                .getText()
                .toString()
                .substring(phoneNumberField.length() - 10, phoneNumberField.length());
        // Only the last 10 characters of the field are sent, the same tail validated in
        // validateAndSubmitPhone.
        sendRequest(numberValue);
      } else {
        new AlertDialogHelper()
            .showAlert(context, context.getString(R.string.message_enter_valid_mobile_number), "");
      }
    } else {
      new AlertDialogHelper().showAlert(context, context.getString(R.string.message_no_internet), "");
    }
  }

  private void sendRequest(String vpa) {
    // The user cannot send to their own address or number
    if (vpa.equalsIgnoreCase(
        SecureStorage.getInstance(context).getEncryptedString("USER_VPA", ""))) {
      // Both comparisons ignore letter case; the stored values come from SecureStorage under
      // USER_VPA and PHONE_NUMBER.
      new AlertDialogHelper()
          .showAlert(
              context,
              context.getResources().getString(R.string.text_alert),
              context.getResources().getString(R.string.alert_collect_request));
    } else if (vpa.equalsIgnoreCase(
        SecureStorage.getInstance(context).getEncryptedString("PHONE_NUMBER", ""))) {
      // A 10-character phone tail reaches this check too, so it is refused when it equals the
      // stored phone number.
      new AlertDialogHelper()
          .showAlert(
              context,
              context.getResources().getString(R.string.text_alert),
              context.getResources().getString(R.string.alert_collect_request));
    } else {
      // Each submission starts a new task, which shows a loader while the server checks the payee.
      new SendRequestTask(vpa).execute();
    }
  }

  /**
   * The name comes from getName. The wallet line comes from passing getVpa to
   * bankNameFromVpa, and it is only made visible when that returns a non-empty bank name.
   */
  private void showUserDetailsSheet(final PaymentDetails paymentDetails) {
    // The sheet's views are looked up only after setContentView inflates the layout into the
    // dialog.
    final BottomSheetDialog optionDialog =
        new BottomSheetDialog(context, R.style.ThemeOverlay_App_BottomSheetDialog);
    optionDialog.setContentView(R.layout.bottom_sheet_user_wallet_address_layout);
    AppCompatImageView ivBack = optionDialog.findViewById(R.id.iv_Back);
    AppCompatTextView tvUserName = optionDialog.findViewById(R.id.tv_receive_token_user_name);
    AppCompatImageView ivUserImage = optionDialog.findViewById(R.id.iv_receive_token_user_image);
    AppCompatButton btnSendTokens = optionDialog.findViewById(R.id.btn_recovery_code_send_request);
    AppCompatImageView ivBankIcon = optionDialog.findViewById(R.id.iv_bank_icon);
    // The bank icon comes from CLUtilities and does not depend on the payee.
    ivBankIcon.setImageDrawable(CLUtilities.getInstance().getBankLogo(context));
    btnSendTokens.setText(context.getString(R.string.title_send_e_tokens));
    // With no usable name the text view keeps whatever the layout gives it.
    if (paymentDetails != null && paymentDetails.getName() != null && !TextUtils.isEmpty(paymentDetails.getName())) {
      tvUserName.setText(paymentDetails.getName());
    }
    AppCompatTextView tvUserVPA = optionDialog.findViewById(R.id.tv_receive_token_user_vpa);
    if (paymentDetails != null && paymentDetails.getVpa() != null && !paymentDetails.getVpa().isEmpty()) {
      // An empty bank name leaves the wallet line in its layout visibility.
      String bankName = AppUtils.getInstance().bankNameFromVpa(paymentDetails.getVpa());
      if (!bankName.isEmpty()) {
        tvUserVPA.setVisibility(View.VISIBLE);
        tvUserVPA.setText("Wallet in " + bankName);
        tvUserVPA.setTextColor(ContextCompat.getColor(context, R.color.primary_color));
      }
    }
    ivBack.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            dismissSheet(optionDialog, v);
          }
        });
    // The dialog is shown first; its send button then gets a listener that closes the sheet and
    // opens SendTokenFragment with the same payment details.
    optionDialog.show();
    btnSendTokens.setOnClickListener(v -> openSendTokenFragment(optionDialog, paymentDetails, v));
  }

  @SuppressWarnings("UnusedParameters")
  private static void dismissSheet(BottomSheetDialog optionDialog, View v) {
    optionDialog.dismiss();
  }

  private void openSendTokenFragment(BottomSheetDialog optionDialog, PaymentDetails paymentDetails, View v) {
    // The sheet is closed before SendTokenFragment is placed in fl_main_activity under the tag
    // SEND_TOKEN_VIEW_PAGER_PARENT_FRAGMENT.
    optionDialog.dismiss();
    AppUtils.getInstance()
            .navigateToFragment(
                    context,
                    SendTokenFragment.newInstance(paymentDetails),
                    "SEND_TOKEN_VIEW_PAGER_PARENT_FRAGMENT",
                    R.id.fl_main_activity,
                    true,
                    true);
  }

  /**
   * Sends the payee check (ValAdd) for vpa and returns the server's answer. It blocks, so call it
   * off the main thread. The collect-request lookup in receiveToken uses it too.
   */
  public static PaymentDetails validatePayee(Context context, DeviceInfo deviceInfo, String vpa, String transactionId) {
    TspInteractionManager interactionManager = TspInteractionManager.getInstance(NetworkConstants.deviceId, NetworkConstants.emptyValue);
    // Builds a 35-character nonce from the "001" prefix plus 32 random characters. The same value
    // is the wallet id and the first argument of validateAddPayee.
    String nonce = "001"+AppUtils.getInstance().generateRandomString(32);
    WalletDetails walletDetails = new WalletDetails();
    // Most wallet fields carry fixed values; the variable ones are the stored phone number here,
    // and the TSP code and a timestamp below.
    walletDetails.setCurrency(SecureStorage.getInstance(context).getEncryptedString("PHONE_NUMBER", ""));
    walletDetails.setWalletId(nonce);
    walletDetails.setWalletType("ValAdd");
    walletDetails.setOwnerId("ValAdd");
    walletDetails.setAccountNumber("");
    walletDetails.setWalletName("0");
    walletDetails.setWalletVpa("http://upi");
    walletDetails.setIfsc("");
    walletDetails.setBranch("00");
    walletDetails.setKycStatus(CLUtilities.getInstance().getTspCode());
    walletDetails.setWalletStatus(CLUtilities.getInstance().getTimestamp());
    walletDetails.setBankCode("56");
    // The verified party and the payer are built from the signed-in user's stored wallet address,
    // VPA and name.
    VerifiedParty verifiedParty = new VerifiedParty();
    verifiedParty.setType("ACCOUNT");
    verifiedParty.setId(SecureStorage.getInstance(context).getEncryptedString("USER_WALLET_ADDRESS", ""));
    verifiedParty.setAddress("TRUE");
    verifiedParty.setName(SecureStorage.getInstance(context).getEncryptedString("USER_NAME", ""));
    PayerDetails payerDetails = new PayerDetails();
    // Payer device info comes from DeviceInfoHelper at call time, separate from the deviceInfo
    // argument passed to validateAddPayee.
    payerDetails.setDeviceInfo(DeviceInfoHelper.getInstance().getDeviceInfo());
    payerDetails.setVpa(SecureStorage.getInstance(context).getEncryptedString("USER_VPA", ""));
    payerDetails.setName(SecureStorage.getInstance(context).getEncryptedString("USER_NAME", ""));
    payerDetails.setCode("0000");
    payerDetails.setSeqNum("1");
    payerDetails.setType("PERSON");
    PayeeInfo payeeInfo = new PayeeInfo();
    payeeInfo.setSeqNum("1");
    // The entered address or 10-character phone tail is the only payee field besides its sequence
    // number.
    payeeInfo.setAddr(vpa);
    // Whatever validateAddPayee returns, including null, is handed back unchanged; SendRequestTask
    // handles the null case.
    return interactionManager.validateAddPayee(nonce, deviceInfo, walletDetails,verifiedParty,payerDetails,payeeInfo, transactionId);
  }

  public final class SendRequestTask extends AsyncTask<Void, Void, PaymentDetails> {
    /**
     * Entered address or phone tail to check, fixed at construction.
     */
    private String vpa;

    public SendRequestTask(String vpa) {
      this.vpa = vpa;
    }

    @Override
    public void onPreExecute() {
      super.onPreExecute();
      // Runs on the main thread before the background work, so the loader is up before the request
      // leaves.
      AppUtils.getInstance()
          .showLoader(context, context.getResources().getString(R.string.text_verifying_user));

    }

    @Override
    public PaymentDetails doInBackground(Void... voids) {
      // Each run writes a new timestamp into the fragment's transactionId before the payee check
      // uses it.
      transactionId = CLUtilities.getInstance().getTimestamp();
      return validatePayee(context, deviceInfo, vpa, transactionId);
    }

    @Override
    public void onPostExecute(PaymentDetails response) {
      // The loader is dismissed before the isAdded check, so it closes even when the result is
      // then dropped.
      AppUtils.getInstance().dismissLoader(context);
      // The user left the screen meanwhile: nothing to show the answer on.
      if (!isAdded()) return;
      if (response != null) {
        lastResponse = response;
        if (!response.isSuccess()) {
          // Server-side failures get their own message
          if (response.getErrorCode() != null && (response.getErrorCode().equals("ERRINTERSERVER")||response.getErrorCode().equalsIgnoreCase("ERRCRTDVIC")||response.getErrorCode().equalsIgnoreCase("ERRPSOREJECT"))) {
            // ERRINTERSERVER must match exactly, while ERRCRTDVIC and ERRPSOREJECT match in any
            // case; all three give the internal server error message under a verification-failed
            // title.
            new AlertDialogHelper()
                    .showAlert(context, context.getResources().getString(R.string.title_verification_failed),
                            context.getResources().getString(R.string.message_internal_server_error));
          }else if (response.getErrorCode() != null && response.getErrorCode().equalsIgnoreCase("INVWALLETADDR")){
              // INVWALLETADDR gets the generic message under the verification-failed title.
              new AlertDialogHelper()
                      .showAlert(context,context.getResources().getString(R.string.title_verification_failed),
                              context.getResources().getString(R.string.message_generic_error));
          } else {
            // Any other failure, including a null error code, gets the generic message with an
            // empty title.
            new AlertDialogHelper().showAlert(context, "", getString(R.string.message_generic_error));
          }
        } else {
          // Only a response with isSuccess true opens the recipient sheet.
          showUserDetailsSheet(response);
        }
      } else {
        // A null response gets the same untitled generic message.
        new AlertDialogHelper().showAlert(context, "", getString(R.string.message_generic_error));
      }
    }
  }

  /**
   * Reads the phone's contacts, sorted by display name, each number once. Null when the contacts
   * provider gives no cursor. The request screen reads them the same way.
   */
  public static ArrayList<Contact> readContacts(Context context) {
    // Filled in cursor order, which is display name ascending.
    ArrayList<Contact> phones = new ArrayList<>();
    ContentResolver cr = context.getContentResolver();
    // Only the id, display name and number columns are requested from the phone-number table.
    String[] PROJECTION = new String[] {
            ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
            ContactsContract.CommonDataKinds.Phone.NUMBER
    };
    // Each row is one phone number, so a contact with two numbers yields two rows and two entries
    // with the same name.
    Cursor cursor = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, PROJECTION, null, null, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC");
    if (cursor != null) {
      // Numbers already added, so each number appears once
      Set<String> numbers = new HashSet<>();
      try {
        // Column indexes are looked up once, before the loop.
        final int nameColumn = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
        final int numberColumn = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
        while (cursor.moveToNext()) {
          String name = cursor.getString(nameColumn);
          String phone = cursor.getString(numberColumn);
          // Only plain spaces are removed, so "12 34" and "1234" count as the same number, while
          // other separators such as hyphens are kept.
          phone = phone.replace(" ", "");
          // The first row with a number wins; later rows with the same number, even under another
          // name, are skipped.
          if (!numbers.contains(phone)) {
            phones.add(new Contact(name, phone));
            numbers.add(phone);
          }
        }
      } finally {
        // Closed in finally so the cursor is released even if reading a row throws.
        cursor.close();
      }
      return phones;
    }
    return null;
  }

  public final class ContactsLoadTask extends AsyncTask<Void, Void, ArrayList<Contact>> {

    /**
     * With a private constructor, only code inside this fragment creates the task.
     */
    private ContactsLoadTask() {}

    @Override
    public ArrayList<Contact> doInBackground(Void... params) {

      try {
        // Runs off the main thread; any exception yields null, so onPostExecute leaves the cache
        // and list untouched.
        return readContacts(context);
      } catch (Exception e) {
        // This dismiss runs on the background thread; onPostExecute dismisses again on the main
        // thread.
        AppUtils.getInstance().dismissLoader(context);
        return null;
      }
    }

    @Override
    public void onPostExecute(ArrayList<Contact> phones) {
      AppUtils.getInstance().dismissLoader(context);
      if (phones != null) {
        // Storing the list in AnalyticsTracker lets later visits show it from the cache in
        // onViewCreated without reading the provider again.
        AnalyticsTracker.getInstance().setContacts(phones);
        showCachedContacts();
      }
    }
  }
}
