package com.galnodor.ui.account.singup

/**
 * Both branches pass the same client id; the config flag only selects which screen opens.
 */
class PreApproveRegistrationAction(private val presenter: SignUpPresenter) :
    () -> Unit {
    override operator fun invoke() {
        if (presenter.configApp.preApproveRegistration) {
            presenter.view.showPreApproved(presenter.configApp.clientId())
        } else {
            presenter.view.showRegistration(presenter.configApp.clientId())
        }
    }

}
