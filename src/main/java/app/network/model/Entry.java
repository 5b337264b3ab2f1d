/*
 * Carries one provider's id, name and active flag as Gson reads them, plus an enabled flag that
 * the app sets itself.
 */
package app.network.model;

import com.google.gson.annotations.SerializedName;

/**
 * One account provider, read by Gson from <AccPvd tspId="…" name="…" active="…"/>.
 */
public class Entry {

    @SerializedName("tspId")
    private String tspId;

    @SerializedName("name")
    private String name;

    @SerializedName("active")
    private String active;

    /**
     * It stays false after parsing unless the input carries an "enabled" key; it is not derived
     * from active.
     */
    private boolean enabled;

    public String getTspId() {
        return tspId;
    }

    public String getName() {
        return name;
    }

    public String getActive() {
        return active;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
