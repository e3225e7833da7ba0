/*
 * Opens the coupons screen from the wallet or directly, with a signed-in client whose city decides
 * which coupons exist. loaded waits for the loading view to hide, listed lays the RecyclerView out
 * so its rows get view holders, and codes reads each row's coupon code. Typing a code goes through
 * the validate button and returns the AlertDialog it raises. Each test checks that dialog's text
 * against the session's selected coupon and coupon list.
 */
package com.galnodor.ui.coupons

import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import android.widget.ViewFlipper
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.galnodor.MobAppsApplication
import com.galnodor.resetParse
import com.galnodor.ui.wallet.WalletActivity
import com.galnodor.ui.wallet.forgetCaches
import com.galnodor.ui.wallet.signedInClient
import com.galnodor.ui.wallet.waitFor
import com.mobapps.client.like.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class CouponsActivityTest {

    private val app = RuntimeEnvironment.getApplication() as MobAppsApplication

    @After
    fun tearDown() {
        // Caches are forgotten before the server is reset.
        forgetCaches()
        resetParse()
    }

    /** The coupons screen as the wallet's coupon button opens it, once its list has loaded. */
    private fun couponsFromWallet(): CouponsActivity {
        val wallet = Robolectric.buildActivity(WalletActivity::class.java).setup().get()
        wallet.findViewById<View>(R.id.cardview_coupon)!!.performClick()
        // The screen is built from the very intent the wallet started.
        return loaded(shadowOf(wallet).nextStartedActivity)
    }

    private fun loaded(intent: Intent): CouponsActivity {
        val screen = Robolectric.buildActivity(CouponsActivity::class.java, intent).setup().get()
        waitFor { screen.findViewById<View>(R.id.loadingScreen)!!.visibility == View.GONE }
        return screen
    }

    /**
     * measure and layout give the list a 1000 by 2000 area. Without a layout pass, RecyclerView
     * binds no view holders and findViewHolderForAdapterPosition returns null.
     */
    private fun listed(screen: CouponsActivity): RecyclerView = screen.findViewById<RecyclerView>(R.id.driverList)!!
        .also { it.measure(0, 0); it.layout(0, 0, 1000, 2000) }

    private fun codes(screen: CouponsActivity) = listed(screen).let { list ->
        (0 until list.adapter!!.itemCount).map {
            // Every row must fit in that area, since a row without a holder fails here.
            list.findViewHolderForAdapterPosition(it)!!.itemView.findViewById<TextView>(R.id.couponCode)!!.text.toString()
        }
    }

    private fun typeCode(screen: CouponsActivity, code: String): AlertDialog {
        screen.findViewById<EditText>(R.id.couponCodeInput)!!.setText(code)
        screen.findViewById<View>(R.id.couponValidateButton)!!.performClick()
        waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        // Cast to the androidx AlertDialog, so any other dialog type fails with
        // ClassCastException.
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    private fun message(dialog: AlertDialog) = dialog.findViewById<TextView>(android.R.id.message)!!.text.toString()

    @Test
    fun theCityCouponsAreListedAndOneIsChosenOrTyped() {
        signedInClient(app, "bhCidade01")
        val screen = couponsFromWallet()
        assertEquals(listOf("BEMVINDO10"), codes(screen))
        // Tapping the row selects the coupon by its objectId.
        listed(screen).findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        assertEquals("cpBemVindo", app.sessionManager.couponSelected)

        // The selection is cleared so the typed code has to set it again.
        app.sessionManager.setCouponSelected(null)
        assertEquals(app.getString(R.string.payment_valid_code), message(typeCode(screen, "BEMVINDO10")))
        assertEquals("cpBemVindo", app.sessionManager.couponSelected)
        assertEquals("BEMVINDO10", app.sessionManager.couponsArray.getString(0))
        // Validating a code that is already listed leaves the list with a single entry.
        assertEquals(listOf("BEMVINDO10"), codes(screen))
    }

    @Test
    fun anExpiredOrOtherCityCodeShowsTheInvalidCodeDialog() {
        signedInClient(app, "bhCidade01")
        val screen = couponsFromWallet()
        // ShadowDialog.reset inside the loop clears the dialog left from the previous code, so
        // that dialog cannot satisfy the next wait.
        listOf("VENCIDO", "CONTAGEM5").forEach { code ->
            ShadowDialog.reset()
            assertEquals(app.getString(R.string.activity_coupons_invalid_description), message(typeCode(screen, code)))
        }
        // Neither refused code selects a coupon.
        assertEquals(null, app.sessionManager.couponSelected)
    }

    @Test
    fun aCityWithoutCouponsShowsTheEmptyPage() {
        signedInClient(app, "opCidade03")
        // Opened with coordinates directly, not through the wallet.
        val screen = loaded(Intent(app, CouponsActivity::class.java).putExtra("lat", -20.38).putExtra("lng", -43.5))
        val flipper = screen.findViewById<ViewFlipper>(R.id.viewFlipper)!!
        // The flipper shows the empty page instead of the list.
        assertEquals(R.id.noDriversAlert, flipper.currentView.id)
        assertTrue(screen.findViewById<TextView>(R.id.noDriversAlert)!!.text.isNotEmpty())
    }
}
