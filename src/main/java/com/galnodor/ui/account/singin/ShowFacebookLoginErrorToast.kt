/*
 * Callback that shows the Facebook login error message through the presenter's view, using the
 * same string as ShowFacebookLoginError.
 */
package com.galnodor.ui.account.singin

import com.mobapps.client.like.R
import kotlinx.coroutines.CoroutineScope

internal class ShowFacebookLoginErrorToast(
    private val scope: CoroutineScope,
    private val presenter: SignInPresenter
) : () -> Unit {

    override operator fun invoke() {
        presenter.view.showMessage(R.string.fragment_sign_in_error_facebook_login)
    }
}
