/*
 * Turns one parsed request into one XML answer: handle strips a leading "Req" from the root name,
 * calls the matching operation, and env wraps the body in an ns2 root whose Head echoes the
 * request's orgId and msgId. A thrown Fail becomes a FAILURE Resp, placed top-level, inside
 * ResDetails, or both (UserReg). Pay and collect catch Fail themselves so the Txn echo or collect
 * token shell still appears. All operations share the State held in s, and their order matters:
 * CreateDevice issues a token, deliverSms binds that device to a mobile, and VerifyToken and later
 * calls find the caller's wallet through that binding. Payments move token (serial, denomination)
 * pairs between wallets, and a send with a matching amount and the same two parties settles an
 * earlier PENDING collect.
 */
package stub.server;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.w3c.dom.Element;

import stub.server.State.Account;
import stub.server.State.Bank;
import stub.server.State.Device;
import stub.server.State.Dispute;
import stub.server.State.Txn;
import stub.server.State.Wallet;

/**
 * Stand-in wallet server (test support, not product code): one method per operation. Each reads
 * the request, changes the state and writes the answer the app's ResponseParser reads (see
 * stubs/README.md and /work/shared/gaps/network.md section 2). Callers hold the state's lock.
 */
final class Ops {

    static final String NS = "http://elnenor.org/token/schema/";

    /** A refused request: result FAILURE with this errCode and msg. */
    static final class Fail extends Exception {
        private static final long serialVersionUID = 1L;
        final String code;

        Fail(String code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    /** Operations whose outcome sits in a top-level Resp (the others use ResDetails/Resp). */
    private static final List<String> TOP_LEVEL = Arrays.asList(
            "GetMeta", "ListAccPvd", "ListAccount", "ListKeys", "RegMob", "SetCre", "Sync", "ValAdd");

    final State s;

    Ops(State s) {
        this.s = s;
    }

    /** The answer to one request, chosen by its root element. */
    String handle(Req r) {
        String name = r.op.startsWith("Req") ? r.op.substring(3) : r.op;
        String root = "Resp" + name;
        try {
            switch (name) {
                case "CreateDevice": return env(root, r, createDevice(r));
                case "VerifyToken": return env(root, r, verifyToken(r));
                case "GetBankList": return env(root, r, getBankList(r));
                case "GetBankAccounts": return env(root, r, getBankAccounts(r));
                case "LinkAccount": return env(root, r, linkAccount(r));
                case "UpdateDefault": return env(root, r, updateDefault(r));
                case "GetLinkedAccounts": return env(root, r, getLinkedAccounts(r));
                case "DeLinkAccount": return env(root, r, deLinkAccount(r));
                case "UserReg": return env(root, r, userReg(r));
                case "GetMeta": return env(root, r, getMeta(r));
                case "ListAccPvd": return env(root, r, listAccPvd(r));
                case "ListAccount": return env(root, r, listAccount(r));
                case "ListKeys": return env(root, r, listKeys(r));
                case "RegMob": return env(root, r, regMob(r));
                case "SetCre": return env(root, r, setCre(r));
                case "Sync": return env(root, r, sync(r));
                case "ValAdd": return env(root, r, valAdd(r));
                case "Pay":
                    if ("COLLECT".equalsIgnoreCase(r.attr("ReqDetails", "type"))) return env("ReqPayAck", r, collect(r));
                    return env(root, r, pay(r));
                case "GetTxn": return env(root, r, getTxn(r));
                case "GetAllTxn": return env(root, r, getAllTxn(r));
                case "RaiseDispute": return env(root, r, raiseDispute(r));
                default: throw new Fail("ERRINTERSERVER", "Operation " + r.op + " is not supported");
            }
        } catch (Fail f) {
            String status = resp("FAILURE", f.getMessage(), f.code, "");
            if (TOP_LEVEL.contains(name)) return env(root, r, status);
            if (name.equals("UserReg")) return env(root, r, "<ResDetails>" + status + "</ResDetails>" + status);
            return env(root, r, "<ResDetails>" + status + "</ResDetails>");
        }
    }

    // ---------------------------------------------------------------- device binding

    private String createDevice(Req r) throws Fail {
        String deviceId = r.deviceId();
        if (deviceId.isEmpty()) throw new Fail("ERRCRTDVIC", "Device id missing");
        Device old = s.devices.get(deviceId);
        Device d = new Device();
        d.id = deviceId;
        d.token = s.randomHex(12);
        d.created = System.currentTimeMillis();
        d.clToken = old != null ? old.clToken : State.base64(s.randomBytes(32));
        s.devices.put(deviceId, d);
        String content = State.KEYWORD + " " + d.token;
        return "<ResDetails>" + ok() + "<User><Details>"
                + d("Id", "D" + Integer.toHexString(deviceId.hashCode() & 0x7fffffff).toUpperCase(Locale.ROOT))
                + d("token", d.token) + d("expiresIn", String.valueOf(State.BINDING_TTL_MS / 1000))
                + d("verified", "FALSE") + d("keyword", State.KEYWORD) + "</Details><SMSDetails>"
                + d("servieProviderNum", State.SMS_NUMBER) + d("content", content) + d("priority", "1")
                + d("channel", "SMS") + d("to", State.SMS_NUMBER) + "</SMSDetails></User></ResDetails>";
    }

    /** The binding SMS arrived (POST /sms): binds the device whose token the text carries. */
    String deliverSms(String from, String to, String text) {
        String mobile = State.phone(from);
        if (mobile.isEmpty()) return "sender number missing";
        if (!to.isEmpty() && !State.phone(to).equals(State.SMS_NUMBER)) return "not addressed to " + State.SMS_NUMBER;
        for (String word : text.trim().split("\\s+")) {
            for (Device d : s.devices.values()) {
                if (d.token != null && d.token.equalsIgnoreCase(word)) {
                    if (System.currentTimeMillis() - d.created > State.BINDING_TTL_MS) return "binding token expired";
                    d.mobile = mobile;
                    s.wallet(mobile);
                    return null;
                }
            }
        }
        return "no device waits for this text";
    }

    private String verifyToken(Req r) throws Fail {
        String token = r.row(null, "tokenId");
        Device d = null;
        for (Device x : s.devices.values()) if (!token.isEmpty() && token.equalsIgnoreCase(x.token)) d = x;
        if (d == null) throw new Fail("ERRBINDVIC", "Binding token not recognised");
        if (!r.deviceId().isEmpty() && !r.deviceId().equals(d.id)) throw new Fail("ERRBINDVIC", "Binding token belongs to another device");
        if (d.mobile.isEmpty()) {
            if (System.currentTimeMillis() - d.created > State.BINDING_TTL_MS) throw new Fail("ERRBINDVIC", "Binding token expired");
            throw new Fail("ERRRTYDVIC", "Binding SMS not received yet");
        }
        Wallet w = s.wallet(d.mobile);
        StringBuilder details = new StringBuilder();
        details.append(d("Id", w.userId())).append(d("token", d.token));
        if (!w.name.isEmpty()) details.append(d("name", w.name));
        details.append(d("walletAddress", w.registered ? w.address : ""));
        details.append(d("vpa", w.registered && !w.vpa.isEmpty() ? w.vpa : w.mobile + "@" + State.HANDLE));
        details.append(d("phone", w.mobile)).append(d("verified", "TRUE"));
        details.append(d("preExistingUser", w.registered ? "TRUE" : "FALSE")).append(d("mapperStatusAction", "NONE"));
        return "<ResDetails>" + ok() + "<User><Details>" + details + "</Details></User></ResDetails>";
    }

    // ---------------------------------------------------------------- banks and accounts

    private String getBankList(Req r) throws Fail {
        if (s.banks.isEmpty()) throw new Fail("ERRNOBANK", "No banks available");
        StringBuilder b = new StringBuilder();
        for (Bank bank : s.banks.values()) {
            b.append("<Bank>").append(d("bankId", bank.id)).append(d("active", "TRUE")).append(d("ifsc", bank.ifsc))
                    .append(d("bankName", bank.name)).append(d("tokenEnabled", "TRUE")).append(d("commonAppEnabled", "TRUE"))
                    .append(d("mobRegFormat", "FORMAT1")).append(d("onus", "FALSE")).append("</Bank>");
        }
        return "<ResDetails>" + ok() + "<User><Banks>" + b + "</Banks></User></ResDetails>";
    }

    private String getBankAccounts(Req r) throws Fail {
        String mobile = mobile(r);
        String bankId = r.row(null, "bankId");
        StringBuilder b = new StringBuilder();
        for (Account a : s.accountsOf(mobile)) {
            if (!bankId.isEmpty() && !a.bankId.equalsIgnoreCase(bankId)) continue;
            b.append("<Account>").append(accountDetails(a)).append(d("isDebitCardAvailable", a.debitCard ? "TRUE" : "FALSE"))
                    .append(d("initiatedAccountLinking", a.linked ? "TRUE" : "FALSE"))
                    .append(d("onus", a.isDefault ? "TRUE" : "FALSE")).append("</Account>");
        }
        String accounts = b.length() == 0 ? "" : "<Accounts>" + b + "</Accounts>";
        return "<ResDetails>" + ok() + "<User mobile=\"" + esc(mobile) + "\">" + accounts + "</User></ResDetails>";
    }

    private String accountDetails(Account a) {
        Bank bank = s.banks.get(a.bankId);
        return d("accountId", a.id) + d("accountNumber", a.number) + d("accountNumberMasked", State.masked(a.number))
                + d("ifsc", a.ifsc) + d("MMID", "MM" + a.number.substring(Math.max(0, a.number.length() - 6)))
                + d("uidNum", "") + d("partyId", "P" + a.phone) + d("status", a.debitCard ? "TRUE" : "FALSE")
                + d("name", a.holder) + d("bankName", bank == null ? a.bankId : bank.name) + d("type", "SAVINGS")
                + d("bankCode", a.bankId) + d("accountHash", hash(a.id)) + d("branch", "Main Branch")
                + d("city", "Mumbai") + d("adhaarEnabled", "FALSE");
    }

    private String linkAccount(Req r) throws Fail {
        String mobile = mobile(r);
        Account a = s.account(mobile, r.row(null, "accountId"));
        if (a == null) throw new Fail("ERRNOACCT", "Account not found");
        Element data = r.first("Datacode");
        String card = data == null ? "" : data.getTextContent().trim();
        if (a.debitCard && card.isEmpty()) throw new Fail("ERRLINKFAILED", "Debit card details required");
        s.link(a);
        Wallet w = s.wallet(mobile);
        w.kyc = "FULL";
        return "<ResDetails>" + ok() + "</ResDetails>";
    }

    private String updateDefault(Req r) throws Fail {
        Account a = s.account(optionalMobile(r), r.row(null, "accountId"));
        if (a == null) throw new Fail("ERRUPDATEDEFUALT", "Account not found");
        s.makeDefault(a);
        return "<ResDetails>" + ok() + "</ResDetails>";
    }

    private String getLinkedAccounts(Req r) throws Fail {
        String mobile = mobile(r);
        StringBuilder b = new StringBuilder();
        for (Account a : s.accountsOf(mobile)) {
            if (!a.linked) continue;
            b.append("<Bank>").append(accountDetails(a)).append(d("default", a.isDefault ? "TRUE" : "FALSE"))
                    .append(d("onus", "FALSE")).append("</Bank>");
        }
        return "<ResDetails>" + ok() + "<User><Banks>" + b + "</Banks></User></ResDetails>";
    }

    private String deLinkAccount(Req r) throws Fail {
        Account a = s.account(optionalMobile(r), r.row(null, "accountLinkId"));
        if (a == null || !a.linked) throw new Fail("ERRNOACCT", "Linked account not found");
        a.unlinkedBy = r.row(null, "userId") + " " + r.row(null, "walletAddress");
        s.unlink(a);
        return "<ResDetails>" + ok() + "</ResDetails>";
    }

    // ---------------------------------------------------------------- onboarding

    private String userReg(Req r) throws Fail {
        String mobile = mobile(r);
        Wallet w = s.wallet(mobile);
        String addr = r.row(null, "addr");
        if (addr.isEmpty()) addr = (w.address.isEmpty() ? w.mobile : w.address) + "@" + State.HANDLE;
        if (!addr.contains("@")) addr = addr + "@" + State.HANDLE;
        String address = addr.substring(0, addr.indexOf('@'));
        if (s.addressTakenBy(mobile, addr) != null) throw new Fail("ERRREGFAILED", "Wallet address " + address + " is taken");
        String name = r.row(null, "name");
        if (!name.isEmpty()) w.name = name;
        if (w.name.isEmpty()) throw new Fail("ERRREGFAILED", "Name missing");
        String type = r.row(null, "type");
        if (!type.isEmpty()) w.type = type;
        if (w.address.isEmpty() || !w.registered) w.address = address;
        w.vpa = addr;
        w.registered = true;
        return "<ResDetails><Resp reqMsgId=\"" + esc(r.msgId()) + "\" result=\"SUCCESS\" msg=\"\" errCode=\"\" addr=\""
                + esc(addr) + "\"/></ResDetails>";
    }

    private String getMeta(Req r) {
        return "<Resp reqMsgId=\"" + esc(r.msgId()) + "\" result=\"SUCCESS\" msg=\"\" errCode=\"\"><Meta>"
                + tag("tspName", State.TSP_NAME) + tag("tspVpa", State.TSP_VPA) + tag("tspWalletAddress", State.TSP_WALLET)
                + tag("maxNumberOfTokenInSDK", "500") + tag("maxNumberOfTokenInTxn", "100") + "</Meta></Resp>";
    }

    private String listAccPvd(Req r) {
        return ok() + "<AccPvdList><AccPvd tspId=\"" + State.TSP_ID + "\" name=\"" + esc(State.TSP_NAME) + "\" handle=\""
                + State.HANDLE + "\" vpa=\"" + State.TSP_VPA + "\" active=\"TRUE\"/></AccPvdList>";
    }

    private String listAccount(Req r) throws Fail {
        Wallet w = s.wallet(mobile(r));
        return ok() + (w.registered ? "<AccountList>" + walletAccount(w) + "</AccountList>" : "<AccountList/>");
    }

    /** One WalletAccount (Gson maps the attributes). */
    private String walletAccount(Wallet w) {
        return "<Account id=\"" + esc(w.userId()) + "\" accountNumber=\"" + esc(w.address) + "\" walletAddress=\"" + esc(w.address)
                + "\" accountType=\"" + esc(w.kyc) + "\" kycLevel=\"" + esc(w.kyc) + "\" walletType=\"" + esc(w.type)
                + "\" name=\"" + esc(w.name) + "\" vpa=\"" + esc(w.vpa) + "\" mobile=\"" + esc(w.mobile)
                + "\" tspId=\"" + State.TSP_ID + "\" pinSet=\"" + (w.pin.isEmpty() ? "FALSE" : "TRUE") + "\"/>";
    }

    /**
     * Keys for the CL: PKI (NPCI key stand-in), CLTOKEN (this device's CL hash, Base64 of 32 bytes)
     * and WALLETKEY (the wallet-key payload). All three always come back; the one the request
     * names in its Detail type (GetToken, GetWalletKey; else PKI) comes first.
     */
    private String listKeys(Req r) throws Fail {
        String ki = new SimpleDateFormat("yyyyMMdd", Locale.ROOT).format(new Date());
        Device d = s.devices.get(r.deviceId());
        String mobile = optionalMobile(r);
        String walletAddress = r.row(null, "WALLETADDRESS");
        if (!mobile.isEmpty() && !walletAddress.isEmpty()) {
            if (s.addressTakenBy(mobile, walletAddress) != null) throw new Fail("INVWALLETADDR", "Wallet address is taken");
            Wallet w = s.wallet(mobile);
            if (!w.registered) w.address = walletAddress;
        }
        String clToken = d != null ? d.clToken : State.base64(s.randomBytes(32));
        String walletKey = State.base64(("{\"walletAddress\":\"" + walletAddress + "\",\"mobile\":\"" + mobile + "\",\"tspId\":\""
                + State.TSP_ID + "\",\"ki\":\"" + ki + "\"}").getBytes(StandardCharsets.UTF_8));
        String pki = key("NPCI", "PKI", ki, "NPCI", s.pkiKey);
        String token = key("TSP", "CLTOKEN", ki, State.TSP_ID, clToken);
        String wallet = key("TSP", "WALLETKEY", ki, State.TSP_ID, walletKey);
        String asked = r.row(null, "type");
        String keys = asked.contains("GetWalletKey") ? wallet + pki + token : asked.contains("GetToken") ? token + pki + wallet : pki + token + wallet;
        return ok() + "<keyList>" + keys + "</keyList>";
    }

    private static String key(String code, String type, String ki, String owner, String value) {
        return "<key code=\"" + code + "\" type=\"" + type + "\" ki=\"" + ki + "\" owner=\"" + esc(owner)
                + "\"><keyValue dataType=\"BASE64\">" + value + "</keyValue></key>";
    }

    /**
     * Detail credType PIN: action "set" stores the PIN of the PIN/NTPIN credential (else of any PIN
     * credential); "forget" does the same but needs a card or Aadhaar credential and a KYC level.
     * credType KYC: an ACNUM account detail links that bank account (full KYC, a debit-card
     * credential when the account asks for one); an Aadhaar credential alone gives minimum KYC.
     */
    private String regMob(Req r) throws Fail {
        Wallet w = s.wallet(mobile(r));
        List<Req.Cred> creds = r.creds();
        Req.Cred newPin = cred(creds, "PIN", "NTPIN");
        if (newPin == null) newPin = cred(creds, "PIN", null);
        Req.Cred card = null, aadhaar = null;
        for (Req.Cred c : creds) {
            if (c.subType.equalsIgnoreCase("DEBITCARD") || c.type.equalsIgnoreCase("DEBITCARD")) card = c;
            if (c.subType.toUpperCase(Locale.ROOT).startsWith("AADHA") || c.type.toUpperCase(Locale.ROOT).startsWith("AADHA")) aadhaar = c;
        }
        String walletAddress = r.row(null, "WALLETADDRESS");
        if (!w.registered && !walletAddress.isEmpty()) w.address = walletAddress;
        String acnum = r.row(null, "ACNUM");
        String credType = r.row(null, "credType");
        if (credType.isEmpty()) credType = newPin != null && acnum.isEmpty() ? "PIN" : "KYC";
        if (credType.equalsIgnoreCase("PIN")) {
            if (newPin == null || newPin.plain().isEmpty()) throw new Fail("ERRSETPINFAILED", "PIN missing");
            if (r.row(null, "action").equalsIgnoreCase("forget")) {
                Req.Cred proof = card != null ? card : aadhaar;
                if (proof == null || proof.plain().isEmpty()) throw new Fail("ERRSETPINFAILED", "Card or Aadhaar details required");
                if (w.kyc.equals("NO")) throw new Fail("ERRSETPINFAILED", "PIN reset needs KYC");
            }
            w.pin = newPin.plain();
        } else if (!acnum.isEmpty()) {
            Account a = s.account(w.mobile, acnum);
            if (a == null) throw new Fail("ERRNOACCT", "Account not found");
            if (a.debitCard && (card == null || card.plain().isEmpty())) throw new Fail("ERRLINKFAILED", "Debit card details required");
            s.link(a);
            w.kyc = "FULL";
        } else if (aadhaar != null && !aadhaar.plain().isEmpty()) {
            if (!w.kyc.equals("FULL")) w.kyc = "MIN";
        } else {
            throw new Fail("ERRLINKFAILED", "No account or Aadhaar details for KYC");
        }
        return ok() + "<AccountList>" + walletAccount(w) + "</AccountList>";
    }

    /** PIN change: the current PIN (a PIN credential outside NewCred, not NTPIN) and the new one (in NewCred, or PIN/NTPIN). */
    private String setCre(Req r) throws Fail {
        Wallet w = s.wallet(mobile(r));
        List<Req.Cred> creds = r.creds();
        Req.Cred newPin = null;
        for (Req.Cred c : creds) if (c.fresh && c.type.equalsIgnoreCase("PIN") && newPin == null) newPin = c;
        if (newPin == null) newPin = cred(creds, "PIN", "NTPIN");
        if (newPin == null || newPin.plain().isEmpty()) throw new Fail("ERRSETPINFAILED", "New PIN missing");
        checkPin(w, creds);
        w.pin = newPin.plain();
        return ok();
    }

    private String sync(Req r) throws Fail {
        Wallet w = payerWallet(r);
        if (w == null || !w.registered) throw new Fail("ERRNOARPC", "Wallet not found");
        return "<Resp reqMsgId=\"" + esc(r.msgId()) + "\" result=\"SUCCESS\" msg=\"\" errCode=\"\"><Ref type=\"PAYER\" seqNum=\"1\" addr=\""
                + esc(w.vpa) + "\"><Creds>" + stateCred("ARPC", "SYNC", "SYNC", w) + "</Creds></Ref></Resp>";
    }

    // ---------------------------------------------------------------- payments

    private String valAdd(Req r) throws Fail {
        String key = r.attr("Payee", "addr");
        if (key.isEmpty()) key = r.row(null, "payeeVpa");
        if (key.isEmpty()) key = r.row(null, "payeeNumber");
        Wallet payee = s.findRegistered(key);
        if (payee == null) throw new Fail("INVWALLETADDR", "No wallet for " + key);
        Wallet payer = payerWallet(r);
        if (payer == payee) throw new Fail("INVWALLETADDR", "Payee is the payer's own wallet");
        return "<Resp reqMsgId=\"" + esc(r.msgId()) + "\" result=\"SUCCESS\" msg=\"\" errCode=\"\" addr=\"" + esc(payee.vpa)
                + "\" payeeNumber=\"" + esc(payee.mobile) + "\" maskName=\"" + esc(payee.name) + "\" walletAddress=\""
                + esc(payee.address) + "\" type=\"PERSON\" code=\"0000\"/>";
    }

    /** ReqPay: LOAD (Txn type LOAD / purpose 51), deregistration (purpose 53), unload (payee = TSP VPA) or send. */
    private String pay(Req r) {
        Element txnEl = r.first("Txn");
        String reqId = Req.attr(txnEl, "id");
        String type = Req.attr(txnEl, "type");
        String purpose = Req.attr(txnEl, "purpose");
        String id = reqId.isEmpty() ? s.newTxnId() : reqId;
        String refId = Req.attr(txnEl, "refId").matches("\\d{1,9}") ? Req.attr(txnEl, "refId") : "0";
        String txn = "<Txn id=\"" + esc(id) + "\" note=\"" + esc(Req.attr(txnEl, "note")) + "\" refId=\"" + refId
                + "\" refUrl=\"" + esc(Req.attr(txnEl, "refUrl")) + "\" ts=\"" + esc(Req.attr(txnEl, "ts")) + "\" type=\"" + esc(type) + "\"/>";
        try {
            if (s.txns.containsKey(id)) throw new Fail("ERRPSOREJECT", "Duplicate transaction id " + id);
            Txn t = new Txn();
            t.id = id;
            t.ts = now();
            t.note = Req.attr(txnEl, "note");
            Wallet payer;
            if (type.equalsIgnoreCase("LOAD") || purpose.equals("51")) {
                payer = null;
                load(r, t);
            } else {
                payer = payerWallet(r);
                if (payer == null || !payer.registered) throw new Fail("INVWALLETADDR", "Payer wallet not found");
                checkPin(payer, r.creds());
                String payeeAddr = r.attr("Payee", "addr");
                if (purpose.equals("53")) deregister(r, t, payer);
                else if (payeeAddr.equalsIgnoreCase(State.TSP_VPA)) unload(r, t, payer);
                else send(r, t, payer, payeeAddr);
            }
            s.txns.put(t.id, t);
            String payerRef = "<Ref type=\"PAYER\" seqNum=\"1\" addr=\"" + esc(t.payerVpa) + "\" settAmount=\"" + State.amount(t.amount) + "\">"
                    + (payer == null ? "" : "<Creds>" + stateCred("TOKEN", "STATE", "PAY", payer) + "</Creds>") + "</Ref>";
            String payeeRef = "<Ref type=\"PAYEE\" seqNum=\"1\" addr=\"" + esc(t.payeeVpa) + "\" settAmount=\"" + State.amount(t.amount) + "\"/>";
            return txn + "<Resp reqMsgId=\"" + esc(r.msgId()) + "\" result=\"SUCCESS\" msg=\"\" errCode=\"\">" + payerRef + payeeRef + "</Resp>";
        } catch (Fail f) {
            return txn + resp("FAILURE", f.getMessage(), f.code, "");
        }
    }

    private void load(Req r, Txn t) throws Fail {
        t.kind = "LOAD";
        Element payeeEl = r.first("Payee");
        Wallet w = s.findRegistered(Req.attr(payeeEl, "addr"));
        if (w == null) w = s.findRegistered(r.row(payeeEl, "WALLETADDRESS"));
        if (w == null) w = s.findRegistered(r.row(null, "MOBILE"));
        if (w == null) w = deviceWallet(r);
        if (w == null || !w.registered) throw new Fail("INVWALLETADDR", "Payee wallet not found");
        List<Long> denoms = denominations(r);
        t.amount = sum(denoms);
        t.paymentMode = State.upper(r.row(null, "paymentMode"));
        if (t.paymentMode.isEmpty()) t.paymentMode = "UPI";
        t.upiRefId = r.row(null, "upiRefId");
        if (t.paymentMode.equals("DEBIT")) {
            Account a = s.account(w.mobile, r.row(null, "ACNUM"));
            if (a == null) throw new Fail("ERRNOACCT", "Bank account not found");
            if (a.balance < t.amount) throw new Fail("ERRFAILDEBIT", "Insufficient funds in the bank account");
            a.balance -= t.amount;
            t.account = a;
        }
        party(t, null, w);
        for (long d : denoms) s.issue(w, d, 1, t);
    }

    private void send(Req r, Txn t, Wallet payer, String payeeAddr) throws Fail {
        t.kind = "PAY";
        Wallet payee = s.findRegistered(payeeAddr);
        if (payee == null) throw new Fail("INVWALLETADDR", "No wallet for " + payeeAddr);
        if (payee == payer) throw new Fail("INVWALLETADDR", "Payee is the payer's own wallet");
        List<Long> denoms = denominations(r);
        t.amount = sum(denoms);
        if (t.amount > payer.balance()) throw new Fail("ERRNOTOKEN", "Amount exceeds the wallet balance");
        for (Object[] tok : s.take(payer, denoms)) {
            payee.tokens.put((String) tok[0], (Long) tok[1]);
            t.tokens.add(tok);
        }
        party(t, payer, payee);
        for (Txn c : s.txns.values()) {
            if (c.kind.equals("COLLECT") && c.status.equals("PENDING") && c.amount == t.amount
                    && c.payerMobile.equals(payer.mobile) && c.payeeMobile.equals(payee.mobile)) {
                c.status = "SUCCESS";
                break;
            }
        }
    }

    private void unload(Req r, Txn t, Wallet payer) throws Fail {
        t.kind = "UNLOAD";
        List<Long> denoms = denominations(r);
        t.amount = sum(denoms);
        if (t.amount > payer.balance()) throw new Fail("ERRNOTOKEN", "Amount exceeds the wallet balance");
        t.account = bankFor(r, payer);
        t.tokens.addAll(s.take(payer, denoms));
        t.account.balance += t.amount;
        t.paymentMode = "BANK";
        party(t, payer, null);
    }

    /** Redeems every token the wallet holds into its bank account and closes the wallet. */
    private void deregister(Req r, Txn t, Wallet payer) throws Fail {
        t.kind = "DEREGISTER";
        t.amount = payer.balance();
        if (t.amount > 0) {
            t.account = bankFor(r, payer);
            t.account.balance += t.amount;
        }
        for (Map.Entry<String, Long> e : payer.tokens.entrySet()) t.tokens.add(new Object[]{e.getKey(), e.getValue()});
        payer.tokens.clear();
        party(t, payer, null);
        if (t.amount == 0) {
            t.payeeName = payer.name;
            t.payeeVpa = payer.vpa;
            t.payeeWallet = payer.address;
        }
        for (Account a : s.accountsOf(payer.mobile)) {
            a.linked = false;
            a.isDefault = false;
        }
        s.wallets.remove(payer.mobile);
    }

    private Account bankFor(Req r, Wallet w) throws Fail {
        String acnum = r.row(null, "ACNUM");
        Account a = acnum.isEmpty() ? s.defaultAccount(w.mobile) : s.account(w.mobile, acnum);
        if (a == null) throw new Fail("ERRNOACCT", "No bank account to credit");
        return a;
    }

    /** Collect request (ReqPay, ReqDetails type COLLECT): recorded as a PENDING COLLECT transaction. */
    private String collect(Req r) {
        Txn t = new Txn();
        t.id = s.newTxnId();
        t.kind = "COLLECT";
        t.status = "PENDING";
        t.ts = now();
        t.paymentMode = "COLLECT";
        Element payerEl = r.first("Payer");
        t.note = r.row(payerEl, "remarks");
        try {
            Wallet requester = deviceWallet(r);
            if (requester == null || !requester.registered) throw new Fail("ERRCRTDVIC", "Requesting device is not bound to a wallet");
            // The Payee details, when given, name the requester: its user id, wallet address and VPA.
            Element payeeEl = r.first("Payee");
            for (String[] f : new String[][]{{"userId", requester.userId()}, {"walletAddress", requester.address}, {"vpa", requester.vpa}}) {
                String given = payeeEl == null ? "" : r.row(payeeEl, f[0]);
                if (!given.isEmpty() && !given.equalsIgnoreCase(f[1])) throw new Fail("INVWALLETADDR", "Payee " + f[0] + " " + given + " names another wallet");
            }
            Wallet payer = s.findRegistered(r.row(payerEl, "vpa"));
            if (payer == null) payer = s.findRegistered(r.row(payerEl, "walletAddress"));
            if (payer == null) throw new Fail("INVWALLETADDR", "No wallet for " + r.row(payerEl, "vpa"));
            if (payer == requester) throw new Fail("INVWALLETADDR", "Payer is the requester's own wallet");
            t.amount = State.paise(Req.attr(Req.child(payerEl, "Amount"), "value"));
            if (t.amount <= 0 || t.amount % 50 != 0) throw new Fail("ERRINVLTKN", "Invalid amount");
            party(t, payer, requester);
            s.txns.put(t.id, t);
            String token = State.base64(("{\"txnId\":\"" + t.id + "\",\"amount\":\"" + State.amount(t.amount) + "\",\"payerVpa\":\""
                    + t.payerVpa + "\",\"payeeVpa\":\"" + t.payeeVpa + "\"}").getBytes(StandardCharsets.UTF_8));
            return "<ResDetails>" + ok() + "<Payer><Transactions><Transaction>" + txnDetails(t, requester, false)
                    + "</Transaction></Transactions><Creds><Cred type=\"TOKEN\" subType=\"COLLECT\"><Datacode>" + token
                    + "</Datacode></Cred></Creds></Payer></ResDetails>";
        } catch (Fail f) {
            return "<ResDetails>" + resp("FAILURE", f.getMessage(), f.code, "") + "<Payer><Transactions><Transaction>"
                    + d("TxnId", t.id) + d("TxnStatus", "FAILURE") + d("TxnType", "PAY_COLLECT")
                    + "</Transaction></Transactions><Creds><Cred type=\"TOKEN\" subType=\"COLLECT\"><Datacode></Datacode></Cred></Creds></Payer></ResDetails>";
        }
    }

    private static void party(Txn t, Wallet payer, Wallet payee) {
        if (payer == null) {
            t.payerName = State.TSP_NAME;
            t.payerVpa = State.TSP_VPA;
            t.payerWallet = State.TSP_WALLET;
        } else {
            t.payerMobile = payer.mobile;
            t.payerName = payer.name;
            t.payerVpa = payer.vpa;
            t.payerWallet = payer.address;
        }
        if (payee == null) {
            t.payeeName = State.TSP_NAME;
            t.payeeVpa = State.TSP_VPA;
            t.payeeWallet = State.TSP_WALLET;
        } else {
            t.payeeMobile = payee.mobile;
            t.payeeName = payee.name;
            t.payeeVpa = payee.vpa;
            t.payeeWallet = payee.address;
        }
    }

    /** The first Amount's Denomination list in paise (greedy split of Amount@value when empty). */
    private static List<Long> denominations(Req r) throws Fail {
        Element amount = r.first("Amount");
        long total = State.paise(Req.attr(amount, "value"));
        List<Long> out = new ArrayList<>();
        if (amount != null) {
            for (Element e : r.all("Denomination")) {
                if (!isInside(e, amount)) continue;
                long v = State.paise(Req.attr(e, "value"));
                long n = State.paise(Req.attr(e, "count"));
                if (v <= 0 || n < 0 || n % 100 != 0 || !State.isDenomination(v)) {
                    throw new Fail("ERRINVLTKN", "Invalid denomination " + Req.attr(e, "value") + " x " + Req.attr(e, "count"));
                }
                for (long i = 0; i < n / 100; i++) out.add(v);
            }
        }
        if (out.isEmpty() && total > 0 && total % 50 == 0) out = State.split(total);
        if (out.isEmpty()) throw new Fail("ERRINVLTKN", "Invalid amount");
        if (total >= 0 && sum(out) != total) throw new Fail("ERRINVLTKN", "Denominations do not add up to the amount");
        return out;
    }

    private static boolean isInside(Element e, Element ancestor) {
        for (org.w3c.dom.Node n = e; n != null; n = n.getParentNode()) if (n == ancestor) return true;
        return false;
    }

    private static long sum(List<Long> l) {
        long s = 0;
        for (long v : l) s += v;
        return s;
    }

    // ---------------------------------------------------------------- history and disputes

    private String getTxn(Req r) throws Fail {
        String id = r.row(null, "TxnId");
        Txn t = s.txns.get(id);
        Wallet viewer = viewer(r);
        if (t == null || viewer != null && !involves(t, viewer)) throw new Fail("ERRNOTXN", "Transaction " + id + " not found");
        StringBuilder bank = new StringBuilder();
        if (t.account != null) {
            Bank b = s.banks.get(t.account.bankId);
            bank.append("<BankDetails>").append(row("Bank", "accountNumberMasked", State.masked(t.account.number)))
                    .append(row("Bank", "userName", t.account.holder)).append(row("Bank", "bankName", b == null ? t.account.bankId : b.name))
                    .append("</BankDetails>");
        }
        Map<Long, List<String>> byDenom = new LinkedHashMap<>();
        for (Object[] tok : t.tokens) byDenom.computeIfAbsent((Long) tok[1], k -> new ArrayList<>()).add((String) tok[0]);
        StringBuilder den = new StringBuilder();
        for (Map.Entry<Long, List<String>> e : byDenom.entrySet()) {
            den.append("<Denomination value=\"").append(State.amount(e.getKey())).append("\" count=\"").append(e.getValue().size())
                    .append("\" serialNumbers=\"[");
            for (int i = 0; i < e.getValue().size(); i++) den.append(i == 0 ? "'" : ",'").append(e.getValue().get(i)).append("'");
            den.append("]\"/>");
        }
        return "<ResDetails>" + ok() + "<User>" + bank + "<Transactions><Transaction>" + txnDetails(t, viewer, false)
                + "</Transaction></Transactions><Amount value=\"" + State.amount(t.amount) + "\" curr=\"INR\"><Denominations>" + den
                + "</Denominations></Amount></User></ResDetails>";
    }

    private String getAllTxn(Req r) throws Fail {
        Wallet viewer = viewer(r);
        if (viewer == null) throw new Fail("INVWALLETADDR", "Wallet not found");
        StringBuilder b = new StringBuilder();
        for (Txn t : s.txns.values()) {
            if (!involves(t, viewer)) continue;
            b.append("<Transaction>").append(txnDetails(t, viewer, true)).append("</Transaction>");
        }
        return "<ResDetails>" + ok() + "<User><Transactions>" + b + "</Transactions></User></ResDetails>";
    }

    private static boolean involves(Txn t, Wallet w) {
        return w != null && (t.payerMobile.equals(w.mobile) || t.payeeMobile.equals(w.mobile));
    }

    /** TxnType as the viewer sees it: CREDIT, DEBIT, PAY, RECEIVE, PAY_COLLECT, RECEIVE_COLLECT. */
    private static String typeFor(Txn t, Wallet viewer) {
        boolean isPayee = viewer != null && t.payeeMobile.equals(viewer.mobile) && !t.payerMobile.equals(viewer.mobile);
        switch (t.kind) {
            case "LOAD": return "CREDIT";
            case "UNLOAD":
            case "DEREGISTER": return "DEBIT";
            case "COLLECT": return isPayee ? "PAY_COLLECT" : "RECEIVE_COLLECT";
            default: return isPayee ? "RECEIVE" : "PAY";
        }
    }

    /** Detail rows of one transaction; GetAllTxn (history) names type/createdAt/tokens. */
    private static String txnDetails(Txn t, Wallet viewer, boolean history) {
        return d("TxnId", t.id) + d("TxnAmount", State.amount(t.amount)) + d("TxnStatus", t.status)
                + d(history ? "type" : "TxnType", typeFor(t, viewer)) + d("TxnRemark", t.note)
                + d("fromWalletAddress", t.payerWallet) + d("fromName", t.payerName) + d("toWalletAddress", t.payeeWallet)
                + d("toName", t.payeeName) + d(history ? "createdAt" : "TxnTime", t.ts) + d("paymentMode", t.paymentMode)
                + d("upiRefId", t.upiRefId) + d("payeeVpa", t.payeeVpa) + d("payerVpa", t.payerVpa)
                + (history ? d("tokens", String.valueOf(t.tokens.size())) : "");
    }

    private String raiseDispute(Req r) throws Fail {
        String txnId = r.row(null, "txnId");
        if (txnId.isEmpty()) throw new Fail("ERRNOTXN", "Transaction id missing");
        if (s.disputes.containsKey(txnId)) throw new Fail("ERRDSPRAISED", "A dispute is already raised for this transaction");
        Txn t = s.txns.get(txnId);
        Dispute d = new Dispute();
        d.id = s.newDisputeId();
        d.txnId = txnId;
        d.disputeOf = r.row(null, "disputeOf");
        d.title = r.row(null, "disputeTitle");
        d.remarks = r.row(null, "remarks");
        d.contact = r.row(null, "mobile") + " " + r.row(null, "email");
        d.amount = t == null ? 0 : t.amount;
        d.time = now();
        Wallet w = viewer(r);
        d.mobile = w != null ? w.mobile : t != null ? t.payerMobile : "";
        s.disputes.put(txnId, d);
        return "<ResDetails>" + ok() + "<User><Disputes><Dispute>" + disputeDetails(d) + "</Dispute></Disputes></User></ResDetails>";
    }

    private static String disputeDetails(Dispute d) {
        return d("disputeId", d.id) + d("txnId", d.txnId) + d("amount", State.amount(d.amount)) + d("status", d.status)
                + d("resolutionMsg", "Your complaint is registered and will be resolved soon") + d("disputeOf", d.disputeOf)
                + d("time", d.time);
    }

    // ---------------------------------------------------------------- who is asking

    /** The mobile the request names, else the one its device is bound to; refused when neither. */
    private String mobile(Req r) throws Fail {
        String m = optionalMobile(r);
        if (m.isEmpty()) throw new Fail("ERRCRTDVIC", "Mobile number unknown (device not bound)");
        return m;
    }

    private String optionalMobile(Req r) throws Fail {
        String m = State.phone(r.find("mobile", "mobileNumber", "phone", "userId"));
        Device d = s.devices.get(r.deviceId());
        String bound = d == null ? "" : d.mobile;
        if (m.isEmpty()) return bound;
        if (!bound.isEmpty() && !bound.equals(m)) throw new Fail("ERRCRTDVIC", "Device is bound to another mobile");
        return m;
    }

    private Wallet deviceWallet(Req r) {
        Device d = s.devices.get(r.deviceId());
        return d == null || d.mobile.isEmpty() ? null : s.wallets.get(d.mobile);
    }

    /** The paying wallet: Payer addr, its WALLETADDRESS, the mobile, then the device. */
    private Wallet payerWallet(Req r) throws Fail {
        Element payer = r.first("Payer");
        Wallet w = s.findRegistered(Req.attr(payer, "addr"));
        if (w == null) w = s.findRegistered(r.row(payer, "WALLETADDRESS"));
        if (w == null) {
            String m = optionalMobile(r);
            if (!m.isEmpty()) w = s.wallets.get(m);
        }
        if (w == null) w = deviceWallet(r);
        return w;
    }

    /** The wallet a history request is about: walletAddress, addr, mobile, device. */
    private Wallet viewer(Req r) throws Fail {
        Wallet w = s.findRegistered(r.row(null, "walletAddress"));
        if (w == null) w = s.findRegistered(r.row(null, "addr"));
        if (w == null) w = deviceWallet(r);
        return w;
    }

    private static Req.Cred cred(List<Req.Cred> creds, String type, String subType) {
        for (Req.Cred c : creds) {
            if (c.is(type, subType) && !c.data.isEmpty()) return c;
        }
        return null;
    }

    /** Refuses with ERRINVPIN unless a PIN credential (not NTPIN) matches the wallet PIN. */
    private static void checkPin(Wallet w, List<Req.Cred> creds) throws Fail {
        if (w.pin.isEmpty()) return;
        for (Req.Cred c : creds) {
            if (c.type.equalsIgnoreCase("PIN") && !c.fresh && !c.subType.equalsIgnoreCase("NTPIN") && c.plain().equals(w.pin)) return;
        }
        throw new Fail("ERRINVPIN", "Incorrect wallet PIN");
    }

    // ---------------------------------------------------------------- XML text

    private String stateCred(String type, String subType, String mode, Wallet w) {
        String ki = new SimpleDateFormat("yyyyMMdd", Locale.ROOT).format(new Date());
        return "<Cred type=\"" + type + "\" subType=\"" + subType + "\" mode=\"" + mode + "\"><Data code=\"" + State.TSP_ID
                + "\" ki=\"" + ki + "\">" + s.payload(w) + "</Data></Cred>";
    }

    private static String env(String root, Req r, String body) {
        return "<ns2:" + root + " xmlns:ns2=\"" + NS + "\"><Head ver=\"2.0\" ts=\"" + isoNow() + "\" orgId=\"" + esc(r.orgId())
                + "\" msgId=\"" + esc(r.msgId()) + "\"/>" + body + "</ns2:" + root + ">";
    }

    private static String ok() {
        return resp("SUCCESS", "", "", "");
    }

    private static String resp(String result, String msg, String errCode, String extra) {
        return "<Resp result=\"" + result + "\" msg=\"" + esc(msg) + "\" errCode=\"" + esc(errCode) + "\"" + extra + "/>";
    }

    static String d(String name, String value) {
        return row("Detail", name, value);
    }

    private static String tag(String name, String value) {
        return row("Tag", name, value);
    }

    private static String row(String element, String name, String value) {
        return "<" + element + " name=\"" + esc(name) + "\" value=\"" + esc(value) + "\"/>";
    }

    static String esc(String v) {
        if (v == null) return "";
        StringBuilder b = new StringBuilder(v.length());
        for (char c : v.toCharArray()) {
            switch (c) {
                case '&': b.append("&amp;"); break;
                case '<': b.append("&lt;"); break;
                case '>': b.append("&gt;"); break;
                case '"': b.append("&quot;"); break;
                case '\'': b.append("&apos;"); break;
                default: b.append(c);
            }
        }
        return b.toString();
    }

    /** The app's display-side time format ("yyyy-dd-MM hh:mm:ss a"). */
    private static String now() {
        return new SimpleDateFormat("yyyy-dd-MM hh:mm:ss a", Locale.ENGLISH).format(new Date());
    }

    private static String isoNow() {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ROOT).format(new Date());
    }

    private static String hash(String text) {
        try {
            return State.base64(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
