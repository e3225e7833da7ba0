/*
 * Drives the sign-in and password-recovery screens under Robolectric against a Parse server, with
 * a fresh account for each test. The phone comes from the clock, and a user and Client with that
 * phone are saved before each test. The session is then dropped, so the screens have to find the
 * account on the server. Steps whose outcome comes back from the server are polled through
 * waitFor, while checks the screen makes by itself are asserted right after the click.
 */
package com.galnodor.ui.account

import android.view.View
import android.widget.EditText
import android.content.DialogInterface
import com.galnodor.MobAppsApplication
import com.galnodor.client.Client
import com.galnodor.core.ClientManager
import com.galnodor.resetParse
import com.galnodor.ui.main.MainActivity
import com.galnodor.ui.passwordrecovery.ForgotPasswordActivity
import com.galnodor.waitFor
import com.galnodor.masterQuery
import com.google.android.material.textfield.TextInputLayout
import com.mobapps.client.like.R
import com.parse.ParseObject
import com.parse.ParseUser
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SignInTest {

    private val app = RuntimeEnvironment.getApplication() as MobAppsApplication
    /**
     * Eleven digits built from the clock, so each run uses a new account: if nanoTime modulo
     * 100000000 is 1234567, padStart gives "01234567" and the phone is "31901234567".
     */
    private val phone = "319" + (System.nanoTime() % 100000000).toString().padStart(8, '0')
    /**
     * A getter rebuilt from phone on each read: "31901234567" gives "(31) 90123-4567".
     */
    private val masked get() = "(${phone.take(2)}) ${phone.substring(2, 7)}-${phone.substring(7)}"

    @Before
    fun clientOnServer() {
        // signUp also makes the new user current, and the Client saved next takes its user from
        // there. Logging out afterwards means the screen starts with no session.
        ParseUser().apply { username = phone; setPassword("segredo1") }.signUp()
        Client().apply { setUser(ParseUser.getCurrentUser()); setPhone(phone); setName("Ana Teste") }.save()
        ParseUser.logOut()
    }

    @After
    fun tearDown() = resetParse()

    private val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
    private fun field(id: Int) = login.findViewById<TextInputLayout>(id)
    private fun submit(phoneText: String, password: String? = null) {
        // The phone field is rewritten only when its text differs from phoneText, so a later
        // submit that passes the text already shown leaves the field untouched.
        if (phoneText != login.findViewById<EditText>(R.id.txtPhoneInput).text.toString())
            login.findViewById<EditText>(R.id.txtPhoneInput).setText(phoneText)
        // A null password leaves the password field as it is, and only the phone and the click are
        // applied.
        password?.let { login.findViewById<EditText>(R.id.txtPasswordInput).setText(it) }
        login.findViewById<View>(R.id.cardSignIn).performClick()
    }

    @Test
    fun clientSignsInWithPhoneAndPassword() {
        // The raw digits are typed first, and a known phone is answered by revealing the password
        // field rather than by signing in.
        submit(phone)
        assertTrue(waitFor { field(R.id.txtPassword).visibility == View.VISIBLE })
        // The masked form is passed from here on, and the wrong password must come back as an
        // error on the password layout.
        submit(masked, "errada1")
        assertTrue(waitFor { field(R.id.txtPassword).error == login.getString(R.string.fragment_sign_in_wrong_password) })
        submit(masked, "segredo1")
        assertTrue(waitFor { shadowOf(app).nextStartedActivity?.component?.className == MainActivity::class.java.name })
        // The session user's username is the raw phone, not the masked text that was typed.
        assertEquals(phone, ParseUser.getCurrentUser().username)
    }

    @Test
    fun emptyPhoneIsRequiredAndTheSeededDriverSignsInAfterTheDriverDialog() {
        submit("")
        // The required-field error is set by the click itself, so no waiting is needed.
        assertEquals(login.getString(R.string.fragment_sign_in_required_field), field(R.id.txtPhone).error)

        // A phone held on the server as a driver must raise a dialog while the password field is
        // also shown.
        submit("31988887777")
        assertTrue(waitFor { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true })
        assertEquals(View.VISIBLE, field(R.id.txtPassword).visibility)
        submit("(31) 98888-7777", "motorista1")
        assertTrue(waitFor { shadowOf(app).nextStartedActivity?.component?.className == MainActivity::class.java.name })
        assertEquals("txMotor001", ClientManager.getInstance()!!.getDriverId())
    }

    @Test
    fun facebookSignInEndsInItsErrorMessage() {
        app.appConfigCloud.loadIntegrations()
        // A new activity is built after loadIntegrations, because the one made with the test
        // instance was set up before the integrations were loaded.
        val relaunched = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        relaunched.findViewById<View>(R.id.loginFacebook).performClick()
        assertTrue(waitFor { ShadowToast.getTextOfLatestToast() == relaunched.getString(R.string.fragment_sign_in_error_facebook_login) })
    }

    @Test
    fun forgotPasswordSetsANewPasswordWithTheSmsCode() {
        val intent = android.content.Intent(app, ForgotPasswordActivity::class.java).putExtra("PHONE_ARG", masked)
        val screen = Robolectric.buildActivity(ForgotPasswordActivity::class.java, intent).setup().get()
        screen.findViewById<View>(R.id.btSendCode).performClick()
        // The code is looked up by the raw phone digits even though the screen was given the
        // masked form. Polling stops once the PasswordCode class has a row for that phone.
        assertTrue(waitFor { masterQuery("PasswordCode", "{\"phone\":\"$phone\"}").getJSONArray("results").length() > 0 })
        val code = masterQuery("PasswordCode", "{\"phone\":\"$phone\"}").getJSONArray("results").getJSONObject(0).getString("code")
        fun reset(codeText: String, password: String) {
            screen.findViewById<TextInputLayout>(R.id.txtCode).editText!!.setText(codeText)
            screen.findViewById<TextInputLayout>(R.id.txtNewPassword).editText!!.setText(password)
            screen.findViewById<TextInputLayout>(R.id.txtConfirmPassword).editText!!.setText(password)
            screen.findViewById<View>(R.id.btResetPassword).performClick()
        }
        // A three-character password is refused by the screen itself, so the error is checked at
        // once.
        reset(code, "123")
        assertNotNull(screen.findViewById<TextInputLayout>(R.id.txtNewPassword).error)
        // Always a code that differs from the real one: if the server issued "111111" the test
        // sends "222222", otherwise it sends "111111".
        reset(if (code == "111111") "222222" else "111111", "novasenha")
        assertTrue(waitFor { screen.findViewById<TextInputLayout>(R.id.txtCode).error != null })
        reset(code, "novasenha")
        assertTrue(waitFor { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true })
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertTrue(waitFor { screen.isFinishing })
        // Logging in with the new password shows that the server stored it.
        assertEquals(phone, ParseUser.logIn(phone, "novasenha").username)
    }
}
