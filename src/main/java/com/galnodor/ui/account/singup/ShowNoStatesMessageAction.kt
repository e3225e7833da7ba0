/*
 * Marks the states field with a no-states-available message on the presenter's view.
 */
package com.galnodor.ui.account.singup

import com.mobapps.client.like.R

class ShowNoStatesMessageAction(private val presenter: SignUpPresenter) : () -> Unit {
    override fun invoke() {
        presenter.view.showFieldError(
            "ERROR_STATES",
            R.string.fragment_sign_up_no_states_available_message
        )
    }

}
