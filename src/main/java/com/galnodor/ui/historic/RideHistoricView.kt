package com.galnodor.ui.historic

/** The ride history screen, as RideHistoricPresenter drives it. */
interface RideHistoricView {
    fun showError()
    fun showEmpty()
}
