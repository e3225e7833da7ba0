package com.galnodor.ui.account.singin

import com.facebook.AccessToken
import com.facebook.GraphRequest
import com.galnodor.config.AppConfigManager
import com.galnodor.config.PassengerPrefs
import com.galnodor.core.ClientManager
import com.galnodor.core.presenter.BasePresenter
import com.galnodor.data.db.AppRoomDatabase
import com.galnodor.util.ViewUtils
import com.mobapps.client.like.R
import com.parse.ParseCloud
import com.parse.ParseException
import com.parse.ParseUser
import kotlinx.coroutines.launch

/**
 * Sign-in by phone: an unknown phone goes to sign-up, a passenger's or a driver's phone asks for
 * the password, which signs in with the phone as the user name.
 */
class SignInPresenter(
    val view: SignInView,
    private val appConfig: AppConfigManager,
    private val db: AppRoomDatabase,
    private val prefs: PassengerPrefs
) : BasePresenter() {

    /** The server's answer for the phone typed, until the phone changes. */
    private var status: UserStatus? = null

    class UserStatus(private val client: Boolean, private val driver: Boolean) {
        /** Why the phone cannot sign up again: registered to a passenger or a driver; null when free. */
        fun phoneError(): String? = if (driver) "DRIVER" else if (client) "CLIENT" else null

        fun isDriver(): Boolean = driver
    }

    init {
        if (!appConfig.facebookKey.isNullOrBlank()) view.setupFacebookLogin()
    }

    fun onPhoneChanged() {
        status = null
    }

    fun signIn(phone: String, password: String) {
        if (phone.isBlank()) {
            view.showFieldError("ERROR_PHONE", R.string.fragment_sign_in_required_field)
            return
        }
        val known = status
        if (known == null) {
            launch {
                try {
                    val answer = fetchUserStatus(phone)
                    status = answer
                    ViewUtils.runOnMainThread {
                        when {
                            answer.isDriver() -> view.showDriverMessage()
                            answer.phoneError() != null -> view.showPasswordField()
                            else -> view.navigateToSignUp()
                        }
                    }
                } catch (e: ParseException) {
                    ViewUtils.runOnMainThread(ShowConnectionError(this@SignInPresenter))
                }
            }
            return
        }
        if (password.isBlank()) {
            view.showFieldError("ERROR_PASSWORD", R.string.fragment_sign_in_required_field)
            return
        }
        launch {
            try {
                ParseUser.logIn(phone, password)
                prefs.setSessionToken(ParseUser.getCurrentUser().sessionToken)
                try {
                    ClientManager.initialize()
                } catch (e: ParseException) {
                    // A driver signing in as a passenger for the first time gets a Cliente row.
                    if (!known.isDriver() || e.code != ParseException.OBJECT_NOT_FOUND) throw e
                    ClientManager.createClientFromDriver()
                    ClientManager.initialize()
                }
                ViewUtils.runOnMainThread(NotifyLoginSuccess(this@SignInPresenter, this@SignInPresenter))
            } catch (e: ParseException) {
                ViewUtils.runOnMainThread {
                    if (e.code == ParseException.OBJECT_NOT_FOUND)
                        view.showFieldError("ERROR_PASSWORD", R.string.fragment_sign_in_wrong_password)
                    else ShowConnectionError(this@SignInPresenter).invoke()
                }
            }
        }
    }

    fun onFacebookLogin(user: ParseUser?, error: ParseException?) {
        FacebookLoginCallback(this, this).done(user, error)
    }

    fun onFacebookSignUpCancelled() {
        launch { LogOutCoroutine().invoke() }
    }

    /**
     * After a Facebook sign-in: a passenger that exists goes home; a new one gets the profile
     * Facebook gives and is asked to finish the sign-up.
     */
    suspend fun syncFacebookUser() {
        if (ParseUser.getCurrentUser() == null) {
            ViewUtils.runOnMainThread(ShowFacebookLoginError(this))
            return
        }
        try {
            ClientManager.initialize()
            ViewUtils.runOnMainThread(NotifyLoginSuccess(this, this))
        } catch (e: ParseException) {
            if (e.code != ParseException.OBJECT_NOT_FOUND) {
                ViewUtils.runOnMainThread(ShowConnectionError(this))
                return
            }
            val me = GraphRequest.newMeRequest(AccessToken.getCurrentAccessToken(), null)
                .apply { parameters.putString("fields", "email,name,gender,birthday") }
                .executeAndWait().jsonObject
            val data = HashMap<String, Any>()
            me?.keys()?.forEach { key -> data[key] = me.get(key) }
            ClientManager.userDetailsFromFacebook(data)
            ViewUtils.runOnMainThread { view.showFacebookDialog() }
        }
    }

    companion object {
        /** Asks the server whom the phone (digits only) belongs to; blocks on the network. */
        fun fetchUserStatus(phone: String): UserStatus {
            val answer = ParseCloud.callFunction<Map<String, Any>>("checkPhone", mapOf("phone" to phone))
            return UserStatus(answer["client"] == true, answer["driver"] == true)
        }
    }
}
