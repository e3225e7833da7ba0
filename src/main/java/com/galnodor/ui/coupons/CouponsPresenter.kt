/*
 * Validates, lists and stores a passenger's coupons, keeping coupon state in PassengerPrefs and
 * reporting results to a view. queryCoupons and validCoupon launch coroutines that resolve the
 * client's city through CityCache, call CouponApi, then post the outcome to the view with
 * ViewUtils.runOnMainThread. Codes kept in local storage are revalidated on every query. A saved
 * push code is cleared after any validation attempt with that same code, whether it succeeds or
 * fails.
 */
package com.galnodor.ui.coupons

import android.util.Log
import com.mobapps.client.like.R
import com.galnodor.client.CityCache
import com.galnodor.client.CouponApi
import com.galnodor.config.PassengerPrefs
import com.galnodor.core.ClientManager
import com.galnodor.core.presenter.BasePresenter
import com.galnodor.util.ViewUtils
import com.parse.ParseException
import com.parse.ParseObject
import com.parse.ParseUser
import kotlinx.coroutines.launch

/**
 * The view is untyped: most paths check it with `is` and skip views that lack the interface, but
 * the success path of validCoupon casts it directly, so there it must be a CouponsViewable.
 */
class CouponsPresenter<T>(
    private val view: T,
    private val sessionManager: PassengerPrefs
) : BasePresenter() {

    // <editor-fold defaultstate="collapsed" desc="delete a push code">
    private fun forgetCode(code: String) {
        val pushCode = sessionManager.getCouponPush()
        // Clears only a matching code; for example, saved "ABC" and code "ABC" becomes "", while
        // code "XYZ" leaves "ABC" in place.
        if (pushCode != null && pushCode == code) {
            sessionManager.setCouponPush("")
        }
    }
    // </editor-fold>

    /**
     * Revalidates the coupon received by push, without showing any message.
     */
    fun revalidateSavedCoupon(lat: Double, lng: Double) {
        val pushCode = sessionManager.getCouponPush()
        // The empty check pairs with forgetCode writing "", so a push code that was already tried
        // is not sent again.
        if (pushCode != null && pushCode.isNotEmpty()) {
            // With false, no message is shown either way, yet a valid code is still saved as
            // selected and passed to showCoupon.
            validCoupon(lat, lng, pushCode, false)
        }
    }

    fun clearCoupon() {
        sessionManager.clearCouponState()
        sessionManager.setOldCoupon("") // old coupon preference
    }

    /**
     * Throws when there is no client; API errors propagate unchanged so recoverCouponStorage can
     * inspect the ParseException code.
     */
    private suspend fun couponIsValid(lat: Double, lng: Double, code: String): ParseObject? {
        val currentClient = ClientManager.ensureInstance().getInstance()
            ?: throw Exception("Coupon code is no valid")
        val cachedCityId = currentClient.getCity()?.objectId
        // A city already stored on the client is looked up with the coordinates; without one, the
        // city comes from the location alone.
        val cityId = if (cachedCityId != null) {
            CityCache.getCityById(cachedCityId, lat, lng)
        } else {
            CityCache.getCityIdByLocation(lat, lng)
        }
        return CouponApi.validateCoupon(currentClient.objectId, lat, lng, cityId, code)
    }


    fun queryCoupons(lat: Double, lng: Double) {
        Log.d(TAG, "queryCoupons:")
        launch {
            try {
                //get active coupons
                if (ParseUser.getCurrentUser() == null) return@launch
                val currentClient = ClientManager.ensureInstance().getInstance() ?: return@launch
                val cachedCityId = currentClient.getCity()?.objectId
                val cityId = if (cachedCityId != null) {
                    CityCache.getCityById(cachedCityId, lat, lng)
                } else {
                    CityCache.getCityIdByLocation(lat, lng)
                }
                val result = CouponApi.queryCouponsActive(currentClient.objectId, lat, lng, cityId)
                // merge storage coupons and active coupons
                val storageCoupons = recoverCouponStorage(lat, lng)

                // check limited by destination points
                val coupons = if (result != null) ArrayList(result) else ArrayList()
                coupons.addAll(storageCoupons)
                val filterCoupons = ArrayList<ParseObject>()
                for (item in coupons) {
                    // Coupons limited by destination are dropped; getBoolean gives false for a
                    // missing field, so coupons without the flag are kept.
                    if (!item.getBoolean("isLimitedByDestinations")) {
                        filterCoupons.add(item)
                    }
                }
                Log.d(TAG, "queryCoupons: result:$result")
                ViewUtils.runOnMainThread {
                    if (view is CouponsListViewable) {
                        // The selected coupon id is passed along so the view can mark it in the
                        // list.
                        view.showCoupons(filterCoupons, sessionManager.getCouponSelected())
                    }
                }
            } catch (e: Exception) {
                // Any failure, including the city lookup, is shown as a network error.
                Log.d(TAG, "queryCoupons: fail error:${e.message}")
                e.printStackTrace()
                ViewUtils.runOnMainThread {
                    if (view is CouponsListViewable) {
                        view.showError(R.string.fragment_driver_list_network_fail_message)
                    }
                }
            }
        }

    }

    /**
     * Errors are caught per code so one bad code does not stop the others; only a
     * ParseException.SCRIPT_ERROR removes the code from storage, so other failures keep it to be
     * retried on the next query.
     */
    private suspend fun recoverCouponStorage(lat: Double, lng: Double): ArrayList<ParseObject> {
        //get coupons from storage
        val coupons = ArrayList<ParseObject>()
        val acoupons = sessionManager.getCouponsArray() ?: return coupons
        for (i in 0 until acoupons.length()) {
            try {
                val code = acoupons.getString(i)
                val coupon = couponIsValid(lat, lng, code)
                if (coupon != null)
                    coupons.add(coupon)
            } catch (e: Exception) {
                e.printStackTrace()
                if (e is ParseException)
                    if (e.code == ParseException.SCRIPT_ERROR) {
                        sessionManager.removeCoupon(acoupons.getString(i))
                    }
            }
        }
        return coupons
    }

    /**
     * The current selection is copied to the old-coupon preference before it is overwritten; a
     * null or empty code still updates the selection but adds nothing to storage.
     */
    fun saveCoupon(couponId: String, couponCode: String?) {
        // old coupon preference
        sessionManager.setOldCoupon(sessionManager.getCouponSelected())

        //save coupon preference
        sessionManager.setCouponSelected(couponId)

        // save coupon to store
        if (!couponCode.isNullOrEmpty()) {
            sessionManager.addCouponToStorage(couponCode)
        }
    }


    fun validCoupon(lat: Double, lng: Double, code: String, showErrorMessage: Boolean = true) {
        Log.d(TAG, "validCoupon:")
        launch {
            try {
                if (ParseUser.getCurrentUser() == null) return@launch
                // A null result is turned into an exception so it takes the same failure path as
                // an error.
                val coupon = couponIsValid(lat, lng, code) ?:throw Exception("Coupon code is null")
                // save coupon
                saveCoupon(coupon.objectId, code)
                forgetCode(code)
                ViewUtils.runOnMainThread {

                    //show coupon
                    (view as CouponsViewable).showCoupon(
                        coupon
                    )
                    // The flag gates only the message; showCoupon runs in every successful case.
                    if (showErrorMessage)
                    view.showMessage(
                        R.string.payment_voucher_validate,
                        R.string.payment_valid_code
                    )
                }

            } catch (e: Exception) {
                Log.d(TAG, "validCoupon: fail error:${e.message}")
                e.printStackTrace()
                forgetCode(code)
                ViewUtils.runOnMainThread {
                    // hide loading circle
                    if (view is CouponsViewable) {
                        view.hideLoading()
                        if (showErrorMessage) {
                            view.showMessage(
                                R.string.activity_coupons_invalid_title,
                                R.string.activity_coupons_invalid_description
                            )
                        }
                    }
                }
            }
        }
    }




    companion object {
        private const val TAG = "CouponsPresenter"
    }

}
