/*
 * Keeps a total, a currency and an ordered list of denomination lines. The total is not computed
 * from the lines, so nothing here keeps them consistent.
 */
package app.network.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A token amount: the total, its currency and the denomination lines. Requests write it as
 * <Amount value curr><Denominations><Denomination value count/>…; GetTxn answers fill it from the
 * same elements.
 */
public class TokenDetails implements Serializable {

    public String amount;
    public String currency;
    public List<TokenItem> items;

    public TokenDetails() {
        // The list starts empty, and the three getters hand out this same list, so a change made
        // through one of them is seen through the others.
        items = new ArrayList<>();
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    /**
     * Sets the total amount, the same as setAmount.
     */
    public void setTotalAmount(String amount) {
        this.amount = amount;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    /**
     * Adds a line of count tokens of the given denomination value, without serial numbers.
     */
    public void addToken(String value, String count) {
        // This is the same as addDenomination with null serials: addToken("50", "2") appends one
        // line of value 50 and count 2 whose serial list is null.
        items.add(new TokenItem(value, count, null));
    }

    /**
     * Adds a line of count tokens of the given denomination value with their serial numbers, which
     * may be null.
     */
    public void addDenomination(String value, String count, ArrayList<String> serialNumbers) {
        // The list is stored by reference in the new TokenItem, so later changes to it show in
        // that line.
        items.add(new TokenItem(value, count, serialNumbers));
    }

    /**
     * The denomination lines; getTokens() and getItems() return the same list.
     */
    public List<TokenItem> getDenominations() {
        return items;
    }

    public List<TokenItem> getTokens() {
        return items;
    }

    public List<TokenItem> getItems() {
        return items;
    }
}
