/*
 * Mutable record of a merchant's identity, tax, contact, location and status details, each exposed
 * through a getter and a setter. The constructor gives name and code empty strings and clears
 * enabled. Every other text field stays null until its setter runs, so callers must check those
 * fields for null before use.
 */
package app.network.model;

public class MerchantInfo {
    /**
     * legalName, gstNumber and panNumber are kept as plain text, with no check on their format.
     */
    public String legalName;
    public String gstNumber;
    public String panNumber;
    public String name;
    public String code;
    public String category;
    public String city;
    public String pincode;
    public String phone;
    public String email;
    public String website;
    public String logo;
    public String address;
    /**
     * enabled and verified are separate flags and both start false; setting one leaves the other
     * as it is.
     */
    public boolean enabled;
    public boolean verified;

    /**
     * Only name and code get empty defaults here, so getName and getCode return an empty string
     * rather than null on a fresh object.
     */
    public MerchantInfo() {
        name = "";
        code = "";
        enabled = false;
    }

    public String getName() {
        return name;
    }

    public String getLegalName() {
        return legalName;
    }

    public String getWebsite() {
        return website;
    }

    public String getEmail() {
        return email;
    }

    public String getPanNumber() {
        return panNumber;
    }

    public String getPhone() {
        return phone;
    }

    public String getGstNumber() {
        return gstNumber;
    }

    public boolean isVerified() {
        return verified;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setLegalName(String legalName) {
        this.legalName = legalName;
    }


    public void setCode(String code) {
        this.code = code;
    }


    public void setCity(String city) {
        this.city = city;
    }

    public void setWebsite(String website) {
        this.website = website;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setVerified(boolean verified) {
        this.verified = verified;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setPincode(String pincode) {
        this.pincode = pincode;
    }

    public void setPanNumber(String panNumber) {
        this.panNumber = panNumber;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setGstNumber(String gstNumber) {
        this.gstNumber = gstNumber;
    }

    /**
     * The value is stored as given, with no format check, and getLogo returns it unchanged.
     */
    public void setLogo(String logo) {
        this.logo = logo;
    }

    public String getCity() {
        return city;
    }

    public String getCategory() {
        return category;
    }

    public String getPincode() {
        return pincode;
    }

    /**
     * The walletAddress detail of a VerifyToken answer, which the parser keeps in logo.
     */
    public String getLogo() {
        return logo;
    }

    public String getAddress() {
        return address;
    }

    public String getCode() {
        return code;
    }
}
