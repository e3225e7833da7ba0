/*
 * Loads ride history page by page into a LiveData list for the view. loadRides runs in the
 * presenter's coroutine scope, gets a client, fetches rides after the given offset, and then shows
 * an error, shows an empty state, or posts the page. A flag stops further loads once a page comes
 * back empty.
 */
package com.galnodor.ui.historic

import android.util.Log
import androidx.lifecycle.MutableLiveData
import com.galnodor.client.Ride
import com.galnodor.core.ClientManager
import com.galnodor.core.presenter.BasePresenter
import com.galnodor.util.ViewUtils
import kotlinx.coroutines.launch

class RideHistoricPresenter(val view: RideHistoricView) : BasePresenter() {
    /**
     * Starts as an empty list so the first load's empty check sees no earlier data; each posted
     * page replaces the whole value.
     */
    val rideList = MutableLiveData<List<Ride>>().apply { value = emptyList() }
    var listFinish = false
    /**
     * Loads the next page of rides and posts that page to [rideList].
     *
     * @param skip number of loaded rides.
     */
    fun loadRides(skip: Int = 0) {
        Log.d(TAG, "loadRides skip:$skip")

        // Once an empty page has been received, every later call returns without fetching.
        if (listFinish) return
        launch {
            try {
                val client = ClientManager.ensureInstance().getInstance()
                if (client == null) {
                    ViewUtils.runOnMainThread { view.showError() }
                    return@launch
                }
                val rides = Ride.getAllRides(skip, client)
                // Empty state shows only when no rides were shown before and this fetch returned
                // none; an empty later page instead sets listFinish.
                if (rideList.value.isNullOrEmpty() && rides.isNullOrEmpty()) {
                    //No data
                    ViewUtils.runOnMainThread {
                        view.showEmpty()
                    }
                } else {
                    listFinish = rides.isEmpty()
                    rideList.postValue(rides)

                }

            } catch (e: Exception) {
                e.printStackTrace()
                // Any exception thrown while getting the client or fetching rides ends in the
                // error view.
                ViewUtils.runOnMainThread { view.showError() }

            }
        }
    }

    companion object {
        private const val TAG = "RideHistoricPresenter"
    }
}
