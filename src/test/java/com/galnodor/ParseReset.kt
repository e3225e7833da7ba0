package com.galnodor

import android.content.Context
import com.mobapps.client.like.BuildConfig
import com.parse.Parse

/**
 * Robolectric builds a new Application for every test in one class loader, while Parse keeps its
 * setup in static state: forget it after each test so that the next Application starts Parse anew.
 */
fun resetParse() {
    Parse::class.java.getDeclaredMethod("destroy").apply { isAccessible = true }.invoke(null)
}

/** Starts Parse anew against an address where no server answers, as when the network is down. */
fun restartParseUnreachable(app: Context) {
    resetParse()
    Parse.initialize(Parse.Configuration.Builder(app).applicationId(BuildConfig.PARSE_APP_ID)
        .clientKey(BuildConfig.PARSE_CLIENT_KEY).server("http://127.0.0.1:9/parse/").maxRetries(0).enableLocalDataStore().build())
}
