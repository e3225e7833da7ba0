package com.galnodor.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.galnodor.core.AppNotificationManager;

/**
 * Keeps the app running in the foreground while a ride is in progress, showing the ride
 * notification. instance is the running service, or null when none runs.
 */
public class ForegroundService extends Service {

    private static final int NOTIFICATION_ID = 101;

    public static ForegroundService instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        startForeground(NOTIFICATION_ID, AppNotificationManager.INSTANCE.buildRideInProgressNotification(this));
    }

    @Override
    public void onDestroy() {
        instance = null;
        super.onDestroy();
    }

    public void stop(Context context) {
        context.stopService(new Intent(context, ForegroundService.class));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
