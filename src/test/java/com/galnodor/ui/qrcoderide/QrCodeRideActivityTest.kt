/*
 * Checks three things about the QR ride screen. Its camera follows the activity's start and stop,
 * the main screen's QR button follows a server config flag, and the screen asks for the camera and
 * closes when refused. picture() asks the screen's camera for a bitmap, and the tests read a
 * non-null result as the camera running. mainScreen() writes the flag to the server, runs the
 * splash until it starts the next activity, and builds the main screen from that intent.
 * resetParse runs after each test.
 */
package com.galnodor.ui.qrcoderide

import android.Manifest
import android.content.pm.PackageManager
import android.view.View
import com.galnodor.MobAppsApplication
import com.galnodor.masterUpdate
import com.galnodor.resetParse
import com.galnodor.ui.main.MainActivity
import com.galnodor.ui.splash.SplashActivity
import com.galnodor.waitFor
import com.mobapps.client.like.R
import com.parse.ParseUser
import io.fotoapparat.result.BitmapPhoto
import org.junit.After
import org.junit.Assert.assertEquals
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
        // photo stays null unless whenAvailable calls back before this method returns, so null
        // means no picture was delivered.
        var photo: BitmapPhoto? = null
        activity.camera.takePicture().toBitmap().whenAvailable { photo = it }
        return photo
    }

    @Test
    fun theCameraRunsWhileTheScreenIsShown() {
        // Granted before building, so the screen can start the camera without asking first.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        val screen = Robolectric.buildActivity(QrCodeRideActivity::class.java).setup()
        assertNotNull(picture(screen.get()))
        // Pausing and stopping the activity stops the camera. start alone brings it back, with no
        // resume needed.
        screen.pause().stop()
        assertNull(picture(screen.get()))
        screen.start()
        assertNotNull(picture(screen.get()))
    }

    /** The launcher's way to the main screen, with the Central config's QR ride flag set on the server. */
    private fun mainScreen(offerQrRides: Boolean): MainActivity {
        // Writes the flag into the Central config row under that object id, so the splash reads
        // the new value.
        masterUpdate("Central", "Bzc5xKObIS", """{"configsClient.showQRCODEOfflineRide":$offerQrRides}""")
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // waitFor(30) gives the splash a longer limit than the default before it must have started
        // the next screen.
        assertTrue(waitFor(30) { shadowOf(splash).peekNextStartedActivity() != null })
        return Robolectric.buildActivity(MainActivity::class.java, shadowOf(splash).nextStartedActivity).setup().get()
    }

    @Test
    fun theMainScreenOpensTheScreenWhileTheConfigOffersIt() {
        val app = RuntimeEnvironment.getApplication() as MobAppsApplication
        // No stored settings and no signed-in user, so the splash starts from an empty session.
        app.sessionManager.clearSettings()
        ParseUser.logOut()
        val screen = try {
            val main = mainScreen(true)
            main.findViewById<View>(R.id.btQrCodeRide)!!.apply { assertEquals(View.VISIBLE, visibility) }.performClick()
            Robolectric.buildActivity(QrCodeRideActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        } finally {
            // Placed in finally, so the flag ends false on the server whether or not the first
            // part passed, and the hidden button is checked either way.
            assertEquals(View.GONE, mainScreen(false).findViewById<View>(R.id.btQrCodeRide)!!.visibility)
        }
        // The QR screen asks for the camera permission alone.
        assertEquals(listOf(Manifest.permission.CAMERA), shadowOf(screen).lastRequestedPermission.requestedPermissions.toList())
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        screen.onRequestPermissionsResult(10, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertNotNull(picture(screen))
    }

    @Test
    fun withoutCameraPermissionTheScreenCloses() {
        val screen = Robolectric.buildActivity(QrCodeRideActivity::class.java).setup()
        // -1 equals PackageManager.PERMISSION_DENIED, and a refused camera makes the screen
        // finish.
        screen.get().onRequestPermissionsResult(10, arrayOf(Manifest.permission.CAMERA), intArrayOf(-1))
        assertTrue(screen.get().isFinishing)
    }
}
