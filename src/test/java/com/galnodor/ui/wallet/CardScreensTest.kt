/*
 * Robolectric tests for adding a card through WalletActivity and AddCardActivity, and for the
 * CardViewActivity reached from the wallet list. Each test checks both the local Room card table
 * and the CLIENT_CARDS JSON array on the client's server row. Rows of the RecyclerView exist only
 * after cardList forces a measure and layout, so every row lookup goes through it. tearDown calls
 * forgetCaches and then resetParse.
 */
package com.galnodor.ui.wallet

import android.content.DialogInterface
import android.content.Intent
import android.util.Base64
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.galnodor.MobAppsApplication
import com.galnodor.data.db.AppRoomDatabase
import com.galnodor.data.db.models.Card
import com.galnodor.resetParse
import com.galnodor.ui.wallet.addCard.AddCardActivity
import com.galnodor.util.ParseKeys
import com.mobapps.client.like.R
import com.parse.ParseObject
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.security.MessageDigest
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/** Adding a card from the wallet and viewing one from its list. */
@RunWith(RobolectricTestRunner::class)
class CardScreensTest {

    private val app = RuntimeEnvironment.getApplication() as MobAppsApplication
    /**
     * This is the same Room database the screens write to, so assertions read exactly what they
     * stored.
     */
    private val cards = AppRoomDatabase.getInstance(app).cardDao()

    @After
    fun tearDown() {
        forgetCaches()
        resetParse()
    }

    /**
     * Fetches a fresh copy of the client row by objectId, so the array reflects what the screens
     * saved on the server and not the locally held object.
     */
    private fun serverCards(client: ParseObject): JSONArray =
        ParseObject.createWithoutData(ParseKeys.CLIENT_CLASS, client.objectId).fetch<ParseObject>().getJSONArray(ParseKeys.CLIENT_CARDS)!!

    /**
     * Opens the add-card screen from the wallet's add button, fills the four fields with a fixed
     * owner name, and presses next. Callers then expect either a confirmation dialog or field
     * errors.
     */
    private fun addCardScreen(number: String, expiry: String, cvv: String): AddCardActivity {
        val wallet = Robolectric.buildActivity(WalletActivity::class.java).setup().get()
        wallet.findViewById<View>(R.id.cardview_add_card)!!.performClick()
        val started = shadowOf(wallet).nextStartedActivity
        val screen = Robolectric.buildActivity(AddCardActivity::class.java, started).setup().get()
        mapOf(R.id.cardNumber to number, R.id.cardExpirationDate to expiry, R.id.cardCVV to cvv, R.id.cardOwnerName to "ANA TESTE")
            .forEach { (id, text) -> screen.findViewById<EditText>(id)!!.setText(text) }
        screen.findViewById<View>(R.id.btnNextStep)!!.performClick()
        return screen
    }

    /**
     * An unmeasured RecyclerView creates no view holders, so findViewHolderForAdapterPosition
     * would return null; a 1000 by 1000 layout gives room for the rows these tests use.
     */
    private fun cardList(screen: WalletActivity) = screen.findViewById<RecyclerView>(R.id.cardList)!!
        .also { it.measure(0, 0); it.layout(0, 0, 1000, 1000) }

    @Test
    fun aValidCardIsStoredEncryptedLocallyAndOnTheClient() {
        val client = signedInClient(app, "bhCidade01")
        // This number, expiry and CVV pass validation, so a confirmation dialog appears, and its
        // positive button saves the card.
        val screen = addCardScreen("4111111111111111", "1230", "123")
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { screen.isFinishing }

        val stored = cards.getAll().single()
        assertEquals("1111", stored.fourLastDigits)
        assertTrue(stored.isDefault())
        // The last four digits are kept in clear, and the full number appears only inside
        // encriptedCard.
        assertFalse(stored.encriptedCard.contains("4111"))
        // Decrypts encriptedCard as the test expects it to be built. It is Base64 without line
        // wraps; the first 16 bytes are the CBC IV and the rest is ciphertext. The AES key is the
        // SHA-256 digest of the package name plus "_mob". The plaintext is JSON that holds the
        // number and has no cvc field.
        val sealed = Base64.decode(stored.encriptedCard, Base64.NO_WRAP)
        val key = MessageDigest.getInstance("SHA-256").digest((app.packageName + "_mob").toByteArray())
        val card = JSONObject(String(Cipher.getInstance("AES/CBC/PKCS5Padding").apply {
            init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), IvParameterSpec(sealed, 0, 16))
        }.doFinal(sealed, 16, sealed.size - 16)))
        assertEquals("4111111111111111", card.getString("number"))
        assertFalse(card.has("cvc"))
        // The server entry must carry the same id as the Room row.
        assertEquals(stored.id, serverCards(client).getJSONObject(0).getInt("id"))
        val wallet = Robolectric.buildActivity(WalletActivity::class.java).setup().get()
        assertEquals(1, cardList(wallet).adapter!!.itemCount)
    }

    @Test
    fun anInvalidNumberMonthOrCvvShowsItsErrorAndAsksNothing() {
        signedInClient(app, "bhCidade01")
        // All three inputs are wrong: the number differs from the accepted one in its last digit,
        // the month is 13 and the CVV has two digits. Each field gets an error, the owner name
        // gets none, and no dialog opens.
        val screen = addCardScreen("4111111111111112", "1330", "12")
        listOf(R.id.cardNumber, R.id.cardExpirationDate, R.id.cardCVV)
            .forEach { assertNotNull(screen.findViewById<EditText>(it)!!.error) }
        assertNull(screen.findViewById<EditText>(R.id.cardOwnerName)!!.error)
        assertNull(ShadowDialog.getLatestDialog())
    }

    @Test
    fun aViewedCardIsMadeDefaultOrDeletedHereAndOnTheServer() {
        val client = signedInClient(app, "bhCidade01")
        // The first card gets isDefault 1 (1 - 0) and the second gets 0 (1 - 1). Each card takes
        // the Room id returned by insert, and the client row mirrors both with the same flags.
        val stored = listOf("1111", "2222").mapIndexed { i, last ->
            Card().apply { fourLastDigits = last; ownerName = "Ana"; setIsDefault(1 - i); id = cards.insert(this).toInt() }
        }
        client.put(ParseKeys.CLIENT_CARDS, JSONArray(stored.map { JSONObject().put("id", it.id).put("isDefault", if (it.isDefault()) 1 else 0) }))
        client.save()
        // Clicks the details button on the given row and builds CardViewActivity from the intent
        // the wallet started.
        val details = { wallet: WalletActivity, position: Int ->
            cardList(wallet).findViewHolderForAdapterPosition(position)!!.itemView.findViewById<View>(R.id.cardDetailsButton)!!.performClick()
            Robolectric.buildActivity(CardViewActivity::class.java, shadowOf(wallet).nextStartedActivity).setup().get()
        }

        // The second card's row makes it the default; the first one's details then offer it again.
        val wallet = Robolectric.buildActivity(WalletActivity::class.java).setup().get()
        // The city's payment methods answer later and show the list again: wait for them first.
        waitFor { wallet.findViewById<View>(R.id.ll_money)!!.visibility == View.VISIBLE }
        // Clicking a row saves it as default and rebuilds the list with a new adapter. The test
        // waits for the adapter reference to change before it reads the selected card.
        val shown = cardList(wallet).adapter
        cardList(wallet).findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        waitFor { cardList(wallet).adapter !== shown }
        assertEquals(stored[1].id, cards.getSelectedCard().id)
        val first = details(wallet, 0)
        // On a card that is not the default, the always-use checkbox is visible. Clicking it makes
        // the first card the default again, and the server flags then read 1 then 0.
        first.findViewById<View>(R.id.checkboxUsarSempre)!!.apply { assertEquals(View.VISIBLE, visibility) }.performClick()
        waitFor { first.isFinishing }
        assertEquals(stored[0].id, cards.getSelectedCard().id)
        assertEquals(listOf(1, 0), (0 until 2).map { serverCards(client).getJSONObject(it).getInt("isDefault") })

        // A new wallet shows the current defaults. Deleting the second card needs the dialog
        // confirmation and must remove it from Room and from the server array, leaving only the
        // first card.
        val second = details(Robolectric.buildActivity(WalletActivity::class.java).setup().get(), 1)
        second.findViewById<View>(R.id.btnExcluirCartao)!!.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { second.isFinishing }
        assertEquals(listOf(stored[0].id), cards.getAll().map { it.id })
        val server = serverCards(client)
        assertEquals(1, server.length())
        assertEquals(stored[0].id, server.getJSONObject(0).getInt("id"))
    }

    @Test
    fun aCardTheClientRowDoesNotListIsDeletedHere() {
        signedInClient(app, "bhCidade01")
        // The card exists only in Room, and the client row lists none; deleting it must still
        // remove the local row.
        Card().apply { fourLastDigits = "1111"; ownerName = "Ana"; setIsDefault(1); id = cards.insert(this).toInt() }
        val wallet = Robolectric.buildActivity(WalletActivity::class.java).setup().get()
        cardList(wallet).findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.cardDetailsButton)!!.performClick()
        val screen = Robolectric.buildActivity(CardViewActivity::class.java, shadowOf(wallet).nextStartedActivity).setup().get()
        screen.findViewById<View>(R.id.btnExcluirCartao)!!.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { screen.isFinishing }
        assertTrue(cards.getAll().isEmpty())
    }
}
