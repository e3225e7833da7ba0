package com.galnodor.util

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.core.content.ContextCompat
import java.net.URL

/**
 * View and thread helpers of the screens and presenters.
 */
object ViewUtils {

    private val mainHandler = Handler(Looper.getMainLooper())

    /** Runs the block on the main thread: at once when already there, else posted to it. */
    @JvmStatic
    fun runOnMainThread(block: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) block() else mainHandler.post(block)
    }

    /** Runs the block with a context the caller holds. */
    @JvmStatic
    fun runWithContext(context: Context, block: (Context) -> Unit) = block(context)

    @JvmStatic
    fun show(view: View?) {
        view?.visibility = View.VISIBLE
    }

    @JvmStatic
    fun hide(view: View?) {
        view?.visibility = View.GONE
    }

    @JvmStatic
    fun showKeyboard(activity: Activity) {
        val focus = activity.currentFocus ?: return
        (activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
            .showSoftInput(focus, InputMethodManager.SHOW_IMPLICIT)
    }

    @JvmStatic
    fun hideKeyboard(activity: Activity) {
        val focus = activity.currentFocus ?: activity.window.decorView
        (activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
            .hideSoftInputFromWindow(focus.windowToken, 0)
    }

    /** True when every permission is granted to the app. */
    @JvmStatic
    fun hasPermissions(context: Context, activity: Activity, permissions: Array<String>): Boolean =
        permissions.all { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }

    /** The bytes at the address, or null when they cannot be read; blocks on the network. */
    @JvmStatic
    fun downloadBytes(url: String): ByteArray? = try {
        URL(url).openStream().use { it.readBytes() }
    } catch (e: Exception) {
        e.printStackTrace()
        null
    }
}

fun View.visible() {
    visibility = View.VISIBLE
}

fun View.remove() {
    visibility = View.GONE
}
