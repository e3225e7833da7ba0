/*
 * Robolectric tests of WalletActivity opened with intent extras. One test checks the balances, the
 * payment methods shown for the client's city and the result returned when a method is chosen. The
 * other picks a card for a pending payment and checks the returned id, the local default and the
 * server flags. Each test signs a client in with signedInClient, and tearDown clears caches and
 * resets Parse.
 */
package com.galnodor.ui.wallet

import android.app.Activity
import android.content.Intent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.galnodor.MobAppsApplication
import com.galnodor.client.PaymentMethod
import com.galnodor.data.db.AppRoomDatabase
import com.galnodor.data.db.models.Card
import com.galnodor.resetParse
import com.galnodor.util.ParseKeys
import com.mobapps.client.like.R
import com.parse.ParseObject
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
import android.widget.TextView

@RunWith(RobolectricTestRunner::class)
class WalletActivityTest {

    private val app = RuntimeEnvironment.getApplication() as MobAppsApplication
    private val cards = AppRoomDatabase.getInstance(app).cardDao()

    @After
    fun tearDown() {
        forgetCaches()
        resetParse()
    }

    private fun wallet(vararg extras: Pair<String, Any>): Activity {
        val intent = Intent(app, WalletActivity::class.java)
        // A Boolean value becomes a boolean extra, and every other value is cast to Double, so an
        // Int or String would throw ClassCastException.
        extras.forEach { (k, v) -> if (v is Boolean) intent.putExtra(k, v) else intent.putExtra(k, v as Double) }
        return Robolectric.buildActivity(WalletActivity::class.java, intent).setup().get()
    }

    private fun serverCards(client: ParseObject) =
        ParseObject.createWithoutData(ParseKeys.CLIENT_CLASS, client.objectId).fetch<ParseObject>().getJSONArray(ParseKeys.CLIENT_CARDS)

    @Test
    fun walletShowsBalancesAndTheCityMethodsAndReturnsTheChosenOne() {
        // The balance of 12.5 and credits of 3.0 are later checked only as the substrings "12" and
        // "3", so the number format of the labels does not matter.
        signedInClient(app, "bhCidade01", balance = 12.5, credits = 3.0)
        val screen = wallet("lat" to -19.92, "lng" to -43.94, "backToSelect" to true)
        val shown = { id: Int -> screen.findViewById<View>(id)!!.visibility == View.VISIBLE }
        waitFor { shown(R.id.ll_money) && screen.findViewById<TextView>(R.id.tv_debits_total)!!.text.contains("12") }
        assertTrue(screen.findViewById<TextView>(R.id.tv_credits_total)!!.text.contains("3"))
        // For this city only the pix and credit card rows show, while the debit and voucher rows
        // stay hidden.
        assertTrue(shown(R.id.ll_pix) && shown(R.id.ll_credit_card))
        assertFalse(shown(R.id.ll_debit_card) || shown(R.id.ll_voucher))

        // Choosing credits only sets the paymentCredits flag and leaves the screen open. Choosing
        // money stores MONEY, finishes the activity and returns PAYMENT_CHANGE as true.
        screen.findViewById<View>(R.id.methodCredits)!!.performClick()
        assertTrue(app.sessionManager.paymentCredits)
        screen.findViewById<View>(R.id.methodMoney)!!.performClick()
        assertEquals(PaymentMethod.MONEY, app.sessionManager.paymentMethod)
        assertTrue(screen.isFinishing)
        assertTrue(shadowOf(screen).resultIntent.getBooleanExtra(WalletActivity.PAYMENT_CHANGE, false))
    }

    @Test
    fun choosingACardForAPendingPaymentMakesItDefaultAndReturnsItsId() {
        val client = signedInClient(app, "bhCidade01")
        // Both cards are inserted without a default, and both server entries get isDefault 0.
        val ids = listOf("1111", "2222").map { last -> cards.insert(Card().apply { fourLastDigits = last; ownerName = "Ana" }).toInt() }
        client.put(ParseKeys.CLIENT_CARDS, org.json.JSONArray(ids.map { org.json.JSONObject().put("id", it).put("isDefault", 0) }))
        client.save()
        val screen = wallet("payment_pendent" to true)
        val list = screen.findViewById<RecyclerView>(R.id.cardList)!!
        // Forces a layout so that the row view holders exist.
        list.measure(0, 0); list.layout(0, 0, 1000, 1000)
        list.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        waitFor { screen.isFinishing }

        // With payment_pendent set, picking the second row returns its Room id as card_id, makes
        // it the selected card and sets PAY_IN_APP. It also changes the server flags to 0 then 1.
        assertEquals(ids[1], shadowOf(screen).resultIntent.getIntExtra("card_id", 0))
        assertEquals(ids[1], cards.getSelectedCard().id)
        assertEquals(PaymentMethod.PAY_IN_APP, app.sessionManager.paymentMethod)
        val server = serverCards(client)
        assertEquals(listOf(0, 1), (0 until 2).map { server.getJSONObject(it).getInt("isDefault") })
    }
}
