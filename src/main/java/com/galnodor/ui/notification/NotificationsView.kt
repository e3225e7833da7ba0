package com.galnodor.ui.notification

import com.galnodor.data.db.models.Notifications

/** The inbox screen as NotificationsPresenter drives it. */
interface NotificationsView {
    fun showNotifications(notifications: List<Notifications>)
    fun showEmpty()
    fun showError()
}
