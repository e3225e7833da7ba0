/*
 * Shows a Fotoapparat camera preview in qrCameraView while the activity is started. When camera
 * permission is already held, onCreate builds the camera. Otherwise the camera is built and
 * started in the permission callback, because onStart has already run without one. The
 * isInitialized checks in onStart and onStop skip the camera until it exists.
 */
package com.galnodor.ui.qrcoderide

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import com.galnodor.util.ViewUtils
import com.mobapps.client.like.R
import io.fotoapparat.Fotoapparat

/** The QR ride screen: the back camera runs while the screen is visible. */
class QrCodeRideActivity : AppCompatActivity() {

    /**
     * Uninitialized until permission is held, so every use outside the two builders is guarded by
     * isInitialized.
     */
    lateinit var camera: Fotoapparat

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_qr_code_ride)
        if (ViewUtils.hasPermissions(this, this, PERMISSIONS)) {
            camera = Fotoapparat(context = this, view = findViewById(R.id.qrCameraView)!!)
        } else {
            // The request code 10 is not checked in onRequestPermissionsResult, which handles any
            // result the same way.
            ActivityCompat.requestPermissions(this, PERMISSIONS, 10)
        }
    }

    /** Without the camera the screen closes. */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // An empty result array, as from an interrupted request, counts as a denial and closes the
        // screen.
        if (grantResults.firstOrNull() != PackageManager.PERMISSION_GRANTED) return finish()
        camera = Fotoapparat(context = this, view = findViewById(R.id.qrCameraView)!!)
        // Started here because onStart ran before the camera existed and so skipped it.
        camera.start()
    }

    override fun onStart() {
        super.onStart()
        if (::camera.isInitialized) camera.start()
    }

    override fun onStop() {
        super.onStop()
        if (::camera.isInitialized) camera.stop()
    }

    companion object {
        private val PERMISSIONS = arrayOf(Manifest.permission.CAMERA)
    }
}
