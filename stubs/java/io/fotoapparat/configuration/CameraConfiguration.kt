// Stand-in for Fotoapparat's camera configuration (see io/fotoapparat/Fotoapparat.kt); the
// device applies the picture resolution, the other choices are kept as given.
package io.fotoapparat.configuration

import io.fotoapparat.parameter.FocusMode
import io.fotoapparat.parameter.Resolution
import io.fotoapparat.selector.Selector
import io.fotoapparat.selector.highestResolution

data class CameraConfiguration(
    val pictureResolution: Selector<Resolution> = highestResolution(),
    val previewResolution: Selector<Resolution> = highestResolution(),
    val previewFpsRange: Selector<IntRange>? = null,
    val focusMode: Selector<FocusMode>? = null,
    val jpegQuality: (IntRange.() -> Int?)? = null,
    val sensorSensitivity: Selector<Int>? = null
)
