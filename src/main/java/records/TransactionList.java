/*
 * Gson maps every Transaction child onto transactions, and the getter returns that list as read,
 * or null if there was none.
 */
package records;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The Transaction children of a Transactions element.
 */
public class TransactionList {

    @SerializedName("Transaction")
    private List<TransactionEntry> transactions;

    public List<TransactionEntry> getTransactions() {
        return transactions;
    }
}
