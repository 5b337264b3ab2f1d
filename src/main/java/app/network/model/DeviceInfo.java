/*
 * Holds the device description as seventeen public strings plus the verified phone, each with a
 * getter and a setter. Several setters have a different name from the field they write, so a
 * search by field name misses their callers. No setter checks or converts its input.
 */
package app.network.model;

import java.io.Serializable;

/**
 * Device data sent in the <DeviceInfo>/<Device> Tag elements of every request. A null field leaves
 * its placeholder in the request. Each tag has one field, which DeviceInfoHelper fills under its
 * own setter names: buildId is the ID tag, platform the TYPE tag, appId the APP tag, networkType
 * the ISP tag and sdkVersion the MVERSION tag.
 */
public class DeviceInfo implements Serializable {

    /**
     * deviceId and id are separate fields: deviceId has its own setter, while id is written only
     * by setBuildId.
     */
    public String deviceId;
    public String geocode;
    public String location;
    public String ip;
    public String deviceType;
    public String id;
    public String os;
    public String app;
    public String capability;
    public String isp;
    public String osVersion;
    public String osVersionName;
    public String manufacturer;
    public String model;
    public String packageName;
    public String mobileVersion;
    public String simId;
    /**
     * The mobile number the server verified for this device (set after VerifyToken succeeds).
     */
    public String phone;

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getGeocode() {
        return geocode;
    }

    /**
     * Note the capital C: the setter is setGeoCode while the getter is getGeocode, and both use
     * geocode. In the same way, setIpAddress and getIp share ip.
     */
    public void setGeoCode(String geocode) {
        this.geocode = geocode;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getIp() {
        return ip;
    }

    public void setIpAddress(String ip) {
        this.ip = ip;
    }

    public String getDeviceType() {
        return deviceType;
    }

    /**
     * The platform value lands in deviceType, so getDeviceType returns whatever setPlatform
     * stored.
     */
    public void setPlatform(String deviceType) {
        this.deviceType = deviceType;
    }

    public String getId() {
        return id;
    }

    /**
     * setBuildId is the only setter for id, and getId reads it back.
     */
    public void setBuildId(String id) {
        this.id = id;
    }

    public String getOs() {
        return os;
    }

    public void setOs(String os) {
        this.os = os;
    }

    public String getApp() {
        return app;
    }

    /**
     * The app id lands in the field app and is read back through getApp.
     */
    public void setAppId(String app) {
        this.app = app;
    }

    public String getCapability() {
        return capability;
    }

    public void setCapability(String capability) {
        this.capability = capability;
    }

    public String getIsp() {
        return isp;
    }

    /**
     * The network type is stored in isp and read back by getIsp; there is no getNetworkType.
     */
    public void setNetworkType(String isp) {
        this.isp = isp;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public String getOsVersionName() {
        return osVersionName;
    }

    public void setOsVersionName(String osVersionName) {
        this.osVersionName = osVersionName;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public void setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getMobileVersion() {
        return mobileVersion;
    }

    /**
     * The SDK version is stored in mobileVersion and read by getMobileVersion; there is no
     * getSdkVersion.
     */
    public void setSdkVersion(String mobileVersion) {
        this.mobileVersion = mobileVersion;
    }

    public String getSimId() {
        return simId;
    }

    public void setSimId(String simId) {
        this.simId = simId;
    }

    public String getPhone() {
        return phone;
    }

    /**
     * Stores the phone as given; nothing here checks that it was verified, so the rule in the
     * field comment depends on the callers.
     */
    public void setPhone(String phone) {
        this.phone = phone;
    }
}
