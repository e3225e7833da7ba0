/*
 * Activity side of password recovery. Button clicks pass the phone and the typed fields to
 * PasswordRecoveryPresenter, which answers through the PasswordRecoveryView methods: titles, field
 * errors, toasts, the loading view and a success dialog. The phone comes only from the PHONE_ARG
 * extra, is empty when that extra is absent, and is formatted into the message text.
 */
package com.galnodor.ui.passwordrecovery

import android.app.AlertDialog
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import com.galnodor.common.base.BaseActivity
import com.google.android.material.textfield.TextInputLayout
import com.mobapps.client.like.R

/**
 * Password recovery, started from sign-in with the phone as typed ("PHONE_ARG").
 */
class ForgotPasswordActivity : BaseActivity(), PasswordRecoveryView {

    private lateinit var presenter: PasswordRecoveryPresenter
    private var phone = ""

    private val code get() = findViewById<TextInputLayout>(R.id.txtCode)
    private val password get() = findViewById<TextInputLayout>(R.id.txtNewPassword)
    private val confirmation get() = findViewById<TextInputLayout>(R.id.txtConfirmPassword)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_forgot_password)
        setToolbarTitle(R.string.login_forgot_password)
        setupToolbar()
        phone = intent.getStringExtra("PHONE_ARG") ?: ""
        presenter = PasswordRecoveryPresenter(this)
        showTitle(R.string.login_forgot_password, R.string.forgot_password_message)
        findViewById<Button>(R.id.btSendCode).setOnClickListener { presenter.requestCode(phone) }
        // Old field errors are cleared before each attempt, so only the errors the presenter
        // reports for this attempt remain visible.
        findViewById<Button>(R.id.btResetPassword).setOnClickListener {
            code.error = null
            password.error = null
            presenter.resetPassword(phone, code.editText!!.text.toString(),
                password.editText!!.text.toString(), confirmation.editText!!.text.toString())
        }
    }

    override fun showTitle(titleCode: Int, messageCode: Int) {
        findViewById<TextView>(R.id.txtTitle).setText(titleCode)
        // The phone is passed as the format argument of the message string.
        findViewById<TextView>(R.id.txtMessage).text = getString(messageCode, phone)
    }

    override fun showFieldError(focusInput: String, messageCode: Int) {
        // Any key other than "ERROR_CODE" puts the error on the new-password field; the
        // confirmation field never gets an error here.
        val field = if (focusInput == "ERROR_CODE") code else password
        field.error = getString(messageCode)
        field.requestFocus()
    }

    override fun showError(messageCode: Int) {
        Toast.makeText(this, messageCode, Toast.LENGTH_LONG).show()
    }

    override fun focusInput() {
        code.requestFocus()
    }

    override fun clearFields() {
        code.editText!!.text = null
        password.editText!!.text = null
        confirmation.editText!!.text = null
    }

    override fun showProgress() {
        findViewById<View>(R.id.viewLoading).visibility = View.VISIBLE
    }

    override fun hideProgress() {
        findViewById<View>(R.id.viewLoading).visibility = View.GONE
    }

    override fun showSuccess() {
        // The dialog cannot be cancelled, so the screen closes only through its OK button, which
        // calls navigateBack.
        AlertDialog.Builder(this)
            .setMessage(R.string.forgot_password_success)
            .setPositiveButton(R.string.master_ok) { _, _ -> navigateBack() }
            .setCancelable(false)
            .show()
    }

    override fun navigateBack() {
        finish()
    }
}
