/*
 * Gathers bank entries after the inherited status fields; addBank appends to a list created empty,
 * so getBanks returns an empty list rather than null when no bank arrived.
 */
package app.network.model;

import org.elnenor.token.network.model.BankDetails;

import java.util.ArrayList;
import java.util.List;

/**
 * Outcome of GetBankList: the status fields and the banks.
 */
public class BankListResponse extends BaseResponse {

    public List<BankDetails> banks;

    public BankListResponse() {
        banks = new ArrayList<>();
    }

    public void addBank(BankDetails bank) {
        banks.add(bank);
    }

    public List<BankDetails> getBanks() {
        return banks;
    }
}
