/*
 * Watches a rating bar and calls the ride details activity's handleHighRating whenever the rating
 * reaches three or more.
 */
package com.galnodor.ui.ridedetails

import android.widget.RatingBar

import com.galnodor.client.Ride

class RatingChangeListener(private val ride: Ride, private val activity: RideDetailsActivity) : RatingBar.OnRatingBarChangeListener {
    override fun onRatingChanged(ratingBar: RatingBar?, rating: Float, fromUser: Boolean) {
        // A rating of exactly 3 counts; below that nothing happens, whether the user or code set
        // it.
        if (rating >= 3) {
            activity.handleHighRating()
        }
    }
}
