/*
 * Hosts the active-coupon list fragment and a code field whose validation runs through
 * CouponsPresenter, which calls back showCoupon, showMessage or hideLoading. The list fragment
 * gets the same lat/lng as the presenter, and both default to 0.0 when the caller passed no
 * extras. A validated coupon is appended to the fragment found by its tag.
 */
package com.galnodor.ui.coupons

import android.os.Bundle
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import com.galnodor.common.base.BaseActivity
import com.galnodor.util.ViewUtils
import com.mobapps.client.like.R
import com.parse.ParseObject

/**
 * The coupons screen: the list of active coupons (CouponsListFragment) and a field to validate a
 * typed code. "lat"/"lng" extras, when given, locate the client's city.
 */
class CouponsActivity : BaseActivity(), CouponsViewable {

    private lateinit var presenter: CouponsPresenter<CouponsViewable>
    private var lat = 0.0
    private var lng = 0.0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_coupons)
        setToolbarTitle(R.string.wallet_coupons)
        setupToolbar()
        lat = intent.getDoubleExtra("lat", 0.0)
        lng = intent.getDoubleExtra("lng", 0.0)
        presenter = CouponsPresenter(this, mobAppsApplication.sessionManager)
        // This runs only on first creation, because after recreation the fragment manager restores
        // the existing fragment and adding it again would stack a second list.
        if (savedInstanceState == null) {
            val fragment = CouponsListFragment().apply {
                arguments = Bundle().apply {
                    putSerializable(CouponsListFragment.TYPE, CouponsListFragment.CouponType.Active)
                    putDouble("lat", lat)
                    putDouble("lng", lng)
                }
            }
            supportFragmentManager.beginTransaction().replace(R.id.container, fragment, CouponsListFragment.TAG).commit()
        }
        findViewById<View>(R.id.couponValidateButton)!!.setOnClickListener {
            val code = findViewById<EditText>(R.id.couponCodeInput)!!.text.toString().trim()
            // Blank input does nothing: no loading indicator appears and no request is made.
            if (code.isNotEmpty()) {
                ViewUtils.hideKeyboard(this)
                ViewUtils.show(findViewById(R.id.couponLoading))
                presenter.validCoupon(lat, lng, code)
            }
        }
    }

    override fun showCoupon(coupon: ParseObject) {
        // If no fragment is attached under this tag, the loading view is still hidden but the
        // coupon is silently dropped.
        hideLoading()
        (supportFragmentManager.findFragmentByTag(CouponsListFragment.TAG) as CouponsListFragment?)?.addCoupon(coupon)
    }

    override fun showMessage(titleRes: Int, messageRes: Int) {
        AlertDialog.Builder(this).setTitle(titleRes).setMessage(messageRes)
            .setPositiveButton(R.string.utils_bt_ok, null).show()
    }

    override fun hideLoading() {
        ViewUtils.hide(findViewById(R.id.couponLoading))
    }
}
