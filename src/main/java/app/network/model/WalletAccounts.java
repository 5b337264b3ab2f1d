/*
 * Holds a list of WalletAccount entries together with title, description, label, code and enabled
 * fields, which Gson matches by their own names. The constructor starts with an empty list, an
 * empty title and description, and enabled false, while label and code stay null until set.
 */
package app.network.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import org.elnenor.token.network.model.WalletAccount;

/**
 * List of WalletAccount entries from the org.elnenor.token.network.model package, plus display
 * fields.
 */
public class WalletAccounts {
    /**
     * Filled from the JSON key "Account". Because Gson runs the no-argument constructor, an absent
     * key leaves the empty list.
     */
    @SerializedName("Account")
    private List<WalletAccount> accounts;
    public String description;
    public boolean enabled;
    public String label;
    public String code;
    public String title;

    public WalletAccounts() {
        enabled = false;
        title = "";
        description = "";
        accounts = new ArrayList<WalletAccount>();
    }

    public List<WalletAccount> getAccounts() {
        return accounts;
    }

    /**
     * Appends to the held list in call order. getAccounts returns that same list, so changes made
     * through it show here.
     */
    public void addAccount(WalletAccount account) {
        accounts.add(account);
    }

    public String getDescription() {
        return description;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getTitle() {
        return title;
    }

    public String getLabel() {
        return label;
    }

    public String getCode() {
        return code;
    }
}
