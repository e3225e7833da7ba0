package com.galnodor.ui.wallet

import com.galnodor.client.CityCache
import com.galnodor.client.PaymentMethod
import com.galnodor.core.ClientManager
import com.galnodor.util.ViewUtils

class PaymentMethodRequest(
    val presenter: WalletPresenter,
    private val latitude: Double,
    private val longitude: Double,
) {
    suspend fun run() {
        try {
            // Without a client instance nothing is posted to the main thread, so the view gets
            // neither methods nor an error.
            val client = ClientManager.ensureInstance().getInstance() ?: return

            // Busca cidade pela posição atual
            val idCity = client.getCity()?.objectId
            val city = if (idCity != null) {
                CityCache.getCityById(idCity, latitude, longitude)
            } else {
                CityCache.getCityIdByLocation(latitude, longitude)
            }
            // A null city leaves cityIds null, which falls back to listing every active payment
            // method.
            val cityIds = if (city != null) CityCache.getPaymentMethods(city) else null

            // Se tiver cityIds deve chamar o método que lista pelo objectId
            // Se não deve chamar o método que lista todos e ativos
            val result = if (cityIds != null) {
                PaymentMethod.getPaymentMethodsByIds(cityIds)
            } else {
                PaymentMethod.getAllActivePayments()
            }

            ViewUtils.runOnMainThread(ShowPaymentMethods(result, client, this))
        } catch (e: Exception) {
            e.printStackTrace()
            ViewUtils.runOnMainThread(ShowPaymentMethodError(this))
        }
    }
}
