package com.galnodor.ui.wallet

import android.os.Looper
import com.galnodor.MobAppsApplication
import com.galnodor.client.CityCache
import com.galnodor.client.Client
import com.galnodor.client.PaymentMethod
import com.galnodor.client.Wallet
import com.galnodor.core.ClientManager
import com.galnodor.data.db.AppRoomDatabase
import com.parse.ParseObject
import com.parse.ParseUser
import kotlinx.coroutines.runBlocking
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf

/** A signed-in passenger of the city, with a wallet, loaded as the app's client. */
fun signedInClient(app: MobAppsApplication, cityId: String, balance: Double = 0.0, credits: Double = 0.0): Client {
    forgetCaches()
    AppRoomDatabase.getInstance(app).cardDao().deleteAll()
    val user = ParseUser().apply { username = "w" + System.nanoTime(); setPassword("segredo1") }
    user.signUp()
    val client = Client().apply {
        setUser(user); setName("Ana Teste"); setCpf("52998224725")
        setCity(ParseObject.createWithoutData("Cidade", cityId))
    }
    client.save()
    val wallet = Wallet().apply { put("saldo", balance); put("creditos", credits); put("cliente", client) }
    wallet.save()
    client.setWallet(wallet)
    client.save()
    runBlocking { ClientManager.initialize() }
    app.sessionManager.setPassengerId(client.objectId)
    return client
}

/** The city and the payment methods are cached process-wide: forget them between screens. */
fun forgetCaches() {
    CityCache.setForce(true)
    CityCache::class.java.getDeclaredField("cityId").apply { isAccessible = true }.set(null, null)
    PaymentMethod::class.java.getDeclaredField("paymentMethods").apply { isAccessible = true }.set(null, ArrayList<ParseObject>())
}

/** Runs the main looper until the condition holds (background Parse calls answer meanwhile). */
fun waitFor(condition: () -> Boolean) {
    repeat(150) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        Thread.sleep(100)
    }
    fail("condition not reached")
}
