/*
 * Shows a list of coupons in a fragment. On view creation it builds a CouponsPresenter from the
 * application's session manager and, if a CouponType argument is present, asks it for coupons at
 * the lat/lng given in the arguments. The presenter answers through the CouponsView callbacks.
 * These hide the loading screen and then either flip the ViewFlipper to the empty message or fill
 * the RecyclerView through a CouponAdapter. addCoupon, refreshCoupons and redeemCoupon let callers
 * change the list or forward work to the presenter.
 */
package com.galnodor.ui.coupons

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import android.widget.ViewFlipper
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.mobapps.client.like.R
import com.galnodor.MobAppsApplication
import com.galnodor.adapter.CouponAdapter
import com.galnodor.util.ViewUtils
import com.parse.ParseObject
import java.util.Collections

class CouponsListFragment : Fragment(), CouponsView {

    /**
     * Assigned in onViewCreated only when an activity is attached. Reading it before that, as
     * refreshCoupons or redeemCoupon would, throws because it is lateinit.
     */
    private lateinit var presenter: CouponsPresenter<CouponsView>

    /**
     * Stays null until the first non-empty showCoupons result or the first addCoupon. addCoupon
     * checks it to choose between creating a new adapter and appending to the existing one.
     */
    private var adapter: CouponAdapter? = null
    private var lat = 0.0
    private var lng = 0.0

    enum class CouponType constructor(val titleRes: Int,
                                      val key: String) {
        Active(R.string.activity_coupons_tabs_active,
                CouponsListFragment.ACTIVE);
    }

    val type: String?
        get() {
            // Yields null when there are no arguments or nothing is stored under TYPE, so type is
            // null too.
            val type = arguments?.getSerializable(TYPE) as CouponType?
            return type?.key
        }

    override fun showEmpty() {
        hideLoading()
        // Moves the flipper one child forward, to the empty message that populateList later flips
        // back from.
        this.requireView().findViewById<ViewFlipper>(R.id.viewFlipper)?.showNext()
        val message = this.requireView().findViewById<TextView>(R.id.noDriversAlert)
        message.text = getString(R.string.activity_coupons_empty)
    }

    override fun showError(message: Int) {
        hideLoading()
        context?.let {
            ViewUtils.runWithContext(it) {
                Toast.makeText(
                        it,
                        message,
                        Toast.LENGTH_LONG).show()
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_driver_list,
                container, false)
    }

    override fun onViewCreated(view: View,
                               savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        activity?.let {
            val app = it.application as MobAppsApplication
            presenter = CouponsPresenter(this,
                    app.sessionManager)
        }

        val arguments = arguments

        // The query runs only when a CouponType was passed. A missing "lat" or "lng" is read as
        // 0.0 by Bundle.getDouble.
        if (arguments != null && arguments.getSerializable(TYPE) as CouponType? != null) {
            lat = arguments.getDouble("lat")
            lng = arguments.getDouble("lng")
            showLoading()
            presenter.queryCoupons(lat, lng)
        }
    }

    private fun hideLoading() {
        val loadingScreen =
                this.view?.findViewById<RelativeLayout>(R.id.loadingScreen)
        if (loadingScreen != null) {
            ViewUtils.hide(loadingScreen)
        }
    }

    private fun populateList() {
        val layoutManager = LinearLayoutManager(context,
                LinearLayoutManager.VERTICAL,
                false)
        val list =
                this.requireView().findViewById<RecyclerView>(R.id.driverList)
        list.layoutManager = layoutManager
        this.requireView().findViewById<RecyclerView>(R.id.driverList).adapter =
                this.adapter
        val currentView = this.requireView()
                .findViewById<ViewFlipper>(R.id.viewFlipper)
                ?.currentView
        // Flips back only while the empty message is showing, so calling populateList again never
        // moves past the list.
        if (currentView != null &&
                currentView.id == R.id.noDriversAlert) {
            this.requireView()
                    .findViewById<ViewFlipper>(R.id.viewFlipper)
                    ?.showPrevious()
        }
    }

    private fun showLoading() {
        val loadingScreen =
                this.view?.findViewById<RelativeLayout>(R.id.loadingScreen)
        if (loadingScreen != null) {
            ViewUtils.show(loadingScreen)
        }
    }

    override fun showCoupons(promotions: List<ParseObject>?,
                             couponActive: String?) {
        Log.d(TAG, "showCouponsList")
        hideLoading()
        if (promotions == null || promotions.isEmpty()) {
            showEmpty()
        } else {
            // Reverses the caller's list in place, so [a, b, c] becomes [c, b, a]. It is then
            // copied into a new ArrayList for the adapter.
            Collections.reverse(promotions)
            adapter =
                    CouponAdapter(ArrayList(promotions), this, couponActive)
            populateList()
        }
    }

    fun addCoupon(coupon: ParseObject) {
        if (adapter == null) {
            val list = ArrayList<ParseObject>()
            list.add(coupon)
            adapter =
                    CouponAdapter(list, this, coupon.objectId)
            populateList()
        } else {
            adapter!!.addCoupon(coupon)
        }
    }

    fun refreshCoupons() {
        // Only forwards to the presenter and does not touch the adapter here.
        presenter.clearCoupon()
    }

    fun redeemCoupon(coupon: ParseObject) {
        // Sends the coupon's objectId with null as the second argument.
        presenter.saveCoupon(coupon.objectId, null)
    }

    companion object {

        const val TAG = "CouponsListFragment"
        const val TYPE = "TYPE"

        /**
         * The key that CouponType.Active exposes through the type getter.
         */
        private const val ACTIVE = "active"
    }
}
