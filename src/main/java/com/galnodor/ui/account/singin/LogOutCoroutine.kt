/*
 * Suspending wrapper that logs the current Parse user out.
 */
package com.galnodor.ui.account.singin

import com.parse.ParseUser

internal class LogOutCoroutine {

    suspend operator fun invoke() {
        ParseUser.logOut()
    }

}
