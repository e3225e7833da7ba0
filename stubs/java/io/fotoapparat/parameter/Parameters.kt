// Stand-in for Fotoapparat's camera parameters (see io/fotoapparat/Fotoapparat.kt).
package io.fotoapparat.parameter

data class Resolution(val width: Int, val height: Int) {
    val area: Int get() = width * height
}

enum class FocusMode { Fixed, Auto, ContinuousFocusPicture }

enum class ScaleType { CenterCrop, CenterInside }
