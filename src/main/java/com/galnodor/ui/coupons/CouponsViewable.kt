package com.galnodor.ui.coupons

import com.parse.ParseObject

/** The coupons screen as CouponsPresenter reaches it when a code is validated. */
interface CouponsViewable {
    fun showCoupon(coupon: ParseObject)
    fun showMessage(titleRes: Int, messageRes: Int)
    fun hideLoading()
}
