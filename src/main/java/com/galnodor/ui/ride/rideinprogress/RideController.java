package com.galnodor.ui.ride.rideinprogress;

import android.app.Activity;

import com.galnodor.MobAppsApplication;
import com.galnodor.config.AppConfigManager;

/**
 * Follows the ride in progress for the ride screen: the ride it follows is the one whose status
 * pushes AppNotificationManager acts on (the settings' last ride id).
 */
public class RideController {

    private final Activity activity;
    private final AppConfigManager config;
    private String rideId;

    public RideController(Activity activity, AppConfigManager config) {
        this.activity = activity;
        this.config = config;
    }

    public void setRideId(String rideId) {
        this.rideId = rideId;
        ((MobAppsApplication) activity.getApplication()).getSettings().setLastRideId(rideId);
    }
}
