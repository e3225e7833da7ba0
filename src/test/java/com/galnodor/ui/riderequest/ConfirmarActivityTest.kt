/*
 * Drives the ride request screen from a trip and a signed-in client. The tests cover pricing, the
 * request, the search timeout and cancel, a refused cancel, the CPF prompt, a pending debit and a
 * payment change from the wallet. Each test signs up a client and opens the screen with open(),
 * which records the controller, marks the window shown and hands over the map. Most tests then
 * call request() and wait on the session's searching flag. Driver-side changes are written to the
 * server with the master key, and the screen's static status poll is run by hand instead of
 * waiting for its schedule.
 */
package com.galnodor.ui.riderequest

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.galnodor.MobAppsApplication
import com.galnodor.client.Client
import com.galnodor.client.PaymentMethod
import com.galnodor.client.Ride
import com.galnodor.config.RideStatus
import com.galnodor.data.db.AppRoomDatabase
import com.galnodor.data.db.models.Card
import com.galnodor.masterUpdate
import com.galnodor.resetParse
import com.galnodor.ui.ride.rideinprogress.TrafficCorrida
import com.galnodor.ui.ride.rideinprogress.openRide
import com.galnodor.ui.splash.SplashActivity
import com.galnodor.ui.wallet.WalletActivity
import com.galnodor.util.ParseKeys
import com.google.android.gms.maps.model.LatLng
import com.mobapps.client.like.R
import com.parse.ParseObject
import com.parse.ParseQuery
import com.parse.ParseUser
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import java.util.TimerTask

/** The ride request screen, started as the main screen starts it, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class ConfirmarActivityTest {

    private val app = RuntimeEnvironment.getApplication() as MobAppsApplication

    /**
     * Stored cards, frequent destinations, the payment methods the wallet screen keeps in a static
     * and the screen's static status poll outlive the test.
     */
    private val opened = mutableListOf<ActivityController<ConfirmarActivity>>()

    @After
    fun tearDown() {
        // Every opened screen is paused, stopped and destroyed before its statics are cleared
        // below.
        opened.forEach { it.pause().stop().destroy() }
        // Each static is read with both casts. as? yields null for the other type, so only the
        // matching cancel runs. The field is then nulled, so the next test starts with no
        // schedule.
        for (name in listOf("statusTask", "scheduleTimer")) {
            val field = ConfirmarActivity::class.java.getDeclaredField(name).apply { isAccessible = true }
            (field.get(null) as? TimerTask)?.cancel()
            (field.get(null) as? java.util.Timer)?.cancel()
            field.set(null, null)
        }
        app.sessionManager.clearFrequentDestinations()
        AppRoomDatabase.getInstance(app).cardDao().deleteAll()
        // Reflection sets the static list of payment methods back to empty.
        PaymentMethod::class.java.getDeclaredField("paymentMethods").apply { isAccessible = true }.set(null, emptyList<Any>())
        resetParse()
    }

    /** The settings store outlives the test's Application (a static of SnappyStore). */
    @Before
    fun clearSettings() = app.sessionManager.clearSettings()

    /**
     * The one name serves as both the formatted address and the place name.
     */
    private fun place(lat: Double, lng: Double, name: String) =
        PlaceInfo().apply { latLng = LatLng(lat, lng); formattedAddress = name; placeName = name }

    private val praca = place(-19.932, -43.938, "Praça da Liberdade")
    private val pampulha = place(-19.8586, -43.978, "Pampulha")

    private fun client(fill: Client.() -> Unit = {}): Client {
        // A nanoTime suffix gives every client a new user, and signUp makes it the current user.
        val user = ParseUser().apply { username = "cr" + System.nanoTime(); setPassword("segredo1") }
        user.signUp()
        // fill runs before save, so extra fields such as a pending amount reach the server with
        // the client. The saved id becomes the session's passenger.
        return Client().apply { setUser(user); setName("Ana Teste"); fill(); save() }
            .also { app.sessionManager.setPassengerId(it.objectId) }
    }

    /**
     * Unlike the shared helper, this one fails the test by itself. It runs up to 100 rounds of
     * idling the main looper and sleeping 100 ms, about 10 s of real time for background server
     * calls.
     */
    private fun waitFor(condition: () -> Boolean) {
        for (i in 0 until 100) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(100)
        }
        fail("condition not reached")
    }

    /**
     * Collects every view with the id, children before the root. findViewById returns only the
     * first match, while repeated items share ids.
     */
    private fun views(root: View, id: Int): List<View> = if (root is ViewGroup)
        (0 until root.childCount).flatMap { views(root.getChildAt(it), id) } + listOfNotNull(root.takeIf { it.id == id })
    else listOfNotNull(root.takeIf { it.id == id })

    /**
     * Each match is cast to TextView, so the id must name text views.
     */
    private fun texts(activity: ConfirmarActivity, id: Int) =
        views(activity.window.decorView, id).map { (it as TextView).text.toString() }

    /** Opens the screen with the trip, hands it the map and waits for the services. */
    private fun open(origin: PlaceInfo, destination: PlaceInfo): ActivityController<ConfirmarActivity> {
        val intent = Intent(app, ConfirmarActivity::class.java)
            .putExtra(ParseKeys.EXTRA_ORIGIN, origin).putExtra(ParseKeys.EXTRA_DESTINATION, destination)
        // Recorded in opened, so tearDown destroys it even when the test fails.
        val controller = Robolectric.buildActivity(ConfirmarActivity::class.java, intent).setup().also { opened += it }
        // The window manager's word that the window is shown, which this host never sends (views
        // such as the search chronometer only run in a shown window).
        controller.get().window.decorView.viewRootImpl.dispatchAppVisibility(true)
        controller.get().onMapReady(standInMap())
        // A price appears only after the services load, so returning here means the screen is
        // ready for request().
        waitFor { texts(controller.get(), R.id.servicePrice).isNotEmpty() }
        return controller
    }

    /**
     * The !! fails the test when the id is not in the layout.
     */
    private fun click(activity: Activity, id: Int) = activity.findViewById<View>(id)!!.performClick()

    private fun dialog() = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog

    private fun press(button: Int) {
        dialog().getButton(button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Waits for a latest alert dialog with the given title. other is compared by identity, so a
     * caller can wait for a new dialog while an old one with the same title is still the latest.
     */
    private fun waitForDialog(title: Int, other: Any? = null) = waitFor {
        ShadowAlertDialog.getLatestAlertDialog()?.let { it !== other && shadowOf(it).title == app.getString(title) } == true
    }

    /**
     * Loads, from the server, the ride whose id the screen stored in the session.
     */
    private fun ride(): Ride = ParseQuery.getQuery(Ride::class.java).get(app.sessionManager.storedRideId)

    /** Chooses the first service, goes on to the address step and requests the ride. */
    private fun request(activity: ConfirmarActivity) {
        (views(activity.window.decorView, R.id.serviceName).first().parent as View).performClick()
        // The row tapped above is the parent of the first service's name label. This first
        // continue moves to the address step.
        click(activity, R.id.btnContinue)
        // Requests are refused in the first 20 s of the device clock (and 20 s after the last one).
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21))
        // The second continue sends the request.
        click(activity, R.id.btnContinue)
    }

    /** The driver's app accepts the ride: its status and driver set with the master key. */
    private fun driverAccepts(rideId: String) = masterUpdate("Corrida", rideId,
        """{"status":{"__type":"Pointer","className":"StatusCorrida","objectId":"${RideStatus.ACCEPTED}"},""" +
            """"taxista":{"__type":"Pointer","className":"Taxista","objectId":"txMotor001"}}""")

    @Test
    fun twoRoutesGetDifferentPricesForTheServices() {
        client()
        // An origin sent without its address gets the address of its point.
        val near = open(PlaceInfo().apply { latLng = praca.latLng }, place(-19.9226, -43.943, "Centro")).get()
        // The origin's address is looked up in the background, so it is waited for rather than
        // read at once.
        waitFor { texts(near, R.id.txtAddress) == listOf("Praça da Liberdade") }
        val far = open(praca, pampulha).get()
        assertEquals(listOf("Carro"), texts(far, R.id.serviceName))
        // The longer trip gives the same single service a different price.
        assertNotEquals(texts(near, R.id.servicePrice), texts(far, R.id.servicePrice))
    }

    @Test
    fun requestSavesASearchingRideThatOpensTheRideScreenOnceAccepted() {
        val client = client()
        val activity = open(praca, pampulha).get()
        request(activity)
        waitFor { app.sessionManager.isSearching }
        val ride = ride()
        // The saved ride points at the session's client and the chosen service, and names both
        // places.
        assertEquals(client.objectId, ride.getParseObject(ParseKeys.CLIENT_FIELD)!!.objectId)
        assertEquals("svcCarro01", ride.getParseObject(ParseKeys.SERVICE_FIELD)!!.objectId)
        assertEquals("Praça da Liberdade", ride.getString(ParseKeys.ORIGIN_NAME))
        assertEquals("Pampulha", ride.getString(ParseKeys.DESTINATION_NAME))
        assertEquals("KKmNHsKvow", ride.getParseObject(ParseKeys.PAYMENT_METHOD_FIELD)!!.objectId)
        // The price label ends with the stored estimate at two decimals. An estimate of 23.456,
        // say, would have to end the label as 23.46.
        assertTrue(texts(activity, R.id.servicePrice)[0].endsWith(String.format("%.2f", ride.getString(ParseKeys.ESTIMATED_PRICE)!!.toDouble())))
        assertEquals(RideStatus.SEARCHING, ride.getParseObject(ParseKeys.STATUS_FIELD)!!.objectId)
        // The trip's destination is kept among the frequent ones at its own point.
        assertEquals(pampulha.latLng.latitude, app.sessionManager.frequentDestinations.routes[0].points[0][0], 1e-9)

        driverAccepts(ride.objectId)
        // The poll the screen scheduled (every 30 s), run now.
        (ConfirmarActivity::class.java.getDeclaredField("statusTask").apply { isAccessible = true }.get(null) as TimerTask).run()
        // Running the poll with the ride accepted makes the screen start the ride screen.
        waitFor { shadowOf(activity).peekNextStartedActivity() != null }
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(TrafficCorrida::class.java.name, next.component!!.className)
        // The ride screen receives the id under idCorrida.
        assertEquals(ride.objectId, next.getStringExtra("idCorrida"))

        // The chat with the driver opens from the ride screen, and again once the app is relaunched.
        val chatOf = { trip: TrafficCorrida ->
            click(trip, R.id.btEnviarMsg)
            shadowOf(trip).nextStartedActivity.getStringExtra("driverName")
        }
        // Both the direct start and the start after relaunch must give a ride screen whose chat
        // gets the driver's name from the server.
        assertEquals("Carlos", chatOf(openRide(app, next)))
        // The splash finds the stored ride and starts the ride screen again.
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        waitFor { shadowOf(splash).peekNextStartedActivity() != null }
        assertEquals("Carlos", chatOf(openRide(app, shadowOf(splash).nextStartedActivity)))
    }

    @Test
    fun aRideHandedBackIsRequestedAgainAsACopy() {
        val client = client()
        // A ride saved by hand, with no status, is passed in under race.
        val old = Ride().apply {
            put(ParseKeys.CLIENT_FIELD, client)
            put(ParseKeys.SERVICE_FIELD, ParseObject.createWithoutData(ParseKeys.SERVICE_CLASS, "svcCarro01"))
            put(ParseKeys.ORIGIN_NAME, "Praça da Liberdade")
            put(ParseKeys.DESTINATION_NAME, "Pampulha")
            save()
        }
        // Idled past the 20 s window first, because the screen sends the request right after setup
        // without any click.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21))
        Robolectric.buildActivity(ConfirmarActivity::class.java, Intent(app, ConfirmarActivity::class.java).putExtra("race", old)).setup().also { opened += it }
        waitFor { app.sessionManager.isSearching }
        // A new ride row is written instead of reusing the old one, and it keeps the destination.
        assertNotEquals(old.objectId, ride().objectId)
        assertEquals("Pampulha", ride().getString(ParseKeys.DESTINATION_NAME))
    }

    @Test
    fun searchExpiresAfterFifteenMinutesAndIsCanceledByThePassenger() {
        client()
        val activity = open(praca, pampulha).get()
        request(activity)
        waitFor { app.sessionManager.isSearching }
        // Fifteen minutes of looper time end the search and mark the ride expired on the server.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(15))
        waitFor { !app.sessionManager.isSearching }
        assertEquals(RideStatus.EXPIRED, ride().getParseObject(ParseKeys.STATUS_FIELD)!!.objectId)

        // The screen stays on the address step, so one continue after the 21 s wait requests
        // again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21))
        click(activity, R.id.btnContinue)
        waitFor { app.sessionManager.isSearching }
        click(activity, R.id.cancelar_button)
        // In this dialog the negative button confirms the cancel.
        press(AlertDialog.BUTTON_NEGATIVE)
        waitFor { !app.sessionManager.isSearching }
        waitFor { ride().getParseObject(ParseKeys.STATUS_FIELD)!!.objectId == RideStatus.CANCELED_BY_CLIENT }
    }

    @Test
    fun aCancelTheServerRefusesLeavesTheSearchRunning() {
        client()
        val activity = open(praca, pampulha).get()
        request(activity)
        waitFor { app.sessionManager.isSearching }
        val rideId = ride().objectId
        // The passenger may still read the ride but no longer write it: the save answers 101.
        masterUpdate("Corrida", rideId, """{"ACL":{"*":{"read":true}}}""")
        click(activity, R.id.cancelar_button)
        press(AlertDialog.BUTTON_NEGATIVE)
        // The progress dialog is taken before the wait, so the check follows that dialog and not a
        // later one.
        val progress = ShadowDialog.getLatestDialog()
        waitFor { !progress.isShowing }
        assertEquals(app.getString(R.string.activity_cancel_ride_network_error_message), ShadowToast.getTextOfLatestToast())
        // The cancel control stays visible because the search is still running.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.cancel_search)!!.visibility)
        // The search goes on: a driver taking the ride still opens the ride screen.
        driverAccepts(rideId)
        (ConfirmarActivity::class.java.getDeclaredField("statusTask").apply { isAccessible = true }.get(null) as TimerTask).run()
        waitFor { shadowOf(activity).peekNextStartedActivity()?.component?.className == TrafficCorrida::class.java.name }
    }

    @Test
    fun aRequiredCpfIsAskedForRefusedWhenInvalidAndSaved() {
        val client = client()
        // With this origin the request asks for a CPF before it goes on.
        val activity = open(place(-19.95, -44.25, "Betim"), pampulha).get()
        request(activity)
        waitForDialog(R.string.confirm_request_inform_cpf)
        // The dialog's view is the input field itself.
        shadowOf(dialog()).view.let { (it as TextView).text = "111.111.111-11" }
        // A number made of one repeated digit fails the check, and the screen reports it in a
        // snackbar.
        press(AlertDialog.BUTTON_POSITIVE)
        assertTrue(texts(activity, com.google.android.material.R.id.snackbar_text).contains(activity.getString(R.string.main_inform_valid_cpf)))

        // Kept so that the waitForDialog call below waits for a new CPF dialog and not this
        // refused one.
        val refused = dialog()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21))
        click(activity, R.id.btnContinue)
        waitForDialog(R.string.confirm_request_inform_cpf, refused)
        shadowOf(dialog()).view.let { (it as TextView).text = "529.982.247-25" }
        press(AlertDialog.BUTTON_POSITIVE)
        waitFor { app.sessionManager.hasCpf() }
        // The CPF is saved as digits only: 529.982.247-25 becomes 52998224725.
        assertEquals("52998224725", client.fetch<Client>().getCpf())
    }

    @Test
    fun aServerErrorCodeShowsItsDialog() {
        client()
        // With wallet credits chosen, the request ends in the no-credit dialog. Neutral turns
        // credits off and the label falls back to money.
        app.sessionManager.setPaymentCredits(true)
        val activity = open(praca, pampulha).get()
        request(activity)
        waitForDialog(R.string.activity_ride_request_alert_wallet_no_credit_title)
        press(AlertDialog.BUTTON_NEUTRAL)
        assertFalse(app.sessionManager.paymentCredits)
        assertEquals("Pagamento: Dinheiro", texts(activity, R.id.methPayment).single())
    }

    @Test
    fun aPendingDebitIsPaidAndTheRequestGoesOn() {
        // A pending amount of 12.5 on the client, plus a default card in the local table.
        val client = client { put("pendencia", 12.5) }
        val card = Card().apply { fourFirstDigits = "4111"; fourLastDigits = "1111"; setIsDefault(1) }
        // The id returned by the insert is written back, so the card_id returned from the wallet
        // names this card.
        card.id = AppRoomDatabase.getInstance(app).cardDao().insert(card).toInt()
        val controller = open(praca, pampulha)
        val activity = controller.get()
        request(activity)
        waitFor { activity.findViewById<View>(R.id.layout_debit)!!.visibility == View.VISIBLE }
        // The debit label must end with 12.5 formatted as 0.00, which gives 12.50 under a locale
        // that uses a decimal point.
        assertTrue(texts(activity, R.id.debitText).single().endsWith(java.text.DecimalFormat("0.00").format(12.5)))
        // The card is confirmed in the wallet, which returns it; paying then goes on with the
        // service chosen before.
        click(activity, R.id.cardContainer)
        // The wallet is opened for a result and flagged that a payment is pending.
        val wallet = shadowOf(activity).nextStartedActivityForResult
        assertTrue(wallet.intent.getBooleanExtra("payment_pendent", false))
        // Pause, stop and restart, then deliver the result, then resume. This follows the
        // lifecycle of a screen returning from another activity.
        controller.pause().stop().restart()
        shadowOf(activity).receiveResult(wallet.intent, Activity.RESULT_OK, Intent().putExtra("card_id", card.id))
        controller.resume()
        // Another 21 s pass so the 20 s window does not refuse the payment's request.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21))
        click(activity, R.id.continuar_pagamento)
        waitFor { app.sessionManager.isSearching }
        // Paying clears the debit on the server, and the request reaches the searching status.
        assertEquals(0, client.fetch<Client>().getNumber("pendencia")!!.toInt())
        assertEquals(RideStatus.SEARCHING, ride().getParseObject(ParseKeys.STATUS_FIELD)!!.objectId)
    }

    @Test
    fun anotherPaymentMethodFromTheWalletUpdatesTheLabelAndTheEstimate() {
        client()
        val controller = open(praca, pampulha)
        val activity = controller.get()
        // The adapter is kept so the wait below can see it replaced once the method changes.
        val firstEstimate = activity.findViewById<androidx.viewpager2.widget.ViewPager2>(R.id.pagerServices)!!.adapter
        click(activity, R.id.linearMethodPay)
        val started = shadowOf(activity).nextStartedActivityForResult
        // The wallet is built from the intent it was started with, so its result code and intent
        // go back as a real return would.
        val wallet = Robolectric.buildActivity(WalletActivity::class.java, started.intent).setup().get()
        click(wallet, R.id.methodCreditCard)
        controller.pause().stop().restart()
        shadowOf(activity).receiveResult(started.intent, shadowOf(wallet).resultCode, shadowOf(wallet).resultIntent)
        controller.resume()
        assertEquals("Pagamento: Cartão de crédito", texts(activity, R.id.methPayment).single())
        // A new adapter with prices shown means the estimate was worked out again for the new
        // method.
        waitFor { activity.findViewById<androidx.viewpager2.widget.ViewPager2>(R.id.pagerServices)!!.adapter != firstEstimate &&
                texts(activity, R.id.servicePrice).isNotEmpty() }
    }
}
