/*
 * Runs the sign-up checks in order and, if all pass, fills the presenter's params map and saves
 * the client. It first looks up the phone's user status. It then checks the CPF when required, the
 * email when the presenter has none, and the referrer when enabled and non-blank, each through
 * SignUpPresenter.checkExists. The first failed check shows a field error on the main thread and
 * ends the run without saving. Values written into params before an early return stay in the map.
 */
package com.galnodor.ui.account.singup

import com.mobapps.client.like.R
import com.galnodor.ui.account.singin.SignInPresenter
import com.galnodor.util.MaskUtils
import com.galnodor.util.ParseKeys
import com.galnodor.util.ViewUtils
import com.galnodor.ui.account.singup.SignUpPresenter.FormData
import com.parse.ParseObject

internal class SendRegisterCoroutine(
    private val presenter: SignUpPresenter,
    private val formData: FormData
) {

    suspend fun run() {
        // A failed phone lookup is only logged; registration continues.
        try {
            val userStatus = SignInPresenter.fetchUserStatus(formData.phone)
            if (!userStatus.phoneError().isNullOrEmpty()) {
                // Every view call goes through runOnMainThread because this suspend body may run off the
                // main thread.
                ViewUtils.runOnMainThread {
                    val errorRes =
                        if (userStatus.isDriver()) R.string.fragment_sign_up_phone_invalid_has_register_driver
                        else R.string.fragment_sign_up_phone_invalid_has_register_client
                    presenter.view.showFieldError("ERROR_PHONE", errorRes)
                }
                return
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        try {
            if (presenter.configApp.isCpfRequired()) {
                val map = mapOf("field" to "cpf", "input" to MaskUtils.unmask(formData.cpf), "app" to "client")
                // A true result means the CPF is already taken, so registration stops; the
                // unmasked value is what gets both checked and stored.
                if (SignUpPresenter.checkExists(map)) {
                    ViewUtils.runOnMainThread { presenter.view.showFieldError("ERROR_CPF", R.string.fragment_sign_up_existing_cpf) }
                    return
                }
                presenter.params[ParseKeys.CPF] = MaskUtils.unmask(formData.cpf)
                presenter.prefs.setHasCpf(true)
            }

            val emailMap = mapOf("field" to "email", "input" to formData.email, "app" to "client")
            // Email and name are checked and added only when the presenter does not already have
            // an email.
            if (!presenter.hasEmail()) {
                if (SignUpPresenter.checkExists(emailMap)) {
                    ViewUtils.runOnMainThread { presenter.view.showFieldError("ERROR_EMAIL", R.string.sign_up_existing_email) }
                    return
                }
                presenter.params[ParseKeys.EMAIL] = formData.email
                presenter.params[ParseKeys.NAME] = formData.name
            }

            if (presenter.configApp.isReferrerEnabled() && formData.referrer.isNotBlank()) {
                val referrerMap = mapOf("field" to "referrer", "input" to formData.referrer, "app" to "client")
                // Unlike the CPF and email checks, here the referrer must already exist; a missing
                // one is the error.
                if (!SignUpPresenter.checkExists(referrerMap)) {
                    ViewUtils.runOnMainThread {
                        presenter.view.showFieldError("ERROR_REFERRER", R.string.referrer_invalid_message)
                    }
                    return
                }
            }

            presenter.savePhone(formData.phone)
            presenter.savePassword(formData.password)
            presenter.params[ParseKeys.CENTRAL] = ParseObject.createWithoutData("Central", "Bzc5xKObIS")
            presenter.params[ParseKeys.PHONE] = formData.phone
            presenter.birthDate?.let { presenter.params["birthDate"] = it }
            presenter.params["PASSWORD_KEY"] = formData.password
            presenter.stateId?.let { presenter.params["STATE_KEY_ID"] = it }

            presenter.uploadPhoto()

            // This check runs after uploadPhoto and looks for PHOTO_KEY in params; without it the
            // view asks for a photo and the client is not saved.
            if (presenter.configApp.isPhotoRequired() && !presenter.params.containsKey("PHOTO_KEY")) {
                ViewUtils.runOnMainThread { presenter.view.showPhotoRequest() }
                return
            }

            presenter.saveClient()
        } catch (e: Exception) {
            ViewUtils.runOnMainThread { presenter.view.showMessageCode(R.string.sign_up_register_error_message) }
            e.printStackTrace()
        }
    }
}
