package com.galnodor.util

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText

/**
 * Input masks such as "###.###.###-##": '#' takes one digit, any other character is written by the
 * mask. Strips them before a value is validated or sent.
 */
object MaskUtils {
    @JvmStatic
    fun unmask(s: String): String = s.replace(Regex("[.\\-/()* ]"), "")

    @JvmStatic
    fun getUnmaskedText(field: EditText): String = unmask(field.text.toString())

    /** Rewrites the field's digits into the mask as the user types. */
    @JvmStatic
    fun createMaskWatcher(field: EditText, mask: String): TextWatcher = object : TextWatcher {
        private var updating = false

        override fun afterTextChanged(s: Editable) {
            if (updating) return
            val digits = s.filter { it.isDigit() }
            val out = StringBuilder()
            var i = 0
            for (m in mask) {
                if (i >= digits.length) break
                if (m == '#') out.append(digits[i++]) else out.append(m)
            }
            updating = true
            field.setText(out)
            field.setSelection(out.length)
            updating = false
        }

        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
    }
}
