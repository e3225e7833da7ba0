/*
 * Shows the payment-methods error message and then hides the wallet screen's progress indicator.
 */
package com.galnodor.ui.wallet

import com.mobapps.client.like.R

class ShowPaymentMethodError(private val paymentMethodRequest: PaymentMethodRequest) : () -> Unit {
    override fun invoke() {
        paymentMethodRequest.presenter.view.showError(R.string.wallet_payment_methods_error)
        paymentMethodRequest.presenter.view.hideProgress()
    }
}
