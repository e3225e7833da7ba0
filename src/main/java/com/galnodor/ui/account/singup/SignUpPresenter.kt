package com.galnodor.ui.account.singup

import com.parse.ParseCloud

/**
 * Presenter of the sign-up form.
 */
class SignUpPresenter {

    companion object {
        /**
         * Asks the server whether a value is already registered: params "field" (cpf, email,
         * phone, referrer), "input" and "app". Blocks on the network.
         */
        fun checkExists(params: Map<String, String>): Boolean =
            ParseCloud.callFunction<Boolean>("checkExists", params) == true

        /** The stored gender code ("1".."4", see FormValidator.genderLabel) of a label or a Facebook value. */
        fun parseGender(gender: String): String = when (gender.lowercase()) {
            "male", "masculino" -> "1"
            "female", "feminino" -> "2"
            "other", "outro" -> "3"
            else -> "4"
        }
    }
}
