/*
 * Runs the wallet's PIN change and forgot-PIN requests. A button tap picks a WalletOperation, and
 * captureCredentials passes it to CLUtilities.getCredentials along with a result callback. The
 * callback builds the matching task: doInBackground sends the captured credentials and a payer
 * from buildPayer through TspInteractionManager, and onPostExecute shows a success screen or an
 * error alert. A minimum-KYC reset needs two captures in a row, joined through the
 * aadhaarCredentials field, while flow records which path began the request.
 */
package org.elnenor.token.profile;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;

import app.network.request.WalletOperation;

import androidx.core.content.ContextCompat;

import tokens.TokenDetails;

import details.AddressDetail;

import java.util.ArrayList;
import java.util.List;

import org.elnenor.token.R;
import org.elnenor.token.network.NetworkConstants;
import org.elnenor.token.network.TspInteractionManager;
import org.elnenor.token.onboarding.AlertDialogHelper;
import org.elnenor.token.utils.AppLogger;
import org.elnenor.token.utils.AppUtils;
import org.elnenor.token.utils.CLUtilities;
import org.elnenor.token.utils.DeviceInfoHelper;
import org.elnenor.token.utils.ScreenManager;
import org.elnenor.token.utils.SecureStorage;

import app.network.model.AccountAddress;
import app.network.model.CredItem;
import app.network.model.PayerDetails;
import app.network.model.RegMobResponse;

import pin.PinResponse;

/**
 * Profile PIN settings screen. The forgot-PIN button captures credentials for an operation chosen
 * by the stored KYC level, then sends them to the server through ForgotPinTask. The change-PIN
 * button captures the current and new PIN and sends them through ChangePinTask.
 */
public class WalletPinFragment extends androidx.fragment.app.Fragment {

    /**
     * Set in onAttach and read by buildPayer and by the tasks through contextOf.
     */
    private Context context;
    /**
     * onForgetPinClicked sets this to forgot; ForgotPinTask chooses its success screen by
     * comparing it with reset or forgot. The change-PIN path leaves it unchanged.
     */
    private String flow = "";
    /** The Aadhaar capture's credentials, sent with the OTP and new PIN of the capture it chains to. */
    private List<CredItem> aadhaarCredentials = new ArrayList<>();

    public static WalletPinFragment newInstance() {
        // The arguments are an empty Bundle; no value is read from them.
        WalletPinFragment fragment = new WalletPinFragment();
        Bundle args = new Bundle();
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
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only inflates the layout; buttons are wired in onViewCreated.
        return inflater.inflate(R.layout.fragment_wallet_pin, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Sets the title, colours and background and hides the bottom menu; ProfileFragment's
        // onResume shows the menu again on return. The casts need an AppCompatActivity host.
        AppUtils.getInstance().setTitleBar(context, context.getResources().getString(R.string.pin_settings_profile));
        AppUtils.getInstance().setTitleBarColors(context, 0, ContextCompat.getColor(context, R.color.black));
        AppUtils.getInstance().setStatusBarColorRes((AppCompatActivity) context, android.R.color.transparent);
        AppUtils.getInstance().setWindowBackground((AppCompatActivity) context, R.drawable.background_gradient);
        AppUtils.getInstance().hideBottomMenu(context);
        AppCompatButton changePinButton = view.findViewById(R.id.btn_change_wallet_pin);
        changePinButton.setOnClickListener(v -> onChangePinClicked(v));
        AppCompatButton forgetPinButton = view.findViewById(R.id.btn_forget_pin);
        forgetPinButton.setOnClickListener(v -> onForgetPinClicked(v));
    }

    private void onChangePinClicked(View v) {
        // Change PIN skips the KYC check and does not touch flow.
        captureCredentials(WalletOperation.CHANGE_PIN);
    }

    private void onForgetPinClicked(View v) {
        // flow is set before the KYC check, so it reads forgot even when the level is unknown and
        // nothing is captured.
        flow = "forgot";
        WalletOperation operation;
        // FULL uses a single SET_FORGET_PIN_FULL capture; MIN starts with AADHAAR, which chains to
        // SET_FORGET_PIN_MIN; any other level, including empty, returns with no capture and no
        // message.
        if (SecureStorage.getInstance(getContext()).getEncryptedString("KYC_COMPLETED", "").equalsIgnoreCase("FULL")) {
            operation = WalletOperation.SET_FORGET_PIN_FULL;
        } else if (SecureStorage.getInstance(getContext()).getEncryptedString("KYC_COMPLETED", "").equalsIgnoreCase("MIN")) {
            operation = WalletOperation.AADHAAR;
        } else {
            return;
        }

        captureCredentials(operation);
    }

    /**
     * One transaction id serves both the result callback and the credential request, so the two
     * stay matched. Only CHANGE_PIN and the three forgot-PIN operations get a callback; for any
     * other operation, getCredentials receives null.
     */
    private void captureCredentials(final WalletOperation operation) {
        final String trxId = AppUtils.getInstance().generateTransactionId();
        // Stays null for any operation other than the four handled below.
        CLUtilities.CredentialCallback resultCallback = null;
        if (operation == WalletOperation.CHANGE_PIN) {
            resultCallback = new CLUtilities.CredentialCallback(trxId) {
                @Override
                public void onResult(List<CredItem> list, Bundle error) {
                    // A user abort, matched ignoring case, leaves the screen as it is.
                    if (error != null && "USER_ABORTED".equalsIgnoreCase(error.getString("error"))) {
                        return;
                    }
                    // Errors other than USER_ABORTED fall through with whatever list came back;
                    // ChangePinTask turns a null or empty list into a null response, which shows
                    // the failure alert.
                    new ChangePinTask(list, label).execute();
                }
            };
        } else if (operation == WalletOperation.SET_FORGET_PIN_FULL || operation == WalletOperation.SET_FORGET_PIN_MIN || operation == WalletOperation.AADHAAR) {
            resultCallback = new CLUtilities.CredentialCallback(trxId) {
                @Override
                public void onResult(List<CredItem> list, Bundle error) {
                    // The flow goes on unless the error string equals USER_ABORTED ignoring case:
                    // a null bundle, a missing or empty error, or any other code all proceed.
                    if (error == null || error.getString("error") == null || error.getString("error").isEmpty() || !error.getString("error").equalsIgnoreCase("USER_ABORTED")) {
                        // An empty list shows the generic alert instead of sending a request.
                        if (list.size() != 0) {
                            ForgotPinTask asyncTask = null;
                            // An AADHAAR result is kept and starts a second capture with
                            // SET_FORGET_PIN_MIN (OTP and new PIN); the reset is sent once, when
                            // that capture returns, with the Aadhaar credentials added.
                            if (operation == WalletOperation.AADHAAR) {
                                // Holds the Aadhaar items until the second capture returns; that
                                // capture calls captureCredentials again and so gets its own
                                // transaction id.
                                aadhaarCredentials = list;
                                startPinFlow(WalletPinFragment.this, WalletOperation.SET_FORGET_PIN_MIN);
                                return;
                            }
                            if (operation == WalletOperation.SET_FORGET_PIN_MIN) {
                                // The Aadhaar items are appended after the items of the second
                                // capture, in the list the callback received; for example two
                                // items from that capture plus one Aadhaar item send three
                                // credentials.
                                list.addAll(aadhaarCredentials);
                            }
                            // The KYC level is read again when the result arrives; if it is now
                            // neither FULL nor MIN, asyncTask stays null and nothing is sent or
                            // shown.
                            if (SecureStorage.getInstance(WalletPinFragment.this.getContext()).getEncryptedString("KYC_COMPLETED", "").equalsIgnoreCase("FULL")) {
                                // label comes from CLUtilities.CredentialCallback, not from this
                                // fragment. It becomes the task's vpa argument.
                                asyncTask = new ForgotPinTask(list, label, "PIN", "FULL");
                            } else if (SecureStorage.getInstance(WalletPinFragment.this.getContext()).getEncryptedString("KYC_COMPLETED", "").equalsIgnoreCase("MIN")) {
                                asyncTask = new ForgotPinTask(list, label, "PIN", "MIN");
                            }
                            if (asyncTask != null) {
                                asyncTask.execute();
                            }
                        } else {
                            new AlertDialogHelper().showAlert(WalletPinFragment.contextOf(WalletPinFragment.this), WalletPinFragment.contextOf(WalletPinFragment.this).getResources().getString(R.string.title_internal_server_error), "Something went wrong, please try again later.");
                        }
                    }
                }
            };
        }
        // Only exceptions thrown while starting the capture reach this catch; they are logged and
        // shown as a generic alert.
        try {
            TokenDetails tokenDetails = new TokenDetails();
            String ts = CLUtilities.getInstance().getTimestamp();
            // The stored phone number, empty strings for the other text arguments, a new
            // TokenDetails and the shared trxId go to getCredentials with the callback, which may
            // be null.
            CLUtilities.getInstance().getCredentials(context, trxId, SecureStorage.getInstance(getContext()).getEncryptedString("PHONE_NUMBER", ""), "", operation, "", "", tokenDetails, resultCallback, ts);
        } catch (Exception e) {
            AppLogger.getInstance().logError("Error", e.getMessage());
            new AlertDialogHelper().showAlert(context, "Failed to link account", "Something went wrong, please try again later.");
        }
    }

    /**
     * Sends the forgot-PIN reset; the callback supplies PIN as credType and FULL or MIN as
     * kycLevel.
     */
    public final class ForgotPinTask extends AsyncTask<Void, Void, RegMobResponse> {

        public List<CredItem> credentials;
        public String vpa;
        public String credType;
        public String kycLevel;

        public ForgotPinTask(List<CredItem> credentials, String vpa, String credType, String kycLevel) {
            this.credentials = credentials;
            this.vpa = vpa;
            this.credType = credType;
            this.kycLevel = kycLevel;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            AppUtils.getInstance().showLoader(WalletPinFragment.contextOf(WalletPinFragment.this), WalletPinFragment.contextOf(WalletPinFragment.this).getResources().getString(R.string.text_please_wait));
        }

        @Override
        public RegMobResponse doInBackground(Void... voids) {
            TspInteractionManager tspInteractionManager = TspInteractionManager.getInstance(NetworkConstants.deviceId, NetworkConstants.emptyValue);
            // The payer uses the KYC level given to the constructor rather than reading storage
            // again.
            PayerDetails payer = buildPayer(kycLevel);
            // The final argument forget marks the request as a reset; the phone number is read
            // from storage at send time.
            return tspInteractionManager.regMobile(vpa, SecureStorage.getInstance(contextOf(WalletPinFragment.this)).getEncryptedString("PHONE_NUMBER", ""), payer, credentials, credType, "forget");
        }

        @Override
        public void onPostExecute(RegMobResponse regMobResponse) {
            AppUtils.getInstance().dismissLoader(contextOf(WalletPinFragment.this));
            // Both flow values show the same success screen with the current date-time text; with
            // any other flow value a success shows nothing further.
            if (regMobResponse.isSuccess()) {
                if (getFlow(WalletPinFragment.this).equals("reset")) {
                    ScreenManager.getInstance().show(WalletPinFragment.contextOf(WalletPinFragment.this), ContextCompat.getDrawable(contextOf(WalletPinFragment.this), R.drawable.ic_pin_success), contextOf(WalletPinFragment.this).getResources().getString(R.string.title_pin_success), AppUtils.getInstance().currentDateTimeText(), new ScreenManager.DialogActionListener() {
                        @Override
                        public void onConfirm() {
                            // Confirming calls popFragments with a count of 2.
                            AppUtils.getInstance().popFragments(contextOf(WalletPinFragment.this), 2);
                        }

                        @Override
                        public void onCancel() {

                        }
                    });
                } else if (getFlow(WalletPinFragment.this).equals("forgot")) {
                    ScreenManager.getInstance().show(WalletPinFragment.contextOf(WalletPinFragment.this), ContextCompat.getDrawable(contextOf(WalletPinFragment.this), R.drawable.ic_pin_success), contextOf(WalletPinFragment.this).getResources().getString(R.string.title_pin_success), AppUtils.getInstance().currentDateTimeText(), new ScreenManager.DialogActionListener() {
                        @Override
                        public void onConfirm() {
                            AppUtils.getInstance().popFragments(contextOf(WalletPinFragment.this), 2);
                        }

                        @Override
                        public void onCancel() {

                        }
                    });
                }
            } else {
                // Any unsuccessful response shows the change-PIN failure alert.
                new AlertDialogHelper().showAlert(contextOf(WalletPinFragment.this), getString(R.string.error_failed_to_change_wallet_pin), getString(R.string.message_generic_error));
            }
        }
    }

    /**
     * Sends a PIN change to setCredentials: the new-PIN items (type PIN, subtype NTPIN) in their own
     * list, every other captured item as the current credentials. vpa is the capture's label, the
     * same transaction id the forgot flow passes to regMobile.
     */
    public final class ChangePinTask extends AsyncTask<Void, Void, PinResponse> {

        public List<CredItem> credentials;
        public String vpa;

        public ChangePinTask(List<CredItem> credentials, String vpa) {
            this.credentials = credentials;
            this.vpa = vpa;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            AppUtils.getInstance().showLoader(contextOf(WalletPinFragment.this), contextOf(WalletPinFragment.this).getResources().getString(R.string.text_please_wait));
        }

        @Override
        public PinResponse doInBackground(Void... voids) {
            // With no captured items no request is made; the null result becomes the failure alert
            // in onPostExecute.
            if (credentials == null || credentials.isEmpty()) {
                return null;
            }
            List<CredItem> current = new ArrayList<>();
            List<CredItem> newPin = new ArrayList<>();
            // Splitting ignores case: a PIN item with subtype ntpin goes to newPin, while a PIN
            // item with another subtype, or any non-PIN item, goes to current. If there is no
            // NTPIN item, newPin is sent empty.
            for (CredItem item : credentials) {
                if ("PIN".equalsIgnoreCase(item.getCredentialType()) && "NTPIN".equalsIgnoreCase(item.getCredentialSubType())) {
                    newPin.add(item);
                } else {
                    current.add(item);
                }
            }
            // Unlike ForgotPinTask, this task reads the KYC level from storage at send time.
            String kycLevel = SecureStorage.getInstance(contextOf(WalletPinFragment.this)).getEncryptedString("KYC_COMPLETED", "");
            TspInteractionManager tspInteractionManager = TspInteractionManager.getInstance(NetworkConstants.deviceId, NetworkConstants.emptyValue);
            return tspInteractionManager.setCredentials(vpa, SecureStorage.getInstance(contextOf(WalletPinFragment.this)).getEncryptedString("PHONE_NUMBER", ""), buildPayer(kycLevel), current, newPin);
        }

        @Override
        public void onPostExecute(PinResponse response) {
            AppUtils.getInstance().dismissLoader(contextOf(WalletPinFragment.this));
            // A null response, from an empty capture or from the call itself, counts as failure.
            if (response != null && response.isSuccess()) {
                ScreenManager.getInstance().show(contextOf(WalletPinFragment.this), ContextCompat.getDrawable(contextOf(WalletPinFragment.this), R.drawable.ic_pin_success), contextOf(WalletPinFragment.this).getResources().getString(R.string.title_pin_success), AppUtils.getInstance().currentDateTimeText(), new ScreenManager.DialogActionListener() {
                    @Override
                    public void onConfirm() {
                        AppUtils.getInstance().popFragments(contextOf(WalletPinFragment.this), 2);
                    }

                    @Override
                    public void onCancel() {

                    }
                });
            } else {
                new AlertDialogHelper().showAlert(contextOf(WalletPinFragment.this), contextOf(WalletPinFragment.this).getResources().getString(R.string.error_failed_to_change_wallet_pin), contextOf(WalletPinFragment.this).getResources().getString(R.string.message_generic_error));
            }
        }
    }

    /**
     * Payer block of the PIN requests: the stored VPA and name, fixed PIN "0000" and sequence "1",
     * type PERSON, the given KYC level and the wallet address (wallet address, TSP id, wallet
     * type). Missing stored values become empty strings.
     */
    private PayerDetails buildPayer(String kycLevel) {
        // Called from doInBackground, so it runs on a background thread and reads storage through
        // the context field.
        PayerDetails payer = new PayerDetails();
        payer.setDeviceInfo(DeviceInfoHelper.getInstance().getDeviceInfo());
        payer.setVpa(SecureStorage.getInstance(context).getEncryptedString("USER_VPA", ""));
        payer.setName(SecureStorage.getInstance(context).getEncryptedString("USER_NAME", ""));
        payer.setPin("0000");
        payer.setSequence("1");
        payer.setPayerType("PERSON");
        payer.setKycLevel(kycLevel);
        AccountAddress accountAddress = new AccountAddress();
        accountAddress.setAddressType("WALLET");
        accountAddress.addAddressDetail(new AddressDetail("WALLETADDRESS", SecureStorage.getInstance(context).getEncryptedString("USER_WALLET_ADDRESS", "")));
        accountAddress.addAddressDetail(new AddressDetail("TSPID", CLUtilities.getInstance().getTspId()));
        accountAddress.addAddressDetail(new AddressDetail("TYPE", SecureStorage.getInstance(context).getEncryptedString("WALLET_TYPE", "")));
        payer.setAddress(accountAddress);
        return payer;
    }

    /**
     * Static entry the AADHAAR callback uses to start the SET_FORGET_PIN_MIN capture on the same
     * fragment, so both captures share aadhaarCredentials.
     */
    public static void startPinFlow(WalletPinFragment walletPinFragment, WalletOperation walletOperation) {
        walletPinFragment.captureCredentials(walletOperation);
    }

    /**
     * Returns null before onAttach, since the field is set only there.
     */
    public static Context contextOf(WalletPinFragment fragment) {
        return fragment.context;
    }

    /**
     * Read by ForgotPinTask.onPostExecute after the request returns.
     */
    public static String getFlow(WalletPinFragment fragment) {
        return fragment.flow;
    }
}
