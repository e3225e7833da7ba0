package com.galnodor

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.mobapps.client.like.BuildConfig
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import java.net.HttpURLConnection
import java.net.URL

/** Runs the main looper until the condition holds, while background Parse calls answer. */
fun waitFor(seconds: Int = 20, condition: () -> Boolean): Boolean {
    repeat(seconds * 10) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return true
        Thread.sleep(100)
    }
    return false
}

/** The texts a person sees on the activity's screen. */
fun visibleTexts(activity: Activity): List<String> {
    val texts = mutableListOf<String>()
    fun walk(view: View) {
        if (!view.isShown) return
        if (view is TextView && view.text.isNotBlank()) texts += view.text.toString()
        if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))
    }
    walk(activity.window.decorView)
    return texts
}

/** A query with the stand-in server's master key, for reading what a test cannot see otherwise. */
fun masterQuery(className: String, where: String): JSONObject {
    val url = URL(BuildConfig.SERVER_URL + "classes/" + className + "?where=" + java.net.URLEncoder.encode(where, "UTF-8") + "&order=-createdAt")
    val connection = url.openConnection() as HttpURLConnection
    connection.setRequestProperty("X-Parse-Application-Id", BuildConfig.PARSE_APP_ID)
    connection.setRequestProperty("X-Parse-Master-Key", System.getenv("PARSE_MASTER_KEY") ?: "local-master-key")
    return JSONObject(connection.inputStream.reader().readText())
}

/** Changes a row's fields with the stand-in server's master key, as the ride company's side does. */
fun masterUpdate(className: String, objectId: String, fields: String) {
    val connection = URL(BuildConfig.SERVER_URL + "classes/" + className + "/" + objectId).openConnection() as HttpURLConnection
    connection.requestMethod = "PUT"
    connection.doOutput = true
    connection.setRequestProperty("X-Parse-Application-Id", BuildConfig.PARSE_APP_ID)
    connection.setRequestProperty("X-Parse-Master-Key", System.getenv("PARSE_MASTER_KEY") ?: "local-master-key")
    connection.setRequestProperty("Content-Type", "application/json")
    connection.outputStream.use { it.write(fields.toByteArray()) }
    check(connection.responseCode == 200) { connection.errorStream.reader().readText() }
}
