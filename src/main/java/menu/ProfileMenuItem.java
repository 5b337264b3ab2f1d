/*
 * Immutable value for one menu row; iconRes is an Android resource id. Since the title doubles as
 * the click key, two items with the same title cannot be told apart.
 */
package menu;

/**
 * One row of the profile menu: title, description and icon resource. The title also identifies
 * the item when it is clicked.
 */
public class ProfileMenuItem {
    private final String title;
    private final String description;
    private final int iconRes;

    public ProfileMenuItem(String title, String description, int iconRes) {
        this.title = title;
        this.description = description;
        this.iconRes = iconRes;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public int getIconRes() {
        return iconRes;
    }
}
