/*
 * Holds per-session values, the formatted balance and an enabled flag, in a singleton.
 * clearInstance discards it, so the next getInstance starts empty.
 */
package org.elnenor.token.utils;

public class SessionManager {
    private static SessionManager instance;

    private String balance;

    private boolean enabled = false;

    private SessionManager() {
        
    }
    public static SessionManager getInstance() {
        if (instance == null) {
            instance = new SessionManager();
        }
        return instance;
    }

    public String getBalance() {
        return balance;
    }

    public void setBalance(String balance) {

        // The text must parse as a double; null or non-numeric input throws before the field
        // changes.
        this.balance = AppUtils.getInstance().formatTwoDecimals(Double.parseDouble(balance));
    }

    public void clearInstance() {
        instance = null;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
