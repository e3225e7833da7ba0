/*
 * Keeps one city's id, payment methods and client configs in process-wide companion state, loaded
 * from the Parse city class on demand. getCityById looks a city up by objectId, optionally also
 * requiring its shape polygon to contain a point, and falls back to getCityIdByLocation when the
 * query throws and coordinates were given. Both lookups query only while cityId is null or force
 * is set, and clear force after a query that does not throw. getConfigs and getPaymentMethods set
 * force and reload through getCityById while their cached value is still null.
 */
package com.galnodor.client

import android.util.Log
import com.parse.ParseException
import com.parse.ParseGeoPoint
import com.parse.ParseObject
import com.parse.ParseQuery
import com.galnodor.util.ParseKeys
import org.json.JSONObject

class CityCache {

    companion object{

        const val TAG = "City"
        private var cityId: String? = null
        private var paymentMethods: MutableList<String>?= null
        private var configsClient: JSONObject?= null

        /**
         * When true, the next lookup queries Parse even though a cityId is already cached; it is
         * cleared again once a query completes without throwing.
         */
        private var force = false

        fun getConfigs(cityId: String): JSONObject?   {
            if(configsClient == null){
                // Without force, a cached cityId would make getCityById return early and
                // configsClient would stay null.
                force = true
                getCityById(cityId)
            }

            return configsClient
        }

        @Synchronized
        fun getCityById(cityId: String, lat: Double? =null, lng: Double? =null): String?   {

            Log.d(TAG, "getCityById:")

            // The cityId argument is used only inside the query; the cached field decides whether
            // to query at all, so passing a different id returns the old one unless force is set.
            if (this.cityId == null || force) {

                var query: ParseQuery<ParseObject>

                try {

                    query = ParseQuery.getQuery(ParseKeys.CITY_CLASS)
                    query.whereEqualTo("objectId", cityId)
                    if(lat != null && lng != null)
                        query.wherePolygonContains("shape", ParseGeoPoint(lat, lng))

                    query.selectKeys(listOf("objectId", "nome", "paymentMethods", "configsClient"))

                    val city = query.first

                    city?.let {

                        // Cached lists and configs are replaced only when the row has the key, so
                        // values from an earlier lookup otherwise remain.
                        if(it.has("paymentMethods")) {

                            val paymentMethod = it.getList<String>("paymentMethods")
                            paymentMethod?.let { list ->
                                paymentMethods = ArrayList(list)
                            }
                        }

                        if(it.has("configsClient")){
                            configsClient = it.getJSONObject("configsClient")
                        }
                    }

                    force = false
                    this.cityId = city?.objectId

                }
                catch (e: Exception) {
                    e.printStackTrace()

                    // The failed query did not reset force, so getCityIdByLocation runs its query
                    // under the same condition.
                    if(lat != null && lng != null)
                        this.cityId = getCityIdByLocation(lat,lng)
                    else
                        this.cityId = null
                }
            }
            Log.d(TAG, "CityId: " + this.cityId)

            return this.cityId
        }

        @Synchronized
		fun getCityIdByLocation(lat: Double, lng: Double): String? {

            Log.d(TAG, "getCityIdByLocation:")

            if (cityId == null || force) {

                try {

                    val query = ParseQuery.getQuery<ParseObject>(ParseKeys.CITY_CLASS)
                    query.wherePolygonContains("shape", ParseGeoPoint(lat, lng))
                    query.whereEqualTo("status", true)
                    // configsClient is not selected here, so a city found only by location leaves
                    // the cached configs unchanged.
                    query.selectKeys(listOf("objectId", "nome", "paymentMethods"))

                    val city = query.first

                    city?.let {
                        if (it.has("paymentMethods")) {
                            val paymentMethod = it.getList<String>("paymentMethods")
                            paymentMethod?.let { list ->
                                paymentMethods = ArrayList(list)
                            }
                        }
                    }

                    force = false
                    cityId = city?.objectId

                }
                catch (e: Exception) {

                    if(e is ParseException && e.code == ParseException.CONNECTION_FAILED) {
                        // An empty string is non-null, so later calls skip the query until force
                        // is set.
                        cityId = ""
                    }

                    e.printStackTrace()
                }

            }

            Log.d(TAG, "CityId:" + cityId)
            return cityId
        }

        fun getPaymentMethods( cityId: String ): MutableList<String>? {

            //assumir que o modo de pagamento foi buscado pelo CityId
            if (paymentMethods == null) {
                force = true
                getCityById(cityId)
            }

            return paymentMethods
        }

        fun setForce(canRunForce: Boolean) {
            force = canRunForce
        }

        fun isForce(): Boolean {
            return force
        }

    }
}
