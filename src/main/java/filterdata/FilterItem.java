/*
 * Mutable option model. The label is fixed, while whoever handles a tap flips the selected flag,
 * and FilterAdapter reads that flag on each bind.
 */
package filterdata;

/**
 * One option of the transaction filter sheet: its label and whether it is the chosen one.
 */
public class FilterItem {
    private final String label;
    private boolean selected;

    public FilterItem(String label, boolean selected) {
        this.label = label;
        this.selected = selected;
    }

    public String getLabel() {
        return label;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
