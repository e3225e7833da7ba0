/*
 * Client maps the fields of a Parse object of class "Cliente" onto typed Kotlin getters and
 * setters, each tied to one stored column name. Most setters skip a null argument, so the stored
 * value stays as it was; setPhotoLocal instead removes its key. The rating getters read a nested
 * JSON column and fall back to "0". updateDeviceInfo saves the current installation first, and
 * only on success links it into this client and saves the client. The companion builds clients by
 * id, loads them from a local pin, or queries the one tied to the current user.
 */
package com.galnodor.client

import android.os.Build
import android.util.Log
import com.parse.ParseClassName
import com.parse.ParseException
import com.parse.ParseFile
import com.parse.ParseInstallation
import com.parse.ParseObject
import com.parse.ParseQuery
import com.parse.ParseUser
import com.parse.SaveCallback
import java.util.ArrayList
import java.util.Date
import java.util.HashMap
import org.json.JSONException
import org.json.JSONObject

@ParseClassName("Cliente")
class Client : ParseObject() {

    /**
     * Reads the installation again on every access; the getter holds no cached copy.
     */
    private val currentInstallation: ParseObject
        get() {
            return ParseInstallation.getCurrentInstallation()
        }

    private fun putInstallation(installation: ParseObject) {
        put("installation", installation)
    }


    fun getUser(): ParseUser? {
        return getParseUser("user")
    }

    /**
     * A null user leaves the stored pointer unchanged rather than clearing it; most other setters
     * below follow the same rule.
     */
    fun setUser(user: ParseUser?) {
        if (user != null) {
            put("user", user)
        }
    }

    fun getWallet(): Wallet? {
        return getParseObject("wallet") as Wallet?
    }

    fun setWallet(wallet: Wallet?) {
        if (wallet != null) {
            put("wallet", wallet)
        }
    }

    /**
     * Parse getBoolean yields false when the column is absent, so a new client reads as not
     * approved.
     */
    val isApproved: Boolean
        get() = getBoolean("aprovado")

    fun setApproved(approved: Boolean) {
        put("aprovado", approved)
    }

    fun getBirthDate(): Date? {
        return getDate("birthDate")
    }

    fun setBirthDate(birthDate: Date?) {
        if (birthDate != null) {
            put("birthDate", birthDate)
        }
    }

    /**
     * Returns a fresh copy of the stored list, so edits by the caller reach the object only
     * through setCards. A missing column gives an empty list.
     */
    fun getCards(): ArrayList<HashMap<String, Any>> {
        val cards = getList<Any>("cards")
        return if (cards != null)
            ArrayList(cards as List<HashMap<String, Any>>)
        else
            ArrayList()
    }

    fun setCards(cards: ArrayList<HashMap<String, Any>>) {
        put("cards", cards)
    }

    fun getCentral(): ParseObject? {
        return getParseObject("central")
    }

    fun setCentral(central: ParseObject?) {
        if (central != null) {
            put("central", central)
        }
    }

    fun getCity(): ParseObject? {
        return getParseObject("cidade")
    }

    fun setCity(city: ParseObject?) {
        if (city != null) {
            put("cidade", city)
        }
    }

    fun getCompany(): ParseObject? {
        return getParseObject("empresa")
    }

    fun setCompany(company: ParseObject?) {
        if (company != null) {
            put("empresa", company)
        }
    }

    fun getCpf(): String? {
        return getString("cpf")
    }

    fun setCpf(cpf: String?) {
        if (cpf != null) {
            put("cpf", cpf)
        }
    }

    fun getDriverId(): String? {
        return getString("taxistaId")
    }

    fun setDriverId(driverId: String?) {
        if (driverId != null) {
            put("taxistaId", driverId)
        }
    }

    fun getGender(): String? {
        return getString("gender")
    }

    fun setGender(gender: String?) {
        if (gender != null) {
            put("gender", gender)
        }
    }

    /**
     * Declared nullable, but getBoolean returns false for a missing column, so the result is never
     * null.
     */
    fun getHidePhone(): Boolean? {
        return getBoolean("esconder_celular")
    }

    fun setHidePhone(hidePhone: Boolean?) {
        if (hidePhone != null) {
            put("esconder_celular", hidePhone)
        }
    }

    fun getLastRideId(): String? {
        return getString("lastRideId")
    }

    fun setLastRideId(lastRideId: String?) {
        if (lastRideId != null) {
            put("lastRideId", lastRideId)
        }
    }

    fun getMotherName(): String? {
        return getString("motherName")
    }

    fun setMotherName(motherName: String?) {
        if (motherName != null) {
            put("motherName", motherName)
        }
    }

    fun getPhone(): String? {
        return getString("telefone")
    }

    fun setPhone(phone: String?) {
        if (phone != null) {
            put("telefone", phone)
        }
    }

    fun getPhotoLocal(): ByteArray? {
        return getBytes(PHOTO_KEY_NAME)
    }

    /**
     * Unlike the other setters, null here deletes the key instead of being ignored.
     */
    fun setPhotoLocal(photoLocal: ByteArray?) {
        if (photoLocal == null) {
            remove(PHOTO_KEY_NAME)
        } else {
            put(PHOTO_KEY_NAME, photoLocal)
        }
    }

    fun getProfilePhoto(): ParseFile? {
        return getParseFile("foto_thumbnail")
    }

    fun setProfilePhoto(photo: ParseFile?) {
        if (photo != null) {
            put("foto_thumbnail", photo)
        }
    }

    fun getSmsVerification(): Boolean? {
        return getBoolean("verificacao_sms")
    }

    fun setSmsVerification(smsVerification: Boolean?) {
        if (smsVerification != null) {
            put("verificacao_sms", smsVerification)
        }
    }

    /**
     * A missing column yields a new empty JSONObject that is not stored until setTerms is called.
     */
    fun getTerms(): JSONObject {
        return getJSONObject("terms") ?: JSONObject()
    }

    fun setTerms(terms: JSONObject) {
        put("terms", terms)
    }

    fun getDeviceToken(): String? {
        return getString("device_token")
    }

    fun setDeviceToken(deviceToken: String?) {
        if (deviceToken != null) {
            put("device_token", deviceToken)
        }
    }

    fun getEmail(): String? {
        return getString("email")
    }

    fun setEmail(email: String?) {
        if (email != null) {
            put("email", email)
        }
    }

    fun getName(): String? {
        return getString("nome")
    }

    fun setName(name: String?) {
        if (name != null) {
            put("nome", name)
        }
    }

    val ratingObj: JSONObject?
        get() = getJSONObject("avaliacao")

    /**
     * Each access reads the JSON column again. With {"average": 4.5} the result is "4.5", because
     * getString turns the number into text. A missing object or a JSON null gives "0".
     */
    val averageRating: String?
        get() {
            return if (ratingObj != null && !ratingObj!!.isNull("average")) {
                ratingObj?.getString("average")
            } else "0"
        }

    /**
     * Follows the same rule as averageRating, but for the "finished" key.
     */
    val rideFinished: String?
        get() {
            return if (ratingObj != null && !ratingObj!!.isNull("finished")) {
                ratingObj?.getString("finished")
            } else "0"
        }

    /**
     * Stores the driver's objectId string, not a pointer. addUnique skips an id already in the
     * array, and nothing is sent until the client is saved.
     */
    fun addToBlackList(driver: ParseObject) {
        addUnique("blackList", driver.objectId)
    }

    fun addFavoriteDriver(driver: ParseObject) {
        addUnique("favoriteDrivers", driver.objectId)
    }

    /**
     * The token copied to the installation comes from this client's device_token column. The
     * installation save runs asynchronously. On failure the result is only logged, and this client
     * keeps no installation pointer. A JSONException can only come from building deviceInfo.
     */
    fun updateDeviceInfo() {
        Log.d(TAG, "updateDeviceInfoInstallation: ")
        try {
            val obj = JSONObject()
            obj.put("android_version", Build.VERSION.SDK_INT)
            obj.put("manufacturer", Build.MANUFACTURER)
            obj.put("model", Build.MODEL)
            ParseInstallation.getCurrentInstallation().setDeviceToken(getDeviceToken())
            ParseInstallation.getCurrentInstallation().put("deviceInfo", obj)
            ParseInstallation.getCurrentInstallation().put("user", ParseUser.getCurrentUser())
            ParseInstallation.getCurrentInstallation().saveInBackground(object : SaveCallback {
                override fun done(e: ParseException?) {
                    if (e == null) {
                        // The pointer is set only after the installation has saved, so this
                        // client's save follows that success.
                        putInstallation(ParseInstallation.getCurrentInstallation())
                        Log.d(TAG, "updateInstallation: done: success")
                        saveInBackground()
                    } else {
                        Log.d(TAG, "updateInstallation: done: failure")
                    }
                }
            })
        } catch (e: JSONException) {
            e.printStackTrace()
        }

    }

    companion object {

        private val TAG = "Client"
        /**
         * This is the column name under which getPhotoLocal and setPhotoLocal keep raw photo
         * bytes.
         */
        private val PHOTO_KEY_NAME = "PHOTO_KEY"
        /**
         * These are display options; setGender stores any string and does not check it against
         * this list.
         */
        val genderList = listOf("Masculino", "Feminino", "Outro", "Prefiro não informar")

        /**
         * Builds a pointer that carries only the objectId; its other fields stay unavailable until
         * it is fetched.
         */
        fun fromId(id: String): Client {
            return ParseObject.createWithoutData("Cliente", id) as Client
        }

        // Returns the last client pinned under the key; the others are only unpinned from the key
        @Throws(ParseException::class)
        fun loadFromPin(key: String): Client? {
            // This runs synchronously on the calling thread. Given three pinned clients, the first
            // two are unpinned from the key, and the third is unpinned with no label and returned.
            // An empty result returns null.
            val objects = ParseQuery.getQuery(Client::class.java).fromPin(key).find()
            var toReturn: Client? = null
            if (objects != null) {
                for (client in objects) {
                    if (client == objects[objects.size - 1]) {
                        client.unpin()
                        toReturn = client
                    } else {
                        client.unpin(key)
                    }
                }
                return toReturn
            } else {
                return null
            }
        }

        @Throws(ParseException::class)
        fun getCurrent(): Client {
            // The query is synchronous. Parse's getFirst throws a ParseException when no client
            // points to the current user, instead of returning null.
            return ParseQuery.getQuery(Client::class.java).whereEqualTo("user", ParseUser.getCurrentUser()).first
        }
    }
}
