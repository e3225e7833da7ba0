/*
 * Checks which screen SplashActivity opens. With no user it opens MainActivity; with a signed-in
 * client the choice depends on the status of that client's ride. If the server is down it shows an
 * error dialog whose retry carries on, and if the session was revoked it shows a dialog that leads
 * to LoginActivity. Before each test the sessionManager settings are cleared so no stored ride
 * carries over, and Parse is reset after each.
 */
package com.galnodor.ui.splash

import android.content.DialogInterface
import com.galnodor.MobAppsApplication
import com.galnodor.client.Client
import com.galnodor.client.Ride
import com.galnodor.client.Wallet
import com.galnodor.config.RideStatus
import com.galnodor.resetParse
import com.galnodor.ui.account.LoginActivity
import com.galnodor.ui.main.MainActivity
import com.galnodor.ui.ride.rideinprogress.TrafficCorrida
import com.galnodor.ui.riderequest.ConfirmarActivity
import com.galnodor.waitFor
import com.mobapps.client.like.BuildConfig
import com.mobapps.client.like.R
import com.parse.ParseObject
import com.parse.ParseUser
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.net.HttpURLConnection
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class SplashTest {

    private val app = RuntimeEnvironment.getApplication() as MobAppsApplication

    @Before
    fun noStoredRide() = app.sessionManager.clearSettings()

    @After
    fun tearDown() = resetParse()

    /** Starts the app as the launcher does and answers the screen it opens. */
    private fun start(): String? {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        var next: String? = null
        // Keeps the class name of the first activity the splash starts. If none starts before
        // waitFor gives up, start returns null, which fails the caller's equality check.
        waitFor(30) { next = shadowOf(splash).nextStartedActivity?.component?.className; next != null }
        return next
    }

    private fun signUpClient(): Client {
        ParseUser().apply { username = "sp" + System.nanoTime(); setPassword("segredo1") }.signUp()
        // The client is saved before it is returned, so it has an objectId that a wallet or ride
        // can point to.
        return Client().apply { setUser(ParseUser.getCurrentUser()); setName("Bia Teste") }.also { it.save() }
    }

    @Test
    fun withoutUserTheMainScreenOpens() {
        ParseUser.logOut()
        assertEquals(MainActivity::class.java.name, start())
    }

    @Test
    fun signedInClientIsLoadedAndRoutedByItsLastRide() {
        val client = signUpClient()
        // The wallet's saldo of 12.5 must reach sessionManager as the string "12.5" once the
        // splash loads the client.
        val wallet = ParseObject.create(Wallet::class.java).apply { put("saldo", 12.5); put("cliente", client) }
        wallet.save()
        client.setWallet(wallet)
        client.save()
        assertEquals(MainActivity::class.java.name, start())
        assertEquals("12.5", app.sessionManager.paymentCreditsValue)
        assertEquals(client.objectId, app.sessionManager.passengerId)

        // A ride in the new-request status routes to ConfirmarActivity. The same ride, moved to
        // the status object whose id is RideStatus.ACCEPTED, routes to TrafficCorrida. Each
        // start() builds a new splash.
        val ride = Ride().apply { put("cliente", client); status = RideStatus.newRequest() }
        ride.save()
        assertEquals(ConfirmarActivity::class.java.name, start())

        ride.status = ParseObject.createWithoutData("StatusCorrida", RideStatus.ACCEPTED)
        ride.save()
        assertEquals(TrafficCorrida::class.java.name, start())
    }

    /** Stops or starts the stand-in server this build talks to (stubs/parse.pid, stubs/start). */
    private fun server(command: String) {
        // The port is taken from BuildConfig.SERVER_URL and passed to the shell command as PORT.
        // The process's waitFor blocks until bash exits.
        val port = URL(BuildConfig.SERVER_URL).port.toString()
        ProcessBuilder("bash", "-c", command).apply { environment()["PORT"] = port }.inheritIO().start().waitFor()
    }

    @Test
    fun unreachableServerOffersARetryThatGoesOnOnceItAnswers() {
        signUpClient()
        server("kill $(cat stubs/parse.pid)")
        // The finally block restarts the server even if the dialog never shows, so later tests can
        // still reach it. The retry is clicked only after the restart, so it must succeed and open
        // MainActivity.
        val splash = try {
            Robolectric.buildActivity(SplashActivity::class.java).setup().get().also {
                assertTrue(waitFor(90) { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true })
            }
        } finally {
            server("bash stubs/start > /dev/null")
        }
        assertEquals(splash.getString(R.string.activity_splash_io_exception_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertTrue(waitFor(30) { shadowOf(splash).nextStartedActivity?.component?.className == MainActivity::class.java.name })
    }

    @Test
    fun rejectedSessionAsksToSignInAgain() {
        // Posts to the logout endpoint with the user's session token, so the server revokes it
        // while the local Parse user still holds it. A 200 response confirms this before the
        // splash starts.
        val token = signUpClient().let { ParseUser.getCurrentUser().sessionToken }
        val session = URL(BuildConfig.SERVER_URL + "logout").openConnection() as HttpURLConnection
        session.requestMethod = "POST"
        session.setRequestProperty("X-Parse-Application-Id", BuildConfig.PARSE_APP_ID)
        session.setRequestProperty("X-Parse-Client-Key", BuildConfig.PARSE_CLIENT_KEY)
        session.setRequestProperty("X-Parse-Session-Token", token)
        assertEquals(200, session.responseCode)

        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        assertTrue(waitFor(30) { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true })
        // Confirming the dialog must open LoginActivity, log the user out locally and clear the
        // stored session token.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertTrue(waitFor { shadowOf(splash).nextStartedActivity?.component?.className == LoginActivity::class.java.name })
        assertNull(ParseUser.getCurrentUser())
        assertNull(app.sessionManager.sessionToken)
    }
}
