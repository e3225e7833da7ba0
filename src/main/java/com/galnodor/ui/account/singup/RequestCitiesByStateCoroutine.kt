/*
 * Loads the active cities of the given state from Parse, ordered by name, and fills both the
 * presenter's cache and the view's city list. find() runs inside the suspend call, and each view
 * update is posted to the main thread. An empty result or a ParseException shows a message instead
 * of a list.
 */
package com.galnodor.ui.account.singup

import com.mobapps.client.like.R
import com.galnodor.util.ViewUtils.runOnMainThread
import com.parse.ParseException
import com.parse.ParseObject
import com.parse.ParseQuery

class RequestCitiesByStateCoroutine(private val state: ParseObject?, private val presenter: SignUpPresenter) {
    suspend operator fun invoke() {
        try {
            val query = ParseQuery.getQuery<ParseObject>("Cidade")
            query.setLimit(900)
            val filteredQuery = query.selectKeys(listOf("objectId", "estado", "nome"))
                .whereEqualTo("status", true)
                .orderByAscending("nome")
            filteredQuery.whereEqualTo("estado", ParseObject.createWithoutData("Estado", state?.objectId))
            val list = query.find()
            // An empty result puts an error on the city field, so no city list is shown.
            if (list.isNotEmpty()) {
                val cityNames = list.map { it.getString("nome") }
                // The cache gets the full objects and the view gets only their names, in the same
                // order.
                presenter.cacheCities(list)
                runOnMainThread {
                    presenter.view.showCities(cityNames)
                }
            } else {
                runOnMainThread {
                    presenter.view.showFieldError("ERROR_CITY", R.string.fragment_sign_up_no_cities_available_message)
                }
            }
        } catch (e: ParseException) {
            e.printStackTrace()
            // A failed query is told as a connection failure; picking the state again retries.
            runOnMainThread {
                presenter.view.showMessageCode(R.string.fragment_sign_connection_error_message)
            }
        }
    }
}
