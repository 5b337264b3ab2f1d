/*
 * Collects wallet accounts and credentials in two separate lists on top of the inherited status
 * fields, appending each in the order the add methods are called.
 */
package app.network.model;

import org.elnenor.token.network.model.WalletAccount;

import java.util.ArrayList;
import java.util.List;

/**
 * Outcome of a RegMob request: the status fields, the wallet accounts and the credentials the
 * server returned.
 */
public class RegMobResponse extends BaseResponse {

    public List<WalletAccount> accounts;
    public List<CredItem> creds;

    public RegMobResponse() {
        accounts = new ArrayList<>();
        // Both lists start empty, so the getters return an empty list rather than null when the
        // answer had none.
        creds = new ArrayList<>();
    }

    public void addAccount(WalletAccount account) {
        accounts.add(account);
    }

    public void addCred(CredItem cred) {
        creds.add(cred);
    }

    public List<WalletAccount> getAccounts() {
        return accounts;
    }

    public List<CredItem> getCreds() {
        return creds;
    }
}
