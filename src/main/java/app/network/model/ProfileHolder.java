/*
 * Holds a list of KeyInfo entries together with title, description, label, code and an enabled
 * flag. The constructor starts with an empty list, an empty title and description, and enabled
 * false, while label and code stay null until set. addKey appends in call order, and getKeys
 * returns the held list itself, so changes made through it show here.
 */
package app.network.model;

import java.util.ArrayList;
import java.util.List;

public class ProfileHolder {
    public List<KeyInfo> keys;
    public String description;
    public boolean enabled;
    public String label;
    public String code;
    public String title;

    public ProfileHolder() {
        enabled = false;
        title = "";
        keys = new ArrayList<KeyInfo>();
        description = "";
    }

    public void addKey(KeyInfo key){
        keys.add(key);
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public List<KeyInfo> getKeys() {
        return keys;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * The echoed Head msgId.
     */
    public String getLabel() {
        return label;
    }

    public String getCode() {
        return code;
    }
}
