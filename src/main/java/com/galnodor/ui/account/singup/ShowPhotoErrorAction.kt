/*
 * A no-argument callable that shows the sign-up photo error message through the presenter's view
 * each time it is invoked.
 */
package com.galnodor.ui.account.singup

import com.mobapps.client.like.R
import kotlinx.coroutines.CoroutineScope

internal class ShowPhotoErrorAction(
    private val presenter: SignUpPresenter,
    private val scope: CoroutineScope
) : () -> Unit {

    override fun invoke() {
        presenter.view.showMessageCode(R.string.fragment_sign_up_photo_error)
    }
}
