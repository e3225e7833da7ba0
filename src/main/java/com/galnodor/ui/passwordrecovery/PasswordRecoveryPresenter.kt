/*
 * Runs a two-step password reset for a phone number. requestCode asks the "requestPasswordCode"
 * cloud function to send a code, and resetPassword sends the phone, that code and the new password
 * to "resetPassword". Both methods strip the mask from the phone before sending it. Each runs its
 * blocking Parse call inside launch and switches to the main thread before touching the view. The
 * progress shown before each call is hidden again whether the call succeeds or fails.
 */
package com.galnodor.ui.passwordrecovery

import com.galnodor.core.presenter.BasePresenter
import com.galnodor.util.FormValidator
import com.galnodor.util.MaskUtils
import com.galnodor.util.ViewUtils
import com.mobapps.client.like.R
import com.parse.ParseCloud
import com.parse.ParseException
import kotlinx.coroutines.launch

/**
 * Password recovery by phone: the server sends a code to the phone, and the code sets a new
 * password.
 */
class PasswordRecoveryPresenter(private val view: PasswordRecoveryView) : BasePresenter() {

    fun requestCode(maskedPhone: String) {
        view.showProgress()
        launch {
            try {
                // callFunction throws ParseException when the call fails, so the code prompt below
                // is reached only on success; the returned value is ignored.
                ParseCloud.callFunction<Any>("requestPasswordCode", mapOf("phone" to MaskUtils.unmask(maskedPhone)))
                ViewUtils.runOnMainThread {
                    view.hideProgress()
                    view.showTitle(R.string.forgot_password_code_title, R.string.forgot_password_code_message)
                    view.focusInput()
                }
            } catch (e: ParseException) {
                ViewUtils.runOnMainThread {
                    view.hideProgress()
                    // OBJECT_NOT_FOUND is read as a phone with no account; every other Parse error
                    // code is shown as a connection error.
                    view.showError(if (e.code == ParseException.OBJECT_NOT_FOUND)
                        R.string.forgot_password_unknown_phone else R.string.fragment_sign_connection_error_message)
                }
            }
        }
    }

    fun resetPassword(maskedPhone: String, code: String, password: String, confirmation: String) {
        // These checks run before any progress or network call, so bad input never reaches the
        // server; the code is checked first, so when both fields are wrong only the code error
        // shows.
        if (code.isBlank()) {
            view.showFieldError("ERROR_CODE", R.string.forgot_password_invalid_code)
            return
        }
        // Whatever FormValidator rejects stops here with the password field error.
        if (!FormValidator.arePasswordsValid(password, confirmation)) {
            view.showFieldError("ERROR_PASSWORD", R.string.forgot_password_invalid_password)
            return
        }
        view.showProgress()
        launch {
            try {
                // Only the password goes to the server; the confirmation is used just for the
                // local check above.
                ParseCloud.callFunction<Any>("resetPassword",
                    mapOf("phone" to MaskUtils.unmask(maskedPhone), "code" to code, "password" to password))
                ViewUtils.runOnMainThread {
                    view.hideProgress()
                    // Fields are cleared only on success, so after any error the user can correct
                    // and resend without retyping.
                    view.clearFields()
                    view.showSuccess()
                }
            } catch (e: ParseException) {
                ViewUtils.runOnMainThread {
                    view.hideProgress()
                    // VALIDATION_ERROR is shown on the code field as an invalid code; any other
                    // error code counts as a connection error.
                    if (e.code == ParseException.VALIDATION_ERROR) view.showFieldError("ERROR_CODE", R.string.forgot_password_invalid_code)
                    else view.showError(R.string.fragment_sign_connection_error_message)
                }
            }
        }
    }
}
