/*
 * Builds the XML request strings for a token-wallet network API by filling fixed templates. Each
 * public build method holds one template full of @-prefixed placeholders. It passes the growing
 * string through shared fill and append helpers, and each helper returns a new string produced by
 * String.replace. Every builder calls fillHeader first to set version, timestamp, organisation id,
 * message id and request type; device, party, transaction, amount, account and credential helpers
 * then fill the rest, and the result is logged and returned. Because replace substitutes every
 * occurrence, one call fills a placeholder that appears in several places, and call order matters
 * wherever one placeholder name begins another. Values go through escapeXml before insertion, and
 * a guarded helper leaves a placeholder as literal text when its value is null.
 */
package app.upi.request;

import app.network.model.AccountAddress;
import app.network.model.AccountRequest;
import app.network.model.CodeSet;
import app.network.model.CredItem;
import app.network.model.DeviceInfo;
import model.DeviceStrategy;
import model.KycDetails;
import model.PayUserDetails;
import app.network.model.PayeeInfo;
import app.network.model.DeLinkAccountRequest;
import app.network.model.PayerDetails;
import app.network.model.SingleValue;
import app.network.model.TokenDetails;
import app.network.model.TokenItem;
import app.network.model.VerifiedParty;
import app.network.model.WalletCreateRequest;
import app.network.model.WalletDetails;

import details.AddressDetail;

import java.util.List;

import org.elnenor.token.network.model.DisputeDetails;
import org.elnenor.token.utils.AppLogger;
import org.elnenor.token.utils.CLUtilities;

/**
 * A class that build the request object in String format for the respective request.
 */
public class UpiRequestBuilder {

    /**
     * Shared builder handed out by getInstance; it stays null until the first call creates it. The
     * class has no other fields and its methods keep no state between calls, so one instance can
     * serve every request.
     */
    public static UpiRequestBuilder instance;

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static UpiRequestBuilder getInstance() {
        if (instance == null) {
            instance = new UpiRequestBuilder();
        }
        return instance;
    }

    /**
     * Request for processing a collect token transaction.
     *
     * @param msgId
     * @param deviceInfo
     * @param payer
     * @param token
     * @param payeeDevice
     * @param payee
     * @return String - Request for Pay API
     */
    public String buildPayCollectRequest(String msgId, DeviceInfo deviceInfo, PayUserDetails payer, TokenDetails token, DeviceInfo payeeDevice, PayUserDetails payee) {
        // The Payer side carries only Details and an Amount with Denominations, and its wallet
        // address is fixed as an empty value. The Payee side carries a full DeviceInfo whose
        // placeholders all start with @Payee, so the prefixed fillDeviceInfo call fills them
        // without touching any unprefixed tag.
        String requestTemplate = "<token:ReqPay  xmlns:token=\"http://elnenor.org/token/schema/\"><Head ver=\"@ver\" ts=\"@ts\" orgId=\"@orgId\" msgId=\"@msgId\"/><ReqDetails type=\"COLLECT\"><Payer><Details><Detail name=\"userId\" value=\"@PayerUserId\"/><Detail name=\"name\" value=\"@PayerName\"/><Detail name=\"remarks\" value=\"@PayerRemarks\"/><Detail name=\"walletAddress\" value=\"\"/><Detail name=\"tranferAmount\" value=\"@PayerTranferAmount\"/><Detail name=\"vpa\" value=\"@PayerVpa\"/><Detail name=\"type\" value=\"COLLECT\"/></Details><Amount value=\"@amount\" curr=\"@currency\"><Denominations>@denominationEntries</Denominations></Amount></Payer><Payee><DeviceInfo><Tag name=\"DEVICEID\" value=\"@PayeeDEVICEID\"/><Tag name=\"GEOCODE\" value=\"@PayeeGEOCODE\"/><Tag name=\"LOCATION\" value=\"@PayeeLOCATION\" /><Tag name=\"IP\" value=\"@PayeeIP\"/><Tag name=\"TYPE\" value=\"@PayeeDEVICETYPE\"/><Tag name=\"ID\" value=\"@PayeeID\"/><Tag name=\"OS\" value=\"@PayeeOPSYS\"/><Tag name=\"APP\" value=\"@PayeeAPP\"/><Tag name=\"CAPABILITY\" value=\"@PayeeCAPABILITY\"/><Tag name=\"ISP\" value=\"@PayeeISP\"/><Tag name=\"OSVERSION\" value=\"@PayeeOSVERSION\"/><Tag name=\"MANUFACTURER\" value=\"@PayeeMANUFACTURER\"/><Tag name=\"MODEL\" value=\"@PayeeMODEL\"/><Tag name=\"PACKAGENAME\" value=\"@PayeePACKAGENAME\"/><Tag name=\"MVERSION\" value=\"@PayeeMVERSION\"/></DeviceInfo><Details><Detail name=\"userId\" value=\"@PayeeUserId\"/><Detail name=\"name\" value=\"@PayeeName\"/><Detail name=\"remarks\" value=\"@PayeeRemarks\"/><Detail name=\"walletAddress\" value=\"@PayeeWalletAddress\"/><Detail name=\"tranferAmount\" value=\"@PayeeTranferAmount\"/><Detail name=\"vpa\" value=\"@PayeeVpa\"/><Detail name=\"type\" value=\"COLLECT\"/></Details></Payee></ReqDetails></token:ReqPay>";
        // The header timestamp comes from CLUtilities at build time. The pay, load and
        // validate-with-transaction builders instead take it from the caller.
        String requestBody = fillHeader(requestTemplate, msgId, CLUtilities.getInstance().getTimestamp());
        requestBody = fillDeviceInfo(requestBody, deviceInfo, "Payer");
        // With prefix Payer the helper targets @PayerUserId, @PayerName, @PayerRemarks,
        // @PayerTranferAmount and @PayerVpa. Each of these values except the wallet address must
        // be non-null.
        requestBody = fillPayUserDetails(requestBody, payer, "Payer");
        // Fills the amount and currency attributes and the denomination list inside the payer's
        // Amount element; the payee side has no amount placeholder.
        requestBody = appendAmountAndDenominations(requestBody, token);
        // The Payee prefix makes the helper fill names such as @PayeeDEVICEID, @PayeeOPSYS and
        // @PayeeMVERSION with the payee device's values.
        requestBody = fillDeviceInfo(requestBody, payeeDevice, "Payee");
        // Fills the payee Details, including @PayeeWalletAddress, which becomes an empty value
        // when the payee has no wallet address.
        requestBody = fillPayUserDetails(requestBody, payee, "Payee");
        AppLogger.getInstance().log("ReqPayCollectRequest Request : ", requestBody);
        return requestBody;
    }

    /**
     * Request to get the signature for the given payload.
     *
     * @param msgId
     * @param deviceInfo
     * @param payloadType
     * @param payload
     * @return String - Request for Get Sign API
     */
    public String buildGetSignRequest(String msgId, DeviceInfo deviceInfo, String payloadType, String payload) {
        // The payload is escaped into an attribute value, so a payload of <a/> travels as
        // &lt;a/&gt;. An XML parser reading the attribute gets the original text back.
        String requestTemplate = "<token:ReqGetSign xmlns:token=\"http://elnenor.org/token/schema/\"><Head ver=\"@ver\" ts=\"@ts\" orgId=\"@orgId\" msgId=\"@msgId\"/><ReqDetails type=\"Type1|Type2\"><User><DeviceInfo><Tag name=\"DEVICEID\" value=\"@DEVICEID\"/><Tag name=\"GEOCODE\" value=\"@GEOCODE\"/><Tag name=\"LOCATION\" value=\"@LOCATION\" /><Tag name=\"IP\" value=\"@IP\"/><Tag name=\"TYPE\" value=\"@DEVICETYPE\"/><Tag name=\"ID\" value=\"@ID\"/><Tag name=\"OS\" value=\"@OPSYS\"/><Tag name=\"APP\" value=\"@APP\"/><Tag name=\"CAPABILITY\" value=\"@CAPABILITY\"/><Tag name=\"ISP\" value=\"@ISP\"/><Tag name=\"OSVERSION\" value=\"@OSVERSION\"/><Tag name=\"MANUFACTURER\" value=\"@MANUFACTURER\"/><Tag name=\"MODEL\" value=\"@MODEL\"/><Tag name=\"PACKAGENAME\" value=\"@PACKAGENAME\"/><Tag name=\"MVERSION\" value=\"@MVERSION\"/></DeviceInfo><Details><Detail name=\"payload\" value=\"@payload\"/></Details></User></ReqDetails></token:ReqGetSign>";
        // The current time serves as timestamp. ReqDetails type is a literal here, so fillHeader's
        // @reqType replacement finds nothing.
        String requestBody = fillHeader(requestTemplate, msgId, CLUtilities.getInstance().getTimestamp());
        // An empty prefix makes fillDeviceInfo target the unprefixed device placeholders, such as
        // @DEVICEID and @OPSYS.
        requestBody = fillDeviceInfo(requestBody, deviceInfo, "");
        requestBody = requestBody.replace("@payload", escapeXml(payload));
        AppLogger.getInstance().log("ReqGetSign Request: ", requestBody);
        return requestBody;
    }

    /**
     * Request to load tokens, built as a pay request of type LOAD.
     *
     * @param msgId
     * @param deviceInfo
     * @param payerAccount
     * @param payeeAccount
     * @param tokenDetails
     * @param orgTxnId
     * @param payeeInfo
     * @param payerDetails
     * @param txnTs
     * @return String - Request for Pay API
     */
    public String buildLoadPayRequest(String msgId, DeviceInfo deviceInfo, AccountAddress payerAccount,
                                      AccountAddress payeeAccount, TokenDetails tokenDetails, String orgTxnId,
                                      PayeeInfo payeeInfo, PayerDetails payerDetails, String txnTs) {
        // Payee comes before Payer here. The Payer type is fixed to ENTITY with seqNum 1, and
        // purpose is fixed to 51. @AMOUNT appears in both Payee and Payer, so a single
        // appendAmountBlock call puts the same Amount block in both. @PAYEEAC and @PAYERAC take
        // one account each.
        String requestTemplate = "<token:ReqPay xmlns:token=\"http://elnenor.org/token/schema/\"><Head ver=\"@ver\" ts=\"@ts\" orgId=\"@orgId\" msgId=\"@msgId\" prodType=\"PSO\" /><Txn id=\"@id\" note=\"@note\"  custRef=\"@custRef\" refId=\"@refId\" refUrl=\"@refUrl\" ts=\"@ts\"  type=\"@txnType\" purpose=\"51\"  initiationMode=\"@initiationMode\"/><Payees><Payee addr=\"@PayeeAddr\" name=\"@PayeeName\"  seqNum=\"@PayeeSeqNum\" type=\"@PayeeType\"><Device><Tag name=\"MOBILE\" value=\"@MOBILE\"/><Tag name=\"LOCATION\" value=\"@LOCATION\"/><Tag name=\"IP\" value=\"@IP\"/><Tag name=\"TYPE\" value=\"@DEVICETYPE\"/><Tag name=\"ID\" value=\"@ID\"/><Tag name=\"OS\" value=\"@OPSYS\"/><Tag name=\"APP\" value=\"@APP\"/><Tag name=\"GEOCODE\" value=\"@GEOCODE\"/><Tag name=\"TELECOM\" value=\"@TELECOM\"/><Tag name=\"CAPABILITY\" value=\"@CAPABILITY\" /></Device>@AMOUNT@PAYEEAC</Payee></Payees><Payer addr=\"@PayerAddr\" name=\"@PayerName\" seqNum=\"1\" type=\"ENTITY\">@AMOUNT@PAYERAC</Payer></token:ReqPay>";
        // The caller's txnTs fills both the Head and the Txn ts attributes, since fillHeader
        // replaces every @ts.
        String requestBody = fillHeader(requestTemplate, msgId, txnTs);
        // This WalletDetails only carries values into fillTxnDetails, which maps its fields onto
        // Txn placeholders. walletId (the msgId) becomes @id, walletType LOAD becomes @note,
        // ownerId LOAD becomes @txnType, walletName 0 becomes @refId, accountNumber 0 becomes
        // @custRef and branch 00 becomes @initiationMode.
        WalletDetails walletDetails = new WalletDetails();
        // Currency is the field fillTxnDetails writes into @MOBILE, so orgTxnId lands in the
        // device's MOBILE tag whenever it is neither null nor empty.
        walletDetails.setCurrency(orgTxnId);
        walletDetails.setWalletId(msgId);
        walletDetails.setWalletType("LOAD");
        walletDetails.setOwnerId("LOAD");
        walletDetails.setCountry("LOAD");
        walletDetails.setAccountNumber("0");
        walletDetails.setWalletName("0");
        walletDetails.setWalletVpa("http://upi");
        walletDetails.setIfsc("");
        walletDetails.setBranch("00");
        walletDetails.setKycStatus(CLUtilities.getInstance().getTspCode());
        walletDetails.setWalletStatus(txnTs);
        walletDetails.setBankCode("56");
        // Runs before fillDeviceInfo, so @MOBILE is already filled from the currency field;
        // fillDeviceInfo has no MOBILE entry of its own.
        requestBody = fillTxnDetails(requestBody, walletDetails);
        requestBody = fillDeviceInfo(requestBody, deviceInfo, "");
        // Prefix PAYEE targets @PAYEEAC, and the next call with PAYER targets @PAYERAC. Each call
        // writes one Ac element with the account's addrType and its Detail entries.
        requestBody = appendAccountDetails(requestBody, payeeAccount, "PAYEE");
        requestBody = appendAccountDetails(requestBody, payerAccount, "PAYER");
        // Fills both @AMOUNT occurrences, so payer and payee carry identical amounts and
        // denominations.
        requestBody = appendAmountBlock(requestBody, tokenDetails);
        // Payee seqNum and addr are written unconditionally and must be non-null. Name and type
        // are written only when present.
        requestBody = fillPayeeDetails(requestBody, payeeInfo);
        // The template fixes the payer's seqNum and type, so of the payer fields only addr and
        // name have placeholders here. The other payer replacements find nothing.
        requestBody = fillPayerDetails(requestBody, payerDetails);
        AppLogger.getInstance().log("ReqReqPay (Load) Request : ", requestBody);
        return requestBody;
    }

    /**
     * A common request to handle the processing of TXN request.
     *
     * @param msgId
     * @param deviceInfo
     * @param tokenDetails
     * @param creds
     * @param txnDetails
     * @param payerAddr
     * @param verifiedInfo
     * @param payerDetails
     * @param payeeInfo
     * @param txnTs
     * @return String - Request for pay API
     */
    public String buildPayRequest(String msgId, DeviceInfo deviceInfo,
                                  TokenDetails tokenDetails, List<CredItem> creds,
                                  WalletDetails txnDetails, AccountAddress payerAddr,
                                  VerifiedParty verifiedInfo, PayerDetails payerDetails,
                                  PayeeInfo payeeInfo, String txnTs) {
        // The Payer holds the device, the identity Info, the amount, the account and the
        // credential blocks, in that order. The Payee holds only its own copy of the amount. Payer
        // code and KYC type are attributes on the Payer element.
        String requestTemplate = "<token:ReqPay xmlns:token=\"http://elnenor.org/token/schema/\"><Head ver=\"@ver\" ts=\"@ts\" orgId=\"@orgId\" msgId=\"@msgId\" prodType=\"PSO\" /><Txn id=\"@id\" note=\"@note\"  custRef=\"@custRef\" refId=\"@refId\" refUrl=\"@refUrl\" ts=\"@ts\"  type=\"@txnType\"  initiationMode=\"@initiationMode\"  purpose=\"@purpose\" /><Payer addr=\"@PayerAddr\" name=\"@PayerName\"  seqNum=\"@PayerSeqNum\" type=\"@PayerType\" code=\"@PayerCode\" kycType=\"@KYCType\"><Device><Tag name=\"MOBILE\" value=\"@MOBILE\"/><Tag name=\"LOCATION\" value=\"@LOCATION\"/><Tag name=\"IP\" value=\"@IP\"/><Tag name=\"TYPE\" value=\"@DEVICETYPE\"/><Tag name=\"ID\" value=\"@ID\"/><Tag name=\"OS\" value=\"@OPSYS\"/><Tag name=\"APP\" value=\"@APP\"/><Tag name=\"GEOCODE\" value=\"@GEOCODE\"/><Tag name=\"CAPABILITY\" value=\"@CAPABILITY\" /></Device>@INFO@AMOUNT@PAYERAC@CREDS</Payer><Payees><Payee addr=\"@PayeeAddr\" name=\"@PayeeName\"  seqNum=\"@PayeeSeqNum\" type=\"@PayeeType\" code=\"@PayeeCode\" > @AMOUNT </Payee></Payees></token:ReqPay>";
        // The caller's txnTs goes into both the Head and the Txn ts, so the two timestamps always
        // agree for a pay request.
        String requestBody = fillHeader(requestTemplate, msgId, txnTs);
        // Maps WalletDetails onto the Txn attributes: walletId to @id, walletType (or ownerId when
        // walletType is null or empty) to @note, ownerId to @txnType, accountNumber to @custRef,
        // bankCode to @purpose and branch to @initiationMode.
        requestBody = fillTxnDetails(requestBody, txnDetails);
        requestBody = fillDeviceInfo(requestBody, deviceInfo, "");
        // Prefix PAYER fills @PAYERAC with the payer's single account element.
        requestBody = appendAccountDetails(requestBody, payerAddr, "PAYER");
        // Replaces @INFO with the verified identity and address block built by appendIdentityInfo.
        requestBody = appendIdentityInfo(requestBody, verifiedInfo);
        // An empty credential list removes @CREDS without adding any Creds element.
        requestBody = appendCredentials(requestBody, creds);
        requestBody = fillPayerDetails(requestBody, payerDetails);
        requestBody = fillPayeeDetails(requestBody, payeeInfo);
        // Runs last, but no other helper reads or writes @AMOUNT, so moving it would give the same
        // request.
        requestBody = appendAmountBlock(requestBody, tokenDetails);
        AppLogger.getInstance().log("ReqPay Request : ", requestBody.toString());
        return requestBody;
    }

    /**
     * A request to get the tsp meta data.
     *
     * @param msgId
     * @param txnDetails
     * @return String - Request for Get Meta API
     */
    public String buildGetMetaRequest(String msgId, WalletDetails txnDetails) {
        // Holds only a header and a Txn element with no device block, so fillTxnDetails is the
        // only fill after the header.
        String requestTemplate = "<token:ReqGetMeta xmlns:token=\"http://elnenor.org/token/schema/\"><Head ver=\"@ver\" ts=\"@ts\" orgId=\"@orgId\" msgId=\"@msgId\" prodType=\"PSO\" /><Txn id=\"@id\" note=\"@note\"  refId=\"@refId\" refUrl=\"@refUrl\" ts=\"@ts\"  type=\"@txnType\" /></token:ReqGetMeta>";
        String requestBody = fillHeader(requestTemplate, msgId, CLUtilities.getInstance().getTimestamp());
        requestBody = fillTxnDetails(requestBody, txnDetails);
        AppLogger.getInstance().log("ReqMeta Request : ", requestBody);
        return requestBody;
    }

    /**
     * Request to create a new device.
     *
     * @param msgId
     * @param deviceInfo
     * @param deviceStrategy
     * @return String - Request for Create Device API
     */
    public String buildCreateDeviceRequest(String msgId, DeviceInfo deviceInfo, DeviceStrategy deviceStrategy) {
        // Device data is followed by a single Strategy with one isRooted Detail.
        String requestTemplate = "<token:ReqCreateDevice xmlns:token=\"http://elnenor.org/token/schema/\"><Head ver=\"@ver\" ts=\"@ts\" orgId=\"@orgId\" msgId=\"@msgId\"/><ReqDetails type=\"@reqType\"><User><DeviceInfo><Tag name=\"DEVICEID\" value=\"@DEVICEID\"/><Tag name=\"GEOCODE\" value=\"@GEOCODE\"/><Tag name=\"LOCATION\" value=\"@LOCATION\" /><Tag name=\"IP\" value=\"@IP\"/><Tag name=\"TYPE\" value=\"@DEVICETYPE\"/><Tag name=\"ID\" value=\"@ID\"/><Tag name=\"OS\" value=\"@OPSYS\"/><Tag name=\"APP\" value=\"@APP\"/><Tag name=\"CAPABILITY\" value=\"@CAPABILITY\"/><Tag name=\"ISP\" value=\"@ISP\"/><Tag name=\"OSVERSION\" value=\"@OSVERSION\"/><Tag name=\"MANUFACTURER\" value=\"@MANUFACTURER\"/><Tag name=\"MODEL\" value=\"@MODEL\"/><Tag name=\"PACKAGENAME\" value=\"@PACKAGENAME\"/><Tag name=\"MVERSION\" value=\"@MVERSION\"/></DeviceInfo><Strategies> <Strategy><Detail name=\"isRooted\" value=\"@isRooted\"/></Strategy></Strategies></User></ReqDetails></token:ReqCreateDevice>";
        String requestBody = fillHeader(requestTemplate, msgId, CLUtilities.getInstance().getTimestamp());
        requestBody = fillDeviceInfo(requestBody, deviceInfo, "");
        // The rooted status comes from the static DeviceStrategy.getRootedStatus() call.
        requestBody = requestBody.replace("@isRooted", DeviceStrategy.getRootedStatus());
        AppLogger.getInstance().log("ReqCreateDevice Request: ", requestBody);
        return requestBody;
    }

    /**
     * A request to get all disputes of the user.
     *
     * @param msgId
     * @param deviceInfo
     * @param userId
     * @param walletAddress
     * @return String - Request for Get All Dispute API
     */
    public String buildGetAllDisputeRequest(String msgId, DeviceInfo deviceInfo, String userId, String walletAddress) {
        String requestTemplate = "<token:ReqGetAllDispute xmlns:token=\"http://elnenor.org/token/schema/\"><Head ver=\"@ver\" ts=\"@ts\" orgId=\"@orgId\" msgId=\"@msgId\"/><ReqDetails type=\"Type1|Type2\"><User><DeviceInfo><Tag name=\"DEVICEID\" value=\"@DEVICEID\"/><Tag name=\"GEOCODE\" value=\"@GEOCODE\"/><Tag name=\"LOCATION\" value=\"@LOCATION\" /><Tag name=\"IP\" value=\"@IP\"/><Tag name=\"TYPE\" value=\"@DEVICETYPE\"/><Tag name=\"ID\" value=\"@ID\"/><Tag name=\"OS\" value=\"@OPSYS\"/><Tag name=\"APP\" value=\"@APP\"/><Tag name=\"CAPABILITY\" value=\"@CAPABILITY\"/><Tag name=\"ISP\" value=\"@ISP\"/><Tag name=\"OSVERSION\" value=\"@OSVERSION\"/><Tag name=\"MANUFACTURER\" value=\"@MANUFACTURER\"/><Tag name=\"MODEL\" value=\"@MODEL\"/><Tag name=\"PACKAGENAME\" value=\"@PACKAGENAME\"/><Tag name=\"MVERSION\" value=\"@MVERSION\"/></DeviceInfo><Details><Detail name=\"userId\" value=\"@userId\"/><Detail name=\"walletAddress\" value=\"@walletAddress\"/></Details></User></ReqDetails></token:ReqGetAllDispute>";
        String requestBody = fillHeader(requestTemplate, msgId, CLUtilities.getInstance().getTimestamp());
        requestBody = fillDeviceInfo(requestBody, deviceInfo, "");
        // These values are put in directly. Because escapeXml passes null through and
        // String.replace rejects a null replacement, a null userId or walletAddress throws
        // NullPointerException.
        requestBody = requestBody.replace("@userId", escapeXml(userId));
        requestBody = requestBody.replace("@walletAddress", escapeXml(walletAddress));
        AppLogger.getInstance().log("ReqGetAllDispute Request : ", requestBody);
        return requestBody;
    }

    /**
     * A request to get all transactions of an address.
     *
     * @param msgId
     * @param deviceInfo
     * @param addr
     * @param walletAddr
     * @return String - Request for Get All Transactions API
     */
    public String buildGetAllTxnRequest(String msgId, DeviceInfo deviceInfo, String addr, String walletAddr) {
        String requestTemplate = "<token:ReqGetAllTxn xmlns:token=\"http://elnenor.org/token/schema/\"><Head ver=\"@ver\" ts=\"@ts\" orgId=\"@orgId\" msgId=\"@msgId\"/><ReqDetails type=\"@reqType\"><User><DeviceInfo><Tag name=\"DEVICEID\" value=\"@DEVICEID\"/><Tag name=\"GEOCODE\" value=\"@GEOCODE\"/><Tag name=\"LOCATION\" value=\"@LOCATION\" /><Tag name=\"IP\" value=\"@IP\"/><Tag name=\"TYPE\" value=\"@DEVICETYPE\"/><Tag name=\"ID\" value=\"@ID\"/><Tag name=\"OS\" value=\"@OPSYS\"/><Tag name=\"APP\" value=\"@APP\"/><Tag name=\"CAPABILITY\" value=\"@CAPABILITY\"/><Tag name=\"ISP\" value=\"@ISP\"/><Tag name=\"OSVERSION\" value=\"@OSVERSION\"/><Tag name=\"MANUFACTURER\" value=\"@MANUFACTURER\"/><Tag name=\"MODEL\" value=\"@MODEL\"/><Tag name=\"PACKAGENAME\" value=\"@PACKAGENAME\"/><Tag name=\"MVERSION\" value=\"@MVERSION\"/></DeviceInfo><Details><Detail name=\"addr\" value=\"@addr\"/><Detail name=\"walletAddress\" value=\"@walletAddr\"/></Details></User></ReqDetails></token:ReqGetAllTxn>";
        String requestBody = fillHeader(requestTemplate, msgId, CLUtilities.getInstance().getTimestamp());
        requestBody = fillDeviceInfo(requestBody, deviceInfo, "");
        // @addr and @walletAddr do not overlap, since the second begins with @w, so these two
        // replacements can run in either order.
        requestBody = requestBody.replace("@addr", escapeXml(addr));
        requestBody = requestBody.replace("@walletAddr", escapeXml(walletAddr));
        AppLogger.getInstance().log("ReqGetAllTxn Request : ", requestBody);
        return requestBody;
    }

    /**
     * A request to update the default account.
     *
     * @param msgId
     * @param deviceInfo
     * @param userId
     * @param accountId
     * @return String - Request for Update Default API
     */
    public String buildUpdateDefaultRequest(String msgId, DeviceInfo deviceInfo, String userId, String accountId) {
        String requestTemplate = "<token:ReqUpdateDefault xmlns:token=\"http://elnenor.org/token/schema/\"><Head ver=\"@ver\" ts=\"@ts\" orgId=\"@orgId\" msgId=\"@msgId\"/><ReqDetails type=\"@reqType\"><User><DeviceInfo><Tag name=\"DEVICEID\" value=\"@DEVICEID\"/><Tag name=\"GEOCODE\" value=\"@GEOCODE\"/><Tag name=\"LOCATION\" value=\"@LOCATION\" /><Tag name=\"IP\" value=\"@IP\"/><Tag name=\"TYPE\" value=\"@DEVICETYPE\"/><Tag name=\"ID\" value=\"@ID\"/><Tag name=\"OS\" value=\"@OPSYS\"/><Tag name=\"APP\" value=\"@APP\"/><Tag name=\"CAPABILITY\" value=\"@CAPABILITY\"/><Tag name=\"ISP\" value=\"@ISP\"/><Tag name=\"OSVERSION\" value=\"@OSVERSION\"/><Tag name=\"MANUFACTURER\" value=\"@MANUFACTURER\"/><Tag name=\"MODEL\" value=\"@MODEL\"/><Tag name=\"PACKAGENAME\" value=\"@PACKAGENAME\"/><Tag name=\"MVERSION\" value=\"@MVERSION\"/></DeviceInfo><Details><Detail name=\"userId\" value=\"@userId\"/><Detail name=\"accountId\" value=\"@accountId\"/></Details></User></ReqDetails></token:ReqUpdateDefault>";
        String requestBody = fillHeader(requestTemplate, msgId, CLUtilities.getInstance().getTimestamp());
        requestBody = fillDeviceInfo(requestBody, deviceInfo, "");
        // userId and accountId are both required; a null either way makes replace throw
        // NullPointerException.
        requestBody = requestBody.replace("@userId", escapeXml(userId));
        requestBody = requestBody.replace("@accountId", escapeXml(accountId));
        AppLogger.getInstance().log("ReqUpdateDefault Request: ", requestBody);
        return requestBody;
    }

    /**
     * A request for fetching the list of accounts linked to the given mobile number.
     *
     * @param msgId
     * @param deviceInfo
     * @param mobile
     * @return String - Request for Get Account List API
     */
    public String buildGetLinkedAccountsRequest(String msgId, DeviceInfo deviceInfo, String mobile) {
        String requestTemplate = "<token:ReqGetLinkedAccounts xmlns:token=\"http://elnenor.org/token/schema/\"><Head ver=\"@ver\" ts=\"@ts\" orgId=\"@orgId\" msgId=\"@msgId\"/><ReqDetails type=\"@reqType\"><User><DeviceInfo><Tag name=\"DEVICEID\" value=\"@DEVICEID\"/><Tag name=\"GEOCODE\" value=\"@GEOCODE\"/><Tag name=\"LOCATION\" value=\"@LOCATION\" /><Tag name=\"IP\" value=\"@IP\"/><Tag name=\"TYPE\" value=\"@DEVICETYPE\"/><Tag name=\"ID\" value=\"@ID\"/><Tag name=\"OS\" value=\"@OPSYS\"/><Tag name=\"APP\" value=\"@APP\"/><Tag name=\"CAPABILITY\" value=\"@CAPABILITY\"/><Tag name=\"ISP\" value=\"@ISP\"/><Tag name=\"OSVERSION\" value=\"@OSVERSION\"/><Tag name=\"MANUFACTURER\" value=\"@MANUFACTURER\"/><Tag name=\"MODEL\" value=\"@MODEL\"/><Tag name=\"PACKAGENAME\" value=\"@PACKAGENAME\"/><Tag name=\"MVERSION\" value=\"@MVERSION\"/></DeviceInfo><Details><Detail name=\"mobile\" value=\"@mobile\"/></Details></User></ReqDetails></token:ReqGetLinkedAccounts>";
        String requestBody = fillHeader(requestTemplate, msgId, CLUtilities.getInstance().getTimestamp());
        requestBody = fillDeviceInfo(requestBody, deviceInfo, "");
        // One mobile Detail is the only user data in this request.
        requestBody = requestBody.replace("@mobile", escapeXml(mobile));
        AppLogger.getInstance().log("ReqGetAccountList Request", requestBody);
        return requestBody;
    }

    /**
     * Builds the bank list request from the current timestamp, the unprefixed device tags and a
     * single userId Detail, which must be non-null.
     */
    public String buildGetBankListRequest(String msgId, DeviceInfo deviceInfo, String userId) {
        String requestTemplate = "<token:ReqGetBankList xmlns:token=\"http://elnenor.org/token/schema/\"><Head ver=\"@ver\" ts=\"@ts\" orgId=\"@orgId\" msgId=\"@msgId\"/><ReqDetails type=\"@reqType\"><User><DeviceInfo><Tag name=\"DEVICEID\" value=\"@DEVICEID\"/><Tag name=\"GEOCODE\" value=\"@GEOCODE\"/><Tag name=\"LOCATION\" value=\"@LOCATION\" /><Tag name=\"IP\" value=\"@IP\"/><Tag name=\"TYPE\" value=\"@DEVICETYPE\"/><Tag name=\"ID\" value=\"@ID\"/><Tag name=\"OS\" value=\"@OPSYS\"/><Tag name=\"APP\" value=\"@APP\"/><Tag name=\"CAPABILITY\" value=\"@CAPABILITY\"/><Tag name=\"ISP\" value=\"@ISP\"/><Tag name=\"OSVERSION\" value=\"@OSVERSION\"/><Tag name=\"MANUFACTURER\" value=\"@MANUFACTURER\"/><Tag name=\"MODEL\" value=\"@MODEL\"/><Tag name=\"PACKAGENAME\" value=\"@PACKAGENAME\"/><Tag name=\"MVERSION\" value=\"@MVERSION\"/></DeviceInfo> <Details> <Detail name=\"userId\" value=\"@userId\"/> </Details></User></ReqDetails></token:ReqGetBankList>";
        String requestBody = fillHeader(requestTemplate, msgId, CLUtilities.getInstance().getTimestamp());
        requestBody = fillDeviceInfo(requestBody, deviceInfo, "");
        requestBody = requestBody.replace("@userId", escapeXml(userId));
        AppLogger.getInstance().log("ReqGetBankList Request: ", requestBody);
        return requestBody;
    }

    /**
     * A request with the user's debit card details for linking an account.
     *
     * @param msgId
     * @param deviceInfo
     * @param codeSet
     * @param data
     * @return String - Request for Link Account API
     */
    public String buildLinkAccountRequest(String msgId, DeviceInfo deviceInfo, CodeSet codeSet, String data) {
        // The debit card details go as escaped element text in a Datacode inside a BANK DETAILS
        // credential, not as an attribute.
        String requestTemplate = "<token:ReqLinkAccount xmlns:token=\"http://elnenor.org/token/schema/\"><Head ver=\"@ver\" ts=\"@ts\" orgId=\"@orgId\" msgId=\"@msgId\"/><ReqDetails type=\"@reqType\"><User><DeviceInfo><Tag name=\"DEVICEID\" value=\"@DEVICEID\"/><Tag name=\"GEOCODE\" value=\"@GEOCODE\"/><Tag name=\"LOCATION\" value=\"@LOCATION\" /><Tag name=\"IP\" value=\"@IP\"/><Tag name=\"TYPE\" value=\"@DEVICETYPE\"/><Tag name=\"ID\" value=\"@ID\"/><Tag name=\"OS\" value=\"@OPSYS\"/><Tag name=\"APP\" value=\"@APP\"/><Tag name=\"CAPABILITY\" value=\"@CAPABILITY\"/><Tag name=\"ISP\" value=\"@ISP\"/><Tag name=\"OSVERSION\" value=\"@OSVERSION\"/><Tag name=\"MANUFACTURER\" value=\"@MANUFACTURER\"/><Tag name=\"MODEL\" value=\"@MODEL\"/><Tag name=\"PACKAGENAME\" value=\"@PACKAGENAME\"/><Tag name=\"MVERSION\" value=\"@MVERSION\"/></DeviceInfo><Details><Detail name=\"userId\" value=\"@userId\"/><Detail name=\"walletAddress\" value=\"@walletAddress\"/><Detail name=\"vpa\" value=\"@vpa\"/><Detail name=\"accountId\" value=\"@accountId\"/><Detail name=\"mobile\" value=\"@mobile\"/></Details><Creds><Cred type=\"BANK\" subType=\"DETAILS\"><Datacode>@debitCardDetails</Datacode></Cred></Creds></User></ReqDetails></token:ReqLinkAccount>";
        String requestBody = fillHeader(requestTemplate, msgId, CLUtilities.getInstance().getTimestamp());
        requestBody = fillDeviceInfo(requestBody, deviceInfo, "");
        // Maps the CodeSet onto the user Details: value to @userId, label to @vpa, description to
        // @walletAddress, shortName to @accountId and category to @mobile.
        requestBody = fillAccountDetails(requestBody, codeSet);
        requestBody = requestBody.replace("@debitCardDetails", escapeXml(data));
        // The log leaves the debit card details out.
        AppLogger.getInstance().log("ReqLinkAccount Request: ", requestBody.replace("<Datacode>" + escapeXml(data) + "</Datacode>", "<Datacode/>"));
        return requestBody;
    }

    /**
     * A request to get the user's bank accounts.
     *
     * @param msgId
     * @param deviceInfo
     * @param mobile
     * @param accountRequest
     * @return String - Request for Get Bank Accounts API
     */
    public String buildGetBankAccountsRequest(String msgId, DeviceInfo deviceInfo, String mobile, AccountRequest accountRequest) {
        // This template fixes ver to 2.0 instead of using @ver. It writes the OS tag as @OS rather
        // than @OPSYS, which fillDeviceInfo's quoted @OS replacement fills.
        String requestTemplate = "<token:ReqGetBankAccounts xmlns:token=\"http://elnenor.org/token/schema/\"><Head ver=\"2.0\" ts=\"@ts\" orgId=\"@orgId\" msgId=\"@msgId\"/><ReqDetails type=\"Type1|Type2\"><User><DeviceInfo><Tag name=\"DEVICEID\" value=\"@DEVICEID\"/><Tag name=\"GEOCODE\" value=\"@GEOCODE\"/><Tag name=\"LOCATION\" value=\"@LOCATION\" /><Tag name=\"IP\" value=\"@IP\"/><Tag name=\"TYPE\" value=\"@DEVICETYPE\"/><Tag name=\"ID\" value=\"@ID\"/><Tag name=\"OS\" value=\"@OS\"/><Tag name=\"APP\" value=\"@APP\"/><Tag name=\"CAPABILITY\" value=\"@CAPABILITY\"/><Tag name=\"ISP\" value=\"@ISP\"/><Tag name=\"OSVERSION\" value=\"@OSVERSION\"/><Tag name=\"MANUFACTURER\" value=\"@MANUFACTURER\"/><Tag name=\"MODEL\" value=\"@MODEL\"/><Tag name=\"PACKAGENAME\" value=\"@PACKAGENAME\"/><Tag name=\"MVERSION\" value=\"@MVERSION\"/></DeviceInfo><Details><Detail name=\"mobile\" value=\"@mobile\"/><Detail name=\"linkedToVpa\" value=\"@linkedToVpa\"/><Detail name=\"bankId\" value=\"@bankid\"/></Details></User></ReqDetails></token:ReqGetBankAccounts>";
        String requestBody = fillHeader(requestTemplate, msgId, CLUtilities.getInstance().getTimestamp());
        requestBody = fillDeviceInfo(requestBody, deviceInfo, "");
        // Fills mobile, linkedToVpa and the lowercase @bankid placeholder.
        requestBody = fillBankAccountFields(requestBody, mobile, accountRequest);
        AppLogger.getInstance().log("ReqGetBankAccounts Request: ", requestBody);
        return requestBody;
    }

    /**
     * A request to register the user.
     *
     * @param msgId
     * @param deviceInfo
     * @param walletCreateRequest
     * @return String - Request for User Registration API
     */
    public String buildUserRegRequest(String msgId, DeviceInfo deviceInfo, WalletCreateRequest walletCreateRequest) {
        // Device tags sit in a Device element here rather than DeviceInfo, but they use the same
        // unprefixed placeholders.
        String requestTemplate = "<token:ReqUserReg xmlns:token=\"http://elnenor.org/token/schema/\"><Head ver=\"@ver\" ts=\"@ts\" orgId=\"@orgId\" msgId=\"@msgId\"/><ReqDetails type=\"@reqType\"><User><Device><Tag name=\"DEVICEID\" value=\"@DEVICEID\"/><Tag name=\"GEOCODE\" value=\"@GEOCODE\"/><Tag name=\"LOCATION\" value=\"@LOCATION\" /><Tag name=\"IP\" value=\"@IP\"/><Tag name=\"TYPE\" value=\"@DEVICETYPE\"/><Tag name=\"ID\" value=\"@ID\"/><Tag name=\"OS\" value=\"@OPSYS\"/><Tag name=\"APP\" value=\"@APP\"/><Tag name=\"CAPABILITY\" value=\"@CAPABILITY\"/><Tag name=\"ISP\" value=\"@ISP\"/><Tag name=\"OSVERSION\" value=\"@OSVERSION\"/><Tag name=\"MANUFACTURER\" value=\"@MANUFACTURER\"/><Tag name=\"MODEL\" value=\"@MODEL\"/><Tag name=\"PACKAGENAME\" value=\"@PACKAGENAME\"/><Tag name=\"MVERSION\" value=\"@MVERSION\"/></Device><Details><Detail name=\"name\" value=\"@name\"/><Detail name=\"mobile\" value=\"@mobile\"/><Detail name=\"type\" value=\"@walletType\"/><Detail name=\"addr\" value=\"@addr\"/></Details></User></ReqDetails></token:ReqUserReg>";
        String requestBody = fillHeader(requestTemplate, msgId, CLUtilities.getInstance().getTimestamp());
        requestBody = fillDeviceInfo(requestBody, deviceInfo, "");
        // Fills only the non-null registration fields; a null name, for instance, leaves the text
        // @name in the request.
        requestBody = fillUserRegDetails(requestBody, walletCreateRequest);
        AppLogger.getInstance().log("ReqUserReg Request", requestBody);
        return requestBody;
    }

    /**
     * A Request built to get the virtual address details based on the mobile
     * number or virtual payment address passed.
     *
     * @param msgId
     * @param deviceInfo
     * @param userId
     * @param payeeMobile
     * @param payeeVpa
     * @param walletAddr
     * @return string Request for the get virtual payment address.
     */
    public String buildValAddRequest(String msgId, DeviceInfo deviceInfo, String userId, String payeeMobile, String payeeVpa, String walletAddr) {
        String template = "<token:ReqValAdd xmlns:token=\"http://elnenor.org/token/schema/\"><Head ver=\"@ver\" ts=\"@ts\" orgId=\"@orgId\" msgId=\"@msgId\"/><ReqDetails type=\"@reqType\"><User><DeviceInfo><Tag name=\"DEVICEID\" value=\"@DEVICEID\"/><Tag name=\"GEOCODE\" value=\"@GEOCODE\"/><Tag name=\"LOCATION\" value=\"@LOCATION\" /><Tag name=\"IP\" value=\"@IP\"/><Tag name=\"TYPE\" value=\"@DEVICETYPE\"/><Tag name=\"ID\" value=\"@ID\"/><Tag name=\"OS\" value=\"@OPSYS\"/><Tag name=\"APP\" value=\"@APP\"/><Tag name=\"CAPABILITY\" value=\"@CAPABILITY\"/><Tag name=\"ISP\" value=\"@ISP\"/><Tag name=\"OSVERSION\" value=\"@OSVERSION\"/><Tag name=\"MANUFACTURER\" value=\"@MANUFACTURER\"/><Tag name=\"MODEL\" value=\"@MODEL\"/><Tag name=\"PACKAGENAME\" value=\"@PACKAGENAME\"/><Tag name=\"MVERSION\" value=\"@MVERSION\"/></DeviceInfo><Details><Detail name=\"userId\" value=\"@userId\"/><Detail name=\"payeeNumber\" value=\"@payeeNumber\"/><Detail name=\"payeeVpa\" value=\"@payeeVpa\"/><Detail name=\"walletAddress\" value=\"@walletAddr\"/></Details></User></ReqDetails></token:ReqValAdd>";
        String requestBody = fillHeader(template, msgId, CLUtilities.getInstance().getTimestamp());
        requestBody = fillDeviceInfo(requestBody, deviceInfo, "");
        requestBody = requestBody.replace("@userId", escapeXml(userId));
        // payeeMobile fills the payeeNumber Detail. All four values here must be non-null.
        requestBody = requestBody.replace("@payeeNumber", escapeXml(payeeMobile));
        requestBody = requestBody.replace("@payeeVpa", escapeXml(payeeVpa));
        requestBody = requestBody.replace("@walletAddr", escapeXml(walletAddr));
        AppLogger.getInstance().log("ReqValAdd Request : ", requestBody);
        return requestBody;
    }

    /**
     * A request to delink a linked account.
     *
     * @param msgId
     * @param deviceInfo
     * @param accountInfo
     * @return String - Request for Delink API
     */
    public String buildDeLinkAccountRequest(String msgId, DeviceInfo deviceInfo, DeLinkAccountRequest accountInfo) {
        // The version is the fixed literal 1.0|2.0 with no @ver, so fillHeader leaves it as
        // written.
        String template = "<token:ReqDeLinkAccount xmlns:token=\"http://elnenor.org/token/schema/\"><Head ver=\"1.0|2.0\" ts=\"@ts\" orgId=\"@orgId\" msgId=\"@msgId\"/><ReqDetails type=\"Type1|Type2\"><User><DeviceInfo><Tag name=\"DEVICEID\" value=\"@DEVICEID\"/><Tag name=\"GEOCODE\" value=\"@GEOCODE\"/><Tag name=\"LOCATION\" value=\"@LOCATION\" /><Tag name=\"IP\" value=\"@IP\"/><Tag name=\"TYPE\" value=\"@DEVICETYPE\"/><Tag name=\"ID\" value=\"@ID\"/><Tag name=\"OS\" value=\"@OPSYS\"/><Tag name=\"APP\" value=\"@APP\"/><Tag name=\"CAPABILITY\" value=\"@CAPABILITY\"/><Tag name=\"ISP\" value=\"@ISP\"/><Tag name=\"OSVERSION\" value=\"@OSVERSION\"/><Tag name=\"MANUFACTURER\" value=\"@MANUFACTURER\"/><Tag name=\"MODEL\" value=\"@MODEL\"/><Tag name=\"PACKAGENAME\" value=\"@PACKAGENAME\"/><Tag name=\"MVERSION\" value=\"@MVERSION\"/></DeviceInfo><Details><Detail name=\"userId\" value=\"@userId\"/><Detail name=\"accountLinkId\" value=\"@accountLinkId\"/><Detail name=\"walletAddress\" value=\"@walletAddress\"/></Details></User></ReqDetails></token:ReqDeLinkAccount>";
        String requestBody = fillHeader(template, msgId, CLUtilities.getInstance().getTimestamp());
        requestBody = fillDeviceInfo(requestBody, deviceInfo, "");
        // Fills userId, accountLinkId and walletAddress from the delink request object.
        requestBody = fillLinkedAccountDetails(requestBody, accountInfo);
        AppLogger.getInstance().log("ReqDeLinkAccount Request : ", requestBody);
        return requestBody;
    }

    /**
     * A request to verify a token.
     *
     * @param msgId
     * @param deviceInfo
     * @param tokenValue
     * @return String - Request for Verify Token API
     */
    public String buildVerifyTokenRequest(String msgId, DeviceInfo deviceInfo, SingleValue tokenValue) {
        String requestTemplate = "<token:ReqVerifyToken xmlns:token=\"http://elnenor.org/token/schema/\"><Head ver=\"@ver\" ts=\"@ts\" orgId=\"@orgId\" msgId=\"@msgId\"/><ReqDetails type=\"Type1|Type2\"><User><DeviceInfo><Tag name=\"DEVICEID\" value=\"@DEVICEID\"/><Tag name=\"GEOCODE\" value=\"@GEOCODE\"/><Tag name=\"LOCATION\" value=\"@LOCATION\" /><Tag name=\"IP\" value=\"@IP\"/><Tag name=\"TYPE\" value=\"@DEVICETYPE\"/><Tag name=\"ID\" value=\"@ID\"/><Tag name=\"OS\" value=\"@OPSYS\"/><Tag name=\"APP\" value=\"@APP\"/><Tag name=\"CAPABILITY\" value=\"@CAPABILITY\"/><Tag name=\"ISP\" value=\"@ISP\"/><Tag name=\"OSVERSION\" value=\"@OSVERSION\"/><Tag name=\"MANUFACTURER\" value=\"@MANUFACTURER\"/><Tag name=\"MODEL\" value=\"@MODEL\"/><Tag name=\"PACKAGENAME\" value=\"@PACKAGENAME\"/><Tag name=\"MVERSION\" value=\"@MVERSION\"/></DeviceInfo><Details><Detail name=\"tokenId\" value=\"@tokenId\"/></Details></User></ReqDetails></token:ReqVerifyToken>";
        String requestBody = fillHeader(requestTemplate, msgId, CLUtilities.getInstance().getTimestamp());
        requestBody = fillDeviceInfo(requestBody, deviceInfo, "");
        // A null token value leaves @tokenId in the request rather than throwing.
        requestBody = fillTokenId(requestBody, tokenValue);
        AppLogger.getInstance().log("ReqVerifyToken Request : ", requestBody);
        return requestBody;
    }

    /**
     * A request to get a transaction.
     *
     * @param msgId
     * @param deviceInfo
     * @param addr
     * @param walletAddr
     * @param txnId
     * @return String - Request for Get Transaction API
     */
    public String buildGetTxnRequest(String msgId, DeviceInfo deviceInfo, String addr, String walletAddr, String txnId) {
        // Uses a fixed version literal like the delink request. The Details hold address, wallet
        // address and transaction id.
        String requestTemplate = "<token:ReqGetTxn xmlns:token=\"http://elnenor.org/token/schema/\"><Head ver=\"1.0|2.0\" ts=\"@ts\" orgId=\"@orgId\" msgId=\"@msgId\"/><ReqDetails type=\"Type1|Type2\"><User><DeviceInfo><Tag name=\"DEVICEID\" value=\"@DEVICEID\"/><Tag name=\"GEOCODE\" value=\"@GEOCODE\"/><Tag name=\"LOCATION\" value=\"@LOCATION\" /><Tag name=\"IP\" value=\"@IP\"/><Tag name=\"TYPE\" value=\"@DEVICETYPE\"/><Tag name=\"ID\" value=\"@ID\"/><Tag name=\"OS\" value=\"@OPSYS\"/><Tag name=\"APP\" value=\"@APP\"/><Tag name=\"CAPABILITY\" value=\"@CAPABILITY\"/><Tag name=\"ISP\" value=\"@ISP\"/><Tag name=\"OSVERSION\" value=\"@OSVERSION\"/><Tag name=\"MANUFACTURER\" value=\"@MANUFACTURER\"/><Tag name=\"MODEL\" value=\"@MODEL\"/><Tag name=\"PACKAGENAME\" value=\"@PACKAGENAME\"/><Tag name=\"MVERSION\" value=\"@MVERSION\"/></DeviceInfo> <Details><Detail name=\"addr\" value=\"@addr\"/><Detail name=\"walletAddress\" value=\"@walletAddr\"/><Detail name=\"TxnId\" value=\"@txnId\"/></Details></User></ReqDetails></token:ReqGetTxn>";
        String requestBody = fillHeader(requestTemplate, msgId, CLUtilities.getInstance().getTimestamp());
        requestBody = fillDeviceInfo(requestBody, deviceInfo, "");
        requestBody = requestBody.replace("@addr", escapeXml(addr));
        requestBody = requestBody.replace("@walletAddr", escapeXml(walletAddr));
        requestBody = requestBody.replace("@txnId", escapeXml(txnId));
        // The transaction id is logged on its own before the full request.
        AppLogger.getInstance().log("ReqGetTxn Transaction ID : ", txnId);
        AppLogger.getInstance().log("ReqGetTxn Request", requestBody);
        return requestBody;
    }

    /**
     * Builds the dispute request from DisputeDetails. userId is always sent as Not_Required. Every
     * other Detail comes from the request object, so each of its six fields must be non-null or
     * replace throws NullPointerException.
     */
    public String buildRaiseDisputeRequest(String msgId, DeviceInfo deviceInfo, DisputeDetails request) {
        String disputeRequest = "<token:ReqRaiseDispute xmlns:token=\"http://elnenor.org/token/schema/\"><Head ver=\"@ver\" ts=\"@ts\" orgId=\"@orgId\" msgId=\"@msgId\"/><ReqDetails type=\"Type1|Type2\"><User><DeviceInfo><Tag name=\"DEVICEID\" value=\"@DEVICEID\"/><Tag name=\"GEOCODE\" value=\"@GEOCODE\"/><Tag name=\"LOCATION\" value=\"@LOCATION\" /><Tag name=\"IP\" value=\"@IP\"/><Tag name=\"TYPE\" value=\"@DEVICETYPE\"/><Tag name=\"ID\" value=\"@ID\"/><Tag name=\"OS\" value=\"@OPSYS\"/><Tag name=\"APP\" value=\"@APP\"/><Tag name=\"CAPABILITY\" value=\"@CAPABILITY\"/><Tag name=\"ISP\" value=\"@ISP\"/><Tag name=\"OSVERSION\" value=\"@OSVERSION\"/><Tag name=\"MANUFACTURER\" value=\"@MANUFACTURER\"/><Tag name=\"MODEL\" value=\"@MODEL\"/><Tag name=\"PACKAGENAME\" value=\"@PACKAGENAME\"/><Tag name=\"MVERSION\" value=\"@MVERSION\"/></DeviceInfo><Details><Detail name=\"userId\" value=\"@userId\"/><Detail name=\"txnId\" value=\"@txnId\"/><Detail name=\"disputeOf\" value=\"@disputeOf\"/><Detail name=\"disputeTitle\" value=\"@disputeTitle\"/><Detail name=\"remarks\" value=\"@remarks\"/><Detail name=\"mobile\" value=\"@mobile\"/><Detail name=\"email\" value=\"@email\"/></Details></User></ReqDetails></token:ReqRaiseDispute>";
        String requestBody = fillHeader(disputeRequest, msgId, CLUtilities.getInstance().getTimestamp());
        requestBody = fillDeviceInfo(requestBody, deviceInfo, "");
        requestBody = requestBody.replace("@userId", "Not_Required");
        requestBody = requestBody.replace("@txnId", escapeXml(request.getTxnId()));
        requestBody = requestBody.replace("@disputeOf", escapeXml(request.getDisputeOf()));
        requestBody = requestBody.replace("@disputeTitle", escapeXml(request.getDisputeTitle()));
        requestBody = requestBody.replace("@remarks", escapeXml(request.getRemarks()));
        requestBody = requestBody.replace("@mobile", escapeXml(request.getMobile()));
        requestBody = requestBody.replace("@email", escapeXml(request.getEmail()));
        AppLogger.getInstance().log("ReqRaiseDispute Request : ", requestBody);
        return requestBody;
    }

    /**
     * A request for the user KYC.
     *
     * @param msgId
     * @param deviceInfo
     * @param kycDetails
     * @param accNumber
     * @return String - Request for KYC API
     */
    public String buildUserKycRequest(String msgId, DeviceInfo deviceInfo, KycDetails kycDetails, String accNumber) {
        // The header adds prodType PSO next to a fixed version literal. The account number goes as
        // Datacode text inside an AADHAAR NUMBER credential.
        String kycRequest = "<token:ReqUserKyc xmlns:token=\"http://elnenor.org/token/schema/\"><Head ver=\"1.0|2.0\" ts=\"@ts\" orgId=\"@orgId\" msgId=\"@msgId\" prodType=\"PSO\"/><ReqDetails type=\"Type1|Type2\"><User><DeviceInfo><Tag name=\"DEVICEID\" value=\"@DEVICEID\"/><Tag name=\"GEOCODE\" value=\"@GEOCODE\"/><Tag name=\"LOCATION\" value=\"@LOCATION\" /><Tag name=\"IP\" value=\"@IP\"/><Tag name=\"TYPE\" value=\"@DEVICETYPE\"/><Tag name=\"ID\" value=\"@ID\"/><Tag name=\"OS\" value=\"@OPSYS\"/><Tag name=\"APP\" value=\"@APP\"/><Tag name=\"CAPABILITY\" value=\"@CAPABILITY\"/><Tag name=\"ISP\" value=\"@ISP\"/><Tag name=\"OSVERSION\" value=\"@OSVERSION\"/><Tag name=\"MANUFACTURER\" value=\"@MANUFACTURER\"/><Tag name=\"MODEL\" value=\"@MODEL\"/><Tag name=\"PACKAGENAME\" value=\"@PACKAGENAME\"/><Tag name=\"MVERSION\" value=\"@MVERSION\"/></DeviceInfo><Details><Detail name=\"userId\" value=\"@userId\"/> <Detail name=\"country\" value=\"@country\"/><Detail name=\"kycType\" value=\"@kycType\"/><Detail name=\"aadhaarConsent\" value=\"@aadhaarConsent\"/></Details><Creds><Cred type=\"AADHAAR\" subType=\"NUMBER\"> <Datacode>@aadhaarNumber</Datacode></Cred></Creds></User></ReqDetails></token:ReqUserKyc>";
        String userKycRequest = fillHeader(kycRequest, msgId, CLUtilities.getInstance().getTimestamp());
        userKycRequest = fillDeviceInfo(userKycRequest, deviceInfo, "");
        userKycRequest = appendKycDetails(userKycRequest, kycDetails);
        userKycRequest = fillAadhaarNumber(userKycRequest, accNumber);
        AppLogger.getInstance().log("ReqUserKyc Request : ", userKycRequest);
        return userKycRequest;
    }

    /**
     * A request to validate an address together with the transaction details.
     *
     * @param msgId
     * @param deviceInfo
     * @param txnDetails
     * @param verifiedInfo
     * @param payerDetails
     * @param payeeInfo
     * @param txnTimestamp
     * @return String - Request for Validate Address API
     */
    public String buildValAddTxnRequest(String msgId, DeviceInfo deviceInfo, WalletDetails txnDetails, VerifiedParty verifiedInfo, PayerDetails payerDetails, PayeeInfo payeeInfo, String txnTimestamp) {
        // The Payer type is fixed to PERSON, and the Payee is a self-closing element with only
        // seqNum and addr. @INFO takes the identity block.
        String warpRegTemplate = "<token:ReqValAdd xmlns:token=\"http://elnenor.org/token/schema/\"><Head ver=\"@ver\" ts=\"@ts\" orgId=\"@orgId\" msgId=\"@msgId\" prodType=\"PSO\"/><Txn id=\"@id\" note=\"@note\"  refId=\"@refId\" refUrl=\"@refUrl\" ts=\"@ts\"  type=\"@txnType\"/><Payer addr=\"@PayerAddr\" name=\"@PayerName\" seqNum=\"@PayerSeqNum\" type=\"PERSON\"><Device><Tag name=\"MOBILE\" value=\"@MOBILE\"/><Tag name=\"LOCATION\" value=\"@LOCATION\"/><Tag name=\"IP\" value=\"@IP\"/><Tag name=\"TYPE\" value=\"@DEVICETYPE\"/><Tag name=\"ID\" value=\"@ID\"/><Tag name=\"OS\" value=\"@OPSYS\"/><Tag name=\"APP\" value=\"@APP\"/><Tag name=\"GEOCODE\" value=\"@GEOCODE\"/><Tag name=\"CAPABILITY\" value=\"@CAPABILITY\" /></Device>@INFO</Payer><Payee seqNum=\"@PayeeSeqNum\" addr=\"@PayeeAddr\"/></token:ReqValAdd>";
        // The caller's txnTimestamp fills both the Head and the Txn ts, as in the pay builders.
        warpRegTemplate = fillHeader(warpRegTemplate, msgId, txnTimestamp);
        warpRegTemplate = fillTxnDetails(warpRegTemplate, txnDetails);
        warpRegTemplate = fillDeviceInfo(warpRegTemplate, deviceInfo, "");
        warpRegTemplate = appendIdentityInfo(warpRegTemplate, verifiedInfo);
        warpRegTemplate = fillPayerDetails(warpRegTemplate, payerDetails);
        // seqNum and addr are required because fillPayeeDetails writes them without a null check.
        // Name, type and code have no placeholders in this template, so those replacements change
        // nothing.
        warpRegTemplate = fillPayeeDetails(warpRegTemplate, payeeInfo);
        AppLogger.getInstance().log("New ReqValAdd new Request : ", warpRegTemplate);
        return warpRegTemplate;
    }

    /**
     * Request for the list of account providers (TSPs).
     *
     * @param msgId
     * @return String - Request for List Account Provider API
     */
    public String buildListAccPvdRequest(String msgId) {
        // The Txn element reuses @msgId and @ts, so fillHeader alone completes the request: the
        // Txn id equals the message id and its ts equals the header timestamp.
        String requestTemplate = "<token:ReqListAccPvd xmlns:token=\"http://elnenor.org/token/schema/\"><Head ver=\"@ver\" ts=\"@ts\" orgId=\"@orgId\" msgId=\"@msgId\"/><Txn id=\"@msgId\" note=\"ListAccPvd\" ts=\"@ts\" type=\"ListAccPvd\"/></token:ReqListAccPvd>";
        String requestBody = fillHeader(requestTemplate, msgId, CLUtilities.getInstance().getTimestamp());
        AppLogger.getInstance().log("ReqListAccPvd Request : ", requestBody);
        return requestBody;
    }

    /**
     * Request for the wallet accounts held for a mobile number.
     *
     * @param msgId
     * @param deviceInfo
     * @param mobile
     * @param payerDetails
     * @param fetchType  "FETCH" or "CREATE"
     * @return String - Request for List Account API
     */
    public String buildListAccountRequest(String msgId, DeviceInfo deviceInfo, String mobile, PayerDetails payerDetails, String fetchType) {
        // @mobile appears twice, once in the Details and once in the device MOBILE tag, and one
        // replace fills both.
        String requestTemplate = "<token:ReqListAccount xmlns:token=\"http://elnenor.org/token/schema/\"><Head ver=\"@ver\" ts=\"@ts\" orgId=\"@orgId\" msgId=\"@msgId\"/><Txn id=\"@msgId\" note=\"ListAccount\" ts=\"@ts\" type=\"ListAccount\"/><Details><Detail name=\"mobile\" value=\"@mobile\"/><Detail name=\"fetchType\" value=\"@fetchType\"/></Details><Payer addr=\"@PayerAddr\" name=\"@PayerName\" seqNum=\"@PayerSeqNum\" type=\"@PayerType\" code=\"@PayerCode\" kycType=\"@KYCType\"><Device><Tag name=\"MOBILE\" value=\"@mobile\"/><Tag name=\"DEVICEID\" value=\"@DEVICEID\"/><Tag name=\"GEOCODE\" value=\"@GEOCODE\"/><Tag name=\"LOCATION\" value=\"@LOCATION\" /><Tag name=\"IP\" value=\"@IP\"/><Tag name=\"TYPE\" value=\"@DEVICETYPE\"/><Tag name=\"ID\" value=\"@ID\"/><Tag name=\"OS\" value=\"@OPSYS\"/><Tag name=\"APP\" value=\"@APP\"/><Tag name=\"CAPABILITY\" value=\"@CAPABILITY\"/><Tag name=\"ISP\" value=\"@ISP\"/><Tag name=\"OSVERSION\" value=\"@OSVERSION\"/><Tag name=\"MANUFACTURER\" value=\"@MANUFACTURER\"/><Tag name=\"MODEL\" value=\"@MODEL\"/><Tag name=\"PACKAGENAME\" value=\"@PACKAGENAME\"/><Tag name=\"MVERSION\" value=\"@MVERSION\"/></Device>@ACCOUNTS</Payer></token:ReqListAccount>";
        String requestBody = fillHeader(requestTemplate, msgId, CLUtilities.getInstance().getTimestamp());
        requestBody = fillDeviceInfo(requestBody, deviceInfo, "");
        // Fills the Payer attributes first. The remaining Details and the accounts are replaced
        // afterwards, since they use different placeholder names.
        requestBody = fillPayerDetails(requestBody, payerDetails);
        requestBody = requestBody.replace("@fetchType", escapeXml(fetchType));
        requestBody = requestBody.replace("@mobile", escapeXml(mobile));
        // payerDetails.getAccounts() must be non-null. An empty list removes @ACCOUNTS and sends
        // no Ac element.
        requestBody = appendAccountList(requestBody, payerDetails.getAccounts());
        AppLogger.getInstance().log("ReqListAccount Request : ", requestBody);
        return requestBody;
    }

    /**
     * Request for the keys or token the CL needs: type "GetToken" with the challenge credential,
     * or "GetWalletKey" with the device identity credential.
     *
     * @param msgId
     * @param deviceInfo
     * @param creds
     * @param mobile
     * @param keyType
     * @param walletAddress
     * @return String - Request for List Keys API
     */
    public String buildListKeysRequest(String msgId, DeviceInfo deviceInfo, List<CredItem> creds, String mobile, String keyType, String walletAddress) {
        // There is no Payer here: Details, Device and the credentials block sit directly under the
        // root, and keyType fills the type Detail.
        String requestTemplate = "<token:ReqListKeys xmlns:token=\"http://elnenor.org/token/schema/\"><Head ver=\"@ver\" ts=\"@ts\" orgId=\"@orgId\" msgId=\"@msgId\"/><Txn id=\"@msgId\" note=\"ListKeys\" ts=\"@ts\" type=\"ListKeys\"/><Details><Detail name=\"mobile\" value=\"@mobile\"/><Detail name=\"type\" value=\"@keyType\"/><Detail name=\"walletAddress\" value=\"@walletAddress\"/></Details><Device><Tag name=\"MOBILE\" value=\"@mobile\"/><Tag name=\"DEVICEID\" value=\"@DEVICEID\"/><Tag name=\"GEOCODE\" value=\"@GEOCODE\"/><Tag name=\"LOCATION\" value=\"@LOCATION\" /><Tag name=\"IP\" value=\"@IP\"/><Tag name=\"TYPE\" value=\"@DEVICETYPE\"/><Tag name=\"ID\" value=\"@ID\"/><Tag name=\"OS\" value=\"@OPSYS\"/><Tag name=\"APP\" value=\"@APP\"/><Tag name=\"CAPABILITY\" value=\"@CAPABILITY\"/><Tag name=\"ISP\" value=\"@ISP\"/><Tag name=\"OSVERSION\" value=\"@OSVERSION\"/><Tag name=\"MANUFACTURER\" value=\"@MANUFACTURER\"/><Tag name=\"MODEL\" value=\"@MODEL\"/><Tag name=\"PACKAGENAME\" value=\"@PACKAGENAME\"/><Tag name=\"MVERSION\" value=\"@MVERSION\"/></Device>@CREDS</token:ReqListKeys>";
        String requestBody = fillHeader(requestTemplate, msgId, CLUtilities.getInstance().getTimestamp());
        requestBody = fillDeviceInfo(requestBody, deviceInfo, "");
        requestBody = requestBody.replace("@keyType", escapeXml(keyType));
        requestBody = requestBody.replace("@walletAddress", escapeXml(walletAddress));
        // Fills the mobile Detail and the device MOBILE tag in one replace.
        requestBody = requestBody.replace("@mobile", escapeXml(mobile));
        // With an empty credential list @CREDS is removed and no Creds element is sent.
        requestBody = appendCredentials(requestBody, creds);
        AppLogger.getInstance().log("ReqListKeys Request : ", requestBody);
        return requestBody;
    }

    /**
     * Request to register the mobile's credentials: set or reset ("set"/"forget") the wallet PIN
     * (credType "PIN") or link KYC (credType "KYC").
     *
     * @param msgId
     * @param deviceInfo
     * @param mobile
     * @param payerDetails
     * @param creds
     * @param credType
     * @param action
     * @return String - Request for Register Mobile API
     */
    public String buildRegMobRequest(String msgId, DeviceInfo deviceInfo, String mobile, PayerDetails payerDetails, List<CredItem> creds, String credType, String action) {
        String requestTemplate = "<token:ReqRegMob xmlns:token=\"http://elnenor.org/token/schema/\"><Head ver=\"@ver\" ts=\"@ts\" orgId=\"@orgId\" msgId=\"@msgId\"/><Txn id=\"@msgId\" note=\"RegMob\" ts=\"@ts\" type=\"RegMob\"/><Details><Detail name=\"mobile\" value=\"@mobile\"/><Detail name=\"credType\" value=\"@credType\"/><Detail name=\"action\" value=\"@action\"/></Details><Payer addr=\"@PayerAddr\" name=\"@PayerName\" seqNum=\"@PayerSeqNum\" type=\"@PayerType\" code=\"@PayerCode\" kycType=\"@KYCType\"><Device><Tag name=\"MOBILE\" value=\"@mobile\"/><Tag name=\"DEVICEID\" value=\"@DEVICEID\"/><Tag name=\"GEOCODE\" value=\"@GEOCODE\"/><Tag name=\"LOCATION\" value=\"@LOCATION\" /><Tag name=\"IP\" value=\"@IP\"/><Tag name=\"TYPE\" value=\"@DEVICETYPE\"/><Tag name=\"ID\" value=\"@ID\"/><Tag name=\"OS\" value=\"@OPSYS\"/><Tag name=\"APP\" value=\"@APP\"/><Tag name=\"CAPABILITY\" value=\"@CAPABILITY\"/><Tag name=\"ISP\" value=\"@ISP\"/><Tag name=\"OSVERSION\" value=\"@OSVERSION\"/><Tag name=\"MANUFACTURER\" value=\"@MANUFACTURER\"/><Tag name=\"MODEL\" value=\"@MODEL\"/><Tag name=\"PACKAGENAME\" value=\"@PACKAGENAME\"/><Tag name=\"MVERSION\" value=\"@MVERSION\"/></Device>@ACCOUNTS@CREDS</Payer></token:ReqRegMob>";
        String requestBody = fillHeader(requestTemplate, msgId, CLUtilities.getInstance().getTimestamp());
        requestBody = fillDeviceInfo(requestBody, deviceInfo, "");
        requestBody = fillPayerDetails(requestBody, payerDetails);
        // credType and action come from the caller as text and must be non-null.
        requestBody = requestBody.replace("@credType", escapeXml(credType));
        requestBody = requestBody.replace("@action", escapeXml(action));
        requestBody = requestBody.replace("@mobile", escapeXml(mobile));
        // Accounts are inserted before credentials, following the order of @ACCOUNTS and @CREDS
        // inside the Payer element.
        requestBody = appendAccountList(requestBody, payerDetails.getAccounts());
        requestBody = appendCredentials(requestBody, creds);
        AppLogger.getInstance().log("ReqRegMob Request : ", requestBody);
        return requestBody;
    }

    /**
     * Request to change the wallet PIN: the current PIN credentials in Creds and the new ones in
     * NewCred.
     *
     * @param msgId
     * @param deviceInfo
     * @param mobile
     * @param payerDetails
     * @param creds
     * @param newCreds
     * @return String - Request for Set Credentials API
     */
    public String buildSetCreRequest(String msgId, DeviceInfo deviceInfo, String mobile, PayerDetails payerDetails, List<CredItem> creds, List<CredItem> newCreds) {
        // Current credentials fill @CREDS and the new ones fill @NEWCREDS inside the NewCred
        // element, after the Payer's accounts.
        String requestTemplate = "<token:ReqSetCre xmlns:token=\"http://elnenor.org/token/schema/\"><Head ver=\"@ver\" ts=\"@ts\" orgId=\"@orgId\" msgId=\"@msgId\"/><Txn id=\"@msgId\" note=\"SetCre\" ts=\"@ts\" type=\"SetCre\"/><Details><Detail name=\"mobile\" value=\"@mobile\"/></Details><Payer addr=\"@PayerAddr\" name=\"@PayerName\" seqNum=\"@PayerSeqNum\" type=\"@PayerType\" code=\"@PayerCode\" kycType=\"@KYCType\"><Device><Tag name=\"MOBILE\" value=\"@mobile\"/><Tag name=\"DEVICEID\" value=\"@DEVICEID\"/><Tag name=\"GEOCODE\" value=\"@GEOCODE\"/><Tag name=\"LOCATION\" value=\"@LOCATION\" /><Tag name=\"IP\" value=\"@IP\"/><Tag name=\"TYPE\" value=\"@DEVICETYPE\"/><Tag name=\"ID\" value=\"@ID\"/><Tag name=\"OS\" value=\"@OPSYS\"/><Tag name=\"APP\" value=\"@APP\"/><Tag name=\"CAPABILITY\" value=\"@CAPABILITY\"/><Tag name=\"ISP\" value=\"@ISP\"/><Tag name=\"OSVERSION\" value=\"@OSVERSION\"/><Tag name=\"MANUFACTURER\" value=\"@MANUFACTURER\"/><Tag name=\"MODEL\" value=\"@MODEL\"/><Tag name=\"PACKAGENAME\" value=\"@PACKAGENAME\"/><Tag name=\"MVERSION\" value=\"@MVERSION\"/></Device>@ACCOUNTS@CREDS<NewCred>@NEWCREDS</NewCred></Payer></token:ReqSetCre>";
        String requestBody = fillHeader(requestTemplate, msgId, CLUtilities.getInstance().getTimestamp());
        requestBody = fillDeviceInfo(requestBody, deviceInfo, "");
        requestBody = fillPayerDetails(requestBody, payerDetails);
        requestBody = requestBody.replace("@mobile", escapeXml(mobile));
        requestBody = appendAccountList(requestBody, payerDetails.getAccounts());
        // Replaces only @CREDS; @NEWCREDS does not contain that text, so the NewCred slot survives
        // this step.
        requestBody = appendCredentials(requestBody, creds);
        // The new PIN credentials get their own Creds block inside NewCred.
        requestBody = requestBody.replace("@NEWCREDS", appendCredentials("@CREDS", newCreds));
        AppLogger.getInstance().log("ReqSetCre Request : ", requestBody);
        return requestBody;
    }

    /**
     * Request for the wallet's current token state.
     *
     * @param msgId
     * @param deviceInfo
     * @param mobile
     * @param payerDetails
     * @return String - Request for Sync API
     */
    public String buildSyncRequest(String msgId, DeviceInfo deviceInfo, String mobile, PayerDetails payerDetails) {
        // Same Payer and Device layout as the list-account request, but with only a mobile Detail
        // and the SYNC transaction type.
        String requestTemplate = "<token:ReqSync xmlns:token=\"http://elnenor.org/token/schema/\"><Head ver=\"@ver\" ts=\"@ts\" orgId=\"@orgId\" msgId=\"@msgId\"/><Txn id=\"@msgId\" note=\"SYNC\" ts=\"@ts\" type=\"SYNC\"/><Details><Detail name=\"mobile\" value=\"@mobile\"/></Details><Payer addr=\"@PayerAddr\" name=\"@PayerName\" seqNum=\"@PayerSeqNum\" type=\"@PayerType\" code=\"@PayerCode\" kycType=\"@KYCType\"><Device><Tag name=\"MOBILE\" value=\"@mobile\"/><Tag name=\"DEVICEID\" value=\"@DEVICEID\"/><Tag name=\"GEOCODE\" value=\"@GEOCODE\"/><Tag name=\"LOCATION\" value=\"@LOCATION\" /><Tag name=\"IP\" value=\"@IP\"/><Tag name=\"TYPE\" value=\"@DEVICETYPE\"/><Tag name=\"ID\" value=\"@ID\"/><Tag name=\"OS\" value=\"@OPSYS\"/><Tag name=\"APP\" value=\"@APP\"/><Tag name=\"CAPABILITY\" value=\"@CAPABILITY\"/><Tag name=\"ISP\" value=\"@ISP\"/><Tag name=\"OSVERSION\" value=\"@OSVERSION\"/><Tag name=\"MANUFACTURER\" value=\"@MANUFACTURER\"/><Tag name=\"MODEL\" value=\"@MODEL\"/><Tag name=\"PACKAGENAME\" value=\"@PACKAGENAME\"/><Tag name=\"MVERSION\" value=\"@MVERSION\"/></Device>@ACCOUNTS</Payer></token:ReqSync>";
        String requestBody = fillHeader(requestTemplate, msgId, CLUtilities.getInstance().getTimestamp());
        requestBody = fillDeviceInfo(requestBody, deviceInfo, "");
        requestBody = fillPayerDetails(requestBody, payerDetails);
        requestBody = requestBody.replace("@mobile", escapeXml(mobile));
        // The accounts go inside the Payer after its Device, and an empty list adds nothing.
        requestBody = appendAccountList(requestBody, payerDetails.getAccounts());
        AppLogger.getInstance().log("ReqSync Request : ", requestBody);
        return requestBody;
    }

    /**
     * Replaces "@ACCOUNTS" with one <Ac addrType> element per account, in order, as
     * appendAccountDetails writes a single one. No accounts leave nothing.
     */
    public final String appendAccountList(String requestBody, List<AccountAddress> accounts) {
        String accountsHtml = "";
        for (AccountAddress account : accounts) {
            // Passing @AC as the body with an empty prefix makes appendAccountDetails return only
            // the Ac element. Two accounts therefore give two Ac elements back to back, in list
            // order. A null list throws NullPointerException at the loop.
            accountsHtml = accountsHtml + appendAccountDetails("@AC", account, "");
        }
        // Every @ACCOUNTS occurrence receives the same concatenated elements.
        return requestBody.replace("@ACCOUNTS", accountsHtml);
    }

    /**
     * A null number makes the replace throw NullPointerException, since escapeXml returns null.
     */
    public final String fillAadhaarNumber(String requestBody, String aadhaarNumber) {
        return requestBody.replace("@aadhaarNumber", escapeXml(aadhaarNumber));
    }

    public final String fillHeader(String requestBody, String msgId, String timestamp) {
        requestBody = requestBody.replace("@ver", "2.0");
        requestBody = requestBody.replace("@ts", "" + escapeXml(timestamp));
        requestBody = requestBody.replace("@orgId", "129229");
        requestBody = requestBody.replace("@msgId", escapeXml(msgId));
        // Only some templates carry @reqType; where ReqDetails type is a literal, this replace
        // changes nothing.
        requestBody = requestBody.replace("@reqType", "Type2");
        return requestBody;
    }

    /**
     * Builds the block by string concatenation, so a null field does not throw. escapeXml returns
     * null and concatenation writes the four letters null, e.g. a missing address gives
     * verifiedAddress="null". verifiedInfo itself must be non-null.
     */
    public final String appendIdentityInfo(String requestBody, VerifiedParty verifiedInfo) {
        String verifiedHtml = "<Info>";
        verifiedHtml = verifiedHtml + "<Identity id=\"" + escapeXml(verifiedInfo.getId()) + "\" type=\"" + escapeXml(verifiedInfo.getType()) + "\" verifiedName=\"" + escapeXml(verifiedInfo.getName()) + "\"/>";
        verifiedHtml = verifiedHtml + "<Rating verifiedAddress=\"" + escapeXml(verifiedInfo.getAddress()) + "\"/>";
        verifiedHtml = verifiedHtml + "</Info>";
        return requestBody.replace("@INFO", verifiedHtml);
    }

    public final String fillPayUserDetails(String requestBody, PayUserDetails userDetails, String prefix) {
        requestBody = requestBody.replace("@" + prefix + "UserId", escapeXml(userDetails.getUserId()));
        requestBody = requestBody.replace("@" + prefix + "Name", escapeXml(userDetails.getName()));
        requestBody = requestBody.replace("@" + prefix + "Remarks", escapeXml(userDetails.getRemarks()));
        // Null and empty wallet addresses both become an empty attribute value.
        if ((userDetails.getWalletAddress() == null) || userDetails.getWalletAddress().isEmpty()) {
            requestBody = requestBody.replace("@" + prefix + "WalletAddress", "");
        } else {
            requestBody = requestBody.replace("@" + prefix + "WalletAddress", escapeXml(userDetails.getWalletAddress()));
        }
        requestBody = requestBody.replace("@" + prefix + "TranferAmount", escapeXml(userDetails.getTransferAmount()));
        requestBody = requestBody.replace("@" + prefix + "Vpa", escapeXml(userDetails.getVpa()));
        AppLogger.getInstance().log("Pay User Details : ", requestBody);
        return requestBody;
    }

    public final String appendCredentials(String requestBody, List<CredItem> creds) {
        String credentialHtml = "";
        if (creds.size() > 0) {
            credentialHtml += "<Creds>";
        }
        for (CredItem credItem : creds) {
            credentialHtml = credentialHtml + "<Cred type=\"" + escapeXml(credItem.getType()) + "\" subType=\"" + escapeXml(credItem.getSubType()) + "\">";
            credentialHtml = credentialHtml + "<Data code=\"" + escapeXml(credItem.getData().getCode()) + "\" ki=\"" + escapeXml(credItem.getData().getKi()) + "\">" + escapeXml(credItem.getData().getPayload()) + "</Data>";
            credentialHtml = credentialHtml + "</Cred>";
        }
        // The same size check closes the wrapper, so a Creds element is opened and closed together
        // or not at all.
        if (creds.size() > 0) {
            credentialHtml += "    </Creds>";
        }
        return requestBody.replace("@CREDS", credentialHtml);
    }

    // Always throws a NullPointerException; the KYC details are never filled in.
    public final String appendKycDetails(String requestBody, KycDetails kycDetails) {
        throw null;
    }

    /**
     * Fills the delink template's userId, accountLinkId and walletAddress. All three must be
     * non-null.
     */
    public final String fillLinkedAccountDetails(String requestBody, DeLinkAccountRequest accountInfo) {
        requestBody = requestBody.replace("@userId", escapeXml(accountInfo.getUserId()));
        requestBody = requestBody.replace("@accountLinkId", escapeXml(accountInfo.getAccountLinkId()));
        requestBody = requestBody.replace("@walletAddress", escapeXml(accountInfo.getWalletAddress()));
        return requestBody;
    }

    /**
     * All five CodeSet fields are written without null checks, so each must be non-null.
     */
    public final String fillAccountDetails(String requestBody, CodeSet userInfo) {
        requestBody = requestBody.replace("@userId", escapeXml(userInfo.getValue()));
        requestBody = requestBody.replace("@vpa", escapeXml(userInfo.getLabel()));
        requestBody = requestBody.replace("@walletAddress", escapeXml(userInfo.getDescription()));
        requestBody = requestBody.replace("@accountId", escapeXml(userInfo.getShortName()));
        requestBody = requestBody.replace("@mobile", escapeXml(userInfo.getCategory()));
        return requestBody;
    }

    /**
     * Amount and currency go in through replace and must be non-null. Each denomination is
     * appended with a trailing space, so value 50 count 2 and value 10 count 1 give two
     * Denomination elements separated by a space. An empty list leaves Denominations empty; a null
     * list throws NullPointerException.
     */
    public final String appendAmountAndDenominations(String requestBody, TokenDetails tokenDetails) {
        String denominationsHtml = "";
        requestBody = requestBody.replace("@amount", escapeXml(tokenDetails.getAmount()));
        requestBody = requestBody.replace("@currency", escapeXml(tokenDetails.getCurrency()));
        for (TokenItem tokenItem : tokenDetails.getDenominations()) {
            denominationsHtml = denominationsHtml + "<Denomination value=\"" + escapeXml(tokenItem.getValue()) + "\" count=\"" + escapeXml(tokenItem.getCount()) + "\"/> ";
        }
        return requestBody.replace("@denominationEntries", denominationsHtml);
    }

    public final String appendAmountBlock(String requestBody, TokenDetails tokenDetails) {
        String amountHtml = "<Amount value=\"" + escapeXml(tokenDetails.getAmount()) + "\" curr=\"" + escapeXml(tokenDetails.getCurrency()) + "\"><Denominations>";
        for (TokenItem tokenItem : tokenDetails.getDenominations()) {
            amountHtml = amountHtml + "<Denomination value=\"" + escapeXml(tokenItem.getValue()) + "\" count=\"" + escapeXml(tokenItem.getCount()) + "\"/>";
        }
        amountHtml = amountHtml + "</Denominations></Amount>";
        return requestBody.replace("@AMOUNT", amountHtml);
    }

    public final String fillBankAccountFields(String requestBody, String mobile, AccountRequest accountRequest) {
        requestBody = requestBody.replace("@mobile", escapeXml(mobile));
        requestBody = requestBody.replace("@linkedToVpa", escapeXml(accountRequest.getLinkedToVpa()));
        return requestBody.replace("@bankid", escapeXml(accountRequest.getBankId()));
    }

    public final String fillTokenId(String requestBody, SingleValue tokenId) {
        if (tokenId.getValue() != null) {
            requestBody = requestBody.replace("@tokenId", escapeXml(tokenId.getValue()));
        }
        return requestBody;
    }

    public final String fillTxnDetails(String requestBody, WalletDetails txnDetails) {
        requestBody = requestBody.replace("@pspOrgId", escapeXml(CLUtilities.getInstance().getTspCode()));
        requestBody = requestBody.replace("@id", escapeXml(txnDetails.getWalletId()));
        // A null or empty walletType falls back to ownerId for the note, e.g. walletType "" with
        // ownerId LOAD gives note LOAD.
        if ((txnDetails.getWalletType() != null) && !txnDetails.getWalletType().isEmpty()) {
            requestBody = requestBody.replace("@note", escapeXml(txnDetails.getWalletType()));
        } else {
            requestBody = requestBody.replace("@note", escapeXml(txnDetails.getOwnerId()));
        }
        requestBody = requestBody.replace("@refId", escapeXml(txnDetails.getWalletName()));
        requestBody = requestBody.replace("@refUrl", escapeXml(txnDetails.getWalletVpa()));
        requestBody = requestBody.replace("@txnts", escapeXml(txnDetails.getWalletStatus()));
        // ownerId fills the transaction type as well as the fallback note and @orgRespCode.
        requestBody = requestBody.replace("@txnType", escapeXml(txnDetails.getOwnerId()));
        requestBody = requestBody.replace("@custRef", escapeXml(txnDetails.getAccountNumber()));
        requestBody = requestBody.replace("@refCategory", escapeXml(txnDetails.getIfsc()));
        requestBody = requestBody.replace("@type", escapeXml(txnDetails.getBalance()));
        requestBody = requestBody.replace("@orgTxnId", escapeXml(txnDetails.getBankName()));
        // bankCode fills purpose and branch fills initiationMode, in the templates that carry
        // those placeholders.
        requestBody = requestBody.replace("@purpose", escapeXml(txnDetails.getBankCode()));
        requestBody = requestBody.replace("@initiationMode", escapeXml(txnDetails.getBranch()));
        requestBody = requestBody.replace("@subType", escapeXml(txnDetails.getCountry()));
        requestBody = requestBody.replace("@orgRespCode", escapeXml(txnDetails.getOwnerId()));
        // The device MOBILE tag is filled from currency only when currency is non-empty; otherwise
        // @MOBILE stays in the output for later steps or as literal text.
        if ((txnDetails.getCurrency() != null) && !txnDetails.getCurrency().isEmpty()) {
            requestBody = requestBody.replace("@MOBILE", escapeXml(txnDetails.getCurrency()));
        }
        return requestBody;
    }

    /**
     * Each field is replaced only when non-null, so a missing one leaves its placeholder rather
     * than throwing.
     */
    public final String fillUserRegDetails(String requestBody, WalletCreateRequest walletCreateRequest) {
        if (walletCreateRequest.getName() != null) {
            requestBody = requestBody.replace("@name", escapeXml(walletCreateRequest.getName()));
        }
        if (walletCreateRequest.getMobile() != null) {
            requestBody = requestBody.replace("@mobile", escapeXml(walletCreateRequest.getMobile()));
        }
        if (walletCreateRequest.getWalletType() != null) {
            requestBody = requestBody.replace("@walletType", escapeXml(walletCreateRequest.getWalletType()));
        }
        if (walletCreateRequest.getAddr() != null) {
            requestBody = requestBody.replace("@addr", escapeXml(walletCreateRequest.getAddr()));
        }
        return requestBody;
    }

    public final String fillPayerDetails(String requestBody, PayerDetails payerDetails) {
        if (payerDetails.getAddr() != null) {
            requestBody = requestBody.replace("@PayerAddr", escapeXml(payerDetails.getAddr()));
        }
        if (payerDetails.getCode() != null) {
            requestBody = requestBody.replace("@PayerCode", escapeXml(payerDetails.getCode()));
        }
        if (payerDetails.getName() != null) {
            requestBody = requestBody.replace("@PayerName", escapeXml(payerDetails.getName()));
        }
        if (payerDetails.getSeqNum() != null) {
            requestBody = requestBody.replace("@PayerSeqNum", escapeXml(payerDetails.getSeqNum()));
        }
        if (payerDetails.getType() != null) {
            requestBody = requestBody.replace("@PayerType", escapeXml(payerDetails.getType()));
        }
        if (payerDetails.getKycType() != null) {
            requestBody = requestBody.replace("@KYCType", escapeXml(payerDetails.getKycType()));
        }
        return requestBody;
    }

    /**
     * seqNum and addr are written unconditionally and must be non-null. Name, type and code are
     * written only when present.
     */
    public final String fillPayeeDetails(String requestBody, PayeeInfo payeeInfo) {
        requestBody = requestBody.replace("@PayeeSeqNum", escapeXml(payeeInfo.getSeqNum()));
        requestBody = requestBody.replace("@PayeeAddr", escapeXml(payeeInfo.getAddr()));
        if (payeeInfo.getName() != null) {
            requestBody = requestBody.replace("@PayeeName", escapeXml(payeeInfo.getName()));
        }
        if (payeeInfo.getType() != null) {
            requestBody = requestBody.replace("@PayeeType", escapeXml(payeeInfo.getType()));
        }
        if (payeeInfo.getCode() != null) {
            requestBody = requestBody.replace("@PayeeCode", escapeXml(payeeInfo.getCode()));
        }
        return requestBody;
    }

    public final String appendAccountDetails(String requestBody, AccountAddress account, String prefix) {
        String accountHtml = "";
        accountHtml += "<Ac addrType=\"" + escapeXml(account.getAddrType()) + "\">";
        for (AddressDetail details : account.getDetails()) {
            accountHtml = accountHtml + "<Detail name=\"" + escapeXml(details.getName()) + "\" value=\"" + escapeXml(details.getValue()) + "\"/>";
        }
        accountHtml += "</Ac>";
        requestBody = requestBody.replace("@" + prefix + "AC", accountHtml);
        return requestBody;
    }

    public final String fillDeviceInfo(String requestBody, DeviceInfo deviceInfo, String prefix) {
        if (deviceInfo.getDeviceId() != null)
            requestBody = requestBody.replace("@" + prefix + "DEVICEID", escapeXml(deviceInfo.getDeviceId()));
        if (deviceInfo.getGeocode() != null)
            requestBody = requestBody.replace("@" + prefix + "GEOCODE", escapeXml(deviceInfo.getGeocode()));
        if (deviceInfo.getLocation() != null)
            requestBody = requestBody.replace("@" + prefix + "LOCATION", escapeXml(deviceInfo.getLocation()));
        if (deviceInfo.getIp() != null)
            requestBody = requestBody.replace("@" + prefix + "IP", escapeXml(deviceInfo.getIp()));
        if (deviceInfo.getDeviceType() != null)
            requestBody = requestBody.replace("@" + prefix + "DEVICETYPE", escapeXml(deviceInfo.getDeviceType()));
        if (deviceInfo.getId() != null)
            requestBody = requestBody.replace("@" + prefix + "ID", escapeXml(deviceInfo.getId()));
        // @OPSYS is the OS placeholder in most templates; the quoted @OS form below serves the one
        // that writes @OS.
        if (deviceInfo.getOs() != null)
            requestBody = requestBody.replace("@" + prefix + "OPSYS", escapeXml(deviceInfo.getOs()));
        // Only the bare OS placeholder, so that the OSVERSION placeholder stays intact
        if (deviceInfo.getOs() != null)
            requestBody = requestBody.replace("@" + prefix + "OS\"", escapeXml(deviceInfo.getOs()) + "\"");
        if (deviceInfo.getApp() != null)
            requestBody = requestBody.replace("@" + prefix + "APP", escapeXml(deviceInfo.getApp()));
        // Any non-null capability becomes the constant 1; the device's own capability value is not
        // written.
        if (deviceInfo.getCapability() != null)
            requestBody = requestBody.replace("@" + prefix + "CAPABILITY", "1");
        if (deviceInfo.getIsp() != null)
            requestBody = requestBody.replace("@" + prefix + "ISP", escapeXml(deviceInfo.getIsp()));
        // The quoted OS replacement above requires a closing quote right after OS, so it never
        // consumes this OSVERSION placeholder.
        if (deviceInfo.getOsVersion() != null)
            requestBody = requestBody.replace("@" + prefix + "OSVERSION", escapeXml(deviceInfo.getOsVersion()));
        if (deviceInfo.getManufacturer() != null)
            requestBody = requestBody.replace("@" + prefix + "MANUFACTURER", escapeXml(deviceInfo.getManufacturer()));
        if (deviceInfo.getModel() != null)
            requestBody = requestBody.replace("@" + prefix + "MODEL", escapeXml(deviceInfo.getModel()));
        if (deviceInfo.getPackageName() != null)
            requestBody = requestBody.replace("@" + prefix + "PACKAGENAME", escapeXml(deviceInfo.getPackageName()));
        if (deviceInfo.getMobileVersion() != null)
            requestBody = requestBody.replace("@" + prefix + "MVERSION", escapeXml(deviceInfo.getMobileVersion()));
        if (deviceInfo.getIsp() != null)
            requestBody = requestBody.replace("@" + prefix + "ISP", escapeXml(deviceInfo.getIsp()));
        return requestBody;
    }

    /**
     * Returns null for null, and callers treat it differently: replace-based fills throw
     * NullPointerException, while concatenation-based ones print null. Any other object becomes
     * text through String.valueOf first, so an Integer 5 becomes 5. The five XML special
     * characters are all escaped, so the result fits both attribute values and element text.
     */
    private static String escapeXml(Object value) {
        if (value == null) {
            return null;
        }
        String text = String.valueOf(value);
        // The builder starts at the input length, since escaping can only grow the text.
        StringBuilder escaped = new StringBuilder(text.length());
        // One pass over the input, so nothing is escaped twice. "a<b & \"c\"" becomes "a&lt;b
        // &amp; &quot;c&quot;", and an input of "&lt;" becomes "&amp;lt;" exactly once.
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&':
                    escaped.append("&amp;");
                    break;
                case '<':
                    escaped.append("&lt;");
                    break;
                case '>':
                    escaped.append("&gt;");
                    break;
                case '"':
                    escaped.append("&quot;");
                    break;
                case '\'':
                    escaped.append("&apos;");
                    break;
                default:
                    escaped.append(c);
            }
        }
        return escaped.toString();
    }

}
