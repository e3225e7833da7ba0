package com.galnodor.client

import com.parse.ParseCloud
import com.parse.ParseObject

/** Promotions (Parse "Promocao" rows) offered at a place, from the server's Cloud Code. */
object PromotionService {

    /** The active promotions of the client at the coordinates; blocks on the network. */
    fun search(clientId: String, lat: Double, lng: Double, address: String): List<ParseObject>? =
        ParseCloud.callFunction<List<ParseObject>>(
            "searchPromotions",
            hashMapOf("clientId" to clientId, "lat" to lat, "lng" to lng, "address" to address)
        )
}
