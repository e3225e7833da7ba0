/*
 * Extension properties that find the photo screen's capture image, camera-switch button and camera
 * preview by id on each read. The !! makes a read throw NullPointerException when the current
 * layout lacks that view.
 */
package kotlinx.android.synthetic.main.fragment_photo

import android.app.Activity
import android.widget.ImageView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.mobapps.client.like.R
import io.fotoapparat.view.CameraView

val Activity.imageView_take_picture: ImageView get() = findViewById<ImageView>(R.id.imageView_take_picture)!!
val Activity.floatingActionButton_change_camera: FloatingActionButton get() = findViewById<FloatingActionButton>(R.id.floatingActionButton_change_camera)!!
val Activity.cameraView: CameraView get() = findViewById<CameraView>(R.id.cameraView)!!
