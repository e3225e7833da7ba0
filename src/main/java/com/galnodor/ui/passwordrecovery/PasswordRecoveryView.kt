/*
 * Declares the screen callbacks for password recovery: progress, resource-coded errors and titles,
 * field focus and clearing, success, navigation back.
 */
package com.galnodor.ui.passwordrecovery

interface PasswordRecoveryView {
    fun hideProgress()

    fun showError(messageCode: Int)

    fun showTitle(titleCode: Int, messageCode: Int)

    fun navigateBack()

    fun showFieldError(focusInput: String, messageCode: Int)

    fun focusInput()

    fun clearFields()

    fun showProgress()

    fun showSuccess()
}
