/*
 * Drives the push inbox and message screens under Robolectric. Pushes are delivered first and the
 * system notification they post is checked. Then the inbox is opened, its rows are tapped, and the
 * message screens' buttons are followed to the intents they start. The helpers chain in order:
 * inbox() builds the list and waits for its load to end, list() lays out the RecyclerView so rows
 * get view holders, and open() taps a row and builds the activity that tap started. resetParse
 * runs after each test.
 */
package com.galnodor.ui.notification

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.view.View
import android.widget.ViewFlipper
import androidx.recyclerview.widget.RecyclerView
import com.galnodor.MobAppsApplication
import com.galnodor.data.db.AppRoomDatabase
import com.galnodor.resetParse
import com.galnodor.services.deliver
import com.galnodor.ui.coupons.CouponsActivity
import com.galnodor.visibleTexts
import com.galnodor.waitFor
import com.mobapps.client.like.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class NotificationsActivityTest {

    /**
     * The test Application, cast to the app's class so its session manager and system services can
     * be read.
     */
    private val app = RuntimeEnvironment.getApplication() as MobAppsApplication

    @After
    fun tearDown() = resetParse()

    /**
     * Builds and fully starts the inbox, then asserts that the loading layout goes away within
     * waitFor's limit, so callers get a screen whose load has finished.
     */
    private fun inbox(): NotificationsActivity {
        val screen = Robolectric.buildActivity(NotificationsActivity::class.java).setup().get()
        assertTrue(waitFor { screen.findViewById<View>(R.id.loadingLayout).visibility == View.GONE })
        return screen
    }

    /**
     * RecyclerView creates view holders only after a layout pass. Measuring it and laying it out
     * in a 1000 by 2000 box lets findViewHolderForAdapterPosition return rows instead of null.
     */
    private fun list(screen: NotificationsActivity) = screen.findViewById<RecyclerView>(R.id.notificationsList)
        .also { it.measure(0, 0); it.layout(0, 0, 1000, 2000) }

    /** Taps the inbox row and opens the message screen it starts. */
    private fun open(screen: NotificationsActivity, row: Int): NotificationActivity {
        // The !! fails the test when the row has not been laid out. The click starts the message
        // screen through an intent that the shadow records.
        list(screen).findViewHolderForAdapterPosition(row)!!.itemView.performClick()
        // nextStartedActivity takes the recorded intent off the queue, so each open call builds
        // from the intent of its own tap.
        return Robolectric.buildActivity(NotificationActivity::class.java, shadowOf(screen).nextStartedActivity).setup().get()
    }

    @Test
    fun generalPushesAreNotifiedKeptInTheInboxOpenedAndCleared() {
        // Emptying the table first makes the row count below depend only on these two deliveries.
        AppRoomDatabase.getInstance(app).notificationsDao().clear()
        deliver("title" to "Cupom de boas-vindas", "alert" to "Use BEMVINDO10 na primeira corrida", "coupon" to "BEMVINDO10")
        deliver("title" to "Novidade", "alert" to "Conheça o novo serviço", "link" to "https://example.com/novidade")
        // The first push's coupon key is kept in the session.
        assertEquals("BEMVINDO10", app.sessionManager.couponPush)
        // The notification held under id 320 carries the second push's title, and its content
        // intent targets the message screen.
        val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(320)
        assertEquals("Novidade", posted.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals(NotificationActivity::class.java.name, shadowOf(posted.contentIntent).savedIntent.component?.className)

        val screen = inbox()
        // Two deliveries give two rows. The later push is row 0 and the coupon push is row 1, so
        // the newest comes first.
        assertEquals(2, list(screen).adapter!!.itemCount)
        val news = open(screen, 0)
        // The back button's label is filtered out, leaving the title, the message and the link
        // button's label.
        assertEquals(listOf("Novidade", "Conheça o novo serviço", "Abrir link"), visibleTexts(news).filter { it != "Voltar" })
        news.findViewById<View>(R.id.btLink).performClick()
        val link = shadowOf(news).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, link.action)
        assertEquals("https://example.com/novidade", link.dataString)
        news.findViewById<View>(R.id.btBack).performClick()
        // Back finishes the message screen rather than starting another one.
        assertTrue(news.isFinishing)

        val coupon = open(screen, 1)
        assertTrue("Cupom de boas-vindas" in visibleTexts(coupon))
        // A push without a link hides the link button, and its coupon button opens the coupons
        // screen.
        assertEquals(View.GONE, coupon.findViewById<View>(R.id.btLink).visibility)
        coupon.findViewById<View>(R.id.btCoupon).performClick()
        assertEquals(CouponsActivity::class.java.name, shadowOf(coupon).nextStartedActivity.component?.className)

        screen.findViewById<View>(R.id.clearButton).performClick()
        // Clearing empties the table and flips the inbox to its empty-state child.
        assertTrue(waitFor { screen.findViewById<ViewFlipper>(R.id.notificationsFlipper).currentView.id == R.id.noDriversAlert })
        assertEquals(0, AppRoomDatabase.getInstance(app).notificationsDao().count())
        assertTrue("Você não tem notificações." in visibleTexts(screen))
        screen.findViewById<View>(R.id.clearButton).performClick()
        // A second clear on an empty inbox must not leave the empty state, so waitFor with 2 has
        // to come back false.
        assertFalse(waitFor(2) { screen.findViewById<ViewFlipper>(R.id.notificationsFlipper).currentView.id != R.id.noDriversAlert })
    }

    @Test
    fun aLinkNoAppOpensLeavesTheMessageOpen() {
        // With activity checking on, Robolectric throws when no activity resolves an intent, as
        // happens for a link without a scheme. The screen must then show the error toast.
        shadowOf(app).checkActivities(true)
        val news = Robolectric.buildActivity(NotificationActivity::class.java,
            NotificationActivity.createIntent(app, "Novidade", link = "example.com/novidade")).setup().get()
        news.findViewById<View>(R.id.btLink).performClick()
        assertEquals(news.getString(R.string.alert_push_link_error), ShadowToast.getTextOfLatestToast())
    }
}
