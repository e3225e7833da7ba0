package com.galnodor.ui.account.singin

private class FacebookLoginCoroutine(
    private val presenter: SignInPresenter
) {
    /**
     * Delegates entirely to the presenter's Facebook user sync, in the caller's coroutine.
     */
    suspend operator fun invoke() {
        presenter.syncFacebookUser()
    }

}
