package com.galnodor.core.presenter

import com.galnodor.core.network.ApiResponse
import com.galnodor.util.ViewUtils
import com.parse.ParseException
import com.parse.ParseUser
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext

/**
 * Base of the presenters: its coroutines run off the main thread, and the views are called back
 * on the main thread.
 */
abstract class BasePresenter : CoroutineScope {

    private val job = SupervisorJob()

    override val coroutineContext: CoroutineContext
        get() = Dispatchers.IO + job

    /**
     * Asks the server whether the signed-in user's session is still valid and answers on the main
     * thread: SUCCESS, INVALID_SESSION_TOKEN (no user, or the server refused the token) or ERROR.
     */
    fun request(onResponse: (ApiResponse.Status) -> Unit) {
        launch {
            val code = try {
                val user = ParseUser.getCurrentUser()
                if (user == null) ApiResponse.Status.INVALID_SESSION_TOKEN
                else {
                    user.fetch()
                    ApiResponse.Status.SUCCESS
                }
            } catch (e: ParseException) {
                if (e.code == ParseException.INVALID_SESSION_TOKEN) ApiResponse.Status.INVALID_SESSION_TOKEN
                else ApiResponse.Status.ERROR
            }
            ViewUtils.runOnMainThread { onResponse(code) }
        }
    }
}
