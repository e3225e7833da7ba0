/*
 * Moves the default flag to the chosen card, first in the local card table and then in the
 * client's card array on the server, and reports the result on the main thread.
 */
package com.galnodor.ui.wallet

import com.galnodor.util.ParseKeys
import com.galnodor.util.ViewUtils
import com.parse.ParseObject
import org.json.JSONArray

/**
 * Makes the chosen card the default one in Room and in the client's card list on the server.
 */
class SetDefaultCard(val presenter: WalletPresenter, val cardId: String) {
    suspend fun run() {
        try {
            // A non-numeric id throws here, before anything is changed, and ends in the error
            // handler below.
            val id = cardId.toInt()
            // Clearing first and then setting one row leaves exactly one local default.
            presenter.cardDao.clearDefault()
            presenter.cardDao.setDefaultById(id)
            // The fetch and the save below block, so this must run off the main thread, as the
            // presenter's coroutine does.
            val client = ParseObject.createWithoutData(ParseKeys.CLIENT_CLASS, presenter.sessionManager.passengerId)
                .fetch<ParseObject>()
            // With no array stored, the loop does nothing and an empty array is saved.
            val cards = client.getJSONArray(ParseKeys.CLIENT_CARDS) ?: JSONArray()
            for (i in 0 until cards.length()) {
                val card = cards.getJSONObject(i)
                // For example, choosing id 7 sets 1 on the entry whose id is 7 and 0 on every
                // other entry.
                card.put("isDefault", if (card.optInt("id") == id) 1 else 0)
            }
            client.put(ParseKeys.CLIENT_CARDS, cards)
            client.save()
            ViewUtils.runOnMainThread(PaymentCreditsRefresh(this))
        } catch (e: Exception) {
            e.printStackTrace()
            // Any failure, whether a bad id, the fetch or the save, ends here.
            ViewUtils.runOnMainThread(UpdateCardErrorHandler(this))
        }
    }
}
