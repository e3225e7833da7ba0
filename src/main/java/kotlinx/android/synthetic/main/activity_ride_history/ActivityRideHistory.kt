/*
 * Extension properties that give any Activity the ride-history views by id. Each property looks
 * its view up on every read.
 */
package kotlinx.android.synthetic.main.activity_ride_history

import android.app.Activity
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.ViewFlipper
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.lottie.LottieAnimationView
import com.mobapps.client.like.R

/**
 * findViewById infers the view type from each property's declared type.
 */
val Activity.spin_kit: RelativeLayout get() = findViewById(R.id.spin_kit)
val Activity.rideRecyclerView: RecyclerView get() = findViewById(R.id.rideRecyclerView)
val Activity.viewFlipper: ViewFlipper get() = findViewById(R.id.viewFlipper)
/**
 * A missing view or a different view type surfaces only when the property is read.
 */
val Activity.noRaceAlert: TextView get() = findViewById(R.id.noRaceAlert)
val Activity.connectionErrorAnimation: LottieAnimationView get() = findViewById(R.id.connectionErrorAnimation)
val Activity.backButton: View get() = findViewById(R.id.backButton)
