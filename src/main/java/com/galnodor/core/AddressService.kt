package com.galnodor.core

import android.location.Location
import com.galnodor.services.geocode.RetrofitClient
import com.galnodor.services.geocode.model.NominatimPlace

/** Addresses of coordinates, from the LocationIQ reverse geocoder. */
object AddressService {

    /** The place at the coordinates, or null when the geocoder has none; blocks on the network. */
    fun fetchAddress(lat: Double, lng: Double, token: String): NominatimPlace? =
        RetrofitClient.createLocationIqService(token).reverseGeocode(lat, lng).execute().body()

    private var lastLocation: Location? = null

    /** The device location the main screen last read, or null before it read one. */
    fun getLastLocation(): Location? = lastLocation

    fun setLastLocation(location: Location?) {
        lastLocation = location
    }
}
