/*
 * Lets the user ask the server for an SMS code and confirm it through the Parse cloud functions
 * sendSmsCode and confirmSmsCode, both given the phone unmasked. When the activity was started
 * with a PHONE_ARG extra, an accepted code ends it at once with RESULT_OK. Without that extra, an
 * accepted code reveals the new-password fields, and saving them sets the current Parse user's
 * password. The loading view is shown before each request and hidden first thing in each callback.
 */
package com.galnodor.ui.confirmationcode

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.galnodor.common.base.BaseActivity
import com.galnodor.core.ClientManager
import com.galnodor.util.FormValidator
import com.galnodor.util.MaskUtils
import com.google.android.material.textfield.TextInputLayout
import com.mobapps.client.like.R
import com.parse.ParseCloud
import com.parse.ParseException
import com.parse.ParseUser

/**
 * Confirms a phone by the code the server sends to it by SMS: the phone given as "PHONE_ARG"
 * (sign-up), answered RESULT_OK with "PHONE_ARG"; else the signed-in passenger's (settings), whose
 * new password is then saved.
 */
class ConfirmationCodeActivity : BaseActivity() {

    /**
     * Set once in onCreate, then shown in the message and sent unmasked with both cloud calls; it
     * stays empty when there is neither an extra nor a client phone.
     */
    private var phone = ""

    /**
     * These getters look the view up on every access instead of caching it, so they only work
     * after setContentView.
     */
    private val code get() = findViewById<TextInputLayout>(R.id.txtCode)
    private val password get() = findViewById<TextInputLayout>(R.id.txtNewPassword)
    private val confirmation get() = findViewById<TextInputLayout>(R.id.txtConfirmPassword)
    private val savePasswordButton get() = findViewById<Button>(R.id.btResetPassword)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_confirmation_code)
        setToolbarTitle(R.string.confirmation_code_title)
        setupToolbar()
        // The extra takes priority over the signed-in client's phone, and whether the extra exists
        // also decides which branch confirmCode takes.
        phone = intent.getStringExtra("PHONE_ARG") ?: ClientManager.getInstance()?.getPhone() ?: ""
        findViewById<TextView>(R.id.txtConfirmationMessage).text = getString(R.string.confirmation_code_message, phone)
        findViewById<Button>(R.id.btSendCode).setOnClickListener { sendCode() }
        findViewById<Button>(R.id.btConfirmCode).setOnClickListener { confirmCode() }
        savePasswordButton.setOnClickListener { savePassword() }
    }

    private fun sendCode() {
        showLoading(true)
        ParseCloud.callFunctionInBackground<Any>("sendSmsCode", mapOf("phone" to MaskUtils.unmask(phone))) { _, e ->
            showLoading(false)
            showMessage(if (e == null) R.string.confirmation_code_sent else R.string.fragment_sign_connection_error_message)
        }
    }

    private fun confirmCode() {
        code.error = null
        showLoading(true)
        // The code is sent as typed, with no trimming or length check, so the server alone judges
        // it.
        val params = mapOf("phone" to MaskUtils.unmask(phone), "code" to code.editText!!.text.toString())
        ParseCloud.callFunctionInBackground<Any>("confirmSmsCode", params) { _, e ->
            showLoading(false)
            when {
                // Only the presence of the extra, not its value, picks this branch, and the phone
                // goes back to the caller under the same key.
                e == null && intent.hasExtra("PHONE_ARG") -> {
                    setResult(RESULT_OK, Intent().putExtra("PHONE_ARG", phone))
                    finish()
                }
                // In the settings flow the password controls become visible only after the server
                // has accepted the code.
                e == null -> listOf(password, confirmation, savePasswordButton).forEach { it.visibility = View.VISIBLE }
                // Both earlier branches required e == null, so e is non-null here; a
                // VALIDATION_ERROR is shown on the code field instead of as a general message.
                e.code == ParseException.VALIDATION_ERROR -> code.error = getString(R.string.confirmation_code_invalid)
                else -> showMessage(R.string.fragment_sign_connection_error_message)
            }
        }
    }

    private fun savePassword() {
        val newPassword = password.editText!!.text.toString()
        // Whatever reason FormValidator has for rejecting the passwords, the error appears on the
        // new-password field.
        if (!FormValidator.arePasswordsValid(newPassword, confirmation.editText!!.text.toString())) {
            password.error = getString(R.string.forgot_password_invalid_password)
            password.requestFocus()
            return
        }
        password.error = null
        showLoading(true)
        // The new password is set on the current user object and is only sent by saveInBackground;
        // the screen closes only after that save succeeds.
        val user = ParseUser.getCurrentUser()
        user.setPassword(newPassword)
        user.saveInBackground { e ->
            showLoading(false)
            if (e == null) {
                showMessage(R.string.confirmation_code_password_saved)
                finish()
            } else showMessage(R.string.fragment_sign_connection_error_message)
        }
    }

    private fun showLoading(show: Boolean) {
        findViewById<View>(R.id.viewLoading).visibility = if (show) View.VISIBLE else View.GONE
    }
}
