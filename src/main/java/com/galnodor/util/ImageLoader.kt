package com.galnodor.util

import android.graphics.Bitmap
import android.graphics.BitmapFactory

import java.net.HttpURLConnection
import java.net.URL

class ImageLoader {
    fun loadBitmap(url: String?): Bitmap? {
        // Any failure, including a null or malformed url, is printed and returns null; undecodable
        // data also yields null.
        return try {
            val connection = URL(url).openConnection() as HttpURLConnection
            connection.doInput = true
            connection.connect()
            val input = connection.inputStream
            // The stream is closed and the connection let go once read, whether or not it decoded.
            try { input.use { BitmapFactory.decodeStream(it) } } finally { connection.disconnect() }
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }
}
