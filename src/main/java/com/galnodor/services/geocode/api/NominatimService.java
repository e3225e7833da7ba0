package com.galnodor.services.geocode.api;

import java.util.List;

import com.galnodor.services.geocode.model.NominatimPlace;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface NominatimService {

    /**
     * An absolute URL overrides the Retrofit base URL, so reverse lookups always go to this host.
     */
    @GET("https://us1.locationiq.com/v1/reverse.php")
    Call<NominatimPlace> reverseGeocode(
            @Query("lat") double latitude,
            @Query("lon") double longitude
    );

    /**
     * A relative path, resolved against the Retrofit base URL.
     */
    @GET("autocomplete.php")
    Call<List<NominatimPlace>> searchPlaces(
            @Query("q") String query,
            @Query("countrycodes") String countryCodes,
            @Query("viewbox") String viewBox,
            @Query("bounded") int bounded,
            @Query("limit") int limit,
            @Query("accept-language") String acceptLanguage
    );
}
