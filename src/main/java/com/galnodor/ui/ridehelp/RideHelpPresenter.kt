/*
 * Fetches help questions in a coroutine, drops the cancellation-fee question unless the ride is
 * canceled, then shows the list or a load error.
 */
package com.galnodor.ui.ridehelp

import android.util.Log
import com.mobapps.client.like.R
import com.galnodor.config.RideStatus
import com.galnodor.core.presenter.BasePresenter
import com.galnodor.client.QuestionRepository
import com.galnodor.util.ViewUtils.runOnMainThread
import kotlinx.coroutines.launch

/**
 * Presenter for help section
 */
class RideHelpPresenter(val view: RideHelpView) : BasePresenter() {

    /*
    * Load all questions relative to current state
    */
    fun loadQuestions(status: String?) {
        Log.d(TAG, "loadQuestions")
        launch {
            try {
                var questions = QuestionRepository().fetchQuestions()
                // A null status also differs from CANCELED, so an active or unknown ride gets the
                // list without review_my_cancellation_fee.
                if (status != RideStatus.CANCELED) {
                    questions = ArrayList(questions.filter { it.key != "review_my_cancellation_fee" })
                }
                // An empty result, including one emptied by the filter, is reported as a load
                // error.
                if (questions.isNotEmpty()) {
                    runOnMainThread { view.showQuestions(questions) }
                } else {
                    runOnMainThread { view.showError(R.string.activity_ride_help_load_error) }
                }
            } catch (e: Exception) {
                // Any failure in the fetch or filter gets the same error message.
                e.printStackTrace()
                runOnMainThread { view.showError(R.string.activity_ride_help_load_error) }
            }
        }
    }

    companion object {
        const val TAG = "RideHelpPresenter"
    }
}
