package com.galnodor.ui.wallet

import com.galnodor.client.Client
import com.parse.ParseObject

class ShowPaymentMethods(
    private val result: List<ParseObject>,
    private val client: Client,
    private val paymentMethodRequest: PaymentMethodRequest,
) : () -> Unit {
    /** Shows the city's methods; the voucher needs the client's company. */
    override fun invoke() {
        paymentMethodRequest.presenter.view.showPaymentResults(result, client.getCompany()?.objectId)
    }
}
