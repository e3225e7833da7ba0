/*
 * Title, message and app-name arguments are string resource ids. WalletPresenter passes true for
 * isCardSave only after a card payment is chosen. The company is the client's company objectId, or
 * null.
 */
package com.galnodor.ui.wallet

import com.galnodor.data.db.models.Card
import com.parse.ParseObject

/**
 * What WalletPresenter and its pieces ask of the wallet screen.
 */
interface WalletView {
    fun showCards(cards: List<Card>)
    fun showActivePaymentMethod(method: String)
    fun showWalletValues(balance: Double, credits: Double)
    fun updatePaymentMethod(methodCurrent: String, isCardSave: Boolean)
    fun showPaymentResults(results: List<ParseObject>, company: String?)
    fun showCardSaveError()
    fun finishWithChange(change: Boolean)
    fun showPaymentCredits(status: Boolean)
    fun showAlertDialog(title: Int, description: Int, appName: Int)
    fun showError(message: Int)
    fun hideProgress()
}
