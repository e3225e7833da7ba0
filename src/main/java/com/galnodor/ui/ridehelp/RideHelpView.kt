package com.galnodor.ui.ridehelp

import androidx.annotation.StringRes
import com.galnodor.client.Question

/** The help question list, as RideHelpPresenter drives it. */
interface RideHelpView {
    fun showQuestions(questions: ArrayList<Question>)
    fun showError(@StringRes message: Int)
}
