/*
 * Gathers the wallet's client-side helpers for balance, credential capture and device
 * registration. refreshBalance fetches the active tokens, sorts them by value and passes them to
 * computeBalanceText, which groups equal values into coin and token lists and writes the total to
 * the session. getCredentials maps a WalletOperation to an action and builds salt, configuration,
 * controls and trust blocks that share one random value. It then asks the credential service for
 * credentials and returns the parsed items through a CredentialCallback. computeSignature and
 * buildTrust both seal SHA-256 of a nonce plus pipe-joined fields with AES-GCM under a stored key.
 * WalletSyncTask syncs the payer in the background, then registers state, updates KYC status and
 * refreshes the balance, in that order.
 */
package org.elnenor.token.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.text.TextUtils;
import android.util.Base64;

import app.network.model.AccountAddress;
import app.network.model.CredItem;
import app.network.model.PayerDetails;
import app.network.model.PaymentRequest;
import app.network.request.WalletOperation;
import app.text.LowercaseJoiner;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import details.AddressDetail;
import analytics.AnalyticsTracker;
import androidx.core.content.ContextCompat;
import tokens.TokenDetails;
import credential.CredentialData;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.elnenor.token.R;
import org.elnenor.token.getCredential.model.request.Configuration;
import org.elnenor.token.getCredential.model.request.Controls;
import org.elnenor.token.getCredential.model.request.CredAllowed;
import org.elnenor.token.getCredential.model.request.Salt;
import org.elnenor.token.getCredential.model.request.Trust;
import org.elnenor.token.network.NetworkConstants;
import org.elnenor.token.network.TspInteractionManager;
import org.elnenor.token.utils.model.Token;
import org.elnenor.token.utils.model.TokenSort;
import org.elnenor.upi.security.services.CLRemoteResultReceiver;

/**
 * Singleton holder of the helpers; the state it works on lives in SecureStorage, SessionManager
 * and AnalyticsTracker, so its only field is the instance.
 */
public class CLUtilities {
    private static CLUtilities instance = null;

    private CLUtilities() {
    }

    /**
     * Wraps the raw certificate resource in a buffer; the caller owns the stream and must close
     * it. The resources come from TspInteractionManager's context, so that context must be set
     * before this is called.
     */
    public static InputStream getCertificateStream() {
        return new BufferedInputStream(TspInteractionManager.getContext().getResources().openRawResource(R.raw.erupeeprod_icicibank));
    }

    public static String getHostName() {
        LowercaseJoiner lowercaseJoiner = new LowercaseJoiner();
        return lowercaseJoiner.joinLowercase("W", "A", "L", "L", "E", "T", ".", "E", "X", "A", "M", "P", "L", "E");
    }

    /**
     * Creates the single instance on the first call; every later call returns that same object.
     */
    public static CLUtilities getInstance() {
        if (instance == null) {
            instance = new CLUtilities();
        }

        return instance;
    }

    /**
     * Orders by Double.compareTo on the two values, so a sort using it is ascending; both values
     * must be non-null.
     */
    private static int compareByValue(TokenSort tokenSort1, TokenSort tokenSort2) {
        Double d1 = tokenSort1.getValue();
        Double d2 = tokenSort2.getValue();
        return d1.compareTo(d2);
    }

    /**
     * Asks the service whether the stored phone, device and wallet are bound and stores its
     * kycStatus under KYC_COMPLETED, rewriting NONE in any case as NO, the same value
     * WalletSyncTask reads as its default. Any failure, including a response without kycStatus, is
     * logged and leaves the stored value unchanged.
     */
    private void updateKycStatus(Context context) {
        try {
            final JSONObject responseJson;
            String mobileNumber = SecureStorage.getInstance(context).getEncryptedString("PHONE_NUMBER", "");
            String walletAddress = SecureStorage.getInstance(context).getEncryptedString("USER_WALLET_ADDRESS", "");

            String response = AnalyticsTracker.getInstance().getServices().isBound(mobileNumber, DeviceInfoHelper.getInstance().getDeviceInfo().getDeviceId(), walletAddress);

            responseJson = new JSONObject(response);
            String kycStatus = responseJson.getString("kycStatus");

            AppLogger.getInstance().log("kycStatus", "" + kycStatus);
            if (kycStatus != null && kycStatus.equalsIgnoreCase("NONE"))
                kycStatus = "NO";

            SecureStorage.getInstance(context).putEncryptedString("KYC_COMPLETED", kycStatus);
        } catch (Exception ex) {
            AppLogger.getInstance().logException(ex);
        }
    }

    // Groups the sorted tokens by denomination into tokens and coins and returns the formatted balance.
    public String computeBalanceText(List<TokenSort> tokenSorts) {

        // Equal values must be adjacent, as the sort in refreshBalance ensures; each run of one
        // value becomes one group, so an unsorted list would split a value into several groups.
        List<Token> tokens = new ArrayList<>();
        List<Token> coins = new ArrayList<>();
        double updatedBalance = 0;
        String lastDenomination = "";
        int currentCount = 0;
        List<String> serialNumbers = new ArrayList<>();
        if (tokenSorts != null && tokenSorts.size() > 0) {
            for (int i = 0; i < tokenSorts.size(); i++) {
                String currentDenomination = String.valueOf(tokenSorts.get(i).getValue());
                String currentSerial = String.valueOf(tokenSorts.get(i).getSerialNumber());

                // The first item opens the first group. Trace with values 0.5, 0.5, 10.0: item 0
                // opens "0.5" with count 1, item 1 matches and makes count 2, item 2 differs, so
                // the 0.5 group with two serials goes to coins, then a 10.0 group opens with count
                // 1 and, being last, goes to tokens; the balance is 11.0.
                if (i == 0) {
                    lastDenomination = String.valueOf(tokenSorts.get(i).getValue());
                    serialNumbers.add(currentSerial);
                    currentCount++;
                } else if (currentDenomination.equalsIgnoreCase(lastDenomination)) {
                    currentCount++;
                    serialNumbers.add(currentSerial);
                } else {
                    //Store the finished denomination group
                    switch (lastDenomination) {
                        // String.valueOf of a double gives forms such as "0.5", "1.0" or "10.0";
                        // the coin cases match 0.5 and 1.0, and every other value is stored as a
                        // token.
                        case "0.50":
                        case "0.5":
                        case ".50":
                        case "1.0"://Coins
                        case "1.00":
                            double denomination = Double.parseDouble(lastDenomination);
                            coins.add(new Token(denomination, currentCount, serialNumbers));
                            break;
                        default:
                            denomination = Double.parseDouble(lastDenomination);
                            tokens.add(new Token(denomination, currentCount, serialNumbers));
                    }

                    //Reset variables to start counting different denomination.
                    currentCount = 0;
                    // A fresh list is made so later serials are not appended to the list handed to
                    // the finished group; the current item becomes its first member.
                    serialNumbers = new ArrayList<>();
                    serialNumbers.add(currentSerial);
                    currentCount++;
                    lastDenomination = currentDenomination;
                }

                // Runs also when the last item has just opened a new group, so a single-item list
                // or a final lone value is still stored.
                if (i == tokenSorts.size() - 1) {
                    //if it is the last denomination store its group as well
                    switch (currentDenomination) {
                        // Same coin test as above, applied to the group that is still open.
                        case "0.50"://Coins
                        case "0.5":
                        case ".50":
                        case "1.0"://Coins
                        case "1.00":
                            double denomination = Double.parseDouble(currentDenomination);
                            coins.add(new Token(denomination, currentCount, serialNumbers));
                            break;
                        default:
                            denomination = Double.parseDouble(currentDenomination);
                            tokens.add(new Token(denomination, currentCount, serialNumbers));
                    }
                }


                // Every item adds its own value to the running total, independent of grouping; the
                // session balance is overwritten after each item, so the final write holds the
                // full sum.
                if (!TextUtils.isEmpty(currentDenomination)) {
                    AppLogger.getInstance().log("Denomination", currentDenomination);
                    AppLogger.getInstance().log("Serial Number", currentSerial);
                    updatedBalance += Double.parseDouble(currentDenomination);

                }

                SessionManager.getInstance().setBalance(String.valueOf(updatedBalance));
                AppLogger.getInstance().log("Updated Balance : ", String.valueOf(updatedBalance));
            }
            // The lists are published only after the loop, each group holding a value, its count
            // and its serials.
            AnalyticsTracker.getInstance().setTokens(tokens);
            AnalyticsTracker.getInstance().setCoins(coins);
        } else {
            // With no tokens the balance is "0.00" and the token and coin lists are set to null,
            // not to empty lists.
            SessionManager.getInstance().setBalance("0.00");
            AnalyticsTracker.getInstance().setTokens(null);
            AnalyticsTracker.getInstance().setCoins(null);

        }

        // On empty or null input updatedBalance stays 0, so zero is what gets formatted, while the
        // session holds the literal "0.00".
        return AppUtils.getInstance().formatTwoDecimals(updatedBalance);
    }

    /**
     * Lengths are passed as strings, for example "6" for a PIN or "2048" for a device identity.
     */
    public CredAllowed createCredAllowed(String type, String subType, String dType, String dLength) {
        CredAllowed credAllowed = new CredAllowed();
        credAllowed.setType(type);
        credAllowed.setSubtype(subType);
        credAllowed.setdType(dType);
        credAllowed.setdLength(dLength);
        return credAllowed;
    }

    /**
     * Returns true only when the balance response parsed fully and computeBalanceText ran. It
     * returns false early, without a network call, when the phone number, device id or wallet
     * address is missing.
     */
    public boolean refreshBalance(Context context) {
        boolean isRefreshed = false;

        if (TextUtils.isEmpty(SecureStorage.getInstance(context).getEncryptedString("PHONE_NUMBER", ""))) {
            return isRefreshed;
        }

        if (DeviceInfoHelper.getInstance().getDeviceInfo() == null || DeviceInfoHelper.getInstance().getDeviceInfo().getDeviceId() == null) {
            return isRefreshed;
        }

        if (TextUtils.isEmpty(SecureStorage.getInstance(context).getEncryptedString("USER_WALLET_ADDRESS", ""))) {
            return isRefreshed;
        }

        String deviceId = DeviceInfoHelper.getInstance().getDeviceInfo().getDeviceId();
        String phoneNumber = SecureStorage.getInstance(context).getEncryptedString("PHONE_NUMBER", "");
        String walletAddress = SecureStorage.getInstance(context).getEncryptedString("USER_WALLET_ADDRESS", "");

        // Synchronous service call; the response is read as JSON with an activeTokens array of
        // objects holding denomination and serialNumber.
        String response = AnalyticsTracker.getInstance().getServices().getBalance(phoneNumber, deviceId, walletAddress);
        JSONObject responseJson;
        JSONArray tokenResponse;
        String denomination, serialNumber;
        HashMap<Double, Integer> denominationCount = new HashMap<>();
        AppLogger.getInstance().log("Balance", response);
        try {
            responseJson = new JSONObject(response);
            tokenResponse = responseJson.getJSONArray("activeTokens");
            // The count is stored before any token is parsed, so it is kept even when a later
            // token fails and the method returns false.
            SecureStorage.getInstance(context).putEncryptedString("PF_ACTIVE_TOKENS_COUNT", String.valueOf(tokenResponse.length()));
            List<TokenSort> tokenSorts = new ArrayList<>();
            for (int i = 0; i < tokenResponse.length(); i++) {
                JSONObject token = (JSONObject) tokenResponse.get(i);
                // The casts require string values; a numeric JSON value throws ClassCastException,
                // which the catch below logs.
                denomination = (String) token.get("denomination");
                serialNumber = (String) token.get("serialNumber");

                double value = Double.parseDouble(denomination);
                tokenSorts.add(new TokenSort(value, serialNumber));

                // Tallies tokens per value: denominations "10", "10", "0.5" give {10.0=2, 0.5=1}.
                // Keys are parsed doubles, so "10" and "10.00" share one count.
                if (denominationCount.containsKey(Double.parseDouble((String) token.get("denomination")))) {
                    int oldCount = denominationCount.get(Double.parseDouble((String) token.get("denomination")));
                    oldCount++;
                    denominationCount.put(Double.parseDouble((String) token.get("denomination")), oldCount);
                }//End if Contains Denomination
                else {
                    denominationCount.put(Double.parseDouble((String) token.get("denomination")), 1);
                }//End if does not contain denomination
            }
            AnalyticsTracker.getInstance().setDenominationCounts(denominationCount);
            // Sorts ascending by value so equal denominations sit together, which
            // computeBalanceText needs; Collections.sort is stable, so equal values keep response
            // order.
            Collections.sort(tokenSorts, (tokenSort1, tokenSort2) -> {
                return compareByValue(tokenSort1, tokenSort2);
            });
            if (AnalyticsTracker.getInstance() != null)
                AnalyticsTracker.getInstance().setBalanceFetched(true);
            computeBalanceText(tokenSorts);
            isRefreshed = true;
        } catch (Exception ex) {
            // A failure before computeBalanceText leaves the session balance and token lists as
            // they were; the method then returns false.
            AppLogger.getInstance().logException(ex);
        }

        return isRefreshed;
    }

    public Drawable getBankLogo(final Context context) {
        return ContextCompat.getDrawable(context, R.drawable.icon_icici_bank_enhanced);
    }

    // The wallet is powered by the bank, so its "powered by" logo is the bank logo
    public Drawable getPoweredByLogo(final Context context) {
        return getBankLogo(context);
    }

    // Avatar shown for the user; there is no user photo
    public Drawable getProfileImage(final Context context) {
        return ContextCompat.getDrawable(context, R.drawable.ic_profile_avatar);
    }

    public String getBankName() {
        return "EXAMPLEBANK";
    }

    /**
     * Base64 with NO_WRAP of the UTF-8 bytes of a random string from AppUtils; the length counts
     * characters before encoding, so 16 ASCII characters give 16 bytes and 24 output characters.
     * Callers decode it back to those bytes to use as hash prefix and GCM nonce.
     */
    public String generateRandomString(int length) {
        String rand = AppUtils.getInstance().generateRandomString(length);
        return Base64.encodeToString(rand.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    /**
     * Only the binding action turns user auth off; every other action, including an empty one,
     * gets a default Configuration. action must be non-null.
     */
    public Configuration buildConfiguration(String action) {
        Configuration configuration = new Configuration();
        if (action.equals("binding")) configuration.setEnableUserAuth("false");
        return configuration;
    }

    /**
     * Lists the credentials allowed for each operation, one or two entries; CHANGE_PIN, for
     * example, asks for the current TPIN then a new NTPIN. An operation without a case yields an
     * empty list.
     */
    public Controls buildControls(WalletOperation walletOperation) {

        ArrayList<CredAllowed> credAllowedList = new ArrayList<>();
        CredAllowed credAllowed;
        switch (walletOperation) {

            case IDENTITY:
                credAllowed = createCredAllowed("DEVICE", "IDENTITY", "ALPH", "2048");
                credAllowedList.add(credAllowed);
                break;

            case AADHAAR:
                credAllowed = createCredAllowed("CARD", "AADHAR", "NUM", "12");
                credAllowedList.add(credAllowed);
                break;
            case SET_PIN:
                credAllowed = createCredAllowed("PIN", "NTPIN", "NUM", "6");
                credAllowedList.add(credAllowed);
                break;
            case SET_FORGET_PIN_FULL:
                CredAllowed credAllowedDEBITCARD = createCredAllowed("CARD", "DEBITCARD", "NUM", "12");
                credAllowedList.add(credAllowedDEBITCARD);

                CredAllowed credAllowedNTPIN = createCredAllowed("PIN", "NTPIN", "NUM", "6");
                credAllowedList.add(credAllowedNTPIN);


                break;
            case SET_FORGET_PIN_MIN:
                credAllowed = createCredAllowed("PIN", "OTP", "NUM", "6");
                credAllowedList.add(credAllowed);

                CredAllowed credAllowedNTPIN1 = createCredAllowed("PIN", "NTPIN", "NUM", "6");
                credAllowedList.add(credAllowedNTPIN1);


                break;
            case FULL_KYC:
                credAllowed = createCredAllowed("CARD", "DEBITCARD", "NUM", "12");
                credAllowedList.add(credAllowed);
                break;
            case OTP:
                credAllowed = createCredAllowed("PIN", "OTP", "NUM", "6");
                credAllowedList.add(credAllowed);
                break;
            case CHANGE_PIN:
                CredAllowed credAllowedTPIN = createCredAllowed("PIN", "TPIN", "NUM", "6");
                credAllowedList.add(credAllowedTPIN);

                CredAllowed credAllowedNTPIN2 = createCredAllowed("PIN", "NTPIN", "NUM", "6");
                credAllowedList.add(credAllowedNTPIN2);

                break;
            case PAY:
                credAllowedList.add(createCredAllowed("PIN", "TPIN", "ALPH", "6"));
                credAllowedList.add(createCredAllowed("ARQC", "SIGNATURE", "ALPH", "2048"));
                break;

            case DEREGISTER:
                credAllowedList.add(createCredAllowed("PIN", "TPIN", "ALPH", "6"));

                break;
        }//end switch()

        Controls controls = new Controls();

        controls.setCredAllowed(credAllowedList);

        return controls;
    }

    /**
     * Asynchronous: the result arrives through resultCallback on the Looper of the thread that
     * calls this, since the Handler below is built there, so the caller needs a Looper. If the
     * credential service is absent the request is never sent and the callback never runs.
     */
    public void getCredentials(final Context mContext, final String txnId, final String mobileNumber,
                               final String txnAmount, final WalletOperation walletOperation,
                               final String payerAddr, final String payeeAddr, final TokenDetails tokens,
                               final CredentialCallback resultCallback, final String timeStamp) {
        // PAY and DEREGISTER both map to "pay", so both carry token details in the salt. An
        // operation without a case leaves action empty, so the trust string gets no action field
        // and no trust block is set.
        String action = "";
        switch (walletOperation) {
            case IDENTITY:
                action = "binding";

                break;
            case AADHAAR:
            case SET_PIN:
            case SET_FORGET_PIN_FULL:
            case SET_FORGET_PIN_MIN:
            case FULL_KYC:
            case OTP:
                action = "kyc";

                break;
            case CHANGE_PIN:
                action = "changeTpin";

                break;
            case PAY:
            case DEREGISTER:
                action = "pay";
                break;
        }
        // One random value feeds both salt and trust; the trust hash and GCM nonce are derived
        // from it, so both blocks must carry the same value.
        final String random = generateRandomString(16);
        AppLogger.getInstance().log("Random", random);
        Salt salt = buildSalt(mContext, action, txnId, mobileNumber, payerAddr, payeeAddr,
                txnAmount, timeStamp, tokens, random);
        AppLogger.getInstance().log("Salt", new Gson().toJson(salt));

        Configuration configuration = buildConfiguration(action);
        AppLogger.getInstance().log("Configuration", new Gson().toJson(configuration));

        Controls controls = buildControls(walletOperation);
        AppLogger.getInstance().log("Controls", new Gson().toJson(controls));

        // payInfo
        String[] payInfo = new String[]{};

        Trust trust = buildTrust(mContext, action, txnId, mobileNumber, payerAddr,
                payeeAddr, txnAmount, timeStamp, tokens, random);
        AppLogger.getInstance().log("Trust", new Gson().toJson(trust));

        Gson gson = new GsonBuilder().disableHtmlEscaping().create();
        String xmlPayLoad = SecureStorage.getInstance(mContext).getEncryptedString("PF_LIST_KEY_KEY", "");
        AppLogger.getInstance().log("XML Payload", xmlPayLoad);
        String languageCode = "en_US";

        // The Handler is created without a Looper argument, so onReceiveResult runs on the calling
        // thread's Looper.
        CLRemoteResultReceiver clRemoteResultReceiver = new CLRemoteResultReceiver(new ResultReceiver(new Handler()) {
            @Override
            public void onReceiveResult(int resultCode, Bundle resultData) {
                super.onReceiveResult(resultCode, resultData);
                AppLogger.getInstance().log("[GetCredentials] onReceiveResult", "resultCode = " + resultCode);
                AppLogger.getInstance().log("[GetCredentials] onReceiveResult", "resultData = " + resultData);
                List<CredItem> credItemList = new ArrayList<>();
                try {
                    // A null bundle throws here and is logged, and a missing credBlocks entry
                    // skips parsing; either way the callback gets an empty list.
                    HashMap<String, String> hashMap = (HashMap<String, String>) resultData.getSerializable("credBlocks");
                    if (hashMap != null) {

                        // HashMap order is unspecified, so the order of items in credItemList is
                        // not defined.
                        for (Map.Entry<String, String> entry : hashMap.entrySet()) {
                            CredItem credItem;
                            // the "det" block is not a credential
                            if (!entry.getKey().equalsIgnoreCase("det")) {
                                credItem = new CredItem();
                                // Each block is a JSON object whose first key names the
                                // credential; its value is itself a JSON string holding type,
                                // subType and data. An empty object makes names() null, which
                                // throws and ends the loop.
                                JSONObject jObject = new JSONObject(entry.getValue());

                                if (jObject.names().length() > 0) {
                                    String jObjType = jObject.names().getString(0);


                                    JSONObject jsonCredBlock = new JSONObject(jObject.getString(jObjType));
                                    credItem.setType(jsonCredBlock.getString("type"));

                                    // SIGNATURE is reported as subtype "DS"; other subtypes pass
                                    // through unchanged.
                                    if (jsonCredBlock.getString("subType").equalsIgnoreCase("SIGNATURE"))
                                        credItem.setSubType("DS");
                                    else {
                                        credItem.setSubType(jsonCredBlock.getString("subType"));
                                    }


                                    // data is parsed twice: as a JSONObject to read
                                    // encryptedBase64String, and by Gson into CredentialData,
                                    // whose payload is then replaced.
                                    JSONObject jsonDataBlock = new JSONObject(jsonCredBlock.getString("data"));
                                    CredentialData credentialData = new Gson().fromJson(jsonCredBlock.getString("data"), CredentialData.class);
                                    // For identity binding the payload becomes deviceId|app
                                    // id|mobile|encrypted value, the same shape
                                    // buildChallengeBlocks uses; every other operation keeps the
                                    // encrypted value alone.
                                    if (walletOperation == WalletOperation.IDENTITY) {
                                        StringBuilder payload =  new StringBuilder(250);
                                        payload.append(DeviceInfoHelper.getInstance().getDeviceInfo().getDeviceId());
                                        payload.append("|");
                                        payload.append("com.example.wallet");
                                        payload.append("|");
                                        payload.append(mobileNumber);
                                        payload.append("|");
                                        payload.append(jsonDataBlock.getString("encryptedBase64String"));

                                        credentialData.setPayload(payload.toString());
                                    } else {
                                        credentialData.setPayload(jsonDataBlock.getString("encryptedBase64String"));
                                    }
                                    credItem.setData(credentialData);
                                    credItemList.add(credItem);
                                }
                            }
                        }
                    }
                } catch (Exception ex) {
                    // An exception stops the loop, but the items parsed before it are still
                    // delivered below.
                    AppLogger.getInstance().logException(ex);
                }
                // Called once per result with the raw bundle; the resultCode itself is only
                // logged.
                resultCallback.onResult(credItemList, resultData);
            }
        });
        AppLogger.getInstance().log("[GetCredentials] random", salt.getRandom());
        AppLogger.getInstance().log("[GetCredentials] keyCode", "NPCI");
        AppLogger.getInstance().log("[GetCredentials] xmlpayLoad", xmlPayLoad);
        AppLogger.getInstance().log("[GetCredentials] controls", gson.toJson(controls));
        AppLogger.getInstance().log("[GetCredentials] configuration", gson.toJson(configuration));
        AppLogger.getInstance().log("[GetCredentials] salt", gson.toJson(salt));
        AppLogger.getInstance().log("[GetCredentials] trust", gson.toJson(trust));
        AppLogger.getInstance().log("[GetCredentials] payInfo", gson.toJson(payInfo));

        if (AnalyticsTracker.getInstance().getServices() != null) {
            AnalyticsTracker.getInstance().getServices().getCredential("NPCI", xmlPayLoad, gson.toJson(controls),
                    gson.toJson(configuration), gson.toJson(salt), gson.toJson(payInfo), gson.toJson(trust), languageCode, clRemoteResultReceiver);
        }
    }

    /**
     * Builds one challenge/initial item dated with the yyyyMMdd stamp. Its payload is deviceId|app
     * id|mobile|challenge, with the challenge string from storage; a missing challenge leaves the
     * last field empty after the pipe.
     */
    public List<CredItem> buildChallengeBlocks(Context context) {
        String key = SecureStorage.getInstance(context).getEncryptedString("CHALLENGE_STRING", "");
        String mobileNumber = SecureStorage.getInstance(context).getEncryptedString("PHONE_NUMBER", "");

        List<CredItem> credItems = new ArrayList<>();
        CredItem credItem = new CredItem();
        credItem.setType("challenge");
        credItem.setSubType("initial");
        CredentialData credentialData = new CredentialData();
        credentialData.setDateStamp(getDateStamp());
        credentialData.setKeyCode("NPCI");
        StringBuilder payload =  new StringBuilder(250);
        payload.append(DeviceInfoHelper.getInstance().getDeviceInfo().getDeviceId());
        payload.append("|");
        payload.append("com.example.wallet");
        payload.append("|");
        payload.append(mobileNumber);
        payload.append("|");
        payload.append(key);

        credentialData.setPayload(payload.toString());
        credItem.setData(credentialData);
        credItems.add(credItem);
        return credItems;
    }

    /**
     * The data is mobile number, device id and timestamp joined by "|", sealed with the CL hash as
     * the key. The result is null on any failure.
     */
    public String computeSignature(String mobileNumber, String deviceId, String clHash, String timestamp, String nonce) {
        String sGcm = null;
        try {
            StringBuilder appToTspData = new StringBuilder();
            appToTspData.append(mobileNumber).append("|").append(deviceId).append("|").append(timestamp);
            // The decoded bytes are the AES key; this decode uses DEFAULT while the nonce below is
            // decoded with NO_WRAP.
            byte[] key = Base64.decode(clHash, Base64.DEFAULT);
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // The nonce bytes are hashed before the data, so the digest is
            // SHA-256(nonce followed by UTF-8 data), and the same bytes serve as the GCM nonce.
            digest.update(Base64.decode(nonce, Base64.NO_WRAP));
            //create Digest on the App to TSP Data
            byte[] encodedHash = digest.digest(appToTspData.toString().getBytes("UTF-8"));
            // the digest is sealed with the decoded key, using the nonce
            byte[] encipher = CryptoHelper.getInstance().encryptAesGcm(encodedHash, key, Base64.decode(nonce, Base64.NO_WRAP));
            // DEFAULT breaks lines every 76 characters and ends with a newline.
            sGcm = Base64.encodeToString(encipher, Base64.DEFAULT);
        } catch (Exception io) {
            AppLogger.getInstance().logException(io);
        }

        return sGcm;
    }

    /**
     * Second precision, with no zone offset or fraction in the pattern.
     */
    public String getTimestamp() {
        return AppUtils.getInstance().formatNow("yyyy-MM-dd'T'HH:mm:ss");
    }

    /**
     * Eight digits, year then month then day, as used for the challenge item's date stamp.
     */
    public String getDateStamp() {
        return AppUtils.getInstance().formatNow("yyyyMMdd");
    }

    /**
     * Returns the same fixed string as getTspId.
     */
    public String getTspCode() {
        return "YOUR_TSP_ID";
    }

    /**
     * Collects the fields the credential service receives: txnId as a one-element list, device id,
     * timestamp, app id, mobile number, action and random. An empty amount, payer or payee is left
     * unset; these three must be non-null, since isEmpty is called on them directly.
     */
    public Salt buildSalt(Context mContext, String action, String txnId, String mobileNumber, String payerAddr,
                          String payeeAddr, String txnAmount, String timeStamp, TokenDetails tokens, String random) {
        Salt salt = new Salt();
        String walletAddress = "";
        boolean hasWalletAddressKey = SecureStorage.getInstance(mContext).hasEncryptedKey("USER_WALLET_ADDRESS");
        if (hasWalletAddressKey) {
            walletAddress = SecureStorage.getInstance(mContext).getEncryptedString("USER_WALLET_ADDRESS", "");
        }
        ArrayList<String> txnIdsArray = new ArrayList<>();
        txnIdsArray.add(txnId);
        salt.setTxnId(txnIdsArray);

        if (!txnAmount.isEmpty())
            salt.setTxnAmount(txnAmount);
        salt.setDeviceId(DeviceInfoHelper.getInstance().getDeviceInfo().getDeviceId());
        salt.setTxnTimestamp(timeStamp);
        salt.setAppId("com.example.wallet");
        salt.setMobileNumber(mobileNumber);
        if (!payerAddr.isEmpty())
            salt.setPayerAddr(payerAddr);
        if (!payeeAddr.isEmpty())
            salt.setPayeeAddr(payeeAddr);
        // The action is recorded as the credential type of the salt.
        salt.addCredType(action);
        salt.setRandom(random);

        // The wallet address is set only when its key exists and holds a non-empty value.
        if (!walletAddress.isEmpty()) {
            salt.seteRupeeWalletAddress(walletAddress);
        }

        // Token details go only into pay salts, that is PAY and DEREGISTER.
        if (action.equals("pay"))
            salt.setTokenDetails(tokens);


        return salt;
    }

    public String getTspId() {
        return "YOUR_TSP_ID";
    }

    /**
     * Joins fields with pipes in a fixed order: action, txnId, app id, mobile, device id, payer,
     * payee, amount, timestamp, wallet address, token JSON; null or empty fields are skipped, so
     * positions shift. For example action "kyc", txnId "T1", mobile "M", device "D", timestamp
     * "TS", wallet "W" and nothing else give kyc|T1|com.example.wallet|M|D|TS|W.
     */
    public Trust buildTrust(Context mContext, String action, String txnId, String mobileNumber,
                            String payerAddr, String payeeAddr, String txnAmount, String timeStamp,
                            TokenDetails tokens, String random) {
        Trust dmsTrust = new Trust();
        StringBuilder tspTrustAttribute = new StringBuilder(150);
        String tspClHash = SecureStorage.getInstance(mContext).getEncryptedString("PF_CL_TOKEN", "");
        String deviceId = DeviceInfoHelper.getInstance().getDeviceInfo().getDeviceId();
        String walletAddress = SecureStorage.getInstance(mContext).getEncryptedString("USER_WALLET_ADDRESS", "");

        if (action != null && !action.isEmpty()) {
            tspTrustAttribute.append(action);
            tspTrustAttribute.append("|");
        }
        if (txnId != null && !txnId.isEmpty()) {
            tspTrustAttribute.append(txnId);
            tspTrustAttribute.append("|");
        }
        // The app id is the one field always present, so the joined string is never empty.
        tspTrustAttribute.append("com.example.wallet");
        tspTrustAttribute.append("|");
        if (mobileNumber != null && !mobileNumber.isEmpty()) {
            tspTrustAttribute.append(mobileNumber);
            tspTrustAttribute.append("|");
        }
        if (deviceId != null && !deviceId.isEmpty()) {
            tspTrustAttribute.append(deviceId);
            tspTrustAttribute.append("|");
        }
        if (payerAddr != null && !payerAddr.isEmpty()) {
            tspTrustAttribute.append(payerAddr);
            tspTrustAttribute.append("|");
        }
        if (payeeAddr != null && !payeeAddr.isEmpty()) {
            tspTrustAttribute.append(payeeAddr);
            tspTrustAttribute.append("|");
        }
        if (txnAmount != null && !txnAmount.isEmpty()) {
            tspTrustAttribute.append(txnAmount);
            tspTrustAttribute.append("|");
        }
        if (timeStamp != null && !timeStamp.isEmpty()) {
            tspTrustAttribute.append(timeStamp);
            tspTrustAttribute.append("|");
        }
        if (walletAddress != null && !walletAddress.isEmpty()) {
            tspTrustAttribute.append(walletAddress);
            tspTrustAttribute.append("|");
        }
        if (tokens != null && !tokens.isEmpty()) {
            Gson gson = new GsonBuilder().disableHtmlEscaping().create();
            String tokenJson = gson.toJson(tokens);
            tspTrustAttribute.append(tokenJson);
            tspTrustAttribute.append("|");
        }
        // drop the trailing separator
        int lIndex = tspTrustAttribute.lastIndexOf("|");
        if (lIndex != -1 && (lIndex == tspTrustAttribute.length() - 1)) {
            tspTrustAttribute.deleteCharAt(lIndex);
        }
        try {
            // Same sealing as computeSignature: SHA-256 over the random bytes then the string,
            // AES-GCM with the stored CL token as key and the random bytes as nonce, then Base64
            // with DEFAULT.
            byte[] key = Base64.decode(tspClHash, Base64.DEFAULT);
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(Base64.decode(random, Base64.NO_WRAP));
            byte[] encodedHash = digest.digest(tspTrustAttribute.toString().getBytes("UTF-8"));

            byte[] encipher = CryptoHelper.getInstance().encryptAesGcm(encodedHash, key, Base64.decode(random, Base64.NO_WRAP));
            String sGcm = Base64.encodeToString(encipher, Base64.DEFAULT);
            // The sealed value goes into the field named by the action; any other action, or an
            // exception above, returns a Trust with no field set.
            switch (action) {
                case "binding":
                    dmsTrust.setBinding(sGcm);
                    break;
                case "kyc":
                    dmsTrust.setKyc(sGcm);
                    break;
                case "pay":
                    dmsTrust.setPay(sGcm);
                    break;

                case "changeTpin":
                    dmsTrust.setChangeTpin(sGcm);
                    break;
            }
        } catch (Exception ex) {
            AppLogger.getInstance().logException(ex);
        }
        return dmsTrust;
    }

    /**
     * True only when a stored millisecond timestamp is more than 30 whole days old. Integer
     * division truncates, so 30 days and 23 hours gives 30 and false, while 31 days gives true. A
     * missing or empty value gives false, a future value gives a negative difference and false,
     * and a non-numeric value throws NumberFormatException from parseLong.
     */
    public boolean isTimestampExpired(Context context) {
        final boolean hasTimestamp = SecureStorage.getInstance(context)
                .hasEncryptedKey("TIMESTAMP_KEY");
        if (hasTimestamp) {
            if (!SecureStorage.getInstance(context).getEncryptedString("TIMESTAMP_KEY", "").equals("")) {
                long oldTimestamp = Long.parseLong(SecureStorage.getInstance(context).getEncryptedString("TIMESTAMP_KEY", ""));
                Date date = new Date();
                long difference = (date.getTime() - oldTimestamp) / (1000 * 60 * 60 * 24);
                if (difference > 30) {
                    return true;
                } else {
                    return false;
                }
            } else {
                return false;
            }

        } else {
            return false;
        }
    }

    /**
     * Needs a non-empty clHash, else it returns false without any call. A fresh nonce signs the
     * mobile|device|timestamp data and is sent along with the signature; a null signature or an
     * absent service also gives false.
     */
    public boolean registerApp(String mobNumber, String deviceId, String clHash, String timestamp)
    {
        boolean registered = false;
        if (!clHash.isEmpty())
        {
            String nonce = generateRandomString(16);
            String signature = computeSignature(mobNumber, deviceId, clHash, timestamp, nonce);
            if (signature != null && AnalyticsTracker.getInstance().getServices() != null)
            {
                registered = AnalyticsTracker.getInstance().getServices()
                        .registerApp(mobNumber, deviceId, timestamp, signature, nonce);
            }
        }
        return registered;
    }

    /**
     * Fire-and-forget: the outcome arrives through resultCallback from
     * WalletSyncTask.onPostExecute, which AsyncTask runs on the main thread.
     */
    public void syncWallet(Context mContext, org.elnenor.token.network.ResultCallback<Boolean> resultCallback) {
        new WalletSyncTask(mContext, resultCallback).execute();
    }


    /**
     * Receives the parsed credential items and the raw result bundle from getCredentials; label is
     * set only by the second constructor.
     */
    public abstract static class CredentialCallback {
        public String label;

        public CredentialCallback() {
            //empty constructor
        }

        public CredentialCallback(String label) {
            this.label = label;
        }


        public abstract void onResult(List<CredItem> credItem, Bundle resultData);
    }

    /**
     * Inner, non-static task, so it holds the enclosing CLUtilities and uses its updateKycStatus.
     * doInBackground syncs the payer; onPostExecute then registers state, refreshes the balance
     * and reports the outcome.
     */
    public final class WalletSyncTask extends AsyncTask<Void, Void, PaymentRequest> {
        private final TspInteractionManager interactionManager;
        public Context context;
        private org.elnenor.token.network.ResultCallback<Boolean> callback;

        public WalletSyncTask(Context context, org.elnenor.token.network.ResultCallback<Boolean> callback) {
            this.context = context;
            this.callback = callback;
            // The manager is fetched once, with NetworkConstants values, when the task is created.
            interactionManager = TspInteractionManager.getInstance(NetworkConstants.deviceId, NetworkConstants.emptyValue);
        }


        /**
         * Registers state with the payload of the response's sync ARPC step for the stored phone,
         * device and wallet; with no such step it returns false without a call. Only on success is
         * the KYC status refreshed.
         */
        private boolean saveRegisterState(PaymentRequest paymentResponse) {
            boolean isRegistered = false;
            if (paymentResponse != null && paymentResponse.findSyncArpcStep() != null) {
                CredItem creditem = paymentResponse.findSyncArpcStep();
                isRegistered = AnalyticsTracker.getInstance().getServices().registerState(SecureStorage.getInstance(context).getEncryptedString("PHONE_NUMBER", ""),
                        DeviceInfoHelper.getInstance().getDeviceInfo().getDeviceId(), SecureStorage.getInstance(context).getEncryptedString("USER_WALLET_ADDRESS", ""),
                        creditem.getData().getPayload());
            } else {
                isRegistered = false;
            }
            AppLogger.getInstance().log("registerState status", String.valueOf(isRegistered));
            if (isRegistered) {

                //Update KYC Status
                updateKycStatus(context);
            }
            return isRegistered;
        }

        @Override
        public PaymentRequest doInBackground(Void... voids) {
            // The payer carries device info, VPA, name, KYC status with default NO, and one wallet
            // account with address, TSP id and type, each read from storage with "" when absent.
            PayerDetails payer = new PayerDetails();
            payer.setDevice(DeviceInfoHelper.getInstance().getDeviceInfo());
            payer.setVpa(SecureStorage.getInstance(context).getEncryptedString("USER_VPA", ""));
            payer.setName(SecureStorage.getInstance(context).getEncryptedString("USER_NAME", ""));
            payer.setPin("0000");
            payer.setCount("1");
            payer.setUserType("PERSON");
            payer.setKycStatus(SecureStorage.getInstance(context).getEncryptedString("KYC_COMPLETED", "NO"));
            AccountAddress accountAddress = new AccountAddress();
            accountAddress.setAccountType("WALLET");
            accountAddress.addDetail(new AddressDetail("WALLETADDRESS", SecureStorage.getInstance(context).getEncryptedString("USER_WALLET_ADDRESS", "")));
            accountAddress.addDetail(new AddressDetail("TSPID", CLUtilities.getInstance().getTspId()));
            accountAddress.addDetail(new AddressDetail("TYPE", SecureStorage.getInstance(context).getEncryptedString("WALLET_TYPE", "")));

            payer.addAccount(accountAddress);

            // A fresh transaction id is generated for every sync.
            return interactionManager.sync(AppUtils.getInstance().generateTransactionId(), SecureStorage.getInstance(context).getEncryptedString("PHONE_NUMBER", ""), payer);
        }

        @Override
        public void onPostExecute(PaymentRequest paymentResponse) {
            boolean isSynced = false;

            // isSynced ends true only if the response is present and enabled, registration
            // succeeds and refreshBalance succeeds; a failure skips the later steps.
            if (paymentResponse != null && paymentResponse.isEnabled()) {
                isSynced = saveRegisterState(paymentResponse);
                if (isSynced) {
                    isSynced = CLUtilities.getInstance().refreshBalance(context);
                }
            } else {
                // For a missing or disabled response, getProtocol and getMode are logged as code
                // and message, or null when there is no response.
                AppLogger.getInstance().log("Sync", "Failed to sync" +
                        " - " + "Error code : " + (paymentResponse != null ? paymentResponse.getProtocol() : null) + "." + "Error message : " + (paymentResponse != null ? paymentResponse.getMode() : null));
            }
            // A null callback is allowed; the result is then dropped.
            if (callback != null) {
                callback.onResult(isSynced);
            }
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();


        }
    }
}
