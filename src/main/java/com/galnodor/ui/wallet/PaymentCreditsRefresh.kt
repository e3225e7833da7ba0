package com.galnodor.ui.wallet

class PaymentCreditsRefresh(private val setDefaultCard: SetDefaultCard) : () -> Unit {
    override fun invoke() {
        // Tracks the event with the card id before showing the credits.
        setDefaultCard.presenter.trackEvent("VD5cfPDBvE", setDefaultCard.cardId)

        // Credits come from the session, not a new fetch.
        val paymentCredits = setDefaultCard.presenter.sessionManager.paymentCredits
        setDefaultCard.presenter.view.showPaymentCredits(paymentCredits)
    }
}
