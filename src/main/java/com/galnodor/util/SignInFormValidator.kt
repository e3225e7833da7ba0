package com.galnodor.util

import android.content.Context
import android.widget.EditText

/**
 * Field checks of the sign-in form.
 */
class SignInFormValidator(private val context: Context?) {

    /** A required field must hold more than blanks. */
    fun validateRequired(field: EditText): Boolean = !field.text.isNullOrBlank()
}
