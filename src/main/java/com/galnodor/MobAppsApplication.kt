/*
 * Sets up the process once at launch: it registers the Parse model subclasses, starts Parse,
 * Firebase and Facebook login, creates the config and prefs holders, counts started activities and
 * creates notification channels. Screens reach the two holders through getSession and getSettings.
 * fetchLastRace reads currentClient, queries off the main thread, writes the ride flags into
 * PassengerPrefs and then broadcasts locally, so listeners should read the flags only after that
 * broadcast. ForegroundTracker updates the static isForeground flag that other code can check.
 */
package com.galnodor

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Bundle
import android.util.Log
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.facebook.FacebookSdk
import com.galnodor.client.Client
import com.galnodor.client.Driver
import com.galnodor.client.Ride
import com.galnodor.client.Wallet
import com.galnodor.config.AppConfigManager
import com.galnodor.config.PassengerPrefs
import com.galnodor.config.RideStatus
import com.galnodor.util.ParseKeys
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.mobapps.client.like.BuildConfig
import com.parse.Parse
import com.parse.ParseObject
import com.parse.ParseQuery
import com.parse.facebook.ParseFacebookUtils

/**
 * The application: starts Parse and Firebase from the build settings and holds the app-wide
 * config (AppConfigManager) and local session store (PassengerPrefs).
 */
class MobAppsApplication : Application() {

    /**
     * Both are assigned near the end of onCreate; reading either before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var appConfigCloud: AppConfigManager
    lateinit var sessionManager: PassengerPrefs

    /** The signed-in passenger's Cliente row, once the splash or the sign-in has loaded it. */
    var currentClient: ParseObject? = null

    override fun onCreate() {
        super.onCreate()
        // Subclasses are registered before Parse.initialize, as Parse requires, so that queries on
        // these classes return the typed objects.
        ParseObject.registerSubclass(Client::class.java)
        ParseObject.registerSubclass(Ride::class.java)
        ParseObject.registerSubclass(Wallet::class.java)
        ParseObject.registerSubclass(Driver::class.java)
        Parse.initialize(
            Parse.Configuration.Builder(this)
                .applicationId(BuildConfig.PARSE_APP_ID)
                .clientKey(BuildConfig.PARSE_CLIENT_KEY)
                .server(BuildConfig.SERVER_URL)
                .enableLocalDataStore()
                .build()
        )
        // Initializing the default Firebase app a second time throws, so this only runs when no
        // app exists yet.
        if (FirebaseApp.getApps(this).isEmpty()) {
            FirebaseApp.initializeApp(
                this, FirebaseOptions.Builder()
                    .setApplicationId(BuildConfig.FIREBASE_APP_ID)
                    .setProjectId(BuildConfig.FIREBASE_PROJECT_ID)
                    .setApiKey(BuildConfig.FIREBASE_API_KEY)
                    .setGcmSenderId(BuildConfig.FIREBASE_SENDER_ID)
                    .build()
            )
        }
        initFacebook(BuildConfig.FACEBOOK_APP_ID)
        // Runs after the Facebook SDK has been started on the line above.
        ParseFacebookUtils.initialize(this)
        appConfigCloud = AppConfigManager.getInstance(this)
        sessionManager = PassengerPrefs(this)
        registerActivityLifecycleCallbacks(ForegroundTracker())
        com.galnodor.core.AppNotificationManager.createChannels(this)
    }

    fun getSession(): AppConfigManager = appConfigCloud

    fun getSettings(): PassengerPrefs = sessionManager

    fun clearCurrentClient() {
        currentClient = null
    }

    /** Starts the Facebook SDK: with the app id of the settings, then with the one the server hands out. */
    fun initFacebook(appId: String) {
        FacebookSdk.setApplicationId(appId)
        @Suppress("DEPRECATION")
        FacebookSdk.sdkInitialize(this)
    }

    /**
     * Loads the client's newest ride in the background and records whether a request is waiting
     * for a driver or a ride is under way, then always announces ACTION_LAST_RACE_LOADED.
     */
    fun fetchLastRace() {
        // The client is read once, before the thread starts, so a clearCurrentClient call during
        // the query does not change this run.
        val client = currentClient
        Thread {
            try {
                if (client != null) {
                    // find() blocks on the network, which is why this runs on its own thread;
                    // sorting by createdAt descending and taking the first row gives the newest
                    // ride, or null when the client has none.
                    val ride = ParseQuery.getQuery(Ride::class.java)
                        .whereEqualTo(ParseKeys.CLIENT_FIELD, client)
                        .orderByDescending("createdAt")
                        .find().firstOrNull()
                    // With no ride the status is null, so both flags become false and the stored
                    // id is cleared.
                    val status = ride?.status?.objectId
                    val searching = status == RideStatus.SEARCHING
                    val inProgress = status == RideStatus.ACCEPTED || status == RideStatus.ON_THE_WAY ||
                            status == RideStatus.DRIVER_ON_SITE || status == RideStatus.STARTED
                    sessionManager.setSearching(searching)
                    sessionManager.setRideInProgress(inProgress)
                    // The ride id is kept only for a waiting or running ride; any other status
                    // clears it.
                    if (searching || inProgress) sessionManager.setStoredRideId(ride!!.objectId)
                    else sessionManager.clearStoredRideId()
                }
            } catch (e: Exception) {
                // On a failed query the flags keep their previous values, and the broadcast below
                // still goes out.
                Log.e(TAG, "fetchLastRace", e)
            }
            // LocalBroadcastManager delivers to its receivers on the main thread, even though it
            // is called from this worker thread.
            LocalBroadcastManager.getInstance(this).sendBroadcast(Intent(ParseKeys.ACTION_LAST_RACE_LOADED))
        }.start()
    }

    private class ForegroundTracker : ActivityLifecycleCallbacks {
        /**
         * A new activity starts before the old one stops, so the count stays above zero while
         * moving between screens. For example, A starts (1), B starts (2), A stops (1): the app is
         * still foreground.
         */
        private var started = 0

        override fun onActivityStarted(activity: Activity) {
            started++
            isForeground = true
        }

        override fun onActivityStopped(activity: Activity) {
            started--
            isForeground = started > 0
        }

        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
        override fun onActivityResumed(activity: Activity) {}
        override fun onActivityPaused(activity: Activity) {}
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
        override fun onActivityDestroyed(activity: Activity) {}
    }

    companion object {
        private const val TAG = "MobAppsApplication"

        /** True while at least one of the app's activities is started. */
        @JvmStatic
        var isForeground = false
    }
}
