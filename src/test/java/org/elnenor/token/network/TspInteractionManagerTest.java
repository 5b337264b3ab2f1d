/*
 * Drives the app's wallet client singleton against an in-process server, one flow per test: device
 * binding, bank accounts, PIN, token load, send, unload, history and disputes. Each test starts a
 * fresh server in setUp, points NetworkConfig at it, hands the client the application context and
 * collects device details, so every request built by the helpers carries the same device info.
 * Helpers rebuild each request the way the sending screen does, reading the onboarding values that
 * storeUser puts into SecureStorage. Outcomes are checked through response fields, token counts
 * decoded from returned credentials, and the server's state dump from AppScreen.serverState().
 */
package org.elnenor.token.network;

import static org.elnenor.token.testsupport.RegisteredWallet.pin;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import app.network.model.AccountAddress;
import app.network.model.AccountHolder;
import app.network.model.AccountListResponse;
import app.network.model.AccountRequest;
import app.network.model.BankListResponse;
import app.network.model.CodeSet;
import app.network.model.CreateDeviceResponse;
import app.network.model.CredItem;
import app.network.model.DeviceInfo;
import app.network.model.DisputeInfo;
import app.network.model.ErrorResponse;
import app.network.model.MerchantInfo;
import app.network.model.PayeeInfo;
import app.network.model.PayerDetails;
import app.network.model.PaymentDetails;
import app.network.model.PaymentRequest;
import app.network.model.ReferenceHolder;
import app.network.model.SingleValue;
import app.network.model.TokenDetails;
import app.network.model.TransactionBundle;
import app.network.model.VerifiedParty;
import app.network.model.WalletDetails;
import app.upi.request.UpiRequestBuilder;
import details.AddressDetail;
import model.DeviceStrategy;
import org.json.JSONObject;
import stub.server.StubServer;

import org.elnenor.token.network.model.DisputeDetails;
import org.elnenor.token.sendtoken.EnterWalletPhoneFragment;
import org.elnenor.token.testsupport.AppScreen;
import org.elnenor.token.testsupport.RegisteredWallet;
import org.elnenor.token.testsupport.TestDevice;
import org.elnenor.token.utils.AppUtils;
import org.elnenor.token.utils.CLUtilities;
import org.elnenor.token.utils.DeviceInfoHelper;
import org.elnenor.token.utils.SecureStorage;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The app's client (TspInteractionManager) against the stand-in wallet server in this JVM. Each
 * request is built as the screen that sends it builds it, from the values onboarding stores.
 * Two wallets: Asha (9876543210, the device's user) and Ravi (9123456780).
 */
@RunWith(RobolectricTestRunner.class)
public class TspInteractionManagerTest {

    private static final String PHONE = "9876543210";
    private static final String PAYEE = "9123456780";
    private static final String ACCOUNT = "50100012345671";
    private static final String PIN = "123456";
    /**
     * Card credential passed to link in the bank-account test, which also checks that it never
     * appears in any captured log line.
     */
    private static final String CARD = "4111111111111111|12/30";

    /**
     * One client instance shared by every test; it only points at the current test's server
     * because setUp calls setContext and sets the base URL before any request.
     */
    private final TspInteractionManager tim = TspInteractionManager.getInstance();
    private Context context;

    @Before
    public void setUp() throws Exception {
        // TestDevice must be set up before device details are collected below, because the
        // collected device id comes from it.
        TestDevice.setUp();
        // The server must be running before its base URL is read on the next line, and every
        // request in the test goes to that URL.
        StubServer.start(0);
        NetworkConfig.setBaseUrl(StubServer.baseUrl());
        context = RuntimeEnvironment.getApplication();
        TspInteractionManager.setContext(context);
        // The device details MainActivity collects once location is granted, with this device's id
        // (TestDevice's ANDROID_ID).
        DeviceInfoHelper.getInstance().collectDeviceDetails(context, Robolectric.buildActivity(Activity.class).create().get());
    }

    /**
     * Undoes setUp in reverse order, so the next test starts with no server, no base URL and no
     * test device left over.
     */
    @After
    public void tearDown() {
        StubServer.stop();
        NetworkConfig.setBaseUrl(null);
        TestDevice.tearDown();
    }

    /**
     * Binding is a two-step poll: verifyToken reports not enabled until the SMS carrying the
     * created value reaches the server, then enabled with the wallet's identifiers. The verified
     * response's PAN-number field is what ends up stored as USER_ID, which link later reads.
     */
    @Test
    public void registerAndBindTheDevice() {
        DeviceStrategy request = new DeviceStrategy();
        request.setRootStatus("FALSE");
        CreateDeviceResponse created = tim.createDevice(id(), device(), request);
        assertTrue(created.isSuccess());
        // The created value must begin with the created key followed by a space; the message text
        // shows the value if it does not.
        assertTrue(created.getValue(), created.getValue().startsWith(created.getKey() + " "));
        SingleValue token = new SingleValue();
        token.setValue(created.getDeviceBindingToken());
        // Before the SMS arrives the app is told to poll again.
        MerchantInfo early = tim.verifyToken(id(), device(), token);
        assertFalse(early.isEnabled());
        // deliverSms returns null when the server accepts the SMS; a non-null result would fail
        // here before the second verify.
        assertNull(StubServer.deliverSms("+91" + PHONE, created.getMobileNumber(), created.getValue()));
        MerchantInfo verified = tim.verifyToken(id(), device(), token);
        assertTrue(verified.isEnabled());
        assertEquals(PHONE, verified.getEmail());
        assertEquals(PHONE + "@tsp", verified.getGstNumber());
        assertEquals(verified.getPanNumber(), storage().getEncryptedString("USER_ID", ""));
        assertEquals(PHONE + "@tsp", RegisteredWallet.register("Asha Rao", PHONE, PHONE + "@tsp"));
    }

    /**
     * Lists three banks, then two accounts for the chosen bank with the constant account first,
     * links it with a card credential, and expects exactly that one account among the linked
     * accounts.
     */
    @Test
    public void bankAccountsListedAndOneLinked() {
        storeUser(RegisteredWallet.register("Asha Rao", PHONE, PHONE + "@tsp"));
        BankListResponse banks = tim.getBankList(id(), device(), PHONE);
        assertEquals(3, banks.getBanks().size());
        AccountRequest accountRequest = new AccountRequest();
        accountRequest.setPhoneNumber(PHONE);
        accountRequest.setVpa(PHONE + "@tsp");
        accountRequest.setBankId("HDFC");
        AccountListResponse accounts = tim.getBankAccounts(id(), device(), PHONE, accountRequest);
        assertEquals(ACCOUNT, accounts.getAccounts().get(0).getAccountNumber());
        assertEquals(2, accounts.getAccounts().size());
        // Builds the same accounts request directly to confirm the device type goes out as a TYPE
        // tag in the request body.
        assertTrue(UpiRequestBuilder.getInstance().buildGetBankAccountsRequest(id(), device(), PHONE, accountRequest)
                .contains("<Tag name=\"TYPE\" value=\"" + device().getDeviceType() + "\"/>"));
        // The card goes to the server but not to the log.
        assertTrue(link(ACCOUNT, CARD).isSuccess());
        // Scans every captured log message for the card string; a null message is skipped so it
        // cannot throw.
        assertFalse(ShadowLog.getLogs().stream().anyMatch(line -> line.msg != null && line.msg.contains(CARD)));
        AccountHolder linked = tim.getLinkedAccounts(id(), device(), PHONE);
        assertEquals(1, linked.getAccounts().size());
        assertEquals(ACCOUNT, linked.getAccounts().get(0).getAccountNumber());
    }

    /**
     * The PIN is first set with regMobile; setCredentials then changes it only when the supplied
     * current MPIN matches, so a wrong one yields ERRINVPIN and the right one succeeds.
     */
    @Test
    public void pinSetThenChangedOnlyWithTheCurrentPin() {
        storeUser(RegisteredWallet.register("Asha Rao", PHONE, PHONE + "@tsp"));
        assertTrue(tim.regMobile(id(), PHONE, pinPayer(), list(pin("NTPIN", PIN)), "PIN", "set").isSuccess());
        assertEquals("ERRINVPIN", tim.setCredentials(id(), PHONE, pinPayer(), list(pin("MPIN", "999999")),
                list(pin("NTPIN", "654321"))).getErrorCode());
        assertTrue(tim.setCredentials(id(), PHONE, pinPayer(), list(pin("MPIN", PIN)), list(pin("NTPIN", "654321"))).isSuccess());
    }

    @Test
    public void loadIssuesTokensThatSyncReturns() throws Exception {
        storeUser(RegisteredWallet.register("Asha Rao", PHONE, PHONE + "@tsp"));
        // Denominations come in amount/count pairs: one 500.00 and two 100.00 give a 700.00 load
        // of three tokens, which sync must report as three active tokens.
        ReferenceHolder loaded = load(txn(), "UPI", "500.00", "1", "100.00", "2");
        assertTrue(loaded.isSuccess());
        assertEquals(3, tokens(sync()));
    }

    /**
     * The payer loads one 500.00 token and sends all of it, so the returned credential lists zero
     * active tokens and the payee's wallet shows balance 500.00 with one token.
     */
    @Test
    public void sendMovesTheTokensToTheSecondWallet() throws Exception {
        RegisteredWallet.register("Ravi Kumar", PAYEE, PAYEE + "@tsp");
        storeUser(RegisteredWallet.register("Asha Rao", PHONE, PHONE + "@tsp"));
        load(txn(), "UPI", "500.00", "1");
        assertTrue(tim.regMobile(id(), PHONE, pinPayer(), list(pin("NTPIN", PIN)), "PIN", "set").isSuccess());
        // A wrong PIN is refused with ERRINVPIN, and the next send with the correct PIN must still
        // go through.
        assertEquals("ERRINVPIN", send(PAYEE + "@tsp", "500.00", "999999").getErrorCode());
        ErrorResponse sent = send(PAYEE + "@tsp", "500.00", PIN);
        assertTrue(sent.getErrorCode(), sent.isSuccess());
        assertEquals(0, tokens(sent.getSignedCredential()));
        assertTrue(AppScreen.serverState(), AppScreen.serverState().contains("wallet " + PAYEE + " registered=true name=Ravi Kumar address=" + PAYEE + " vpa=" + PAYEE
                + "@tsp kyc=NO pinSet=false balance=500.00 tokens=1"));
    }

    /**
     * After a 100.00 load, paying the TSP's wallet with an account number given is an unload; the
     * account balance asserted, 250100.00, is 100.00 above the 250000.00 the last test's numbers
     * imply the account starts with.
     */
    @Test
    public void unloadCreditsTheLinkedAccount() throws Exception {
        storeUser(RegisteredWallet.register("Asha Rao", PHONE, PHONE + "@tsp"));
        link(ACCOUNT);
        load(txn(), "UPI", "100.00", "1");
        ErrorResponse unloaded = pay("tspwallet@tsp", "Stand-in TSP", "100.00", PIN, ACCOUNT);
        assertTrue(unloaded.getErrorCode(), unloaded.isSuccess());
        assertTrue(AppScreen.serverState(), AppScreen.serverState().contains("account AC" + ACCOUNT + " mobile=" + PHONE + " bank=HDFC balance=250100.00"));
    }

    /**
     * Two loads, 700.00 then 50.00: asking by the first id returns only that credit with its two
     * denominations (the second holding the two 100.00 serials), while asking with no id returns
     * both transactions.
     */
    @Test
    public void historyShowsOneTransactionAndAll() throws Exception {
        storeUser(RegisteredWallet.register("Asha Rao", PHONE, PHONE + "@tsp"));
        String txnId = txn();
        load(txnId, "UPI", "500.00", "1", "100.00", "2");
        load(txn(), "UPI", "50.00", "1");
        TransactionBundle one = history(PHONE, txnId);
        assertEquals(txnId, one.getTransactions().get(0).getTxnId());
        assertEquals("CREDIT", one.getTransactions().get(0).getTxnType());
        assertEquals("700.00", one.getTransactions().get(0).getTxnAmount());
        assertEquals(2, one.getSummary().getDenominations().size());
        assertEquals(2, one.getSummary().getDenominations().get(1).serialNumbers.size());
        assertEquals(2, history(PHONE, null).getTransactions().size());
    }

    @Test
    public void secondDisputeOnATransactionIsRefused() throws Exception {
        storeUser(RegisteredWallet.register("Asha Rao", PHONE, PHONE + "@tsp"));
        String txnId = txn();
        load(txnId, "UPI", "500.00", "1");
        // The dispute is raised by the payer against the load's transaction id; the same details
        // are sent twice with fresh request ids so only the transaction links the two calls.
        DisputeDetails dispute = new DisputeDetails("", txnId, "PAYER", "Amount not received", "Not received");
        DisputeInfo raised = tim.raiseDispute(AppUtils.getInstance().generateRandomString(32), device(), dispute);
        assertTrue(raised.isSuccess());
        assertEquals(txnId, raised.getTxnId());
        DisputeInfo again = tim.raiseDispute(AppUtils.getInstance().generateRandomString(32), device(), dispute);
        // The server refuses the second dispute on the same transaction with ERRDSPRAISED instead
        // of opening another.
        assertEquals("ERRDSPRAISED", again.getErrorCode());
    }

    /** Register, link an account, load from it, send to a second wallet, then each wallet's history and tokens. */
    @Test
    public void loadFromLinkedAccountSendAndBothHistories() throws Exception {
        // The payee is registered first so that validatePayee in send can resolve its VPA.
        RegisteredWallet.register("Ravi Kumar", PAYEE, PAYEE + "@tsp");
        storeUser(RegisteredWallet.register("Asha Rao", PHONE, PHONE + "@tsp"));
        assertTrue(link(ACCOUNT).isSuccess());
        String loadId = txn();
        // DEBIT mode draws the 700.00 from the linked account, making the account balance
        // 250000.00 - 700.00 = 249300.00 as asserted at the end.
        assertTrue(load(loadId, "DEBIT", "500.00", "1", "100.00", "2").isSuccess());
        // Serial numbers of the first denomination, the single 500.00 token, kept to follow that
        // token to the payee.
        List<String> loaded = history(PHONE, loadId).getSummary().getDenominations().get(0).serialNumbers;
        ErrorResponse sent = send(PAYEE + "@tsp", "500.00", PIN);
        assertTrue(sent.getErrorCode(), sent.isSuccess());
        // Sending 500.00 leaves the two 100.00 tokens, and both the pay answer and a fresh sync
        // must agree on that count.
        assertEquals(2, tokens(sent.getSignedCredential()));
        assertEquals(2, tokens(sync()));
        // The send's transaction id is read from the title of the response's transaction info and
        // used to query the payee's history.
        String sendId = sent.getTxnInfo().getTitle();
        // The payee holds the very token the payer loaded.
        assertEquals(loaded, history(PAYEE, sendId).getSummary().getDenominations().get(0).serialNumbers);
        assertEquals("RECEIVE", history(PAYEE, sendId).getTransactions().get(0).getTxnType());
        TransactionBundle mine = history(PHONE, null);
        // The payer's full history lists the load before the send, so CREDIT is expected at index
        // 0 and PAY at index 1.
        assertEquals(Arrays.asList("CREDIT", "PAY"), Arrays.asList(mine.getTransactions().get(0).getTxnType(),
                mine.getTransactions().get(1).getTxnType()));
        String state = AppScreen.serverState();
        // The payer's wallet shows 700.00 - 500.00 = 200.00 in two tokens and KYC FULL after
        // linking, while the payee shows 500.00 in one token.
        assertTrue(state, state.contains("wallet " + PHONE + " registered=true name=Asha Rao address=" + PHONE + " vpa=" + PHONE
                + "@tsp kyc=FULL pinSet=false balance=200.00 tokens=2"));
        assertTrue(state, state.contains("balance=500.00 tokens=1"));
        assertTrue(state, state.contains("account AC" + ACCOUNT + " mobile=" + PHONE + " bank=HDFC balance=249300.00"));
    }

    // ---------------------------------------------------------------------------------------

    private static String id() {
        // A fresh 32-character random string per call, so each request carries its own id.
        return AppUtils.getInstance().generateRandomString(32);
    }

    private static DeviceInfo device() {
        // Returns the details collected in setUp, so it only holds this device's info after setUp
        // has run.
        return DeviceInfoHelper.getInstance().getDeviceInfo();
    }

    private static String txn() {
        return AppUtils.getInstance().generateTransactionId();
    }

    private SecureStorage storage() {
        return SecureStorage.getInstance(context);
    }

    /** The values onboarding stores for the device's user. */
    private void storeUser(String vpa) {
        // These keys are read back by the app code the helpers call; the TSP VPA, name and wallet
        // address here match those load and unload use.
        storage().putEncryptedString("USER_NAME", "Asha Rao");
        storage().putEncryptedString("PHONE_NUMBER", PHONE);
        storage().putEncryptedString("USER_VPA", vpa);
        storage().putEncryptedString("USER_WALLET_ADDRESS", PHONE);
        storage().putEncryptedString("WALLET_TYPE", "custodian");
        storage().putEncryptedString("PF_META_TSP_VPA", "tspwallet@tsp");
        storage().putEncryptedString("PF_META_TSP_NAME", "Stand-in TSP");
        storage().putEncryptedString("PF_META_TSP_WALLET_ADDRESS", "TSPWALLET0001");
    }

    private AccountHolder link(String accountNumber) {
        return link(accountNumber, "");
    }

    /** As BankAccountListFragment links an account, with the debit card credential it took (or ""). */
    private AccountHolder link(String accountNumber, String card) {
        // Fills the CodeSet fields as the linking screen does; the value is the USER_ID stored at
        // binding, or an empty string when none is stored.
        CodeSet codeSet = new CodeSet();
        codeSet.setCategory(PHONE);
        codeSet.setValue(storage().getEncryptedString("USER_ID", ""));
        codeSet.setLabel(PHONE + "@tsp");
        codeSet.setDescription(PHONE);
        codeSet.setShortName(accountNumber);
        // The request id is prefixed with 001 before the random part.
        return tim.linkAccount("001" + id(), device(), codeSet, card);
    }

    private static List<CredItem> list(CredItem... creds) {
        // Copies into an ArrayList so the list can be changed, which a bare Arrays.asList view
        // does not allow.
        return new ArrayList<>(Arrays.asList(creds));
    }

    /** As WalletPinFragment.buildPayer. */
    private PayerDetails pinPayer() {
        PayerDetails payer = new PayerDetails();
        payer.setDeviceInfo(device());
        payer.setVpa(PHONE + "@tsp");
        payer.setName("Asha Rao");
        payer.setPin("0000");
        payer.setSequence("1");
        payer.setPayerType("PERSON");
        payer.setKycLevel("NO");
        payer.setAddress(walletAccount("TYPE", "custodian"));
        return payer;
    }

    /**
     * Every wallet account carries WALLETADDRESS and TSPID; extra details are read as key/value
     * pairs, so an odd count makes details[i + 1] throw ArrayIndexOutOfBoundsException.
     */
    private static AccountAddress walletAccount(String... details) {
        AccountAddress account = new AccountAddress();
        account.setType("WALLET");
        account.addAddressDetail(new AddressDetail("WALLETADDRESS", PHONE));
        account.addAddressDetail(new AddressDetail("TSPID", CLUtilities.getInstance().getTspId()));
        for (int i = 0; i < details.length; i += 2) {
            account.addAddressDetail(new AddressDetail(details[i], details[i + 1]));
        }
        return account;
    }

    /** As LoadTokenFragment.LoadTokenTask: the TSP's wallet pays the user's wallet. */
    private ReferenceHolder load(String txnId, String mode, String... denominations) {
        TokenDetails tokens = new TokenDetails();
        double amount = 0;
        // Each pair is a denomination and a count; the total sums amount times count, for example
        // 500.00×1 + 100.00×2 = 700.00, formatted to two decimals.
        for (int i = 0; i < denominations.length; i += 2) {
            tokens.addToken(denominations[i], denominations[i + 1]);
            amount += Double.parseDouble(denominations[i]) * Integer.parseInt(denominations[i + 1]);
        }
        tokens.setTotalAmount(AppUtils.getInstance().formatTwoDecimals(amount));
        tokens.setCurrency("INR");
        PayerDetails tsp = new PayerDetails();
        tsp.setDeviceDetails(device());
        tsp.setVpa("tspwallet@tsp");
        tsp.setName("Stand-in TSP");
        tsp.setPin("0000");
        tsp.setPriority("1");
        tsp.setPayerType("ENTITY");
        AccountAddress tspWallet = new AccountAddress();
        tspWallet.setType("WALLET");
        tspWallet.addAddressDetail(new AddressDetail("TYPE", "custodian"));
        tspWallet.addAddressDetail(new AddressDetail("WALLETADDRESS", "TSPWALLET0001"));
        tspWallet.addAddressDetail(new AddressDetail("TSPID", CLUtilities.getInstance().getTspId()));
        PayeeInfo user = new PayeeInfo();
        user.setSeqNum("1");
        user.setAddr(PHONE + "@tsp");
        user.setName("Asha Rao");
        user.setType("PERSON");
        AccountAddress userWallet = walletAccount("TYPE", "custodian", "paymentMode", mode);
        // Only a DEBIT load names the account to draw from; other modes send no ACNUM.
        if (mode.equals("DEBIT")) {
            userWallet.addAddressDetail(new AddressDetail("ACNUM", ACCOUNT));
        }
        return tim.initiatePay(txnId, device(), tspWallet, userWallet, tokens, PHONE, user, tsp,
                CLUtilities.getInstance().getTimestamp());
    }

    /** As CLUtilities' sync task. */
    private CredItem sync() {
        PayerDetails payer = new PayerDetails();
        payer.setDevice(device());
        payer.setVpa(PHONE + "@tsp");
        payer.setName("Asha Rao");
        payer.setPin("0000");
        payer.setCount("1");
        payer.setUserType("PERSON");
        payer.setKycStatus("NO");
        payer.addAccount(walletAccount("TYPE", "custodian"));
        // Sync must report enabled; the token state used by the tests is the credential found in
        // its sync ARPC step.
        PaymentRequest synced = tim.sync(AppUtils.getInstance().generateTransactionId(), PHONE, payer);
        assertTrue(synced.isEnabled());
        return synced.findSyncArpcStep();
    }

    private ErrorResponse send(String payeeVpa, String amount, String pin) {
        // The payee is resolved first and must validate, and the resolved VPA and name are what
        // the payment carries.
        PaymentDetails payee = EnterWalletPhoneFragment.validatePayee(context, device(), payeeVpa,
                CLUtilities.getInstance().getTimestamp());
        assertTrue(payee.isSuccess());
        return pay(payee.getVpa(), payee.getName(), amount, pin, null);
    }

    /** As SendTokenUserDetailsFragment (account null) and UnloadTokenFragment (account given) pay. */
    private ErrorResponse pay(String payeeVpa, String payeeName, String amount, String pin, String account) {
        String timestamp = CLUtilities.getInstance().getTimestamp();
        WalletDetails txn = new WalletDetails();
        txn.setCurrency(PHONE);
        // The generated wallet id also serves as the transaction id passed to
        // initiatePayWithCredentials.
        txn.setWalletId(AppUtils.getInstance().generateTransactionId());
        txn.setWalletType("PAY");
        txn.setOwnerId("PAY");
        txn.setCountry("PAY");
        txn.setAccountNumber(AppUtils.getInstance().randomNumber(12) + "");
        txn.setWalletVpa("http://upi");
        txn.setWalletName("");
        txn.setIfsc("");
        txn.setBranch("00");
        txn.setKycStatus(CLUtilities.getInstance().getTspCode());
        txn.setWalletStatus(timestamp);
        txn.setBankCode("54");
        AccountAddress wallet = walletAccount("ACTYPE", "WALLET");
        // With an account number the payment is an unload that credits that account; without one
        // it is a send to another wallet.
        if (account != null) {
            wallet.addAddressDetail(new AddressDetail("ACNUM", account));
        }
        VerifiedParty verified = new VerifiedParty();
        verified.setType("ACCOUNT");
        verified.setId(PHONE);
        verified.setAddress("TRUE");
        verified.setName("Asha Rao");
        PayerDetails payer = new PayerDetails();
        payer.setDevice(device());
        payer.setAddr(PHONE + "@tsp");
        payer.setName("Asha Rao");
        payer.setType("PERSON");
        payer.setCode("0000");
        payer.setSeqNum("1");
        payer.setKycStatus("NO");
        PayeeInfo payee = new PayeeInfo();
        payee.setSeqNum("1");
        payee.setAddr(payeeVpa);
        payee.setName(payeeName);
        payee.setType("PERSON");
        payee.setCode("0000");
        TokenDetails tokens = new TokenDetails();
        tokens.setAmount(amount);
        tokens.setCurrency("INR");
        // The whole amount is sent as a single token of that value with count 1.
        tokens.addToken(amount, "1");
        return tim.initiatePayWithCredentials(txn.getWalletId(), device(), tokens,
                list(pin("MPIN", pin)), txn, wallet, verified, payer, payee, timestamp);
    }

    /** As TransactionHistoryFragment asks: one transaction (GetTxn) or, with no id, all (GetAllTxn). */
    private TransactionBundle history(String phone, String txnId) {
        // A null id asks for all the wallet's transactions, otherwise only the given one; both
        // address the wallet by phone plus the @tsp suffix.
        TransactionBundle bundle = txnId == null
                ? tim.getAllTransactions(id(), device(), phone + "@tsp", phone)
                : tim.getTransaction(id(), device(), phone + "@tsp", phone, txnId);
        // Fails unless the bundle is active, showing its title as the message.
        assertTrue(bundle.getTitle(), bundle.isActive());
        return bundle;
    }

    /** How many tokens a token-state credential (Sync or Pay answer) says the wallet holds. */
    private static int tokens(CredItem state) throws Exception {
        // The payload is Base64 JSON; getJSONArray throws JSONException when activeTokens is
        // missing, so a credential without it fails the test rather than counting zero.
        String json = new String(Base64.getDecoder().decode(state.getData().getPayload()), StandardCharsets.UTF_8);
        return new JSONObject(json).getJSONArray("activeTokens").length();
    }

}
