package com.galnodor.core

import com.flurry.android.FlurryAgent

/**
 * Usage events, sent to Flurry once SplashActivity has started it with the server's key.
 */
object Analytics {
    @JvmStatic
    @JvmOverloads
    fun logEvent(name: String, params: Map<String, String> = emptyMap()) {
        FlurryAgent.logEvent(name, params)
    }
}
