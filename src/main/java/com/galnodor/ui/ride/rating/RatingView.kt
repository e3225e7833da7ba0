/*
 * Callbacks RatingPresenter makes on the rating screen: ride data, the payment, errors and the
 * closing review prompt.
 */
package com.galnodor.ui.ride.rating

import androidx.annotation.StringRes
import com.galnodor.client.Ride

/** The rating screen, as RatingPresenter drives it. */
interface RatingView {
    fun showPromptReview()
    fun finishRating()
    fun showMessage(@StringRes message: Int)
    fun showRideError()
    fun showPayment(total: String, paymentId: String)
    fun showDriver(ride: Ride)
    fun hideLoading()
}
