// Stand-in for the AMap location SDK's fix: an android.location.Location with the address parts that the
// stand-in client fills from android.location.Geocoder.
package com.amap.api.location;

public class AMapLocation extends android.location.Location {
    public static final int GPS_ACCURACY_GOOD = 1;
    public static final int GPS_ACCURACY_BAD = 0;
    public static final int GPS_ACCURACY_UNKNOWN = -1;

    String address;
    String country;
    String province;
    String city;
    String cityCode;
    String district;
    String street;
    String streetNum;
    int locationType;

    public AMapLocation(android.location.Location l) {
        super(l);
    }

    public String getAddress() {
        return address;
    }

    public String getCountry() {
        return country;
    }

    public String getProvince() {
        return province;
    }

    public String getCity() {
        return city;
    }

    public String getCityCode() {
        return cityCode;
    }

    public String getDistrict() {
        return district;
    }

    public String getStreet() {
        return street;
    }

    public String getStreetNum() {
        return streetNum;
    }

    public String getFloor() {
        return null;
    }

    public int getLocationType() {
        return locationType;
    }

    public int getSatellites() {
        return 0;
    }

    public int getGpsAccuracyStatus() {
        return hasAccuracy() ? (getAccuracy() <= 50 ? GPS_ACCURACY_GOOD : GPS_ACCURACY_BAD) : GPS_ACCURACY_UNKNOWN;
    }
}
