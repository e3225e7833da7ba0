/*
 * Exercises the data layer under Robolectric against a live Parse server and the device's local
 * stores. Values written through the application's session manager are read back by a fresh
 * PassengerPrefs, and lookups and queries are checked against the server's seeded rows. The Room
 * card table is driven through its DAO. Every test uses the Application Robolectric builds for it,
 * and tearDown forgets Parse's static setup so that the next test's Application starts Parse
 * again.
 */
package com.galnodor.config

import org.robolectric.RuntimeEnvironment
import com.galnodor.MobAppsApplication
import com.galnodor.resetParse
import com.galnodor.client.CityCache
import com.galnodor.client.PaymentMethod
import com.galnodor.data.db.AppRoomDatabase
import com.galnodor.data.db.models.Card
import com.google.android.gms.maps.model.LatLng
import com.parse.ParseQuery
import java.io.ByteArrayOutputStream
import java.io.ObjectOutputStream
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The data layer against the stand-in server that stubs/start runs, with its seeded rows. */
@RunWith(RobolectricTestRunner::class)
class DataLayerTest {

    private val app = RuntimeEnvironment.getApplication() as MobAppsApplication

    @After
    fun tearDown() = resetParse()

    @Test
    fun passengerSettingsSurviveANewStore() {
        app.sessionManager.setPassengerId("cli123")
        app.sessionManager.setSearching(true)
        app.sessionManager.setSessionToken("r:token")
        // A second PassengerPrefs over the same Context, so the asserts see what was persisted,
        // not fields of the session manager's own object.
        val reopened = PassengerPrefs(app)
        assertEquals("cli123", reopened.passengerId)
        // Passing null leaves the stored id in place, as the next assert checks.
        reopened.setPassengerId(null)
        assertEquals("cli123", reopened.passengerId)
        assertTrue(reopened.isSearching)
        assertEquals("r:token", reopened.sessionToken)
        reopened.clearSettings()
        // Yet another fresh store, so clearSettings must reach storage and turn the searching flag
        // off.
        assertFalse(PassengerPrefs(app).isSearching)
    }

    @Test
    fun cityIsFoundByIdAndByLocation() {
        CityCache.setForce(true)
        assertEquals("bhCidade01", CityCache.getCityById("bhCidade01"))
        CityCache.setForce(true)
        // The coordinates (-19.93, -44.10) must resolve to the second seeded city, a different id
        // from the one looked up directly above.
        assertEquals("ctCidade02", CityCache.getCityIdByLocation(-19.93, -44.10))
    }

    @Test
    fun paymentMethodsAreListedByIds() = runBlocking {
        val methods = PaymentMethod.getPaymentMethodsByIds(listOf(PaymentMethod.PIX, PaymentMethod.MONEY))
        assertEquals(setOf(PaymentMethod.PIX, PaymentMethod.MONEY), methods.map { it.objectId }.toSet())
        // Six is the count of active payment methods among the seeded rows; a one-id list then
        // yields just that method.
        assertEquals(6, PaymentMethod.getAllActivePayments().size)
        assertEquals(listOf(PaymentMethod.MONEY), PaymentMethod.getPaymentMethodsByIds(listOf(PaymentMethod.MONEY)).map { it.objectId })
    }

    @Test
    fun frequentDestinationsSortAndSerializeWithARouteWithoutPoints() {
        // A Route with no points is sorted and serialized next to one that has coordinates.
        app.sessionManager.addFrequentDestination(RouteSorter.Route())
        app.sessionManager.addFrequentDestination(RouteSorter.Route("Praça Rio Branco, 100", "Rodoviária", null, null, -19.914, -43.941))
        val sorter = app.sessionManager.frequentDestinations
        assertEquals(2, sorter.getTopFive(LatLng(-19.93, -43.94)).size)
        // writeObject throws NotSerializableException if anything the sorter references cannot be
        // serialized, which fails the test.
        ObjectOutputStream(ByteArrayOutputStream()).writeObject(sorter)
    }

    @Test
    fun rideStatusIdsAreTheServerRows() {
        // Maps each StatusCorrida row's objectId to its codigo. Every id the app uses, whether a
        // constant or taken from a factory's object, is then checked against the row it names.
        val rows = ParseQuery.getQuery<com.parse.ParseObject>("StatusCorrida").find().associate { it.objectId to it.getString("codigo") }
        assertEquals("SEARCHING", rows[RideStatus.newRequest().objectId])
        assertEquals("ACCEPTED", rows[RideStatus.ACCEPTED])
        assertEquals("DRIVER_ARRIVED", rows[RideStatus.driverArrived])
        assertEquals("STARTED", rows[RideStatus.PASSENGER_EMBARKED])
        assertEquals("CANCELED_BY_CLIENT", rows[RideStatus.canceledByClient().objectId])
        assertEquals("CANCELED_BY_DRIVER", rows[RideStatus.CANCELED_BY_DRIVER])
        assertEquals("EXPIRED", rows[RideStatus.expired().objectId])
        assertEquals(9, rows.size)
    }

    @Test
    fun insertedDefaultCardIsTheSelectedOne() {
        val dao = AppRoomDatabase.getInstance(app).cardDao()
        val first = Card().apply { fourFirstDigits = "4111"; fourLastDigits = "1111" }
        val second = Card().apply { fourFirstDigits = "5555"; fourLastDigits = "4444" }
        dao.insert(first)
        val id = dao.insert(second).toInt()
        dao.clearDefault()
        // The default flag is cleared on all cards before the second card is made default, using
        // the id its insert returned.
        dao.setDefaultById(id)
        assertEquals("4444", dao.getSelectedCard().fourLastDigits)
        assertEquals(2, dao.count())
    }
}
