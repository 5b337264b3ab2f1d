/*
 * Gson fills the list from the "Denomination" key. Without that key the field stays null, and the
 * getter returns it as is.
 */
package details;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The Denomination children of a Denominations element.
 */
public class DenominationList {

    @SerializedName("Denomination")
    private List<DenominationItem> denominations;

    public List<DenominationItem> getDenominations() {
        return denominations;
    }
}
