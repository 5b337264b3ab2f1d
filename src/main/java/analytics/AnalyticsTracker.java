/*
 * Keeps session values in a lazily created singleton. The first getInstance call builds it and the
 * instance is never replaced, so values last until the process ends. Accessors are plain field
 * reads and writes, with no copying and no notification. A getter therefore returns the same
 * collection another screen holds, and changes to it are seen everywhere. Only the denomination
 * and selected-token maps are guarded against null. Any other value may be null because it starts
 * unset or because a caller stored null. Readers should check both null and the matching fetched
 * or loaded flag before trusting a cache.
 */
package analytics;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.network.model.PaymentDetails;
import contacts.Contact;
import org.elnenor.token.network.model.AccountDetails;
import org.elnenor.token.network.model.BankDetails;
import org.elnenor.token.network.model.WalletAccount;
import org.elnenor.token.utils.model.Token;
import org.elnenor.upi.security.services.CLServices;
import session.TokenEntry;

/**
 * Process-wide, in-memory state of the running session (despite the name it sends nothing to any
 * analytics service; that is common.Analytics). Each value is written by one screen and read by
 * others through its getter and setter below.
 */
public class AnalyticsTracker {

    /**
     * Assigned only inside getInstance.
     */
    private static AnalyticsTracker instance;

    // CL library service, stored at splash when the service connects
    private CLServices services;

    // Balance: token and coin groups, denomination -> count, and whether a refresh completed
    private List<Token> tokens;
    private List<Token> coins;
    /**
     * Starts empty, and setDenominationCounts turns null into a new empty map, so
     * getDenominationCounts never returns null.
     */
    private HashMap<Double, Integer> denominationCounts = new HashMap<>();
    private boolean balanceFetched;

    // Denominations currently picked on the load/unload token screens
    private HashMap<String, TokenEntry> selectedTokens = new HashMap<>();
    // Running total of the current selection
    private double amount;

    // Linked bank accounts and whether they were fetched
    private List<AccountDetails> accounts = new ArrayList<>();
    /**
     * Plain flag; nothing here sets it when accounts change, so the writer of accounts must set it
     * too.
     */
    private boolean accountsFetched;

    // Wallet meta (TSP name, VPA, limits) loaded
    private boolean metaLoaded;

    // Screen that opened the current one (FROM_DASHBOARD, FROM_PROFILE, FROM_TRANSACTION_HISTORY...)
    private String fromScreen = "";
    // Transaction history was opened from the profile
    private boolean profileSource;
    private boolean profileShown;
    private boolean dashboardVisible;
    /**
     * Starts null, unlike fromScreen, which starts as an empty string.
     */
    private String screen;

    // Payee of the send flow, to rebuild the send screen on back
    private PaymentDetails payeeDetails;

    // Caches
    private ArrayList<Contact> contacts;
    private List<BankDetails> banks;
    /**
     * Holds one image until it is replaced or the process ends.
     */
    private Bitmap qrBitmap;

    // Wallet account of the onboarding flow
    private WalletAccount walletAccount;
    // Return to the wallet PIN screen once the wallet link (KYC) step is done
    private boolean walletLinkPending;

    // User profile; nothing sets it, so readers fall back to stored values
    private Profile profile;

    private AnalyticsTracker() {
    }

    public static AnalyticsTracker getInstance() {
        // The first call builds the instance, and every later call returns that same object.
        if (instance == null) {
            instance = new AnalyticsTracker();
        }
        return instance;
    }

    // ---- CL service ----

    public void setServices(CLServices services) {
        this.services = services;
    }

    public CLServices getServices() {
        return services;
    }

    // ---- balance ----

    public List<Token> getTokens() {
        return tokens;
    }

    public void setTokens(List<Token> tokens) {
        this.tokens = tokens;
    }

    public List<Token> getCoins() {
        return coins;
    }

    public void setCoins(List<Token> coins) {
        this.coins = coins;
    }

    public void setDenominationCounts(HashMap<Double, Integer> denominationCounts) {
        // A non-null map is stored itself, not copied; null becomes a fresh empty map.
        this.denominationCounts = denominationCounts != null ? denominationCounts : new HashMap<>();
    }

    public HashMap<Double, Integer> getDenominationCounts() {
        return denominationCounts;
    }

    public void setBalanceFetched(boolean balanceFetched) {
        this.balanceFetched = balanceFetched;
    }

    public boolean isBalanceFetched() {
        return balanceFetched;
    }

    // ---- selected tokens ----

    public void setSelectedTokens(HashMap<String, TokenEntry> selectedTokens) {
        // Same rule as setDenominationCounts: null is replaced by an empty map, and other maps are
        // stored as they are.
        this.selectedTokens = selectedTokens != null ? selectedTokens : new HashMap<>();
    }

    public HashMap<String, TokenEntry> getSelectedTokens() {
        return selectedTokens;
    }

    public double getAmount() {
        return amount;
    }

    /**
     * A plain value. Nothing here keeps it in step with selectedTokens, so the code that edits the
     * selection must update both.
     */
    public void setAmount(double amount) {
        this.amount = amount;
    }

    // ---- accounts ----

    public void setAccounts(List<AccountDetails> accounts) {
        // Stored as given, including null. After setAccounts(null), getAccounts returns null even
        // though the field starts as an empty list.
        this.accounts = accounts;
    }

    public List<AccountDetails> getAccounts() {
        return accounts;
    }

    public void setAccountsFetched(boolean accountsFetched) {
        this.accountsFetched = accountsFetched;
    }

    public boolean isAccountsFetched() {
        return accountsFetched;
    }

    // ---- meta ----

    public void setMetaLoaded(boolean metaLoaded) {
        this.metaLoaded = metaLoaded;
    }

    public boolean isMetaLoaded() {
        return metaLoaded;
    }

    // ---- navigation markers ----

    public String getFromScreen() {
        return fromScreen;
    }

    public void setFromScreen(String fromScreen) {
        // Stored as given, so a null argument makes getFromScreen return null from then on.
        this.fromScreen = fromScreen;
    }

    public boolean isProfileSource() {
        return profileSource;
    }

    public void setProfileSource(boolean profileSource) {
        this.profileSource = profileSource;
    }

    public boolean isProfileShown() {
        return profileShown;
    }

    public void setProfileShown(boolean profileShown) {
        this.profileShown = profileShown;
    }

    public boolean isDashboardVisible() {
        return dashboardVisible;
    }

    public void setDashboardVisible(boolean dashboardVisible) {
        this.dashboardVisible = dashboardVisible;
    }

    public String getScreen() {
        return screen;
    }

    public void setScreen(String screen) {
        this.screen = screen;
    }

    // ---- payee ----

    public void setPayeeDetails(PaymentDetails payeeDetails) {
        this.payeeDetails = payeeDetails;
    }

    public PaymentDetails getPayeeDetails() {
        return payeeDetails;
    }

    // ---- caches ----

    public ArrayList<Contact> getContacts() {
        return contacts;
    }

    public void setContacts(ArrayList<Contact> contacts) {
        this.contacts = contacts;
    }

    public List<BankDetails> getBanks() {
        return banks;
    }

    public void setBanks(List<BankDetails> banks) {
        this.banks = banks;
    }

    public Bitmap getQrBitmap() {
        return qrBitmap;
    }

    public void setQrBitmap(Bitmap qrBitmap) {
        this.qrBitmap = qrBitmap;
    }

    // ---- wallet and profile ----

    public WalletAccount getWalletAccount() {
        return walletAccount;
    }

    public void setWalletAccount(WalletAccount walletAccount) {
        this.walletAccount = walletAccount;
    }

    public void setWalletLinkPending(boolean walletLinkPending) {
        this.walletLinkPending = walletLinkPending;
    }

    public boolean isWalletLinkPending() {
        return walletLinkPending;
    }

    public Profile getProfile() {
        return profile;
    }

    public void setProfile(Profile profile) {
        this.profile = profile;
    }

    /**
     * The user's profile as far as the screens read it.
     */
    public static class Profile {
        private String name;

        public Profile(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }
}
