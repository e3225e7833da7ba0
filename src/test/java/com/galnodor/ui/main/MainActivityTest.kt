/*
 * Drives MainActivity with a fresh signed-in client in a seeded city. openAt grants location and
 * sets a last known GPS fix before the activity is built, so the screen resolves its origin
 * address and promotion from that point. tapMap hands the activity a GoogleMap backed by a
 * java.lang.reflect.Proxy delegate that captures the map-click listener, then fires a click at a
 * chosen point. Waits go through a local waitFor that idles the main looper and fails the test
 * itself after about fifteen seconds.
 */
package com.galnodor.ui.main

import android.Manifest
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.galnodor.MobAppsApplication
import com.galnodor.client.CityCache
import com.galnodor.client.Client
import com.galnodor.config.RouteSorter
import com.galnodor.core.AddressService
import com.galnodor.core.ClientManager
import com.galnodor.resetParse
import com.galnodor.ui.account.LoginActivity
import com.galnodor.ui.riderequest.ConfirmarActivity
import com.galnodor.ui.riderequest.PlaceInfo
import com.galnodor.util.ParseKeys
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.internal.IGoogleMapDelegate
import com.google.android.gms.maps.internal.zzaj
import com.google.android.gms.maps.model.LatLng
import com.mobapps.client.like.BuildConfig
import com.mobapps.client.like.R
import com.parse.ParseObject
import com.parse.ParseUser
import java.lang.reflect.Proxy
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The main screen against the stand-in server (seeded city, promotion and geocoder places). */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val app = RuntimeEnvironment.getApplication() as MobAppsApplication

    @After
    fun tearDown() = resetParse()

    @Test
    fun originAddressPromotionDestinationsAndEntries() {
        signedInClient(approved = true)
        // A frequent destination kept in the session and later offered in the destinations list.
        app.sessionManager.addFrequentDestination(
            RouteSorter.Route("Praça Rio Branco, 100", "Rodoviária", null, null, -19.914, -43.941)
        )
        val activity = openAt(-19.932, -43.938)
        val origin = activity.view<TextView>(R.id.tvOriginAddress)
        val promotion = activity.view<TextView>(R.id.tvPromotion)
        waitFor { origin.text == "Praça da Liberdade" && promotion.visibility == View.VISIBLE }
        assertEquals("Primeira corrida", promotion.text)
        // The promotion also selects its coupon in the session.
        assertEquals("promoBH0001", app.sessionManager.couponSelected)
        // The fix set by openAt is what AddressService keeps as the last location.
        assertEquals(-19.932, AddressService.getLastLocation()!!.latitude, 1e-9)

        // The click replaces the origin with the address of the tapped point.
        tapMap(activity, LatLng(-19.9747, -43.945))
        waitFor { origin.text == "Avenida Raja Gabaglia" }

        val shadow = shadowOf(activity)
        val entries = mapOf(
            R.id.btWallet to "com.galnodor.ui.wallet.WalletActivity",
            R.id.btCoupons to "com.galnodor.ui.coupons.CouponsActivity",
            R.id.btHistory to "com.galnodor.ui.historic.RideHistoryActivity",
            R.id.btNotifications to "com.galnodor.ui.notification.NotificationsActivity",
            R.id.btSettings to "com.galnodor.ui.settings.SettingsActivity"
        )
        entries.forEach { (button, screen) ->
            activity.view<View>(button).performClick()
            val started = shadow.nextStartedActivity
            assertEquals(screen, started.component?.className)
            // Coupons is opened with the tapped latitude, -19.9747, not the -19.932 of the GPS
            // fix.
            if (button == R.id.btCoupons) assertEquals(-19.9747, started.getDoubleExtra("lat", 0.0), 1e-9)
        }

        val destinations = activity.view<RecyclerView>(R.id.rvDestinations)
        // Two entries are listed, the first being the frequent destination added above.
        assertEquals(2, destinations.adapter?.itemCount)
        destinations.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val request = shadow.nextStartedActivity
        assertEquals(ConfirmarActivity::class.java.name, request.component?.className)
        // The origin is the tapped address and the destination is the saved one.
        val from = request.getSerializableExtra(ParseKeys.EXTRA_ORIGIN) as PlaceInfo
        val to = request.getSerializableExtra(ParseKeys.EXTRA_DESTINATION) as PlaceInfo
        assertEquals("Avenida Raja Gabaglia", from.formattedAddress)
        assertEquals(-19.9747, from.latLng.latitude, 1e-9)
        assertEquals("Rodoviária", to.placeName)
        assertEquals(-43.941, to.latLng.longitude, 1e-9)
    }

    @Test
    fun unapprovedClientAtAPlaceWithoutAddress() {
        signedInClient(approved = false)
        val activity = openAt(-19.8485, -43.9855)
        val status = activity.view<TextView>(R.id.tvServiceStatus)
        waitFor { activity.view<TextView>(R.id.tvOriginAddress).text == "Lagoa da Pampulha" && status.visibility == View.VISIBLE }
        assertEquals(activity.getString(R.string.activity_main_not_approved), status.text)
    }

    @Test
    fun aRevokedSessionSignsOutToLogin() {
        signedInClient(approved = true)
        (URL(BuildConfig.SERVER_URL + "logout").openConnection() as HttpURLConnection).apply {
            // A POST to the Parse REST logout endpoint with the session token invalidates that
            // session on the server while the app still holds it.
            requestMethod = "POST"
            setRequestProperty("X-Parse-Application-Id", BuildConfig.PARSE_APP_ID)
            setRequestProperty("X-Parse-Client-Key", BuildConfig.PARSE_CLIENT_KEY)
            setRequestProperty("X-Parse-Session-Token", ParseUser.getCurrentUser().sessionToken)
            assertEquals(200, responseCode)
        }
        val activity = openAt(-19.932, -43.938)
        waitFor { activity.isFinishing }
        // Opening the screen with a revoked session finishes it, starts LoginActivity and clears
        // the current user.
        assertEquals(LoginActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        assertNull(ParseUser.getCurrentUser())
    }

    private fun signedInClient(approved: Boolean) {
        // nanoTime in the username keeps the users of separate tests apart.
        val user = ParseUser().apply { username = "main" + System.nanoTime(); setPassword("segredo1") }
        user.signUp()
        Client().apply {
            setUser(user)
            setApproved(approved)
            // The city is set as a pointer to a seeded "Cidade" row by objectId.
            setCity(ParseObject.createWithoutData("Cidade", "bhCidade01"))
        }.save()
        // initialize is a suspend call, run blocking after the Client is saved.
        runBlocking { ClientManager.initialize() }
        app.appConfigCloud.loadRemoteConfig()
        CityCache.setForce(true)
    }

    private fun openAt(lat: Double, lng: Double): MainActivity {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val manager = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER,
            Location(LocationManager.GPS_PROVIDER).apply { latitude = lat; longitude = lng })
        // Built only after the permission and the fix are in place, so its setup sees both.
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /** The host's map stand-in: a GoogleMap whose delegate keeps the click listener it is given. */
    private fun tapMap(activity: MainActivity, at: LatLng) {
        var listener: zzaj? = null
        // Every call on the proxy returns null, and only setOnMapClickListener is recorded.
        val delegate = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IGoogleMapDelegate::class.java)) { _, method, args ->
            if (method.name == "setOnMapClickListener") listener = args[0] as zzaj
            null
        } as IGoogleMapDelegate
        activity.onMapReady(GoogleMap(delegate))
        // Fails with NullPointerException if onMapReady set no click listener.
        listener!!.onMapClick(at)
    }

    /**
     * A non-null view lookup, so a missing id fails at once.
     */
    private fun <T : View> MainActivity.view(id: Int): T = findViewById<T>(id)!!

    private fun waitFor(done: () -> Boolean) {
        // Each of the 150 rounds idles, checks and sleeps 100 ms, giving at most about 15 seconds
        // before fail.
        repeat(150) {
            shadowOf(Looper.getMainLooper()).idle()
            // The condition is checked after each idle, so it sees the results of the work the
            // looper just ran.
            if (done()) return
            Thread.sleep(100)
        }
        fail("screen did not reach the expected state")
    }
}
