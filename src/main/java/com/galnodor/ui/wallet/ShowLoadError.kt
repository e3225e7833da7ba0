/*
 * Zeroes the shown balance and credits after a failed wallet load; only a ParseException with code
 * 100 also shows the network-failure message first.
 */
package com.galnodor.ui.wallet

import com.mobapps.client.like.R
import com.parse.ParseException

class ShowLoadError(
    private val requestWalletDetails: RequestWalletDetails,
    private val exception: Exception,
) : () -> Unit {
    override fun invoke() {
        if (exception is ParseException && exception.code == 100) {
            requestWalletDetails.presenter.view.showError(R.string.wallet_activity_wallet_details_message_network_fail)
        }

        requestWalletDetails.presenter.view.showWalletValues(0.0, 0.0)
    }
}
