package com.galnodor.ui.main

import com.galnodor.client.CityCache
import com.galnodor.config.AppConfigManager
import com.galnodor.config.PassengerPrefs
import com.galnodor.core.Analytics
import com.galnodor.core.network.ApiResponse
import com.galnodor.core.presenter.BasePresenter
import com.galnodor.util.ViewUtils
import com.parse.ParseUser
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref

/**
 * Presenter of the main screen: the origin's address and promotion, the service config and the
 * client's approval.
 */
class MainState(val view: MainView, val config: AppConfigManager, val storage: PassengerPrefs) : BasePresenter() {

    var approved = false
    var isSearching = false
    var originId: String? = null
    var originAddress: String = ""

    /** City of the origin, found once. */
    private lateinit var cityId: String

    fun configView() {
        request { code ->
            when (code) {
                ApiResponse.Status.SUCCESS -> launch { ConfigViewCoroutine(this@MainState)() }
                else -> {}
            }
        }
    }

    /** A signed-in user whose session the server refused is signed out and sent to login. */
    fun checkSession() {
        ParseUser.getCurrentUser() ?: return
        request { code ->
            when (code) {
                ApiResponse.Status.INVALID_SESSION_TOKEN -> launch {
                    ParseUser.logOut()
                    ViewUtils.runOnMainThread { view.goToLogin() }
                }
                else -> {}
            }
        }
    }

    /** Shows the address of the coordinates, then looks for the promotion of that origin. */
    fun setOriginAddress(apiKey: String, latitude: Double?, longitude: Double?) {
        val addressName = Ref.ObjectRef<String?>()
        launch {
            SetOriginAddressCoroutine(this@MainState, apiKey, latitude, longitude, addressName)()
            originAddress = addressName.element.orEmpty()
            if (latitude != null && longitude != null) searchPromotions(latitude, longitude)
        }
    }

    fun searchPromotions(latitude: Double, longitude: Double) {
        request { code ->
            when (code) {
                ApiResponse.Status.SUCCESS -> launch {
                    SearchPromotionsCoroutine(this@MainState, latitude, longitude)()
                    isSearching = false
                }
                else -> {}
            }
        }
    }

    /** The origin's city: null outside every served city. Blocks on the network. */
    fun resolveOrigin(latitude: Double, longitude: Double) {
        isSearching = true
        if (CityIdPropertyRef(this).get() == null) {
            CityIdPropertyRef2(this).set(CityCache.getCityIdByLocation(latitude, longitude))
        }
        originId = CityIdPropertyRef3(this).get() as String?
    }

    fun saveSearch(address: String, companyId: String?) {
        Analytics.logEvent("searchPromotions", mapOf("address" to address, "companyId" to companyId.orEmpty()))
    }

    companion object {
        @JvmStatic
        fun readCityId(state: MainState): String? = if (state::cityId.isInitialized) state.cityId else null

        @JvmStatic
        fun writeCityId(state: MainState, value: String?) {
            if (!value.isNullOrEmpty()) state.cityId = value
        }
    }
}
