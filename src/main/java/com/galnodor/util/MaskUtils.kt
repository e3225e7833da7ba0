package com.galnodor.util

/**
 * Input masks such as "###.###.###-##": strips them before a value is validated or sent.
 */
object MaskUtils {
    @JvmStatic
    fun unmask(s: String): String = s.replace(Regex("[.\\-/()* ]"), "")
}
