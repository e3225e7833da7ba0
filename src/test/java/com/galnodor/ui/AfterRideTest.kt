/*
 * Opens the rating, history, details and help screens under Robolectric, on rides written straight
 * to the Parse server over REST, and checks what the screens show and what they write back.
 * Screens load in the background, so each check polls with until, which advances the main looper's
 * clock and gives background threads real time. Every test signs up a new user. tearDown first
 * calls loadInstance so no pinned client carries over, then resets Parse. The server must hold the
 * seeded driver txMotor001 and the payment methods used.
 */
package com.galnodor.ui

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.util.Base64
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ListView
import android.widget.RatingBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import cn.pedant.SweetAlert.SweetAlertDialog
import com.galnodor.MobAppsApplication
import com.galnodor.client.Client
import com.galnodor.client.PaymentMethod
import com.galnodor.client.Ride
import com.galnodor.config.RideStatus
import com.galnodor.core.ClientManager
import com.galnodor.resetParse
import com.galnodor.restartParseUnreachable
import com.galnodor.ui.historic.RideHistoryActivity
import com.galnodor.ui.main.MainActivity
import com.galnodor.ui.ride.rating.RatingActivity
import com.galnodor.ui.ridedetails.RideDetailsActivity
import com.galnodor.ui.ridehelp.RideHelpActivity
import com.galnodor.ui.ridehelp.web.RideHelpWebActivity
import com.mobapps.client.like.BuildConfig
import com.mobapps.client.like.R
import com.parse.ParseObject
import com.parse.ParseQuery
import com.parse.ParseUser
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Rating, ride history, ride details and ride help, on the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class AfterRideTest {

    private val app = RuntimeEnvironment.getApplication() as MobAppsApplication

    @After
    fun tearDown() {
        ClientManager.loadInstance() // nothing pinned: the next test's screens load their own client
        resetParse()
    }

    /**
     * Looks a view up with its type chosen by the caller; !! fails the test at once if the id is
     * missing from the layout.
     */
    private fun <T : View> android.app.Activity.v(id: Int): T = findViewById<T>(id)!!

    /**
     * Runs up to 200 rounds. Each round runs main-looper work due within the next 50 ms of looper
     * time, checks the condition, then sleeps 50 ms so background threads progress. After about
     * ten seconds of sleeping it fails.
     */
    private fun until(cond: () -> Boolean) {
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (cond()) return
            Thread.sleep(50)
        }
        fail("timed out")
    }

    /**
     * signUp makes the new user Parse's current user, and the saved Client row points to that
     * user; the nanoTime suffix keeps usernames unique.
     */
    private fun signedInClient(): Client {
        val user = ParseUser().apply { username = "after" + System.nanoTime(); setPassword("segredo1") }
        user.signUp()
        return Client().apply { setUser(user); setName("Ana Teste"); setEmail("ana@example.com"); save() }
    }

    /** A row written the way the server and the driver's app write them (REST), not by this app. */
    private fun row(className: String, fields: JSONObject): String {
        // Posts the fields as JSON to the class's REST endpoint with the app id and client key,
        // and returns the objectId read from the response body.
        val c = URL(BuildConfig.SERVER_URL + "classes/" + className).openConnection() as HttpURLConnection
        c.requestMethod = "POST"
        c.doOutput = true
        c.setRequestProperty("X-Parse-Application-Id", BuildConfig.PARSE_APP_ID)
        c.setRequestProperty("X-Parse-Client-Key", BuildConfig.PARSE_CLIENT_KEY)
        c.setRequestProperty("Content-Type", "application/json")
        c.outputStream.use { it.write(fields.toString().toByteArray()) }
        return JSONObject(c.inputStream.bufferedReader().readText()).getString("objectId")
    }

    private fun ptr(className: String, id: String) =
        JSONObject().put("__type", "Pointer").put("className", className).put("objectId", id)

    /**
     * Writes a Corrida row with pointers for client, driver, status and payment, then returns a
     * Ride holding only that id, so every screen fetches its data from the server. Defaults:
     * FINISHED, MONEY, driver txMotor001 and a total of 23.5.
     */
    private fun ride(client: Client, origin: String = "Rua A, 10", status: String = RideStatus.FINISHED,
                     payment: String = PaymentMethod.MONEY, driver: String = "txMotor001", price: Double = 23.5) =
        ParseObject.createWithoutData(Ride::class.java, row("Corrida", JSONObject()
            .put("cliente", ptr("Cliente", client.objectId)).put("taxista", ptr("Taxista", driver))
            .put("status", ptr("StatusCorrida", status)).put("metodo_pagamento", ptr("MetodosPagamento", payment))
            .put("total", price).put("origem", origin).put("final_destino_texto", "Av. B, 200")))

    private fun <T : android.app.Activity> open(cls: Class<T>, extra: String, id: String) =
        Robolectric.buildActivity(cls, Intent(app, cls).putExtra(extra, id)).setup().get()

    /**
     * Opens rating for the ride and waits until the driver's name appears, which shows the ride
     * has loaded.
     */
    private fun rating(ride: Ride) = open(RatingActivity::class.java, "idCorrida", ride.objectId).also { a ->
        until { a.v<TextView>(R.id.ratingDriverName).text.isNotEmpty() }
    }

    private fun sendRating(a: RatingActivity, stars: Float, black: Boolean, favourite: Boolean) {
        a.v<RatingBar>(R.id.ratingDriver).rating = stars
        a.v<EditText>(R.id.ratingComment).setText("Ótima corrida")
        a.v<CheckBox>(R.id.cbBlackList).isChecked = black
        a.v<CheckBox>(R.id.cbFavorite).isChecked = favourite
        a.v<Button>(R.id.btSendRating).performClick()
    }

    /**
     * Refetches the client from the server so the asserts see what the screen saved, not an object
     * held in memory.
     */
    private fun clientRow(client: Client) = ParseQuery.getQuery(Client::class.java).get(client.objectId)

    @Test
    fun ratingAFinishedRideSavesItAndTheFavouriteDriver() {
        val client = signedInClient()
        app.sessionManager.passengerId = client.objectId
        val ride = ride(client)
        val activity = rating(ride)
        assertEquals("Carlos Alberto", activity.v<TextView>(R.id.ratingDriverName).text.toString())
        // A MONEY ride keeps the payment panel hidden.
        assertEquals(View.GONE, activity.v<View>(R.id.paymentView).visibility)

        sendRating(activity, 5f, black = false, favourite = true)
        // With favourite ticked, a dialog follows the send. Its negative button ends the screen,
        // which then opens the main screen.
        until { ShadowDialog.getLatestDialog() is AlertDialog }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        until { activity.isFinishing }
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)

        // include loads the avaliacao pointer in the same query so the rating can be read at once.
        // It must hold the stars as an integer, the comment and the ride's id.
        val saved = ParseQuery.getQuery(Ride::class.java).include("avaliacao").get(ride.objectId).rating!!
        assertEquals(5, saved.getInt("notaMotorista"))
        assertEquals("Ótima corrida", saved.getString("comentario"))
        assertEquals(ride.objectId, saved.getString("rideId"))
        assertEquals(listOf("txMotor001"), clientRow(client).getList<String>("favoriteDrivers"))
    }

    @Test
    fun sendingARatingWhoseRideDidNotLoadReturnsHome() {
        app.sessionManager.passengerId = signedInClient().objectId
        // No row has this id, so the ride never loads, yet sending must still finish the screen.
        val activity = open(RatingActivity::class.java, "idCorrida", "semCorrida01")
        sendRating(activity, 4f, black = false, favourite = false)
        until { activity.isFinishing }
    }

    @Test
    fun pixRideDueShowsThePaymentAndBlacklistWinsOverFavourite() {
        val client = signedInClient()
        app.sessionManager.passengerId = client.objectId
        // The current ride's payment flag is set false before a PIX ride is opened. The test then
        // expects the payment panel to appear with the driver's key and the total.
        app.sessionManager.setCurrentRidePayment(false)
        val driver = row("Taxista", JSONObject().put("nome", "Paula").put("chavePix", "paula@pix.example"))
        val activity = rating(ride(client, payment = PaymentMethod.PIX, driver = driver, price = 31.9))
        until { activity.v<View>(R.id.paymentView).visibility == View.VISIBLE }
        assertEquals("paula@pix.example", activity.v<TextView>(R.id.paymentPixKey).text.toString())
        assertTrue(activity.v<TextView>(R.id.paymentTotal).text.contains("31.9"))

        // With both boxes ticked, the driver lands in blackList only, and favoriteDrivers stays
        // unset.
        sendRating(activity, 2f, black = true, favourite = true)
        until { activity.isFinishing }
        assertEquals(listOf(driver), clientRow(client).getList<String>("blackList"))
        assertNull(clientRow(client).getList<String>("favoriteDrivers"))
    }

    /**
     * Builds and binds a holder for each position instead of reading laid-out rows, so items off
     * screen are seen too. A holder without itemRideOrigin, the loading row, reads as "loading".
     */
    private fun shownOrigins(list: RecyclerView): List<String> {
        val adapter = list.adapter!!
        return (0 until adapter.itemCount).map { i ->
            val holder = adapter.onCreateViewHolder(list, adapter.getItemViewType(i))
            adapter.onBindViewHolder(holder, i)
            holder.itemView.findViewById<TextView?>(R.id.itemRideOrigin)?.text?.toString() ?: "loading"
        }
    }

    @Test
    fun historyListsTheClientsRidesAPageAtATimeWithoutRepeats() {
        val client = signedInClient()
        // Twelve rides, Rua 1 to Rua 12, written in that order; onEach returns the origin texts.
        val origins = (1..12).map { "Rua $it" }.onEach { ride(client, origin = it) }
        val activity = Robolectric.buildActivity(RideHistoryActivity::class.java).setup().get()
        val list = activity.v<RecyclerView>(R.id.rideRecyclerView)
        until { list.adapter!!.itemCount == 10 }
        var polls = 0 // the end reached, it stays: all 12 once each, and no loading row left
        // Scrolling to the last item lets the list fetch the rest. The block is true only after
        // the list has read newest first, Rua 12 down to Rua 1, on more than twenty polls, since
        // && skips ++polls on a mismatch.
        until {
            list.scrollToPosition(list.adapter!!.itemCount - 1)
            shownOrigins(list) == origins.reversed() && ++polls > 20
        }
    }

    @Test
    fun historyShowsTheEmptyStateThenTheErrorStateWithTheServerDown() {
        signedInClient()
        val empty = Robolectric.buildActivity(RideHistoryActivity::class.java).setup().get()
        // A new user with no rides gets the empty state.
        until { empty.v<View>(R.id.noRaceAlert).isShown }

        // From here Parse points at an address where nothing answers, so the next screen must show
        // the error state and not the empty one.
        restartParseUnreachable(app)
        val down = Robolectric.buildActivity(RideHistoryActivity::class.java).setup().get()
        until { down.v<View>(R.id.connectionErrorAnimation).isShown }
        assertFalse(down.v<View>(R.id.noRaceAlert).isShown)
    }

    @Test
    fun aTappedRideOpensItsDetailsWithDriverAndPrice() {
        ride(signedInClient(), price = 42.0)
        val history = Robolectric.buildActivity(RideHistoryActivity::class.java).setup().get()
        val list = history.v<RecyclerView>(R.id.rideRecyclerView)
        until { list.findViewHolderForAdapterPosition(0) != null }
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val intent = shadowOf(history).nextStartedActivity
        // The details screen is built from the very intent the tap started.
        val details = Robolectric.buildActivity(RideDetailsActivity::class.java, intent).setup().get()
        until { details.v<TextView>(R.id.detailsDriverName).text.isNotEmpty() }
        assertEquals("Carlos Alberto", details.v<TextView>(R.id.detailsDriverName).text.toString())
        assertTrue(details.v<TextView>(R.id.detailsPrice).text.contains("42"))

        val stars = details.v<RatingBar>(R.id.detailsRating)
        // Two stars bring up no dialog. Four bring up a SweetAlertDialog, which its confirm button
        // closes.
        stars.rating = 2f
        assertNull(ShadowDialog.getLatestDialog())
        stars.rating = 4f
        val thanks = ShadowDialog.getLatestDialog() as SweetAlertDialog
        thanks.findViewById<View>(cn.pedant.SweetAlert.R.id.confirm_button)!!.performClick()
        assertFalse(thanks.isShowing)
    }

    /**
     * Opens help for the ride with a rideId extra and waits until its question list has an
     * adapter.
     */
    private fun helpQuestions(ride: Ride): ListView {
        val help = open(RideHelpActivity::class.java, "rideId", ride.objectId)
        val list = help.v<ListView>(R.id.questionList)
        until { list.adapter != null }
        return list
    }

    private fun texts(list: ListView) = (0 until list.adapter.count).map { list.adapter.getItem(it).toString() }

    @Test
    fun helpFormOpensWithTheRidesDataAndItsSubmitReturnsHome() {
        // The name with a typographic apostrophe is saved to the server, so the help form must
        // carry it through Base64 unchanged.
        val client = signedInClient().apply { setName("Maria O’Neill"); save() }
        val ride = ride(client, status = RideStatus.CANCELED)
        val list = helpQuestions(ride)
        // A CANCELED ride lists the cancellation fee question first; position 1 is the lost item
        // question, as the problemTitle check shows.
        assertEquals(app.getString(R.string.ride_help_review_my_cancellation_fee), texts(list)[0])
        list.performItemClick(list, 1, 1)
        // The help screen starts the web screen; the intent is read off the application and used
        // to build it.
        val intent = shadowOf(app).nextStartedActivity
        val web = Robolectric.buildActivity(RideHelpWebActivity::class.java, intent).setup().get()
        val view = web.v<WebView>(R.id.webView)
        val url = shadowOf(view).lastLoadedUrl
        // Base64 without padding or line breaks, so the expected values match the URL's parameters
        // exactly.
        fun b64(s: String) = Base64.encodeToString(s.toByteArray(), Base64.NO_PADDING or Base64.NO_WRAP)
        assertTrue(url.startsWith(BuildConfig.SERVER_URL.removeSuffix("/parse/") + "/public/web/help-form.html?"))
        for (part in listOf("rideId=" + ride.objectId, "sessionToken=" + ParseUser.getCurrentUser().sessionToken,
                "problemTitle=" + b64(app.getString(R.string.ride_help_lost_item)),
                "type=" + b64("lost_item"), "origin=" + b64("Rua A, 10")))
            // Each part must stand as a whole parameter, ending at & or at the URL's end, so
            // rideId=abc would not pass inside rideId=abcd. Because each part must also follow an
            // &, none of these may be the first parameter.
            assertTrue(part, url.contains("&$part&") || url.endsWith("&$part"))
        // The name parameter, decoded, must match the saved name character for character.
        assertEquals("Maria O’Neill", String(Base64.decode(Uri.parse(url).getQueryParameter("name"), 0)))
        // Fetches the form page itself, which must call Android.finish(), the hook tested next.
        assertTrue(URL(url).readText().contains("Android.finish()"))

        (shadowOf(view).getJavascriptInterface("Android") as RideHelpWebActivity.WebAppInterface).finish()
        assertEquals(MainActivity::class.java.name, shadowOf(web).nextStartedActivity.component?.className)
        assertTrue(web.isFinishing)
    }

    @Test
    fun theCancellationFeeQuestionIsOnlyForACanceledRide() {
        // A FINISHED ride, the default, gets three questions and none about the cancellation fee.
        val shown = texts(helpQuestions(ride(signedInClient())))
        assertEquals(3, shown.size)
        assertFalse(app.getString(R.string.ride_help_review_my_cancellation_fee) in shown)
    }
}
