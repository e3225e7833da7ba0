// Stand-in for Fotoapparat's selectors (see io/fotoapparat/Fotoapparat.kt): each picks one of the
// device's options, or null when none fits.
package io.fotoapparat.selector

import io.fotoapparat.characteristic.LensPosition
import io.fotoapparat.parameter.FocusMode
import io.fotoapparat.parameter.Resolution

typealias Selector<T> = Iterable<T>.() -> T?
typealias LensPositionSelector = Selector<LensPosition>

fun back(): LensPositionSelector = { find { it == LensPosition.Back } }
fun front(): LensPositionSelector = { find { it == LensPosition.Front } }
fun highestResolution(): Selector<Resolution> = { maxByOrNull { it.area } }
fun highestFps(): Selector<IntRange> = { maxByOrNull { it.last } }
fun lowestSensorSensitivity(): Selector<Int> = { minOrNull() }
fun continuousFocusPicture(): Selector<FocusMode> = { find { it == FocusMode.ContinuousFocusPicture } }
fun autoFocus(): Selector<FocusMode> = { find { it == FocusMode.Auto } }
fun fixed(): Selector<FocusMode> = { find { it == FocusMode.Fixed } }
fun manualJpegQuality(quality: Int): IntRange.() -> Int? = { quality.takeIf { it in this } }
fun <T> firstAvailable(vararg selectors: Selector<T>): Selector<T> =
    { selectors.asSequence().mapNotNull { it(this) }.firstOrNull() }
