package org.elnenor.token.dashboard;

public interface DashboardListener {
    void onStateChanged(boolean show);
    void onMessage(String message);
}
