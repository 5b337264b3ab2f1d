/*
 * The Gson target for an Accounts element. Each Account becomes its own DetailList, and the list
 * stays null when no Account child was present.
 */
package details;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The Account children of an Accounts element, each a list of Detail rows.
 */
public class AccountList {

    @SerializedName("Account")
    private List<DetailList> accounts;

    public List<DetailList> getAccounts() {
        return accounts;
    }
}
