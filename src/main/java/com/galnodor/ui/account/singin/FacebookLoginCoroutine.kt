/*
 * Suspending wrapper that delegates to the presenter's Facebook user sync.
 */
package com.galnodor.ui.account.singin

internal class FacebookLoginCoroutine(
    private val presenter: SignInPresenter
) {
    suspend operator fun invoke() {
        presenter.syncFacebookUser()
    }

}
