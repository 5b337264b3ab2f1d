package app.network.model;

import java.util.ArrayList;
import java.util.List;

import org.elnenor.token.network.model.AccountDetails;

/**
 * Account holder with a list of AccountDetails from the org.elnenor.token.network.model package.
 */
public class AccountHolder {
    public String holderCode;
    public String holderName;
    public String holderPhone;
    public String holderVpa;
    public boolean active;
    public List<AccountDetails> accounts;

    /**
     * Only the name and code start empty. Phone and vpa stay null until they are set.
     */
    public AccountHolder(){
        active = false;
        holderName = "";
        holderCode = "";
        // The list starts empty rather than null.
        accounts = new ArrayList<AccountDetails>();
    }

    /**
     * Returns the live list, so changes made through it affect this holder.
     */
    public List<AccountDetails> getAccounts() {
        return accounts;
    }

    /**
     * Appends and keeps duplicates.
     */
    public void addAccount(AccountDetails account){
        accounts.add(account);
    }


    public String getHolderCode() {
        return holderCode;
    }

    /**
     * Defaults to false until setActive(true) is called.
     */
    public boolean isActive() {
        return active;
    }

    public void setHolderName(String holderName) {
        this.holderName = holderName;
    }

    public void setHolderCode(String holderCode) {
        this.holderCode = holderCode;
    }

    public void setHolderPhone(String holderPhone) {
        this.holderPhone = holderPhone;
    }

    public void setHolderVpa(String holderVpa) {
        this.holderVpa = holderVpa;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    /**
     * The outcome flag under the name the bank screens use, the same as isActive().
     */
    public boolean isSuccess() {
        return active;
    }

    /**
     * The server's msg, which the parser keeps in holderCode.
     */
    public String getMessage() {
        return holderCode;
    }

    /**
     * The server's errCode, which the parser keeps in holderName.
     */
    public String getHolderName() {
        return holderName;
    }

    public String getHolderPhone() {
        return holderPhone;
    }

    public String getHolderVpa() {
        return holderVpa;
    }
}
