package com.galnodor.ui.wallet

import com.galnodor.client.Client
import com.galnodor.client.Wallet

class ShowWalletDetails(
    private val wallet: Wallet,
    private val client: Client,
    private val requestWalletDetails: RequestWalletDetails,
) : () -> Unit {
    /**
     * Posted through runOnMainThread; shows the fetched wallet's balance and credits.
     */
    override fun invoke() {
        requestWalletDetails.presenter.view.showWalletValues(wallet.balance, wallet.credits)
    }
}
