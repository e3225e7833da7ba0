/*
 * Keeps one process-wide Client, a Parse object, and moves it between the server, the local pin
 * store and the app. initialize and ensureInstance either pick the current user's client or
 * refresh the one already held. loadInstance, pin, unpin and saveAsync restore it from or write it
 * to storage. A device token that arrives while no instance exists is held in cachedToken and
 * written by flushCachedToken once an instance appears. createClientFromDriver and
 * userDetailsFromFacebook build new clients from a driver record or from Facebook profile data.
 */
package com.galnodor.core

import android.os.Bundle
import android.util.Log
import com.facebook.AccessToken
import com.facebook.GraphRequest
import com.facebook.HttpMethod
import com.galnodor.client.Client
import com.galnodor.ui.account.singup.SignUpPresenter
import com.galnodor.util.ParseKeys
import com.galnodor.util.ViewUtils
import com.parse.ParseException
import com.parse.ParseObject
import com.parse.ParseQuery
import com.parse.ParseUser
import java.text.SimpleDateFormat
import java.util.HashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONException

object ClientManager {

    /**
     * Shared by every method here. It stays null until initialize, loadInstance or
     * userDetailsFromFacebook assigns it, and each of those replaces it whole.
     */
    private var instance: Client? = null
    /**
     * Holds at most one pending token, so a newer token overwrites an older one that has not been
     * flushed yet.
     */
    private var cachedToken: String? = null
    private const val TAG = "ParseClient"
    private const val LOCAL_KEY = "ParseClient"

    //RESULTS
    enum class Result {
        SUCCESS, ERROR_INVALID_REFERRER, ERROR
    }

    interface Callback {
        fun onSuccess()
        fun onFailure(e: Exception?)
    }

    /**
     * Passes the pending token to updateDeviceToken. That saves it only when an instance exists
     * and its stored token differs.
     */
    private fun flushCachedToken() {
        cachedToken?.let {
            Log.d(TAG, "initialize: saving cached token")
            // cleared first, so a token cached again while there is no instance is kept
            cachedToken = null
            updateDeviceToken(it)
        }
    }

    /**
     * Failures from the pin store are printed and swallowed, so the caller gets no signal. With no
     * instance, nothing happens.
     */
    fun unpin(key: String = LOCAL_KEY) {
        try {
            instance?.unpin(key)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun getInstance(): Client? {
        return instance
    }

    /**
     * Initializes only when nothing is held, so an existing instance is neither refetched nor
     * checked against the current user. Initialize errors are swallowed and the flush still runs,
     * caching the token again if instance is still null.
     */
    suspend fun ensureInstance(): ClientManager {
        if (instance == null) {
            try {
                initialize()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        flushCachedToken()
        return this
    }

    /**
     * A current user gets a fresh Client.getCurrent() when there is no instance, the instance
     * has no "user" key, or its user is not the current user. Otherwise the existing instance, if
     * any, is fetched.
     */
    suspend fun initialize() {
        // fetch is a blocking Parse call, so the whole body runs on the IO dispatcher.
        withContext (Dispatchers.IO) {
            Log.d(TAG, "initialize: ")
            if (ParseUser.getCurrentUser() != null) {
                if (instance == null){
                    instance = Client.getCurrent()
                    flushCachedToken()
                    return@withContext
                }
                if (instance?.containsKey("user") == false){
                    instance = Client.getCurrent()
                    flushCachedToken()
                    return@withContext
                }
                val user = instance?.getParseUser("user")
                // Each early return skips the fetch below, because Client.getCurrent already
                // supplies the client.
                if (user != ParseUser.getCurrentUser()){
                    instance = Client.getCurrent()
                    flushCachedToken()
                    return@withContext
                }
            }
            // Reached when there is no current user, or when the held client already belongs to
            // the current user. With no instance the ?. call does nothing.
            instance?.fetch<Client>()
            flushCachedToken()
        }
    }

    suspend fun logout() {
        return withContext (Dispatchers.IO) {
            return@withContext
        }
    }

    /**
     * On any failure instance is cleared instead of keeping an older client, so a later
     * ensureInstance will initialize.
     */
    fun loadInstance(key: String = LOCAL_KEY): ClientManager {
        try {
            instance = Client.loadFromPin(key)
        } catch (e: Exception) {
            instance = null
            e.printStackTrace()
        }
        return this
    }

    /**
     * Returns at once, and the callback runs when Parse finishes. When instance is null the
     * callback never runs.
     */
    fun saveAsync(callback: Callback? = null){
        Log.d(TAG, "saveAsync: callback=$callback")
        instance?.saveInBackground {
            if (it == null) {
                Log.d(TAG, "saveAsync: done: success")
                callback?.onSuccess()
            } else {
                Log.d(TAG, "saveAsync: done: failure")
                it.printStackTrace()
                callback?.onFailure(it)
            }
        }
    }

    fun pin(key: String = LOCAL_KEY) {
        try {
            instance?.pin(key)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Copies the current user's driver record into a new Client, saves and pins it, then writes
     * the client's objectId back to the driver. All of it blocks the calling thread, and the new
     * client is not stored in instance.
     */
    @Throws(ParseException::class)
    fun createClientFromDriver() {
        val query = ParseQuery.getQuery<ParseObject>(ParseKeys.DRIVER)
        query.whereEqualTo("user", ParseUser.getCurrentUser())
        val driver = query.first
        if (driver != null) {
            val client = Client()
            if (driver.containsKey(ParseKeys.CITY)) {
                driver.getParseObject(ParseKeys.CITY)?.let {
                    client.setCity(it)
                }
            }
            client.setEmail(driver[ParseKeys.EMAIL]?.toString())
            client.setUser(ParseUser.getCurrentUser())
            client.setName(driver[ParseKeys.NAME]?.toString())
            client.setPhone(driver[ParseKeys.PHONE]?.toString())
            client.setCpf(driver[ParseKeys.CPF]?.toString())
            client.setDriverId(driver.objectId)
            client.setCentral(ParseObject.createWithoutData(ParseKeys.CONFIG_CLASS, "Bzc5xKObIS"))
            client.acl = driver.acl
            if (driver.containsKey("foto")) {
                driver.getParseFile("foto")?.let {
                    client.setProfilePhoto(it)
                }
            }
            // The client is saved first so it has an objectId to put on the driver. On any failure
            // the pin is undone and the exception rethrown. If driver.save fails, the client
            // already saved stays on the server.
            try {
                client.save()
                client.pin()

                //set driver clientID
                driver.put("clientId", client.objectId)
                driver.save()

            } catch (e: Exception) {
                client.unpin()
                e.printStackTrace()
                throw e
            }
        }
    }

    /**
     * Saves only when the token changed. For example, with "A" held, "A" again does nothing, while
     * "B" is set and saved in the background. With no instance the token is cached instead.
     */
    fun updateDeviceToken(token: String) {
        Log.d(TAG, "updateDeviceToken: token=$token")
        instance?.let { mInstance ->
            if (mInstance.getDeviceToken() != token){
                instance?.setDeviceToken(token)
                Log.d(TAG, "updateDeviceToken: update!")
                saveAsync()
            }
        }?: run {
            Log.d(TAG, "updateDeviceToken: token cached to save later")
            cachedToken = token
        }
    }

    /**
     * Always replaces instance with a new unsaved Client first, so the previous client is dropped
     * even when ERROR is returned. Keys missing from data, or a null data, simply leave those
     * fields unset.
     */
    suspend fun userDetailsFromFacebook(data: HashMap<String, Any>?) : Result {
        return withContext(Dispatchers.IO){
            Log.d(TAG, "userDetailsFromFacebook:")
            Log.d(TAG, "data:$data")
            instance = Client()
            try {
                if (data != null && data.containsKey("email")) {
                    instance?.setEmail(data["email"] as String?)
                }
                if (data != null && data.containsKey("name")) {
                    instance?.setName(data["name"] as String?)
                }
                if (data != null && data.containsKey("gender")) {
                    data["gender"]?.let { gender ->
                        instance?.setGender(SignUpPresenter.parseGender(gender as String))
                    }
                }
            } catch (e: JSONException) {
                e.printStackTrace()
                return@withContext Result.ERROR
            }
            // The birthday must match dd/MM/yyyy, e.g. "25/12/1990". A value that fails to parse
            // is logged and skipped.
            try {
                if (data != null && data.containsKey("birthday")) {
                    data["birthday"]?.let { birthday ->
                        instance?.let { client ->
                            val dateFormat = SimpleDateFormat("dd/MM/yyyy")
                            client.setBirthDate(dateFormat.parse(birthday as String))
                        }
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                //do not return error
            }
            try {
                val parameters = Bundle()
                parameters.putString("fields", "picture.type(large)")
                // executeAndWait blocks, which the IO dispatcher allows. The URL is read from
                // picture.data.url. A response without picture skips the download, and a null
                // download leaves the photo unset.
                val response = GraphRequest(
                    AccessToken.getCurrentAccessToken(),
                    "/me",
                    parameters,
                    HttpMethod.GET
                ).executeAndWait()
                val graphObject = response.jsonObject
                if (graphObject != null && graphObject.has("picture")) {
                    val profilePicUrl = graphObject.getJSONObject("picture")
                        .getJSONObject("data")
                        .getString("url")
                    val profilePicBytes = ViewUtils.downloadBytes(profilePicUrl)
                    if (profilePicBytes != null) instance?.setPhotoLocal(profilePicBytes)
                }
                // Pins under LOCAL_KEY, so loadInstance can restore this client later.
                pin()
                return@withContext Result.SUCCESS
            } catch (e1: JSONException) {
                e1.printStackTrace()
                return@withContext Result.ERROR
            }
        }
    }
}
