/*
 * Collects a ride rating and hands it to RatingPresenter, which answers through the RatingView
 * methods. onCreate wires the send button and asks the presenter for the ride named by the
 * "idCorrida" extra. showDriver and showRideError end the initial loading, and the send button
 * shows the loading view again for the save. After the rating, showPromptReview offers the store
 * page. Either answer ends in finishRating, which returns to MainActivity.
 */
package com.galnodor.ui.ride.rating

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.RatingBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.galnodor.client.Ride
import com.galnodor.common.base.BaseActivity
import com.galnodor.ui.main.MainActivity
import com.galnodor.util.ViewUtils
import com.mobapps.client.like.BuildConfig
import com.mobapps.client.like.R

/**
 * Rates a finished ride (started with "idCorrida"): the driver, the vehicle and helmet, a comment,
 * and the driver on the blacklist or the favourites; shows the Pix payment when it is due.
 */
class RatingActivity : BaseActivity(), RatingView {

    private lateinit var presenter: RatingPresenter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_rating)
        // The session manager comes from the application object that BaseActivity exposes.
        presenter = RatingPresenter(this, mobAppsApplication.sessionManager)
        findViewById<Button>(R.id.btSendRating).setOnClickListener {
            // Nothing in this listener hides the loading view again; that happens only through
            // hideLoading, showDriver or showRideError.
            ViewUtils.show(findViewById(R.id.ratingLoading))
            // All values are read when the button is tapped: the ratings are the bars' float
            // values, and the comment is passed as typed, possibly empty.
            presenter.saveRating(
                findViewById<RatingBar>(R.id.ratingDriver).rating,
                findViewById<EditText>(R.id.ratingComment).text.toString(),
                findViewById<RatingBar>(R.id.ratingVehicle).rating,
                findViewById<RatingBar>(R.id.ratingHelmet).rating,
                findViewById<CheckBox>(R.id.cbBlackList).isChecked,
                findViewById<CheckBox>(R.id.cbFavorite).isChecked
            )
        }
        // A missing extra is passed as an empty id rather than null.
        presenter.requestRideData(intent.getStringExtra("idCorrida") ?: "")
    }

    override fun showDriver(ride: Ride) {
        // The name comes from the driver's "nome" field; with no driver the text is set to null
        // and shows empty.
        findViewById<TextView>(R.id.ratingDriverName).text = ride.driver?.getString("nome")
        hideLoading()
    }

    override fun showPayment(total: String, paymentId: String) {
        // total arrives already formatted and is placed into the resource's template.
        findViewById<TextView>(R.id.paymentTotal).text = getString(R.string.activity_rating_pix_total, total)
        findViewById<TextView>(R.id.paymentPixKey).text = paymentId
        ViewUtils.show(findViewById(R.id.paymentView))
    }

    override fun showRideError() {
        hideLoading()
        showMessage(R.string.activity_rating_ride_error)
    }

    override fun hideLoading() {
        ViewUtils.hide(findViewById(R.id.ratingLoading))
    }

    override fun showPromptReview() {
        AlertDialog.Builder(this)
            .setMessage(R.string.activity_rating_review_prompt)
            .setPositiveButton(R.string.activity_rating_review_yes) { _, _ ->
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + BuildConfig.APPLICATION_ID)))
                // finishRating runs right after starting the store page, so this screen closes
                // whichever answer is given.
                finishRating()
            }
            .setNegativeButton(R.string.activity_rating_review_no) { _, _ -> finishRating() }
            .show()
    }

    override fun finishRating() {
        // With CLEAR_TOP, an existing MainActivity in the task is brought back and the activities
        // above it are removed; finish() then closes this screen in case it is not among them.
        startActivity(Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP))
        finish()
    }
}
