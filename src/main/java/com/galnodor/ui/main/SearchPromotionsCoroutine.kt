/*
 * Looks up promotions for a coordinate and shows the first match. It goes ahead only when there is
 * a logged-in Parse user, no search is already running, and an origin id and address have been
 * resolved. It then queries PromotionService and records the search. On a non-empty result it
 * keeps the previous coupon and selects the first promotion unless that promotion is limited by
 * destinations. Failures are logged, not rethrown.
 */
package com.galnodor.ui.main

import android.util.Log
import com.galnodor.client.PromotionService
import com.galnodor.core.ClientManager
import com.galnodor.util.ViewUtils
import com.parse.ParseUser

class SearchPromotionsCoroutine(private val mainState: MainState,
private val latitude: Double,
private val longitude: Double
)
{

    suspend operator fun invoke() {
        try {
            ParseUser.getCurrentUser() ?: return
            mainState.apply {
                // A search already in progress makes this call a no-op.
                if (isSearching)
                    return
                resolveOrigin(latitude, longitude)
                // resolveOrigin fills originId and originAddress. A null id or a blank address
                // ends the call before PromotionService is queried.
                if (originId == null || originAddress.isBlank())
                    return
                val client = ClientManager.ensureInstance().getInstance()
                client ?: return
                val promotions = PromotionService.search(
                    client.objectId,
                    latitude,
                    longitude,
                    originAddress
                )

                saveSearch(
                    originAddress,
                    client.getCompany()?.objectId
                )
                Log.d(
                    "MainPresenter",
                    "searchPromotions result:$promotions"
                )
                if (promotions != null && !promotions.isEmpty()) {

                    // The current selection is saved as the old coupon before it may be
                    // overwritten below.
                    if (!storage.couponSelected.isNullOrBlank()) {
                        storage.setOldCoupon(storage.couponSelected)
                    }

                    val limitedByDestinations =
                        promotions[0].getBoolean("isLimitedByDestinations")
                    // A destination-limited first promotion is still shown but is not
                    // auto-selected.
                    if (!limitedByDestinations) {
                        storage.setCouponSelected(promotions[0].objectId)
                    }
                    ViewUtils.runOnMainThread {
                        view.showPromotion(promotions[0])
                    }

                }
            }

        } catch (e: Exception) {
            Log.d("MainPresenter", "searchPromotions: fail error:" + e.message)
            e.printStackTrace()
        }


    }


}
