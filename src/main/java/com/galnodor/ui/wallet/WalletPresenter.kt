package com.galnodor.ui.wallet

import android.content.Context
import com.galnodor.client.PaymentMethod
import com.galnodor.config.AppConfigManager
import com.galnodor.config.PassengerPrefs
import com.galnodor.core.presenter.BasePresenter
import com.galnodor.data.db.AppRoomDatabase
import com.mobapps.client.like.R
import kotlinx.coroutines.launch

/**
 * The wallet screen's logic: stored cards, balance and credits, the city's payment methods and the
 * chosen method. Network work runs in the pieces of this package.
 */
class WalletPresenter(
    val view: WalletView,
    val sessionManager: PassengerPrefs,
    private val appConfig: AppConfigManager,
) : BasePresenter() {

    val cardDao = AppRoomDatabase.getInstance(view as Context).cardDao()
    private var backToSelect = false

    fun start() {
        view.showPaymentCredits(sessionManager.paymentCredits)
        reload()
    }

    /** Cards, active method and wallet values again; the city's methods are loaded once. */
    fun reload() {
        view.showCards(cardDao.getAll())
        view.showActivePaymentMethod(sessionManager.paymentMethod)
        launch { RequestWalletDetails(this@WalletPresenter).run() }
    }

    fun setLocation(latitude: Double, longitude: Double) {
        launch { PaymentMethodRequest(this@WalletPresenter, latitude, longitude).run() }
    }

    /** Stores the method; Pix first warns (until "never show again"); a selection returns. */
    fun selectPaymentMethod(methodId: String, backToSelect: Boolean) {
        sessionManager.setPaymentMethod(methodId)
        view.updatePaymentMethod(methodId, false)
        if (methodId == PaymentMethod.PIX && sessionManager.isPixAlertEnabled) {
            view.showAlertDialog(R.string.wallet_pix_alert_title, R.string.wallet_pix_alert_message, R.string.app_name)
        } else if (backToSelect) {
            view.finishWithChange(true)
        }
    }

    fun setCreditsEnabled(enabled: Boolean) {
        sessionManager.setPaymentCredits(enabled)
    }

    /** A card of the list was chosen: it becomes the default card, here and on the server. */
    fun onItemSelected(cardId: String, backToSelect: Boolean) {
        this.backToSelect = backToSelect
        launch { SetDefaultCard(this@WalletPresenter, cardId).run() }
    }

    /** Records the method that pays with the default card as the active one; the list shows the new default. */
    fun selectCardPayment(methodId: String, cardId: String) {
        sessionManager.setPaymentMethod(methodId)
        view.showCards(cardDao.getAll())
        view.updatePaymentMethod(methodId, true)
        if (backToSelect) {
            view.finishWithChange(true)
        }
    }

    fun neverShowAgain() {
        sessionManager.setPixAlert(false)
    }

    fun onBack() {
        view.finishWithChange(true)
    }
}
