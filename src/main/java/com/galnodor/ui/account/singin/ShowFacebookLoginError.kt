/*
 * Callback that displays the Facebook login error message string through the presenter's view.
 */
package com.galnodor.ui.account.singin

import com.mobapps.client.like.R

internal class ShowFacebookLoginError(private val presenter: SignInPresenter) :
    () -> Unit {
    override operator fun invoke() {
        presenter.view.showMessage(R.string.fragment_sign_in_error_facebook_login)
    }
}
