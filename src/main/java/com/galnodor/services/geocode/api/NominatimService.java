/*
 * Declares the Retrofit calls for two lookups. The first turns one coordinate into a single place,
 * and the second searches places from typed text and returns a list. Each method returns an
 * unexecuted Call, so the caller decides whether to run it synchronously or enqueue it.
 */
package com.galnodor.services.geocode.api;

import java.util.List;

import com.galnodor.services.geocode.model.NominatimPlace;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface NominatimService {

    /**
     * A relative path, resolved against the Retrofit base URL (the LocationIQ host setting).
     */
    @GET("reverse.php")
    Call<NominatimPlace> reverseGeocode(
            @Query("lat") double latitude,
            @Query("lon") double longitude
    );

    /**
     * Retrofit leaves a null String query value out of the URL. The two ints are always sent, so
     * bounded and limit appear on every search request.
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
