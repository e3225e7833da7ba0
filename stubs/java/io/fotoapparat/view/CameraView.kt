// Stand-in for Fotoapparat's preview view (see io/fotoapparat/Fotoapparat.kt).
package io.fotoapparat.view

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

class CameraView(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs)
