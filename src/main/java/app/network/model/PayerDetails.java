/*
 * Gathers a payer's identity strings, a device description and a growing list of account
 * addresses. Each field has one getter but many setters, and every setter in a group overwrites
 * the same field, so the last call wins. The four account methods, by contrast, all append.
 */
package app.network.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The paying (or acting) user of a request: <Payer addr name seqNum type code kycType> with its
 * device and account addresses. The screens set each field under several setter names; each group
 * below writes one field.
 */
public class PayerDetails implements Serializable {

    public String addr;
    public String name;
    public String code;
    public String seqNum;
    public String type;
    public String kycType;
    public DeviceInfo deviceInfo;
    /**
     * The list is created empty in the constructor; repeated account calls add duplicates, because
     * nothing checks whether an address is already present.
     */
    public List<AccountAddress> accounts;

    public PayerDetails() {
        accounts = new ArrayList<>();
    }

    public String getAddr() {
        return addr;
    }

    public String getName() {
        return name;
    }

    public String getCode() {
        return code;
    }

    public String getSeqNum() {
        return seqNum;
    }

    public String getType() {
        return type;
    }

    public String getKycType() {
        return kycType;
    }

    public DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    public List<AccountAddress> getAccounts() {
        return accounts;
    }

    // addr: the payer VPA
    public void setAddr(String addr) {
        this.addr = addr;
    }

    public void setVpa(String addr) {
        this.addr = addr;
    }

    // name
    public void setName(String name) {
        this.name = name;
    }

    public void setPayerName(String name) {
        this.name = name;
    }

    public void setUserName(String name) {
        this.name = name;
    }

    // code ("0000")
    public void setCode(String code) {
        this.code = code;
    }

    /**
     * setPin writes code, the same field setCode writes; the value is kept as plain text like the
     * other fields.
     */
    public void setPin(String code) {
        this.code = code;
    }

    // seqNum ("1")
    public void setSeqNum(String seqNum) {
        this.seqNum = seqNum;
    }

    /**
     * Whatever these nine setters are named, each writes seqNum. setPayerCode changes seqNum, not
     * code, and setAccountType does not touch any account address.
     */
    public void setIndex(String seqNum) {
        this.seqNum = seqNum;
    }

    public void setPayerCode(String seqNum) {
        this.seqNum = seqNum;
    }

    public void setSequence(String seqNum) {
        this.seqNum = seqNum;
    }

    public void setCount(String seqNum) {
        this.seqNum = seqNum;
    }

    public void setPriority(String seqNum) {
        this.seqNum = seqNum;
    }

    public void setVersion(String seqNum) {
        this.seqNum = seqNum;
    }

    public void setCredentialType(String seqNum) {
        this.seqNum = seqNum;
    }

    public void setAccountType(String seqNum) {
        this.seqNum = seqNum;
    }

    // type (PERSON/ENTITY)
    public void setType(String type) {
        this.type = type;
    }

    /**
     * setPayerType and setUserType both write type; no value is checked, so any string is kept.
     */
    public void setPayerType(String type) {
        this.type = type;
    }

    public void setUserType(String type) {
        this.type = type;
    }

    // kycType
    public void setKycType(String kycType) {
        this.kycType = kycType;
    }

    public void setKycStatus(String kycType) {
        this.kycType = kycType;
    }

    public void setKycLevel(String kycType) {
        this.kycType = kycType;
    }

    /**
     * setRole, like setKycStatus and setKycLevel, writes kycType; there is no separate role field.
     */
    public void setRole(String kycType) {
        this.kycType = kycType;
    }

    // device
    public void setDeviceInfo(DeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    public void setDevice(DeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    public void setDeviceDetails(DeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    /**
     * Despite its name, setDeviceId takes a whole DeviceInfo and replaces deviceInfo; it does not
     * set that object's deviceId.
     */
    public void setDeviceId(DeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    // account addresses
    public void addAccount(AccountAddress account) {
        accounts.add(account);
    }

    public void addAddress(AccountAddress account) {
        accounts.add(account);
    }

    /**
     * setAccount and setAddress append rather than replace: calling setAccount twice leaves two
     * entries, and getAccounts returns both in call order.
     */
    public void setAccount(AccountAddress account) {
        accounts.add(account);
    }

    public void setAddress(AccountAddress account) {
        accounts.add(account);
    }
}
