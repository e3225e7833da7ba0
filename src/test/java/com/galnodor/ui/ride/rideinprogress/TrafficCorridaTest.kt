/*
 * Tests the in-progress ride screen against ride data on the server. The tests cover its labels,
 * its reaction to local status broadcasts, a failed load, cancellation by either side, and the
 * call and panic buttons. acceptedRide() writes a fresh user, client and ride in the on-the-way
 * status and stores the ride id in the session. openRide() starts the screen from an intent,
 * creates the foreground service the screen started, hands it the map, and waits for the driver's
 * name. Both helpers are top-level, so the ride request tests use them too. Settings are cleared
 * before and after each test, and resetParse runs last.
 */
package com.galnodor.ui.ride.rideinprogress

import android.Manifest
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.galnodor.MobAppsApplication
import com.galnodor.client.Client
import com.galnodor.client.PaymentMethod
import com.galnodor.client.Ride
import com.galnodor.config.RideStatus
import com.galnodor.masterQuery
import com.galnodor.resetParse
import com.galnodor.restartParseUnreachable
import com.galnodor.services.ForegroundService
import com.galnodor.ui.main.MainActivity
import com.galnodor.ui.ride.rating.RatingActivity
import com.galnodor.ui.ridecancel.CancelRideActivity
import com.galnodor.util.ParseKeys
import com.galnodor.visibleTexts
import com.galnodor.waitFor
import com.google.android.gms.internal.maps.zze
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate
import com.google.android.gms.maps.internal.IGoogleMapDelegate
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.mobapps.client.like.R
import com.parse.ParseGeoPoint
import com.parse.ParseObject
import com.parse.ParseUser
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import com.galnodor.ui.riderequest.standInMap
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.lang.reflect.InvocationHandler
import java.lang.reflect.Proxy

/** A signed-in passenger's ride that the seeded driver accepted (as the driver side stores it). */
fun acceptedRide(app: MobAppsApplication): Ride {
    // A nanoTime suffix keeps each username unique across calls, so signUp never meets an existing
    // user. Signing up also makes that user the current one read on the next line.
    ParseUser().apply { username = "tc" + System.nanoTime(); setPassword("segredo1") }.signUp()
    val client = Client().apply { setUser(ParseUser.getCurrentUser()); setName("Ana Teste") }.also { it.save() }
    val ride = Ride().apply {
        put("cliente", client)
        // Pointers by object id to a driver, a service and a payment method that must already
        // exist on the server. The screen reads their fields through these pointers.
        put("taxista", ParseObject.createWithoutData("Taxista", "txMotor001"))
        put("servico", ParseObject.createWithoutData("Servico", "svcCarro01"))
        methodPayment = ParseObject.createWithoutData("MetodosPagamento", PaymentMethod.MONEY)
        origin = "Praça Sete"
        originGeoPoint = ParseGeoPoint(-19.9191, -43.9386)
        // The starting status. Tests move it on by broadcast or by saving another status.
        status = ParseObject.createWithoutData("StatusCorrida", RideStatus.ON_THE_WAY)
    }
    ride.save()
    // Screens opened with the resume extra and no ride id find the ride through this stored id.
    app.sessionManager.setStoredRideId(ride.objectId)
    return ride
}

/** The ride screen as its starter opens it, with the map and the foreground service the host gives it. */
fun openRide(app: MobAppsApplication, intent: Intent): TrafficCorrida {
    // setup runs create, start and resume. The screen starts the foreground service, which
    // Robolectric only records.
    val screen = Robolectric.buildActivity(TrafficCorrida::class.java, intent).setup().get()
    // Takes the recorded start intent and creates the service with it, so the service runs as it
    // would on a device.
    Robolectric.buildService(ForegroundService::class.java, shadowOf(app).nextStartedService).create()
    // onMapReady is called by hand with the map from standInMap, because no map view delivers one
    // here.
    screen.onMapReady(standInMap())
    // Returns only after the driver's name is shown, so the driver's data has loaded before
    // callers read labels.
    assertTrue(waitFor { screen.findViewById<TextView>(R.id.nomeTaxista).text == "Carlos" })
    return screen
}

@RunWith(RobolectricTestRunner::class)
class TrafficCorridaTest {

    private val app = RuntimeEnvironment.getApplication() as MobAppsApplication

    /**
     * Cleared before each test, so a ride id left by another class cannot be resumed.
     */
    @Before
    fun noStoredRide() = app.sessionManager.clearSettings()

    @After
    fun tearDown() {
        app.sessionManager.clearSettings() // the store outlives the test: leave no ride for the next class
        resetParse()
    }

    /**
     * text reads a label, broadcast sends a local broadcast, and dialog casts the latest alert
     * dialog, which fails the test if no dialog exists.
     */
    private fun text(screen: TrafficCorrida, id: Int) = screen.findViewById<TextView>(id).text.toString()
    private fun broadcast(action: String) = LocalBroadcastManager.getInstance(app).sendBroadcast(Intent(action))
    private fun dialog() = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
    /**
     * Idling the main looper lets the work posted by the click, such as a dismissal or a started
     * activity, run before the next check.
     */
    private fun answer(button: Int) {
        dialog().getButton(button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun acceptedRideShowsDriverAndFollowsTheStatusPushes() {
        val ride = acceptedRide(app)
        // With confirmation codes on, the code stored here is shown as the PIN.
        app.sessionManager.setUseOfConfirmationCode(true)
        app.sessionManager.setRideConfirmationCode("4821")
        val screen = openRide(app, Intent(app, TrafficCorrida::class.java)
            .putExtra("idCorrida", ride.objectId).putExtra("finishRace", false))

        // Driver and vehicle fields come from the driver record on the server. The vehicle label
        // is the plate in brackets, then model and color, and the rating is printed with two
        // decimals.
        assertEquals("[QWE1A23] Fiat Argo - Prata", text(screen, R.id.modeloMoto))
        assertEquals("4.80", text(screen, R.id.avaliacaoTaxista))
        assertEquals("Alvará: BH-10234", text(screen, R.id.numeroPermissao))
        assertEquals("Pagamento: Dinheiro", text(screen, R.id.methodPayment))
        assertEquals("4821", text(screen, R.id.pinCode))
        assertEquals("Motorista a caminho", text(screen, R.id.status_race))
        // Opening the ride also records it as the last ride in the session.
        assertEquals(ride.objectId, app.sessionManager.lastRideId)

        broadcast(ParseKeys.ACTION_DRIVER_ON_SITE)
        // The dialog, the status label and the session's ride status all follow the broadcast.
        // Neutral then dismisses the dialog.
        waitFor { dialog().isShowing }
        assertEquals("Motorista no local", text(screen, R.id.status_race))
        assertEquals(RideStatus.DRIVER_ON_SITE, app.sessionManager.rideStatus)
        answer(DialogInterface.BUTTON_NEUTRAL)

        broadcast(ParseKeys.ACTION_PASSENGER_EMBARKED)
        // Once the passenger is aboard, the status block and the message button are hidden.
        waitFor { screen.findViewById<View>(R.id.status_layout).visibility == View.GONE }
        assertEquals(View.GONE, screen.findViewById<View>(R.id.btEnviarMsg).visibility)

        broadcast(ParseKeys.ACTION_RIDE_FINISHED)
        waitFor { screen.isFinishing }
        // Finishing hands the ride id to the rating screen under the same extra the ride screen
        // itself takes.
        val rating = shadowOf(screen).nextStartedActivity
        assertEquals(RatingActivity::class.java.name, rating.component?.className)
        assertEquals(ride.objectId, rating.getStringExtra("idCorrida"))
    }

    @Test
    fun restoredRideWithTheFinishFlagOpensTheRating() {
        val ride = acceptedRide(app)
        Robolectric.buildService(ForegroundService::class.java).create() // the ride's service already runs
        // No ride id is in the extras, so the resume flag makes the screen use the id that
        // acceptedRide stored. finishRace true sends it straight to the rating.
        val screen = Robolectric.buildActivity(TrafficCorrida::class.java, Intent(app, TrafficCorrida::class.java)
            .putExtra(ParseKeys.EXTRA_RESUME_RIDE, true).putExtra("finishRace", true)).setup().get()
        val rating = shadowOf(screen).nextStartedActivity
        assertEquals(RatingActivity::class.java.name, rating.component?.className)
        assertEquals(ride.objectId, rating.getStringExtra("idCorrida"))
    }

    @Test
    fun rideThatCannotBeLoadedLeavesNoLoadingDialogOver() {
        val ride = acceptedRide(app)
        // After this call the ride cannot be loaded. The screen must show the connection toast and
        // dismiss the loading dialog it opened, as the last assertion checks.
        restartParseUnreachable(app)
        Robolectric.buildActivity(TrafficCorrida::class.java, Intent(app, TrafficCorrida::class.java)
            .putExtra("idCorrida", ride.objectId)).setup()
        assertTrue(waitFor { ShadowToast.getTextOfLatestToast() == app.getString(R.string.traffic_race_connection_problem) })
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun resumedRideCanceledByDriverLeadsToTheMainScreen() {
        acceptedRide(app)
        // Resumed through the stored id. A driver-cancel broadcast shows a dialog whose neutral
        // button starts the main screen and finishes this one.
        val screen = openRide(app, Intent(app, TrafficCorrida::class.java).putExtra(ParseKeys.EXTRA_RESUME_RIDE, true))

        broadcast(ParseKeys.ACTION_RIDE_CANCELED_BY_DRIVER)
        waitFor { dialog().isShowing }
        assertEquals("O motorista cancelou a corrida.", shadowOf(dialog()).message)
        answer(DialogInterface.BUTTON_NEUTRAL)
        assertEquals(MainActivity::class.java.name, shadowOf(screen).nextStartedActivity.component?.className)
        assertTrue(screen.isFinishing)
    }

    @Test
    fun passengerCancelShowsTheFeeAndCancelsTheRideOnTheServer() {
        // Loaded before the screen opens, so the cancel flow runs with the remote config already
        // in place.
        app.appConfigCloud.loadRemoteConfig()
        val ride = acceptedRide(app)
        val screen = openRide(app, Intent(app, TrafficCorrida::class.java).putExtra("idCorrida", ride.objectId))

        screen.findViewById<View>(R.id.cancelar_button).performClick()
        // The first positive answer leads to the fee notice, and the second positive answer
        // confirms the cancel.
        answer(DialogInterface.BUTTON_POSITIVE)
        assertEquals("Será cobrada uma taxa de R$5.00 se o motorista estiver a caminho há mais de 5 minutos.",
            shadowOf(dialog()).message)
        answer(DialogInterface.BUTTON_POSITIVE)

        val next = shadowOf(screen).nextStartedActivity
        // The cancel screen gets the ride id under rideId, not idCorrida.
        assertEquals(ride.objectId, next.getStringExtra("rideId"))
        val cancel = Robolectric.buildActivity(CancelRideActivity::class.java, next).setup().get()
        assertTrue(waitFor { "Sua corrida foi cancelada." in visibleTexts(cancel) })
        // Reads the ride row straight from the server, filtered by its objectId; results[0] is the
        // ride, so the check sees the stored status rather than a local copy.
        val row = masterQuery("Corrida", "{\"objectId\":\"${ride.objectId}\"}").getJSONArray("results").getJSONObject(0)
        assertEquals(RideStatus.CANCELED_BY_CLIENT, row.getJSONObject("status").getString("objectId"))
        cancel.findViewById<View>(R.id.cancelRideButton).performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(cancel).nextStartedActivity.component?.className)
    }

    @Test
    fun startedRideCannotBeCanceled() {
        val ride = acceptedRide(app)
        // Saved as started before the screen opens, so the screen loads that status.
        ride.status = ParseObject.createWithoutData("StatusCorrida", RideStatus.STARTED)
        ride.save()
        val screen = openRide(app, Intent(app, TrafficCorrida::class.java).putExtra("idCorrida", ride.objectId))

        screen.findViewById<View>(R.id.cancelar_button).performClick()
        answer(DialogInterface.BUTTON_POSITIVE)
        answer(DialogInterface.BUTTON_POSITIVE)
        // The snackbar's text sits two levels below the snackbar's own layout, whose background is
        // the black ColorDrawable checked next.
        val notice = screen.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)
        assertEquals("A corrida já começou e não pode ser cancelada.", notice.text.toString())
        assertEquals(Color.BLACK, ((notice.parent.parent as View).background as ColorDrawable).color)
        // No activity is started and the server status stays started, so the cancel stops at the
        // notice.
        assertEquals(null, shadowOf(screen).nextStartedActivity)
        val row = masterQuery("Corrida", "{\"objectId\":\"${ride.objectId}\"}").getJSONArray("results").getJSONObject(0)
        assertEquals(RideStatus.STARTED, row.getJSONObject("status").getString("objectId"))
    }

    @Test
    fun callAsksForThePermissionThenCallsTheDriverAndPanicCalls190() {
        val ride = acceptedRide(app)
        val screen = openRide(app, Intent(app, TrafficCorrida::class.java).putExtra("idCorrida", ride.objectId))

        screen.findViewById<View>(R.id.btCall).performClick()
        // The first tap only asks for CALL_PHONE. The call starts once the result comes back
        // granted, with the same request code and permissions the screen asked with.
        val asked = shadowOf(screen).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CALL_PHONE), asked.requestedPermissions.toList())
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE)
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        val call = shadowOf(screen).nextStartedActivity
        assertEquals(Intent.ACTION_CALL, call.action)
        // The dialled number is the driver's phone from the server record.
        assertEquals("tel:+5531988887777", call.dataString)

        // Panic asks before dialling. Confirming starts a tel URI for 190.
        screen.findViewById<View>(R.id.btPanic).performClick()
        assertEquals("Deseja ligar para a polícia (190)?", shadowOf(dialog()).message)
        answer(DialogInterface.BUTTON_POSITIVE)
        assertEquals("tel:190", shadowOf(screen).nextStartedActivity.dataString)
    }
}
