package com.galnodor.ui.account.singup

import com.parse.ParseObject

/**
 * This action hands the states' names to the view.
 */
class ShowStatesAction(private val presenter: SignUpPresenter, private val stateList: MutableList<ParseObject>) :
    () -> Unit {
    override fun invoke() {
        presenter.view.showStates(stateList.map { it.getString("nome") })
    }
}
