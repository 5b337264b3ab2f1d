/*
 * Runs the account-linking screen of onboarding: it fetches the user's bank accounts in the
 * background, then shows either a selectable list or a "no account found" panel whose contents
 * depend on the stored KYC_COMPLETED value. Picking a row stores the choice in selectedAccount,
 * and the select button starts credential capture through CLUtilities. A non-empty credential list
 * then runs LinkBankAccountTask, which registers the wallet address against that account, stores
 * the KYC level and navigates on. The next button either goes to the dashboard or acts on the two
 * radio options. Every step reads the context captured in onAttach, so none of them can run before
 * the fragment is attached.
 */
package org.elnenor.token.onboarding;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import adapter.LinkedAccountAdapter;

import app.network.model.AccountAddress;
import app.network.model.AccountListResponse;
import app.network.model.AccountRequest;
import app.network.model.CredItem;
import app.network.model.DeviceInfo;
import app.network.model.PayerDetails;
import app.network.model.RegMobResponse;

import app.network.request.WalletOperation;

import tokens.TokenDetails;

import details.AddressDetail;

import org.elnenor.token.R;
import org.elnenor.token.dashboard.DashboardFragment;
import org.elnenor.token.network.NetworkConstants;
import org.elnenor.token.network.TspInteractionManager;
import org.elnenor.token.network.model.AccountDetails;
import org.elnenor.token.utils.AppLogger;
import org.elnenor.token.utils.AppUtils;
import org.elnenor.token.utils.CLUtilities;
import org.elnenor.token.utils.DeviceInfoHelper;
import org.elnenor.token.utils.SecureStorage;

import analytics.AnalyticsTracker;

import java.util.List;
import java.util.Locale;

public class WalletProfileFragment extends Fragment implements View.OnClickListener {
  /**
   * The chosen account. It starts as an empty AccountDetails, is replaced by the adapter callback,
   * and goes back to an empty object in clearSelectedAccount. It is therefore never null after
   * construction, and the select-button check depends on its account number.
   */
  private AccountDetails selectedAccount;
  /**
   * Captured in onAttach. The UI code and both background tasks use it for resources and
   * SecureStorage lookups.
   */
  private Context context;
  private String bankName;
  /**
   * Defaults to "" but is overwritten in onCreate whenever arguments exist; it is sent as the bank
   * id of the account-list request.
   */
  private String bankId;
  private AppCompatImageView progressStatusImage;
  private AppCompatTextView walletAddressText;
  private AppCompatTextView mobileNoText;
  private AppCompatButton selectAccountButton;
  private AppCompatRadioButton skipLimitedWalletRadio;
  private AppCompatRadioButton linkAadhaarRadio;
  private RelativeLayout skipLimitedWalletLayout;
  private RelativeLayout linkAadhaarLayout;
  private AppCompatTextView accountNotFoundText;
  private RecyclerView linkedAccountsList;
  private LinkedAccountAdapter linkedAccountAdapter;

  private DeviceInfo deviceInfo;
  private String selectedAccountId;
  /**
   * When true, initViews hides the progress-step image.
   */
  private boolean isFromProfile;
  private AppCompatButton nextButton;

  private RadioGroup optionsGroup;

  private LinearLayoutCompat linkedAccountNotFoundLayout;
  private LinearLayoutCompat linkedAccountFoundLayout;
  private AppCompatTextView benefitsOfMinKycText;
  private AppCompatTextView minimumKycMessageText;
  private AppCompatTextView walletUserNameText;

  /**
   * Shared by newInstance and onCreate so the bank id is written and read under the same key.
   */
  private static final String KEY_BANK_ID = "KEY_BANK_ID";

  /**
   * Seeds selectedAccount with an empty object so that the null check in onClick and the
   * account-number lookups do not meet a null reference before any row is chosen.
   */
  public WalletProfileFragment() {
    selectedAccount = new AccountDetails();

    bankId = "";
  }

  /**
   * Keeps selectedAccountId in step with the account object; the account number is copied from the
   * object at the moment of selection.
   */
  private void setSelectedAccount(AccountDetails account) {
    selectedAccount = account;
    selectedAccountId = selectedAccount.getAccountNumber();
  }

  // Generates and logs a session id, then refreshes the device info
  private void generateSessionId() {
    final String prefix = "001";
    String postfix = AppUtils.getInstance().generateRandomString(32);
    String sessionId = prefix + postfix;
    AppLogger.getInstance().log("SessionID: ", sessionId);
    // Refreshing deviceInfo is the only lasting effect of this method, since the session id goes
    // only to the log.
    deviceInfo = DeviceInfoHelper.getInstance().getDeviceInfo();
  }

  /**
   * Use this factory method to create a new instance of this fragment.
   *
   * @return A new instance of fragment WalletProfileFragment.
   */
  public static WalletProfileFragment newInstance(
      String bankName, String bankId, Boolean isFromProfile) {
    // These keys must match the ones read in onCreate. isFromProfile is unboxed by putBoolean, so
    // passing a null Boolean throws a NullPointerException.
    Bundle args = new Bundle();
    args.putString("KEY_FRAGMENT_BANK_SELECTED", bankName);
    args.putString(KEY_BANK_ID, bankId);
    args.putBoolean("KEY_FRAGMENT_IS_FROM_PROFILE", isFromProfile);
    WalletProfileFragment fragment = new WalletProfileFragment();
    fragment.setArguments(args);
    return fragment;
  }

  /**
   * With a non-empty list it fills the RecyclerView. With a null or empty list it picks one of
   * three not-found layouts from KYC_COMPLETED: "MIN", "FULL" (both case-insensitive) or anything
   * else, including a missing key.
   */
  private void showLinkedAccounts(List<AccountDetails> accounts) {

    LinearLayoutManager mLayoutManager =
        new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
    // bankName is lower-cased with Locale.ROOT for the adapter, so it must not be null on this
    // path.
    if (accounts != null && accounts.size() > 0) {
      linkedAccountFoundLayout.setVisibility(View.VISIBLE);
      linkedAccountAdapter =
          new LinkedAccountAdapter(
              this.context,
              bankName.toLowerCase(Locale.ROOT),
              accounts,
          account -> {
            // The adapter calls this when the user picks a row; this is the only place in this
            // class that stores a real account.
            setSelectedAccount(account);
          });

      linkedAccountsList.setLayoutManager(mLayoutManager);
      linkedAccountsList.setAdapter(linkedAccountAdapter);

    } else {
      // MIN level: the not-found panel is shown without the minimum-KYC hints or the radio
      // options, and the next button is relabelled so that onClick treats it as go-to-home.
      if (SecureStorage.getInstance(context).hasEncryptedKey("KYC_COMPLETED")
          && SecureStorage.getInstance(context)
              .getEncryptedString("KYC_COMPLETED", "")
              .equalsIgnoreCase("MIN")) {
        linkedAccountNotFoundLayout.setVisibility(View.VISIBLE);
        benefitsOfMinKycText.setVisibility(View.GONE);
        minimumKycMessageText.setVisibility(View.GONE);
        optionsGroup.setVisibility(View.GONE);
        nextButton.setText(context.getResources().getString(R.string.button_go_to_home));
      } else if (SecureStorage.getInstance(context).hasEncryptedKey("KYC_COMPLETED")
          && SecureStorage.getInstance(context)
              .getEncryptedString("KYC_COMPLETED", "")
              .equalsIgnoreCase("FULL")) {
        // FULL level: the same reduced panel as MIN, except the found-accounts layout is also
        // hidden explicitly.
        linkedAccountFoundLayout.setVisibility(View.GONE);
        benefitsOfMinKycText.setVisibility(View.GONE);
        minimumKycMessageText.setVisibility(View.GONE);
        optionsGroup.setVisibility(View.GONE);
        nextButton.setText(context.getResources().getString(R.string.button_go_to_home));
        linkedAccountNotFoundLayout.setVisibility(View.VISIBLE);
      } else {
        // No or other KYC level: only the layouts are swapped, so the hints, the radio options and
        // the original next label stay visible.
        linkedAccountFoundLayout.setVisibility(View.GONE);
        linkedAccountNotFoundLayout.setVisibility(View.VISIBLE);
      }
    }
  }

  /**
   * Resets the choice to an empty object, not null, and refreshes the list so the adapter can
   * redraw any selection marker. The adapter is null until accounts load, hence the guard.
   */
  private void clearSelectedAccount() {
    selectedAccount = new AccountDetails();
    if (linkedAccountAdapter != null) {
      linkedAccountAdapter.notifyDataSetChanged();
    }
  }

  /**
   * Fetches credentials for the given operation under a fresh transaction id. Only FULL_KYC gets a
   * result callback; any other operation passes a null callback.
   */
  private void startAccountLinking(WalletOperation operation) {
    String txnId = AppUtils.getInstance().generateTransactionId();
    CLUtilities.CredentialCallback callback =
        operation == WalletOperation.FULL_KYC
            ? new CLUtilities.CredentialCallback(txnId) {
              @Override
              public void onResult(List<CredItem> list, Bundle bundle) {

                // The callback continues unless the bundle carries an error equal to
                // "USER_ABORTED", ignoring case. For example, a null bundle, a missing error or
                // "TIMEOUT" all proceed, while "user_aborted" silently does nothing and shows no
                // alert.
                if (bundle == null
                    || bundle.getString("error") == null
                    || bundle.getString("error").isEmpty()
                    || !bundle.getString("error").equalsIgnoreCase("USER_ABORTED")) {
                  if (list != null && list.size() != 0) {
                    // A non-empty credential list starts the registration as a "KYC" request for
                    // the selected account with level "FULL"; that level is what onPostExecute
                    // stores on success.
                    new LinkBankAccountTask(
                            list, label, "KYC", selectedAccount.getAccountNumber(), "FULL")
                        .execute();
                  } else {
                    // An empty or null list drops the selection so that the user has to pick an
                    // account again before retrying.
                    clearSelectedAccount();
                    new AlertDialogHelper().showAlert(
                        WalletProfileFragment.this.context,
                        WalletProfileFragment.this
                            .context
                            .getResources()
                            .getString(R.string.title_internal_server_error),
                        WalletProfileFragment.this
                            .context
                            .getResources()
                            .getString(R.string.message_generic_error));
                  }
                }
              }
            }
            : null;

    String timeStamp = "";
    try {
      TokenDetails tokenDetails = new TokenDetails();
      // The timestamp comes from CLUtilities itself and is passed back into the same credential
      // request.
      timeStamp = CLUtilities.getInstance().getTimestamp();
      // Credentials are requested for the stored phone number; results arrive later in the
      // callback above, not as a return value.
      CLUtilities.getInstance()
          .getCredentials(
              context,
              txnId,
              SecureStorage.getInstance(getContext()).getEncryptedString("PHONE_NUMBER", ""),
              "",
              operation,
              "",
              "",
              tokenDetails,
              callback,
              timeStamp);
    } catch (Exception e) {
      // Any exception from the request is logged by its message and turned into a generic
      // linking-failed alert; the selection is kept.
      AppLogger.getInstance().log("Error", e.getMessage());
      new AlertDialogHelper().showAlert(
          context,
          context.getResources().getString(R.string.title_account_linking_failed),
          "Something went wrong, please try again later.");
    }
  }

  @Override
  public View onCreateView(
      LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Inflate the layout for this fragment
    return inflater.inflate(R.layout.fragment_wallet_profile, container, false);
  }

  /**
   * Requires context to be set and to be an AppCompatActivity, because of the cast used for the
   * status-bar colour. All click handling goes through this fragment's onClick.
   */
  private void initViews(View v) {
    AppUtils.getInstance()
        .setTitleBar(context, context.getString(R.string.title_account_linking));
    AppUtils.getInstance().setStatusBarColorRes((AppCompatActivity) context, R.color.primary_color);
    selectAccountButton = v.findViewById(R.id.btn_wallet_profile_bank_account_selected);
    selectAccountButton.setOnClickListener(this);
    walletAddressText = v.findViewById(R.id.tv_wallet_profile_address);
    mobileNoText = v.findViewById(R.id.tv_wallet_profile_mobile_no);
    progressStatusImage = v.findViewById(R.id.iv_progress_status_wallet_profile);
    benefitsOfMinKycText = v.findViewById(R.id.tv_benefits_of_min_kyc);
    minimumKycMessageText = v.findViewById(R.id.tv_minimum_kyc_message);
    optionsGroup = v.findViewById(R.id.rg_options);
    benefitsOfMinKycText.setOnClickListener(this);
    skipLimitedWalletLayout = v.findViewById(R.id.rl_skip_limited_wallet);
    linkAadhaarLayout = v.findViewById(R.id.rl_link_aadhaar);
    skipLimitedWalletRadio = v.findViewById(R.id.rb_skip_limited_wallet);
    linkAadhaarRadio = v.findViewById(R.id.rb_link_aadhaar);
    skipLimitedWalletLayout.setOnClickListener(this);
    linkAadhaarLayout.setOnClickListener(this);
    skipLimitedWalletRadio.setOnClickListener(this);
    linkAadhaarRadio.setOnClickListener(this);
    accountNotFoundText = v.findViewById(R.id.tv_account_not_found);
    // The not-found message is a format string filled with the bank name and a fixed number.
    this.accountNotFoundText.setText(
        String.format(
            context.getResources().getString(R.string.text_no_linked_account_found),
            this.bankName,
            "18000000"));
    nextButton = v.findViewById(R.id.btn_next);
    nextButton.setOnClickListener(this);
    walletAddressText.setText(
        SecureStorage.getInstance(context).getEncryptedString("USER_WALLET_ADDRESS", ""));
    mobileNoText.setText(SecureStorage.getInstance(context).getEncryptedString("PHONE_NUMBER", ""));
    // isFromProfile is already read from the arguments, because onCreate runs before
    // onViewCreated.
    if (isFromProfile) progressStatusImage.setVisibility(View.GONE);

    walletUserNameText = v.findViewById(R.id.tv_wallet_user_name);
    walletUserNameText.setText(
        SecureStorage.getInstance(context).getEncryptedString("USER_NAME", ""));
    linkedAccountsList = v.findViewById(R.id.rv_user_linked_bank_account);
    linkedAccountFoundLayout = v.findViewById(R.id.ll_linked_account_found);
    linkedAccountNotFoundLayout = v.findViewById(R.id.ll_linked_account_not_found);
  }

  @Override
  public void onAttach(@NonNull Context context) {
    super.onAttach(context);
    this.context = context;
  }

  /**
   * Routes every click by view id. The layout rows and their radio buttons act as one radio pair,
   * because their branches set both buttons by hand.
   */
  @SuppressLint("NonConstantResourceId")
  @Override
  public void onClick(View v) {
    if (v.getId() == R.id.btn_next) {
      // The label doubles as state: it reads as go-to-home only after a load result with a MIN or
      // FULL KYC level has relabelled it.
      if (nextButton
          .getText()
          .toString()
          .equalsIgnoreCase(context.getResources().getString(R.string.button_go_to_home))) {
        // In go-to-home mode only a stored "NO" blocks navigation; any other value, including a
        // missing key (read as ""), falls through to the dashboard below.
        if (SecureStorage.getInstance(context)
            .getEncryptedString("KYC_COMPLETED", "")
            .equalsIgnoreCase("NO")) {
          new AlertDialogHelper().showAlert(
              context,
              context.getResources().getString(R.string._alert),
              context.getResources().getString(R.string.message_complete_kyc));
          return;
        }
      } else {
        if (skipLimitedWalletRadio.isChecked()) {
          // Skipping records KYC_COMPLETED as "NO" before moving to the dashboard; this value then
          // blocks the go-to-home path.
          SecureStorage.getInstance(context).putEncryptedString("KYC_COMPLETED", "NO");
          AppUtils.getInstance()
              .navigateToFragment(
                  context,
                  DashboardFragment.newInstance(),
                  "DASHBOARD_FRAGMENT",
                  org.elnenor.token.R.id.fl_main_activity,
                  false,
                  true);
          linkAadhaarRadio.setChecked(false);
          return;
        } else if (linkAadhaarRadio.isChecked()) {
          generateSessionId();
          return;
        } else if (!SecureStorage.getInstance(context).hasEncryptedKey("KYC_COMPLETED")
            || SecureStorage.getInstance(context)
                .getEncryptedString("KYC_COMPLETED", "")
                .equalsIgnoreCase("NO")) {
          // With neither option checked, a missing key or "NO" stops here with the complete-KYC
          // alert; any other stored level reaches the dashboard call below.
          new AlertDialogHelper().showAlert(
              context,
              context.getResources().getString(R.string._alert),
              context.getResources().getString(R.string.message_complete_kyc));
          return;
        }
      }
      // Shared exit for a permitted go-to-home press and for an unchecked-options press with a KYC
      // level already set.
      AppUtils.getInstance()
          .navigateToFragment(
              context,
              DashboardFragment.newInstance(),
              "DASHBOARD_FRAGMENT",
              org.elnenor.token.R.id.fl_main_activity,
              false,
              true);

    } else if (v.getId() == R.id.btn_wallet_profile_bank_account_selected) {
      // selectedAccount is never null once constructed, so in practice the account number decides
      // whether linking starts.
      if (selectedAccount != null && selectedAccount.getAccountNumber() != null) {
        startAccountLinking(WalletOperation.FULL_KYC);
      } else {
        new AlertDialogHelper().showAlert(
            context, getString(R.string._alert), getString(R.string.text_please_select_account));
      }
    } else if (v.getId() == R.id.tv_benefits_of_min_kyc) {
      // The KYC table is opened with the other flag set to true, unlike the dashboard calls, which
      // pass false.
      AppUtils.getInstance()
          .navigateToFragment(
              context,
              KycTableFragmentFactory.create(),
              "KYC_TABLE_FRAGMENT",
              org.elnenor.token.R.id.fl_main_activity,
              true,
              true);
    } else if (v.getId() == R.id.rl_skip_limited_wallet || v.getId() == R.id.rb_skip_limited_wallet) {
      // Setting both buttons by hand keeps exactly one of the pair checked whether the row or the
      // button itself was tapped.
      skipLimitedWalletRadio.setChecked(true);
      linkAadhaarRadio.setChecked(false);

    } else if (v.getId() == R.id.rl_link_aadhaar || v.getId() == R.id.rb_link_aadhaar) {
      skipLimitedWalletRadio.setChecked(false);
      linkAadhaarRadio.setChecked(true);
    }
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Without arguments, bankName stays null and bankId stays "" from the constructor.
    if (getArguments() != null) {
      bankName = getArguments().getString("KEY_FRAGMENT_BANK_SELECTED");
      bankId = getArguments().getString(KEY_BANK_ID);
      isFromProfile = getArguments().getBoolean("KEY_FRAGMENT_IS_FROM_PROFILE");
    }
  }

  @Override
  public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // The task is started before initViews. Its onPreExecute runs at once and needs only context,
    // while onPostExecute is posted to the main thread and so runs after initViews has bound the
    // views it changes.
    deviceInfo = DeviceInfoHelper.getInstance().getDeviceInfo();
    new FetchBankAccountsTask(deviceInfo).execute();

    initViews(view);
  }

  @Override
  public void onResume() {
    super.onResume();
    // Clears the selection each time the screen resumes, including right after the first view
    // creation, so returning from another screen needs a fresh pick.
    clearSelectedAccount();
  }

  /**
   * Loads the accounts for the stored phone number and selected bank. It shows a loader before the
   * call, removes it afterwards and picks a layout from the response and KYC_COMPLETED.
   */
  public final class FetchBankAccountsTask extends AsyncTask<Void, Void, AccountListResponse> {

    /**
     * The value passed here is replaced in doInBackground by a fresh read from DeviceInfoHelper.
     */
    public FetchBankAccountsTask(DeviceInfo deviceInfo) {
      this.deviceInfo = deviceInfo;
    }

    private TspInteractionManager tspManager;
    private DeviceInfo deviceInfo;

    @Override
    public AccountListResponse doInBackground(Void... voids) {
      // Each fetch uses its own random session id, separate from the one generateSessionId logs.
      String sessionId = AppUtils.getInstance().generateRandomString(32);
      // The stored phone number fills both the mobile and phone fields; the VPA and the fragment's
      // bankId complete the request.
      AccountRequest request = new AccountRequest();
      request.setMobile(
          SecureStorage.getInstance(WalletProfileFragment.this.context)
              .getEncryptedString("PHONE_NUMBER", ""));
      request.setPhone(
          SecureStorage.getInstance(WalletProfileFragment.this.context)
              .getEncryptedString("PHONE_NUMBER", ""));
      request.setVpa(
          SecureStorage.getInstance(WalletProfileFragment.this.context)
              .getEncryptedString("USER_VPA", ""));
      request.setBankId(WalletProfileFragment.this.bankId);
      deviceInfo = DeviceInfoHelper.getInstance().getDeviceInfo();

      // tspManager is only assigned in onPreExecute, which AsyncTask runs on the calling thread
      // before this method.
      return tspManager.getBankAccounts(
          sessionId,
          deviceInfo,
          SecureStorage.getInstance(WalletProfileFragment.this.context)
              .getEncryptedString("PHONE_NUMBER", ""),
          request);
    }

    @Override
    public void onPostExecute(AccountListResponse response) {
      AppUtils.getInstance().dismissLoader(WalletProfileFragment.this.context);
      // A null response, or one that reports failure, takes the last branch, which shows the same
      // not-found layouts as an empty list.
      if (response != null && response.isSuccess()) {
        if (response.getAccounts() != null && response.getAccounts().size() > 0) {
          showLinkedAccounts(response.getAccounts());
        } else {
          // MIN: reduced not-found panel with the go-to-home label. Unlike FULL, the found layout
          // is not hidden here.
          if (SecureStorage.getInstance(context).hasEncryptedKey("KYC_COMPLETED")
              && SecureStorage.getInstance(context)
                  .getEncryptedString("KYC_COMPLETED", "")
                  .equalsIgnoreCase("MIN")) {
            linkedAccountNotFoundLayout.setVisibility(View.VISIBLE);
            benefitsOfMinKycText.setVisibility(View.GONE);
            minimumKycMessageText.setVisibility(View.GONE);
            optionsGroup.setVisibility(View.GONE);
            nextButton.setText(context.getResources().getString(R.string.button_go_to_home));
          } else {
            // FULL hides the hints, the options and the found layout and relabels the button; any
            // other level only hides the found layout.
            if (SecureStorage.getInstance(context).hasEncryptedKey("KYC_COMPLETED")
                && SecureStorage.getInstance(context)
                    .getEncryptedString("KYC_COMPLETED", "")
                    .equalsIgnoreCase("FULL")) {
              linkedAccountFoundLayout.setVisibility(View.GONE);
              benefitsOfMinKycText.setVisibility(View.GONE);
              minimumKycMessageText.setVisibility(View.GONE);
              optionsGroup.setVisibility(View.GONE);
              nextButton.setText(context.getResources().getString(R.string.button_go_to_home));
            } else {
              linkedAccountFoundLayout.setVisibility(View.GONE);
            }
            // Reached for FULL and for every non-MIN level, so the not-found panel always ends up
            // visible when no accounts came back.
            linkedAccountNotFoundLayout.setVisibility(View.VISIBLE);
          }
        }
      } else {
        // Failure path: the same three-way choice on KYC_COMPLETED as for an empty list.
        if (SecureStorage.getInstance(context).hasEncryptedKey("KYC_COMPLETED")
            && SecureStorage.getInstance(context)
                .getEncryptedString("KYC_COMPLETED", "")
                .equalsIgnoreCase("MIN")) {
          linkedAccountNotFoundLayout.setVisibility(View.VISIBLE);
          benefitsOfMinKycText.setVisibility(View.GONE);
          minimumKycMessageText.setVisibility(View.GONE);
          optionsGroup.setVisibility(View.GONE);
          nextButton.setText(context.getResources().getString(R.string.button_go_to_home));
        } else {
          if (SecureStorage.getInstance(context).hasEncryptedKey("KYC_COMPLETED")
              && SecureStorage.getInstance(context)
                  .getEncryptedString("KYC_COMPLETED", "")
                  .equalsIgnoreCase("FULL")) {
            linkedAccountFoundLayout.setVisibility(View.GONE);
            benefitsOfMinKycText.setVisibility(View.GONE);
            minimumKycMessageText.setVisibility(View.GONE);
            optionsGroup.setVisibility(View.GONE);
            nextButton.setText(context.getResources().getString(R.string.button_go_to_home));
          } else {
            linkedAccountFoundLayout.setVisibility(View.GONE);
          }
          linkedAccountNotFoundLayout.setVisibility(View.VISIBLE);
        }
      }
    }

    @Override
    public void onPreExecute() {
      super.onPreExecute();
      // The loader text names the bank-list fetch; onPostExecute dismisses this loader on every
      // outcome.
      AppUtils.getInstance()
          .showLoader(
              WalletProfileFragment.this.context,
              WalletProfileFragment.this
                  .context
                  .getResources()
                  .getString(R.string.text_message_fetch_bank_list));
      tspManager = TspInteractionManager.getInstance(NetworkConstants.deviceId, NetworkConstants.emptyValue);
    }
  }

  /**
   * Registers the chosen account with the wallet using the captured credentials. On success it
   * stores kycLevel as KYC_COMPLETED and moves to the dashboard, or to the PIN-success screen when
   * a wallet link is pending.
   */
  public final class LinkBankAccountTask extends AsyncTask<Void, Void, RegMobResponse> {

    public List<CredItem> credItems;
    public String txnId;
    public String requestType;
    public String accountNumber;
    public String kycLevel;

    public LinkBankAccountTask(
        List<CredItem> credItems,
        String txnId,
        String requestType,
        String accountNumber,
        String kycLevel) {
      super();
      this.credItems = credItems;
      this.txnId = txnId;
      this.requestType = requestType;
      this.accountNumber = accountNumber;
      this.kycLevel = kycLevel;
    }

    @Override
    public RegMobResponse doInBackground(Void... voids) {
      TspInteractionManager interactionManager =
          TspInteractionManager.getInstance(NetworkConstants.deviceId, NetworkConstants.emptyValue);
      // The payer is built from fresh device info, the stored VPA and name, fixed pin, version and
      // type values, and the KYC level given to the constructor.
      PayerDetails payerDetails = new PayerDetails();
      payerDetails.setDeviceInfo(DeviceInfoHelper.getInstance().getDeviceInfo());
      SecureStorage.getInstance(getContext()).getEncryptedString("PHONE_NUMBER", "");
      payerDetails.setVpa(
          SecureStorage.getInstance(WalletProfileFragment.this.context)
              .getEncryptedString("USER_VPA", ""));
      payerDetails.setName(
          SecureStorage.getInstance(WalletProfileFragment.this.context)
              .getEncryptedString("USER_NAME", ""));
      payerDetails.setPin("0000");
      payerDetails.setVersion("1");
      payerDetails.setType("PERSON");
      payerDetails.setKycLevel(kycLevel);
      // The WALLET address carries four details: stored wallet address, TSP id, stored wallet type
      // and the account number being linked.
      AccountAddress accountAddress = new AccountAddress();
      accountAddress.setType("WALLET");
      accountAddress.addDetail(
          new AddressDetail(
              "WALLETADDRESS",
              SecureStorage.getInstance(WalletProfileFragment.this.context)
                  .getEncryptedString("USER_WALLET_ADDRESS", "")));
      accountAddress.addDetail(
          new AddressDetail("TSPID", CLUtilities.getInstance().getTspId()));
      accountAddress.addDetail(
          new AddressDetail(
              "TYPE",
              SecureStorage.getInstance(WalletProfileFragment.this.context)
                  .getEncryptedString("WALLET_TYPE", "")));
      accountAddress.addDetail(new AddressDetail("ACNUM", this.accountNumber));
      payerDetails.setAddress(accountAddress);

      // The request uses the callback's transaction id, so the credentials and the registration
      // share one id, with "set" as the last argument.
      return interactionManager.regMobile(
          this.txnId,
          SecureStorage.getInstance(WalletProfileFragment.this.context)
              .getEncryptedString("PHONE_NUMBER", ""),
          payerDetails,
          this.credItems,
          this.requestType,
          "set");
    }

    @Override
    public void onPostExecute(RegMobResponse regMobResponse) {
      AppUtils.getInstance().dismissLoader(WalletProfileFragment.this.context);
      if (regMobResponse != null && regMobResponse.isSuccess()) {
        // The level stored here (for example "FULL") is what showLinkedAccounts and onClick later
        // read from KYC_COMPLETED.
        SecureStorage.getInstance(context).putEncryptedString("KYC_COMPLETED", kycLevel);
        // Without a pending wallet link, success goes straight to the dashboard.
        if (!AnalyticsTracker.getInstance().isWalletLinkPending()) {
          AppUtils.getInstance()
              .navigateToFragment(
                  context,
                  DashboardFragment.newInstance(),
                  "DASHBOARD_FRAGMENT",
                  org.elnenor.token.R.id.fl_main_activity,
                  false,
                  true);

        } else {
          // This label is not the go-to-home string, so later presses of the next button go
          // through the radio-option branch.
          nextButton.setText("Recover Your Wallet");
          // The pending wallet account needs an id; it then receives the new level before the
          // PIN-success screen opens, otherwise a generic alert is shown.
          if (AnalyticsTracker.getInstance().getWalletAccount() != null
              && AnalyticsTracker.getInstance().getWalletAccount().getId() != null) {
            AnalyticsTracker.getInstance().getWalletAccount().setKycLevel(kycLevel);
            AppUtils.getInstance()
                .navigateToFragment(
                    context,
                    WalletPinSuccessFragment.newInstance(true),
                    "WALLET_CREATE_WALLET_PIN_SUCCESS_FRAGMENT",
                    org.elnenor.token.R.id.fl_main_activity,
                    false,
                    true);
          } else {
            new AlertDialogHelper().showAlert(
                context,
                WalletProfileFragment.this.context.getResources().getString(R.string._alert),
                WalletProfileFragment.this
                    .context
                    .getResources()
                    .getString(R.string.message_generic_error));
          }
        }
      } else {
        // Any failure drops the selection, logs the error code and message when a response exists,
        // and always shows the failed-to-link alert.
        clearSelectedAccount();
        if (regMobResponse != null) {
          AppLogger.getInstance()
              .log(
                  "Reg Mob Failed",
                  regMobResponse.getErrorCode()
                      + "Error Message"
                      + regMobResponse.getErrorMessage());
        }
        new AlertDialogHelper().showAlert(
            context,
            WalletProfileFragment.this
                .context
                .getResources()
                .getString(R.string.text_failed_to_link_bank),
            WalletProfileFragment.this
                .context
                .getResources()
                .getString(R.string.message_generic_error));
      }
    }

    @Override
    public void onPreExecute() {
      super.onPreExecute();
      // Shown before the background call and dismissed first thing in onPostExecute.
      AppUtils.getInstance()
          .showLoader(
              WalletProfileFragment.this.context,
              WalletProfileFragment.this
                  .context
                  .getResources()
                  .getString(R.string.text_please_wait));
    }
  }
}
