/*
 * Shows the sign-up register error message on the presenter's view when invoked.
 */
package com.galnodor.ui.account.singup

import com.mobapps.client.like.R

class RegisterErrorMessageAction(private val presenter: SignUpPresenter) : () -> Unit {
    override fun invoke() {
        presenter.view.showMessageCode(R.string.sign_up_register_error_message)
    }
}
