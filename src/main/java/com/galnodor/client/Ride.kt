/*
 * Ride maps the Parse class "Corrida" to a typed client-side object whose properties read and
 * write its Parse fields by key. The two companion functions run blocking Parse queries on the IO
 * dispatcher, so callers must be in a coroutine. Every setter ignores null, so assigning null
 * never clears a stored field. Getters read the object's local data and do not load anything,
 * except service, which may fetch.
 */
package com.galnodor.client

import com.parse.ParseClassName
import com.parse.ParseGeoPoint
import com.parse.ParseObject
import com.parse.ParseQuery
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray

@ParseClassName("Corrida")
class Ride : ParseObject() {

    companion object {
        /**
         * Includes the rating so that it is loaded with the ride. Parse's first throws a
         * ParseException when no ride has this id, rather than returning null.
         */
        suspend fun getById(id: String): Ride = withContext(Dispatchers.IO) {
            val query = ParseQuery.getQuery(Ride::class.java)
            query.whereEqualTo("objectId", id)
            query.include("avaliacao")
            query.first
        }

        /**
         * Esta Função retorna todas as corridas do cliente
         */
        suspend fun getAllRides(skipRides: Int = 0, client: Client): MutableList<Ride> =
            withContext(Dispatchers.IO) {
                // Returns one page of up to ten rides, newest first, and only rides that already
                // have a driver. skipRides is an offset, so passing 20 gives the third page, rides
                // 21 to 30.
                val query = ParseQuery.getQuery(Ride::class.java)
                query
                    .orderByDescending("createdAt")
                    .whereEqualTo("cliente", client)
                    .whereExists("taxista")
                    .setLimit(10)
                    .setSkip(skipRides)
                    .find()
            }
    }

    // Origem Nome
    var origin: String?
        get() {
            return getString("origem")
        }
        set(origin) {
            if (origin != null) {
                put("origem", origin)
            }
        }

    // Final Nome
    var destiny: String?
        get() {
            return getString("final_destino_texto")
        }
        set(finalTexto) {
            if (finalTexto != null) {
                put("final_destino_texto", finalTexto)
            }
        }

    // Final Coordenadas
    var destinyLatLng: JSONArray?
        get() {
            // Returns the raw stored array without converting it, unlike destinyPosition.
            return getJSONArray("final_coordenadas")
        }
        set(geoPointList) {
            if (geoPointList != null) {
                put("final_coordenadas", geoPointList)
            }
        }

    // Destino Coordenadas
    var destinyPosition: ParseGeoPoint?
        get() {
            // The field holds a nested array such as [[lat, lng]], and only the first pair is
            // read. An empty or malformed array makes org.json throw, and the catch turns that
            // into null.
            return try {
                val pointsJsonArray = getJSONArray("destino_coordenadas")

                if (pointsJsonArray != null) {
                    val geoPointsObj: JSONArray? = pointsJsonArray.getJSONArray(0)

                    if (geoPointsObj != null) {
                        ParseGeoPoint(
                            geoPointsObj.getDouble(0),
                            geoPointsObj.getDouble(1)
                        )
                    } else {
                        null
                    }
                } else {
                    null
                }
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
                null
            }
        }
        set(geoPoint) {
            if (geoPoint != null) {
                // Writes a single pair wrapped in an outer list, which is the shape the getter
                // reads back.
                put("destino_coordenadas", listOf(listOf(geoPoint.latitude, geoPoint.longitude)))
            }
        }

    val driver: ParseObject?
        get() {
            return getParseObject("taxista")
        }

    val estimatedPrice: String
        get() {
            // A missing price becomes an empty string, so callers must treat "" as unknown.
            return getString("preco_estimado") ?: ""
        }

    var methodPayment: ParseObject?
        get() {
            return getParseObject("metodo_pagamento")
        }
        set(paymentMethod) {
            if (paymentMethod != null) {
                put("metodo_pagamento", paymentMethod)
            }
        }

    var originGeoPoint: ParseGeoPoint?
        get() {
            return getParseGeoPoint("origemGeoPoint")
        }
        set(origin) {
            if (origin != null) {
                put("origemGeoPoint", origin)
            }
        }

    var rating: ParseObject?
        get() {
            return getParseObject("avaliacao")
        }
        set(parseObject) {
            if (parseObject != null) {
                put("avaliacao", parseObject)
            }
        }

    val service: ParseObject?
        get() {
            val serviceObj = getParseObject("servico")
            // fetchIfNeeded does a blocking network fetch when the pointer has no data, so avoid
            // reading this on the main thread.
            return serviceObj?.fetchIfNeeded()
        }

    var status: ParseObject?
        get() {
            return getParseObject("status")
        }
        set(status) {
            if (status != null) {
                put("status", status)
            }
        }

    var total: Number?
        get() {
            return getNumber("total")
        }
        set(total) {
            if (total != null) {
                put("total", total)
            }
        }
}
