/*
 * Both lists start empty and are public, so the flow adds to them directly. isEmpty treats a null
 * list the same as an empty one and returns true only when both lists are null or empty. One token
 * line and no addresses gives false.
 */
package x5;

import java.util.ArrayList;

import tokens.TokenDetails;

/**
 * Token payload that the deregister flow passes to CLUtilities.getCredentials: the address and
 * token lists it fills. Gson serialises it into the credential request, so the field names are part
 * of that request.
 */
public class RequestPayload extends TokenDetails {
    public ArrayList<AddressEntry> addresses = new ArrayList<>();
    public ArrayList<TokenEntry> tokens = new ArrayList<>();

    @Override
    public boolean isEmpty() {
        return (addresses == null || addresses.isEmpty()) && (tokens == null || tokens.isEmpty());
    }
}
