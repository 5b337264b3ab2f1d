/*
 * Holds one bank record as eight strings with getters and setters. Because the class is not
 * Serializable, screens can copy it only through Android Parcel. writeToParcel and the Parcel
 * constructor must list the fields in the same order, and CREATOR ties the two together.
 */
package org.elnenor.token.network.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One bank as GetBankList returns it. The bank code the screens read is the bank id, the only
 * identifier the answer carries.
 */
public class BankDetails implements Parcelable {
    /**
     * getBankCode() also returns this value. There is no separate code field, so setBankId changes
     * both.
     */
    public String bankId;
    public String active;
    public String ifsc;
    public String bankName;
    public String tokenEnabled;
    public String commonAppEnabled;
    public String mobRegFormat;
    public String onus;

    public BankDetails() {
    }

    /**
     * Field order mirrors writeToParcel exactly. The Parcel holds eight strings with no names or
     * markers, so any mismatch shifts every later value.
     */
    protected BankDetails(Parcel in) {
        bankId = in.readString();
        active = in.readString();
        ifsc = in.readString();
        bankName = in.readString();
        tokenEnabled = in.readString();
        commonAppEnabled = in.readString();
        mobRegFormat = in.readString();
        onus = in.readString();
    }

    /**
     * Android finds this field by name when unparcelling, and createFromParcel goes through the
     * protected constructor above.
     */
    public static final Creator<BankDetails> CREATOR = new Creator<BankDetails>() {
        @Override
        public BankDetails createFromParcel(Parcel in) {
            return new BankDetails(in);
        }

        @Override
        public BankDetails[] newArray(int size) {
            return new BankDetails[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes bankId first and onus last. The object holds no other state, so a copy is complete
     * after these eight writes.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(bankId);
        dest.writeString(active);
        dest.writeString(ifsc);
        dest.writeString(bankName);
        dest.writeString(tokenEnabled);
        dest.writeString(commonAppEnabled);
        dest.writeString(mobRegFormat);
        dest.writeString(onus);
    }

    public String getBankId() {
        return bankId;
    }

    public void setBankId(String bankId) {
        this.bankId = bankId;
    }

    public String getActive() {
        return active;
    }

    public void setActive(String active) {
        this.active = active;
    }

    public String getIfsc() {
        return ifsc;
    }

    public void setIfsc(String ifsc) {
        this.ifsc = ifsc;
    }

    public String getBankName() {
        return bankName;
    }

    public void setBankName(String bankName) {
        this.bankName = bankName;
    }

    public String getTokenEnabled() {
        return tokenEnabled;
    }

    public void setTokenEnabled(String tokenEnabled) {
        this.tokenEnabled = tokenEnabled;
    }

    public String getCommonAppEnabled() {
        return commonAppEnabled;
    }

    public void setCommonAppEnabled(String commonAppEnabled) {
        this.commonAppEnabled = commonAppEnabled;
    }

    public String getMobRegFormat() {
        return mobRegFormat;
    }

    public void setMobRegFormat(String mobRegFormat) {
        this.mobRegFormat = mobRegFormat;
    }

    public String getOnus() {
        return onus;
    }

    public void setOnus(String onus) {
        this.onus = onus;
    }

    /**
     * Second getter over bankId with no setter of its own. It returns null whenever bankId is
     * null.
     */
    public String getBankCode() {
        return bankId;
    }
}
