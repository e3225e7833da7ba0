// Stand-in for Fotoapparat's loggers (see io/fotoapparat/Fotoapparat.kt).
package io.fotoapparat.log

import android.util.Log

interface Logger {
    fun log(message: String)
}

fun none(): Logger = object : Logger {
    override fun log(message: String) {}
}

fun logcat(): Logger = object : Logger {
    override fun log(message: String) {
        Log.d("Fotoapparat", message)
    }
}

fun loggers(vararg loggers: Logger): Logger = object : Logger {
    override fun log(message: String) = loggers.forEach { it.log(message) }
}
