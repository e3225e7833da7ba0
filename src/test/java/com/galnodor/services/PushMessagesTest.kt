/*
 * Sends FCM data messages to a freshly created MessagingService and checks what they cause. The
 * checks cover notifications posted to the shadowed NotificationManager, the intents those
 * notifications open, session flags, and an open ride screen leaving for rating. Before each test
 * the session settings are cleared and the app is marked as not in the foreground. Rides are saved
 * on the live server by currentRide, which signs up a new user who becomes Parse's current user.
 */
package com.galnodor.services

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import com.galnodor.MobAppsApplication
import com.galnodor.client.Client
import com.galnodor.client.Driver
import com.galnodor.client.Ride
import com.galnodor.config.RideStatus
import com.galnodor.core.Chat
import com.galnodor.resetParse
import com.galnodor.ui.chat.ChatActivity
import com.galnodor.ui.ride.rating.RatingActivity
import com.galnodor.ui.ride.rideinprogress.TrafficCorrida
import com.galnodor.ui.riderequest.ConfirmarActivity
import com.galnodor.waitFor
import com.google.firebase.messaging.RemoteMessage
import com.mobapps.client.like.R
import com.parse.ParseObject
import com.parse.ParseUser
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** FCM messages as the ride company's server sends them, delivered to the app's messaging service. */
fun deliver(vararg data: Pair<String, String>) =
    Robolectric.buildService(MessagingService::class.java).create().get()
        .onMessageReceived(RemoteMessage(Bundle().apply { data.forEach { putString(it.first, it.second) } }))

@RunWith(RobolectricTestRunner::class)
class PushMessagesTest {

    private val app = RuntimeEnvironment.getApplication() as MobAppsApplication
    // A getter, so each read shadows the NotificationManager the application returns at that
    // moment.
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    @Before
    fun noRide() {
        // Each test starts with cleared session settings and the app flagged as not in the
        // foreground, so no ride or searching state carries over.
        app.sessionManager.clearSettings()
        MobAppsApplication.isForeground = false
    }

    @After
    fun tearDown() = resetParse()

    /** A ride the seeded driver accepted, stored as the current ride as the request screen leaves it. */
    private fun currentRide(driver: ParseObject = ParseObject.createWithoutData("Taxista", "txMotor001")): Ride {
        ParseUser().apply { username = "pm" + System.nanoTime(); setPassword("segredo1") }.signUp()
        val client = Client().apply { setUser(ParseUser.getCurrentUser()); setName("Ana Teste") }.also { it.save() }
        val ride = Ride().apply {
            put("cliente", client)
            put("taxista", driver)
            put("servico", ParseObject.createWithoutData("Servico", "svcCarro01"))
            status = ParseObject.createWithoutData("StatusCorrida", RideStatus.ACCEPTED)
        }
        ride.save()
        // Pushes are matched against this stored id: one naming another ride posts nothing, as the
        // accepted test shows.
        app.sessionManager.setStoredRideId(ride.objectId)
        return ride
    }

    private fun text(n: Notification, key: String) = n.extras.getCharSequence(key).toString()
    // The Intent wrapped in the notification's PendingIntent, that is, the screen a tap would
    // open.
    private fun opened(n: Notification) = shadowOf(n.contentIntent).savedIntent

    @Test
    fun statusPushReachesTheOpenRideScreenWhoseForegroundServiceEndsWithTheRide() {
        val ride = currentRide()
        val controller = Robolectric.buildActivity(TrafficCorrida::class.java,
            Intent(app, TrafficCorrida::class.java).putExtra("idCorrida", ride.objectId)).setup()
        val screen = controller.get()
        // Waits until the screen has loaded the ride and shows the driver's name.
        assertTrue(waitFor { screen.findViewById<TextView>(R.id.nomeTaxista).text.isNotEmpty() })
        // The screen started the foreground service. The service is created from the very intent
        // recorded on the application, and its foreground notification must point back to the ride
        // screen.
        val service = Robolectric.buildService(ForegroundService::class.java, shadowOf(app).nextStartedService).create().get()
        val ongoing = shadowOf(service).lastForegroundNotification
        assertEquals("Corrida em andamento", text(ongoing, Notification.EXTRA_TITLE))
        assertEquals(TrafficCorrida::class.java.name, opened(ongoing).component?.className)

        // A FINISHED push to the open screen must make it finish, start rating and stop the
        // foreground service it started.
        deliver("rideId" to ride.objectId, "status" to RideStatus.FINISHED)
        assertTrue(waitFor { screen.isFinishing })
        assertEquals(RatingActivity::class.java.name, shadowOf(screen).nextStartedActivity.component?.className)
        assertEquals(ForegroundService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
        // Ends the activity's lifecycle.
        controller.pause().stop().destroy()
    }

    @Test
    fun acceptedPushInTheBackgroundNotifiesWithTheDriverAndOpensTheRequest() {
        val ride = currentRide()
        app.sessionManager.setSearching(true)
        // This id differs from the stored ride's, so no notification 342 appears even while
        // searching.
        deliver("rideId" to "rideDeAntes", "status" to RideStatus.ACCEPTED)
        assertNull(notifications.getNotification(342))

        // Only this push, whose id matches the stored ride, posts notification 342 and switches
        // the session from searching to ride in progress.
        deliver("rideId" to ride.objectId, "status" to RideStatus.ACCEPTED)
        assertTrue(waitFor { notifications.getNotification(342) != null })
        val accepted = notifications.getNotification(342)
        assertEquals("Corrida aceita", text(accepted, Notification.EXTRA_TITLE))
        assertEquals("O motorista Carlos Alberto (placa QWE1A23) aceitou sua corrida.", text(accepted, Notification.EXTRA_TEXT))
        assertEquals(ConfirmarActivity::class.java.name, opened(accepted).component?.className)
        assertEquals("racingAccepted", opened(accepted).action)
        assertTrue(app.sessionManager.isRideInProgress)
        assertFalse(app.sessionManager.isSearching)

        // The driver-on-site push uses id 244 and a longer form of the driver's name than the
        // accepted text.
        deliver("rideId" to ride.objectId, "status" to RideStatus.DRIVER_ON_SITE)
        assertTrue(waitFor { notifications.getNotification(244) != null })
        assertEquals("O motorista Carlos Alberto Souza (placa QWE1A23) está esperando por você.",
            text(notifications.getNotification(244), Notification.EXTRA_TEXT))

        // A later ride names its own driver; a ride that cannot be loaded names none.
        val other = Driver().apply { firstName = "Beatriz"; put("placa", "XYZ9K87") }.also { it.save() }
        // Each pass resets the stored ride, the ride status and the searching flag, so the next
        // ACCEPTED push is handled as a new acceptance. The second id has no row, so its text
        // names no driver.
        for ((rideId, message) in listOf(currentRide(other).objectId to "O motorista Beatriz (placa XYZ9K87) aceitou sua corrida.",
                "rideApagada" to "Um motorista aceitou sua corrida.")) {
            app.sessionManager.setStoredRideId(rideId)
            app.sessionManager.rideStatus = RideStatus.SEARCHING
            app.sessionManager.setSearching(true)
            deliver("rideId" to rideId, "status" to RideStatus.ACCEPTED)
            // The wait's result is ignored; the assert after it reports the actual text on
            // timeout.
            waitFor { text(notifications.getNotification(342), Notification.EXTRA_TEXT) == message }
            assertEquals(message, text(notifications.getNotification(342), Notification.EXTRA_TEXT))
        }
    }

    @Test
    fun driverCancelInTheBackgroundNotifiesAndOpensTheRideScreen() {
        val ride = currentRide()
        deliver("rideId" to ride.objectId, "status" to RideStatus.CANCELED_BY_DRIVER)
        assertTrue(waitFor { notifications.getNotification(342) != null })
        val canceled = notifications.getNotification(342)
        assertEquals("Corrida cancelada", text(canceled, Notification.EXTRA_TITLE))
        assertEquals(TrafficCorrida::class.java.name, opened(canceled).component?.className)
    }

    @Test
    fun chatPushNotifiesAndOpensTheChatWithTheDriver() {
        // The chat push needs a driver set on Chat first. The seeded driver is fetched by id, and
        // !! fails the test if it is missing.
        Chat.setDriver(runBlocking { Driver.getById("txMotor001") }!!)
        deliver("chat" to "Estou na portaria")
        // Read with no wait, so the chat notification must be posted before deliver returns.
        val chat = notifications.getNotification(320)
        assertEquals("Estou na portaria", text(chat, Notification.EXTRA_TEXT))
        assertEquals(ChatActivity::class.java.name, opened(chat).component?.className)
    }

    @Test
    fun appUpdatePushStoresANumericVersionOnly() {
        // A non-numeric version is dropped, which leaves updateVersion null after the cleared
        // settings; a numeric one is stored together with its intensity.
        deliver("version" to "abc", "intensity" to "force")
        assertNull(app.sessionManager.updateVersion)
        deliver("version" to "312", "intensity" to "force")
        assertEquals("312", app.sessionManager.updateVersion)
        assertEquals("force", app.sessionManager.updateType)
    }
}
