// Stand-in for Fotoapparat's photo results (see io/fotoapparat/Fotoapparat.kt); the picture is
// taken at once, so the callback runs at once on the caller's thread.
package io.fotoapparat.result

import android.graphics.Bitmap

data class BitmapPhoto(val bitmap: Bitmap, val rotationDegrees: Int)

class PhotoResult(private val photo: BitmapPhoto?) {
    fun toBitmap(): PendingResult<BitmapPhoto> = PendingResult(photo)
}

class PendingResult<T>(private val result: T?) {
    /** The callback gets null when no picture could be taken. */
    fun whenAvailable(callback: (T?) -> Unit) = callback(result)
}
