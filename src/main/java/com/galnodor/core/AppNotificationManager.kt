/*
 * Turns ride status updates, chat messages and push messages into local broadcasts and system
 * notifications. A status enters through updateRideStatus, which drops repeats and updates for
 * other rides, records the status in the session and picks one handler per status. Most handlers
 * send a local broadcast at once, then launch a main-thread coroutine that looks up the ride and
 * builds the notification text from the ride's service category. The object keeps one mutable
 * field, the cached driver, which driverOnSite and rideAccept both read and replace. Channels must
 * exist through createChannels before notifications posted to them show on Android O and later.
 */
package com.galnodor.core

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.mobapps.client.like.BuildConfig
import com.mobapps.client.like.R
import com.galnodor.MobAppsApplication
import com.galnodor.client.Driver
import com.galnodor.client.PaymentMethod
import com.galnodor.config.RideStatus
import com.galnodor.config.payment.DefaultMode
import com.galnodor.config.payment.MarkerCategory
import com.galnodor.ui.chat.ChatActivity
import com.galnodor.ui.ride.rideinprogress.TrafficCorrida
import com.galnodor.ui.riderequest.ConfirmarActivity
import com.galnodor.util.AppUtils
import com.galnodor.util.ImageLoader
import com.galnodor.util.ParseKeys
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Stateless apart from the cached driver, so every caller shares that one cache.
 */
object AppNotificationManager {

    private const val TAG = "AppNotificationManager"
    private const val PUSH_CHANNEL_ID = "MOBAPPS_com.mobapps.client.like"
    private const val RIDE_CHANNEL_ID = "RIDE_CHANNEL_IDcom.mobapps.client.like"
    private const val DETAILS_CHANNEL_ID = "DETAILS_CHANNEL_IDcom.mobapps.client.like"
    private const val CHAT_CHANNEL_ID = "CHAT_CHANNEL_IDcom.mobapps.client.like"

    /**
     * The full-screen builder always posts under this ID, so the full-screen notices for accept,
     * cancel, finish and not-started replace one another.
     */
    private const val RIDE_ACCEPT_NOTIFICATION_ID = 342

    /**
     * Cached across calls and fetched again when the ride's driver is another one.
     */
    private var driver: Driver? = null

    /**
     * Entry point for a status update of a ride; context must resolve to a MobAppsApplication,
     * because applicationContext is cast to it.
     */
    fun updateRideStatus(context: Context, status: String, rideId: String) {
        Log.d(TAG, "updateStatusRace - RideId:$rideId Status:$status")

        context.applicationContext?.let { application ->
            application as MobAppsApplication

            // Each status is acted on once per ride. rideStatus holds the last status handled, and
            // any update for a ride other than the stored current ride is dropped, even when its
            // status is new.
            val lastRideId = application.sessionManager.storedRideId

            /* Verifica se o status já foi notificado */
            if (application.sessionManager.rideStatus == status && lastRideId == rideId) {
                // Same ride and same status as the last one handled, so nothing is sent again.
                return
            }

            /* Verifica se a atualização de status é de corridas anteriores */
            if (lastRideId != rideId) {
                // Also reached when no ride is stored, because the stored ID then differs from any
                // incoming rideId.
                return
            }

            // The status is stored before dispatch, including statuses that match no branch below.
            // An ACCEPTED that arrives while no search runs is therefore recorded, and a
            // later repeat of it for the same ride returns early.
            application.sessionManager.rideStatus = status

            // The first branch that matches wins. Only DRIVER_ON_SITE is compared without case, so
            // "driver_on_site" is handled while a lower-case ACCEPTED matches nothing and is only
            // recorded.
            when {

                status == RideStatus.CANCELED_BY_DRIVER -> rideCancelByDriver(context, application, rideId)

                status == RideStatus.FINISHED -> rideFinished(context, lastRideId, application)

                status == RideStatus.PASSENGER_EMBARKED -> passengerEmbarked(context, application, rideId)

                status == RideStatus.ACCEPTED ->
                    if (application.sessionManager.isSearching) {
                        // rideAccept clears the searching flag, so only the first ACCEPTED of a
                        // search reaches it.
                        rideAccept(context, application, rideId)
                    }
                status.equals(RideStatus.DRIVER_ON_SITE, ignoreCase = true) -> driverOnSite(context, application, rideId)
            }
        }
    }

    /**
     * The broadcast goes out only while TrafficCorrida is visible. The notification goes out only
     * while the app is in the background, and never for a DefaultMode category.
     */
    private fun driverOnSite(context: Context, application: MobAppsApplication, rideId: String) {
        Log.d(TAG, "driverOnSite rideId:$rideId")
        // This is the default category, replaced when the ride has a service.
        var placeType = application.appConfigCloud.createMarkerCategory()

        // A screen that is not visible would not act on the broadcast, so none is sent.
        if (TrafficCorrida.isVisible) {
            LocalBroadcastManager.getInstance(context).sendBroadcast(Intent(ParseKeys.ACTION_DRIVER_ON_SITE))
        }
        if (!MobAppsApplication.isForeground) {
            CoroutineScope(Dispatchers.Main).launch {

                // If the ride is not found, placeType stays the default category from
                // appConfigCloud.
                val ride = RideManager.getInstance().getRideById(rideId)
                ride?.service?.let {
                    placeType = AppUtils.toMarkerCategory(context,
                            AppUtils.toPlaceType(it))
                }

                // With the default category nothing is posted, so a ride without a service gets no
                // driver-on-site notice.
                if (placeType is DefaultMode)
                    return@launch

                // The cache is refreshed when empty or when it holds another driver. For example,
                // a cached driver "A" and a ride whose driver is "B" trigger a fetch, while "B"
                // and "B" reuse the cache. If the ride is missing, its driver ID is null and any
                // cached driver with an ID is fetched again.
                if (driver == null || driver?.objectId != ride?.driver?.objectId) {
                    driver = RideManager.getInstance().getDriverByRide(rideId)
                }

                val title = context.getString(R.string.handler_notification_driver_on_site)
                // If the driver lookup returns null, the name and plate arguments are null and are
                // formatted into the text as such.
                val message = context.getString(R.string.handler_notification_message,
                        placeType.getLocalizedText(R.array.category_driver), driver?.lastName, driver?.firstName, driver?.plate)
                val pIntent = TrafficCorrida.getNotificationIntent(context)

                showNotification(context, title, message, placeType, pIntent)
            }
        }
    }

    /**
     * Public, unlike the other status handlers, and updateRideStatus never reaches it. It posts
     * only in the background and, unlike driverOnSite, also posts for the DefaultMode category.
     */
    fun driverOnTheWay(context: Context, application: MobAppsApplication, rideId: String) {
        Log.d(TAG, "driverOnTheWay rideId:$rideId")
        var placeType = application.appConfigCloud.createMarkerCategory()

        if (!MobAppsApplication.isForeground) {
            CoroutineScope(Dispatchers.Main).launch {

                val ride = RideManager.getInstance().getRideById(rideId)
                ride?.service?.let {
                    placeType = AppUtils.toMarkerCategory(context,
                            AppUtils.toPlaceType(it))
                }

                val title = context.getString(R.string.app_name)
                val message = context.getString(R.string.handler_notification_driver_on_the_way,
                        placeType.getLocalizedText(R.array.category_driver))
                val pIntent = TrafficCorrida.getNotificationIntent(context)

                showNotification(context, title, message, placeType, pIntent)
            }
        }
    }

    /**
     * Registers the four channels the builders below post to. On versions before O the whole body
     * is skipped, since the builders' channel IDs are then ignored.
     */
    fun createChannels(context: Context){
        // Create notification INITIALIZE
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Log.d(TAG, "initialize: creating channel")
            val nManager = context.getSystemService(
                NotificationManager::class.java
            )

            // The push channel uses default importance, while ride, chat and details use high
            // importance. This difference decides which notices may pop up over other apps.
            val channel = NotificationChannel(
                PUSH_CHANNEL_ID,
                "push_service", NotificationManager.IMPORTANCE_DEFAULT
            )
            channel.lockscreenVisibility = Notification.VISIBILITY_PRIVATE
            channel.lightColor = android.graphics.Color.BLUE

            // Creating a channel whose ID already exists does not change its importance, so a
            // later change to these values does not reach installs that already have the channel.
            nManager?.createNotificationChannel(channel)

            // RIDE_CHANNEL_ID
            val rideChannel = NotificationChannel(
                RIDE_CHANNEL_ID,
                "ride_channel",
                NotificationManager.IMPORTANCE_HIGH
            )
            rideChannel.enableLights(true)
            rideChannel.enableVibration(true)
            rideChannel.lightColor = android.graphics.Color.BLUE
            nManager?.createNotificationChannel(rideChannel)

            // CHAT_CHANNEL_ID
            val chatChannel = NotificationChannel(
                CHAT_CHANNEL_ID,
                "chat_notification",
                NotificationManager.IMPORTANCE_HIGH
            )
            nManager?.createNotificationChannel(chatChannel)

            // DETAILS_CHANNEL_ID
            val detailsChannel = NotificationChannel(
                DETAILS_CHANNEL_ID,
                "details_notification",
                NotificationManager.IMPORTANCE_HIGH
            )
            nManager?.createNotificationChannel(detailsChannel)

        }
    }

    /**
     * Posting again with an ID already showing replaces that notification instead of adding a
     * second one.
     */
    private fun notifySystem(context: Context, notification: Notification, notificationId: Int) {
        val nManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nManager.notify(notificationId, notification)
    }

    /**
     * Standard heads-up style notice on the ride channel, opening activityIntent when tapped and
     * dismissed by the tap.
     */
    private fun showNotification(context: Context, title: String, message: String, placeType: MarkerCategory, activityIntent: Intent) {
        Log.d(TAG, "showNotification title:$title message:$message")
        // Request code 0 with FLAG_CANCEL_CURRENT cancels any earlier PendingIntent matching this
        // intent, so an old notice can no longer open the activity with stale extras.
        val intent = PendingIntent.getActivity(
                context, 0, activityIntent, PendingIntent.FLAG_CANCEL_CURRENT
        )

        // The long message is shown expanded through BigTextStyle. Priority 1 equals
        // NotificationCompat.PRIORITY_HIGH, which matters on versions before O where no channel
        // importance applies.
        val builder = NotificationCompat.Builder(context, RIDE_CHANNEL_ID)
                .setContentIntent(intent).setTicker(BuildConfig.APPLICATION_ID)
                .setContentTitle(title).setContentText(message).setContentIntent(intent).setAutoCancel(true)
                .setStyle(NotificationCompat.BigTextStyle().bigText(message))
                .setColor(ContextCompat.getColor(context, R.color.primary)).setPriority(1)
                .setSmallIcon(placeType.notificationIcon)

        // Fixed ID, so each ride notice from this method replaces the previous one rather than
        // stacking.
        this.notifySystem(context, builder.build(), 244)
    }

    /**
     * Used for accept, cancel, finish and not-started when the device is a Xiaomi or runs Android
     * Q or later. The intent is given as a full-screen intent so it can open over the lock screen,
     * and the same intent serves as the tap target and as the single action button.
     */
    private fun showFullScreenNotification(context: Context, title: String, message: String, placeType: MarkerCategory, activityIntent: Intent) {
        Log.d(TAG, "showNotificationWithFullScreen:")

        // FLAG_UPDATE_CURRENT keeps the existing PendingIntent and only replaces its extras,
        // unlike the cancel flag used in showNotification.
        val intent = PendingIntent.getActivity(
            context, 0, activityIntent, PendingIntent.FLAG_UPDATE_CURRENT
        )

        // CATEGORY_CALL with PRIORITY_MAX raises this notice above ordinary ride updates. The
        // vibration pattern alternates pause and buzz in milliseconds: no delay, 250 on, 500 off,
        // 1000 on, then three short 100 ms steps.
        val builder = NotificationCompat.Builder(context, RIDE_CHANNEL_ID)
            .setSmallIcon(placeType.notificationIcon)
            .setContentTitle(title)
            .setContentText(message)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setFullScreenIntent(intent, true)
            .setContentIntent(intent)
            .setAllowSystemGeneratedContextualActions(false)
            .setVibrate(longArrayOf(0, 250, 500, 1000,100,100,100))
            .setAutoCancel(true)
        builder.addAction(
            R.drawable.ic_view_list,
            context.getString(R.string.handler_notification_action_see),
            intent)

        this.notifySystem(context, builder.build(), RIDE_ACCEPT_NOTIFICATION_ID)
    }

    /**
     * The broadcast is sent in every case, and the notice only in the background. A DefaultMode
     * category picks the package wording, and any service category picks the passenger wording.
     */
    private fun passengerEmbarked(context: Context, application: MobAppsApplication, rideId: String) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(Intent(ParseKeys.ACTION_PASSENGER_EMBARKED).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        })
        var placeType = application.appConfigCloud.createMarkerCategory()
        if (!MobAppsApplication.isForeground) {
            CoroutineScope(Dispatchers.Main).launch {
                val ride = RideManager.getInstance().getRideById(rideId)
                ride?.service?.let {
                    placeType = AppUtils.toMarkerCategory(context, AppUtils.toPlaceType(it))
                }


                val msgGoing = if (placeType is DefaultMode)
                    R.string.handler_notification_package_going_to_destination
                else
                    R.string.handler_notification_passenger_going_to_destination

                val title = context.getString(msgGoing)
                val message = context.getString(R.string.app_name)

                val intent = TrafficCorrida.getNotificationIntent(context)

                // Arguments are passed as (message, title), so the app name becomes the
                // notification title and the destination text its body.
                showNotification(context, message, title, placeType, intent)

            }
        }
    }

    /**
     * Always marks the ride as in progress and ends the search before any lookup. The user-facing
     * part then differs by state: in the foreground only a broadcast is sent, while in the
     * background a notification appears and ConfirmarActivity is shown or offered.
     */
    private fun rideAccept(context: Context, application: MobAppsApplication, rideId: String) {
        Log.d(TAG, "rideAccept:  isForeground:${MobAppsApplication.isForeground}")
        var placeType = application.appConfigCloud.createMarkerCategory()

        // With the search marked over, a repeated ACCEPTED no longer passes the isSearching
        // check in updateRideStatus.
        application.sessionManager.isRideInProgress = true
        application.sessionManager.setSearching(false)
        // Rewrites the status updateRideStatus has just stored, so a direct call still leaves
        // ACCEPTED as the recorded status.
        application.sessionManager.rideStatus = RideStatus.ACCEPTED

        CoroutineScope(Dispatchers.Main).launch {

            val ride = RideManager.getInstance().getRideById(rideId)
            ride?.service?.let {
                placeType = AppUtils.toMarkerCategory(context, AppUtils.toPlaceType(it))
            }

            ride?.let {
                // Only set when the ride is found, so a failed lookup keeps the value from an
                // earlier ride.
                application.sessionManager.isUsePixInRide = ride.methodPayment?.objectId == PaymentMethod.PIX
            }

            val message: String
            if (driver == null || driver?.objectId != ride?.driver?.objectId) {
                driver = RideManager.getInstance().getDriverByRide(rideId)
            }

            // The detailed text with name and plate is used only when a driver was found.
            // Otherwise the shorter text names only the category.
            message = if (driver != null) {
                context.getString(R.string.handler_notification_message_accepted, placeType.getLocalizedText(R.array.category_driver), driver?.firstName, driver?.plate)
            } else {
                context.getString(R.string.handler_notification_accepted, placeType.getLocalizedText(R.array.category_driver))
            }

            // The foreground case relies on a receiver of "racingAccepted" being registered, since
            // no notification or activity start is made here.
            if (MobAppsApplication.isForeground) {
                LocalBroadcastManager.getInstance(context).sendBroadcast(Intent("racingAccepted"))
            } //// XIAOMI
            else if (Build.MANUFACTURER.equals("xiaomi", ignoreCase = true) || Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // On these devices and versions the confirm screen is reached through the
                // full-screen intent instead of a direct startActivity call from the background.
                val confirmIntent = ConfirmarActivity.getIntent(context, "racingAccepted")
                showFullScreenNotification(context, context.getString(R.string.handler_notification_action_ride_accept), message, placeType, confirmIntent)

                LocalBroadcastManager.getInstance(context).sendBroadcast(Intent("racingAccepted"))
            } else {

                /* Show notification */
                val pIntent = TrafficCorrida.getNotificationIntent(context).apply {
                    // Marks the tap target as a running ride rather than a finished one.
                    // rideFinished sends the same key as true.
                    putExtra("finishRace", false)
                }
                showNotification(context, context.getString(R.string.handler_notification_action_ride_accept), message, placeType, pIntent)

                /* Show confirmar activity */
                application.startActivity(ConfirmarActivity.getIntent(context, "racingAccepted"))
            }
        }
    }

    /**
     * Clears the PIX flag and broadcasts at once. The notice is built only when the app is in the
     * background or the ride screen is hidden, because a visible ride screen handles the broadcast
     * itself.
     */
    private fun rideCancelByDriver(context: Context, application: MobAppsApplication, rideId: String) {
        Log.d(TAG, "rideCancelByDriver rideId:$rideId")

        application.sessionManager.isUsePixInRide = false
        LocalBroadcastManager.getInstance(context).sendBroadcast(Intent(ParseKeys.ACTION_RIDE_CANCELED_BY_DRIVER))

        if (!MobAppsApplication.isForeground || !TrafficCorrida.isVisible) {
            var placeType = application.appConfigCloud.createMarkerCategory()

            CoroutineScope(Dispatchers.Main).launch {

                val ride = RideManager.getInstance().getRideById(rideId)
                ride?.service?.let {
                    placeType = AppUtils.toMarkerCategory(context,
                            AppUtils.toPlaceType(it))
                }


                // Build and show notification
                val title = context.getString(R.string.handler_notification_action_ride_cancellation_title)

                val message: String = context.getString(R.string.handler_notification_action_ride_cancellation_message,
                        placeType.getLocalizedText(R.array.category_driver))

                // CLEAR_TOP with NEW_TASK brings an existing TrafficCorrida to the front with
                // these extras instead of stacking a new copy. NEW_TASK is needed because the
                // context here may not be an activity.
                val intent = Intent(context, TrafficCorrida::class.java).apply {
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                    putExtra(ParseKeys.EXTRA_FROM_NOTIFICATION, true)
                    putExtra(ParseKeys.EXTRA_OPEN_RIDE, true)
                }

                // The full-screen path posts only the notice and starts no activity. The other
                // path both posts a notice and opens the ride screen directly.
                if (Build.MANUFACTURER.equals("xiaomi", ignoreCase = true) || Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    showFullScreenNotification(context, title, message, placeType, intent)
                }
                else {
                    val pIntent = TrafficCorrida.getNotificationIntent(context)
                    showNotification(context, title, message, placeType, pIntent)
                    context.startActivity(intent)
                }
            }

        }
    }


    /**
     * Like rideCancelByDriver, it broadcasts first and builds a notice only when the ride screen
     * cannot handle the broadcast. The ride is also looked up to record whether PIX was used.
     */
    private fun rideFinished(context: Context, rideId: String, application: MobAppsApplication) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(Intent(ParseKeys.ACTION_RIDE_FINISHED))

        if (!MobAppsApplication.isForeground || !TrafficCorrida.isVisible) {
            var placeType = application.appConfigCloud.createMarkerCategory()

            CoroutineScope(Dispatchers.Main).launch {
                val ride = RideManager.getInstance().getRideById(rideId)
                ride?.service?.let {
                    placeType = AppUtils.toMarkerCategory(context,
                            AppUtils.toPlaceType(it))
                }

                ride?.let {
                    application.sessionManager.isUsePixInRide = ride?.methodPayment?.objectId == PaymentMethod.PIX
                }
                // Build and show notification
                val title = context.getString(R.string.handler_notification_action_ride_finish_title)
                val message = context.getString(R.string.handler_notification_action_ride_finish_message)


                val intent: Intent
                intent = Intent(context, TrafficCorrida::class.java).apply {
                    // SINGLE_TOP sends these extras to an existing TrafficCorrida at the top of
                    // the stack instead of creating a new one.
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
                    putExtra("finishRace", true)
                    // The ride ID is passed along so the opened screen knows which finished ride
                    // to show.
                    putExtra("idCorrida", rideId)
                }

                if (Build.MANUFACTURER.equals("xiaomi", ignoreCase = true) || Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    showFullScreenNotification(context, title, message, placeType, intent)
                } else {
                    showNotification(context, title, message, placeType, intent)
                    // Start activity
                    context.startActivity(intent)
                }
            }
        }
    }

    /**
     * reason is used as the broadcast action and passed to ConfirmarActivity, so receivers must
     * register for that exact action string. Nothing beyond the broadcast happens while the app is
     * in the foreground.
     */
    fun handlerRideNotStarted(context: Context, rideId: String, reason: String) {
        Log.d(TAG, "handlerRideNotStarted - RideId:$rideId Reason:$reason")
        LocalBroadcastManager.getInstance(context).sendBroadcast(Intent(reason))

        if (!MobAppsApplication.isForeground) {
            context.applicationContext?.let { secureContext ->
                secureContext as MobAppsApplication

                var placeType = secureContext.appConfigCloud.createMarkerCategory()

                CoroutineScope(Dispatchers.Main).launch {
                    val ride = RideManager.getInstance().getRideById(rideId)
                    ride?.service?.let {
                        placeType = AppUtils.toMarkerCategory(secureContext,
                                AppUtils.toPlaceType(it))
                    }

                    // Build and show notification
                    val title = secureContext.getString(R.string.handler_notification_action_ride_not_started_title)
                    val message = secureContext.getString(R.string.handler_notification_action_ride_not_started_message)

                    val intent = Intent(secureContext, TrafficCorrida::class.java).apply {
                        flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                        putExtra(ParseKeys.EXTRA_FROM_NOTIFICATION, true)
                        putExtra(ParseKeys.EXTRA_OPEN_RIDE, true)
                    }

                    // On full-screen devices the target is ConfirmarActivity with the reason.
                    // Otherwise it is TrafficCorrida, opened through the prepared intent and
                    // started directly.
                    if (Build.MANUFACTURER.equals("xiaomi", ignoreCase = true) || Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        val confirmIntent = ConfirmarActivity.getIntent(secureContext, reason)
                        showFullScreenNotification(secureContext, title, message, placeType, confirmIntent)
                    } else {
                        val pIntent = TrafficCorrida.getNotificationIntent(secureContext)
                        showNotification(secureContext, title, message, placeType, pIntent)
                        secureContext.startActivity(intent)
                    }
                }
            }
        }
    }


    /**
     * Builds but does not post the notification, so the caller decides when and under which ID it
     * is shown. Its PendingIntent uses request code 1, which keeps it apart from the
     * request-code-0 intents created elsewhere here.
     */
    fun buildRideInProgressNotification(context: Context): Notification {
        Log.d(TAG, "rideInProgressNotification: ")
        val builder = NotificationCompat.Builder(context, RIDE_CHANNEL_ID)
                .setTicker(context.resources.getString(R.string.notification_ride_in_progress_title))
                .setContentTitle(context.getString(R.string.notification_ride_in_progress_title))
                .setContentText(context.getString(R.string.notification_ride_in_progress_message))
                .setWhen(System.currentTimeMillis())
        // Below Lollipop the category is skipped and the notification carries none.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) builder.setCategory(NotificationCompat.CATEGORY_SERVICE)

        builder.setSmallIcon(R.drawable.ic_notification)
        builder.setContentTitle(context.getString(R.string.notification_ride_in_progress_title))

        val intent = TrafficCorrida.getNotificationIntent(context)
        val pendingIntent = PendingIntent.getActivity(context, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT)
        builder.setContentIntent(pendingIntent)

        return builder.build()
    }

    /**
     * isCreatable accepts number strings such as "12", "1.5" or "0x1F" and rejects null, blank or
     * text such as "abc". A rejected versionCode leaves both session values unchanged.
     */
    fun storeSessionValues(context: Context, intensity: String?, versionCode: String?) {
        // Nothing is stored or broadcast unless the check on versionCode passes. versionCode goes
        // to updateVersion and intensity to updateType.
        if (org.apache.commons.lang3.math.NumberUtils.isCreatable(versionCode)) {
            // Store settings values
            context.applicationContext?.let { application ->
                application as MobAppsApplication

                application.sessionManager.updateVersion = versionCode
                application.sessionManager.updateType = intensity

                // Send action broadcast
                val intent = Intent(ParseKeys.ACTION_SESSION_UPDATED)
                // Sent through the application context, so it reaches local receivers of any
                // screen.
                LocalBroadcastManager.getInstance(application).sendBroadcast(intent)
            }
        }
    }

    /**
     * Posted on the push channel with a fixed icon and title. The tap target is set only when the
     * chat state has a current driver, so with no driver the notice opens nothing and only
     * dismisses.
     */
    fun showChatNotification(context: Context, message: String) {
        val builder = NotificationCompat.Builder(context, PUSH_CHANNEL_ID)
                .setContentTitle(context.resources.getString(R.string.notification_label_activity))
                .setTicker(message)
                .setContentText(message)
                .setAutoCancel(true)
                .setPriority(Notification.PRIORITY_HIGH)
                .setSmallIcon(R.drawable.icon_message)

        Chat.chatState.currentDriver()?.let {
            builder.setContentIntent(
                    PendingIntent.getActivity(
                            context,
                            0,
                            ChatActivity.buildIntent(
                                    context,
                                    it
                            ),
                            PendingIntent.FLAG_CANCEL_CURRENT
                    )
            )
        }

        // Shares ID 320 with showPushNotification, so a chat notice and a push notice replace each
        // other.
        notifySystem(context, builder.build(), 320)
    }

    /**
     * Only broadcasts the fields under fixed extra keys; no system notification is posted here.
     */
    fun broadcastNewNotification(context: Context, title: String, message: String, coupon: String, image: String) {
        context.applicationContext?.let { application ->
            application as MobAppsApplication

            val intent = Intent("NEW_NOTIFICATION").apply {
                putExtra("firebaseTitle", title)
                putExtra("firebaseMessage", message)
                putExtra("firebaseCoupon", coupon)
                putExtra("firebaseImage", image)
            }

            LocalBroadcastManager.getInstance(application).sendBroadcast(intent)
        }
    }

    /**
     * Every text parameter has a default, so callers may pass only the intent. The intent is the
     * tap target, and a non-empty link adds an action that opens it with ACTION_VIEW.
     */
    fun showPushNotification(
            context: Context,
            title: String = "",
            message: String = "",
            image: String = "",
            link: String = "",
            intent: Intent
    ) {
        val pendingIntent = PendingIntent.getActivity(
                context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT
        )

        // Built even when no link is given, but it is attached to the notification only when link
        // is non-empty.
        val openLinkIntent = Intent(Intent.ACTION_VIEW).apply {
            data = Uri.parse(link)
        }

        // Both PendingIntents use request code 0, but their intents differ in action and data, so
        // the second does not cancel the first.
        val openLinkPendingIntent = PendingIntent.getActivity(
                context, 0, openLinkIntent, PendingIntent.FLAG_CANCEL_CURRENT
        )

        var builder = NotificationCompat.Builder(context, PUSH_CHANNEL_ID)
                .setContentIntent(pendingIntent)
                .setContentTitle(title)
                .setTicker(title)
                .setContentText(message)
                .setAutoCancel(true)
                .setPriority(Notification.PRIORITY_HIGH)
                .setSmallIcon(R.drawable.ic_notification)

        // With an image, the builder is rebuilt with the same settings plus the bitmap as large
        // icon and big picture. bigLargeIcon(null) hides the large icon while the notification is
        // expanded, so the picture is not shown twice.
        if (image.isNotBlank()) {
            val bitmap = ImageLoader().loadBitmap(image)
            builder = NotificationCompat.Builder(context, PUSH_CHANNEL_ID)
                    .setContentIntent(pendingIntent)
                    .setContentTitle(title)
                    .setTicker(title)
                    .setContentText(message)
                    .setAutoCancel(true)
                    .setPriority(Notification.PRIORITY_HIGH)
                    .setSmallIcon(R.drawable.ic_notification)
                    .setLargeIcon(bitmap)
                    .setStyle(NotificationCompat
                            .BigPictureStyle()
                            .bigPicture(bitmap)
                            .bigLargeIcon(null))
        }

        // A link of only spaces still adds the action, because this check is isNotEmpty while the
        // image check is isNotBlank.
        if (link.isNotEmpty()) {
            builder.addAction(
                    android.R.drawable.ic_menu_view,
                    context.getString(R.string.alert_push_open_link),
                    openLinkPendingIntent
            )
        }

        notifySystem(context, builder.build(), 320)
    }
}
