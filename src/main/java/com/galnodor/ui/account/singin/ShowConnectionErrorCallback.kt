/*
 * Callback that shows the same connection error message as ShowConnectionError, through the
 * presenter's view.
 */
package com.galnodor.ui.account.singin

import com.mobapps.client.like.R

internal class ShowConnectionErrorCallback(private val presenter: SignInPresenter) : () -> Unit {
    override fun invoke() {
        presenter.view.showMessage(R.string.fragment_sign_connection_error_message)
    }
}
