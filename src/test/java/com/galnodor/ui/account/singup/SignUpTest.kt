package com.galnodor.ui.account.singup

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.widget.Button
import com.galnodor.MobAppsApplication
import com.galnodor.resetParse
import com.galnodor.ui.confirmationcode.ConfirmationCodeActivity
import com.google.android.material.textfield.TextInputLayout
import com.mobapps.client.like.BuildConfig
import com.mobapps.client.like.R
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Sign-up (J5), the profile photo (J6) and the phone confirmation (J7) against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class SignUpTest {

    private val app = RuntimeEnvironment.getApplication() as MobAppsApplication

    @After
    fun tearDown() = resetParse()

    /** Idles the main looper until the condition holds (a background call answered). */
    private fun <T> waitFor(what: () -> T?): T {
        repeat(150) {
            shadowOf(Looper.getMainLooper()).idle()
            what()?.takeIf { it != false }?.let { return it }
            Thread.sleep(100)
        }
        throw AssertionError("timed out")
    }

    /** The server's rows of a class matching a where clause, read with the master key. */
    private fun rows(className: String, where: String): List<JSONObject> {
        val url = BuildConfig.SERVER_URL + "classes/$className?order=-createdAt&where=" + URLEncoder.encode(where, "UTF-8")
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.setRequestProperty("X-Parse-Application-Id", BuildConfig.PARSE_APP_ID)
        conn.setRequestProperty("X-Parse-Master-Key", System.getenv("PARSE_MASTER_KEY") ?: "local-master-key")
        val results = JSONObject(conn.inputStream.bufferedReader().readText()).getJSONArray("results")
        return List(results.length()) { results.getJSONObject(it) }
    }

    private fun newPhone() = "319" + (10000000 + System.nanoTime() % 90000000)

    private fun masked(phone: String) = "(${phone.take(2)}) ${phone.substring(2, 7)}-${phone.substring(7)}"

    @Test
    fun confirmationScreenRefusesAWrongCodeAndReturnsTheConfirmedPhone() {
        val phone = newPhone()
        val intent = Intent(app, ConfirmationCodeActivity::class.java).putExtra("PHONE_ARG", masked(phone))
        val activity = Robolectric.buildActivity(ConfirmationCodeActivity::class.java, intent).setup().get()
        activity.findViewById<Button>(R.id.btSendCode)!!.performClick()
        val code = waitFor { rows("SmsCode", """{"phone":"$phone"}""").firstOrNull()?.getString("code") }
        val field = activity.findViewById<TextInputLayout>(R.id.txtCode)!!

        field.editText!!.setText("12345")
        activity.findViewById<Button>(R.id.btConfirmCode)!!.performClick()
        assertEquals(activity.getString(R.string.confirmation_code_invalid), waitFor { field.error })

        field.editText!!.setText(code)
        activity.findViewById<Button>(R.id.btConfirmCode)!!.performClick()
        waitFor { activity.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals(masked(phone), shadowOf(activity).resultIntent.getStringExtra("PHONE_ARG"))
    }
}
