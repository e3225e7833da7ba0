/*
 * Reverse-geocodes a coordinate through the geocoding service built by RetrofitClient and shows
 * the result as the origin address. The label written into the shared addressName reference is the
 * first comma-separated part of the display name. An Android Address is filled from the response's
 * address fields. Both go to the view on the main thread. Any exception, including one from a null
 * coordinate, shows the invalid-address message instead.
 */
package com.galnodor.ui.main

import android.location.Address
import android.util.Log
import com.mobapps.client.like.R
import com.galnodor.services.geocode.RetrofitClient
import com.galnodor.util.ViewUtils
import java.util.Locale
import kotlin.jvm.internal.Ref

class SetOriginAddressCoroutine(private val mainState: MainState,
    private val apiKey: String,
    private val latitude: Double?,
    private val longitude: Double?,
    private val addressName: Ref.ObjectRef<String?>
) {

    suspend operator fun invoke() {

        try {
            val service = RetrofitClient.createLocationIqService(apiKey)
            val call = service.reverseGeocode(
                latitude!!,
                longitude!!
            )

            // execute() blocks the current thread. An unsuccessful response or an empty body
            // returns silently, with no message shown.
            val response = call.execute()
            val body = response.body()
            if (!response.isSuccessful || body == null) {
                return
            }
            val address = Address(Locale.getDefault())
            body.displayName?.let {

                // A display name like "Main Street, Springfield, ..." gives the label "Main
                // Street". Without a display name, addressName keeps the caller's value and the
                // Address stays empty.
                addressName.element = it.split(",")[0]
                address.setAdminArea(body.address?.state)

                val addressDTO = body.address

                if (addressDTO != null) {
                    address.setThoroughfare(addressName.element)
                    address.setAdminArea(addressDTO.state)
                    address.setSubAdminArea(addressDTO.city)
                    address.setSubLocality(addressDTO.suburb)
                    address.setSubThoroughfare(addressDTO.houseNumber)
                    address.setPostalCode(addressDTO.postcode)
                }
            }

            ViewUtils.runOnMainThread {
                Log.d(
                    "MainPresenter",
                    "setOriginAddress result: lat:$latitude" + " lng:$longitude" + " address:" + addressName.element
                )
                mainState.view.showOriginAddress(latitude, longitude, addressName.element, address)
            }
        } catch (e: Exception) {
            // Any failure shows the invalid-address message.
            e.printStackTrace()
            ViewUtils.runOnMainThread {
                mainState.view.showMessage(R.string.activity_main_message_error_address_invalid)
            }
        }

    }

}
