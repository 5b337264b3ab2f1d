package app.network.model;

import java.io.Serializable;

/**
 * The payee of a request: <Payee addr name seqNum type code>. seqNum and addr must be set, since
 * the builder writes them unguarded; seqNum therefore starts as "1", the value every caller uses.
 * The screens set each field under several setter names; each group below writes one field.
 */
public class PayeeInfo implements Serializable {

    public String seqNum;
    public String addr;
    public String name;
    public String type;
    public String code;

    public PayeeInfo() {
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

    // seqNum ("1")
    public void setSeqNum(String seqNum) {
        this.seqNum = seqNum;
    }

    public void setVersion(String seqNum) {
        this.seqNum = seqNum;
    }

    // addr: the payee VPA
    public void setAddr(String addr) {
        this.addr = addr;
    }

    public void setVpa(String addr) {
        this.addr = addr;
    }

    public void setAddress(String addr) {
        this.addr = addr;
    }

    public void setName(String name) {
        this.name = name;
    }

    // type
    public void setType(String type) {
        this.type = type;
    }

    public void setPayeeType(String type) {
        this.type = type;
    }

    public void setCode(String code) {
        this.code = code;
    }
}
