/*
 * Prefixes the Brazilian real symbol to the price, formatted to two decimals with the default
 * locale's separator.
 */
package com.galnodor.util

import java.util.Currency
import java.util.Locale

class PriceFormatter {
    fun formatPrice(price: Double): String {
        val localeBR = Locale("pt", "BR")
        val currencyBR = Currency.getInstance(localeBR)
        val symbol = currencyBR.symbol
        val priceFormated = String.format("%.2f", price)
        return symbol + priceFormated
    }
}
