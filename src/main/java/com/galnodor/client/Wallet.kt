package com.galnodor.client

import com.parse.ParseClassName
import com.parse.ParseObject
import com.parse.ParseQuery

/**
 * The client's wallet: the balance that pays rides and the credits given to the client.
 */
@ParseClassName("Carteira")
class Wallet : ParseObject() {

    val balance: Double
        get() = getDouble("saldo")

    val credits: Double
        get() = getDouble("creditos")

    /** The wallet's current row, when it belongs to the client; blocks on the network. */
    fun fetchWallet(clientId: String?): Wallet? = fetchWallet(this, clientId)

    companion object {
        @JvmStatic
        fun fetchWallet(wallet: Wallet, clientId: String?): Wallet? {
            if (clientId == null) return null
            return ParseQuery.getQuery(Wallet::class.java)
                .whereEqualTo("objectId", wallet.objectId)
                .whereEqualTo("cliente", createWithoutData(Client::class.java, clientId))
                .find().firstOrNull()
        }
    }
}
