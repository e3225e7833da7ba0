/*
 * Callback with the same effect as NotifyLoginSuccess: invoking it opens the home screen through
 * the presenter's view.
 */
package com.galnodor.ui.account.singin

import kotlinx.coroutines.CoroutineScope

internal class NotifyLoginSuccessAgain(
    private val scope: CoroutineScope,
    private val presenter: SignInPresenter
) : () -> Unit {
    override operator fun invoke() {
        presenter.view.openHome()
    }
}
