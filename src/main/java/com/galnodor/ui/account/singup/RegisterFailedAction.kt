/*
 * Invoked as a no-argument function, shows that same register error message code.
 */
package com.galnodor.ui.account.singup

import com.mobapps.client.like.R

class RegisterFailedAction(private val presenter: SignUpPresenter) : () -> Unit {
    override fun invoke() {
        presenter.view.showMessageCode(R.string.sign_up_register_error_message)
    }
}
