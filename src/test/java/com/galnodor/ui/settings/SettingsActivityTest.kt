/*
 * Robolectric tests of the settings screen against a running Parse backend. Each test signs a user
 * up, saves a Client row for it and loads ClientManager, then builds SettingsActivity and clicks
 * its rows, reading the intents it starts from the activity shadow. The legal links come from
 * appConfigCloud, so the tests either load the remote config or write its fields before the
 * activity is built. The password test drives ConfirmationCodeActivity and then LoginActivity end
 * to end, and reads the SMS code back with masterQuery.
 */
package com.galnodor.ui.settings

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.galnodor.MobAppsApplication
import com.galnodor.client.Client
import com.galnodor.core.ClientManager
import com.galnodor.data.db.AppRoomDatabase
import com.galnodor.data.db.models.Card
import com.galnodor.masterQuery
import com.galnodor.resetParse
import com.galnodor.ui.account.LoginActivity
import com.galnodor.ui.account.profile.ProfileActivity
import com.galnodor.ui.confirmationcode.ConfirmationCodeActivity
import com.galnodor.ui.main.MainActivity
import com.galnodor.waitFor
import com.google.android.material.textfield.TextInputLayout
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

    /**
     * The same application object serves every test, so state written to its appConfigCloud or
     * sessionManager carries over unless a test clears it.
     */
    private val app = RuntimeEnvironment.getApplication() as MobAppsApplication

    @After
    fun tearDown() = resetParse()

    /**
     * Appends System.nanoTime() to the username so repeated runs never reuse a name.
     * ClientManager.initialize runs inside runBlocking, so the client is loaded before any screen
     * is built.
     */
    private fun signIn() = runBlocking {
        val user = ParseUser().apply { username = "st" + System.nanoTime(); setPassword("segredo1") }
        user.signUp()
        Client().apply {
            setUser(user); setName("Ana Teste"); setPhone("31999990000"); setEmail("ana@example.com")
        }.save()
        ClientManager.initialize()
    }

    /**
     * The double-bang on findViewById fails the test at once if the layout has no view with that
     * id; the returned intent is the next one the activity started.
     */
    private fun click(activity: SettingsActivity, id: Int): Intent {
        activity.findViewById<View>(id)!!.performClick()
        return shadowOf(activity).nextStartedActivity
    }

    @Test
    fun settingsOpensTheConfiguredLegalLinksTheProfileAndThePassword() {
        signIn()
        // The privacy and terms rows read their links from this config, and the addresses asserted
        // below come from it.
        app.appConfigCloud.loadRemoteConfig()
        val activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()

        val privacy = click(activity, R.id.settingsPrivacy)
        assertEquals(Intent.ACTION_VIEW, privacy.action)
        assertEquals("https://example.com/privacidade", privacy.dataString)
        assertEquals("https://example.com/termos", click(activity, R.id.settingsTerms).dataString)
        assertEquals(ConfirmationCodeActivity::class.java.name, click(activity, R.id.passwordCard).component?.className)

        // The intent from the profile row starts a second activity, which must show the name,
        // phone and email that signIn saved.
        val profile = Robolectric.buildActivity(ProfileActivity::class.java, click(activity, R.id.profileCard)).setup().get()
        assertEquals("Ana Teste", profile.findViewById<TextView>(R.id.profileName)!!.text.toString())
        assertEquals("31999990000", profile.findViewById<TextView>(R.id.profilePhone)!!.text.toString())
        assertEquals("ana@example.com", profile.findViewById<TextView>(R.id.profileEmail)!!.text.toString())
    }

    @Test
    fun thePasswordOptionConfirmsThePhoneByCodeAndSavesTheNewPassword() {
        // The phone is 319 followed by the remainder of nanoTime modulo 100000000, zero padded to
        // eight digits: a remainder of 4217 gives 31900004217. The phone is also the username, so
        // LoginActivity can later sign in with it.
        val phone = "319" + (System.nanoTime() % 100000000).toString().padStart(8, '0')
        ParseUser().apply { username = phone; setPassword("segredo1") }.signUp()
        Client().apply { setUser(ParseUser.getCurrentUser()); setName("Ana Teste"); setPhone(phone) }.save()
        runBlocking { ClientManager.initialize() }
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        val screen = Robolectric.buildActivity(ConfirmationCodeActivity::class.java, click(settings, R.id.passwordCard)).setup().get()
        fun field(id: Int) = screen.findViewById<TextInputLayout>(id)!!
        fun submit(button: Int, vararg typed: Pair<Int, String>) {
            typed.forEach { (id, text) -> field(id).editText!!.setText(text) }
            screen.findViewById<View>(button)!!.performClick()
        }

        // Sending the code makes the backend write a SmsCode row for this phone. The test polls
        // masterQuery until one exists, and later reads that row's code field.
        screen.findViewById<View>(R.id.btSendCode)!!.performClick()
        val where = """{"phone":"$phone"}"""
        assertTrue(waitFor { masterQuery("SmsCode", where).getJSONArray("results").length() > 0 })
        // A code that matches nothing must set the invalid-code error before the stored code is
        // sent.
        submit(R.id.btConfirmCode, R.id.txtCode to "12345")
        assertTrue(waitFor { field(R.id.txtCode).error == screen.getString(R.string.confirmation_code_invalid) })
        submit(R.id.btConfirmCode, R.id.txtCode to masterQuery("SmsCode", where).getJSONArray("results").getJSONObject(0).getString("code"))
        assertTrue(waitFor { field(R.id.txtNewPassword).isShown })
        // The two passwords differ, and the error is asserted right away without waitFor, so this
        // check runs on the device side before anything is saved.
        submit(R.id.btResetPassword, R.id.txtNewPassword to "nova123", R.id.txtConfirmPassword to "nova124")
        assertEquals(screen.getString(R.string.forgot_password_invalid_password), field(R.id.txtNewPassword).error)
        // Only the confirmation field is retyped, because the new-password field still holds
        // nova123 from the previous submit.
        submit(R.id.btResetPassword, R.id.txtConfirmPassword to "nova123")
        assertTrue(waitFor { screen.isFinishing })

        // The first click on sign-in only reveals the password field. The old password must then
        // be rejected, and the new one must open MainActivity, which starts from the application
        // context and so is read through shadowOf(app).
        ParseUser.logOut()
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        val password = login.findViewById<TextInputLayout>(R.id.txtPassword)!!
        login.findViewById<EditText>(R.id.txtPhoneInput)!!.setText(phone)
        login.findViewById<View>(R.id.cardSignIn)!!.performClick()
        assertTrue(waitFor { password.visibility == View.VISIBLE })
        password.editText!!.setText("segredo1")
        login.findViewById<View>(R.id.cardSignIn)!!.performClick()
        assertTrue(waitFor { password.error == login.getString(R.string.fragment_sign_in_wrong_password) })
        password.editText!!.setText("nova123")
        login.findViewById<View>(R.id.cardSignIn)!!.performClick()
        assertTrue(waitFor { shadowOf(app).nextStartedActivity?.component?.className == MainActivity::class.java.name })
    }

    @Test
    fun passengerTermsGoBeforeTheGeneralTermsAndMissingLinksStayHidden() {
        // The config fields are written directly rather than loaded. A null privacy link hides its
        // row, and a passenger terms link takes the place of the general terms link on the terms
        // row. The passenger link is set back to null at the end because the application is
        // shared.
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
        // Seeds a driver id, the session token and one local Card, so the assertions can check
        // that logout clears each of them.
        app.sessionManager.setDriverId("txMotor001")
        app.sessionManager.setSessionToken(ParseUser.getCurrentUser().sessionToken)
        val cards = AppRoomDatabase.getInstance(app).cardDao()
        cards.insert(Card())
        val activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()

        // Logout completes asynchronously. The loop idles the main looper and polls for a started
        // intent up to 100 times, sleeping 100 ms after each miss.
        activity.findViewById<View>(R.id.logoutCard)!!.performClick()
        var login: Intent? = null
        for (i in 0 until 100) {
            shadowOf(Looper.getMainLooper()).idle()
            login = shadowOf(activity).nextStartedActivity ?: run { Thread.sleep(100); null }
            if (login != null) break
        }

        assertEquals(LoginActivity::class.java.name, login?.component?.className)
        // The flags must equal exactly CLEAR_TASK or NEW_TASK, so any further flag on the intent
        // fails this check.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK, login!!.flags)
        assertTrue(activity.isFinishing)
        assertNull(ParseUser.getCurrentUser())
        assertNull(app.sessionManager.driverIdValue)
        assertNull(app.sessionManager.sessionToken)
        assertEquals(0, cards.count())
    }
}
