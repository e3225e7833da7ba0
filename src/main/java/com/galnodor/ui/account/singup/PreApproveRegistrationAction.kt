package com.galnodor.ui.account.singup

/**
 * The config flag selects the screen: the pre-approved dialog, or straight home.
 */
class PreApproveRegistrationAction(private val presenter: SignUpPresenter) :
    () -> Unit {
    override operator fun invoke() {
        if (presenter.configApp.preApproveRegistration) {
            presenter.view.showPreApprovedDialog(null)
        } else {
            presenter.view.openHome(null)
        }
    }

}
