package com.galnodor.ui.account.singin

/**
 * What the sign-in presenter asks of its screen.
 */
interface SignInView {
    fun setupFacebookLogin()

    fun showDriverMessage()

    fun showFacebookDialog()

    fun openForgotPassword()

    fun showMessage(message: Int)

    fun showFieldError(focusInput: String, message: Int)

    fun showPasswordField()

    fun openHome()

    fun navigateToSignUp()
}
