package com.galnodor.ui.coupons

import androidx.annotation.StringRes
import com.parse.ParseObject

/** The coupon list as CouponsPresenter reaches it. */
interface CouponsListViewable {
    fun showCoupons(promotions: List<ParseObject>?, couponActive: String?)
    fun showError(@StringRes message: Int)
}
