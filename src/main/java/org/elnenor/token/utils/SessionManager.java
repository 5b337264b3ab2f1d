package org.elnenor.token.utils;

public class SessionManager {
    private static SessionManager instance;

    private String amount;

    private boolean enabled = false;

    private SessionManager() {
        
    }
    public static SessionManager getInstance() {
        if (instance == null) {
            instance = new SessionManager();
        }
        return instance;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {

        this.amount = AppUtils.getInstance().formatTwoDecimals(Double.parseDouble(amount));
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
