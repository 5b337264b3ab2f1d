/*
 * Wraps one text value that Gson fills from the JSON key "content".
 */
package app.network.model;

import com.google.gson.annotations.SerializedName;

public class ContentHolder {
    @SerializedName("content")
    private String content;

    public String getContent() {
        return content;
    }
}
