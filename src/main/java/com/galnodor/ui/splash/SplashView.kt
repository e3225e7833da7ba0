package com.galnodor.ui.splash

import com.parse.ParseObject

/**
 * What the splash presenter asks of its screen.
 */
interface SplashView {
    fun initFacebookApi(appId: String)

    fun initFlurry(appId: String, clientId: String?)

    fun onUserFetched(user: ParseObject?)

    fun showSessionInvalidDialog()

    fun showError(title: Int, message: Int)
}
