/*
 * Decides at startup whether a cached Parse user session is still valid and prepares local state
 * before handing control to the splash view. checkSession branches on ParseUser.getCurrentUser().
 * When a user exists, a successful request loads the client through ClientManager, stores its
 * wallet and profile fields in PassengerPrefs, moves Firebase topic subscriptions to the logged-in
 * set and registers the device token. An invalid session token wipes local session data instead.
 * With no user, remote config is loaded and topics move to the logged-out set. The success,
 * invalid-token and no-user paths all finish on the main thread by initializing API keys and then
 * notifying the view.
 */
package com.galnodor.ui.splash

import android.util.Log
import com.facebook.login.LoginManager
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.messaging.FirebaseMessaging
import com.mobapps.client.like.BuildConfig
import com.mobapps.client.like.R
import com.galnodor.client.Client
import com.galnodor.client.Wallet
import com.galnodor.config.AppConfigManager
import com.galnodor.config.PassengerPrefs
import com.galnodor.core.ClientManager
import com.galnodor.core.presenter.BasePresenter
import com.galnodor.core.network.ApiResponse.Status as ResponseCode
import com.galnodor.data.db.AppRoomDatabase
import com.galnodor.util.ParseKeys
import com.galnodor.util.ViewUtils.runOnMainThread
import com.parse.ParseException
import com.parse.ParseUser
import kotlinx.coroutines.launch

/**
 *
 * Splash presenter used to determine the navigation flow depending
 * if the user is logged in or not
 */
class SplashPresenter constructor(
    private val splashView: SplashView,
    private val appConfig: AppConfigManager,
    private val database: AppRoomDatabase,
    private val sessionManager: PassengerPrefs
) : BasePresenter() {

    companion object {
        private const val TAG = "SplashPresenter"
    }

    /**
     *
     * Initialize facebook and flurry api keys
     */
    private fun initApiKeys() {
        // The let skips a null key, and isNullOrBlank also skips empty or whitespace-only keys, so
        // the view is never initialized with an unusable id.
        appConfig.facebookKey?.let {
            if (!it.isNullOrBlank()) {
                splashView.initFacebookApi(appId = it)
            }
        }
        appConfig.flurryKey?.let {
            if (!it.isNullOrBlank()) {
                // The current user's objectId is passed through as is, so it is null on the
                // no-user path.
                splashView.initFlurry(it, ParseUser.getCurrentUser()?.objectId)
            }
        }
    }

    /**
     *
     * Wallet value of the client
     */
    private fun loadWallet(client: Client) {
        // Every failure lands in the catch, which resets credits to "0.0" and disabled: a missing
        // wallet, a null fetch result, or any exception thrown by fetchWallet.
        try {
            val wallet = client.getWallet() ?: throw Exception("User no have Wallet")
            val walletResult = Wallet.fetchWallet(wallet, client.objectId)
            walletResult?.let { walletR ->
                if (walletR.balance == 0.0) {
                    sessionManager.paymentCredits = false
                }
                // The balance is stored as text, for example 12.5 becomes "12.5".
                sessionManager.paymentCreditsValue = walletR.balance.toString()
            } ?: throw Exception("No wallet Result")

        } catch (e: Exception) {
            sessionManager.paymentCreditsValue = "0.0"
            sessionManager.paymentCredits = false
        }
    }

    /**
     *
     * Update the topic subscriptions for a logged in user
     */
    private fun subscribeTopics() {
        FirebaseMessaging.getInstance().let {
            // Topic names are prefixed with the application id. The logged-out topic is dropped
            // before the logged-in one is joined.
            it.unsubscribeFromTopic(BuildConfig.APPLICATION_ID + ParseKeys.TOPIC_LOGGED_OUT)
            it.subscribeToTopic(BuildConfig.APPLICATION_ID + ParseKeys.TOPIC_LOGGED_IN)
            // clientCityId holds the city objectId written by saveClient. City topics append it
            // after "_".
            sessionManager.clientCityId?.let { city ->
                it.subscribeToTopic(BuildConfig.APPLICATION_ID + ParseKeys.TOPIC_LOGGED_IN + "_" + city)
                // These city topics use the clientCityId that saveClient stored just before this
                // call in checkSession.
                it.subscribeToTopic(BuildConfig.APPLICATION_ID + ParseKeys.TOPIC_CITY + "_" + city)

            }
        }
    }

    /**
     *
     * Update the topic subscriptions for a logged out user
     */
    private fun unsubscribeTopics() {
        FirebaseMessaging.getInstance().let {
            // This mirrors subscribeTopics in reverse. It can only leave the city topics while
            // clientCityId is still stored in preferences.
            it.subscribeToTopic(BuildConfig.APPLICATION_ID + ParseKeys.TOPIC_LOGGED_OUT)
            it.unsubscribeFromTopic(BuildConfig.APPLICATION_ID + ParseKeys.TOPIC_LOGGED_IN)
            sessionManager.clientCityId?.let { cityId ->
                Log.d(TAG, "cityId:$cityId")
                it.unsubscribeFromTopic(BuildConfig.APPLICATION_ID + ParseKeys.TOPIC_LOGGED_IN + "_" + cityId)
                it.unsubscribeFromTopic(BuildConfig.APPLICATION_ID + ParseKeys.TOPIC_CITY + "_" + cityId)
            }
        }
    }


    /**
     *
     * save client data in the session manager
     */
    private fun saveClient(client: Client) {
        // This is called after loadWallet, so the client's notification, city, promo and id fields
        // land in preferences after the credit values.
        sessionManager.isNotificationsEnabled = client.getBoolean(ParseKeys.NOTIFICATIONS)
        val city = client.getParseObject(ParseKeys.CITY)

        // If the client has no city, the previously stored clientCityId is kept.
        if (city != null) {
            sessionManager.clientCityId = city.getObjectId()
        }

        // The promo flag is only ever set to true here. A client without a promo string does not
        // reset an earlier true value.
        if (client.getString(ParseKeys.PROMO) != null)
            sessionManager.isPromoEnabled = true
        sessionManager.passengerId = (client.objectId)
        // Pinning keeps a copy of the client in Parse's local datastore.
        client.pinInBackground()
    }

    /**
     * Check if there's a session and navigate to home or login accordingly
     */
    fun checkSession() {
        when {
            // A non-null current user only means a session is cached locally. The request below
            // checks it against the server.
            ParseUser.getCurrentUser() != null -> {
                request { code ->
                    when (code) {
                        ResponseCode.SUCCESS -> {
                            launch {
                                try {
                                    // initialize must run before getInstance. If getInstance still
                                    // returns null, the wallet and client saving are skipped, but
                                    // topics and the token update still run.
                                    ClientManager.initialize()
                                    ClientManager.getInstance()?.let {
                                        it.objectId?.let { id ->
                                            sessionManager.passengerId = id
                                        }
                                        loadWallet(it)
                                        saveClient(it)
                                    }
                                    subscribeTopics()
                                    // The token listener fires asynchronously, so it may run after
                                    // onUserFetched below has already been called.
                                    FirebaseInstanceId.getInstance().instanceId
                                        .addOnSuccessListener { instanceIdResult ->
                                            val token: String =
                                                instanceIdResult.token

                                            // Every token received is sent, but device info is
                                            // only pushed when the stored version differs from the
                                            // build's VERSION_NAME.
                                            ClientManager.updateDeviceToken(token)
                                            val version = sessionManager.version
                                            val updated = (version == BuildConfig.VERSION_NAME)
                                            if (!updated) {
                                                ClientManager.getInstance()
                                                    ?.updateDeviceInfo()
                                            }
                                            val rideId =
                                                ClientManager.getInstance()?.getString("lastRideId")

                                            // The server's lastRideId is copied only when it is
                                            // non-empty and nothing is stored locally yet. A local
                                            // value is never overwritten.
                                            if (!rideId.isNullOrEmpty() && sessionManager.lastRideId
                                                    .isNullOrEmpty()
                                            ) sessionManager.lastRideId = rideId
                                        }
                                } catch (e: ParseException) {
                                    // Only OBJECT_NOT_FOUND logs the user out. In both cases
                                    // execution continues to config loading and onUserFetched,
                                    // which may then receive null.
                                    if (e.code == ParseException.OBJECT_NOT_FOUND)
                                        ParseUser.logOut()
                                    e.printStackTrace()
                                }
                                appConfig.loadRemoteConfig()
                                // The city id is null when there is no client or the client has no
                                // city.
                                appConfig.fetchCityConfig(ClientManager.getInstance()?.getCity()?.objectId)
                                // View calls are posted to the main thread. initApiKeys runs after
                                // loadRemoteConfig so it sees the loaded keys.
                                runOnMainThread {
                                    initApiKeys()
                                    splashView.onUserFetched(ClientManager.getInstance())
                                }
                            }

                        }
                        ResponseCode.INVALID_SESSION_TOKEN -> {
                            launch {
                                // The session is ended with both Parse and Facebook. Then saved
                                // cards, settings and the stored session token are cleared before
                                // the dialog is shown.
                                ParseUser.logOut()
                                LoginManager.getInstance().logOut()
                                appConfig.loadRemoteConfig()
                                database.cardDao().deleteAll()
                                sessionManager.clearSettings()
                                sessionManager.clearSessionToken()
                                runOnMainThread {
                                    initApiKeys()
                                    splashView.showSessionInvalidDialog()
                                }
                            }

                        }
                        else -> {
                            // No retry is made here. The next onResume runs checkSession again.
                            splashView.showError(
                                R.string.activity_splash_io_exception_title,
                                R.string.activity_splash_io_exception_message
                            )
                        }
                    }
                }
            }
            else -> {
                // The no-user path still loads remote config so that API keys are available for
                // initApiKeys.
                launch {
                    appConfig.loadRemoteConfig()
                    unsubscribeTopics()
                    runOnMainThread {
                        initApiKeys()
                        splashView.onUserFetched(null)
                    }
                }

            }
        }

    }

    /**
     * The session is rechecked on every resume, not just on first launch. Coupon state is cleared
     * right after the check is started.
     */
    fun onResume() {
        checkSession()
        sessionManager.clearCouponState()
    }

}
