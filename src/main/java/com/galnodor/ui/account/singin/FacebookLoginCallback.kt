/*
 * Bridges the Parse login callback into coroutines: each completion launches a Facebook user sync
 * on the given scope through the presenter.
 */
package com.galnodor.ui.account.singin

import com.parse.LogInCallback
import com.parse.ParseException
import com.parse.ParseUser
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class FacebookLoginCallback(
    private val scope: CoroutineScope,
    private val presenter: SignInPresenter
) : LogInCallback {
    override fun done(user: ParseUser?, e: ParseException?) {
        // Neither user nor e is read here.
        scope.launch { FacebookLoginCoroutine(presenter).invoke() }
    }
}
