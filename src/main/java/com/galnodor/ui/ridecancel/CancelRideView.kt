/*
 * The cancel screen's callbacks: server cancel, errors, progress.
 */
package com.galnodor.ui.ridecancel

import androidx.annotation.StringRes

interface CancelRideView {
    fun cancelRide(sessionToken: String, rideId: String)
    fun showError(@StringRes message: Int)
    fun hideProgress()
}
