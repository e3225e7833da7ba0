package com.galnodor.services

import com.galnodor.MobAppsApplication
import com.galnodor.core.AppNotificationManager
import com.galnodor.core.ClientManager
import com.galnodor.data.db.AppRoomDatabase
import com.galnodor.data.db.models.Notifications
import com.galnodor.ui.notification.NotificationActivity
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/**
 * Receives the FCM messages of the ride company's server and hands them to AppNotificationManager.
 *
 * Data keys the sender uses (all values strings), checked in this order:
 * - ride status: KEY_RIDE_ID with KEY_STATUS, the Corrida's new StatusCorrida objectId (RideStatus);
 * - ride not started: KEY_RIDE_ID with KEY_REASON, one of "doesNotAcceptPaymentMethod",
 *   "doesNotAcceptService", "hasNoDrivers";
 * - chat: KEY_CHAT, the text the driver wrote;
 * - app update: KEY_VERSION, the newest version code, with KEY_INTENSITY, "force" or "reminder";
 * - anything else is a general message, kept in the inbox: KEY_TITLE, KEY_ALERT (the text) and the
 *   optional KEY_IMAGE (picture URL), KEY_LINK (URL) and KEY_COUPON (coupon code).
 */
class MessagingService : FirebaseMessagingService() {

    companion object {
        const val KEY_RIDE_ID = "rideId"
        const val KEY_STATUS = "status"
        const val KEY_REASON = "reason"
        const val KEY_CHAT = "chat"
        const val KEY_VERSION = "version"
        const val KEY_INTENSITY = "intensity"
        const val KEY_TITLE = "title"
        const val KEY_ALERT = "alert"
        const val KEY_IMAGE = "image"
        const val KEY_LINK = "link"
        const val KEY_COUPON = "coupon"
    }

    override fun onNewToken(token: String) {
        ClientManager.updateDeviceToken(token)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        val data = message.data
        val rideId = data[KEY_RIDE_ID]
        when {
            rideId != null && data[KEY_STATUS] != null ->
                AppNotificationManager.updateRideStatus(this, data[KEY_STATUS]!!, rideId)
            rideId != null && data[KEY_REASON] != null ->
                AppNotificationManager.handlerRideNotStarted(this, rideId, data[KEY_REASON]!!)
            data[KEY_CHAT] != null -> AppNotificationManager.showChatNotification(this, data[KEY_CHAT]!!)
            data[KEY_VERSION] != null ->
                AppNotificationManager.storeSessionValues(this, data[KEY_INTENSITY], data[KEY_VERSION])
            else -> {
                val title = data[KEY_TITLE] ?: ""
                val alert = data[KEY_ALERT] ?: ""
                val image = data[KEY_IMAGE] ?: ""
                val link = data[KEY_LINK] ?: ""
                val coupon = data[KEY_COUPON] ?: ""
                // Absent values stay null in the inbox, so the opened message shows no empty image
                AppRoomDatabase.getInstance(this).notificationsDao().insert(Notifications().apply {
                    this.title = title; this.message = alert
                    this.image = data[KEY_IMAGE]; this.link = data[KEY_LINK]; this.coupon = data[KEY_COUPON]
                })
                // The coupon received by push, which CouponsPresenter revalidates and forgets
                if (coupon.isNotEmpty()) (application as MobAppsApplication).sessionManager.setCouponPush(coupon)
                AppNotificationManager.broadcastNewNotification(this, title, alert, coupon, image)
                AppNotificationManager.showPushNotification(this, title, alert, image, link,
                    NotificationActivity.createIntent(this, title, alert, image, link, coupon))
            }
        }
    }
}
