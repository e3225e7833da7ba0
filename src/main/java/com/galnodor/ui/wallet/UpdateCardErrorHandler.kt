/*
 * Invoked as a no-argument function: shows the card-update error message, then hides the progress
 * indicator.
 */
package com.galnodor.ui.wallet

import com.mobapps.client.like.R

class UpdateCardErrorHandler(
    private val setDefaultCard: SetDefaultCard,
) : () -> Unit {
    override fun invoke() {
        setDefaultCard.presenter.view.showError(R.string.wallet_update_card_error)
        setDefaultCard.presenter.view.hideProgress()
    }
}
