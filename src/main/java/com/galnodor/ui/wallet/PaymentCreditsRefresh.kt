package com.galnodor.ui.wallet

import com.galnodor.client.PaymentMethod

class PaymentCreditsRefresh(private val setDefaultCard: SetDefaultCard) : () -> Unit {
    override fun invoke() {
        // Makes paying with the card the active method before showing the credits.
        setDefaultCard.presenter.selectCardPayment(PaymentMethod.PAY_IN_APP, setDefaultCard.cardId)

        // Credits come from the session, not a new fetch.
        val paymentCredits = setDefaultCard.presenter.sessionManager.paymentCredits
        setDefaultCard.presenter.view.showPaymentCredits(paymentCredits)
    }
}
