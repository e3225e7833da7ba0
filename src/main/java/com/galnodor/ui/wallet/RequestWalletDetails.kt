/*
 * Loads the signed-in client's wallet, saves its balance as text in the session, then posts a view
 * update to the main thread: wallet details, zeroed values when there is no client, or an error.
 */
package com.galnodor.ui.wallet

import android.util.Log
import com.galnodor.core.ClientManager
import com.galnodor.util.ViewUtils

class RequestWalletDetails(val presenter: WalletPresenter) {
    suspend fun run() {
        try {
            val client = ClientManager.getInstance()
            if (client != null) {
                // A missing wallet or fetch result is thrown, so both reach the catch below and
                // show zeroed values.
                val clientWallet = client.getWallet() ?: throw Exception("User no have Wallet")

                val result = clientWallet.fetchWallet(client.objectId) ?: throw Exception("No wallet Result")

                presenter.sessionManager.setPaymentCreditsValue(result.balance.toString())

                ViewUtils.runOnMainThread(ShowWalletDetails(result, client, this))
            } else {
                ViewUtils.runOnMainThread(ResetWalletDetails(this))
            }
        } catch (e: Exception) {
            Log.d("WalletPresenter", "Exception: ${e.message}")
            e.printStackTrace()
            ViewUtils.runOnMainThread(ShowLoadError(this, e))
        }
    }
}
