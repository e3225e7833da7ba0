/*
 * Reads or deletes the stored notifications through the Room DAO and shows the outcome on the
 * NotificationsView. Each public method starts a coroutine through the presenter's launch, calls
 * the DAO, and hands every view update to runOnMainThread. Any exception leaves the view in its
 * empty state with an error shown.
 */
package com.galnodor.ui.notification

import android.util.Log
import com.galnodor.core.presenter.BasePresenter
import com.galnodor.data.db.AppRoomDatabase
import com.galnodor.util.ViewUtils.runOnMainThread
import kotlinx.coroutines.launch

class NotificationsPresenter(private val view:NotificationsView, private val database: AppRoomDatabase):
    BasePresenter() {
    companion object {
        private const val TAG = "NotificationsPresenter"
    }

    fun clearNotifications(){
        Log.d(TAG, "clearNotifications: ")
        launch {
            try {
                database.notificationsDao().clear()
                runOnMainThread {
                    view.showEmpty()
                }

            }catch (e:Exception) {
                e.printStackTrace()
                Log.d(TAG, "clearNotifications: error: ${e.message}")
                runOnMainThread {
                    // The empty state is set before the error, the same order used in
                    // loadNotifications.
                    view.showEmpty()
                    view.showError()
                }
            }
        }

    }

    fun loadNotifications() {
        Log.d(TAG, "loadNotifications: ")
        launch {
            try {
                val listNotifications=database.notificationsDao().getAll()

                // An empty result shows the empty state rather than an empty list, and any
                // non-empty list goes to the view exactly as getAll returned it.
                if(listNotifications.isEmpty()) {
                    runOnMainThread {
                        view.showEmpty()
                    }
                }
                else {
                    runOnMainThread {
                        view.showNotifications(listNotifications)
                    }
                }

            }catch (e:Exception) {
                // Unlike clearNotifications, this failure path neither logs nor prints the
                // exception.
                runOnMainThread {
                    view.showEmpty()
                    view.showError()
                }
            }
        }
    }
}
