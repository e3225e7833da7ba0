package com.galnodor.ui.settings

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.galnodor.MobAppsApplication
import com.galnodor.client.Client
import com.galnodor.core.ClientManager
import com.galnodor.data.db.AppRoomDatabase
import com.galnodor.data.db.models.Card
import com.galnodor.resetParse
import com.galnodor.ui.account.LoginActivity
import com.galnodor.ui.account.profile.ProfileActivity
import com.galnodor.ui.confirmationcode.ConfirmationCodeActivity
import com.mobapps.client.like.R
import com.parse.ParseUser
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {

    private val app = RuntimeEnvironment.getApplication() as MobAppsApplication

    @After
    fun tearDown() = resetParse()

    private fun signIn() = runBlocking {
        val user = ParseUser().apply { username = "st" + System.nanoTime(); setPassword("segredo1") }
        user.signUp()
        Client().apply {
            setUser(user); setName("Ana Teste"); setPhone("31999990000"); setEmail("ana@example.com")
        }.save()
        ClientManager.initialize()
    }

    private fun click(activity: SettingsActivity, id: Int): Intent {
        activity.findViewById<View>(id)!!.performClick()
        return shadowOf(activity).nextStartedActivity
    }

    @Test
    fun settingsOpensTheConfiguredLegalLinksTheProfileAndThePassword() {
        signIn()
        app.appConfigCloud.loadRemoteConfig()
        val activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()

        val privacy = click(activity, R.id.settingsPrivacy)
        assertEquals(Intent.ACTION_VIEW, privacy.action)
        assertEquals("https://example.com/privacidade", privacy.dataString)
        assertEquals("https://example.com/termos", click(activity, R.id.settingsTerms).dataString)
        assertEquals(ConfirmationCodeActivity::class.java.name, click(activity, R.id.passwordCard).component?.className)

        val profile = Robolectric.buildActivity(ProfileActivity::class.java, click(activity, R.id.profileCard)).setup().get()
        assertEquals("Ana Teste", profile.findViewById<TextView>(R.id.profileName)!!.text.toString())
        assertEquals("31999990000", profile.findViewById<TextView>(R.id.profilePhone)!!.text.toString())
        assertEquals("ana@example.com", profile.findViewById<TextView>(R.id.profileEmail)!!.text.toString())
    }

    @Test
    fun passengerTermsGoBeforeTheGeneralTermsAndMissingLinksStayHidden() {
        app.appConfigCloud.privacyLink = null
        app.appConfigCloud.passengerTermsLink = "https://example.com/termos-passageiro"
        val activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        assertEquals(View.GONE, activity.findViewById<View>(R.id.settingsPrivacy)!!.visibility)
        assertEquals("https://example.com/termos-passageiro", click(activity, R.id.settingsTerms).dataString)
        app.appConfigCloud.passengerTermsLink = null
    }

    @Test
    fun logoutEndsTheSessionClearsSettingsAndCardsAndOpensLoginAsNewTask() {
        signIn()
        // As the splash does on start: the Facebook SDK from the integrations config.
        app.appConfigCloud.loadRemoteConfig()
        app.initFacebook(app.appConfigCloud.facebookKey)
        app.sessionManager.setDriverId("txMotor001")
        app.sessionManager.setSessionToken(ParseUser.getCurrentUser().sessionToken)
        val cards = AppRoomDatabase.getInstance(app).cardDao()
        cards.insert(Card())
        val activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()

        activity.findViewById<View>(R.id.logoutCard)!!.performClick()
        var login: Intent? = null
        for (i in 0 until 100) {
            shadowOf(Looper.getMainLooper()).idle()
            login = shadowOf(activity).nextStartedActivity ?: run { Thread.sleep(100); null }
            if (login != null) break
        }

        assertEquals(LoginActivity::class.java.name, login?.component?.className)
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK, login!!.flags)
        assertTrue(activity.isFinishing)
        assertNull(ParseUser.getCurrentUser())
        assertNull(app.sessionManager.driverIdValue)
        assertNull(app.sessionManager.sessionToken)
        assertEquals(0, cards.count())
    }
}
