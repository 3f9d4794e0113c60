// Stand-in for the Baidu location SDK's client options.
package com.baidu.location;

public class LocationClientOption {
    LocationMode mode = LocationMode.Battery_Saving;
    boolean needAddress;
    String coorType = "gcj02";
    int scanSpan;

    public enum LocationMode {
        Hight_Accuracy,
        Battery_Saving,
        Device_Sensors
    }

    public void setLocationMode(LocationMode mode) {
        this.mode = mode;
    }

    public void setIsNeedAddress(boolean needAddress) {
        this.needAddress = needAddress;
    }

    public void setCoorType(String coorType) {
        this.coorType = coorType;
    }

    public void setScanSpan(int scanSpan) {
        this.scanSpan = scanSpan;
    }
}
