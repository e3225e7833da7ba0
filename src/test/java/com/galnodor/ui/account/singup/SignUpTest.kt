/*
 * Exercises registration reached from the sign-in screen, where an unknown phone opens the sign-up
 * form on the same LoginActivity. The form's behaviour follows AppConfigManager flags that config
 * writes by reflection into the app's instance, so each name must match a declared field or
 * getDeclaredField throws. Helpers fill the form from defaults plus per-test overrides, choose
 * dropdown items by calling their item-click listener, submit, and read the TextInputLayout
 * errors. In the full flow a dialog comes before each step: the photo screen and then the
 * confirmation screen are started for result and fed back through receiveResult before
 * MainActivity starts.
 */
package com.galnodor.ui.account.singup

import android.Manifest
import android.app.Activity
import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Binder
import android.os.DeadObjectException
import android.os.Looper
import android.os.Parcel
import android.view.View
import android.widget.AutoCompleteTextView
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import com.galnodor.MobAppsApplication
import com.galnodor.client.Client
import com.galnodor.config.AppConfigManager
import com.galnodor.masterQuery
import com.galnodor.resetParse
import com.galnodor.restartParseUnreachable
import com.galnodor.ui.account.LoginActivity
import com.galnodor.ui.account.photo.PhotoActivity
import com.galnodor.ui.confirmationcode.ConfirmationCodeActivity
import com.galnodor.ui.main.MainActivity
import com.galnodor.waitFor
import com.google.android.material.textfield.TextInputLayout
import com.mobapps.client.like.R
import com.parse.ParseQuery
import com.parse.ParseUser
import java.io.ByteArrayOutputStream
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/** Sign-up, the profile photo and the phone confirmation against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class SignUpTest {

    private val app = RuntimeEnvironment.getApplication() as MobAppsApplication
    /**
     * Uses the same clock-based phone as the sign-in tests: nanoTime modulo 100000000, padded to
     * eight digits, after "319", for example "31900000042".
     */
    private val phone = "319" + (System.nanoTime() % 100000000).toString().padStart(8, '0')
    /**
     * Stored once at construction, so "31900000042" gives "(31) 90000-0042".
     */
    private val masked = "(${phone.take(2)}) ${phone.substring(2, 7)}-${phone.substring(7)}"
    /**
     * Tied to the phone, so the email is also new on every run.
     */
    private val email = "cliente$phone@example.com"

    @After
    fun tearDown() = resetParse()

    /** The server's sign-up settings, as loadRemoteConfig and loadIntegrations would set them. */
    private fun config(vararg flags: Pair<String, Boolean>) = flags.forEach { (name, on) ->
        AppConfigManager::class.java.getDeclaredField(name).apply { isAccessible = true }.set(app.appConfigCloud, on)
    }

    /** The sign-up screen as the user reaches it: sign-in with a phone the server does not know. */
    private fun openSignUp(): LoginActivity {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<EditText>(R.id.txtPhoneInput)!!.setText(phone)
        login.findViewById<View>(R.id.cardSignIn)!!.performClick()
        // The state dropdown getting an adapter is the sign that the sign-up form has replaced the
        // sign-in step.
        assertTrue(waitFor { login.findViewById<AutoCompleteTextView>(R.id.txtInputState)?.adapter != null })
        return login
    }

    private fun pick(login: Activity, id: Int, item: String) {
        val field = login.findViewById<AutoCompleteTextView>(id)!!
        // first throws NoSuchElementException when the item is not in the adapter, so a wrong name
        // fails here rather than later.
        val index = (0 until field.adapter.count).first { field.adapter.getItem(it) == item }
        // filter=false keeps AutoCompleteTextView from filtering and opening its dropdown for the
        // new text.
        field.setText(item, false)
        // The listener is invoked directly with a throwaway ListView holding the same adapter. It
        // therefore receives a parent whose getItem(index) is the chosen item, together with that
        // index.
        field.onItemClickListener.onItemClick(ListView(login).apply { adapter = field.adapter }, null, index, 0)
    }

    private fun fill(login: Activity, vararg values: Pair<Int, String>) {
        // Map plus pairs keeps the last value per key, so overrides replace defaults: fill(login,
        // R.id.txtNameInput to "Ana") changes only the name. Fields outside the defaults, such as
        // phone, CPF and referrer, keep whatever an earlier call wrote.
        val form = mapOf(R.id.txtNameInput to "Ana Souza", R.id.txtMotherNameInput to "Maria Souza",
            R.id.txtEmailInput to email, R.id.txtPasswordInput to "segredo1", R.id.txtInputConfirmPassword to "segredo1") + values
        form.forEach { (id, text) -> login.findViewById<EditText>(id)!!.setText(text) }
        // Gender is set as text only, so no item-click listener runs for it.
        login.findViewById<AutoCompleteTextView>(R.id.txtInputGenders)!!.setText("Feminino", false)
    }

    private fun submit(login: Activity) = login.findViewById<View>(R.id.cv_done)!!.performClick()

    /**
     * Returns null when the layout shows no error.
     */
    private fun error(login: Activity, id: Int) = login.findViewById<TextInputLayout>(id)!!.error?.toString()

    /** Waits for a dialog and taps its positive button. */
    private fun clickOk() {
        assertTrue(waitFor { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true })
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Idling the main looper runs the work posted by the button's click before the caller's
        // next check.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun chooseCity(login: Activity) {
        pick(login, R.id.txtInputState, "Minas Gerais")
        // The city list is loaded only after a state is chosen, so its adapter must exist before a
        // city can be picked.
        assertTrue(waitFor { login.findViewById<AutoCompleteTextView>(R.id.txtInputCity)!!.adapter != null })
        pick(login, R.id.txtInputCity, "Contagem")
    }

    @Test
    fun newPassengerSignsUpWithPhotoAndConfirmedPhoneThenSeesThePreApprovedDialog() {
        app.appConfigCloud.loadRemoteConfig()
        // Written after loadRemoteConfig returns, so these values are the last ones set on the
        // instance.
        config("photoRequired" to true, "smsActive" to true, "preApproveRegistration" to true, "requireCpf" to false)
        val login = openSignUp()
        assertTrue(login.findViewById<TextView>(R.id.sign_up_terms)!!.text.endsWith("Termos de uso"))
        // The raw digits typed in openSignUp are now displayed in masked form.
        assertEquals(masked, login.findViewById<EditText>(R.id.txtPhoneInput)!!.text.toString())
        fill(login)
        chooseCity(login)
        login.findViewById<CheckBox>(R.id.checkBoxTerms)!!.isChecked = true
        // With photo, SMS and pre-approval on, submit leads through three dialogs in turn: before
        // the photo, before the phone confirmation and before the main screen.
        submit(login)

        clickOk()
        val camera = shadowOf(login).nextStartedActivityForResult
        assertEquals(PhotoActivity::class.java.name, camera.intent.component!!.className)
        // An 8 by 8 bitmap compressed to JPEG at quality 20 serves as the photo, and its exact
        // bytes are later compared with what the server stored.
        val jpeg = ByteArrayOutputStream().also {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 20, it)
        }.toByteArray()
        // The result is fed back under the "result" extra, the same key the photo screen test
        // reads its JPEG from.
        shadowOf(login).receiveResult(camera.intent, Activity.RESULT_OK, Intent().putExtra("result", jpeg))

        clickOk()
        val sms = shadowOf(login).nextStartedActivityForResult
        assertEquals(ConfirmationCodeActivity::class.java.name, sms.intent.component!!.className)
        // The confirmation screen is given the masked phone and is answered with the same extra.
        assertEquals(masked, sms.intent.getStringExtra("PHONE_ARG"))
        shadowOf(login).receiveResult(sms.intent, Activity.RESULT_OK, Intent().putExtra("PHONE_ARG", masked))

        clickOk()
        assertEquals(MainActivity::class.java.name, shadowOf(login).nextStartedActivity.component!!.className)

        // The stored client is found by its raw digits in the "telefone" column.
        val client = ParseQuery.getQuery(Client::class.java).whereEqualTo("telefone", phone).first
        // Gender and city are compared as stored values: the gender code and the object id of the
        // chosen city.
        assertEquals(listOf("Ana Souza", "Maria Souza", email, "2", "ctCidade02"),
            listOf(client.getName(), client.getMotherName(), client.getEmail(), client.getGender(), client.getCity()!!.objectId))
        assertEquals(jpeg.toList(), client.getProfilePhoto()!!.data.toList())
        // The client's user is the one that the phone and the form's password log in as.
        assertEquals(client.getUser()!!.objectId, ParseUser.logIn(phone, "segredo1").objectId)
    }

    @Test
    fun formFaultsShowTheFieldErrors() {
        config("requireCpf" to true, "referrerEnabled" to false)
        val login = openSignUp()
        fun check(layout: Int, message: Int, vararg values: Pair<Int, String>) {
            // Every check starts from the defaults plus an accepted CPF and then applies its own
            // override, so only one field is wrong at a time. The error is read right after
            // submit, with no waiting.
            fill(login, R.id.txtCpfInput to "529.982.247-25", *values)
            submit(login)
            assertEquals(login.getString(message), error(login, layout))
        }
        // A three-letter name fails the size rule, and a digit inside a word fails the format
        // rule. Each check reads only its own layout, even though state and city are still unset.
        check(R.id.txtName, R.string.sign_up_name_size_error, R.id.txtNameInput to "Ana")
        check(R.id.txtName, R.string.sign_up_name_format_error, R.id.txtNameInput to "Ana 2Souza")
        check(R.id.txtEmail, R.string.sign_up_invalid_email, R.id.txtEmailInput to "ana@")
        check(R.id.txtConfirmPassword, R.string.sign_up_passwords_differ, R.id.txtInputConfirmPassword to "segredo2")
        check(R.id.txtCpf, R.string.sign_up_invalid_cpf, R.id.txtCpfInput to "111.111.111-11")
        // With all text fields valid, the missing state becomes the checked error, and after the
        // state the missing city comes next.
        check(R.id.txtLayoutState, R.string.sign_up_select_a_state)
        pick(login, R.id.txtInputState, "Minas Gerais")
        assertTrue(waitFor { login.findViewById<AutoCompleteTextView>(R.id.txtInputCity)!!.adapter != null })
        check(R.id.txtLayoutCity, R.string.fragment_sign_up_required_select_a_city)
        pick(login, R.id.txtInputCity, "Belo Horizonte")
        fill(login, R.id.txtCpfInput to "529.982.247-25")
        submit(login)
        // With every field valid but the terms box unchecked, submit ends in a toast instead of a
        // field error.
        assertEquals(login.getString(R.string.sign_up_accept_terms_error), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun usedPhoneCpfEmailAndUnknownReferrerAreRefusedThenTheClientGoesHome() {
        config("requireCpf" to true, "referrerEnabled" to true, "photoRequired" to false, "smsActive" to false,
            "preApproveRegistration" to false)
        // An existing client that clashes with the form. Its phone differs from the test phone
        // only in the third digit ("31901234567" becomes "31801234567"), and its CPF is the
        // unformatted form of the one typed later.
        val used = Client().apply { setPhone("318" + phone.substring(3)); setCpf("52998224725"); setEmail("usado$phone@example.com") }
        used.save()
        val login = openSignUp()
        fun refused(layout: Int, message: Int, vararg values: Pair<Int, String>) {
            // Each refusal starts from a CPF different from the existing client's. The error comes
            // from a server lookup, hence waitFor.
            fill(login, R.id.txtCpfInput to "123.456.789-09", *values)
            submit(login)
            assertTrue(waitFor { error(login, layout) == login.getString(message) })
        }
        chooseCity(login)
        login.findViewById<CheckBox>(R.id.checkBoxTerms)!!.isChecked = true
        // The phone field is not in fill's defaults, so the clashing phone stays until the next
        // call writes the test's own phone back.
        refused(R.id.txtPhone, R.string.fragment_sign_up_phone_invalid_has_register_client, R.id.txtPhoneInput to used.getPhone()!!)
        refused(R.id.txtCpf, R.string.fragment_sign_up_existing_cpf, R.id.txtPhoneInput to phone, R.id.txtCpfInput to "529.982.247-25")
        config("requireCpf" to false)
        refused(R.id.txtEmail, R.string.sign_up_existing_email, R.id.txtEmailInput to used.getEmail()!!)
        // The referrer text stays in the field after this call, since fill does not reset it,
        // until the existing client's objectId replaces it.
        refused(R.id.txtReferrer, R.string.referrer_invalid_message, R.id.txtReferrerInput to "XXXXXXXXXX")
        // An existing client's objectId is accepted as referrer, and with photo, SMS and
        // pre-approval off the next started activity is MainActivity.
        fill(login, R.id.txtReferrerInput to used.objectId)
        submit(login)
        assertTrue(waitFor { shadowOf(login).peekNextStartedActivity() != null })
        assertEquals(MainActivity::class.java.name, shadowOf(login).nextStartedActivity.component!!.className)
        // The new client row keeps that objectId in its "referrer" field.
        assertEquals(used.objectId, ParseQuery.getQuery(Client::class.java).whereEqualTo("telefone", phone).first.getString("referrer"))
    }

    @Test
    fun citiesTheServerCannotGiveShowTheConnectionFailure() {
        val login = openSignUp()
        // openSignUp has already loaded the states, so the city request that choosing a state
        // triggers is the one made after restartParseUnreachable.
        restartParseUnreachable(app)
        pick(login, R.id.txtInputState, "Minas Gerais")
        assertTrue(waitFor { ShadowToast.getTextOfLatestToast() == login.getString(R.string.fragment_sign_connection_error_message) })
    }

    @Test
    fun installReferrerConnectionEndsWhenItsReadFailsOrTheServiceIsBlocked() {
        // Makes the install-referrer service resolvable and bindable. A package and resolve info
        // are added for its component, along with a Binder whose every transaction throws
        // DeadObjectException, so each remote read fails.
        val store = ComponentName("com.android.vending", "com.google.android.finsky.externalreferrer.GetInstallReferrerService")
        val bind = Intent("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE").setComponent(store)
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = store.packageName; versionCode = 90000000 })
        shadowOf(app.packageManager).addResolveInfoForIntent(bind,
            ResolveInfo().apply { serviceInfo = ServiceInfo().apply { packageName = store.packageName; name = store.className } })
        shadowOf(app).setComponentNameAndServiceForBindService(store, object : Binder() {
            override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean = throw DeadObjectException()
        })
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false) // as Android does
        // On the first screen the bind succeeds and the read fails. On the second, bindService for
        // the action is refused.
        openSignUp()
        shadowOf(app).declareActionUnbindable(bind.action)
        openSignUp()
        // One unbind is expected for each case: the failed read and the refused bind.
        assertEquals(2, shadowOf(app).unboundServiceConnections.size)
    }

    @Test
    fun photoScreenReturnsTheJpegOrLeavesWhenTheCameraIsRefused() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // sent to the background and back first: the camera runs again on return
        val photo = Robolectric.buildActivity(PhotoActivity::class.java).setup().pause().stop().restart().start().resume().get()
        photo.findViewById<View>(R.id.imageView_take_picture)!!.performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(photo).resultCode)
        val jpeg = shadowOf(photo).resultIntent.getByteArrayExtra("result")!!
        // The returned JPEG decodes to a width of 640 pixels.
        assertEquals(640, BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size).width)

        shadowOf(app).denyPermissions(Manifest.permission.CAMERA)
        val refused = Robolectric.buildActivity(PhotoActivity::class.java).setup().get()
        // The denial is delivered by hand with request code 10, and the screen must finish with
        // RESULT_CANCELED.
        refused.onRequestPermissionsResult(10, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_DENIED))
        assertTrue(refused.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(refused).resultCode)
    }

    @Test
    fun confirmationScreenRefusesAWrongCodeAndReturnsTheConfirmedPhone() {
        val intent = Intent(app, ConfirmationCodeActivity::class.java).putExtra("PHONE_ARG", masked)
        val screen = Robolectric.buildActivity(ConfirmationCodeActivity::class.java, intent).setup().get()
        screen.findViewById<View>(R.id.btSendCode)!!.performClick()
        val where = """{"phone":"$phone"}"""
        // The code is read from the SmsCode class by the raw digits, while the screen was given
        // the masked phone.
        assertTrue(waitFor { masterQuery("SmsCode", where).getJSONArray("results").length() > 0 })
        val code = masterQuery("SmsCode", where).getJSONArray("results").getJSONObject(0).getString("code")
        // A five-digit code is sent first and must be refused with the invalid-code error.
        screen.findViewById<TextInputLayout>(R.id.txtCode)!!.editText!!.setText("12345")
        screen.findViewById<View>(R.id.btConfirmCode)!!.performClick()
        assertTrue(waitFor { error(screen, R.id.txtCode) == screen.getString(R.string.confirmation_code_invalid) })
        screen.findViewById<TextInputLayout>(R.id.txtCode)!!.editText!!.setText(code)
        screen.findViewById<View>(R.id.btConfirmCode)!!.performClick()
        // The right code closes the screen with RESULT_OK and returns the masked phone it was
        // given.
        assertTrue(waitFor { screen.isFinishing })
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        assertEquals(masked, shadowOf(screen).resultIntent.getStringExtra("PHONE_ARG"))
    }
}
