/*
 * Holds one end of a trip: its coordinates as two nullable Doubles and several address strings,
 * with plain getters and setters. getLatLng and setLatLng convert to and from LatLng, so only the
 * two numbers are stored and serialized.
 */
package com.galnodor.ui.riderequest;

import com.google.android.gms.maps.model.LatLng;

import java.io.Serializable;

/**
 * One end of a requested trip: its point and its address parts. Serializable, so the screen that
 * starts a request can pass it as an extra (ParseKeys.EXTRA_ORIGIN / EXTRA_DESTINATION).
 */
public class PlaceInfo implements Serializable {

    /**
     * Both stay null until setLatLng gives them a value.
     */
    private Double latitude;
    private Double longitude;
    private String number;
    private String neighborhood;
    private String state;
    private String address;
    private String formattedAddress;
    private String placeName;

    public LatLng getLatLng() {
        // A LatLng exists only when both coordinates are set; otherwise null.
        return latitude == null || longitude == null ? null : new LatLng(latitude, longitude);
    }

    public void setLatLng(LatLng latLng) {
        // A null point clears both coordinates, so through this setter they are always both set or
        // both null.
        latitude = latLng == null ? null : latLng.latitude;
        longitude = latLng == null ? null : latLng.longitude;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getNeighborhood() {
        return neighborhood;
    }

    public void setNeighborhood(String neighborhood) {
        this.neighborhood = neighborhood;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getFormattedAddress() {
        return formattedAddress;
    }

    public void setFormattedAddress(String formattedAddress) {
        this.formattedAddress = formattedAddress;
    }

    public String getPlaceName() {
        return placeName;
    }

    public void setPlaceName(String placeName) {
        this.placeName = placeName;
    }
}
