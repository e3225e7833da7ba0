package com.galnodor.ui.ride.rideinprogress;

import android.app.Activity;

import com.galnodor.config.AppConfigManager;

/**
 * Follows the ride in progress for the ride screen. Its work comes with the ride-in-progress
 * issue; the members here are those TrafficCorrida calls.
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
    }
}
