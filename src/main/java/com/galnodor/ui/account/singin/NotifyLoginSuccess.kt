/*
 * Callback that sends the presenter's view to the home screen when invoked.
 */
package com.galnodor.ui.account.singin

import kotlinx.coroutines.CoroutineScope

internal class NotifyLoginSuccess(
    private val scope: CoroutineScope,
    private val presenter: SignInPresenter
) : () -> Unit {

    override operator fun invoke() {
        presenter.view.openHome()
    }

}
