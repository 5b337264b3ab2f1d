/*
 * Holds one account record as twenty string fields plus a boolean selected mark, with plain
 * getters and setters over the public fields. Two copy paths exist side by side: Java
 * serialization, which covers every non-transient field on its own, and Android Parcel, where
 * writeToParcel and the Parcel constructor must walk the same fields in the same order. The
 * CREATOR field joins the two Parcel halves, so a screen that receives the object rebuilds it
 * through that constructor.
 */
package org.elnenor.token.network.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * One bank account as GetBankAccounts and GetLinkedAccounts return it. Screens pass it on both as
 * Serializable and as Parcelable. getIsDefault() is the default flag and getDebitCardAvailable()
 * the debit card flag ("TRUE"/"FALSE").
 */
public class AccountDetails implements Serializable, Parcelable {
    /**
     * All values, flags included, are kept as strings just as they were set. Nothing here parses
     * or checks them, and any of them may be null.
     */
    public String accountId;
    public String accountNumber;
    public String accountNumberMasked;
    public String ifsc;
    public String mmid;
    public String uidNum;
    public String partyId;
    public String status;
    public String name;
    public String bankName;
    public String type;
    public String bankCode;
    public String accountHash;
    public String branch;
    public String city;
    public String adhaarEnabled;
    public String debitCardAvailable;
    public String initiatedAccountLinking;
    public String isDefault;
    public String onus;
    /**
     * The only non-string field. It travels through both Parcel and serialization, so a copied
     * object keeps its selection.
     */
    public boolean selected;

    public AccountDetails() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. The Parcel carries no field
     * names, so adding, removing or reordering a field on one side only would shift every later
     * value into the wrong field. readString gives back null where null was written, so missing
     * values survive the round trip.
     */
    protected AccountDetails(Parcel in) {
        accountId = in.readString();
        accountNumber = in.readString();
        accountNumberMasked = in.readString();
        ifsc = in.readString();
        mmid = in.readString();
        uidNum = in.readString();
        partyId = in.readString();
        status = in.readString();
        name = in.readString();
        bankName = in.readString();
        type = in.readString();
        bankCode = in.readString();
        accountHash = in.readString();
        branch = in.readString();
        city = in.readString();
        adhaarEnabled = in.readString();
        debitCardAvailable = in.readString();
        initiatedAccountLinking = in.readString();
        isDefault = in.readString();
        onus = in.readString();
        // selected travels as a single byte, 1 for true and 0 for false. Any non-zero byte reads
        // back as true.
        selected = in.readByte() != 0;
    }

    /**
     * Android finds this public static field by name to rebuild the object from a Parcel.
     * createFromParcel hands off to the protected constructor, and newArray serves callers that
     * need a typed array of a given size.
     */
    public static final Creator<AccountDetails> CREATOR = new Creator<AccountDetails>() {
        @Override
        public AccountDetails createFromParcel(Parcel in) {
            return new AccountDetails(in);
        }

        @Override
        public AccountDetails[] newArray(int size) {
            return new AccountDetails[size];
        }
    };

    /**
     * Zero means the Parcel holds no file descriptors, since all fields are strings plus one byte.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * This order is the contract with the Parcel constructor: twenty strings from accountId to
     * onus, then the selected byte. The flags argument is not consulted.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(accountId);
        dest.writeString(accountNumber);
        dest.writeString(accountNumberMasked);
        dest.writeString(ifsc);
        dest.writeString(mmid);
        dest.writeString(uidNum);
        dest.writeString(partyId);
        dest.writeString(status);
        dest.writeString(name);
        dest.writeString(bankName);
        dest.writeString(type);
        dest.writeString(bankCode);
        dest.writeString(accountHash);
        dest.writeString(branch);
        dest.writeString(city);
        dest.writeString(adhaarEnabled);
        dest.writeString(debitCardAvailable);
        dest.writeString(initiatedAccountLinking);
        dest.writeString(isDefault);
        dest.writeString(onus);
        dest.writeByte((byte) (selected ? 1 : 0));
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getAccountNumber() {
        return accountNumber;
    }

    public void setAccountNumber(String accountNumber) {
        this.accountNumber = accountNumber;
    }

    public String getAccountNumberMasked() {
        return accountNumberMasked;
    }

    public void setAccountNumberMasked(String accountNumberMasked) {
        this.accountNumberMasked = accountNumberMasked;
    }

    public String getIfsc() {
        return ifsc;
    }

    public void setIfsc(String ifsc) {
        this.ifsc = ifsc;
    }

    public String getMmid() {
        return mmid;
    }

    public void setMmid(String mmid) {
        this.mmid = mmid;
    }

    public String getUidNum() {
        return uidNum;
    }

    public void setUidNum(String uidNum) {
        this.uidNum = uidNum;
    }

    public String getPartyId() {
        return partyId;
    }

    public void setPartyId(String partyId) {
        this.partyId = partyId;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getBankName() {
        return bankName;
    }

    public void setBankName(String bankName) {
        this.bankName = bankName;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getBankCode() {
        return bankCode;
    }

    public void setBankCode(String bankCode) {
        this.bankCode = bankCode;
    }

    public String getAccountHash() {
        return accountHash;
    }

    public void setAccountHash(String accountHash) {
        this.accountHash = accountHash;
    }

    public String getBranch() {
        return branch;
    }

    public void setBranch(String branch) {
        this.branch = branch;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getAdhaarEnabled() {
        return adhaarEnabled;
    }

    public void setAdhaarEnabled(String adhaarEnabled) {
        this.adhaarEnabled = adhaarEnabled;
    }

    public String getDebitCardAvailable() {
        return debitCardAvailable;
    }

    public void setDebitCardAvailable(String debitCardAvailable) {
        this.debitCardAvailable = debitCardAvailable;
    }

    public String getInitiatedAccountLinking() {
        return initiatedAccountLinking;
    }

    public void setInitiatedAccountLinking(String initiatedAccountLinking) {
        this.initiatedAccountLinking = initiatedAccountLinking;
    }

    public String getIsDefault() {
        return isDefault;
    }

    /**
     * This is the setter for the value getIsDefault() returns. Its name lacks the Is, so search
     * for setDefault, not setIsDefault, when looking for writers.
     */
    public void setDefault(String isDefault) {
        this.isDefault = isDefault;
    }

    public String getOnus() {
        return onus;
    }

    public void setOnus(String onus) {
        this.onus = onus;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
