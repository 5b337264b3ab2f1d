package app.network.model;

import java.io.Serializable;

/**
 * Payee name, code and VPA, all null until they are set.
 */
public class PayeeInfo2 implements Serializable {
    public String name;
    public String code;
    public String vpa;

    public String getVpa() {
        return vpa;
    }

    public String getName() {
        return name;
    }

    public String getCode() {
        return code;
    }

    public void setVpa(String vpa) {
        this.vpa = vpa;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setCode(String code) {
        this.code = code;
    }
}
