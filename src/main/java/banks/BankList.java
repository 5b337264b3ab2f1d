/*
 * The Gson target for a Banks element. The list stays null when the element had no Bank children.
 */
package banks;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The Bank children of a Banks element.
 */
public class BankList {

    @SerializedName("Bank")
    private List<BankEntry> banks;

    public List<BankEntry> getBanks() {
        return banks;
    }
}
