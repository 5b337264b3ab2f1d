/*
 * Name and value pair that Gson fills from the JSON keys "name" and "value". With no setters, each
 * stays null when its key is absent.
 */
package app.network.model;

import com.google.gson.annotations.SerializedName;

public class KeyValuePair {
    @SerializedName("name")
    private String name;
    @SerializedName("value")
    private String value;

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
