package com.galnodor.ui.settings

import com.facebook.login.LoginManager
import com.galnodor.config.AppConfigManager
import com.galnodor.config.PassengerPrefs
import com.galnodor.core.presenter.BasePresenter
import com.galnodor.data.db.AppRoomDatabase
import com.galnodor.util.ViewUtils.runOnMainThread
import com.parse.ParseUser
import kotlinx.coroutines.launch

class SettingsPresenter(
    private val view: SettingsView,
    private val appConfig: AppConfigManager,
    private val prefs: PassengerPrefs,
    private val db: AppRoomDatabase
) : BasePresenter() {

    /** The config's links; the passenger terms link goes before the general terms of use. */
    fun start() {
        val privacy = appConfig.privacyLink?.optString("url").orEmpty()
        val terms = appConfig.passengerTermsLink ?: appConfig.useLink?.optString("url").orEmpty()
        view.showLegalLinks(privacy, terms)
    }

    /** Ends the session as the splash does for an invalid token, then leaves for login. */
    fun onLogoutClicked() {
        launch {
            ParseUser.logOut()
            LoginManager.getInstance().logOut()
            db.cardDao().deleteAll()
            prefs.clearSettings()
            prefs.clearSessionToken()
            runOnMainThread { view.logout() }
        }
    }
}
