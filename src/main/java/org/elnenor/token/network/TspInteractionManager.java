/*
 * Each public method hands exchange a lambda that builds its request, so failures while building
 * are caught along with failures while sending. A null answer becomes a typed failure. Most types
 * go through failed(). Some keep the code in another field, such as title, name, tspType, protocol
 * or holderName. Static state is shared by all calls: the single instance and appContext. post
 * reads appContext for the base URL, and store needs it to write values, so setContext should run
 * before calls that depend on either. For https servers, post builds a trust context from the
 * bundled certificate on each call.
 */
package org.elnenor.token.network;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import app.network.model.AccountAddress;
import app.network.model.AccountHolder;
import app.network.model.AccountListResponse;
import app.network.model.AccountRequest;
import app.network.model.AddressBook;
import app.network.model.BankListResponse;
import app.network.model.CodeSet;
import app.network.model.CreateDeviceResponse;
import app.network.model.CredItem;
import app.network.model.DeviceInfo;
import app.network.model.DisputeInfo;
import app.network.model.BaseResponse;
import app.network.model.ErrorResponse;
import app.network.model.KeyInfo;
import app.network.model.MerchantInfo;
import app.network.model.PayeeInfo;
import app.network.model.DeLinkAccountRequest;
import app.network.model.PayerDetails;
import app.network.model.PaymentDetails;
import app.network.model.PaymentRequest;
import app.network.model.ProfileHolder;
import app.network.model.ReferenceHolder;
import app.network.model.RegMobResponse;
import app.network.model.SingleValue;
import app.network.model.TokenDetails;
import app.network.model.TransactionBundle;
import app.network.model.TspConfig;
import app.network.model.VerifiedParty;
import app.network.model.WalletAccounts;
import app.network.model.WalletCreateRequest;
import app.network.model.WalletDetails;
import app.network.request.OperationCodes;
import app.upi.request.UpiRequestBuilder;
import errors.ErrorCodes;
import model.PayUserDetails;
import model.DeviceStrategy;
import pin.PinResponse;
import registration.UserRegResponse;
import response.parser.ResponseParser;

import org.elnenor.token.network.model.DisputeDetails;
import org.elnenor.token.utils.AppLogger;
import org.elnenor.token.utils.CLUtilities;
import org.elnenor.token.utils.DeviceInfoHelper;
import org.elnenor.token.utils.SecureStorage;

/**
 * Talks to the TSP server. Each method builds the request XML with UpiRequestBuilder, POSTs it to
 * <base URL>/tsp/<request root name> (see NetworkConfig) and returns what ResponseParser makes of
 * the answer. The calls block, so callers run them off the main thread. A method never returns
 * null: when the request cannot be built or sent, or the server answers with a status other than
 * 200, it returns a failed result whose error code is errors.ErrorCodes.API_CALL_FAILURE.
 */
public class TspInteractionManager {

    /**
     * The connection attempt gives up after 15 s. Each read of the answer may wait up to 60 s.
     */
    private static final int CONNECT_TIMEOUT_MS = 15000;
    private static final int READ_TIMEOUT_MS = 60000;

    private static TspInteractionManager instance;
    /**
     * Static and shared by all callers. It stays null until setContext receives a non-null
     * context. While it is null, the base URL can only come from the override or the property, and
     * store writes nothing.
     */
    private static Context appContext;

    private TspInteractionManager() {
    }

    /**
     * Synchronized so that concurrent first calls still create only one instance.
     */
    public static synchronized TspInteractionManager getInstance() {
        if (instance == null) {
            instance = new TspInteractionManager();
        }
        return instance;
    }

    /**
     * The argument is not used; there is one shared manager.
     */
    public static TspInteractionManager getInstance(String deviceId) {
        return getInstance();
    }

    /**
     * The arguments are not used; there is one shared manager.
     */
    public static TspInteractionManager getInstance(String deviceId, String clientId) {
        return getInstance();
    }

    /**
     * Keeps the application context, which the manager needs for the base URL resource, the
     * certificate and the stored values it writes.
     */
    public static void setContext(Context context) {
        // A null argument is ignored, so the previously stored context is kept.
        if (context != null) {
            // Prefers the application context, and keeps the given context only when
            // getApplicationContext returns null.
            appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }
    }

    /**
     * The application context given to setContext (MainActivity does at start) or to a
     * context-taking call.
     */
    public static Context getContext() {
        return appContext;
    }

    // ---------------------------------------------------------------------------------------
    // Onboarding and device

    public CreateDeviceResponse createDevice(String msgId, DeviceInfo deviceInfo, DeviceStrategy request) {
        String answer = exchange(() -> UpiRequestBuilder.getInstance().buildCreateDeviceRequest(msgId, deviceInfo, request));
        if (answer == null) {
            return failed(new CreateDeviceResponse());
        }
        return ResponseParser.getInstance().parseCreateDevice(answer);
    }

    /**
     * On success the verified user's id (detail Id) is stored as USER_ID.
     */
    public MerchantInfo verifyToken(String msgId, DeviceInfo deviceInfo, SingleValue tokenId) {
        // The request-building lambda runs inside exchange, so exceptions it throws are caught and
        // turned into a null answer.
        String answer = exchange(() -> UpiRequestBuilder.getInstance().buildVerifyTokenRequest(msgId, deviceInfo, tokenId));
        if (answer == null) {
            MerchantInfo failed = new MerchantInfo();
            // For MerchantInfo the failure code is placed in name rather than set through
            // failed().
            failed.setName("" + ErrorCodes.API_CALL_FAILURE);
            return failed;
        }
        MerchantInfo merchantInfo = ResponseParser.getInstance().parseVerifyToken(answer);
        // Stores only on success and only when the value is non-empty. Otherwise any earlier
        // USER_ID is left as it was.
        if (merchantInfo.isEnabled() && merchantInfo.getPanNumber() != null && !merchantInfo.getPanNumber().isEmpty()) {
            store("USER_ID", merchantInfo.getPanNumber());
        }
        return merchantInfo;
    }

    public AddressBook listAccountProviders(String txnId) {
        String answer = exchange(() -> UpiRequestBuilder.getInstance().buildListAccPvdRequest(txnId));
        if (answer == null) {
            AddressBook failed = new AddressBook();
            // For AddressBook the failure code goes into title.
            failed.setTitle("" + ErrorCodes.API_CALL_FAILURE);
            return failed;
        }
        return ResponseParser.getInstance().parseListAccPvd(answer);
    }

    public WalletAccounts listAccount(String txnId, DeviceInfo deviceInfo, String mobile, PayerDetails payer, String fetchType) {
        // A null deviceInfo is replaced with the helper's current device info.
        String answer = exchange(() -> UpiRequestBuilder.getInstance().buildListAccountRequest(txnId, deviceInfoOr(deviceInfo), mobile, payer, fetchType));
        if (answer == null) {
            WalletAccounts failed = new WalletAccounts();
            failed.setTitle("" + ErrorCodes.API_CALL_FAILURE);
            return failed;
        }
        return ResponseParser.getInstance().parseListAccount(answer, null);
    }

    /**
     * Asks for keys of the given type (OperationCodes: "GetToken", "ListKeys" or "GetWalletKey").
     * On success the answer is stored for the CL: the token of a GetToken answer as PF_CL_TOKEN,
     * the whole ListKeys answer as PF_LIST_KEY_KEY and the whole GetWalletKey answer as
     * PF_GET_WALLET_KEY_PAYLOAD.
     */
    public ProfileHolder listKeys(Context context, String txnId, List<CredItem> creds, String mobile, String type, String walletAddress) {
        // Sets the context first so that store can write values even on the very first call.
        setContext(context);
        // Always uses the current device info, and a null credential list is sent as an empty one.
        String answer = exchange(() -> UpiRequestBuilder.getInstance().buildListKeysRequest(txnId, deviceInfoOr(null), listOr(creds), mobile, type, walletAddress));
        if (answer == null) {
            ProfileHolder failed = new ProfileHolder();
            failed.setTitle("" + ErrorCodes.API_CALL_FAILURE);
            return failed;
        }
        ProfileHolder profileHolder = ResponseParser.getInstance().parseListKeys(answer);
        // Only successful answers are stored; a failed answer leaves the earlier stored values
        // untouched.
        if (profileHolder.isEnabled()) {
            // The comparison ignores case, so a type of "gettoken" also matches.
            if (OperationCodes.getToken.equalsIgnoreCase(type)) {
                // The first key with non-empty content wins. For keys [null, key with "", key with
                // "abc"], the loop stores "abc". If no key qualifies, PF_CL_TOKEN is left
                // unchanged.
                for (KeyInfo key : profileHolder.getKeys()) {
                    if (key != null && key.getKeyValue() != null && key.getKeyValue().getContent() != null
                            && !key.getKeyValue().getContent().isEmpty()) {
                        store("PF_CL_TOKEN", key.getKeyValue().getContent());
                        break;
                    }
                }
            } else if (OperationCodes.listKeys.equalsIgnoreCase(type)) {
                // Stores the raw answer text, not the parsed object.
                store("PF_LIST_KEY_KEY", answer);
            } else if (OperationCodes.getWalletKey.equalsIgnoreCase(type)) {
                store("PF_GET_WALLET_KEY_PAYLOAD", answer);
            }
        }
        return profileHolder;
    }

    public RegMobResponse regMobile(String txnId, String mobile, PayerDetails payer, List<CredItem> creds, String credType, String action) {
        // Uses the payer's device info, falling back to the current device when the payer or its
        // device info is null.
        String answer = exchange(() -> UpiRequestBuilder.getInstance().buildRegMobRequest(txnId, deviceInfoOf(payer), mobile, payer, listOr(creds), credType, action));
        if (answer == null) {
            return failed(new RegMobResponse());
        }
        return ResponseParser.getInstance().parseRegMob(answer);
    }

    public PinResponse setCredentials(String txnId, String mobile, PayerDetails payer, List<CredItem> creds, List<CredItem> newPinCreds) {
        // Either list may be null; each is sent as an empty list instead.
        String answer = exchange(() -> UpiRequestBuilder.getInstance().buildSetCreRequest(txnId, deviceInfoOf(payer), mobile, payer, listOr(creds), listOr(newPinCreds)));
        if (answer == null) {
            return failed(new PinResponse());
        }
        return ResponseParser.getInstance().parseSetCredentials(answer);
    }

    public UserRegResponse registerUser(String msgId, DeviceInfo deviceInfo, WalletCreateRequest walletCreateRequest) {
        String answer = exchange(() -> UpiRequestBuilder.getInstance().buildUserRegRequest(msgId, deviceInfoOr(deviceInfo), walletCreateRequest));
        if (answer == null) {
            return failed(new UserRegResponse());
        }
        return ResponseParser.getInstance().parseUserReg(answer);
    }

    public TspConfig getMeta(String msgId, WalletDetails txnDetails) {
        String answer = exchange(() -> UpiRequestBuilder.getInstance().buildGetMetaRequest(msgId, txnDetails));
        if (answer == null) {
            TspConfig failed = new TspConfig();
            // For TspConfig the failure code goes into tspType.
            failed.setTspType("" + ErrorCodes.API_CALL_FAILURE);
            return failed;
        }
        return ResponseParser.getInstance().parseGetMeta(answer);
    }

    // ---------------------------------------------------------------------------------------
    // Banks and accounts

    public BankListResponse getBankList(String msgId, DeviceInfo deviceInfo, String userId) {
        String answer = exchange(() -> UpiRequestBuilder.getInstance().buildGetBankListRequest(msgId, deviceInfoOr(deviceInfo), userId));
        if (answer == null) {
            return failed(new BankListResponse());
        }
        return ResponseParser.getInstance().parseGetBankList(answer);
    }

    public AccountListResponse getBankAccounts(String msgId, DeviceInfo deviceInfo, String mobile, AccountRequest accountRequest) {
        String answer = exchange(() -> UpiRequestBuilder.getInstance().buildGetBankAccountsRequest(msgId, deviceInfoOr(deviceInfo), mobile, accountRequest));
        if (answer == null) {
            return failed(new AccountListResponse());
        }
        return ResponseParser.getInstance().parseGetBankAccounts(answer);
    }

    public AccountHolder linkAccount(String msgId, DeviceInfo deviceInfo, CodeSet codeSet, String cardData) {
        String answer = exchange(() -> UpiRequestBuilder.getInstance().buildLinkAccountRequest(msgId, deviceInfoOr(deviceInfo), codeSet, cardData));
        if (answer == null) {
            // Linking, listing and delinking accounts share the AccountHolder failure form.
            return failedHolder();
        }
        return ResponseParser.getInstance().parseLinkAccount(answer);
    }

    public AccountListResponse updateDefault(String msgId, DeviceInfo deviceInfo, String userId, String accountId) {
        String answer = exchange(() -> UpiRequestBuilder.getInstance().buildUpdateDefaultRequest(msgId, deviceInfoOr(deviceInfo), userId, accountId));
        if (answer == null) {
            return failed(new AccountListResponse());
        }
        return ResponseParser.getInstance().parseUpdateDefault(answer);
    }

    public AccountHolder getLinkedAccounts(String msgId, DeviceInfo deviceInfo, String mobile) {
        String answer = exchange(() -> UpiRequestBuilder.getInstance().buildGetLinkedAccountsRequest(msgId, deviceInfoOr(deviceInfo), mobile));
        if (answer == null) {
            return failedHolder();
        }
        return ResponseParser.getInstance().parseGetLinkedAccounts(answer);
    }

    public AccountHolder deLinkAccount(String msgId, DeviceInfo deviceInfo, DeLinkAccountRequest accountInfo) {
        String answer = exchange(() -> UpiRequestBuilder.getInstance().buildDeLinkAccountRequest(msgId, deviceInfoOr(deviceInfo), accountInfo));
        if (answer == null) {
            return failedHolder();
        }
        return ResponseParser.getInstance().parseDeLinkAccount(answer);
    }

    // ---------------------------------------------------------------------------------------
    // Payments and wallet state

    public PaymentRequest sync(String txnId, String mobile, PayerDetails payer) {
        String answer = exchange(() -> UpiRequestBuilder.getInstance().buildSyncRequest(txnId, deviceInfoOf(payer), mobile, payer));
        if (answer == null) {
            PaymentRequest failed = new PaymentRequest();
            // For PaymentRequest the failure code goes into protocol.
            failed.setProtocol("" + ErrorCodes.API_CALL_FAILURE);
            return failed;
        }
        return ResponseParser.getInstance().parseSync(answer);
    }

    public PaymentDetails validateAddPayee(String msgId, DeviceInfo deviceInfo, WalletDetails txnDetails, VerifiedParty verifiedParty,
                                           PayerDetails payer, PayeeInfo payee, String ts) {
        String answer = exchange(() -> UpiRequestBuilder.getInstance().buildValAddTxnRequest(msgId, deviceInfoOr(deviceInfo), txnDetails, verifiedParty, payer, payee, ts));
        if (answer == null) {
            PaymentDetails failed = new PaymentDetails();
            // For PaymentDetails the error code is set directly.
            failed.setErrorCode("" + ErrorCodes.API_CALL_FAILURE);
            return failed;
        }
        return ResponseParser.getInstance().parseValidateAddress(answer);
    }

    /**
     * Load: the TSP's wallet pays (payerAccount) into the user's wallet (payeeAccount).
     */
    public ReferenceHolder initiatePay(String msgId, DeviceInfo deviceInfo, AccountAddress payerAccount, AccountAddress payeeAccount,
                                       TokenDetails tokenDetails, String orgTxnId, PayeeInfo payee, PayerDetails payer, String ts) {
        String answer = exchange(() -> UpiRequestBuilder.getInstance().buildLoadPayRequest(msgId, deviceInfoOr(deviceInfo), payerAccount, payeeAccount,
                tokenDetails, orgTxnId, payee, payer, ts));
        if (answer == null) {
            ReferenceHolder failed = new ReferenceHolder();
            failed.setErrorCode("" + ErrorCodes.API_CALL_FAILURE);
            return failed;
        }
        return ResponseParser.getInstance().parsePay(answer);
    }

    /**
     * Send, unload and deregister: a pay request signed with the given credentials.
     */
    public ErrorResponse initiatePayWithCredentials(String msgId, DeviceInfo deviceInfo, TokenDetails tokenDetails, List<CredItem> creds,
                                                    WalletDetails txnDetails, AccountAddress payerAccount, VerifiedParty verifiedParty,
                                                    PayerDetails payer, PayeeInfo payee, String ts) {
        // A null credential list is sent as an empty one.
        String answer = exchange(() -> UpiRequestBuilder.getInstance().buildPayRequest(msgId, deviceInfoOr(deviceInfo), tokenDetails, listOr(creds),
                txnDetails, payerAccount, verifiedParty, payer, payee, ts));
        if (answer == null) {
            return failed(new ErrorResponse());
        }
        return ResponseParser.getInstance().parsePayResponse(answer);
    }

    /**
     * Collect: asks the payer to pay the payee (this user).
     */
    public ErrorResponse initiatePayWithAddress(String msgId, DeviceInfo deviceInfo, PayUserDetails payer, TokenDetails tokenDetails,
                                                DeviceInfo payeeDevice, PayUserDetails payee) {
        // Both the sender's and the payee's device info fall back to the current device when null.
        String answer = exchange(() -> UpiRequestBuilder.getInstance().buildPayCollectRequest(msgId, deviceInfoOr(deviceInfo), payer, tokenDetails,
                deviceInfoOr(payeeDevice), payee));
        if (answer == null) {
            return failed(new ErrorResponse());
        }
        return ResponseParser.getInstance().parseCollectPay(answer);
    }

    public TransactionBundle getTransaction(String msgId, DeviceInfo deviceInfo, String addr, String walletAddr, String txnId) {
        String answer = exchange(() -> UpiRequestBuilder.getInstance().buildGetTxnRequest(msgId, deviceInfoOr(deviceInfo), addr, walletAddr, txnId));
        if (answer == null) {
            // TransactionBundle failures are built by failedBundle.
            return failedBundle();
        }
        return ResponseParser.getInstance().parseGetTxn(answer);
    }

    public TransactionBundle getAllTransactions(String msgId, DeviceInfo deviceInfo, String addr, String walletAddr) {
        String answer = exchange(() -> UpiRequestBuilder.getInstance().buildGetAllTxnRequest(msgId, deviceInfoOr(deviceInfo), addr, walletAddr));
        if (answer == null) {
            return failedBundle();
        }
        return ResponseParser.getInstance().parseGetAllTxn(answer);
    }

    public DisputeInfo raiseDispute(String msgId, DeviceInfo deviceInfo, DisputeDetails disputeDetails) {
        String answer = exchange(() -> UpiRequestBuilder.getInstance().buildRaiseDisputeRequest(msgId, deviceInfoOr(deviceInfo), disputeDetails));
        if (answer == null) {
            return failed(new DisputeInfo());
        }
        return ResponseParser.getInstance().parseRaiseDispute(answer);
    }

    // ---------------------------------------------------------------------------------------
    // Transport

    private interface RequestSource {
        String build();
    }

    /**
     * Builds the request and posts it. Returns the answer text, or null when building or sending
     * failed or the status was not 200.
     */
    private String exchange(RequestSource source) {
        // Returns null in three cases: an exception while building or sending (logged), no
        // configured base URL, or a status other than 200.
        try {
            return post(source.build());
        } catch (Exception e) {
            AppLogger.getInstance().logError(e);
            return null;
        }
    }

    private String post(String requestXml) throws Exception {
        // Uses the shared context, which may be null; in that case the resource lookup is skipped.
        String baseUrl = NetworkConfig.getBaseUrl(getContext());
        if (baseUrl == null) {
            AppLogger.getInstance().logError("TspInteractionManager", "No server address configured");
            // Returns without opening any connection.
            return null;
        }
        URL url = new URL(baseUrl + "/tsp/" + rootName(requestXml));
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            // Only https connections get the certificate-based socket factory; plain http
            // connections are left as they are.
            if (connection instanceof HttpsURLConnection) {
                SSLContext sslContext = pinnedSslContext();
                // When the certificate cannot be loaded, the connection keeps the platform's
                // default trust.
                if (sslContext != null) {
                    ((HttpsURLConnection) connection).setSSLSocketFactory(sslContext.getSocketFactory());
                }
            }
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/xml");
            byte[] body = requestXml.getBytes(StandardCharsets.UTF_8);
            // Declares the exact body length, so the body is streamed with a Content-Length header
            // instead of being buffered.
            connection.setFixedLengthStreamingMode(body.length);
            OutputStream out = connection.getOutputStream();
            try {
                out.write(body);
            } finally {
                // The output stream must be closed before getResponseCode, which sends the request
                // and waits for the answer.
                out.close();
            }
            int status = connection.getResponseCode();
            // Any status other than 200 counts as a failure, including other 2xx codes such as
            // 204.
            if (status != HttpURLConnection.HTTP_OK) {
                AppLogger.getInstance().logError("TspInteractionManager", url + " answered " + status);
                return null;
            }
            InputStream in = connection.getInputStream();
            try {
                ByteArrayOutputStream answer = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    answer.write(buffer, 0, read);
                }
                // The answer is decoded as UTF-8 whatever charset the server declares.
                String text = answer.toString(StandardCharsets.UTF_8.name());
                // Only the size: answers carry keys and the user's details.
                AppLogger.getInstance().log("TSP answer " + url, text.length() + " characters");
                return text;
            } finally {
                in.close();
            }
        } finally {
            // The connection is released on every path, including exceptions and early returns.
            connection.disconnect();
        }
    }

    /**
     * The local name of the request's root element, e.g. "ReqPay" for <token:ReqPay …>.
     */
    static String rootName(String xml) {
        // Skips declarations and other "<?" or "<!" markup. For "<?xml
        // version=\"1.0\"?><token:ReqPay xmlns:token=\"...\">", the '<' at 0 is followed by '?',
        // so the search moves on and finds the root element.
        int start = 0;
        while (true) {
            start = xml.indexOf('<', start);
            if (start < 0) {
                throw new IllegalArgumentException("No root element");
            }
            // Uses 0 when '<' is the last character, so the loop stops. The name is then empty and
            // the method returns "".
            char next = start + 1 < xml.length() ? xml.charAt(start + 1) : 0;
            if (next != '?' && next != '!') {
                break;
            }
            start++;
        }
        int end = start + 1;
        // The name ends at whitespace, '>' or '/', so "<Ack/>" gives "Ack".
        while (end < xml.length() && !Character.isWhitespace(xml.charAt(end)) && xml.charAt(end) != '>' && xml.charAt(end) != '/') {
            end++;
        }
        String name = xml.substring(start + 1, end);
        int colon = name.indexOf(':');
        // Only the text before the first colon is dropped, so "a:b:c" gives "b:c".
        return colon >= 0 ? name.substring(colon + 1) : name;
    }

    /**
     * For an https server: trusts the certificate bundled with the app. Null (the platform's
     * default trust) when it cannot be loaded.
     */
    private SSLContext pinnedSslContext() {
        try {
            // The stream is closed in the finally block, even when parsing the certificate fails.
            InputStream certificateStream = CLUtilities.getCertificateStream();
            Certificate certificate;
            try {
                certificate = CertificateFactory.getInstance("X.509").generateCertificate(certificateStream);
            } finally {
                certificateStream.close();
            }
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading with null arguments creates an empty key store that holds only the entry
            // added below.
            keyStore.load(null, null);
            // This bundled certificate becomes the only trust anchor for the connection.
            keyStore.setCertificateEntry("tsp", certificate);
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init(keyStore);
            SSLContext sslContext = SSLContext.getInstance("TLS");
            // No key managers are passed, so no client certificate is offered.
            sslContext.init(null, trustManagerFactory.getTrustManagers(), null);
            return sslContext;
        } catch (Exception e) {
            AppLogger.getInstance().logError(e);
            return null;
        }
    }

    // ---------------------------------------------------------------------------------------
    // Helpers

    private static void store(String key, String value) {
        // When no context has been set, the value is silently not stored.
        Context context = getContext();
        if (context != null) {
            SecureStorage.getInstance(context).putEncryptedString(key, value);
        }
    }

    private static DeviceInfo deviceInfoOr(DeviceInfo deviceInfo) {
        return deviceInfo != null ? deviceInfo : DeviceInfoHelper.getInstance().getDeviceInfo();
    }

    private static DeviceInfo deviceInfoOf(PayerDetails payer) {
        return deviceInfoOr(payer != null ? payer.getDeviceInfo() : null);
    }

    private static List<CredItem> listOr(List<CredItem> creds) {
        // Returns a new empty list each time, never a shared one.
        return creds != null ? creds : new ArrayList<CredItem>();
    }

    private static AccountHolder failedHolder() {
        AccountHolder failed = new AccountHolder();
        // AccountHolder keeps the error code in holderName
        failed.setHolderName("" + ErrorCodes.API_CALL_FAILURE);
        return failed;
    }

    /** The failed result of a request that could not be sent or got no answer. */
    private static <T extends BaseResponse> T failed(T response) {
        // Converts the code to its string form, because the error code is kept as a String.
        response.setErrorCode("" + ErrorCodes.API_CALL_FAILURE);
        return response;
    }

    private static TransactionBundle failedBundle() {
        TransactionBundle failed = new TransactionBundle();
        // TransactionBundle keeps the error code in title
        failed.setTitle("" + ErrorCodes.API_CALL_FAILURE);
        return failed;
    }
}
