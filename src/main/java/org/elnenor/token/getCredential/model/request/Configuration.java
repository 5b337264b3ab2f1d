/*
 * The flag is held as a string, so Gson writes it quoted, as "false", rather than as a JSON
 * boolean.
 */
package org.elnenor.token.getCredential.model.request;

/**
 * Configuration block of a CL getCredential call. enableUserAuth is left unset (no JSON key)
 * except for binding, where it is "false".
 */
public class Configuration {
    private String enableUserAuth;

    public String getEnableUserAuth() { return enableUserAuth; }

    public void setEnableUserAuth(String enableUserAuth) {
        this.enableUserAuth = enableUserAuth;
    }
}
