package com.galnodor

import android.content.Context
import com.mobapps.client.like.BuildConfig
import com.parse.Parse
import java.util.concurrent.ScheduledThreadPoolExecutor

/**
 * Robolectric builds a new Application for every test in one class loader, while Parse keeps its
 * setup in static state: forget it after each test so that the next Application starts Parse anew.
 * Background Parse calls that the test's screens started are waited for first: one still running
 * would post its callback to the main looper after the test's looper is cleared, and the callback
 * would run in the next test's start-up, before that test has started Parse again.
 */
fun resetParse() {
    awaitBackgroundParseWork()
    Parse::class.java.getDeclaredMethod("destroy").apply { isAccessible = true }.invoke(null)
}

/**
 * Waits until no other thread runs Parse's, bolts' or the app's code and no Parse request waits for
 * its retry, seen five times in a row (a task handed from one thread to the next shows in neither
 * for a moment). Fails with the busy threads' names when that work goes on for a minute.
 */
private fun awaitBackgroundParseWork() {
    val retries = Class.forName("com.parse.ParseExecutors").getDeclaredMethod("scheduled")
        .apply { isAccessible = true }.invoke(null) as ScheduledThreadPoolExecutor
    val deadline = System.currentTimeMillis() + 60_000
    var quietLooks = 0
    while (quietLooks < 5) {
        val busy = Thread.getAllStackTraces().filter { (thread, stack) ->
            thread != Thread.currentThread() &&
                stack.any { frame -> listOf("com.parse.", "bolts.", "com.galnodor.").any { frame.className.startsWith(it) } }
        }.keys
        quietLooks = if (busy.isEmpty() && retries.queue.isEmpty()) quietLooks + 1 else 0
        check(System.currentTimeMillis() < deadline) {
            "background work outlived the test: " + busy.joinToString { it.name } + ", retries waiting: " + retries.queue.size
        }
        Thread.sleep(20)
    }
}

/** Starts Parse anew against an address where no server answers, as when the network is down. */
fun restartParseUnreachable(app: Context) {
    resetParse()
    Parse.initialize(Parse.Configuration.Builder(app).applicationId(BuildConfig.PARSE_APP_ID)
        .clientKey(BuildConfig.PARSE_CLIENT_KEY).server("http://127.0.0.1:9/parse/").maxRetries(0).enableLocalDataStore().build())
}
