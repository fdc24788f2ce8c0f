/*
 * Mutable holder for a device's name, its identifier and two int flags, with plain getters and
 * setters that perform no checks.
 */
package com.dalteria.ppm.my.model;

public class DeviceInfo {
    String deviceName;
    String deviceUdid;
    /**
     * Both flags are held as int, not boolean. An unset flag reads 0, and no range is enforced on
     * either flag.
     */
    int isLocalizable;
    int isNotifiable;

    public String getDeviceName() {
        return deviceName;
    }

    public String getDeviceUdid() {
        return deviceUdid;
    }

    public int getIsLocalizable() {
        return isLocalizable;
    }

    public int getIsNotifiable() {
        return isNotifiable;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public void setDeviceUdid(String deviceUdid) {
        this.deviceUdid = deviceUdid;
    }

    public void setIsLocalizable(int isLocalizable) {
        this.isLocalizable = isLocalizable;
    }

    public void setIsNotifiable(int isNotifiable) {
        this.isNotifiable = isNotifiable;
    }
}
