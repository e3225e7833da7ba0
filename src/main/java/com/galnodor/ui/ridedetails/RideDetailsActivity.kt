/*
 * Loads one past ride and then its driver in a coroutine tied to a main-thread scope, and fills
 * the screen in showRide. Any ParseException during either load shows a message instead of the
 * details. The rating bar gets a RatingChangeListener holding the ride and this activity.
 * handleHighRating shows a success dialog that DismissDialogListener closes.
 */
package com.galnodor.ui.ridedetails

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.RatingBar
import android.widget.TextView
import cn.pedant.SweetAlert.SweetAlertDialog
import com.galnodor.client.Driver
import com.galnodor.client.Ride
import com.galnodor.common.base.BaseActivity
import com.galnodor.ui.ridehelp.RideHelpActivity
import com.galnodor.util.Const
import com.galnodor.util.PriceFormatter
import com.galnodor.util.ViewUtils
import com.mobapps.client.like.R
import com.parse.ParseException
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * One ride of the history (started with "rideId"): driver, photo, price, addresses and the rating
 * given; a rating of 3 or more gets a thank-you dialog; the help button opens the ride's help.
 */
class RideDetailsActivity : BaseActivity() {

    /**
     * MainScope runs on the main thread, so showRide can set views directly; it is cancelled in
     * onDestroy so the coroutine ends with the screen.
     */
    private val scope = MainScope()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ride_details)
        val rideId = intent.getStringExtra("rideId") ?: ""
        findViewById<Button>(R.id.btRideHelp).setOnClickListener {
            // The help screen receives the same id, empty when the extra was missing.
            startActivity(Intent(this, RideHelpActivity::class.java).putExtra("rideId", rideId))
        }
        scope.launch {
            try {
                val ride = Ride.getById(rideId)
                // The driver is loaded separately by the object id of the ride's driver pointer; a
                // ride with no driver passes null, and the driver fields stay empty.
                showRide(ride, ride.driver?.let { Driver.getById(it.objectId) })
            } catch (e: ParseException) {
                e.printStackTrace()
                showMessage(R.string.activity_ride_details_load_error)
            }
        }
    }

    private fun showRide(ride: Ride, driver: Driver?) {
        findViewById<TextView>(R.id.detailsDriverName).text = driver?.firstName
        // A missing total is shown as the price of 0.0.
        findViewById<TextView>(R.id.detailsPrice).text = PriceFormatter().formatPrice(ride.total?.toDouble() ?: 0.0)
        findViewById<TextView>(R.id.detailsOrigin).text = ride.origin
        findViewById<TextView>(R.id.detailsDestination).text = ride.destiny
        // The photo is loaded only when both a driver and a photo URL exist.
        driver?.photoUrl?.let { ViewUtils.runWithContext(this, PhotoLoader(it, this)) }
        val ratingBar = findViewById<RatingBar>(R.id.detailsRating)
        // A ride with no rating, or none under RATING_DRIVER, shows zero stars.
        ratingBar.rating = ride.rating?.getNumber(Const.RATING_DRIVER)?.toFloat() ?: 0f
        // The listener is attached after the stored value is set, so showing the saved rating does
        // not trigger it.
        ratingBar.onRatingBarChangeListener = RatingChangeListener(ride, this)
    }

    fun handleHighRating() {
        SweetAlertDialog(this, SweetAlertDialog.SUCCESS_TYPE)
            .setTitleText(getString(R.string.activity_ride_details_thanks))
            .setConfirmClickListener(DismissDialogListener())
            .show()
    }

    override fun onDestroy() {
        // The scope is cancelled before super.onDestroy so no load goes on past the activity's
        // end.
        scope.cancel()
        super.onDestroy()
    }
}
