/*
 * Stateless helpers marked @JvmStatic so Java can call them as static methods. They wrap Android,
 * Parse and Maps calls for screens and config classes. The helpers that take an Activity show UI
 * or start activities, so they belong on the main thread.
 */
package com.galnodor.util

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.Uri
import android.view.View
import androidx.annotation.ColorInt
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.galnodor.client.PlaceType
import com.galnodor.config.payment.CarMode
import com.galnodor.config.payment.DefaultMode
import com.galnodor.config.payment.MarkerCategory
import com.google.android.gms.maps.model.LatLng
import com.google.android.material.snackbar.Snackbar
import com.parse.ParseObject
import com.parse.ParseUser
import java.security.SecureRandom
import java.security.MessageDigest

/**
 * Small helpers shared by the screens and the config classes.
 */
object AppUtils {

    @JvmStatic
    fun isNetworkConnected(context: Context): Boolean {
        // Returns false when the service is missing or there is no active network.
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        @Suppress("DEPRECATION")
        return manager?.activeNetworkInfo?.isConnected == true
    }

    /** SHA-1 of the app's signing certificate, as colon-separated hex; "" when it has none. */
    @JvmStatic
    fun getSignatureSha1(context: Context): String {
        return try {
            @Suppress("DEPRECATION")
            val signatures = context.packageManager
                .getPackageInfo(context.packageName, PackageManager.GET_SIGNATURES).signatures
            // Only the first signing certificate is hashed. No certificates gives "".
            val cert = signatures?.firstOrNull() ?: return ""
            // Each of the 20 digest bytes becomes two uppercase hex digits, so the result has 59
            // characters, for example "0A:1B:…".
            MessageDigest.getInstance("SHA-1").digest(cert.toByteArray())
                .joinToString(":") { String.format("%02X", it) }
        } catch (e: Exception) {
            // Any failure, such as the package not being found, yields "".
            e.printStackTrace()
            ""
        }
    }

    /**
     * Writes the exact strings that toBoolean reads back.
     */
    @JvmStatic
    fun booleanToString(value: Boolean): String = if (value) "true" else "false"

    /**
     * Only the exact lowercase "true" is true. "True", "1" and null all give false.
     */
    @JvmStatic
    fun toBoolean(value: String?): Boolean = "true" == value

    /** Great-circle distance between two points, in meters. */
    @JvmStatic
    fun distanceInMeters(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
        // Haversine formula. The deltas are in radians.
        val dLat = Math.toRadians(lat2 - lat1)
        val dLng = Math.toRadians(lng2 - lng1)
        val a = Math.sin(dLat / 2) * Math.sin(dLat / 2) +
                Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) *
                Math.sin(dLng / 2) * Math.sin(dLng / 2)
        // Uses 6371000 m as the Earth radius. For example, (0,0) to (0,1) gives a ≈ 7.615e-5, a
        // central angle of ≈ 0.017453 rad, and ≈ 111195 m.
        return 6371000.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a))
    }

    /** The service (Servico row) a ride was requested for. */
    @JvmStatic
    fun toPlaceType(service: ParseObject): PlaceType {
        val placeType = PlaceType()
        placeType.id = service.objectId
        placeType.name = service.getString("nome")
        placeType.description = service.getString("description")
        placeType.mapIcon = service.getString("mapIcon")
        placeType.isActive = service.getBoolean("ativo")
        // The icon url is set only when the row holds a file.
        service.getParseFile("icone")?.let { placeType.iconUrl = it.url }
        // When the "tipo" map is absent, type and vehicle keep PlaceType's defaults. A non-string
        // value there fails the cast.
        service.getMap<Any>("tipo")?.let {
            placeType.type = it["tipo"] as String?
            placeType.vehicle = it["veiculo"] as String?
        }
        return placeType
    }

    /** The wording of a service: package delivery or passenger ride. */
    @JvmStatic
    fun toMarkerCategory(context: Context, placeType: PlaceType?): MarkerCategory {
        // The comparison ignores case. A null placeType or type falls through to CarMode.
        return if (ParseKeys.SERVICE_TYPE_DELIVERY.equals(placeType?.type, ignoreCase = true))
            DefaultMode(context) else CarMode(context)
    }

    /** The colour with its alpha replaced by the given fraction (0..1). */
    @JvmStatic
    fun applyAlpha(@ColorInt color: Int, alpha: Float): Int =
        Color.argb((alpha * 255).toInt(), Color.red(color), Color.green(color), Color.blue(color))

    /** A message dialog with an OK button. */
    @JvmStatic
    fun showDialog(activity: Activity, title: String, message: String) {
        // The null listener means OK only dismisses the dialog.
        AlertDialog.Builder(activity).setTitle(title).setMessage(message)
            .setPositiveButton(android.R.string.ok, null).show()
    }

    /** Points given as [lat, lng] pairs. */
    @JvmStatic
    fun toLatLngList(points: ArrayList<*>): List<LatLng> =
        points.map { val p = it as List<*>; LatLng((p[0] as Number).toDouble(), (p[1] as Number).toDouble()) }

    @JvmStatic
    fun logOut(context: Context) {
        ParseUser.logOut()
    }

    @JvmStatic
    fun clearCache(context: Context) {
        // Deletes the contents of the cache directory but not the directory itself. When listFiles
        // returns null, nothing is deleted.
        context.cacheDir.listFiles()?.forEach { it.deleteRecursively() }
    }

    /** A long message at the bottom of the screen, in the given colours. */
    @JvmStatic
    fun showSnackbar(activity: Activity, message: String, @ColorInt background: Int, @ColorInt textColor: Int) {
        // Throws if the activity has no content view.
        val snackbar = Snackbar.make(activity.findViewById<View>(android.R.id.content)!!, message, Snackbar.LENGTH_LONG)
        snackbar.view.setBackgroundColor(background)
        snackbar.setTextColor(textColor)
        snackbar.show()
    }

    /** Letters and digits drawn at random. */
    @JvmStatic
    fun randomString(length: Int): String {
        // 62 symbols. A length of 0 or less gives "" because the range is empty.
        val chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"
        val random = SecureRandom()
        return (1..length).map { chars[random.nextInt(chars.length)] }.joinToString("")
    }

    /** Calls the number, first asking for the call permission (answered under requestCode). */
    @JvmStatic
    fun callPhone(activity: Activity, number: String, requestCode: Int) {
        // Without the permission, it only requests it and places no call. The caller must call
        // again after the result for requestCode arrives.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.CALL_PHONE), requestCode)
        } else {
            // ACTION_CALL places the call directly, with no dialer step.
            activity.startActivity(Intent(Intent.ACTION_CALL, Uri.parse("tel:$number")))
        }
    }
}
