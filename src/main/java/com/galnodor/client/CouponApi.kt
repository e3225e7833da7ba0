package com.galnodor.client

import com.parse.ParseCloud
import com.parse.ParseObject

/**
 * The server's coupon functions; both block on the network. An invalid or expired code fails
 * with ParseException.SCRIPT_ERROR.
 */
object CouponApi {

    fun validateCoupon(clientId: String, lat: Double, lng: Double, cityId: String?, code: String): ParseObject? =
        ParseCloud.callFunction(
            "validateCoupon",
            mapOf("clientId" to clientId, "lat" to lat, "lng" to lng, "cityId" to cityId, "code" to code)
        )

    fun queryCouponsActive(clientId: String, lat: Double, lng: Double, cityId: String?): Collection<ParseObject>? =
        ParseCloud.callFunction<List<ParseObject>>(
            "queryCouponsActive",
            mapOf("clientId" to clientId, "lat" to lat, "lng" to lng, "cityId" to cityId)
        )
}
