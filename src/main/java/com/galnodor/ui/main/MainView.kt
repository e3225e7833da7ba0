/*
 * Callbacks MainState uses to drive the home screen: service config, the origin's promotion and
 * address, messages, and the redirect to login.
 */
package com.galnodor.ui.main

import android.location.Address
import androidx.annotation.StringRes
import com.parse.ParseObject

interface MainView {
    fun showConfig(enabled: Boolean, companyId: String?)
    fun showPromotion(promotion: ParseObject)
    fun showOriginAddress(latitude: Double?, longitude: Double?, name: String?, address: Address)
    fun showMessage(@StringRes message: Int)
    fun goToLogin()
}
