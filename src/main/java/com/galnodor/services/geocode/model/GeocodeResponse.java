/*
 * Holds a geocoding response that Gson fills from JSON. It has a type, the query terms and a list
 * of features, and each feature carries a short text, a full place name and a center coordinate
 * list.
 */
package com.galnodor.services.geocode.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class GeocodeResponse {

    @Expose
    @SerializedName("type")
    public String type;
    @Expose
    @SerializedName("query")
    public List<String> query;
    @Expose
    @SerializedName("features")
    public List<GeocodeFeature> features;

    public class GeocodeFeature {
        @Expose
        @SerializedName("text")
        public String text;
        @Expose
        @SerializedName("place_name")
        public String placeName;
        /**
         * The center coordinates keep the order of the JSON array, since no field here names which
         * entry is which.
         */
        @Expose
        @SerializedName("center")
        public List<Double> center;
    }
}
