/*
 * A plain holder with a no-argument constructor that Gson can use and a two-value constructor for
 * building rows in code. The setters let either value change after creation.
 */
package details;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * One name/value row, written as <Detail name="…" value="…"/> in requests and read by Gson from
 * the same attributes in responses. The request builder, the parser and the screens all use this
 * one class.
 */
public class AddressDetail implements Serializable {

    @SerializedName("name")
    private String name;

    @SerializedName("value")
    private String value;

    public AddressDetail() {
    }

    /**
     * Neither value is checked, so a row may carry a null name or value.
     */
    public AddressDetail(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
