/*
 * Checks the in-ride chat end to end. acceptedRide seeds a ride, driverWrites stores a "Mensagem"
 * row pointing at it from the driver side, and the ride screen opened by openRide starts
 * ChatActivity through its message button. The chat must list the driver's text and clear its
 * input after sending while the passenger's row is stored on the server. It must also show a
 * driver message written after it opened.
 */
package com.galnodor.ui.chat

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import com.galnodor.MobAppsApplication
import com.galnodor.client.Ride
import com.galnodor.masterQuery
import com.galnodor.resetParse
import com.galnodor.ui.ride.rideinprogress.TrafficCorrida
import com.galnodor.ui.ride.rideinprogress.acceptedRide
import com.galnodor.ui.ride.rideinprogress.openRide
import com.galnodor.visibleTexts
import com.galnodor.waitFor
import com.mobapps.client.like.R
import com.parse.ParseObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ChatActivityTest {

    private val app = RuntimeEnvironment.getApplication() as MobAppsApplication

    @After
    fun tearDown() = resetParse()

    /** A message of the ride as the driver's app stores it. */
    private fun driverWrites(ride: Ride, text: String) =
        ParseObject("Mensagem").apply { put("corrida", ride); put("texto", text); put("remetente", "motorista") }.save()

    @Test
    fun chatShowsTheDriversMessagesAndSendsThePassengers() {
        app.sessionManager.clearSettings()
        val ride = acceptedRide(app)
        driverWrites(ride, "Estou chegando")
        // The ride screen receives the ride by its objectId under "idCorrida".
        val trip = openRide(app, Intent(app, TrafficCorrida::class.java).putExtra("idCorrida", ride.objectId))

        trip.findViewById<View>(R.id.btEnviarMsg).performClick()
        // ChatActivity is built from the intent the ride screen actually started, with whatever
        // extras it carries.
        val chat = Robolectric.buildActivity(ChatActivity::class.java, shadowOf(trip).nextStartedActivity).setup().get()
        // The title is the driver name from the seeded ride.
        assertEquals("Carlos", chat.title)
        assertTrue(waitFor { "Estou chegando" in visibleTexts(chat) })

        val input = chat.findViewById<EditText>(R.id.chatInput).apply { setText("Já vou descer") }
        chat.findViewById<View>(R.id.chatSend).performClick()
        // A send counts as done once the input is empty and the text is listed.
        assertTrue(waitFor { input.text.isEmpty() && "Já vou descer" in visibleTexts(chat) })
        // Parse query syntax matches a pointer by __type, className and objectId, so this finds
        // the passenger messages of this ride in the Corrida class.
        val sent = masterQuery("Mensagem", "{\"remetente\":\"passageiro\",\"corrida\":{\"__type\":\"Pointer\",\"className\":\"Corrida\",\"objectId\":\"${ride.objectId}\"}}")
        assertEquals("Já vou descer", sent.getJSONArray("results").getJSONObject(0).getString("texto"))

        driverWrites(ride, "Cheguei")
        // Advances the main looper's clock by five seconds, so work scheduled within that span
        // runs before polling for the new message.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertTrue(waitFor { "Cheguei" in visibleTexts(chat) })
    }
}
