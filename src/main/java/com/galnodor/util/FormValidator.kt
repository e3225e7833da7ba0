/*
 * Holds stateless checks and display helpers for form input: CPF check digits, email, name,
 * password pair, phone, city membership, masking and gender labels. The CPF and phone checks first
 * strip the mask through MaskUtils, and the others read the raw strings. Nothing is kept between
 * calls, so they can be called in any order.
 */
package com.galnodor.util

import com.parse.ParseObject

import java.util.Locale
import java.util.regex.Pattern

object FormValidator {
    enum class NameCheckResult {
        SUCCESS, SIZE_ERROR, INVALID_FORMAT
    }

    fun isValidCpf(cpfInput: String): Boolean {
        val cpf = MaskUtils.unmask(cpfInput)
        // Eleven identical digits would pass the digit arithmetic, so they are rejected first.
        if ((cpf == "00000000000") || (cpf == "11111111111")
            || (cpf == "22222222222") || (cpf == "33333333333")
            || (cpf == "44444444444") || (cpf == "55555555555")
            || (cpf == "66666666666") || (cpf == "77777777777")
            || (cpf == "88888888888") || (cpf == "99999999999")
        ) return false

        // An unmasked value shorter than eleven characters throws on indexing, which the catch
        // turns into false.
        try {
            // First check digit: weights 10..2 over the first nine digits
            var sum = 0
            var weight = 10
            for (i in 0..8) {
                sum = sum + (cpf[i] - '0') * weight
                weight--
            }
            // When sum % 11 is 0 or 1, this gives 11 or 10, and both become '0'. For example, a
            // sum of 105 gives 6 and then 5, so the digit is '5'.
            var remainder = 11 - sum % 11
            val dig10 = if ((remainder == 10) || (remainder == 11)) '0' else (remainder + ('0'.code)).toChar()

            // Second check digit: weights 11..2 over the first ten digits
            sum = 0
            weight = 11
            for (i in 0..9) {
                sum = sum + (cpf[i] - '0') * weight
                weight--
            }
            remainder = 11 - sum % 11
            val dig11 = if ((remainder == 10) || (remainder == 11)) '0' else (remainder + '0'.code).toChar()

            return (dig10 == cpf[9]) && (dig11 == cpf[10])
        } catch (e: Exception) {
            return false
        }
    }

    fun isValidEmail(email: String): Boolean {
        return email.isNotBlank() && android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches()
    }

    fun validateName(name: String): NameCheckResult {
        if (name.isEmpty()) {
            return NameCheckResult.SIZE_ERROR
        }

        // Allows only letters of any script, spaces, dots, apostrophes and hyphens.
        val pattern = Pattern.compile("^[\\p{L} .'-]+$")
        val matcher = pattern.matcher(name)

        if (!matcher.matches()) {
            return NameCheckResult.INVALID_FORMAT
        }

        val formattedName = name.trim()
        // "Ana Lima" gives two parts and passes. A name made only of spaces trims to empty, gives
        // one part, and returns SIZE_ERROR.
        val nameParts = formattedName.split(" ")
        if (nameParts.size < 2) {
            return NameCheckResult.SIZE_ERROR
        }

        return NameCheckResult.SUCCESS
    }

    fun arePasswordsValid(password1: String, password2: String): Boolean {
        return password1.isNotBlank() && password2.isNotBlank() &&
                password1.length >= 6 && password2.length >= 6 &&
                password1 == password2
    }

    // Keeps the first three characters, masks the next five with '*' and keeps the rest
    fun maskInput(input: String?): String {
        if (input == null) return ""
        var output = ""
        return try {
            var numberIndex = 0
            // "12345678901" becomes "123*****901", and "abcd" becomes "abc*".
            for (index in input.indices) {
                if (index < 3) {
                    output += input[index]
                } else if (numberIndex <= 4) {
                    output += "*"
                    numberIndex++
                } else {
                    output += input[index]
                }
            }
            output
        } catch (e: Exception) {
            e.printStackTrace()
            ""
        }
    }

    fun genderLabel(value: String?): String {
        // Null and any code other than "1" to "4" give an empty label.
        return when (value) {
            "1" ->  {
                "Masculino"
            }
            "2" ->  {
                "Feminino"
            }
            "3" ->  {
                "Outro"
            }
            "4" ->  {
                "Prefiro não informar"
            }
            else -> ""
        }
    }

    fun containsCity(listCities: List<ParseObject>, value: String?): Boolean {
        // An empty list gives false. A null value matches a city whose name reads as null.
        return listCities.any { city ->
            city.getString("nome")?.uppercase(Locale.getDefault()) == value?.uppercase(Locale.getDefault())
        }
    }

    fun isValidPhone(phone: String): Boolean {
        val phoneUnmask: String = MaskUtils.unmask(phone)
        val pattern = Pattern.compile("[0-9]{9,11}$")
        // The matcher runs on phone as passed, not on phoneUnmask, so phone must be 9 to 11 digits
        // only.
        val matcher = pattern.matcher(phone)
        return phoneUnmask.isNotBlank() &&
                phoneUnmask.isNotEmpty() &&
                phoneUnmask.length >= 10 &&
                matcher.matches()
    }
}
