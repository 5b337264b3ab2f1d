/*
 * Holds a payee's five attributes as strings; all but seqNum start null, and the setters store
 * values as given.
 */
package app.network.model;

import java.io.Serializable;

/**
 * The payee of a request: <Payee addr name seqNum type code>. seqNum and addr must be set, since
 * the builder writes them unguarded; seqNum therefore starts as "1", the value every caller uses.
 */
public class PayeeInfo implements Serializable {

    public String seqNum;
    public String addr;
    public String name;
    public String type;
    public String code;

    public PayeeInfo() {
        // A later setSeqNum(null) would undo this default, so callers must leave it alone or set a
        // non-null value.
        seqNum = "1";
    }

    public String getSeqNum() {
        return seqNum;
    }

    public String getAddr() {
        return addr;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getCode() {
        return code;
    }

    public void setSeqNum(String seqNum) {
        this.seqNum = seqNum;
    }

    /**
     * The payee VPA.
     */
    public void setAddr(String addr) {
        this.addr = addr;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * type and code have no defaults and no checks, so a payee type that is never set stays null.
     */
    public void setType(String type) {
        this.type = type;
    }

    public void setCode(String code) {
        this.code = code;
    }
}
