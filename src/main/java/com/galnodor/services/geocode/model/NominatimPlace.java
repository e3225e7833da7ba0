/*
 * Models one place returned by either geocoding call, filled by Gson from the snake_case keys
 * named in SerializedName. Identifiers, bounding box, coordinates and display strings sit at the
 * top level, the structured address is nested in PlaceAddress, and class and type give the kind of
 * place. Every field carries @Expose, so a Gson built to skip fields without that annotation still
 * maps all of them.
 */
package com.galnodor.services.geocode.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class NominatimPlace {

    @Expose
    @SerializedName("place_id")
    public String placeId;
    @Expose
    @SerializedName("licence")
    public String licence;
    @Expose
    @SerializedName("osm_type")
    public String osmType;
    @Expose
    @SerializedName("osm_id")
    public String osmId;
    /**
     * The box entries stay strings, so a caller must parse each one before using it as a number.
     */
    @Expose
    @SerializedName("boundingbox")
    public List<String> boundingBox = null;
    /**
     * If lat or lon is missing from the JSON, the field keeps 0.0. That value cannot be told apart
     * from a real zero coordinate.
     */
    @Expose
    @SerializedName("lat")
    public double latitude;
    @Expose
    @SerializedName("lon")
    public double longitude;
    @Expose
    @SerializedName("display_name")
    public String displayName;
    @Expose
    @SerializedName("display_place")
    public String displayPlace;
    @Expose
    @SerializedName("display_address")
    public String displayAddress;
    @Expose
    @SerializedName("address")
    public PlaceAddress address;
    /**
     * The JSON key "class" is a reserved word in Java, so it is mapped to the field name category.
     */
    @Expose
    @SerializedName("class")
    public String category;
    @Expose
    @SerializedName("type")
    public String placeType;

    /**
     * Every address part is a String, and any key absent from the response leaves its field null.
     */
    public class PlaceAddress {
        @Expose
        @SerializedName("name")
        public String name;
        @Expose
        @SerializedName("house_number")
        public String houseNumber;
        @Expose
        @SerializedName("road")
        public String road;
        @Expose
        @SerializedName("suburb")
        public String suburb;
        @Expose
        @SerializedName("city")
        public String city;
        @Expose
        @SerializedName("state")
        public String state;
        @Expose
        @SerializedName("postcode")
        public String postcode;
        @Expose
        @SerializedName("country")
        public String country;
        @Expose
        @SerializedName("country_code")
        public String countryCode;
    }
}
