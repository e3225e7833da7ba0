package com.galnodor.ui.account.singin

import kotlinx.coroutines.CoroutineScope

private class NotifyLoginSuccess(
    private val scope: CoroutineScope,
    private val presenter: SignInPresenter
) : () -> Unit {

    /**
     * Tells the view sign-in succeeded, synchronously on whatever thread calls invoke.
     */
    override operator fun invoke() {
        presenter.view.onSignInSuccess()
    }

}
