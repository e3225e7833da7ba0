/*
 * Full-screen camera screen that captures one photo and hands it back to the calling activity as
 * JPEG bytes. onCreate checks the camera permission and either starts the camera at once or waits
 * for onRequestPermissionsResult to do so. startCamera builds the camera, switches it to the front
 * lens and only then wires the buttons, so the listeners always see an initialized camera. A
 * shutter press runs takePicture, then rotatePhoto, then toJpegBytes, puts the bytes in the
 * "result" extra and finishes with RESULT_OK. cameraBackSide tracks the active lens for the switch
 * button, and onStop/onRestart pause and resume the camera once it exists.
 */
package com.galnodor.ui.account.photo

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Matrix
import android.os.Bundle
import android.util.Log
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import com.mobapps.client.like.R
import com.galnodor.util.ViewUtils
import io.fotoapparat.Fotoapparat
import io.fotoapparat.configuration.CameraConfiguration
import io.fotoapparat.exception.camera.CameraException
import io.fotoapparat.log.logcat
import io.fotoapparat.log.loggers
import io.fotoapparat.parameter.ScaleType
import io.fotoapparat.result.BitmapPhoto
import io.fotoapparat.selector.autoFocus
import io.fotoapparat.selector.back
import io.fotoapparat.selector.continuousFocusPicture
import io.fotoapparat.selector.firstAvailable
import io.fotoapparat.selector.fixed
import io.fotoapparat.selector.front
import io.fotoapparat.selector.highestFps
import io.fotoapparat.selector.highestResolution
import io.fotoapparat.selector.lowestSensorSensitivity
import io.fotoapparat.selector.manualJpegQuality
import kotlinx.android.synthetic.main.fragment_photo.*
import java.io.ByteArrayOutputStream

class PhotoActivity : AppCompatActivity() {
    private lateinit var camera: Fotoapparat
    private var cameraBackSide = false
    /**
     * Shared by the initial construction and every switchTo, so changing lens keeps the same
     * resolution, fps, focus and JPEG settings; focus takes the first mode the lens supports, in
     * the order continuous, auto, fixed.
     */
    private val cameraConfiguration = CameraConfiguration(
        pictureResolution = highestResolution(),
        previewResolution = highestResolution(),
        previewFpsRange = highestFps(),
        focusMode = firstAvailable(
            continuousFocusPicture(),
            autoFocus(),
            fixed()
        ),
        jpegQuality = manualJpegQuality(90),
        sensorSensitivity = lowestSensorSensitivity()
    )

    companion object {
        private const val TAG = "PhotoFragment"
        private const val PERMISSIONS_REQUEST_CODE = 10
        // Quality on the 0–100 scale of Bitmap.compress, used when re-encoding the rotated bitmap,
        // so the returned bytes are far smaller than the 90-quality capture.
        private const val COMPRESS_QUALITY = 20
        private val PERMISSIONS_REQUIRED = arrayOf(
            Manifest.permission.CAMERA
        )

        // Camera errors are only printed; the activity stays open and no result is set.
        private object CameraErrorHandler : (CameraException) -> Unit {
            override fun invoke(error: CameraException) {
                error.printStackTrace()
            }
        }
    }

    /**
     * Returns null if compression throws; the caller then stores that null under "result".
     */
    private fun toJpegBytes(bitmap: Bitmap): ByteArray? {
        return try {
            val outputStream = ByteArrayOutputStream()
            bitmap.compress(
                Bitmap.CompressFormat.JPEG,
                COMPRESS_QUALITY,
                outputStream
            )
            val byteArray = outputStream.toByteArray()
            outputStream.close()
            byteArray
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    private fun setupClickListeners() {
        imageView_take_picture.setOnClickListener {
            camera.takePicture()
                .toBitmap()
                .whenAvailable {
                    Toast.makeText(
                        this,
                        getString(R.string.sign_up_wait_ellipsis),
                        Toast.LENGTH_LONG
                    ).show()

                    // If the photo is null or rotation throws, no "result" extra is added, yet the
                    // activity still finishes with RESULT_OK below.
                    val rotatedPhoto = it?.let { it1 -> rotatePhoto(it1) }
                    val returnIntent = Intent()
                    rotatedPhoto?.bitmap?.let { bitmap ->
                        returnIntent.putExtra(
                            "result",
                            toJpegBytes(bitmap)
                        )
                    }

                    setResult(Activity.RESULT_OK, returnIntent);
                    finish()
                }
        }
        // Toggles the lens: with cameraBackSide false, back() is chosen and the flag becomes true;
        // the next press picks front() and resets it.
        floatingActionButton_change_camera.setOnClickListener {
            ViewUtils.runWithContext(this) {
                if (::camera.isInitialized) {
                    camera.switchTo(
                        when (cameraBackSide) {
                            true -> front()
                            false -> back()
                        },
                        cameraConfiguration
                    )
                    cameraBackSide = !cameraBackSide
                }
            }
        }
    }

    private fun startCamera() {
        camera = Fotoapparat(
            context = this,
            cameraConfiguration = cameraConfiguration,
            view = cameraView,
            scaleType = ScaleType.CenterCrop,
            lensPosition = back(),
            logger = loggers(
                logcat()
            ),
            cameraErrorCallback = CameraErrorHandler
        )
        camera.start()
        // The camera is built on back() and switched straight to front(), so capture begins on the
        // front lens, which is what cameraBackSide = false expects.
        camera.switchTo(front(), cameraConfiguration)
        // Must follow the camera assignment, because the shutter listener reads camera without an
        // initialization check.
        setupClickListeners()
    }

    private fun rotatePhoto(photo: BitmapPhoto): BitmapPhoto? {
        return try {
            val matrix = Matrix().apply {
                // Rotating by the negative of rotationDegrees turns the pixels upright, e.g. 90
                // becomes postRotate(-90), which swaps width and height; the new photo is then
                // tagged with rotation 0.
                postRotate(-photo.rotationDegrees.toFloat())
            }
            val uprightBitmap = Bitmap.createBitmap(
                photo.bitmap,
                0,
                0,
                photo.bitmap.width,
                photo.bitmap.height,
                matrix,
                true
            )
            BitmapPhoto(uprightBitmap, 0)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    /**
     * super is not called, so the back button only shows a message; the screen closes through the
     * shutter or a permission denial.
     */
    override fun onBackPressed() {
        Toast.makeText(
            this,
            getString(R.string.activity_photo_alert_back_press),
            Toast.LENGTH_LONG
        ).show()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.fragment_photo)
        Log.d(TAG, "onCreateView")

        // Request camera permissions
        if (ViewUtils.hasPermissions(this, this, PERMISSIONS_REQUIRED)) {
            startCamera()
        } else {
            // The outcome arrives in onRequestPermissionsResult under PERMISSIONS_REQUEST_CODE.
            ActivityCompat
                .requestPermissions(this, PERMISSIONS_REQUIRED, PERMISSIONS_REQUEST_CODE)
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        Log.d(TAG, "onRequestPermissionsResult")
        when (requestCode) {
            PERMISSIONS_REQUEST_CODE -> {
                // Only the first result is checked; 0 means the permission was granted
                if ((grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startCamera()
                } else {
                    Toast.makeText(
                        this,
                        "Permissão Negada",
                        Toast.LENGTH_LONG
                    ).show()
                    // Finishing without setResult leaves the caller with the default
                    // RESULT_CANCELED.
                    finish()
                }
            }
            else -> super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    override fun onRestart() {
        super.onRestart()
        // The camera stopped in onStop starts again when the screen comes back.
        if (::camera.isInitialized) {
            camera.start()
        }
    }

    override fun onStop() {
        super.onStop()
        // On the denial path the camera is never created, so stopping it is guarded.
        if (::camera.isInitialized) {
            camera.stop()
        }
    }
}
