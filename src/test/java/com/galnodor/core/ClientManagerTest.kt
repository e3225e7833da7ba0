/*
 * Checks ClientManager against a live Parse server with a newly signed-up user. initialize must
 * find that user's Client row, updateDeviceToken must reach the server row, and pin and unpin
 * decide what loadInstance can restore.
 */
package com.galnodor.core

import com.galnodor.MobAppsApplication
import com.galnodor.client.Client
import com.galnodor.resetParse
import com.parse.ParseQuery
import com.parse.ParseUser
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import android.os.Looper

@RunWith(RobolectricTestRunner::class)
class ClientManagerTest {

    init {
        // Reading the application first makes Robolectric build MobAppsApplication before the test
        // body runs.
        RuntimeEnvironment.getApplication() as MobAppsApplication
    }

    @After
    fun tearDown() = resetParse()

    @Test
    fun loadsTheSignedInClientSavesItsTokenAndPinsIt() = runBlocking {
        val user = ParseUser().apply {
            // nanoTime keeps usernames distinct across tests and runs, since signUp rejects a name
            // that is already taken.
            username = "cm" + System.nanoTime()
            setPassword("segredo1")
        }
        user.signUp()
        val row = Client().apply { setUser(user); setName("Ana Teste") }
        row.save()

        ClientManager.initialize()
        assertEquals(row.objectId, ClientManager.getInstance()?.objectId)

        ClientManager.updateDeviceToken("token-" + user.username)
        var stored: String? = null
        // The token may reach the server only after updateDeviceToken returns. The loop idles the
        // main looper and refetches the row up to 100 times, 100 ms apart, which is about ten
        // seconds.
        for (i in 0 until 100) {
            shadowOf(Looper.getMainLooper()).idle()
            stored = ParseQuery.getQuery(Client::class.java).get(row.objectId).getDeviceToken()
            if (stored != null) break
            Thread.sleep(100)
        }
        assertEquals("token-" + user.username, stored)

        ClientManager.pin()
        assertEquals(row.objectId, ClientManager.loadInstance().getInstance()?.objectId)
        ClientManager.pin()
        // Pinning twice and unpinning once still leaves nothing for loadInstance to restore.
        ClientManager.unpin()
        assertNull(ClientManager.loadInstance().getInstance())
    }
}
