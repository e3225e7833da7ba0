package com.galnodor.ui.qrcoderide

import android.Manifest
import com.galnodor.resetParse
import io.fotoapparat.result.BitmapPhoto
import org.junit.After
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class QrCodeRideActivityTest {

    @After
    fun tearDown() = resetParse()

    private fun picture(activity: QrCodeRideActivity): BitmapPhoto? {
        var photo: BitmapPhoto? = null
        activity.camera.takePicture().toBitmap().whenAvailable { photo = it }
        return photo
    }

    @Test
    fun theCameraRunsWhileTheScreenIsShown() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        val screen = Robolectric.buildActivity(QrCodeRideActivity::class.java).setup()
        assertNotNull(picture(screen.get()))
        screen.pause().stop()
        assertNull(picture(screen.get()))
        screen.start()
        assertNotNull(picture(screen.get()))
    }

    @Test
    fun withoutCameraPermissionTheScreenCloses() {
        val screen = Robolectric.buildActivity(QrCodeRideActivity::class.java).setup()
        screen.get().onRequestPermissionsResult(10, arrayOf(Manifest.permission.CAMERA), intArrayOf(-1))
        assertTrue(screen.get().isFinishing)
    }
}
