package app.network.model;

import java.io.Serializable;

/**
 * Contact details. All fields stay null until they are set.
 */
public class ContactInfo implements Serializable {
    public String name;
    /**
     * Getters and setters pass values through unchanged, with no checks.
     */
    public String vpa;
    public String address;

    public String getName() {
        return name;
    }

    public String getVpa() {
        return vpa;
    }

    public String getAddress() {
        return address;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setVpa(String vpa) {
        this.vpa = vpa;
    }

    public void setAddress(String address) {
        this.address = address;
    }
}
