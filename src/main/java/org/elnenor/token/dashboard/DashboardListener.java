/*
 * Callbacks for toggling a view-more state and selecting a person by vpa.
 */
package org.elnenor.token.dashboard;

public interface DashboardListener {
    void onViewMoreToggled(boolean hasMore);
    void onPersonSelected(String vpa);
}
