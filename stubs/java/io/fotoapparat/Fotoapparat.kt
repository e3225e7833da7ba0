// Stand-in for the camera library Fotoapparat (io.fotoapparat, not served): a device with a back
// and a front lens whose pictures are bitmaps drawn in memory. Only the members the app calls.
package io.fotoapparat

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import io.fotoapparat.characteristic.LensPosition
import io.fotoapparat.configuration.CameraConfiguration
import io.fotoapparat.exception.camera.CameraException
import io.fotoapparat.log.Logger
import io.fotoapparat.log.none
import io.fotoapparat.parameter.Resolution
import io.fotoapparat.parameter.ScaleType
import io.fotoapparat.result.BitmapPhoto
import io.fotoapparat.result.PhotoResult
import io.fotoapparat.selector.LensPositionSelector
import io.fotoapparat.selector.back
import io.fotoapparat.view.CameraView

/**
 * The context, view and scale type are not used, so nothing is drawn in the CameraView, unlike
 * Fotoapparat, which shows the camera preview there.
 */
class Fotoapparat(
    context: Context,
    view: CameraView,
    lensPosition: LensPositionSelector = back(),
    cameraConfiguration: CameraConfiguration = CameraConfiguration(),
    scaleType: ScaleType = ScaleType.CenterCrop,
    private val logger: Logger = none(),
    private val cameraErrorCallback: (CameraException) -> Unit = {}
) {
    private val lenses = listOf(LensPosition.Back, LensPosition.Front)
    // A real device reports its own sizes; this one offers only these two, so the default
    // highestResolution() picks 640x480 (area 307200 against 76800).
    private val resolutions = listOf(Resolution(320, 240), Resolution(640, 480))
    private var lens: LensPosition? = lenses.lensPosition()
    private var configuration = cameraConfiguration
    private var started = false

    fun start() {
        started = true
        logger.log("start $lens")
        if (lens == null) cameraErrorCallback(CameraException("No camera for the selected lens"))
    }

    fun stop() {
        started = false
        logger.log("stop $lens")
    }

    fun switchTo(lensPosition: LensPositionSelector, cameraConfiguration: CameraConfiguration) {
        lens = lenses.lensPosition()
        configuration = cameraConfiguration
    }

    /** A picture of the open lens: a circle on a plain background; none while stopped. */
    fun takePicture(): PhotoResult {
        val lens = lens
        val size = configuration.pictureResolution(resolutions)
        if (!started || lens == null || size == null) return PhotoResult(null)
        val bitmap = Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(if (lens == LensPosition.Back) Color.DKGRAY else Color.LTGRAY)
        canvas.drawCircle(size.width / 2f, size.height / 2f, size.height / 4f, Paint().apply { color = Color.WHITE })
        return PhotoResult(BitmapPhoto(bitmap, 0))
    }
}
