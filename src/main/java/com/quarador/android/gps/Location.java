/*
 * Mutable holder for one location result, handed to ILGps listeners and tagged with the provider
 * type that produced it. Every field is a private value behind a plain getter and setter; nothing
 * here converts units, validates ranges or derives one field from another. Unset numeric fields
 * read as zero, so a Location that was never filled reports latitude 0 and longitude 0, a real
 * coordinate, rather than an absent one; unset text fields read as null.
 */
package com.quarador.android.gps;

public class Location {
    /**
     * Which provider filled this object; null until set, so callers cannot assume a value.
     */
    private LGpsType type;
    /**
     * Longitude and latitude are independent doubles; setting one never changes the other, and no
     * coordinate system is recorded beside them.
     */
    private double longitude;
    private double latitude;
    /**
     * Administrative area code kept as text; it is separate from the per-level codes below, and
     * nothing keeps them consistent.
     */
    private String adCode;
    /**
     * Address text; each administrative level below is stored both as a name and as a code string,
     * set independently.
     */
    private String address;
    private String country;
    private String countryCode;
    private String province;
    private String provinceCode;
    private String city;
    private String cityCode;
    private String district;
    private String districtCode;
    private String street;
    private String streetCode;
    /**
     * Floor is a String, so it can hold non-numeric labels.
     */
    private String floor;
    private String provider;
    /**
     * Kept as a raw int; this class defines no constants for its values.
     */
    private int locationType;
    /**
     * Accuracy, speed and direction are floats while altitude is a double; each is stored exactly
     * as passed.
     */
    private float accuracy;
    private double altitude;
    /**
     * Satellite count and status are raw ints with no meaning assigned here.
     */
    private int satelliteNumber;
    private int satelliteStatus;
    private float speed;
    private float direction;
    /**
     * Timestamp stored as text, not a Date, so comparing two fixes needs parsing by the caller.
     */
    private String time;

    public LGpsType getType() {
        return type;
    }

    public void setType(LGpsType type) {
        this.type = type;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public String getAdCode() {
        return adCode;
    }

    public void setAdCode(String adCode) {
        this.adCode = adCode;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public String getProvince() {
        return province;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public String getProvinceCode() {
        return provinceCode;
    }

    public void setProvinceCode(String provinceCode) {
        this.provinceCode = provinceCode;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getCityCode() {
        return cityCode;
    }

    public void setCityCode(String cityCode) {
        this.cityCode = cityCode;
    }

    public String getDistrict() {
        return district;
    }

    public void setDistrict(String district) {
        this.district = district;
    }

    public String getDistrictCode() {
        return districtCode;
    }

    public void setDistrictCode(String districtCode) {
        this.districtCode = districtCode;
    }

    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public String getStreetCode() {
        return streetCode;
    }

    public void setStreetCode(String streetCode) {
        this.streetCode = streetCode;
    }

    public String getFloor() {
        return floor;
    }

    public void setFloor(String floor) {
        this.floor = floor;
    }

    public String getProvider() {
        return provider;
    }

    public void setProvider(String provider) {
        this.provider = provider;
    }

    public int getLocationType() {
        return locationType;
    }

    public void setLocationType(int locationType) {
        this.locationType = locationType;
    }

    public float getAccuracy() {
        return accuracy;
    }

    public void setAccuracy(float accuracy) {
        this.accuracy = accuracy;
    }

    public double getAltitude() {
        return altitude;
    }

    public void setAltitude(double altitude) {
        this.altitude = altitude;
    }

    public int getSatelliteNumber() {
        return satelliteNumber;
    }

    public void setSatelliteNumber(int satelliteNumber) {
        this.satelliteNumber = satelliteNumber;
    }

    public int getSatelliteStatus() {
        return satelliteStatus;
    }

    public void setSatelliteStatus(int satelliteStatus) {
        this.satelliteStatus = satelliteStatus;
    }

    public float getSpeed() {
        return speed;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public float getDirection() {
        return direction;
    }

    public void setDirection(float direction) {
        this.direction = direction;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }
}
