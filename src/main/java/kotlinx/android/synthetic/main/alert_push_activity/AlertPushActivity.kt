/*
 * Extension properties that fetch the alert screen's back, return, link and coupon buttons, its
 * image and its two texts from the activity's current layout by id. Each read calls findViewById
 * again, so nothing is cached.
 */
package kotlinx.android.synthetic.main.alert_push_activity

import android.app.Activity
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import com.mobapps.client.like.R

val Activity.btBack: ImageButton get() = findViewById(R.id.btBack)
val Activity.btReturn: Button get() = findViewById(R.id.btReturn)
val Activity.btLink: Button get() = findViewById(R.id.btLink)
val Activity.btCoupon: Button get() = findViewById(R.id.btCoupon)
val Activity.imageAlert: ImageView get() = findViewById(R.id.imageAlert)
val Activity.textAlert: TextView get() = findViewById(R.id.textAlert)
val Activity.titleAlert: TextView get() = findViewById(R.id.titleAlert)
