package com.galnodor

import com.galnodor.ui.splash.SplashActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The start example (README): launches the app's launcher activity under Robolectric, as the
 * Android host would, follows the screen it opens and prints that screen and its visible texts.
 * Run with the stubs up: `mvn -q test -Dtest=StartApp`.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        var next: android.content.Intent? = null
        waitFor(60) { next = shadowOf(splash).nextStartedActivity; next != null || splash.isFinishing }
        val screen = next?.let { intent ->
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(intent.component!!.className) as Class<android.app.Activity>
            Robolectric.buildActivity(type, intent).setup().get().also { waitFor(5) { false } }
        } ?: splash
        println("Screen reached: " + screen.javaClass.name)
        visibleTexts(screen).forEach { println("  " + it) }
        org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing }?.let { dialog ->
            println("Dialog: " + shadowOf(dialog).title + " - " + shadowOf(dialog).message)
        }
    }
}
