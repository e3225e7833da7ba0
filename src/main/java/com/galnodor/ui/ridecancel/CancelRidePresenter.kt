/*
 * Begins a ride cancellation only when the current Parse user holds a session token.
 */
package com.galnodor.ui.ridecancel

import com.mobapps.client.like.R
import com.galnodor.core.presenter.BasePresenter
import com.parse.ParseUser

class CancelRidePresenter(private val view: CancelRideView) : BasePresenter() {

    fun cancelRide(rideId: String) {
        val sessionToken = ParseUser.getCurrentUser().sessionToken
        if (sessionToken != null) {
            view.cancelRide(sessionToken, rideId)
        } else {
            // Without a token, the view shows the network error and hides progress; nothing is
            // sent.
            view.showError(R.string.activity_cancel_ride_network_error_message)
            view.hideProgress()
        }
    }
}
