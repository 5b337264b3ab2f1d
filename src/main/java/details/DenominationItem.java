/*
 * Gson-filled holder for one denomination entry. All three attributes stay raw strings, so callers
 * parse the value, the count and the serial list themselves.
 */
package details;

import com.google.gson.annotations.SerializedName;

/**
 * One <Denomination value count serialNumbers/>. serialNumbers is the raw text, such as
 * "['A1','B2']".
 */
public class DenominationItem {

    @SerializedName("value")
    private String value;

    @SerializedName("count")
    private String count;

    /**
     * Kept unsplit; nothing here parses the bracketed list.
     */
    @SerializedName("serialNumbers")
    private String serialNumbers;

    public String getValue() {
        return value;
    }

    public String getCount() {
        return count;
    }

    public String getSerialNumbers() {
        return serialNumbers;
    }
}
