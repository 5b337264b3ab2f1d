/*
 * The Gson target for a Transactions element. getTransaction returns null when no Transaction
 * child was present; otherwise it returns that child's DetailList.
 */
package collect;

import com.google.gson.annotations.SerializedName;

import details.DetailList;

/**
 * A Transactions element holding one Transaction, whose Detail rows the parser reads.
 */
public class TxnList {

    @SerializedName("Transaction")
    private DetailList transaction;

    public DetailList getTransaction() {
        return transaction;
    }
}
