package com.galnodor

import com.parse.Parse

/**
 * Robolectric builds a new Application for every test in one class loader, while Parse keeps its
 * setup in static state: forget it after each test so that the next Application starts Parse anew.
 */
fun resetParse() {
    Parse::class.java.getDeclaredMethod("destroy").apply { isAccessible = true }.invoke(null)
}
