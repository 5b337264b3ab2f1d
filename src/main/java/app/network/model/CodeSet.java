/*
 * Plain holder for one coded value with its category, label, short name and description, each read
 * and written through a matching getter and setter. There is no constructor, so every field starts
 * null and each getter returns null until its setter runs. The fields are also public and can be
 * written directly.
 */
package app.network.model;

public class CodeSet {

    public String category;
    public String value;
    public String description;
    public String label;
    public String shortName;

    public String getShortName() {
        return shortName;
    }

    public String getCategory() {
        return category;
    }

    public String getValue() {
        return value;
    }

    public String getLabel() {
        return label;
    }

    public String getDescription() {
        return description;
    }

    public void setShortName(String shortName) {
        this.shortName = shortName;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
