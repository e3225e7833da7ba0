package com.galnodor.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

/**
 * Keeps the app running in the foreground while a ride is in progress. instance is the running
 * service, or null when none runs.
 */
public class ForegroundService extends Service {

    public static ForegroundService instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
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
