/*
 * Starts the sign-up flow by asking the presenter for all states.
 */
package com.galnodor.ui.account.singup

import kotlinx.coroutines.CoroutineScope

class SignUpStartCoroutine(private val presenter: SignUpPresenter) {
    suspend operator fun CoroutineScope.invoke() {
        presenter.requestAllStates()
    }
}
