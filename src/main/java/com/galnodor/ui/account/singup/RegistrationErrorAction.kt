/*
 * Turns a ParseException from registration into view feedback: code 268 marks the referrer field,
 * and every other code shows a can't-finish message.
 */
package com.galnodor.ui.account.singup

import com.mobapps.client.like.R
import com.galnodor.util.ParseKeys
import com.parse.ParseException

class RegistrationErrorAction(private val presenter: SignUpPresenter, private val exception: ParseException) :
    () -> Unit {
    override operator fun invoke() {
        when (exception.code) {
            ParseException.INVALID_NESTED_KEY -> {
                presenter.view.showMessageCode(R.string.sign_up_cant_finish_signup)
            }
            // Besides marking the referrer field, this case stores the photo bytes, password and
            // state id on the user object before clearing sign-up.
            268 -> {
                presenter.view.showFieldError(
                    "ERROR_REFERRER",
                    R.string.referrer_invalid_message
                )
                // keep the entered data so the form can be filled again
                val user = presenter.userObject
                // The photo and state id are stored only when present, while the password is
                // always stored.
                val photo = user.getParseFile(ParseKeys.PHOTO_FILE)
                if (photo != null) {
                    user.put("PHOTO_KEY", photo.data)
                }
                user.put("PASSWORD_KEY", presenter.password)
                val stateId = presenter.stateId
                if (stateId != null) {
                    user.put("STATE_KEY_ID", stateId)
                }
                presenter.clearSignUp()
            }
            else -> {
                presenter.view.showMessageCode(R.string.sign_up_cant_finish_signup)
                // Unlike the nested-key case, other codes also reset the presenter's state.
                presenter.resetState()
            }
        }
    }

}
