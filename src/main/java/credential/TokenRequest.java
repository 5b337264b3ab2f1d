/*
 * Starts with both lists empty. isEmpty treats a null list as empty, so it is true whenever no
 * group or token has been added.
 */
package credential;

import java.util.ArrayList;

import tokens.TokenDetails;

/**
 * Token payload that UnloadTokenFragment passes to CLUtilities.getCredentials: the groups (always
 * empty) and the tokens to unload. Gson serialises it into the credential request, so the field
 * names are part of that request.
 */
public class TokenRequest extends TokenDetails {
    public ArrayList<TokenGroup> groups = new ArrayList<>();
    public ArrayList<TokenItem> tokens = new ArrayList<>();

    public TokenRequest() {
    }

    public boolean isEmpty() {
        // For example, empty groups with one TokenItem in tokens gives false, and both lists null
        // gives true.
        return (groups == null || groups.isEmpty()) && (tokens == null || tokens.isEmpty());
    }
}
