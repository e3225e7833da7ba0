/*
 * Screen side of SettingsPresenter, which sends it the legal links and the logout call.
 */
package com.galnodor.ui.settings

interface SettingsView {
    fun logout()
    fun showLegalLinks(privacy: String, terms: String)
}
