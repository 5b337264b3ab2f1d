package stub.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in wallet server (test support, not product code): everything the server remembers, in
 * memory. Amounts are held in paise (1 rupee = 100).
 */
final class State {

    static final String TSP_ID = "YOUR_TSP_ID";
    static final String TSP_NAME = "Stand-in TSP";
    static final String HANDLE = "tsp";
    static final String TSP_VPA = "tspwallet@" + HANDLE;
    static final String TSP_WALLET = "TSPWALLET0001";
    /** The long number the binding SMS goes to, and the keyword it starts with. */
    static final String SMS_NUMBER = "9900099000";
    static final String KEYWORD = "TSPBIND";
    static final long BINDING_TTL_MS = 15 * 60 * 1000L;
    /** The app's denominations (AppUtils' greedy split), largest first, in paise. */
    static final long[] DENOMS = {200000, 50000, 10000, 5000, 2000, 1000, 500, 200, 100, 50};

    static final class Device {
        String id, token, mobile = "", clToken;
        long created;
    }

    static final class Wallet {
        String mobile, name = "", address = "", vpa = "", type = "custodian", kyc = "NO", pin = "";
        boolean registered;
        /** serial -> denomination in paise, in issue order. */
        final Map<String, Long> tokens = new LinkedHashMap<>();

        String userId() {
            return "U" + mobile;
        }

        long balance() {
            long b = 0;
            for (long v : tokens.values()) b += v;
            return b;
        }
    }

    static final class Bank {
        String id, name, ifsc;
    }

    static final class Account {
        String id, phone, bankId, number, holder, ifsc, unlinkedBy = "";
        long balance;
        boolean debitCard, linked, isDefault;
    }

    static final class Txn {
        String id, kind, status = "SUCCESS", note = "", ts, paymentMode = "", upiRefId = "";
        String payerMobile = "", payerName = "", payerVpa = "", payerWallet = "";
        String payeeMobile = "", payeeName = "", payeeVpa = "", payeeWallet = "";
        long amount;
        Account account;
        /** {serial, paise} of every token issued, moved or redeemed by this transaction. */
        final List<Object[]> tokens = new ArrayList<>();
    }

    static final class Dispute {
        String id, txnId, disputeOf, title, remarks, status = "RAISED", time, mobile = "", contact = "";
        long amount;
    }

    final SecureRandom random = new SecureRandom();
    final Map<String, Device> devices = new LinkedHashMap<>();
    final Map<String, Wallet> wallets = new LinkedHashMap<>();
    final Map<String, Bank> banks = new LinkedHashMap<>();
    final Map<String, Account> accounts = new LinkedHashMap<>();
    final Map<String, Txn> txns = new LinkedHashMap<>();
    final Map<String, Dispute> disputes = new LinkedHashMap<>();
    /** Account rows for "*" (any other mobile): {bankId, number pattern, holder, balance, card}. */
    private final List<String[]> anyPhoneRows = new ArrayList<>();
    private final List<String> phonesWithRows = new ArrayList<>();
    /** Serials differ between server runs in one JVM. */
    private final String serialPrefix = String.format("%04X", random.nextInt(0x10000));
    private long serialCounter, txnCounter, disputeCounter;
    final String pkiKey = base64(randomBytes(32));

    State() {
        loadBankFile();
    }

    // ---------------------------------------------------------------- bank data file

    private void loadBankFile() {
        try (InputStream in = openBankFile();
             BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = r.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) continue;
                String[] f = line.split(",", -1);
                for (int i = 0; i < f.length; i++) f[i] = f[i].trim();
                if (f[0].equals("bank") && f.length >= 4) {
                    Bank b = new Bank();
                    b.id = f[1];
                    b.name = f[2];
                    b.ifsc = f[3];
                    banks.put(b.id, b);
                } else if (f[0].equals("account") && f.length >= 7) {
                    if (f[1].equals("*")) {
                        anyPhoneRows.add(new String[]{f[2], f[3], f[4], f[5], f[6]});
                    } else {
                        String phone = phone(f[1]);
                        if (!phonesWithRows.contains(phone)) phonesWithRows.add(phone);
                        addAccount(phone, f[2], f[3], f[4], f[5], f[6]);
                    }
                } else {
                    throw new IllegalStateException("bank-accounts: bad line: " + line);
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("bank-accounts: cannot read", e);
        }
    }

    /**
     * System property stub.server.bankFile, else the classpath resource /bank-accounts.csv, else
     * stubs/server/resources/bank-accounts.csv below the working directory, the class location or
     * one of their parents.
     */
    private static InputStream openBankFile() throws IOException {
        String prop = System.getProperty("stub.server.bankFile");
        if (prop != null && !prop.isEmpty()) return Files.newInputStream(Paths.get(prop));
        InputStream in = State.class.getResourceAsStream("/bank-accounts.csv");
        if (in != null) return in;
        List<Path> starts = new ArrayList<>();
        starts.add(Paths.get("").toAbsolutePath());
        try {
            starts.add(Paths.get(State.class.getProtectionDomain().getCodeSource().getLocation().toURI()));
        } catch (Exception | Error ignored) {
            // no code source: the working directory is enough
        }
        for (Path start : starts) {
            for (Path dir = start; dir != null; dir = dir.getParent()) {
                Path p = dir.resolve("stubs/server/resources/bank-accounts.csv");
                if (Files.isRegularFile(p)) return Files.newInputStream(p);
            }
        }
        throw new IOException("bank-accounts.csv not found (set -Dstub.server.bankFile=...)");
    }

    private Account addAccount(String phone, String bankId, String number, String holder, String balance, String card) {
        Account a = new Account();
        a.phone = phone;
        a.bankId = bankId;
        a.number = number;
        a.id = "AC" + number;
        a.holder = holder;
        a.balance = paise(balance);
        a.debitCard = card.equalsIgnoreCase("TRUE");
        Bank b = banks.get(bankId);
        a.ifsc = b == null ? "" : b.ifsc;
        accounts.put(a.id, a);
        return a;
    }

    /** The bank accounts of a mobile; "*" rows are copied for it on first use. */
    List<Account> accountsOf(String mobile) {
        String phone = phone(mobile);
        List<Account> out = new ArrayList<>();
        if (phone.isEmpty()) return out;
        if (!phonesWithRows.contains(phone)) {
            phonesWithRows.add(phone);
            Wallet w = wallets.get(phone);
            for (String[] row : anyPhoneRows) {
                String holder = row[2].equals("*") ? (w != null && !w.name.isEmpty() ? w.name : "Account Holder") : row[2];
                addAccount(phone, row[0], row[1].replace("{phone}", phone), holder, row[3], row[4]);
            }
        }
        for (Account a : accounts.values()) if (a.phone.equals(phone)) out.add(a);
        return out;
    }

    /** An account of this mobile by id or number; any mobile's when mobile is empty. */
    Account account(String mobile, String idOrNumber) {
        if (idOrNumber == null || idOrNumber.isEmpty()) return null;
        List<Account> pool = mobile == null || mobile.isEmpty() ? new ArrayList<>(accounts.values()) : accountsOf(mobile);
        for (Account a : pool) {
            if (a.id.equalsIgnoreCase(idOrNumber) || a.number.equalsIgnoreCase(idOrNumber)) return a;
        }
        return null;
    }

    Account defaultAccount(String mobile) {
        for (Account a : accountsOf(mobile)) if (a.linked && a.isDefault) return a;
        for (Account a : accountsOf(mobile)) if (a.linked) return a;
        return null;
    }

    void link(Account a) {
        a.linked = true;
        if (defaultAccount(a.phone) == null || defaultAccount(a.phone) == a) makeDefault(a);
    }

    void makeDefault(Account a) {
        for (Account o : accountsOf(a.phone)) o.isDefault = false;
        a.linked = true;
        a.isDefault = true;
    }

    void unlink(Account a) {
        boolean wasDefault = a.isDefault;
        a.linked = false;
        a.isDefault = false;
        if (wasDefault) {
            Account next = defaultAccount(a.phone);
            if (next != null) next.isDefault = true;
        }
    }

    // ---------------------------------------------------------------- wallets

    /** The wallet record of a mobile, created on first use (not yet registered). */
    Wallet wallet(String mobile) {
        String phone = phone(mobile);
        if (phone.isEmpty()) return null;
        Wallet w = wallets.get(phone);
        if (w == null) {
            w = new Wallet();
            w.mobile = phone;
            wallets.put(phone, w);
        }
        return w;
    }

    /** A registered wallet by VPA, wallet address or mobile number, or null. */
    Wallet findRegistered(String key) {
        if (key == null || key.isEmpty()) return null;
        for (Wallet w : wallets.values()) {
            if (!w.registered) continue;
            if (key.equalsIgnoreCase(w.vpa) || key.equalsIgnoreCase(w.address)) return w;
        }
        String digits = key.replaceAll("[^0-9]", "");
        if (digits.length() >= 10 && digits.length() + 3 >= key.replaceAll("\\s", "").length()) {
            Wallet w = wallets.get(phone(digits));
            if (w != null && w.registered) return w;
        }
        return null;
    }

    /** Another mobile's registered wallet already using this address or VPA, or null. */
    Wallet addressTakenBy(String mobile, String address) {
        if (address == null || address.isEmpty()) return null;
        String bare = address.contains("@") ? address.substring(0, address.indexOf('@')) : address;
        for (Wallet w : wallets.values()) {
            if (!w.registered || w.mobile.equals(phone(mobile))) continue;
            if (bare.equalsIgnoreCase(w.address) || address.equalsIgnoreCase(w.vpa)) return w;
        }
        return null;
    }

    // ---------------------------------------------------------------- tokens

    /** Issues count new tokens of one denomination to the wallet and records them on the txn. */
    void issue(Wallet w, long denom, int count, Txn t) {
        for (int i = 0; i < count; i++) {
            String serial = String.format("%s%s%08d", serialPrefix, denomCode(denom), ++serialCounter);
            if (w != null) w.tokens.put(serial, denom);
            t.tokens.add(new Object[]{serial, denom});
        }
    }

    private static String denomCode(long denom) {
        return denom % 100 == 0 ? "R" + denom / 100 : "P" + denom;
    }

    /** AppUtils' split: as many of each denomination as fit, largest first. */
    static List<Long> split(long amount) {
        List<Long> out = new ArrayList<>();
        for (long d : DENOMS) {
            while (amount >= d) {
                out.add(d);
                amount -= d;
            }
        }
        return out;
    }

    static boolean isDenomination(long paise) {
        for (long d : DENOMS) if (d == paise) return true;
        return false;
    }

    /**
     * Takes tokens worth amount (the given denominations) out of the wallet and returns them as
     * {serial, paise}. When the wallet holds those exact denominations the same tokens leave it;
     * otherwise all its tokens are redeemed, the change is issued back to it (greedy split) and
     * new tokens in the asked denominations are returned.
     */
    List<Object[]> take(Wallet w, List<Long> denoms) {
        Map<String, Long> left = new LinkedHashMap<>(w.tokens);
        List<Object[]> picked = new ArrayList<>();
        for (long d : denoms) {
            String found = null;
            for (Map.Entry<String, Long> e : left.entrySet()) {
                if (e.getValue() == d) {
                    found = e.getKey();
                    break;
                }
            }
            if (found == null) {
                picked = null;
                break;
            }
            left.remove(found);
            picked.add(new Object[]{found, d});
        }
        if (picked != null) {
            w.tokens.clear();
            w.tokens.putAll(left);
            return picked;
        }
        long total = w.balance(), amount = 0;
        for (long d : denoms) amount += d;
        w.tokens.clear();
        Txn change = new Txn();
        for (long d : split(total - amount)) issue(w, d, 1, change);
        Txn fresh = new Txn();
        for (long d : denoms) issue(null, d, 1, fresh);
        return fresh.tokens;
    }

    /** DECISIONS token payload: Base64 of {"activeTokens":[...]} plus kycStatus (see README). */
    String payload(Wallet w) {
        StringBuilder sb = new StringBuilder("{\"activeTokens\":[");
        Iterator<Map.Entry<String, Long>> it = w == null ? new LinkedHashMap<String, Long>().entrySet().iterator() : w.tokens.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Long> e = it.next();
            sb.append("{\"denomination\":\"").append(amount(e.getValue())).append("\",\"serialNumber\":\"").append(e.getKey()).append("\"}");
            if (it.hasNext()) sb.append(',');
        }
        sb.append("],\"kycStatus\":\"").append(w == null ? "NO" : w.kyc).append("\"}");
        return base64(sb.toString().getBytes(StandardCharsets.UTF_8));
    }

    // ---------------------------------------------------------------- ids and helpers

    String newTxnId() {
        return String.format("TSP%s%08d", serialPrefix, ++txnCounter);
    }

    String newDisputeId() {
        return String.format("DSP%s%06d", serialPrefix, ++disputeCounter);
    }

    String randomHex(int bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : randomBytes(bytes)) sb.append(String.format("%02X", b));
        return sb.toString();
    }

    byte[] randomBytes(int n) {
        byte[] b = new byte[n];
        random.nextBytes(b);
        return b;
    }

    static String base64(byte[] b) {
        return Base64.getEncoder().encodeToString(b);
    }

    /** The last 10 digits of a phone number ("" when it has fewer than 10). */
    static String phone(String s) {
        if (s == null) return "";
        String d = s.replaceAll("[^0-9]", "");
        return d.length() < 10 ? "" : d.substring(d.length() - 10);
    }

    /** "500.00" -> 50000; "" or text -> -1. */
    static long paise(String s) {
        try {
            return new BigDecimal(s.trim()).movePointRight(2).setScale(0, RoundingMode.UNNECESSARY).longValueExact();
        } catch (RuntimeException e) {
            return -1;
        }
    }

    /** 50000 -> "500.00". */
    static String amount(long paise) {
        return BigDecimal.valueOf(paise, 2).toPlainString();
    }

    static String masked(String number) {
        return number.length() <= 4 ? number : "XXXXXX" + number.substring(number.length() - 4);
    }

    static String upper(String s) {
        return s == null ? "" : s.toUpperCase(Locale.ROOT);
    }
}
