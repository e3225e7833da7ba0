package com.galnodor.ui.coupons

/** The coupon list page, with its empty state. */
interface CouponsView : CouponsListViewable {
    fun showEmpty()
}
