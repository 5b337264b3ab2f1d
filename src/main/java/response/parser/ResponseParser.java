/*
 * Turns XML response strings into model objects, with one public parse method per response root
 * element, such as ns2:RespGetBankList or ns2:RespPay. Most methods follow the same path: convert
 * the XML with org.json.XML, take the root element, read the outcome through getResult, and set a
 * success, enabled or active flag. On failure they copy msg and errCode through readStatus, then
 * read the payload, and finally copy orgId and msgId from Head through readHead or readHeadIds.
 * org.json gives a repeated element as a JSONArray and a single one as a JSONObject, so most
 * payload reads branch on both forms and deserialize them with Gson into holders whose name/value
 * entries are matched case-insensitively onto setters. Any exception, including a missing required
 * element, lands in a catch that logs it and returns the object as far as it was filled; a few
 * catches also mark it failed with RESPONSE_PARSING_ERROR. The parser keeps no state between calls
 * beyond the lazily created shared instance.
 */
package response.parser;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import app.network.model.AccountHolder;
import app.network.model.AccountListResponse;
import app.network.model.AddressBook;
import app.network.model.BankListResponse;
import app.network.model.CreateDeviceResponse;
import app.network.model.CredItem;
import app.network.model.DetailedResponse;
import app.network.model.DisputeInfo;
import app.network.model.Entry;
import app.network.model.ErrorResponse;
import app.network.model.ItemList;
import app.network.model.KeyInfo;
import app.network.model.KeyValuePair;
import app.network.model.MerchantInfo;
import app.network.model.OtpResponse;
import app.network.model.PaymentDetails;
import app.network.model.PaymentRequest;
import app.network.model.ProfileHolder;
import app.network.model.Receipt;
import app.network.model.Reference;
import app.network.model.ReferenceHolder;
import app.network.model.RegMobResponse;
import app.network.model.Transaction;
import app.network.model.TransactionBundle;
import app.network.model.TransactionRecord;
import app.network.model.TspConfig;
import app.network.model.WalletAccounts;

import details.AccountList;
import details.AddressDetail;
import details.DenominationItem;
import details.DenominationList;
import details.DetailList;
import details.DisputeList;
import details.SmsDetailsList;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.elnenor.token.common.ValueHolder;
import org.elnenor.token.network.model.AccountDetails;
import org.elnenor.token.network.model.BankDetails;
import org.elnenor.token.network.model.WalletAccount;
import org.elnenor.token.utils.AppLogger;

import records.BankDetailsList;
import records.TransactionEntry;
import records.TransactionList;

import banks.BankEntry;
import banks.BankList;

import errors.ErrorCodes;
import pin.PinResponse;
import credentials.VerifyTokenResult;
import registration.UserRegResponse;
import verify.VerifyTokenEnvelope;
import collect.TxnList;

public class ResponseParser {

	/**
	 * Holds the shared parser that getInstance creates on its first call; the field is public and
	 * not final, so other code can also assign it.
	 */
	public static ResponseParser instance = null;
	
	/**
	 * Returns the shared parser, creating it only while instance is still null; every later call
	 * returns that same object until something assigns the field again.
	 */
	public static ResponseParser getInstance() {
		
		if(instance == null) {
			
			instance = new ResponseParser();
		}
		
		return instance;
	}
	
	/**
	 * Reads ns2:RespGetBankList into a BankListResponse. On SUCCESS each Bank under
	 * ResDetails/User/Banks becomes one BankDetails. On any other result only msg and errCode from
	 * ResDetails/Resp are copied, and no banks are read at all. Head ids come last through
	 * readHeadIds, so a Head without orgId or msgId ends in the catch after the banks have already
	 * been added.
	 */
	public BankListResponse parseGetBankList(String response) {
		
		BankListResponse bankListResponse = new BankListResponse();
		
		try {
			
			// org.json.XML produces nested JSONObjects keyed by element and attribute names,
			// keeping the ns2: prefix, so the root key looked up next must match the response
			// element exactly or getJSONObject throws.
			JSONObject xml = org.json.XML.toJSONObject(response);
			JSONObject envelope = xml.getJSONObject("ns2:RespGetBankList");
			// getResult looks under ResDetails/Resp when the envelope has ResDetails, and under
			// the root's Resp otherwise. The comparison below ignores case, so success and SUCCESS
			// both count as success.
			String result = getResult(envelope);
			
			if (result.equalsIgnoreCase("SUCCESS")) {
				
				bankListResponse.setSuccess(true);
				// The type of this value chooses the branch: several Bank elements arrive as a
				// JSONArray, a single one as a JSONObject. A missing Banks or Bank throws here,
				// and the catch returns the response with success already true and no banks.
				Object obj = envelope.getJSONObject("ResDetails").getJSONObject("User").getJSONObject("Banks").get("Bank");
				
				if (obj instanceof JSONArray) {
					
					Gson gson = new Gson();
					// The whole Banks object, not just the array, is handed to Gson, and
					// BankList's getBanks supplies the entries walked below.
					BankList bankList = gson.fromJson(String.valueOf(envelope.getJSONObject("ResDetails").getJSONObject("User").getJSONObject("Banks")), BankList.class);
					
					// A null or empty bank list adds nothing, leaving a successful response with
					// no banks.
					if(bankList != null && bankList.getBanks() != null && bankList.getBanks().size() > 0) {
						
						for (int i = 0; i < bankList.getBanks().size(); i++) {
							
							BankDetails bankDetails = new BankDetails();
							BankEntry bankEntry = bankList.getBanks().get(i);
							
							// Every field name is compared with all eight keys, ignoring case, and
							// unknown names are skipped. Example: fields [bankId=12,
							// BANKNAME=Alpha, extra=1] give bankId 12 and bankName Alpha and drop
							// extra. If a name repeats, the later value overwrites the earlier
							// one. A field whose name is null throws at the first comparison and
							// ends the parse.
							for (int j = 0; j < bankEntry.getFields().size(); j++) {
								
								if(bankEntry.getFields().get(j).getName().equalsIgnoreCase("bankId")) {									
										bankDetails.setBankId(bankEntry.getFields().get(j).getValue());
								}
								
								if(bankEntry.getFields().get(j).getName().equalsIgnoreCase("active")) {									
									bankDetails.setActive(bankEntry.getFields().get(j).getValue());
								}
								
								if(bankEntry.getFields().get(j).getName().equalsIgnoreCase("ifsc")) {									
									bankDetails.setIfsc(bankEntry.getFields().get(j).getValue());
								}
								
								if(bankEntry.getFields().get(j).getName().equalsIgnoreCase("bankName")) {									
									bankDetails.setBankName(bankEntry.getFields().get(j).getValue());
								}
								
								if(bankEntry.getFields().get(j).getName().equalsIgnoreCase("tokenEnabled")) {									
									bankDetails.setTokenEnabled(bankEntry.getFields().get(j).getValue());
								}
								
								if(bankEntry.getFields().get(j).getName().equalsIgnoreCase("commonAppEnabled")) {									
									bankDetails.setCommonAppEnabled(bankEntry.getFields().get(j).getValue());
								}
								
								if(bankEntry.getFields().get(j).getName().equalsIgnoreCase("mobRegFormat")) {									
									bankDetails.setMobRegFormat(bankEntry.getFields().get(j).getValue());
								}
								
								if(bankEntry.getFields().get(j).getName().equalsIgnoreCase("onus")) {									
									bankDetails.setOnus(bankEntry.getFields().get(j).getValue());
								}
							}
							// Each BankEntry yields one BankDetails in document order, even when
							// none of its field names matched.
							bankListResponse.addBank(bankDetails);
						}
					}
				} else {
					
					// A single Bank still produces exactly one BankDetails. It is added after the
					// field loop even when the entry has no fields, so a one-bank response always
					// lists one bank.
					BankDetails bankDetails = new BankDetails();
					Gson objGson = new Gson();
					// getJSONObject throws if Bank is neither an array nor an object, for example
					// an empty element converted to a string. The catch then returns the response
					// without banks.
					BankEntry bankEntry = objGson.fromJson(String.valueOf(envelope.getJSONObject("ResDetails").getJSONObject("User").getJSONObject("Banks").getJSONObject("Bank")), BankEntry.class);
					
					if(bankEntry != null && bankEntry.getFields() != null && bankEntry.getFields().size() > 0) {
						
						// This loop copies the same eight fields as the array branch, with the
						// same rules: names are matched ignoring case, and a later duplicate wins.
						for (int i = 0; i < bankEntry.getFields().size(); i++) {
							
							if(bankEntry.getFields().get(i).getName().equalsIgnoreCase("bankId")){
								bankDetails.setBankId(bankEntry.getFields().get(i).getValue());
							}

							if(bankEntry.getFields().get(i).getName().equalsIgnoreCase("active")){
								bankDetails.setActive(bankEntry.getFields().get(i).getValue());
							}
							
							if(bankEntry.getFields().get(i).getName().equalsIgnoreCase("ifsc")){
								bankDetails.setIfsc(bankEntry.getFields().get(i).getValue());
							}
							
							if(bankEntry.getFields().get(i).getName().equalsIgnoreCase("bankName")){
								bankDetails.setBankName(bankEntry.getFields().get(i).getValue());
							}
							
							if(bankEntry.getFields().get(i).getName().equalsIgnoreCase("tokenEnabled")){
								bankDetails.setTokenEnabled(bankEntry.getFields().get(i).getValue());
							}
							
							if(bankEntry.getFields().get(i).getName().equalsIgnoreCase("commonAppEnabled")){
								bankDetails.setCommonAppEnabled(bankEntry.getFields().get(i).getValue());
							}
							
							if(bankEntry.getFields().get(i).getName().equalsIgnoreCase("mobRegFormat")){
								bankDetails.setMobRegFormat(bankEntry.getFields().get(i).getValue());
							}
						
							if(bankEntry.getFields().get(i).getName().equalsIgnoreCase("onus")){
								bankDetails.setOnus(bankEntry.getFields().get(i).getValue());
							}
						}
					}
					bankListResponse.addBank(bankDetails);
				}
			} else {
				
				// On failure the bank payload is skipped entirely. readStatus needs both msg and
				// errCode, and if either is missing it throws, leaving only success false.
				bankListResponse.setSuccess(false);
				HashMap<String, String> status = readStatus(envelope.getJSONObject("ResDetails").getJSONObject("Resp"));
				
				// TextUtils.isEmpty is true for both null and an empty string, so an empty msg
				// leaves the message unset rather than blank; the same test guards every optional
				// copy below.
				if (!TextUtils.isEmpty(status.get("msg"))) {
					
					bankListResponse.setMessage(status.get("msg"));
				}
				
				if (!TextUtils.isEmpty(status.get("errCode"))) {
					
					bankListResponse.setErrorCode(status.get("errCode"));
				}
			}
			
			// Head is read on both outcomes; orgId and msgId are copied only when non-empty.
			HashMap<String, String> headMap = readHeadIds(envelope.getJSONObject("Head"));
			
			if (!TextUtils.isEmpty(headMap.get("orgId"))) {
				
				bankListResponse.setOrgId(headMap.get("orgId"));
			}
			
			if (!TextUtils.isEmpty(headMap.get("msgId"))) {
				
				bankListResponse.setMsgId(headMap.get("msgId"));
			}
		} catch (Exception e) {
			
			// On any exception the response is returned as far as it was filled, and the info log
			// below is skipped.
			AppLogger.getInstance().logError(e);
			return bankListResponse;
		}
		
		// Reached only without an exception: the finished response is serialized with Gson for the
		// info log.
		AppLogger.getInstance().logInfo("Get Bank Details Response: ", new Gson().toJson(bankListResponse));
		return bankListResponse;
	}

	/**
	 * Reads ns2:RespUpdateDefault, which carries only the outcome, the failure status under
	 * ResDetails/Resp and the Head ids, into an AccountListResponse with no accounts.
	 */
	public AccountListResponse parseUpdateDefault(String response) {

		AccountListResponse accountListResponse = new AccountListResponse();

		try {

			JSONObject xml = org.json.XML.toJSONObject(response);
			// getResult runs on the root before envelope is assigned on the next line. Both
			// lookups return the same element, and a missing root throws here, so the response
			// comes back untouched.
			String result = getResult(xml.getJSONObject("ns2:RespUpdateDefault"));
			JSONObject envelope = xml.getJSONObject("ns2:RespUpdateDefault");
			
			if(result.equalsIgnoreCase("SUCCESS")){
				accountListResponse.setSuccess(true);
			}else{
				accountListResponse.setSuccess(false);
				HashMap<String, String> status = readStatus(envelope.getJSONObject("ResDetails").getJSONObject("Resp"));
				
				if (!TextUtils.isEmpty(status.get("msg"))) {
					accountListResponse.setMessage(status.get("msg"));
				}
				
				if (!TextUtils.isEmpty(status.get("errCode"))) {
					accountListResponse.setErrorCode(status.get("errCode"));
				}
			}

			HashMap<String, String> headMap = readHeadIds(envelope.getJSONObject("Head"));

			if (!TextUtils.isEmpty(headMap.get("orgId"))) {
				accountListResponse.setOrgId(headMap.get("orgId"));
			}

			if (!TextUtils.isEmpty(headMap.get("msgId"))) {
				accountListResponse.setMsgId(headMap.get("msgId"));
			}

		} catch (Exception e) {
			AppLogger.getInstance().logError(e);
			return accountListResponse;
		}

		AppLogger.getInstance().logInfo("RespUpdateDefault Response: ", new Gson().toJson(accountListResponse));
		return accountListResponse;
	}
	
	/**
	 * Reads ns2:RespUserKyc into a Receipt, reusing its fields for KYC data. kycType goes to
	 * payeeVpa, kycMode to payerVpa, kycVerified to txnId, ARPC to refNo, errCode to status, orgId
	 * to payeeName and msgId to payerName. Details and the User credentials are read on both
	 * outcomes, so both must be present even on failure; a missing one throws into the catch
	 * before the Head ids are copied.
	 */
	public Receipt parseUserKyc(String response) {

		Receipt receipt = new Receipt();

		try {

			JSONObject xml = org.json.XML.toJSONObject(response);
			JSONObject envelope = xml.getJSONObject("ns2:RespUserKyc");
			String result = getResult(envelope);

			if (result.equalsIgnoreCase("SUCCESS")) {

				receipt.setSuccessful(true);
			} else {

				receipt.setSuccessful(false);
				HashMap<String, String> status = readStatus(envelope.getJSONObject("ResDetails").getJSONObject("Resp"));
				
				if (!TextUtils.isEmpty(status.get("msg"))) {
					receipt.setMessage(status.get("msg"));
				}

				if (!TextUtils.isEmpty(status.get("errCode"))) {
					// On this response type the failure errCode is stored as the receipt's status
					// rather than as a separate error code.
					receipt.setStatus(status.get("errCode"));
				}
			}
			
			Gson gson = new Gson();
			// ResDetails/User/Details is required here; getJSONObject throws if it is absent or
			// not an object, whatever the result was.
			DetailList detailList = gson.fromJson(String.valueOf(envelope.getJSONObject("ResDetails").getJSONObject("User").getJSONObject("Details")), DetailList.class);
			
			if (detailList != null && detailList.getDetails() != null && detailList.getDetails().size() > 0) {
				for (int i = 0; i < detailList.getDetails().size(); i++) {
					
					AddressDetail list = detailList.getDetails().get(i);
					
					// Each detail is compared with four names, ignoring case. For example, a
					// detail named KYCMODE with value X sets payerVpa to X, and any other name is
					// ignored.
					if(list.getName().equalsIgnoreCase("kycType")){
						receipt.setPayeeVpa(list.getValue());
					}
					
					if(list.getName().equalsIgnoreCase("ARPC")){
						receipt.setRefNo(list.getValue());
					}
					
					if(list.getName().equalsIgnoreCase("kycMode")){
						receipt.setPayerVpa(list.getValue());
					}
					
					if(list.getName().equalsIgnoreCase("kycVerified")){
						receipt.setTxnId(list.getValue());
					}
				}
			}
			
			// readCredsByType runs after the Details loop, so an ARPC credential overwrites the
			// refNo taken from an ARPC detail. It needs ResDetails/User/Creds/Cred, and a missing
			// piece throws.
			HashMap<String, String> credMap = readCredsByType("User", envelope);
				
			// Only the ARPC entry is used; any SIGN, TOKEN, CRED or CODE credential found in the
			// map is dropped.
			if (credMap.get("ARPC") != null) {
				receipt.setRefNo(credMap.get("ARPC"));
			}

			HashMap<String, String> headMap = readHeadIds(envelope.getJSONObject("Head"));

			if (!TextUtils.isEmpty(headMap.get("orgId"))) {
				// orgId is kept in payeeName and msgId in payerName, as Receipt has no Head
				// fields.
				receipt.setPayeeName(headMap.get("orgId"));
			}

			if (!TextUtils.isEmpty(headMap.get("msgId"))) {
				receipt.setPayerName(headMap.get("msgId"));
			}
		} catch (Exception e) {
			
			AppLogger.getInstance().logError(e);
			return receipt;
		}
		
		AppLogger.getInstance().logInfo("ReqUserKyc Response: ", new Gson().toJson(receipt));
		return receipt;
	}

	/**
	 * Reads RespUserReg: addr, the outcome, the failure status from ResDetails/Resp and the
	 * Head ids.
	 */
	public UserRegResponse parseUserReg(String response) {
		
		UserRegResponse userRegResponse = new UserRegResponse();
		
		try {
			
			JSONObject xml = org.json.XML.toJSONObject(response);
			JSONObject envelope = xml.getJSONObject("ns2:RespUserReg");
			String result = getResult(envelope);
			// The result of this call is discarded, but it still throws when ResDetails is absent,
			// so a response without ResDetails ends in the catch before success is set.
			envelope.getJSONObject("ResDetails");
			
			// addr is optional and is copied before the result check, so it is set on both
			// outcomes. ResDetails and its Resp must exist, or getJSONObject throws.
			if (envelope.getJSONObject("ResDetails") != null && envelope.getJSONObject("ResDetails").getJSONObject("Resp") != null) {
				
				if (envelope.getJSONObject("ResDetails").getJSONObject("Resp").has("addr") && envelope.getJSONObject("ResDetails").getJSONObject("Resp").getString("addr") != null)
					userRegResponse.setAddr(envelope.getJSONObject("ResDetails").getJSONObject("Resp").getString("addr"));
			}
			
			if (result.equalsIgnoreCase("SUCCESS")) {
				
				userRegResponse.setSuccess(true);
			} else {
				
				userRegResponse.setSuccess(false);
				// Failure status is read from ResDetails/Resp, where getResult reads the outcome.
				HashMap<String, String> status = readStatus(envelope.getJSONObject("ResDetails").getJSONObject("Resp"));
				
				if (!TextUtils.isEmpty(status.get("msg"))) {
					
					userRegResponse.setMessage(status.get("msg"));
				}

				if (!TextUtils.isEmpty(status.get("errCode"))) {
				
					userRegResponse.setErrorCode(status.get("errCode"));
				}
			}

			// readHead needs both orgId and msgId; a missing one throws after the outcome and addr
			// are already set.
			HashMap<String, String> headMap = readHead(envelope.getJSONObject("Head"));

			if (!TextUtils.isEmpty(headMap.get("orgId"))) {
				
				userRegResponse.setOrgId(headMap.get("orgId"));
			}

			if (!TextUtils.isEmpty(headMap.get("msgId"))) {
				
				userRegResponse.setMsgId(headMap.get("msgId"));
			}
		} catch (Exception e) {
			
			AppLogger.getInstance().logError(e);
			return userRegResponse;
		}

		AppLogger.getInstance().logInfo("UserReg Response: ", new Gson().toJson(userRegResponse));
		return userRegResponse;
	}

	/**
	 * Reads ns2:RespValAdd, whose status Resp sits directly under the root with no ResDetails, so
	 * readStatus reads the root's Resp. The address fields are optional attributes of that Resp
	 * and are copied on both outcomes: addr to vpa, maskName to name, and payeeNumber,
	 * walletAddress, type and code to setters of the same names.
	 */
	public PaymentDetails parseValidateAddress(String response) {

		PaymentDetails paymentDetails = new PaymentDetails();

		try {

			JSONObject xml = org.json.XML.toJSONObject(response);
			JSONObject envelope = xml.getJSONObject("ns2:RespValAdd");
			String result = getResult(envelope);

			if (result.equalsIgnoreCase("SUCCESS")) {

				paymentDetails.setSuccess(true);
			} else {

				paymentDetails.setSuccess(false);
				// This reads the root's Resp, unlike parseUserKyc and parseGetBankList, which read
				// ResDetails/Resp.
				HashMap<String, String> status = readStatus(envelope.getJSONObject("Resp"));

				if (!TextUtils.isEmpty(status.get("msg"))) {

					paymentDetails.setMessage(status.get("msg"));
				}
				
				if (!TextUtils.isEmpty(status.get("errCode"))) {

					paymentDetails.setErrorCode(status.get("errCode"));
				}
			}

			// Resp is required here on both outcomes. Each field below is copied only when its key
			// exists, so a response without maskName leaves name unset instead of throwing.
			JSONObject resp = xml.getJSONObject("ns2:RespValAdd").getJSONObject("Resp");
			if (resp != null) {
				
				if (resp.has("addr") && resp.getString("addr") != null)
					paymentDetails.setVpa(resp.getString("addr"));
					
				if (resp.has("payeeNumber") && resp.getString("payeeNumber") != null)
					paymentDetails.setPayeeNumber(resp.getString("payeeNumber"));
				
				if (resp.has("maskName") && resp.getString("maskName") != null)
					paymentDetails.setName(resp.getString("maskName"));
				
				if (resp.has("walletAddress") && resp.getString("walletAddress") != null)
					paymentDetails.setWalletAddress(resp.getString("walletAddress"));
				
				if (resp.has("type") && resp.getString("type") != null)
					paymentDetails.setType(resp.getString("type"));
				
				if (resp.has("code") && resp.getString("code") != null)
					paymentDetails.setCode(resp.getString("code"));
				
			} else {
				
				paymentDetails.setSuccess(false);
				paymentDetails.setMessage("Object data not is empty");
				paymentDetails.setErrorCode("0");
			}
			
			// Head is read last, so missing ids lose only the Head fields and the info log.
			HashMap<String, String> headMap = readHead(envelope.getJSONObject("Head"));

			if (!TextUtils.isEmpty(headMap.get("orgId"))) {

				paymentDetails.setOrgId(headMap.get("orgId"));
			}

			if (!TextUtils.isEmpty(headMap.get("msgId"))) {

				paymentDetails.setMsgId(headMap.get("msgId"));
			}
		} catch (Exception e) {

			AppLogger.getInstance().logError(e);
			return paymentDetails;
		}

		AppLogger.getInstance().logInfo("ReqValAdd Response: ", new Gson().toJson(paymentDetails));
		return paymentDetails;
	}

	/**
	 * Maps a verify-token response onto MerchantInfo by deserializing the whole converted XML into
	 * VerifyTokenEnvelope with Gson. Detail names go into fields named for merchant data: Id to
	 * address and panNumber, token to pincode, name to website, walletAddress to logo, vpa to
	 * gstNumber, phone to email, verified to phone and mapperStatusAction to legalName. Head orgId
	 * goes to category and msgId to city. On failure the status message goes to code and the error
	 * code to name, the same pairing the catch uses.
	 */
	public MerchantInfo parseVerifyToken(String response) {
		
		MerchantInfo merchantInfo = new MerchantInfo();
		
		try {
		
		JSONObject xmlObject = org.json.XML.toJSONObject(response);
		
		Gson gson = new Gson();
		// No root element name is looked up here; VerifyTokenEnvelope's own field mapping decides
		// which part of the JSON becomes its body.
		VerifyTokenEnvelope verifyTokenEnvelope = gson.fromJson(String.valueOf(xmlObject), VerifyTokenEnvelope.class);
		
		
		// When the envelope, body or payload is missing, nothing is set; merchantInfo comes back
		// as constructed and is logged without entering the catch.
		if(verifyTokenEnvelope != null && verifyTokenEnvelope.getBody() != null && verifyTokenEnvelope.getBody().getPayload() != null){
			
			ValueHolder<?> verifyTokenResult = new ValueHolder<>(verifyTokenEnvelope.getBody().getPayload());
			// The cast throws ClassCastException if getValue returns anything other than a
			// VerifyTokenResult. The catch then reports RESPONSE_PARSING_ERROR with the exception
			// message.
			VerifyTokenResult result = (VerifyTokenResult) verifyTokenResult.getValue();
			
			
			// A null statusInfo or status fails this test and falls to the else branch. There,
			// result.getStatusInfo().getMessage() throws when statusInfo is null, and the catch
			// sets the parsing error instead of the server's status.
			if(result.getStatusInfo() != null && result.getStatusInfo().getStatus() != null && result.getStatusInfo().getStatus().equalsIgnoreCase("SUCCESS")){
				
			
				merchantInfo.setEnabled(true);
				
				
				// Details are optional: with no data or an empty list, only enabled and the Head
				// ids are set.
				if(result.getData() != null && result.getData().getDetailList() != null && result.getData().getDetailList().getDetails() != null && result.getData().getDetailList().getDetails().size() >0){
					// The else-if chain stops at the first matching name, so each detail sets one
					// field. A null name throws at the first comparison. A null value is stored as
					// it is, except in the preExistingUser branch, where it throws.
					for(int i=0;i<result.getData().getDetailList().getDetails().size();i++){
						
						// An Id detail fills both address and panNumber with the same value.
						if(result.getData().getDetailList().getDetails().get(i).getName().equalsIgnoreCase("Id")){
							merchantInfo.setAddress(result.getData().getDetailList().getDetails().get(i).getValue());
							merchantInfo.setPanNumber(result.getData().getDetailList().getDetails().get(i).getValue());
						}
						else if(result.getData().getDetailList().getDetails().get(i).getName().equalsIgnoreCase("token")){
							merchantInfo.setPincode(result.getData().getDetailList().getDetails().get(i).getValue());
						}
						else if(result.getData().getDetailList().getDetails().get(i).getName().equalsIgnoreCase("name")){
							merchantInfo.setWebsite(result.getData().getDetailList().getDetails().get(i).getValue());
						}
						else if(result.getData().getDetailList().getDetails().get(i).getName().equalsIgnoreCase("walletAddress")){
							merchantInfo.setLogo(result.getData().getDetailList().getDetails().get(i).getValue());
						}
						else if(result.getData().getDetailList().getDetails().get(i).getName().equalsIgnoreCase("vpa")){
							merchantInfo.setGstNumber(result.getData().getDetailList().getDetails().get(i).getValue());
						}
						else if(result.getData().getDetailList().getDetails().get(i).getName().equalsIgnoreCase("phone")){
							merchantInfo.setEmail(result.getData().getDetailList().getDetails().get(i).getValue());
						}
						else if(result.getData().getDetailList().getDetails().get(i).getName().equalsIgnoreCase("verified")){
							merchantInfo.setPhone(result.getData().getDetailList().getDetails().get(i).getValue());
						}
						else if(result.getData().getDetailList().getDetails().get(i).getName().equalsIgnoreCase("preExistingUser")){
							
							// Only a value equal to TRUE, ignoring case, sets verified; any other
							// value, such as yes or 1, sets it false.
							if(result.getData().getDetailList().getDetails().get(i).getValue().equalsIgnoreCase("TRUE")){
								merchantInfo.setVerified(true);
							}else{
								merchantInfo.setVerified(false);
							}
						}
						else if(result.getData().getDetailList().getDetails().get(i).getName().equalsIgnoreCase("mapperStatusAction")){
							merchantInfo.setLegalName(result.getData().getDetailList().getDetails().get(i).getValue());
						}
					}
				}
				
				// getHead() is dereferenced directly. A null head throws here, and the
				// catch then marks the result disabled even though the status was SUCCESS.
				if(verifyTokenEnvelope.getBody().getHead().getOrgId() != null)
					merchantInfo.setCategory(verifyTokenEnvelope.getBody().getHead().getOrgId());
				
				if(verifyTokenEnvelope.getBody().getHead().getMsgId() != null){
					
					merchantInfo.setCity(verifyTokenEnvelope.getBody().getHead().getMsgId());
				}
			}else{
				
				// A status other than SUCCESS leaves the merchant fields unset and copies only the
				// status message and error code when they are non-null.
				merchantInfo.setEnabled(false);
				if(result.getStatusInfo().getMessage() != null) { 
					merchantInfo.setCode(result.getStatusInfo().getMessage()); 
				}
				if(result.getStatusInfo().getErrorCode() != null) { 
					merchantInfo.setName(result.getStatusInfo().getErrorCode()); 
				}
			}

			
		}
		
		} catch(Exception e) {
			
			AppLogger.getInstance().logError(e);
			merchantInfo.setEnabled(false);
			// Concatenating with an empty string turns the RESPONSE_PARSING_ERROR constant into
			// its string form for setName.
			merchantInfo.setName(ErrorCodes.RESPONSE_PARSING_ERROR+"");
			merchantInfo.setCode(e.getMessage());
			return merchantInfo;
		}
		
		AppLogger.getInstance().logInfo("RespVerifyToken Json Response: ", new Gson().toJson(merchantInfo));
		return merchantInfo;
	}

	/**
	 * Reads ns2:RespSetCre into a PinResponse. It carries only the outcome, the failure status
	 * from the root's Resp and the Head ids.
	 */
	public PinResponse parseSetCredentials(String response) {

		PinResponse pinResponse = new PinResponse();

		try {

			JSONObject xml = org.json.XML.toJSONObject(response);
			JSONObject envelope = xml.getJSONObject("ns2:RespSetCre");
			String result = getResult(envelope);
			
			if(result.equalsIgnoreCase("SUCCESS")){
				pinResponse.setSuccess(true);
			}else{
				pinResponse.setSuccess(false);
				HashMap<String, String> status = readStatus(envelope.getJSONObject("Resp"));
				
				if (!TextUtils.isEmpty(status.get("msg"))) {
					pinResponse.setMessage(status.get("msg"));
				}
				
				if (!TextUtils.isEmpty(status.get("errCode"))) {
					pinResponse.setErrorCode(status.get("errCode"));
				}
			}

			HashMap<String, String> headMap = readHead(envelope.getJSONObject("Head"));

			if (!TextUtils.isEmpty(headMap.get("orgId"))) {
				pinResponse.setOrgId(headMap.get("orgId"));
			}

			if (!TextUtils.isEmpty(headMap.get("msgId"))) {
				pinResponse.setMsgId(headMap.get("msgId"));
			}

		} catch (Exception e) {
			AppLogger.getInstance().logError(e);
			return pinResponse;
		}

		AppLogger.getInstance().logInfo("SetCre Response: ", new Gson().toJson(pinResponse));
		return pinResponse;
	}

	/**
	 * Reads ns2:RespSync into a PaymentRequest. Each Cred under Resp/Ref/Creds becomes a step on
	 * either outcome. The outcome then goes to enabled, msg to mode, errCode to protocol, orgId to
	 * reference and msgId to label.
	 */
	public PaymentRequest parseSync(String response) {

		PaymentRequest paymentRequest = new PaymentRequest();

		try {

			JSONObject xml = org.json.XML.toJSONObject(response);
			JSONObject envelope = xml.getJSONObject("ns2:RespSync");
			String result = getResult(envelope);
			JSONObject ref = null;
			
			// Resp and Ref are optional; when either is missing, ref stays null and no steps are
			// added. Resp, if present, must be an object, or getJSONObject throws.
			if (envelope.has("Resp") && envelope.getJSONObject("Resp") != null && envelope.getJSONObject("Resp").has("Ref") && envelope.getJSONObject("Resp").getJSONObject("Ref") != null)
				ref = envelope.getJSONObject("Resp").getJSONObject("Ref");
			
			// The credential read requires ref plus a Creds entry with a Cred child; if any part
			// of that chain fails, no steps are added.
			if (ref != null && ref.has("Creds") && ref.getString("Creds") != null && !ref.getString("Creds").isEmpty() && ref.getJSONObject("Creds").has("Cred")) {
				
				Object object = ref.getJSONObject("Creds").get("Cred");
				
				// Two Cred elements arrive as a JSONArray and become two steps in document order;
				// one Cred arrives as a JSONObject and becomes one step.
				if (object instanceof JSONArray) {
					
					Gson gson = new Gson();
					// The anonymous TypeToken subclass carries the List<CredItem> element type to
					// Gson, which type erasure would otherwise hide.
					List<CredItem> oCores = gson.fromJson(String.valueOf(object), new TypeToken<List<CredItem>>(){}.getType());
					
					for (int i = 0; i < oCores.size(); i++) {
						
						paymentRequest.addStep(oCores.get(i));
					}
				} else if (object instanceof JSONObject) {
					
					Gson gson = new Gson();
					paymentRequest.addStep(gson.fromJson(String.valueOf(object), CredItem.class));
				}
			}
			
			// Steps are already added at this point, so a failed sync still returns its
			// credentials alongside enabled false.
			if (result.equalsIgnoreCase("SUCCESS")) {
				paymentRequest.setEnabled(true);
				
			} else {

				paymentRequest.setEnabled(false);
				// The failure status comes from the root's Resp, the same element that may hold
				// Ref.
				HashMap<String, String> status = readStatus(envelope.getJSONObject("Resp"));

				if (!TextUtils.isEmpty(status.get("msg"))) {

					paymentRequest.setMode(status.get("msg"));
				}

				if (!TextUtils.isEmpty(status.get("errCode"))) {

					paymentRequest.setProtocol(status.get("errCode"));
				}
			}

			HashMap<String, String> headMap = readHead(envelope.getJSONObject("Head"));

			if (!TextUtils.isEmpty(headMap.get("orgId"))) {

				paymentRequest.setReference(headMap.get("orgId"));
			}

			if (!TextUtils.isEmpty(headMap.get("msgId"))) {

				paymentRequest.setLabel(headMap.get("msgId"));
			}
		} catch (Exception e) {

			AppLogger.getInstance().logError(e);
			return paymentRequest;
		}

		AppLogger.getInstance().logInfo("Sync Response: ", new Gson().toJson(paymentRequest));
		return paymentRequest;
	}

	/**
	 * Reads orgId and msgId from the Head element.
	 */
	public final HashMap<String, String> readHead(JSONObject header) throws JSONException {

		// getString throws JSONException when orgId or msgId is missing. Callers read Head last,
		// so they lose only the Head ids and the info log.
		HashMap<String, String> headMap = new HashMap<>();
		headMap.put("orgId", header.getString("orgId"));
		headMap.put("msgId", header.getString("msgId"));
		return headMap;
	}

	/**
	 * Reads the result of Resp, which sits under ResDetails when that element is present.
	 */
	public final String getResult(JSONObject envelopObj) throws JSONException {
		 // The presence of ResDetails alone chooses the path; when it exists, the result must be
		 // at ResDetails/Resp/result and any root-level Resp is ignored. Example: a root holding
		 // ResDetails/Resp with result FAILURE and a Resp with result SUCCESS returns FAILURE. A
		 // missing Resp or result throws JSONException.
		 if(envelopObj.has("ResDetails")){
			 
			 return envelopObj.getJSONObject("ResDetails").getJSONObject("Resp").getString("result");
		 }else{
			 return envelopObj.getJSONObject("Resp").getString("result");
		 }    	
	}
	
	/**
	 * Maps the type of each Cred under ResDetails/type/Creds to its Datacode.
	 */
	public final HashMap<String, String> readCredsByType(String type, JSONObject jsonObject) throws JSONException{
		
		// The map holds at most five keys, SIGN, TOKEN, CRED, ARPC and CODE, matched
		// case-sensitively, and other types are skipped. ResDetails, the given child and
		// Creds/Cred must exist or getJSONObject and get throw.
		HashMap<String, String> credMap=new HashMap<String, String>();
		
		// A repeated Cred stores the same five types as a single one.
		if(jsonObject.getJSONObject("ResDetails").getJSONObject(type).getJSONObject("Creds").get("Cred") instanceof JSONArray){
			// For repeated Creds a later credential of the same type replaces an earlier one.
			// Example: [SIGN=a, sign=b, SIGN=c] yields {SIGN=c}, because sign in lower case is not
			// in the list.
			JSONArray creds = jsonObject.getJSONObject("ResDetails").getJSONObject(type).getJSONObject("Creds").getJSONArray("Cred");
			for (int i = 0; i < creds.length(); i++) {
				// Every Cred needs a type. A Cred whose type is one of the five also needs a
				// Datacode, or getString throws and the map is lost to the caller's catch.
				if (Arrays.asList("SIGN", "TOKEN", "CRED", "ARPC", "CODE").contains(creds.getJSONObject(i).getString("type"))) {
					credMap.put(creds.getJSONObject(i).getString("type"), creds.getJSONObject(i).getString("Datacode"));
				}
			}
		}else if(jsonObject.getJSONObject("ResDetails").getJSONObject(type).getJSONObject("Creds").get("Cred") instanceof JSONObject){
			
			 JSONObject credsObject=jsonObject.getJSONObject("ResDetails").getJSONObject(type).getJSONObject("Creds");
	         if(credsObject.optJSONObject("Cred")!=null){
	            
	             JSONObject cObj             = credsObject.getJSONObject("Cred");
	             // A type outside the five cases falls through the switch, and the map stays
	             // empty.
	             switch (cObj.getString("type")){
		             case "SIGN":
		            	 credMap.put("SIGN", cObj.getString("Datacode"));
		                 break;
		             case "TOKEN":
		                 credMap.put("TOKEN", cObj.getString("Datacode"));
		                 break;
		             case "CRED":
		            	 credMap.put("CRED", cObj.getString("Datacode"));
		                 break;
		             case "ARPC":
		            	 credMap.put("ARPC", cObj.getString("Datacode"));
		                 break;
		             case "CODE":
		            	 credMap.put("CODE", cObj.getString("Datacode"));
		                 break;
	             }
	         }
		}
		
		// The map is empty when Cred is neither an array nor an object, for example an empty
		// element, or when no type matched.
		return credMap;
	}
	
	/**
     * Reads msg and errCode from a Resp element.
     */
    public final HashMap<String, String> readStatus(JSONObject resp) throws JSONException {
        // Both msg and errCode must exist, and a missing one throws. Callers set the failure flag
        // before calling, so their catch returns with the flag false but without message or error
        // code.
        HashMap<String, String> status = new HashMap<>();
        status.put("msg", resp.getString("msg"));
        status.put("errCode", resp.getString("errCode"));
        return status;
    }

    /**
     * Reads orgId and msgId from the Head element.
     */
    public final HashMap<String, String> readHeadIds(JSONObject header) throws JSONException {
        // Builds the same orgId/msgId map as readHead and throws on the same missing keys, so
        // either can be used for a Head element.
        HashMap<String, String> headMap = new HashMap<>();
        headMap.put("orgId", header.getString("orgId"));
        headMap.put("msgId", header.getString("msgId"));
        return headMap;
    }

	/**
	 * Builds a transaction from its details; remarks, parties, tokens and VPAs are read only when detailed.
	 */
	public final Transaction parseTransactionList(TxnList txnList, boolean detailed) {

		// Runs outside any try, so an exception here propagates to the calling parser's catch.
		// Examples are a null details list, a detail with a null name or a failed cast.
		Transaction transaction = new Transaction();

		for (int i = 0; i < txnList.getTransaction().getDetails().size(); i++) {

			// The cast requires the details list to hold AddressDetail entries; any other element
			// type throws ClassCastException.
			AddressDetail detail = (AddressDetail) txnList.getTransaction().getDetails().get(i);

			// TxnId, TxnStatus, TxnType, TxnTime, TxnAmount, paymentMode, upiRefId,
			// toWalletAddress and toName are copied whatever detailed is, so the recipient fields
			// are always read. Names match ignoring case, and a later duplicate name wins.
			if (detail.getName().equalsIgnoreCase("TxnId")) {
				transaction.setTxnId(detail.getValue());
			}

			if (detail.getName().equalsIgnoreCase("TxnStatus")) {
				transaction.setTxnStatus(detail.getValue());
			}

			if (detail.getName().equalsIgnoreCase("TxnType")) {
				transaction.setTxnType(detail.getValue());
			}

			if (detail.getName().equalsIgnoreCase("TxnTime")) {
				transaction.setTxnTime(detail.getValue());
			}

			if (detail.getName().equalsIgnoreCase("TxnAmount")) {
				transaction.setTxnAmount(detail.getValue());
			}

			if (detail.getName().equalsIgnoreCase("paymentMode")) {
				transaction.setPaymentMode(detail.getValue());
			}

			if (detail.getName().equalsIgnoreCase("upiRefId")) {
				transaction.setUpiRefId(detail.getValue());
			}

			if (detail.getName().equalsIgnoreCase("toWalletAddress")) {
				transaction.setToWalletAddress(detail.getValue());
			}

			if (detail.getName().equalsIgnoreCase("toName")) {
				transaction.setToName(detail.getValue());
			}

			// With detailed true, the block below sets toWalletAddress and toName a second time
			// with the same value. It also adds TxnRemark, fromWalletAddress, fromName, tokens,
			// payeeVpa and payerVpa.
			if (detailed) {

				if (detail.getName().equalsIgnoreCase("TxnRemark")) {
					transaction.setTxnRemark(detail.getValue());
				}

				if (detail.getName().equalsIgnoreCase("fromWalletAddress")) {
					transaction.setFromWalletAddress(detail.getValue());
				}

				if (detail.getName().equalsIgnoreCase("fromName")) {
					transaction.setFromName(detail.getValue());
				}

				if (detail.getName().equalsIgnoreCase("toWalletAddress")) {
					transaction.setToWalletAddress(detail.getValue());
				}

				if (detail.getName().equalsIgnoreCase("toName")) {
					transaction.setToName(detail.getValue());
				}

				if (detail.getName().equalsIgnoreCase("tokens")) {
					transaction.setTokens(detail.getValue());
				}

				if (detail.getName().equalsIgnoreCase("payeeVpa")) {
					transaction.setPayeeVpa(detail.getValue());
				}

				if (detail.getName().equalsIgnoreCase("payerVpa")) {
					transaction.setPayerVpa(detail.getValue());
				}
			}
		}

		return transaction;
	}

	/**
	 * Reads ns2:RespDeLinkAccount into an AccountHolder. The outcome goes to active, msg to
	 * holderCode, errCode to holderName, orgId to holderVpa and msgId to holderPhone.
	 */
	public AccountHolder parseDeLinkAccount(String response) {

		AccountHolder accountHolder = new AccountHolder();

		try {

			JSONObject xml = org.json.XML.toJSONObject(response);
			// getResult runs on the root before envelope is bound; the next line fetches the same
			// element again.
			String result = getResult(xml.getJSONObject("ns2:RespDeLinkAccount"));
			
			JSONObject envelope = xml.getJSONObject("ns2:RespDeLinkAccount");

			if(result.equalsIgnoreCase("SUCCESS")){
				accountHolder.setActive(true);
			}else{
				accountHolder.setActive(false);
				
				// Failure status is read from ResDetails/Resp, so a failure response needs
				// ResDetails even though success needs nothing beyond the result.
				HashMap<String, String> status = readStatus(envelope.getJSONObject("ResDetails").getJSONObject("Resp"));
				
				if (!TextUtils.isEmpty(status.get("msg"))) {
					accountHolder.setHolderCode(status.get("msg"));
				}
				
				if (!TextUtils.isEmpty(status.get("errCode"))) {
					accountHolder.setHolderName(status.get("errCode"));
				}
			}

			HashMap<String, String> headMap = readHead(envelope.getJSONObject("Head"));

			if (!TextUtils.isEmpty(headMap.get("orgId"))) {
				accountHolder.setHolderVpa(headMap.get("orgId"));
			}

			if (!TextUtils.isEmpty(headMap.get("msgId"))) {
				accountHolder.setHolderPhone(headMap.get("msgId"));
			}

		} catch (Exception e) {
			AppLogger.getInstance().logError(e);
			return accountHolder;
		}

		AppLogger.getInstance().logInfo("ReqDeLinkAccount Response: ", new Gson().toJson(accountHolder));
		return accountHolder;
	}

	/**
	 * Reads RespGetAllDispute and returns an ItemList holding one DisputeInfo per Dispute.
	 */
	public ItemList parseGetAllDispute(String response) {

		// The ItemList is filled with DisputeInfo items in document order; the Head ids and the
		// outcome go on the list itself.
		ItemList itemList = new ItemList();

		try {

			JSONObject xml = org.json.XML.toJSONObject(response);
			String result = getResult(xml.getJSONObject("ns2:RespGetAllDispute"));
			
			JSONObject envelope = xml.getJSONObject("ns2:RespGetAllDispute");

			// Disputes are read below on both outcomes, so a failed response can still list items.
			if(result.equalsIgnoreCase("SUCCESS")){
				itemList.setSuccess(true);
			}else{
				itemList.setSuccess(false);
				
				HashMap<String, String> status = readStatus(envelope.getJSONObject("ResDetails").getJSONObject("Resp"));
				
				if (!TextUtils.isEmpty(status.get("msg"))) {
					itemList.setMessage(status.get("msg"));
				}
				
				if (!TextUtils.isEmpty(status.get("errCode"))) {
					itemList.setErrorCode(status.get("errCode"));
				}
			}
			
			// One DisputeInfo is created up front. The single-Dispute case fills it, and the
			// repeated case uses it as the first item.
			DisputeInfo disputeInfo = new DisputeInfo();
			
			// ResDetails/User is required even though Disputes is optional, and a missing User
			// throws before any item is added.
			if(envelope.getJSONObject("ResDetails").getJSONObject("User").has("Disputes")){
				
				// A lone Dispute is a JSONObject and a repeated one a JSONArray. Any other form,
				// such as an empty element, sets no fields but still reaches the final add.
				Object obj = envelope.getJSONObject("ResDetails").getJSONObject("User").getJSONObject("Disputes").get("Dispute");
				
				if(obj instanceof JSONObject){
					
					Gson objGson = new Gson();
					// The single Dispute object becomes one DisputeList, and its name/value pairs
					// come from getDisputes.
					DisputeList disputeList = objGson.fromJson(String.valueOf(envelope.getJSONObject("ResDetails").getJSONObject("User").getJSONObject("Disputes").getJSONObject("Dispute")), DisputeList.class);
					
					if(disputeList != null && disputeList.getDisputes() != null && disputeList.getDisputes().size() > 0){
						
						for(int j = 0; j < disputeList.getDisputes().size(); j++) {
							
							// The seven names match ignoring case. Example: entries [disputeId=D1,
							// Amount=50, note=x] set disputeId D1 and amount 50 and drop note. A
							// repeated name keeps the later value.
							if(disputeList.getDisputes().get(j).getName().equalsIgnoreCase("disputeId")){
								disputeInfo.setDisputeId(disputeList.getDisputes().get(j).getValue());
							}
							
							if(disputeList.getDisputes().get(j).getName().equalsIgnoreCase("txnId")){
								disputeInfo.setTxnId(disputeList.getDisputes().get(j).getValue());
							}
							
							if(disputeList.getDisputes().get(j).getName().equalsIgnoreCase("amount")){
								disputeInfo.setAmount(disputeList.getDisputes().get(j).getValue());
							}
							
							if(disputeList.getDisputes().get(j).getName().equalsIgnoreCase("status")){
								disputeInfo.setStatus(disputeList.getDisputes().get(j).getValue());
							}
							
							if(disputeList.getDisputes().get(j).getName().equalsIgnoreCase("resolutionMsg")){
								disputeInfo.setResolutionMsg(disputeList.getDisputes().get(j).getValue());
							}
							
							if(disputeList.getDisputes().get(j).getName().equalsIgnoreCase("disputeOf")){
								disputeInfo.setDisputeOf(disputeList.getDisputes().get(j).getValue());
							}
							
							if(disputeList.getDisputes().get(j).getName().equalsIgnoreCase("time")){
								disputeInfo.setTime(disputeList.getDisputes().get(j).getValue());
							}
						}
					}
					
				}else if(obj instanceof JSONArray){
					
					// The array is read as a List<DisputeList>, one DisputeList per Dispute
					// element, each holding that dispute's name/value pairs.
					Type disputeListType=new TypeToken<List<DisputeList>>(){}.getType();
					
					Gson objGson = new Gson();
					List<DisputeList> dispList = objGson.fromJson(String.valueOf(envelope.getJSONObject("ResDetails").getJSONObject("User").getJSONObject("Disputes").getJSONArray("Dispute")), disputeListType);
					
					if(dispList != null && dispList.size() > 0){
						
						// For three Dispute elements, the first is added at i = 1 and the second
						// at i = 2, and the add after the branches supplies the third, keeping
						// document order. An empty array leaves one empty DisputeInfo for that
						// final add.
						for(int i = 0; i < dispList.size(); i++) {
							
							// Each dispute after the first starts a new DisputeInfo. The one
							// before is added here, and the last one below.
							if (i > 0) {
								itemList.addItem(disputeInfo);
								disputeInfo = new DisputeInfo();
							}
							
							// Within one dispute a repeated name overwrites the earlier value, and
							// a dispute with no entries still yields an empty DisputeInfo.
							for(int j=0; j < dispList.get(i).getDisputes().size(); j++) {
								
								if(dispList.get(i).getDisputes().get(j).getName().equalsIgnoreCase("disputeId")){
									disputeInfo.setDisputeId(dispList.get(i).getDisputes().get(j).getValue());
								}
								
								if(dispList.get(i).getDisputes().get(j).getName().equalsIgnoreCase("txnId")){
									disputeInfo.setTxnId(dispList.get(i).getDisputes().get(j).getValue());
								}
								
								if(dispList.get(i).getDisputes().get(j).getName().equalsIgnoreCase("amount")){
									disputeInfo.setAmount(dispList.get(i).getDisputes().get(j).getValue());
								}
								
								if(dispList.get(i).getDisputes().get(j).getName().equalsIgnoreCase("status")){
									disputeInfo.setStatus(dispList.get(i).getDisputes().get(j).getValue());
								}
								
								if(dispList.get(i).getDisputes().get(j).getName().equalsIgnoreCase("resolutionMsg")){
									disputeInfo.setResolutionMsg(dispList.get(i).getDisputes().get(j).getValue());
								}
								
								if(dispList.get(i).getDisputes().get(j).getName().equalsIgnoreCase("disputeOf")){
									disputeInfo.setDisputeOf(dispList.get(i).getDisputes().get(j).getValue());
								}
								
								if(dispList.get(i).getDisputes().get(j).getName().equalsIgnoreCase("time")){
									disputeInfo.setTime(dispList.get(i).getDisputes().get(j).getValue());
								}
							}
						}
					}
				}
			}
			
			// One DisputeInfo is added here on every path that reaches it, including responses
			// without Disputes. A repeated Dispute has added the ones before the last above.
			itemList.addItem(disputeInfo);

			// Head is read after the items are added, so a Head without orgId or msgId keeps the
			// items and loses only the ids and the info log.
			HashMap<String, String> headMap = readHead(envelope.getJSONObject("Head"));

			if (!TextUtils.isEmpty(headMap.get("orgId"))) {
				itemList.setOrgId(headMap.get("orgId"));
			}

			if (!TextUtils.isEmpty(headMap.get("msgId"))) {
				itemList.setMsgId(headMap.get("msgId"));
			}

		} catch (Exception e) {
			
			// The inner catch runs only if logging the first exception itself throws. In that case
			// the list is marked failed with RESPONSE_PARSING_ERROR and the logging exception's
			// message.
			try{
				AppLogger.getInstance().logError(e);
				return itemList;
			}catch(Exception e1){	
				AppLogger.getInstance().logError(e1);
				itemList.setSuccess(false);
				itemList.setErrorCode(ErrorCodes.RESPONSE_PARSING_ERROR+"");
				itemList.setMessage(e1.getMessage());
				return itemList;
			}
		}

		AppLogger.getInstance().logInfo("GetAllRaisedDispute Response: ", new Gson().toJson(itemList));
		return itemList;
	}

	/**
	 * Reads ns2:RespGetTxn into a TransactionBundle. Bank contact details and transaction records
	 * come from ResDetails/User on both outcomes, then the amount summary with its denominations,
	 * and finally the Resp errCode again and the Head ids. On failure msg goes to subtitle and
	 * errCode to title; orgId goes to code and msgId to message. Amount, Denominations and
	 * Denomination are required further down, so a response without them keeps the records already
	 * added but loses the status title and Head ids.
	 */
	public TransactionBundle parseGetTxn(String response) {

		TransactionBundle transactionBundle = new TransactionBundle();

		try {

			JSONObject xml = org.json.XML.toJSONObject(response);
			JSONObject envelope = xml.getJSONObject("ns2:RespGetTxn");
			String result = getResult(envelope);
			
			if(result.equalsIgnoreCase("SUCCESS")){
				transactionBundle.setActive(true);
			}else{
				transactionBundle.setActive(false);
				
				HashMap<String, String> status = readStatus(envelope.getJSONObject("ResDetails").getJSONObject("Resp"));
				
				if (!TextUtils.isEmpty(status.get("msg"))) {
					transactionBundle.setSubtitle(status.get("msg"));
				}
				
				if (!TextUtils.isEmpty(status.get("errCode"))) {
					transactionBundle.setTitle(status.get("errCode"));
				}
			}
			
			// BankDetails and Bank are optional. Contact fields are read only when Bank is a
			// JSONArray, so a lone Bank object leaves the contact unset.
			if(envelope.getJSONObject("ResDetails").getJSONObject("User").has("BankDetails")){
				if(envelope.getJSONObject("ResDetails").getJSONObject("User").getJSONObject("BankDetails").has("Bank")){
					if(envelope.getJSONObject("ResDetails").getJSONObject("User").getJSONObject("BankDetails").get("Bank") instanceof JSONArray){
						
						if(envelope.getJSONObject("ResDetails").getJSONObject("User").has("BankDetails")){
							
							Gson objGson = new Gson();
							// The whole BankDetails object is deserialized, and its getDetails
							// entries are scanned. accountNumberMasked, userName and bankName go
							// to the contact, matched ignoring case, with the last duplicate
							// winning.
							BankDetailsList bankList = objGson.fromJson(String.valueOf(envelope.getJSONObject("ResDetails").getJSONObject("User").getJSONObject("BankDetails")), BankDetailsList.class);
							
							for(int i = 0; i < bankList.getDetails().size(); i++) {
								
								AddressDetail addressDetail = bankList.getDetails().get(i);
								
								if (addressDetail.getName().equalsIgnoreCase("accountNumberMasked")) {
									transactionBundle.getContact().setAccountNumberMasked(addressDetail.getValue());
								}
								
								if (addressDetail.getName().equalsIgnoreCase("userName")) {
									transactionBundle.getContact().setUserName(addressDetail.getValue());
								}
								
								if (addressDetail.getName().equalsIgnoreCase("bankName")) {
									transactionBundle.getContact().setBankName(addressDetail.getValue());
								}
							}
						}
					}
				}
			}

			// Transactions is optional. A lone Transaction becomes one record read from its
			// details, and a repeated one becomes one record per element.
			if(envelope.getJSONObject("ResDetails").getJSONObject("User").has("Transactions")){
				if(envelope.getJSONObject("ResDetails").getJSONObject("User").getJSONObject("Transactions").get("Transaction") instanceof JSONObject){
					Object transactionsObj = envelope.getJSONObject("ResDetails").getJSONObject("User").getJSONObject("Transactions").get("Transaction");
					if(transactionsObj instanceof JSONObject) {
						
						Gson objGson = new Gson();
						DetailList detailList = objGson.fromJson(envelope.getJSONObject("ResDetails").getJSONObject("User").getJSONObject("Transactions").getJSONObject("Transaction").toString(), DetailList.class);
						
						TransactionRecord transactionRecord = new TransactionRecord();
						
						// The same fourteen names as the array branch below are copied, matched
						// ignoring case. The record is added even when the Transaction has no
						// details.
						if (detailList != null && detailList.getDetails() != null && detailList.getDetails().size() > 0) {	
							for(int j = 0; j < detailList.getDetails().size(); j++) {
								
								if(detailList.getDetails().get(j).getName().equalsIgnoreCase("TxnId")){
									transactionRecord.setTxnId(detailList.getDetails().get(j).getValue());
								}
								
								if(detailList.getDetails().get(j).getName().equalsIgnoreCase("TxnAmount")){
									transactionRecord.setTxnAmount(detailList.getDetails().get(j).getValue());
								}
								
								if(detailList.getDetails().get(j).getName().equalsIgnoreCase("TxnStatus")){
									transactionRecord.setTxnStatus(detailList.getDetails().get(j).getValue());
								}
								
								if(detailList.getDetails().get(j).getName().equalsIgnoreCase("TxnType")){
									transactionRecord.setTxnType(detailList.getDetails().get(j).getValue());
								}
								
								if(detailList.getDetails().get(j).getName().equalsIgnoreCase("TxnRemark")){
									transactionRecord.setTxnRemark(detailList.getDetails().get(j).getValue());
								}
								
								if(detailList.getDetails().get(j).getName().equalsIgnoreCase("fromWalletAddress")){
									transactionRecord.setFromWalletAddress(detailList.getDetails().get(j).getValue());
								}
								
								if(detailList.getDetails().get(j).getName().equalsIgnoreCase("fromName")){
									transactionRecord.setFromName(detailList.getDetails().get(j).getValue());
								}
								
								if(detailList.getDetails().get(j).getName().equalsIgnoreCase("toWalletAddress")){
									transactionRecord.setToWalletAddress(detailList.getDetails().get(j).getValue());
								}
								
								if(detailList.getDetails().get(j).getName().equalsIgnoreCase("toName")){
									transactionRecord.setToName(detailList.getDetails().get(j).getValue());
								}
								
								if(detailList.getDetails().get(j).getName().equalsIgnoreCase("TxnTime")){
									transactionRecord.setTxnTime(detailList.getDetails().get(j).getValue());
								}
								
								if(detailList.getDetails().get(j).getName().equalsIgnoreCase("paymentMode")){
									transactionRecord.setPaymentMode(detailList.getDetails().get(j).getValue());
								}
								
								if(detailList.getDetails().get(j).getName().equalsIgnoreCase("upiRefId")){
									transactionRecord.setUpiRefId(detailList.getDetails().get(j).getValue());
								}
								
								if(detailList.getDetails().get(j).getName().equalsIgnoreCase("payeeVpa")){
									transactionRecord.setPayeeVpa(detailList.getDetails().get(j).getValue());
								}
								
								if(detailList.getDetails().get(j).getName().equalsIgnoreCase("payerVpa")){
									transactionRecord.setPayerVpa(detailList.getDetails().get(j).getValue());
								}
							}
						}
						
						transactionBundle.addTransaction(transactionRecord);
					}
				} else if (envelope.getJSONObject("ResDetails").getJSONObject("User").getJSONObject("Transactions").get("Transaction") instanceof JSONArray){
					
					Gson objGson = new Gson();
					// Here the whole Transactions object goes to TransactionList, and each
					// TransactionEntry's fields fill one TransactionRecord in document order.
					// Unlike parseGetAllTxn, type and time come from TxnType and TxnTime.
					TransactionList transactionList = objGson.fromJson(String.valueOf(envelope.getJSONObject("ResDetails").getJSONObject("User").getJSONObject("Transactions")), TransactionList.class);
					
					if(transactionList != null && transactionList.getTransactions() != null && transactionList.getTransactions().size() > 0) {	
						for(int i = 0; i < transactionList.getTransactions().size(); i++) {
							
							TransactionEntry transactionEntry = transactionList.getTransactions().get(i);
							TransactionRecord transactionRecord = new TransactionRecord();
							
							for(int j = 0; j < transactionEntry.getFields().size(); j++) {
								
								if(transactionEntry.getFields().get(j).getName().equalsIgnoreCase("TxnId")){
									transactionRecord.setTxnId(transactionEntry.getFields().get(j).getValue());
								}
								
								if(transactionEntry.getFields().get(j).getName().equalsIgnoreCase("TxnAmount")){
									transactionRecord.setTxnAmount(transactionEntry.getFields().get(j).getValue());
								}
								
								if(transactionEntry.getFields().get(j).getName().equalsIgnoreCase("TxnStatus")){
									transactionRecord.setTxnStatus(transactionEntry.getFields().get(j).getValue());
								}
								
								if(transactionEntry.getFields().get(j).getName().equalsIgnoreCase("TxnType")){
									transactionRecord.setTxnType(transactionEntry.getFields().get(j).getValue());
								}
								
								if(transactionEntry.getFields().get(j).getName().equalsIgnoreCase("TxnRemark")){
									transactionRecord.setTxnRemark(transactionEntry.getFields().get(j).getValue());
								}
								
								if(transactionEntry.getFields().get(j).getName().equalsIgnoreCase("fromWalletAddress")){
									transactionRecord.setFromWalletAddress(transactionEntry.getFields().get(j).getValue());
								}
								
								if(transactionEntry.getFields().get(j).getName().equalsIgnoreCase("fromName")){
									transactionRecord.setFromName(transactionEntry.getFields().get(j).getValue());
								}
								
								if(transactionEntry.getFields().get(j).getName().equalsIgnoreCase("toWalletAddress")){
									transactionRecord.setToWalletAddress(transactionEntry.getFields().get(j).getValue());
								}
								
								if(transactionEntry.getFields().get(j).getName().equalsIgnoreCase("toName")){
									transactionRecord.setToName(transactionEntry.getFields().get(j).getValue());
								}
								
								if(transactionEntry.getFields().get(j).getName().equalsIgnoreCase("TxnTime")){
									transactionRecord.setTxnTime(transactionEntry.getFields().get(j).getValue());
								}
								
								if(transactionEntry.getFields().get(j).getName().equalsIgnoreCase("paymentMode")){
									transactionRecord.setPaymentMode(transactionEntry.getFields().get(j).getValue());
								}
								
								if(transactionEntry.getFields().get(j).getName().equalsIgnoreCase("upiRefId")){
									transactionRecord.setUpiRefId(transactionEntry.getFields().get(j).getValue());
								}
								
								if(transactionEntry.getFields().get(j).getName().equalsIgnoreCase("payeeVpa")){
									transactionRecord.setPayeeVpa(transactionEntry.getFields().get(j).getValue());
								}
								
								if(transactionEntry.getFields().get(j).getName().equalsIgnoreCase("payerVpa")){
									transactionRecord.setPayerVpa(transactionEntry.getFields().get(j).getValue());
								}
							}
							
							transactionBundle.addTransaction(transactionRecord);
						}
					}
				}
			}

			// Amount is optional for the total and currency, but once Amount exists its value and
			// curr must both be present or getString throws.
			if(envelope.getJSONObject("ResDetails").getJSONObject("User").has("Amount")){
				String totalAmount = envelope.getJSONObject("ResDetails").getJSONObject("User").getJSONObject("Amount").getString("value");
				String currency = envelope.getJSONObject("ResDetails").getJSONObject("User").getJSONObject("Amount").getString("curr");					
				transactionBundle.getSummary().setAmount(totalAmount);
				transactionBundle.getSummary().setCurrency(currency);
			}
			
			// From here Amount, Denominations and Denomination are all required. A missing one
			// throws, and the catch returns the bundle without the Resp errCode or Head ids.
			Object obj = envelope.getJSONObject("ResDetails").getJSONObject("User").getJSONObject("Amount").getJSONObject("Denominations").get("Denomination");
			
			if(obj instanceof JSONArray){
				
				Gson objGson = new Gson();
				DenominationList denominationList = objGson.fromJson(String.valueOf(envelope.getJSONObject("ResDetails").getJSONObject("User").getJSONObject("Amount").getJSONObject("Denominations")), DenominationList.class);
						
				// serialNumberList is reassigned for each item, so each denomination gets its own
				// list.
				ArrayList<String> serialNumberList = null;
				
				for (int i = 0; i < denominationList.getDenominations().size(); i++) {
					
					DenominationItem denominationItem = denominationList.getDenominations().get(i);
					// value and count default to empty strings when missing or empty, so
					// addDenomination never receives null for them from this branch.
					String denomination = "";
					String count = "";
					String serialNumbers = "";
					
					if (!TextUtils.isEmpty(denominationItem.getValue())) {
						denomination = denominationItem.getValue();
					}
					
					if (!TextUtils.isEmpty(denominationItem.getCount())) {
						count = denominationItem.getCount();
					}
					
					// Strips one leading [ and one trailing ], then every apostrophe. Example:
					// ['A1','B2'] becomes A1,B2 and splits into A1 and B2. Spaces are not trimmed,
					// so ['A1', 'B2'] gives A1 and " B2".
					serialNumbers = denominationItem.getSerialNumbers().replaceAll("^\\[|]$", "").replaceAll("'", "");
					
					if (!TextUtils.isEmpty(serialNumbers)) {
						// Arrays.asList is copied into a new ArrayList, so the list passed on is
						// resizable and independent of the split array.
						serialNumberList = new ArrayList<String>(Arrays.asList(serialNumbers.split(",")));
						transactionBundle.getSummary().addDenomination(denomination, count, serialNumberList);
					} else {
						// An empty serial list is passed as null rather than as an empty list.
						transactionBundle.getSummary().addDenomination(denomination, count, null);
					}
				}
			} else if(obj instanceof JSONObject){
				
				// A lone Denomination is read directly from the JSONObject. serialNumbers, value
				// and count are all required here, unlike the array branch, where value and count
				// may be missing.
				String serialNumbers = ((JSONObject) obj).getString("serialNumbers").replaceAll("^\\[|]$", "").replaceAll("'", "");
				
				if (!TextUtils.isEmpty(serialNumbers)) {
					ArrayList<String> serialNumberList = new ArrayList<String>(Arrays.asList(serialNumbers.split(",")));
					transactionBundle.getSummary().addDenomination(((JSONObject) obj).getString("value"), ((JSONObject) obj).getString("count"), serialNumberList);
				} else {
					transactionBundle.getSummary().addDenomination(((JSONObject) obj).getString("value"), ((JSONObject) obj).getString("count"), null);
				}
			}
			
			// readStatus runs again on both outcomes, so ResDetails/Resp must carry msg and
			// errCode even on SUCCESS. A non-empty errCode then overwrites title, matching what
			// the failure branch already set.
			HashMap<String, String> status = readStatus(envelope.getJSONObject("ResDetails").getJSONObject("Resp"));

			if (!TextUtils.isEmpty(status.get("errCode"))) {

				transactionBundle.setTitle(status.get("errCode"));
			}
			
			// Head ids go to code and message, while the failure msg went to subtitle.
			HashMap<String, String> headMap = readHead(envelope.getJSONObject("Head"));

			if (!TextUtils.isEmpty(headMap.get("orgId"))) {

				transactionBundle.setCode(headMap.get("orgId"));
			}

			if (!TextUtils.isEmpty(headMap.get("msgId"))) {
				transactionBundle.setMessage(headMap.get("msgId"));
			}
		} catch (Exception e) {
			
			AppLogger.getInstance().logError(e);
			return transactionBundle;
		}

		AppLogger.getInstance().logInfo("RespGetTxn Response ", new Gson().toJson(transactionBundle));
		return transactionBundle;
	}

	/**
	 * Reads ns2:RespListAccPvd into an AddressBook. The outcome goes to enabled, msg to
	 * description, errCode to title, each AccPvd to an Entry, orgId to code and msgId to label.
	 * Status comes from the root's Resp, and providers are read on both outcomes.
	 */
	public AddressBook parseListAccPvd(String response) {
		
		AddressBook addressBook = new AddressBook();

		try {

			JSONObject xml = org.json.XML.toJSONObject(response);
			JSONObject envelope = xml.getJSONObject("ns2:RespListAccPvd");
			String result = getResult(envelope);
			
			if (result.equalsIgnoreCase("SUCCESS")) {

				addressBook.setEnabled(true);
			} else {

				addressBook.setEnabled(false);
				HashMap<String, String> status = readStatus(envelope.getJSONObject("Resp"));

				if (!TextUtils.isEmpty(status.get("msg"))) {

					addressBook.setDescription(status.get("msg"));
				}

				if (!TextUtils.isEmpty(status.get("errCode"))) {

					addressBook.setTitle(status.get("errCode"));
				}
			}
			
			// The guard requires AccPvdList with an AccPvd child; otherwise no entries are added
			// and parsing continues to the Head.
			if (envelope.has("AccPvdList") && envelope.getString("AccPvdList") != null && !envelope.getString("AccPvdList").isEmpty() && envelope.getJSONObject("AccPvdList").has("AccPvd")) {
				
				Object object = envelope.getJSONObject("AccPvdList").get("AccPvd");
				
				// Several AccPvd elements become a JSONArray and are added in document order; a
				// single one is a JSONObject and becomes one Entry.
				if (object instanceof JSONArray) {
					
					Gson gson = new Gson();
					List<Entry> oCores = gson.fromJson(String.valueOf(object), new TypeToken<List<Entry>>(){}.getType());
					
					for (int i = 0; i < oCores.size(); i++) {
						addressBook.addEntry(oCores.get(i));
					}
				} else if (object instanceof JSONObject) {
					
					Gson gson = new Gson();
					addressBook.addEntry(gson.fromJson(String.valueOf(object), Entry.class));
				}
			}

			HashMap<String, String> headMap = readHead(envelope.getJSONObject("Head"));

			if (!TextUtils.isEmpty(headMap.get("orgId"))) {

				addressBook.setCode(headMap.get("orgId"));
			}

			if (!TextUtils.isEmpty(headMap.get("msgId"))) {

				addressBook.setLabel(headMap.get("msgId"));
			}
		} catch (Exception e) {

			AppLogger.getInstance().logError(e);
			return addressBook;
		}

		AppLogger.getInstance().logInfo("List Acc Pvd Response: ", new Gson().toJson(addressBook));
		return addressBook;
	}

	/**
	 * Follows the parseListAccPvd shape for ns2:RespListAccount. Each Account under AccountList
	 * becomes a WalletAccount; msg goes to description, errCode to title, orgId to code and msgId
	 * to label.
	 */
	public WalletAccounts parseListAccount(String response, String walletAddress) {
		
		WalletAccounts walletAccounts = new WalletAccounts();

		try {

			JSONObject xml = org.json.XML.toJSONObject(response);
			JSONObject envelope = xml.getJSONObject("ns2:RespListAccount");
			String result = getResult(envelope);
			
			if (result.equalsIgnoreCase("SUCCESS")) {

				walletAccounts.setEnabled(true);
			} else {

				walletAccounts.setEnabled(false);
				HashMap<String, String> status = readStatus(envelope.getJSONObject("Resp"));

				if (!TextUtils.isEmpty(status.get("msg"))) {

					walletAccounts.setDescription(status.get("msg"));
				}

				if (!TextUtils.isEmpty(status.get("errCode"))) {

					walletAccounts.setTitle(status.get("errCode"));
				}
			}

			// AccountList with an Account child is optional, and without it the response has no
			// accounts but is otherwise complete.
			if (envelope.has("AccountList") && envelope.getString("AccountList") != null && !envelope.getString("AccountList").isEmpty() && envelope.getJSONObject("AccountList").has("Account")) {
				
				Object object = envelope.getJSONObject("AccountList").get("Account");
				
				if (object instanceof JSONArray) {
					
					Gson gson = new Gson();
					List<WalletAccount> oCores = gson.fromJson(String.valueOf(object), new TypeToken<List<WalletAccount>>(){}.getType());
					
					for (int i = 0; i < oCores.size(); i++) {
						walletAccounts.addAccount(oCores.get(i));
					}
				} else if (object instanceof JSONObject) {
					
					Gson gson = new Gson();
					walletAccounts.addAccount(gson.fromJson(String.valueOf(object), WalletAccount.class));
				}
			}

			HashMap<String, String> headMap = readHead(envelope.getJSONObject("Head"));

			if (!TextUtils.isEmpty(headMap.get("orgId"))) {

				walletAccounts.setCode(headMap.get("orgId"));
			}

			if (!TextUtils.isEmpty(headMap.get("msgId"))) {

				walletAccounts.setLabel(headMap.get("msgId"));
			}
		} catch (Exception e) {

			AppLogger.getInstance().logError(e);
			return walletAccounts;
		}

		AppLogger.getInstance().logInfo("List Account Response: ", new Gson().toJson(walletAccounts));
		return walletAccounts;
	}

	/**
	 * Follows the same shape for ns2:RespListKeys, where each key under keyList becomes a KeyInfo
	 * held by the ProfileHolder. The element names are lower-case and JSONObject keys are
	 * case-sensitive, so a KeyList element would not be found and no keys would be added.
	 */
	public ProfileHolder parseListKeys(String response) {

		ProfileHolder profileHolder = new ProfileHolder();

		try {

			JSONObject xml = org.json.XML.toJSONObject(response);
			JSONObject envelope = xml.getJSONObject("ns2:RespListKeys");
			String result = getResult(envelope);
			
			if (result.equalsIgnoreCase("SUCCESS")) {

				profileHolder.setEnabled(true);
			} else {

				profileHolder.setEnabled(false);
				HashMap<String, String> status = readStatus(envelope.getJSONObject("Resp"));

				if (!TextUtils.isEmpty(status.get("msg"))) {

					profileHolder.setDescription(status.get("msg"));
				}

				if (!TextUtils.isEmpty(status.get("errCode"))) {

					profileHolder.setTitle(status.get("errCode"));
				}
			}

			if (envelope.has("keyList") && envelope.getString("keyList") != null && !envelope.getString("keyList").isEmpty() && envelope.getJSONObject("keyList").has("key")) {
				
				Object object = envelope.getJSONObject("keyList").get("key");
				
				if (object instanceof JSONArray) {
					
					Gson gson = new Gson();
					List<KeyInfo> oCores = gson.fromJson(String.valueOf(object), new TypeToken<List<KeyInfo>>(){}.getType());
					
					for (int i = 0; i < oCores.size(); i++) {
						profileHolder.addKey(oCores.get(i));
					}
				} else if (object instanceof JSONObject) {
					
					Gson gson = new Gson();
					profileHolder.addKey(gson.fromJson(String.valueOf(object), KeyInfo.class));
				}
			}

			HashMap<String, String> headMap = readHead(envelope.getJSONObject("Head"));

			if (!TextUtils.isEmpty(headMap.get("orgId"))) {

				profileHolder.setCode(headMap.get("orgId"));
			}

			if (!TextUtils.isEmpty(headMap.get("msgId"))) {

				profileHolder.setLabel(headMap.get("msgId"));
			}
		} catch (Exception e) {

			AppLogger.getInstance().logError(e);
			return profileHolder;
		}

		AppLogger.getInstance().logInfo("ListKeys Response: ", new Gson().toJson(profileHolder));
		return profileHolder;
	}

	/**
	 * Reads ns2:RespPay into a ReferenceHolder, deserializing the whole Txn element into a
	 * Reference with Gson. Txn is required: getJSONObject throws when it is missing or not an
	 * object, and the Head ids are then lost.
	 */
	public ReferenceHolder parsePay(String response) {

		ReferenceHolder referenceHolder = new ReferenceHolder();

		try {

			JSONObject xml = org.json.XML.toJSONObject(response);
			JSONObject envelope = xml.getJSONObject("ns2:RespPay");
			String result = getResult(envelope);

			if(result.equalsIgnoreCase("SUCCESS")){
				referenceHolder.setSuccess(true);
			}else{
				referenceHolder.setSuccess(false);
				
				// Failure status comes from the root's Resp, the same place getResult reads when
				// there is no ResDetails.
				HashMap<String, String> status = readStatus(envelope.getJSONObject("Resp"));
				
				if (!TextUtils.isEmpty(status.get("msg"))) {
					referenceHolder.setMessage(status.get("msg"));
				}

				if (!TextUtils.isEmpty(status.get("errCode"))) {

					referenceHolder.setErrorCode(status.get("errCode"));
				}
			}

			Object object = envelope.getJSONObject("Txn");
			
			if (object instanceof JSONObject) {
				
				Gson gson = new Gson();
		        referenceHolder.setReference(gson.fromJson(String.valueOf(object), Reference.class));
			}
			
			HashMap<String, String> headMap = readHead(envelope.getJSONObject("Head"));

			if(!TextUtils.isEmpty(headMap.get("orgId"))){
				referenceHolder.setOrgId(headMap.get("orgId"));
			}

			if (!TextUtils.isEmpty(headMap.get("msgId"))) {
				referenceHolder.setMsgId(headMap.get("msgId"));
			}
		} catch (Exception e) {

			AppLogger.getInstance().logError(e);
			return referenceHolder;
		}

		AppLogger.getInstance().logInfo("Load Response: ", new Gson().toJson(referenceHolder));
		return referenceHolder;
	}

	/**
	 * Reads ns2:RespGetMeta into a TspConfig and reads no Head. On failure msg goes to tspStatus
	 * and errCode to tspType. The five recognised Tag names fill the TSP fields on both outcomes.
	 */
	public TspConfig parseGetMeta(String response) {

		TspConfig tspConfig = new TspConfig();

		try {

			JSONObject xml = org.json.XML.toJSONObject(response);
			JSONObject envelope = xml.getJSONObject("ns2:RespGetMeta");
			String result = getResult(envelope);
			
			if (result.equalsIgnoreCase("SUCCESS")) {

				tspConfig.setEnabled(true);
			} else {

				tspConfig.setEnabled(false);
				HashMap<String, String> status = readStatus(envelope.getJSONObject("Resp"));

				if (!TextUtils.isEmpty(status.get("msg"))) {

					tspConfig.setTspStatus(status.get("msg"));
				}

				if (!TextUtils.isEmpty(status.get("errCode"))) {

					tspConfig.setTspType(status.get("errCode"));
				}
			}

			Gson gson = new Gson();
			// Tag must be a JSONArray. With a single Tag element org.json yields a JSONObject,
			// getJSONArray throws, and the config comes back with only the outcome.
			List<KeyValuePair> tspConfigs = gson.fromJson(String.valueOf(envelope.getJSONObject("Resp").getJSONObject("Meta").getJSONArray("Tag")), new TypeToken<List<KeyValuePair>>(){}.getType());
			
			if (tspConfigs != null && tspConfigs.size() > 0) {
				
				// Names match ignoring case. Example: tags [tspName=A, MAXNUMBEROFTOKENINTXN=5]
				// set tspName to A and maxTokenTxn to 5, and other tags are ignored.
				for (int i = 0; i < tspConfigs.size(); i++) {
					
					if(tspConfigs.get(i).getName().equalsIgnoreCase("tspName")) {
						tspConfig.setTspName(tspConfigs.get(i).getValue());
					}
					
					if(tspConfigs.get(i).getName().equalsIgnoreCase("tspVpa")) {
						tspConfig.setTspVpa(tspConfigs.get(i).getValue());
					}
					
					if(tspConfigs.get(i).getName().equalsIgnoreCase("tspWalletAddress")) {
						tspConfig.setTspWalletAddress(tspConfigs.get(i).getValue());
					}
					
					if(tspConfigs.get(i).getName().equalsIgnoreCase("maxNumberOfTokenInSDK")) {
						tspConfig.setMaxTokenSdk(tspConfigs.get(i).getValue());
					}
					
					if(tspConfigs.get(i).getName().equalsIgnoreCase("maxNumberOfTokenInTxn")) {
						tspConfig.setMaxTokenTxn(tspConfigs.get(i).getValue());
					}
				}
			}
		} catch (Exception e) {

			AppLogger.getInstance().logError(e);
			return tspConfig;
		}

		AppLogger.getInstance().logInfo("Meta Response: ", new Gson().toJson(tspConfig));
		return tspConfig;
	}

	/**
	 * Reads ns2:RespOtp into an OtpResponse. It carries only the outcome, the root-level Resp
	 * status and the Head ids.
	 */
	public OtpResponse parseOtp(String response) {

		OtpResponse otpResponse = new OtpResponse();

		try {
			
			JSONObject xml = org.json.XML.toJSONObject(response);
			JSONObject envelope = xml.getJSONObject("ns2:RespOtp");
			String result = getResult(envelope);

			if(result.equalsIgnoreCase("SUCCESS")){
				otpResponse.setSuccess(true);
			}else{
				otpResponse.setSuccess(false);
				
				HashMap<String, String> status = readStatus(envelope.getJSONObject("Resp"));
				
				if (!TextUtils.isEmpty(status.get("msg"))) {
					otpResponse.setMessage(status.get("msg"));
				}

				if (!TextUtils.isEmpty(status.get("errCode"))) {
					otpResponse.setErrorCode(status.get("errCode"));
				}
			}
		
			HashMap<String, String> headMap = readHead(envelope.getJSONObject("Head"));

			if (!TextUtils.isEmpty(headMap.get("orgId"))) {
				otpResponse.setOrgId(headMap.get("orgId"));
			}

			if (!TextUtils.isEmpty(headMap.get("msgId"))) {
				otpResponse.setMsgId(headMap.get("msgId"));
			}
		} catch (Exception e) {

			AppLogger.getInstance().logError(e);
			return otpResponse;
		}

		AppLogger.getInstance().logInfo("Otp Response: ", new Gson().toJson(otpResponse));
		return otpResponse;
	}

	/**
	 * Reads the ns2:ReqPayAck root into an ErrorResponse, taking the transaction and the TOKEN and
	 * SIGN credentials from ResDetails/Payer. parseTransactionList runs in detailed mode only on
	 * SUCCESS.
	 */
	public ErrorResponse parseCollectPay(String response) {

		ErrorResponse errorResponse = new ErrorResponse();

		try {

			JSONObject xml = org.json.XML.toJSONObject(response);
			String result = getResult(xml.getJSONObject("ns2:ReqPayAck"));
			
			JSONObject envelope = xml.getJSONObject("ns2:ReqPayAck");
			
			Gson gson = new Gson();
			// Payer/Transactions is converted to TxnList before the result check, so it is needed
			// on both outcomes. A missing one throws before success is set.
			TxnList txnList = gson.fromJson(String.valueOf(envelope.getJSONObject("ResDetails").getJSONObject("Payer").getJSONObject("Transactions")), TxnList.class);
			Transaction transaction;
			
			if(result.equalsIgnoreCase("SUCCESS")){
				
				errorResponse.setSuccess(true);
				
				// Detailed mode adds the remark, sender, token and VPA fields; the failure path
				// below gets only the basic fields.
				transaction = parseTransactionList(txnList, true);
			}else{
				
				errorResponse.setSuccess(false);
				HashMap<String, String> status = readStatus(envelope.getJSONObject("ResDetails").getJSONObject("Resp"));
				
				if (!TextUtils.isEmpty(status.get("msg"))) {
					errorResponse.setMessage(status.get("msg"));
				}

				if (!TextUtils.isEmpty(status.get("errCode"))) {
					errorResponse.setErrorCode(status.get("errCode"));
				}
				
				transaction = parseTransactionList(txnList, false);
			}
			
			// The transaction is attached on both outcomes; an exception inside
			// parseTransactionList skips this and lands in this method's catch.
			errorResponse.setTransaction(transaction);
			
			// Credentials come from ResDetails/Payer.
			HashMap<String, String> credMap = readCredsByType("Payer", envelope);
			
			// Only TOKEN and SIGN are kept, and a missing one leaves its field unset rather than
			// failing.
			if (credMap.get("TOKEN") != null) {
				errorResponse.setToken(credMap.get("TOKEN"));
			}
			
			if (credMap.get("SIGN") != null) {
				errorResponse.setSign(credMap.get("SIGN"));
			}
			

			HashMap<String, String> headMap = readHead(envelope.getJSONObject("Head"));

			if (!TextUtils.isEmpty(headMap.get("orgId"))) {
				errorResponse.setOrgId(headMap.get("orgId"));
			}

			if (!TextUtils.isEmpty(headMap.get("msgId"))) {
				errorResponse.setMsgId(headMap.get("msgId"));
			}
		} catch (Exception e) {

			AppLogger.getInstance().logError(e);
			return errorResponse;
		}

		AppLogger.getInstance().logInfo("ReqPay Collect Response : ", new Gson().toJson(errorResponse));
		return errorResponse;
	}

	/**
	 * Reads ns2:RespPay, the same root as parsePay, into an ErrorResponse. It reads the
	 * credentials from the first Ref under Resp, the outcome and root-level Resp status, the Txn
	 * element as a Reference, and the Head ids.
	 */
	public ErrorResponse parsePayResponse(String response) {

		ErrorResponse errorResponse = new ErrorResponse();

		try {
			
			JSONObject xml = org.json.XML.toJSONObject(response);
			JSONObject envelope = xml.getJSONObject("ns2:RespPay");
			String result = getResult(envelope);
			JSONArray ref = null;
			
			// A single Ref arrives as a JSONObject and is read as a list of one.
			if (envelope.has("Resp") && envelope.getJSONObject("Resp") != null && envelope.getJSONObject("Resp").has("Ref"))
				ref = envelope.getJSONObject("Resp").get("Ref") instanceof JSONArray ? envelope.getJSONObject("Resp").getJSONArray("Ref") : new JSONArray().put(envelope.getJSONObject("Resp").getJSONObject("Ref"));
			
			// Only the first Ref's Creds are read; any later Ref is ignored.
			if (ref != null && ref.getJSONObject(0).has("Creds") && ref.getJSONObject(0).getString("Creds") != null && !ref.getJSONObject(0).getString("Creds").isEmpty() && ref.getJSONObject(0).getJSONObject("Creds").has("Cred")) {
				
				Object object = ref.getJSONObject(0).getJSONObject("Creds").get("Cred");
				
				// A repeated Cred becomes several credentials in document order, and a single Cred
				// becomes one.
				if (object instanceof JSONArray) {
					
					Gson gson = new Gson();
					List<CredItem> oCores = gson.fromJson(String.valueOf(object), new TypeToken<List<CredItem>>(){}.getType());
					
					for (int i = 0; i < oCores.size(); i++) {
						errorResponse.addCred(oCores.get(i));
					}
				} else if (object instanceof JSONObject) {
					
					Gson gson = new Gson();
					errorResponse.addCred(gson.fromJson(String.valueOf(object), CredItem.class));
				}
			}
			
			// Credentials are already added, so a failed payment still returns them alongside
			// success false.
			if (result.equalsIgnoreCase("SUCCESS")) {

				errorResponse.setSuccess(true);
			} else {

				errorResponse.setSuccess(false);
				HashMap<String, String> status = readStatus(envelope.getJSONObject("Resp"));

				if (!TextUtils.isEmpty(status.get("msg"))) {

					errorResponse.setMessage(status.get("msg"));
				}

				if (!TextUtils.isEmpty(status.get("errCode"))) {

					errorResponse.setErrorCode(status.get("errCode"));
				}
			}
			
			// Txn is required here as in parsePay; without it the catch returns before the Head
			// ids are read.
			Object object = envelope.getJSONObject("Txn");
			
			if (object instanceof JSONObject) {
				
				Gson gson = new Gson();
		        errorResponse.setReference(gson.fromJson(String.valueOf(object), Reference.class));
			}
			
			HashMap<String, String> headMap = readHead(envelope.getJSONObject("Head"));

			if (!TextUtils.isEmpty(headMap.get("orgId"))) {

				errorResponse.setOrgId(headMap.get("orgId"));
			}

			if (!TextUtils.isEmpty(headMap.get("msgId"))) {

				errorResponse.setMsgId(headMap.get("msgId"));
			}
		} catch (Exception e) {

			AppLogger.getInstance().logError(e);
			return errorResponse;
		}

		AppLogger.getInstance().logInfo("Pay Response: ", new Gson().toJson(errorResponse));
		return errorResponse;
	}

	/**
	 * Reads ns2:RespRegMob into a RegMobResponse. Accounts under AccountList and credentials under
	 * Resp/Creds are both read on either outcome, and each accepts one element or many.
	 */
	public RegMobResponse parseRegMob(String response) {

		RegMobResponse regMobResponse = new RegMobResponse();

		try {

			JSONObject xml = org.json.XML.toJSONObject(response);
			JSONObject envelope = xml.getJSONObject("ns2:RespRegMob");
			String result = getResult(envelope);
			
			if(result.equalsIgnoreCase("SUCCESS")){
				
				regMobResponse.setSuccess(true);
			}else{
				
				regMobResponse.setSuccess(false);
				HashMap<String, String> status = readStatus(envelope.getJSONObject("Resp"));
				
				if (!TextUtils.isEmpty(status.get("msg"))) {
					regMobResponse.setMessage(status.get("msg"));
				}
				
				if (!TextUtils.isEmpty(status.get("errCode"))) {
					regMobResponse.setErrorCode(status.get("errCode"));
				}
			}

			// AccountList with an Account child is optional; when it is missing, no accounts are
			// added.
			if (envelope.has("AccountList") && envelope.getString("AccountList") != null && !envelope.getString("AccountList").isEmpty() && envelope.getJSONObject("AccountList").has("Account")) {
				
				Object object = envelope.getJSONObject("AccountList").get("Account");
				
				if (object instanceof JSONArray) {
					
					Gson gson = new Gson();
					List<WalletAccount> oCores = gson.fromJson(String.valueOf(object), new TypeToken<List<WalletAccount>>(){}.getType());
					
					for (int i = 0; i < oCores.size(); i++) {
						regMobResponse.addAccount(oCores.get(i));
					}
				} else if (object instanceof JSONObject) {
					
					Gson gson = new Gson();
					regMobResponse.addAccount(gson.fromJson(String.valueOf(object), WalletAccount.class));
				}
			}
			
			// Once present, Creds must be an object; getJSONObject throws otherwise, for example
			// for an empty Creds element.
			if (envelope.has("Resp") && envelope.getJSONObject("Resp").has("Creds") && envelope.getJSONObject("Resp").getJSONObject("Creds") != null && envelope.getJSONObject("Resp").getJSONObject("Creds").has("Cred")) {
				
				Object object = envelope.getJSONObject("Resp").getJSONObject("Creds").get("Cred");
				
				if (object instanceof JSONArray) {
					
					Gson gson = new Gson();
					List<CredItem> oCores = gson.fromJson(String.valueOf(object), new TypeToken<List<CredItem>>(){}.getType());
					
					for (int i = 0; i < oCores.size(); i++) {
						regMobResponse.addCred(oCores.get(i));
					}
				} else if (object instanceof JSONObject) {
					
					Gson gson = new Gson();
					regMobResponse.addCred(gson.fromJson(String.valueOf(object), CredItem.class));
				}
			}
			
			
			HashMap<String, String> headMap = readHead(envelope.getJSONObject("Head"));

			if (!TextUtils.isEmpty(headMap.get("orgId"))) {
				regMobResponse.setOrgId(headMap.get("orgId"));
			}

			if (!TextUtils.isEmpty(headMap.get("msgId"))) {
				regMobResponse.setMsgId(headMap.get("msgId"));
			}
		} catch (Exception e) {

			AppLogger.getInstance().logError(e);
			return regMobResponse;
		}

		AppLogger.getInstance().logInfo("RegMob Response: ", new Gson().toJson(regMobResponse));
		return regMobResponse;
	}

	/**
	 * Reads ns2:RespCreateDevice. On SUCCESS the optional Details and SMSDetails lists under
	 * ResDetails/User fill the device and SMS fields; on failure only msg and errCode are copied.
	 * Its catch marks the response failed with RESPONSE_PARSING_ERROR and the exception message,
	 * then falls through to the log and return. The single Gson instance therefore serves both the
	 * parsing and the final log.
	 */
	public CreateDeviceResponse parseCreateDevice(String response) {

		CreateDeviceResponse createDeviceResponse = new CreateDeviceResponse();
		Gson objGson = new Gson();

		try {

			JSONObject xml = org.json.XML.toJSONObject(response);
			String result = getResult(xml.getJSONObject("ns2:RespCreateDevice"));
			
			JSONObject envelope = xml.getJSONObject("ns2:RespCreateDevice");

			if(result.equalsIgnoreCase("SUCCESS")){
				createDeviceResponse.setSuccess(true);
				
				// ResDetails/User must exist on SUCCESS, though Details and SMSDetails within it
				// are each optional.
				if(envelope.getJSONObject("ResDetails").getJSONObject("User").has("Details")){
					
					DetailList detailList = objGson.fromJson(String.valueOf(envelope.getJSONObject("ResDetails").getJSONObject("User").getJSONObject("Details")), DetailList.class);
					
					if (detailList != null && detailList.getDetails() != null && detailList.getDetails().size() > 0) {
						
						for(int i = 0; i < detailList.getDetails().size(); i++) {
							
							// Id, token, expiresIn, verified and keyword are matched ignoring
							// case, and a later duplicate wins.
							if(detailList.getDetails().get(i).getName().equalsIgnoreCase("Id")) {
								createDeviceResponse.setId(detailList.getDetails().get(i).getValue());
							}
							
							if(detailList.getDetails().get(i).getName().equalsIgnoreCase("token")) {
								createDeviceResponse.setToken(detailList.getDetails().get(i).getValue());
							}
							
							if(detailList.getDetails().get(i).getName().equalsIgnoreCase("expiresIn")) {
								createDeviceResponse.setExpiresIn(detailList.getDetails().get(i).getValue());
							}
							
							if(detailList.getDetails().get(i).getName().equalsIgnoreCase("verified")) {
								createDeviceResponse.setVerified(detailList.getDetails().get(i).getValue());
							}
							
							if(detailList.getDetails().get(i).getName().equalsIgnoreCase("keyword")) {
								createDeviceResponse.setKeyword(detailList.getDetails().get(i).getValue());
							}
						}
					}
				}
				
				if(envelope.getJSONObject("ResDetails").getJSONObject("User").has("SMSDetails")){
					
					SmsDetailsList smsDetailsList = objGson.fromJson(String.valueOf(envelope.getJSONObject("ResDetails").getJSONObject("User").getJSONObject("SMSDetails")), SmsDetailsList.class);
					
					if (smsDetailsList != null && smsDetailsList.getSmsDetails() != null && smsDetailsList.getSmsDetails().size() > 0) {
						
						for(int j = 0; j < smsDetailsList.getSmsDetails().size(); j++) {
							
							// servieProviderNum is matched with that exact spelling, ignoring
							// case; a detail named serviceProviderNum is not copied.
							if(smsDetailsList.getSmsDetails().get(j).getName().equalsIgnoreCase("servieProviderNum")) {
								createDeviceResponse.setServiceProviderNum(smsDetailsList.getSmsDetails().get(j).getValue());
							}
							
							if(smsDetailsList.getSmsDetails().get(j).getName().equalsIgnoreCase("content")) {
								createDeviceResponse.setContent(smsDetailsList.getSmsDetails().get(j).getValue());
							}
							
							if(smsDetailsList.getSmsDetails().get(j).getName().equalsIgnoreCase("priority")) {
								createDeviceResponse.setPriority(smsDetailsList.getSmsDetails().get(j).getValue());
							}
							
							if(smsDetailsList.getSmsDetails().get(j).getName().equalsIgnoreCase("channel")) {
								createDeviceResponse.setChannel(smsDetailsList.getSmsDetails().get(j).getValue());
							}
							
							if(smsDetailsList.getSmsDetails().get(j).getName().equalsIgnoreCase("to")) {
								createDeviceResponse.setTo(smsDetailsList.getSmsDetails().get(j).getValue());
							}
						}
					}
				}
				
			}else{
				createDeviceResponse.setSuccess(false);
				// The local errorCode holds msg and message holds errCode. They go to setMessage
				// and setErrorCode respectively, so msg ends up as the message and errCode as the
				// error code.
				String errorCode = envelope.getJSONObject("ResDetails").getJSONObject("Resp").getString("msg");
				String message = envelope.getJSONObject("ResDetails").getJSONObject("Resp").getString("errCode");
				
				if(!TextUtils.isEmpty(errorCode))
					createDeviceResponse.setMessage(errorCode);
				
				if(!TextUtils.isEmpty(message))
					createDeviceResponse.setErrorCode(message);
			}

			HashMap<String, String> headMap = readHeadIds(envelope.getJSONObject("Head"));

			if (!TextUtils.isEmpty(headMap.get("orgId"))) {
				
				createDeviceResponse.setOrgId(headMap.get("orgId"));
			}

			if (!TextUtils.isEmpty(headMap.get("msgId"))) {
				
				createDeviceResponse.setMsgId(headMap.get("msgId"));
			}

		} catch (Exception e) {

			AppLogger.getInstance().logError(e);
			// These settings replace whatever outcome was read before the exception, so even a
			// parsed SUCCESS becomes a failure if a later step throws.
			createDeviceResponse.setSuccess(false);
			createDeviceResponse.setErrorCode(ErrorCodes.RESPONSE_PARSING_ERROR + "");
			createDeviceResponse.setMessage(e.getMessage());
		}

		AppLogger.getInstance().logInfo("RespCreateDevice Json Response: ", objGson.toJson(createDeviceResponse));
		return createDeviceResponse;
	}

	/**
	 * Reads ns2:RespGetAllTxn into a TransactionBundle. It reads transactions only on SUCCESS. On
	 * failure it sets title to ErrorCodes.API_CALL_FAILURE rather than the server errCode, with
	 * msg in subtitle when that value is a String. Head is optional here, checked with has.
	 */
	public TransactionBundle parseGetAllTxn(String response) {
		
		TransactionBundle transactionBundle = new TransactionBundle();

		try {
			
			JSONObject xml = org.json.XML.toJSONObject(response);
			JSONObject envelope = xml.getJSONObject("ns2:RespGetAllTxn");
			// The result is read directly rather than through getResult, so ResDetails/Resp is
			// required even when the root has its own Resp.
			String result = envelope.getJSONObject("ResDetails").getJSONObject("Resp").getString("result");
			
			if(result.equalsIgnoreCase("SUCCESS")){
				
				transactionBundle.setActive(true);
				
				// Transactions must exist, because get throws on a missing key. It must also be a
				// JSONObject to yield records; an empty Transactions element is not one, so no
				// records are added and the response still counts as successful.
				if(envelope.getJSONObject("ResDetails").getJSONObject("User").get("Transactions") instanceof JSONObject){
					Object obj = envelope.getJSONObject("ResDetails").getJSONObject("User").getJSONObject("Transactions").get("Transaction");
					if(obj instanceof JSONObject) {
						
						Gson objGson = new Gson();
						DetailList detailList = objGson.fromJson(envelope.getJSONObject("ResDetails").getJSONObject("User").getJSONObject("Transactions").getJSONObject("Transaction").toString(), DetailList.class);
						
						TransactionRecord transactionRecord = new TransactionRecord();
						
						// The else-if chain lets each detail set at most one field. This response
						// uses type for the transaction type and createdAt for the time, and adds
						// tokens. Example: details [TxnId=T1, createdAt=X, TxnTime=Y] set txnId T1
						// and txnTime X, since TxnTime is not a name this chain knows.
						for (int i = 0; i < detailList.getDetails().size(); i++) {
							
							if (detailList.getDetails().get(i).getName().equalsIgnoreCase("TxnId")) {
								transactionRecord.setTxnId(detailList.getDetails().get(i).getValue());
							} else if(detailList.getDetails().get(i).getName().equalsIgnoreCase("TxnAmount")){
								transactionRecord.setTxnAmount(detailList.getDetails().get(i).getValue());
							} else if (detailList.getDetails().get(i).getName().equalsIgnoreCase("TxnStatus")) {
								transactionRecord.setTxnStatus(detailList.getDetails().get(i).getValue());
							} else if (detailList.getDetails().get(i).getName().equalsIgnoreCase("type")) {
								transactionRecord.setTxnType(detailList.getDetails().get(i).getValue());
							} else if (detailList.getDetails().get(i).getName().equalsIgnoreCase("TxnRemark")) {
								transactionRecord.setTxnRemark(detailList.getDetails().get(i).getValue());
							} else if (detailList.getDetails().get(i).getName().equalsIgnoreCase("fromWalletAddress")) {
								transactionRecord.setFromWalletAddress(detailList.getDetails().get(i).getValue());
							} else if (detailList.getDetails().get(i).getName().equalsIgnoreCase("fromName")) {
								transactionRecord.setFromName(detailList.getDetails().get(i).getValue());
							} else if (detailList.getDetails().get(i).getName().equalsIgnoreCase("toWalletAddress")) {
								transactionRecord.setToWalletAddress(detailList.getDetails().get(i).getValue());
							} else if (detailList.getDetails().get(i).getName().equalsIgnoreCase("toName")) {
								transactionRecord.setToName(detailList.getDetails().get(i).getValue());
							} else if (detailList.getDetails().get(i).getName().equalsIgnoreCase("payeeVpa")) {
								transactionRecord.setPayeeVpa(detailList.getDetails().get(i).getValue());
							} else if (detailList.getDetails().get(i).getName().equalsIgnoreCase("payerVpa")) {
								transactionRecord.setPayerVpa(detailList.getDetails().get(i).getValue());
							} else if (detailList.getDetails().get(i).getName().equalsIgnoreCase("createdAt")) {
								transactionRecord.setTxnTime(detailList.getDetails().get(i).getValue());
							} else if (detailList.getDetails().get(i).getName().equalsIgnoreCase("tokens")) {
								transactionRecord.setTokens(detailList.getDetails().get(i).getValue());
							}
						}
						
						transactionBundle.addTransaction(transactionRecord);
					}else if (obj instanceof JSONArray) {
						
						// The array is read as a List<DetailList>, one DetailList per Transaction
						// element.
						Type detailListType=new TypeToken<List<DetailList>>(){}.getType();
						JSONArray ja = envelope.getJSONObject("ResDetails").getJSONObject("User").getJSONObject("Transactions").getJSONArray("Transaction");
						
						Gson objGson = new Gson();
						List<DetailList> detailList = objGson.fromJson(String.valueOf(ja), detailListType);
						
						// One TransactionRecord is built per Transaction element and added in
						// document order, using the same name mapping as the single-object branch.
						for(int i = 0; i < detailList.size(); i++) {
							TransactionRecord transactionRecord = new TransactionRecord();
							
							for(int j = 0; j < detailList.get(i).getDetails().size(); j++) {
								
								if (detailList.get(i).getDetails().get(j).getName().equalsIgnoreCase("TxnId")) {
									transactionRecord.setTxnId(detailList.get(i).getDetails().get(j).getValue());
								} else if (detailList.get(i).getDetails().get(j).getName().equalsIgnoreCase("TxnAmount")) {
									transactionRecord.setTxnAmount(detailList.get(i).getDetails().get(j).getValue());
								} else if (detailList.get(i).getDetails().get(j).getName().equalsIgnoreCase("TxnStatus")) {
									transactionRecord.setTxnStatus(detailList.get(i).getDetails().get(j).getValue());
								} else if (detailList.get(i).getDetails().get(j).getName().equalsIgnoreCase("type")) {
									transactionRecord.setTxnType(detailList.get(i).getDetails().get(j).getValue());
								} else if (detailList.get(i).getDetails().get(j).getName().equalsIgnoreCase("TxnRemark")) {
									transactionRecord.setTxnRemark(detailList.get(i).getDetails().get(j).getValue());
								} else if (detailList.get(i).getDetails().get(j).getName().equalsIgnoreCase("fromWalletAddress")) {
									transactionRecord.setFromWalletAddress(detailList.get(i).getDetails().get(j).getValue());
								} else if (detailList.get(i).getDetails().get(j).getName().equalsIgnoreCase("fromName")) {
									transactionRecord.setFromName(detailList.get(i).getDetails().get(j).getValue());
								} else if (detailList.get(i).getDetails().get(j).getName().equalsIgnoreCase("toWalletAddress")) {
									transactionRecord.setToWalletAddress(detailList.get(i).getDetails().get(j).getValue());
								} else if (detailList.get(i).getDetails().get(j).getName().equalsIgnoreCase("toName")) {
									transactionRecord.setToName(detailList.get(i).getDetails().get(j).getValue());
								} else if (detailList.get(i).getDetails().get(j).getName().equalsIgnoreCase("payeeVpa")) {
									transactionRecord.setPayeeVpa(detailList.get(i).getDetails().get(j).getValue());
								} else if (detailList.get(i).getDetails().get(j).getName().equalsIgnoreCase("payerVpa")) {
									transactionRecord.setPayerVpa(detailList.get(i).getDetails().get(j).getValue());
								} else if (detailList.get(i).getDetails().get(j).getName().equalsIgnoreCase("createdAt")) {
									transactionRecord.setTxnTime(detailList.get(i).getDetails().get(j).getValue());
								} else if (detailList.get(i).getDetails().get(j).getName().equalsIgnoreCase("tokens")) {
									transactionRecord.setTokens(detailList.get(i).getDetails().get(j).getValue());
								}
							}
							
							transactionBundle.addTransaction(transactionRecord);
						}
					}
				}
			} else {
				transactionBundle.setActive(false);
				
				// msg is copied only when its value is a String, and a missing msg throws.
				if (envelope.getJSONObject("ResDetails").getJSONObject("Resp").get("msg") instanceof String) {
					transactionBundle.setSubtitle(envelope.getJSONObject("ResDetails").getJSONObject("Resp").getString("msg"));
				}
				
				transactionBundle.setTitle(""+ErrorCodes.API_CALL_FAILURE);
			}
			
			// Once Head exists, orgId and msgId are both required; a missing one throws into the
			// catch after everything else has been set.
			if(envelope.has("Head")){
				transactionBundle.setCode(envelope.getJSONObject("Head").getString("orgId"));
				transactionBundle.setMessage(envelope.getJSONObject("Head").getString("msgId"));
			}
		} catch (Exception e) {

			AppLogger.getInstance().logError(e);
			return transactionBundle;
		}

		AppLogger.getInstance().logInfo("Get Transaction Response : ", new Gson().toJson(transactionBundle));
		return transactionBundle;
	}

	/**
	 * Reads ns2:RespGetBankAccounts into an AccountListResponse. ResDetails/User must exist, while
	 * Accounts within it is optional and read on both outcomes. Each Account's Detail entries fill
	 * an AccountDetails, with the onus detail stored through setDefault.
	 */
	public AccountListResponse parseGetBankAccounts(String response) {

		AccountListResponse accountListResponse = new AccountListResponse();

		try {

			JSONObject xml = org.json.XML.toJSONObject(response);
			JSONObject envelope = xml.getJSONObject("ns2:RespGetBankAccounts");
			String result = getResult(envelope);

			if(result.equalsIgnoreCase("SUCCESS")){
				accountListResponse.setSuccess(true);
			}else{
				accountListResponse.setSuccess(false);
				
				HashMap<String, String> status = readStatus(envelope.getJSONObject("ResDetails").getJSONObject("Resp"));
				
				if (!TextUtils.isEmpty(status.get("msg"))) {
					accountListResponse.setMessage(status.get("msg"));
				}
				
				if (!TextUtils.isEmpty(status.get("errCode"))) {
					accountListResponse.setErrorCode(status.get("errCode"));
				}
			}

			if(envelope.getJSONObject("ResDetails").getJSONObject("User").has("Accounts")){
				Object object = envelope.getJSONObject("ResDetails").getJSONObject("User").getJSONObject("Accounts").get("Account");
				
				if(object instanceof JSONArray){
					
					Gson gson = new Gson();
					// The whole Accounts object goes to AccountList, whose getAccounts yields one
					// DetailList per Account element.
					AccountList accountList = gson.fromJson(String.valueOf(envelope.getJSONObject("ResDetails").getJSONObject("User").getJSONObject("Accounts")), AccountList.class);
					
					if(accountList != null && accountList.getAccounts() != null && accountList.getAccounts().size() > 0) {
						for (int i = 0; i < accountList.getAccounts().size(); i++) {
							
							AccountDetails accountDetails = new AccountDetails();
							DetailList detailList = accountList.getAccounts().get(i);
							
							// In this repeated case an account is added only when it has at least
							// one detail, while the single-Account branch below adds its
							// AccountDetails even when empty.
							if(detailList != null && detailList.getDetails() != null && detailList.getDetails().size() > 0) {
								// Every detail is compared with all the names, ignoring case.
								// Example: details [accountId=7, MMID=M1, onus=Y] set accountId 7,
								// mmid M1 and default Y, and unknown names are dropped.
								for (int j = 0; j < detailList.getDetails().size(); j++) {
									
									if(detailList.getDetails().get(j).getName().equalsIgnoreCase("accountId")){
										
										accountDetails.setAccountId(detailList.getDetails().get(j).getValue());
									}
									
									if(detailList.getDetails().get(j).getName().equalsIgnoreCase("accountNumber")){
										
										accountDetails.setAccountNumber(detailList.getDetails().get(j).getValue());
									}
									
									if(detailList.getDetails().get(j).getName().equalsIgnoreCase("accountNumberMasked")){
										
										accountDetails.setAccountNumberMasked(detailList.getDetails().get(j).getValue());
									}
									
									if(detailList.getDetails().get(j).getName().equalsIgnoreCase("ifsc")){
										
										accountDetails.setIfsc(detailList.getDetails().get(j).getValue());
									}
									
									if(detailList.getDetails().get(j).getName().equalsIgnoreCase("MMID")){
										
										accountDetails.setMmid(detailList.getDetails().get(j).getValue());
									}
									
									if(detailList.getDetails().get(j).getName().equalsIgnoreCase("uidNum")){
										
										accountDetails.setUidNum(detailList.getDetails().get(j).getValue());
									}
									
									if(detailList.getDetails().get(j).getName().equalsIgnoreCase("partyId")){
										
										accountDetails.setPartyId(detailList.getDetails().get(j).getValue());
									}
									
									if(detailList.getDetails().get(j).getName().equalsIgnoreCase("status")){
										
										accountDetails.setStatus(detailList.getDetails().get(j).getValue());
									}
									
									if(detailList.getDetails().get(j).getName().equalsIgnoreCase("name")){
										
										accountDetails.setName(detailList.getDetails().get(j).getValue());
									}
									
									if(detailList.getDetails().get(j).getName().equalsIgnoreCase("type")){
										
										accountDetails.setType(detailList.getDetails().get(j).getValue());
									}
									
									if(detailList.getDetails().get(j).getName().equalsIgnoreCase("bankCode")){
										
										accountDetails.setBankCode(detailList.getDetails().get(j).getValue());
									}
									
									if(detailList.getDetails().get(j).getName().equalsIgnoreCase("accountHash")){
										
										accountDetails.setAccountHash(detailList.getDetails().get(j).getValue());
									}
									
									if(detailList.getDetails().get(j).getName().equalsIgnoreCase("branch")){
										
										accountDetails.setBranch(detailList.getDetails().get(j).getValue());
									}
									
									if(detailList.getDetails().get(j).getName().equalsIgnoreCase("city")){
										
										accountDetails.setCity(detailList.getDetails().get(j).getValue());
									}
									
									if(detailList.getDetails().get(j).getName().equalsIgnoreCase("adhaarEnabled")){
										
										accountDetails.setAdhaarEnabled(detailList.getDetails().get(j).getValue());
									}
									
									if(detailList.getDetails().get(j).getName().equalsIgnoreCase("isDebitCardAvailable")){
										
										accountDetails.setDebitCardAvailable(detailList.getDetails().get(j).getValue());
									}
									
									if(detailList.getDetails().get(j).getName().equalsIgnoreCase("initiatedAccountLinking")){
										
										accountDetails.setInitiatedAccountLinking(detailList.getDetails().get(j).getValue());
									}
									
									if(detailList.getDetails().get(j).getName().equalsIgnoreCase("onus")){
										
										accountDetails.setDefault(detailList.getDetails().get(j).getValue());
									}
								}
								
								accountListResponse.addAccount(accountDetails);
							}
						}
					}
				}else if(object instanceof JSONObject){
					
					AccountDetails accountDetails = new AccountDetails();
					// A lone Account is deserialized directly as a DetailList; getJSONObject
					// throws if Account is neither array nor object.
					DetailList detailList = new Gson().fromJson(String.valueOf(envelope.getJSONObject("ResDetails").getJSONObject("User").getJSONObject("Accounts").getJSONObject("Account")), DetailList.class);
					
					if(detailList != null && detailList.getDetails() != null && detailList.getDetails().size() > 0) {	
						for (int j = 0; j < detailList.getDetails().size(); j++) {
							
							if(detailList.getDetails().get(j).getName().equalsIgnoreCase("accountId")){
								
								accountDetails.setAccountId(detailList.getDetails().get(j).getValue());
							}
							
							if(detailList.getDetails().get(j).getName().equalsIgnoreCase("accountNumber")){
								
								accountDetails.setAccountNumber(detailList.getDetails().get(j).getValue());
							}
							
							if(detailList.getDetails().get(j).getName().equalsIgnoreCase("accountNumberMasked")){
								
								accountDetails.setAccountNumberMasked(detailList.getDetails().get(j).getValue());
							}
							
							if(detailList.getDetails().get(j).getName().equalsIgnoreCase("ifsc")){
								
								accountDetails.setIfsc(detailList.getDetails().get(j).getValue());
							}
							
							if(detailList.getDetails().get(j).getName().equalsIgnoreCase("MMID")){
								
								accountDetails.setMmid(detailList.getDetails().get(j).getValue());
							}
							
							if(detailList.getDetails().get(j).getName().equalsIgnoreCase("uidNum")){
								
								accountDetails.setUidNum(detailList.getDetails().get(j).getValue());
							}
							
							if(detailList.getDetails().get(j).getName().equalsIgnoreCase("partyId")){
								
								accountDetails.setPartyId(detailList.getDetails().get(j).getValue());
							}
							
							if(detailList.getDetails().get(j).getName().equalsIgnoreCase("status")){
								
								accountDetails.setStatus(detailList.getDetails().get(j).getValue());
							}
							
							if(detailList.getDetails().get(j).getName().equalsIgnoreCase("name")){
								
								accountDetails.setName(detailList.getDetails().get(j).getValue());
							}
							
							if(detailList.getDetails().get(j).getName().equalsIgnoreCase("type")){
								
								accountDetails.setType(detailList.getDetails().get(j).getValue());
							}
							
							if(detailList.getDetails().get(j).getName().equalsIgnoreCase("bankCode")){
								
								accountDetails.setBankCode(detailList.getDetails().get(j).getValue());
							}
							
							if(detailList.getDetails().get(j).getName().equalsIgnoreCase("accountHash")){
								
								accountDetails.setAccountHash(detailList.getDetails().get(j).getValue());
							}
							
							if(detailList.getDetails().get(j).getName().equalsIgnoreCase("branch")){
								
								accountDetails.setBranch(detailList.getDetails().get(j).getValue());
							}
							
							if(detailList.getDetails().get(j).getName().equalsIgnoreCase("city")){
								
								accountDetails.setCity(detailList.getDetails().get(j).getValue());
							}
							
							if(detailList.getDetails().get(j).getName().equalsIgnoreCase("adhaarEnabled")){
								
								accountDetails.setAdhaarEnabled(detailList.getDetails().get(j).getValue());
							}
							
							if(detailList.getDetails().get(j).getName().equalsIgnoreCase("isDebitCardAvailable")){
								
								accountDetails.setDebitCardAvailable(detailList.getDetails().get(j).getValue());
							}
							
							if(detailList.getDetails().get(j).getName().equalsIgnoreCase("initiatedAccountLinking")){
								
								accountDetails.setInitiatedAccountLinking(detailList.getDetails().get(j).getValue());
							}
							
							if(detailList.getDetails().get(j).getName().equalsIgnoreCase("onus")){
								
								accountDetails.setDefault(detailList.getDetails().get(j).getValue());
							}
						}
					}
					
					accountListResponse.addAccount(accountDetails);
				}
			}
			
			// Despite its name, this map holds orgId and msgId from readHeadIds.
			HashMap<String, String> credMap = readHeadIds(envelope.getJSONObject("Head"));

			if (!TextUtils.isEmpty(credMap.get("orgId"))) {
				accountListResponse.setOrgId(credMap.get("orgId"));
			}

			if (!TextUtils.isEmpty(credMap.get("msgId"))) {
				accountListResponse.setMsgId(credMap.get("msgId"));
			}

		} catch (Exception e) {
			
			AppLogger.getInstance().logError(e);
			return accountListResponse;
		}

		AppLogger.getInstance().logInfo("RespGetBankAccounts  Response: ", new Gson().toJson(accountListResponse));
		return accountListResponse;
	}

	/**
	 * Reads ns2:RespGetLinkedAccounts into an AccountHolder, where each Bank becomes one
	 * AccountDetails. Compared with parseGetBankAccounts, default goes to setDefault, onus goes to
	 * setOnus and bankName is copied as well. The status fields follow parseDeLinkAccount: msg to
	 * holderCode, errCode to holderName, orgId to holderVpa and msgId to holderPhone.
	 */
	public AccountHolder parseGetLinkedAccounts(String response) {

		AccountHolder accountHolder = new AccountHolder();

		try {

			JSONObject xml = org.json.XML.toJSONObject(response);
			JSONObject envelope = xml.getJSONObject("ns2:RespGetLinkedAccounts");
			String result = getResult(envelope);

			if(result.equalsIgnoreCase("SUCCESS")){
				accountHolder.setActive(true);
			}else{
				accountHolder.setActive(false);
				
				HashMap<String, String> status = readStatus(envelope.getJSONObject("ResDetails").getJSONObject("Resp"));
				
				if (!TextUtils.isEmpty(status.get("msg"))) {
					accountHolder.setHolderCode(status.get("msg"));
				}
				
				if (!TextUtils.isEmpty(status.get("errCode"))) {
					accountHolder.setHolderName(status.get("errCode"));
				}
			}
			
			// ResDetails/User/Banks/Bank is required on both outcomes, and a missing piece throws
			// before any account is added.
			Object obj = envelope.getJSONObject("ResDetails").getJSONObject("User").getJSONObject("Banks").get("Bank");
			
			if(obj instanceof JSONArray){
				
				Gson gson = new Gson();
				BankList bankList = gson.fromJson(String.valueOf(envelope.getJSONObject("ResDetails").getJSONObject("User").getJSONObject("Banks")), BankList.class);
				
				if(bankList != null && bankList.getBanks() != null && bankList.getBanks().size() > 0) {
					for (int i = 0; i < bankList.getBanks().size(); i++) {
						
						AccountDetails bankAccount = new AccountDetails();
						BankEntry bankEntry = bankList.getBanks().get(i);
						
						// Field names are matched ignoring case against every key. Example: fields
						// [default=true, ONUS=false] set default true and onus false on the same
						// account.
						for (int j = 0; j < bankEntry.getFields().size(); j++) {
							
							if(bankEntry.getFields().get(j).getName().equalsIgnoreCase("accountId")){
								
								bankAccount.setAccountId(bankEntry.getFields().get(j).getValue());
							}
							
							if(bankEntry.getFields().get(j).getName().equalsIgnoreCase("accountNumber")){
								
								bankAccount.setAccountNumber(bankEntry.getFields().get(j).getValue());
							}
							
							if(bankEntry.getFields().get(j).getName().equalsIgnoreCase("accountNumberMasked")){
								
								bankAccount.setAccountNumberMasked(bankEntry.getFields().get(j).getValue());
							}
							
							if(bankEntry.getFields().get(j).getName().equalsIgnoreCase("ifsc")){
								
								bankAccount.setIfsc(bankEntry.getFields().get(j).getValue());
							}
							
							if(bankEntry.getFields().get(j).getName().equalsIgnoreCase("MMID")){
								
								bankAccount.setMmid(bankEntry.getFields().get(j).getValue());
							}
							
							if(bankEntry.getFields().get(j).getName().equalsIgnoreCase("uidNum")){
								
								bankAccount.setUidNum(bankEntry.getFields().get(j).getValue());
							}
							
							if(bankEntry.getFields().get(j).getName().equalsIgnoreCase("partyId")){
								
								bankAccount.setPartyId(bankEntry.getFields().get(j).getValue());
							}
							
							if(bankEntry.getFields().get(j).getName().equalsIgnoreCase("status")){
								
								bankAccount.setStatus(bankEntry.getFields().get(j).getValue());
							}
							
							if(bankEntry.getFields().get(j).getName().equalsIgnoreCase("name")){
								
								bankAccount.setName(bankEntry.getFields().get(j).getValue());
							}
							
							if(bankEntry.getFields().get(j).getName().equalsIgnoreCase("bankName")){
								
								bankAccount.setBankName(bankEntry.getFields().get(j).getValue());
							}
							
							if(bankEntry.getFields().get(j).getName().equalsIgnoreCase("type")){
								
								bankAccount.setType(bankEntry.getFields().get(j).getValue());
							}
							
							if(bankEntry.getFields().get(j).getName().equalsIgnoreCase("bankCode")){
								
								bankAccount.setBankCode(bankEntry.getFields().get(j).getValue());
							}
							
							if(bankEntry.getFields().get(j).getName().equalsIgnoreCase("accountHash")){
								
								bankAccount.setAccountHash(bankEntry.getFields().get(j).getValue());
							}
							
							if(bankEntry.getFields().get(j).getName().equalsIgnoreCase("branch")){
								
								bankAccount.setBranch(bankEntry.getFields().get(j).getValue());
							}
							
							if(bankEntry.getFields().get(j).getName().equalsIgnoreCase("city")){
								
								bankAccount.setCity(bankEntry.getFields().get(j).getValue());
							}
							
							if(bankEntry.getFields().get(j).getName().equalsIgnoreCase("adhaarEnabled")){
								
								bankAccount.setAdhaarEnabled(bankEntry.getFields().get(j).getValue());
							}
							
							if(bankEntry.getFields().get(j).getName().equalsIgnoreCase("default")){
								
								bankAccount.setDefault(bankEntry.getFields().get(j).getValue());
							}
							
							if(bankEntry.getFields().get(j).getName().equalsIgnoreCase("onus")){
								
								bankAccount.setOnus(bankEntry.getFields().get(j).getValue());
							}
						}
						
						accountHolder.addAccount(bankAccount);
					}
				}
			}else{
				
				// Any Bank that is not a JSONArray lands here, and getJSONObject below throws
				// unless it is a JSONObject. One AccountDetails is added even when the entry has
				// no fields.
				AccountDetails bankAccount = new AccountDetails();
				
				Gson objGson = new Gson();
				BankEntry bankEntry = objGson.fromJson(String.valueOf(envelope.getJSONObject("ResDetails").getJSONObject("User").getJSONObject("Banks").getJSONObject("Bank")), BankEntry.class);
				
				if(bankEntry != null && bankEntry.getFields() != null && bankEntry.getFields().size() > 0) {
					
					for (int i = 0; i < bankEntry.getFields().size(); i++) {

						if(bankEntry.getFields().get(i).getName().equalsIgnoreCase("accountId")){
							bankAccount.setAccountId(bankEntry.getFields().get(i).getValue());
						}
						
						if(bankEntry.getFields().get(i).getName().equalsIgnoreCase("accountNumber")){
							bankAccount.setAccountNumber(bankEntry.getFields().get(i).getValue());
						}
						
						if(bankEntry.getFields().get(i).getName().equalsIgnoreCase("accountNumberMasked")){
							bankAccount.setAccountNumberMasked(bankEntry.getFields().get(i).getValue());
						}
						
						if(bankEntry.getFields().get(i).getName().equalsIgnoreCase("ifsc")){
							bankAccount.setIfsc(bankEntry.getFields().get(i).getValue());
						}
						
						if(bankEntry.getFields().get(i).getName().equalsIgnoreCase("MMID")){
							bankAccount.setMmid(bankEntry.getFields().get(i).getValue());
						}
						
						if(bankEntry.getFields().get(i).getName().equalsIgnoreCase("uidNum")){
							bankAccount.setUidNum(bankEntry.getFields().get(i).getValue());
						}
						
						if(bankEntry.getFields().get(i).getName().equalsIgnoreCase("partyId")){
							bankAccount.setPartyId(bankEntry.getFields().get(i).getValue());
						}
						
						if(bankEntry.getFields().get(i).getName().equalsIgnoreCase("status")){
							bankAccount.setStatus(bankEntry.getFields().get(i).getValue());
						}
						
						if(bankEntry.getFields().get(i).getName().equalsIgnoreCase("name")){
							bankAccount.setName(bankEntry.getFields().get(i).getValue());
						}
						
						if(bankEntry.getFields().get(i).getName().equalsIgnoreCase("bankName")){
							bankAccount.setBankName(bankEntry.getFields().get(i).getValue());
						}
						
						if(bankEntry.getFields().get(i).getName().equalsIgnoreCase("type")){
							bankAccount.setType(bankEntry.getFields().get(i).getValue());
						}
						
						if(bankEntry.getFields().get(i).getName().equalsIgnoreCase("bankCode")){
							bankAccount.setBankCode(bankEntry.getFields().get(i).getValue());
						}
						
						if(bankEntry.getFields().get(i).getName().equalsIgnoreCase("accountHash")){
							bankAccount.setAccountHash(bankEntry.getFields().get(i).getValue());
						}
						
						if(bankEntry.getFields().get(i).getName().equalsIgnoreCase("branch")){
							bankAccount.setBranch(bankEntry.getFields().get(i).getValue());
						}
						
						if(bankEntry.getFields().get(i).getName().equalsIgnoreCase("city")){
							bankAccount.setCity(bankEntry.getFields().get(i).getValue());
						}
						
						if(bankEntry.getFields().get(i).getName().equalsIgnoreCase("adhaarEnabled")){
							bankAccount.setAdhaarEnabled(bankEntry.getFields().get(i).getValue());
						}
						
						if(bankEntry.getFields().get(i).getName().equalsIgnoreCase("default")){
							bankAccount.setDefault(bankEntry.getFields().get(i).getValue());
						}
						
						if(bankEntry.getFields().get(i).getName().equalsIgnoreCase("onus")){
							bankAccount.setOnus(bankEntry.getFields().get(i).getValue());
						}
					}
				}
				
				accountHolder.addAccount(bankAccount);
			}

			HashMap<String, String> headMap = readHead(envelope.getJSONObject("Head"));

			if(!TextUtils.isEmpty(headMap.get("orgId"))){
				accountHolder.setHolderVpa(headMap.get("orgId"));
			}

			if(!TextUtils.isEmpty(headMap.get("msgId"))){
				accountHolder.setHolderPhone(headMap.get("msgId"));
			}

		} catch (Exception e) {
			AppLogger.getInstance().logError(e);
			return accountHolder;
		}

		AppLogger.getInstance().logInfo("ReqLinkAccount Response: ", new Gson().toJson(accountHolder));
		return accountHolder;
	}

	/**
	 * Reads ns2:RespGetSign into a DetailedResponse, putting the value of a single Detail named
	 * signValue into info.
	 */
	public DetailedResponse parseGetSign(String response) {

		DetailedResponse detailedResponse = new DetailedResponse();

		try {

			JSONObject xml = org.json.XML.toJSONObject(response);
			String result = getResult(xml.getJSONObject("ns2:RespGetSign"));
			
			JSONObject envelope = xml.getJSONObject("ns2:RespGetSign");

			if(result.equalsIgnoreCase("SUCCESS")){
				detailedResponse.setSuccess(true);
			}else{
				detailedResponse.setSuccess(false);
				
				HashMap<String, String> status = readStatus(envelope.getJSONObject("ResDetails").getJSONObject("Resp"));
				
				if (!TextUtils.isEmpty(status.get("msg"))) {
					detailedResponse.setMessage(status.get("msg"));
				}

				if (!TextUtils.isEmpty(status.get("errCode"))) {

					detailedResponse.setErrorCode(status.get("errCode"));
				}
			}

			// ResDetails/User/Details is required, and Detail is optional but must be a single
			// object. getJSONObject throws on the array that repeated Detail elements become. A
			// Detail with another name leaves info unset.
			if(envelope.getJSONObject("ResDetails").getJSONObject("User").getJSONObject("Details").has("Detail")){
				Gson objGson = new Gson();
				AddressDetail detail = objGson.fromJson(String.valueOf(envelope.getJSONObject("ResDetails").getJSONObject("User").getJSONObject("Details").getJSONObject("Detail")), AddressDetail.class);
				// The name test ignores case, and a Detail with a null name throws.
				if(detail.getName().equalsIgnoreCase("signValue")){
					detailedResponse.setInfo(detail.getValue());
				}
			}

			HashMap<String, String> headMap = readHead(envelope.getJSONObject("Head"));

			if (!TextUtils.isEmpty(headMap.get("orgId"))) {

				detailedResponse.setOrgId(headMap.get("orgId"));
			}

			if (!TextUtils.isEmpty(headMap.get("msgId"))) {

				detailedResponse.setMsgId(headMap.get("msgId"));
			}
		} catch (Exception e) {

			AppLogger.getInstance().logError(e);
			return detailedResponse;
		}

		AppLogger.getInstance().logInfo("ReqGetSign Response: ", new Gson().toJson(detailedResponse));
		return detailedResponse;
	}

	/**
	 * Reads ns2:RespLinkAccount into an AccountHolder with the same field pairing as
	 * parseDeLinkAccount. msg and errCode are read directly instead of through readStatus, with
	 * the same rule that both must exist.
	 */
	public AccountHolder parseLinkAccount(String response) {

		AccountHolder accountHolder = new AccountHolder();

		try {

			JSONObject xml = org.json.XML.toJSONObject(response);
			String result = getResult(xml.getJSONObject("ns2:RespLinkAccount"));
			
			JSONObject envelope = xml.getJSONObject("ns2:RespLinkAccount");

			if(result.equalsIgnoreCase("SUCCESS")){
				accountHolder.setActive(true);
			}else{
				accountHolder.setActive(false);
				String msg = envelope.getJSONObject("ResDetails").getJSONObject("Resp").getString("msg");
				String errCode = envelope.getJSONObject("ResDetails").getJSONObject("Resp").getString("errCode");
				
				if(!TextUtils.isEmpty(msg))
					accountHolder.setHolderCode(msg);
				
				if(!TextUtils.isEmpty(errCode))
					accountHolder.setHolderName(errCode);
			}
			
			HashMap<String, String> headMap = readHeadIds(envelope.getJSONObject("Head"));

			if (!TextUtils.isEmpty(headMap.get("orgId"))) {
				
				accountHolder.setHolderVpa(headMap.get("orgId"));
			}

			if (!TextUtils.isEmpty(headMap.get("msgId"))) {
				
				accountHolder.setHolderPhone(headMap.get("msgId"));
			}
		} catch (Exception e) {

			AppLogger.getInstance().logError(e);
			return accountHolder;
		}
		AppLogger.getInstance().logInfo("RespLinkAccount Response: ", new Gson().toJson(accountHolder));
		return accountHolder;
	}

	/**
	 * Reads ns2:RespRaiseDispute into a single DisputeInfo. ResDetails/User/Disputes is required
	 * on both outcomes. A Dispute, when present, must be one object, because getJSONObject throws
	 * on the array a repeated Dispute produces.
	 */
	public DisputeInfo parseRaiseDispute(String response) {

		DisputeInfo disputeInfo = new DisputeInfo();

		try {

			JSONObject xml = org.json.XML.toJSONObject(response);
			String result = getResult(xml.getJSONObject("ns2:RespRaiseDispute"));
			
			JSONObject envelope = xml.getJSONObject("ns2:RespRaiseDispute");

			if(result.equalsIgnoreCase("SUCCESS")){
				disputeInfo.setSuccess(true);
			}else{
				disputeInfo.setSuccess(false);
				
				HashMap<String, String> status = readStatus(envelope.getJSONObject("ResDetails").getJSONObject("Resp"));
				
				if (!TextUtils.isEmpty(status.get("msg"))) {
					disputeInfo.setMessage(status.get("msg"));
				}
				
				if (!TextUtils.isEmpty(status.get("errCode"))) {
					disputeInfo.setErrorCode(status.get("errCode"));
				}
			}
			
			if(envelope.getJSONObject("ResDetails").getJSONObject("User").getJSONObject("Disputes").has("Dispute")){
				
				Gson objGson = new Gson();
				DisputeList disputeList = objGson.fromJson(String.valueOf(envelope.getJSONObject("ResDetails").getJSONObject("User").getJSONObject("Disputes").getJSONObject("Dispute")), DisputeList.class);
				
				if(disputeList != null && disputeList.getDisputes() != null && disputeList.getDisputes().size() > 0) {
					// Names match ignoring case, and a later duplicate wins. Example: entries
					// [disputeId=D9, STATUS=OPEN] set disputeId D9 and status OPEN, leaving the
					// other fields unset.
					for(int i = 0; i < disputeList.getDisputes().size(); i++) {
						
						if(disputeList.getDisputes().get(i).getName().equalsIgnoreCase("disputeId")){
							disputeInfo.setDisputeId(disputeList.getDisputes().get(i).getValue());
						}
						
						if(disputeList.getDisputes().get(i).getName().equalsIgnoreCase("txnId")){
							disputeInfo.setTxnId(disputeList.getDisputes().get(i).getValue());
						}
						
						if(disputeList.getDisputes().get(i).getName().equalsIgnoreCase("amount")){
							disputeInfo.setAmount(disputeList.getDisputes().get(i).getValue());
						}
						
						if(disputeList.getDisputes().get(i).getName().equalsIgnoreCase("status")){
							disputeInfo.setStatus(disputeList.getDisputes().get(i).getValue());
						}
						
						if(disputeList.getDisputes().get(i).getName().equalsIgnoreCase("resolutionMsg")){
							disputeInfo.setResolutionMsg(disputeList.getDisputes().get(i).getValue());
						}
						
						if(disputeList.getDisputes().get(i).getName().equalsIgnoreCase("resolutionMsg")){
							disputeInfo.setResolutionMsg(disputeList.getDisputes().get(i).getValue());
						}
						
						if(disputeList.getDisputes().get(i).getName().equalsIgnoreCase("disputeOf")){
							disputeInfo.setDisputeOf(disputeList.getDisputes().get(i).getValue());
						}
						
						if(disputeList.getDisputes().get(i).getName().equalsIgnoreCase("time")){
							disputeInfo.setTime(disputeList.getDisputes().get(i).getValue());
						}
					}
				}
			}

			HashMap<String, String> headMap = readHead(envelope.getJSONObject("Head"));

			if (!TextUtils.isEmpty(headMap.get("orgId"))) {
				
				disputeInfo.setOrgId(headMap.get("orgId"));
			}

			if (!TextUtils.isEmpty(headMap.get("msgId"))) {
				
				disputeInfo.setMsgId(headMap.get("msgId"));
			}
		} catch (Exception e) {

			// The inner catch runs only if logging the first exception itself throws. It then
			// marks the dispute failed with RESPONSE_PARSING_ERROR and the logging exception's
			// message.
			try{
				AppLogger.getInstance().logError(e);
				return disputeInfo;
			}catch(Exception e1){	
				AppLogger.getInstance().logError(e1);
				disputeInfo.setSuccess(false);
				disputeInfo.setErrorCode(ErrorCodes.RESPONSE_PARSING_ERROR+"");
				disputeInfo.setMessage(e1.getMessage());
				return disputeInfo;
			}
		}

		AppLogger.getInstance().logInfo("Raise Dispute Response: ", new Gson().toJson(disputeInfo));
		return disputeInfo;
	}
}
