/*
 * Callback that shows the connection error message string through the presenter's view.
 */
package com.galnodor.ui.account.singin

import com.mobapps.client.like.R

internal class ShowConnectionError(private val presenter: SignInPresenter) : () -> Unit {
    override operator fun invoke() {
        presenter.view.showMessage(R.string.fragment_sign_connection_error_message)
    }
}
