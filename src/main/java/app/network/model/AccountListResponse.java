/*
 * Collects bank account entries on top of the inherited status fields, appending them in order
 * through addAccount.
 */
package app.network.model;

import org.elnenor.token.network.model.AccountDetails;

import java.util.ArrayList;
import java.util.List;

/**
 * Outcome of GetBankAccounts and UpdateDefault: the status fields and the bank accounts.
 */
public class AccountListResponse extends BaseResponse {

    public List<AccountDetails> accounts;

    public AccountListResponse() {
        accounts = new ArrayList<>();
    }

    public void addAccount(AccountDetails account) {
        accounts.add(account);
    }

    public List<AccountDetails> getAccounts() {
        return accounts;
    }

    @Override
    public String toString() {
        // Prints only the account count, not the entries, so a log line stays short; it reads
        // accounts directly and would throw if that field were set to null.
        return "AccountListResponse{success=" + success + ", errorCode='" + errorCode + "', message='" + message + "', accounts=" + accounts.size() + "}";
    }
}
