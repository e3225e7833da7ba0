package com.galnodor

import com.mobapps.client.like.R

/** View ids the coupon list looks up, by their layout names. */
object R2 {
    object ViewIds {
        val viewFlipper = R.id.viewFlipper
        val noDriversAlert = R.id.noDriversAlert
        val loadingScreen = R.id.loadingScreen
        val driverList = R.id.driverList
    }
}
