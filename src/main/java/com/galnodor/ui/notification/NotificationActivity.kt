/*
 * Shows an alert screen built from intent extras: a title, scrollable text, an optional image
 * loaded with Glide, and either a link or a coupon button. createIntent fills those extras.
 * onCreate reads them into the link and coupon fields and the closeOnBack flag, then wires the
 * buttons. The link button and the image open the link in another app. The coupon button opens
 * CouponsActivity with the last known location. Back either closes the screen or starts the splash
 * screen, depending on the "onBack" extra.
 */
package com.galnodor.ui.notification

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.method.ScrollingMovementMethod
import android.view.MenuItem
import com.bumptech.glide.Glide
import com.mobapps.client.like.R
import com.galnodor.common.base.BaseActivity
import com.galnodor.core.AddressService
import com.galnodor.ui.coupons.CouponsActivity
import com.galnodor.ui.splash.SplashActivity
import com.galnodor.util.remove
import com.galnodor.util.visible
import kotlinx.android.synthetic.main.alert_push_activity.*

class NotificationActivity : BaseActivity() {

    // Set only in onCreate from the "onBack" extra. createIntent never adds that extra, so its
    // intents leave this false.
    private var closeOnBack = false
    private var link: String? = null
    private var coupon: String? = null

    // onCreate calls this for the link before the coupon. When both extras are non-empty, the
    // coupon call runs last and removes the link button, so only the coupon button stays. Any
    // other type changes nothing.
    private fun updateButtons(type: String) {
        when (type) {
            BUTTON_LINK -> {
                btReturn.remove()
                btLink.visible()
                btCoupon.remove()
            }
            BUTTON_COUPON -> {
                btReturn.remove()
                btLink.remove()
                btCoupon.visible()
            }
        }
    }

    private fun setupClickListeners() {
        btBack.setOnClickListener {
            onBackPressed()
        }
        btReturn.setOnClickListener {
            onBackPressed()
        }
        btLink.setOnClickListener {
            openLink()
        }
        btCoupon.setOnClickListener {
            openCoupons()
        }
    }

    private fun openCoupons() {
        val intent = Intent(this, CouponsActivity::class.java)
        val bundle = Bundle()

        // Coordinates are added only when a last location exists; otherwise CouponsActivity gets
        // an empty bundle.
        val location = AddressService.getLastLocation()
        location?.let {
            bundle.putDouble("lat", it.latitude)
            bundle.putDouble("lng", it.longitude)
        }
        intent.putExtras(bundle)
        startActivity(intent)
    }

    private fun openLink() {
        // A null or empty link does nothing, and a link no app opens shows a message; the image
        // click also ends up here.
        link?.let { link ->
            if (link.isNotEmpty()) {
                val intent = Intent(Intent.ACTION_VIEW)
                intent.data = Uri.parse(link)
                try {
                    startActivity(intent)
                } catch (e: ActivityNotFoundException) {
                    showMessage(R.string.alert_push_link_error)
                }
            }
        }
    }

    // Without the "onBack" extra, back opens the splash screen instead of closing this screen.
    override fun onBackPressed() {
        if (closeOnBack) {
            super.onBackPressed()
        } else {
            startActivity(Intent(this, SplashActivity::class.java))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.alert_push_activity)

        val alert = intent.extras?.getString("alert").toString()
        val title = intent.extras?.getString("title").toString()
        val image = intent.extras?.getString("image")
        // The check only catches a missing extra. createIntent always puts an image string, so its
        // intents reach Glide even with the default empty string.
        if (image != null) {
            imageAlert.visible()
            Glide.with(this)
                .load(image)
                .into(imageAlert)
            imageAlert.setOnClickListener{
                openLink()
            }
        }

        // createIntent's empty defaults fail isNotEmpty, so no button change happens for them.
        intent.extras?.getString("link")?.let { link ->
            if (link.isNotEmpty()) {
                this.link = link
                updateButtons(BUTTON_LINK)
            }
        }

        intent.extras?.getString("coupon")?.let { coupon ->
            if (coupon.isNotEmpty()) {
                this.coupon = coupon
                updateButtons(BUTTON_COUPON)
            }
        }

        // A missing key makes getBoolean return false, and ?: false covers an intent with no
        // extras at all.
        closeOnBack = intent.extras?.getBoolean("onBack") ?: false

        // Lets long alert text scroll inside its own view.
        textAlert.movementMethod = ScrollingMovementMethod()
        textAlert.text = alert

        titleAlert.text = title

        // btBack and btReturn both go through onBackPressed, so the closeOnBack rule applies to
        // them as well.
        setupClickListeners()
    }

    // The toolbar home button follows the same back rule. Returning true marks every item as
    // handled.
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
            }
        }

        return true
    }

    companion object {
        const val TAG = "NotificationActivity"

        const val BUTTON_COUPON = "ButtonCoupon"
        const val BUTTON_LINK = "ButtonLink"

        /**
         * Every extra is always put, with empty strings by default, and "onBack" is never set.
         */
        fun createIntent(
                context: Context?,
                title: String = "",
                message: String = "",
                image: String = "",
                link: String = "",
                coupon: String = ""
        ): Intent {
            val intent = Intent(context, NotificationActivity::class.java)
            intent.putExtra("alert", message)
            intent.putExtra("title", title)
            intent.putExtra("image", image)
            intent.putExtra("link", link)
            intent.putExtra("coupon", coupon)
            return intent
        }
    }

}
