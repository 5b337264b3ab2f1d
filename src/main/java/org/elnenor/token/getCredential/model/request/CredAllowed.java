/*
 * All four values are strings, so even the data length is written quoted. The accessors use a
 * lower-case d after get and set, but Gson reads the fields, not the accessors, so the keys stay
 * "type", "subtype", "dType" and "dLength".
 */
package org.elnenor.token.getCredential.model.request;

/**
 * One credential the CL library may ask for: type, subtype, data type and data length. Gson writes
 * the field names as JSON keys.
 */
public class CredAllowed {
    private String type;
    private String subtype;
    private String dType;
    private String dLength;

    public String getType() { return type; }

    public String getSubtype() { return subtype; }

    public String getdType() { return dType; }

    public String getdLength() { return dLength; }

    public void setType(String type) {
        this.type = type;
    }

    public void setSubtype(String subtype) {
        this.subtype = subtype;
    }

    public void setdType(String dType) {
        this.dType = dType;
    }

    public void setdLength(String dLength) {
        this.dLength = dLength;
    }
}
