/*
 * Holds a list of Entry objects together with title, description, label, code and an enabled flag.
 * The constructor starts with an empty ArrayList, an empty title and description, and enabled
 * false. label and code stay null until set. getEntries returns the held list itself, so changes
 * made through it show here.
 */
package app.network.model;

import java.util.ArrayList;
import java.util.List;

public class AddressBook {
    public List<Entry> entries;
    public String description;
    public boolean enabled;
    public String label;
    public String code;
    public String title;

    public AddressBook() {
        enabled = false;
        title = "";
        description = "";
        entries = new ArrayList<Entry>();
    }

    public List<Entry> getEntries() {
        return entries;
    }

    /**
     * Appends in call order and accepts duplicates and null, since it only calls ArrayList.add.
     */
    public void addEntry(Entry entry) {
        entries.add(entry);
    }

    public String getDescription() {
        return description;
    }

    public boolean isEnabled() {
        return enabled;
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

    public String getTitle() {
        return title;
    }

    public String getLabel() {
        return label;
    }

    public String getCode() {
        return code;
    }
}
