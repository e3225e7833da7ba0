/*
 * Zeroes the shown balance and credits when no client instance exists.
 */
package com.galnodor.ui.wallet

class ResetWalletDetails(private val requestWalletDetails: RequestWalletDetails) : () -> Unit {
    override fun invoke() {
        requestWalletDetails.presenter.view.showWalletValues(0.0, 0.0)
    }
}
