/*
 * Starts with an empty list, so a fresh Controls serializes an empty CredAllowed array. The getter
 * returns the live list for adding entries, and the setter replaces the list itself.
 */
package org.elnenor.token.getCredential.model.request;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * Controls block of a CL getCredential call: the credentials allowed for the operation, written
 * by Gson as {"CredAllowed":[...]}.
 */
public class Controls {
    @SerializedName("CredAllowed")
    private ArrayList<CredAllowed> credAllowed = new ArrayList<>();

    public ArrayList<CredAllowed> getCredAllowed() { return credAllowed; }

    public void setCredAllowed(ArrayList<CredAllowed> credAllowed) {
        this.credAllowed = credAllowed;
    }
}
