/*
 * Cancels a ride through the "cancelRide" cloud function and shows the outcome on one message, one
 * progress view and one button. onCreate asks CancelRidePresenter to cancel right away.
 * cancelRide, given a session token and ride id, hides the button during the server call and shows
 * it again when the callback arrives. The canceled flag decides what the button does: retry before
 * success, leave for MainActivity after it.
 */
package com.galnodor.ui.ridecancel

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.galnodor.ui.main.MainActivity
import com.mobapps.client.like.R
import com.parse.ParseCloud

/**
 * Opened when the passenger cancels the ride in progress: asks the server to cancel the ride for
 * the passenger's session, then leads to the main screen (or lets the passenger try again).
 */
class CancelRideActivity : AppCompatActivity(), CancelRideView {

    /**
     * Built with this activity during construction, before onCreate has found the views.
     */
    private val presenter = CancelRidePresenter(this)
    private lateinit var progress: View
    private lateinit var message: TextView
    private lateinit var button: Button
    /**
     * Set only when the server reports success; it is never reset, so from then on the button only
     * leads away.
     */
    private var canceled = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cancel_ride)
        progress = findViewById(R.id.cancelRideProgress)
        message = findViewById(R.id.cancelRideMessage)
        button = findViewById(R.id.cancelRideButton)
        // May be null when the extra is missing; it is passed on unchanged for each attempt.
        val rideId = intent.getStringExtra("rideId")
        button.setOnClickListener {
            // Before success every tap starts another cancel attempt with the same ride id.
            if (canceled) {
                startActivity(Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP))
                finish()
            } else {
                presenter.cancelRide(rideId)
            }
        }
        presenter.cancelRide(rideId)
    }

    override fun cancelRide(sessionToken: String, rideId: String) {
        progress.visibility = View.VISIBLE
        // The button is hidden while the request runs, so no second attempt can start until the
        // callback shows it again.
        button.visibility = View.GONE
        message.setText(R.string.activity_cancel_ride_wait)
        val params = hashMapOf("rideId" to rideId, "sessionToken" to sessionToken)
        ParseCloud.callFunctionInBackground<Any>("cancelRide", params) { _, e ->
            hideProgress()
            // Any error, whatever its code, gets the network message and a retry label; canceled
            // stays false.
            if (e != null) {
                showError(R.string.activity_cancel_ride_network_error_message)
            } else {
                canceled = true
                message.setText(R.string.activity_cancel_ride_canceled)
                button.setText(R.string.activity_cancel_ride_ok)
            }
        }
    }

    /**
     * Shared by the failed-call path above; it changes only the texts, so hideProgress must
     * already have made the button visible.
     */
    override fun showError(message: Int) {
        this.message.setText(message)
        button.setText(R.string.activity_cancel_ride_try_again)
    }

    override fun hideProgress() {
        progress.visibility = View.GONE
        button.visibility = View.VISIBLE
    }
}
