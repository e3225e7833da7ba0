package com.galnodor.client

import java.io.Serializable

/**
 * A ride service as offered for a trip: the Servico row plus the price the fare estimate gave it.
 */
class PlaceType : Serializable {
    var id: String? = null
    var name: String? = null
    var description: String? = null
    var iconUrl: String? = null
    var iconBase64: String? = null
    var mapIcon: String? = null
    var isActive: Boolean = false
    var type: String? = null
    var vehicle: String? = null
    var finalPrice: Double = 0.0
    var price: Double = 0.0
    var fee: String? = null
    var isManual: Boolean = false
}
