/*
 * Opens the SMS dialog on the presenter's view when invoked.
 */
package com.galnodor.ui.account.singup

class ShowSmsDialogAction(private val presenter: SignUpPresenter) :
    () -> Unit {

    override fun invoke() {
        presenter.view.showSmsDialog()
    }

}
