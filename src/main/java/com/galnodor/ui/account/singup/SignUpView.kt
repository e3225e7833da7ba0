/*
 * Declares the screen operations for sign-up: revealing optional fields, filling state, city and
 * gender choices, showing errors as integer message codes, opening dialogs and navigating home.
 * The interface sets no call order, and implementations do all rendering.
 */
package com.galnodor.ui.account.singup

import java.util.Date

interface SignUpView {
    fun showReferrerField()

    fun hideStateAndCity()

    /**
     * Every argument is nullable, so an implementation must handle a missing birth date, state or
     * city.
     */
    fun fillProfile(
        birthDate: Date?,
        state: String?,
        cityName: String?,
    )

    fun showPhotoRequest()

    fun showStates(listStates: List<String?>)

    fun showCities(listCities: List<String?>)

    fun showMessageCode(messageCode: Int)

    fun openHome(alert: String?)

    fun showFieldError(
        focusInput: String,
        messageCode: Int,
    )

    fun setNameAndEmail(name: String?, email: String?)

    fun showSmsDialog()

    fun showMotherNameField()

    fun showGenders(listOfGenders: List<String>)

    fun showTerms(termsUseUrl: String?, termsPrivacyUrl: String?)

    fun showPreApprovedDialog(message: String?)

    fun showBirthDateField()

    fun showCpfField()
}
