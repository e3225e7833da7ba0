package com.galnodor.ui.ridehelp.web

/** The web help form, as its RideHelpPresenter and the page's JavaScript bridge drive it. */
interface RideHelpView {
    fun showMainActivity()
    fun showWebView(sessionToken: String, rideId: String, rideInfo: RideHelpPresenter.RideInfo)
}
