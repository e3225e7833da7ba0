/*
 * Home screen that takes an origin, either from the last known GPS or network fix or from a tap on
 * the map, hands it to MainState, and draws what MainState calls back through MainView.
 * showOriginAddress stores the origin and rebuilds the destination list from the top five frequent
 * destinations plus a fixed "destination later" row. showConfig turns the service state and the
 * client's approval into blockedMessage. A destination click checks login and then blockedMessage
 * before starting ConfirmarActivity with origin and destination PlaceInfo extras. The session is
 * checked again on every resume.
 */
package com.galnodor.ui.main

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Address
import android.location.LocationManager
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.core.app.ActivityCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galnodor.adapter.FavoritesAdapter
import com.galnodor.adapter.ItemClickListener
import com.galnodor.common.base.BaseActivity
import com.galnodor.config.RouteSorter
import com.galnodor.core.AddressService
import com.galnodor.ui.account.LoginActivity
import com.galnodor.ui.coupons.CouponsActivity
import com.galnodor.ui.historic.RideHistoryActivity
import com.galnodor.ui.notification.NotificationsActivity
import com.galnodor.ui.qrcoderide.QrCodeRideActivity
import com.galnodor.ui.riderequest.ConfirmarActivity
import com.galnodor.ui.riderequest.PlaceInfo
import com.galnodor.ui.settings.SettingsActivity
import com.galnodor.ui.wallet.WalletActivity
import com.galnodor.util.ParseKeys
import com.galnodor.util.ViewUtils
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.mobapps.client.like.R
import com.parse.ParseObject

/**
 * Home screen: the origin (device location or a tap on the map) with its address and promotion,
 * the frequent destinations that start a ride request, and the entries to the other screens.
 */
class MainActivity : BaseActivity(), MainView, OnMapReadyCallback, ItemClickListener<RouteSorter.Route> {

    private lateinit var presenter: MainState
    /**
     * This stays null until the first address callback; until then a destination click does
     * nothing and the coupons screen gets no coordinates.
     */
    private var origin: LatLng? = null
    private var originName: String? = null
    private var originAddress: Address? = null

    /** Why a ride cannot be requested now, or 0 when it can. */
    private var blockedMessage = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        presenter = MainState(this, mobAppsApplication.appConfigCloud, mobAppsApplication.sessionManager)
        (supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment).getMapAsync(this)
        findViewById<RecyclerView>(R.id.rvDestinations).layoutManager = LinearLayoutManager(this)
        // Each intent is built once here and reused on every click of its button.
        open(R.id.btWallet, Intent(this, WalletActivity::class.java))
        open(R.id.btHistory, Intent(this, RideHistoryActivity::class.java))
        open(R.id.btNotifications, Intent(this, NotificationsActivity::class.java))
        open(R.id.btSettings, Intent(this, SettingsActivity::class.java))
        open(R.id.btQrCodeRide, Intent(this, QrCodeRideActivity::class.java))
        // The QR ride screen's way in, while the Central config offers it.
        findViewById<View>(R.id.btQrCodeRide).visibility =
            if (mobAppsApplication.appConfigCloud.showQrOfflineRide) View.VISIBLE else View.GONE
        findViewById<View>(R.id.btCoupons).setOnClickListener {
            val intent = Intent(this, CouponsActivity::class.java)
            // Coordinates are added only once an origin is set; otherwise CouponsActivity falls
            // back to 0.0 for both.
            origin?.let { intent.putExtra("lat", it.latitude).putExtra("lng", it.longitude) }
            startActivity(intent)
        }
        presenter.configView()
        // When the permission is already granted, the location is read right away; otherwise
        // onRequestPermissionsResult calls locate once the user grants it.
        if (ViewUtils.hasPermissions(this, this, LOCATION)) locate()
        else ActivityCompat.requestPermissions(this, LOCATION, REQUEST_LOCATION)
    }

    override fun onResume() {
        super.onResume()
        presenter.checkSession()
    }

    private fun open(button: Int, intent: Intent) {
        findViewById<View>(button).setOnClickListener { startActivity(intent) }
    }

    @SuppressLint("MissingPermission")
    private fun locate() {
        val manager = getSystemService(LOCATION_SERVICE) as LocationManager
        // Only last known fixes are used, with no live updates: GPS first, then network. With
        // neither, null is still passed to AddressService and no origin is set until the user taps
        // the map.
        val location = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER)
            ?: manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
        AddressService.setLastLocation(location)
        location?.let { setOrigin(it.latitude, it.longitude) }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the first result is checked, matching the single permission in LOCATION; an empty
        // array counts as not granted.
        if (requestCode == REQUEST_LOCATION && grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) locate()
    }

    /** A tap on the map moves the origin there. */
    override fun onMapReady(map: GoogleMap) {
        map.setOnMapClickListener { setOrigin(it.latitude, it.longitude) }
    }

    private fun setOrigin(latitude: Double, longitude: Double) {
        // The LocationIQ key is read from resources and passed with the coordinates to the
        // presenter, whose answer arrives later through showOriginAddress.
        presenter.setOriginAddress(getString(R.string.locationiq_api_key), latitude, longitude)
    }

    override fun showOriginAddress(latitude: Double?, longitude: Double?, name: String?, address: Address) {
        // A callback without coordinates leaves the previous origin and destination list
        // untouched.
        if (latitude == null || longitude == null) return
        origin = LatLng(latitude, longitude)
        originName = name
        originAddress = address
        findViewById<TextView>(R.id.tvOriginAddress).text = name
        // With no frequent destinations the list holds only the "destination later" row, which has
        // a summary but no points, so its destination PlaceInfo gets no coordinates.
        val routes = ArrayList<RouteSorter.Route?>(
            mobAppsApplication.sessionManager.frequentDestinations?.getTopFive(origin) ?: emptyList()
        )
        routes.add(RouteSorter.Route().apply { summary = getString(R.string.activity_search_inform_destiny_later) })
        findViewById<RecyclerView>(R.id.rvDestinations).adapter = FavoritesAdapter(routes, this)
    }

    override fun showPromotion(promotion: ParseObject) {
        findViewById<TextView>(R.id.tvPromotion).apply {
            text = promotion.getString("nome")
            visibility = View.VISIBLE
        }
    }

    override fun showConfig(enabled: Boolean, companyId: String?) {
        // A disabled service takes priority over non-approval: for example, enabled=false with
        // approved=false shows the service-disabled text. A value of 0 means nothing blocks a
        // ride, and approval is read from the presenter at the moment of this call.
        blockedMessage = when {
            !enabled -> R.string.activity_main_service_disabled
            !presenter.approved -> R.string.activity_main_not_approved
            else -> 0
        }
        findViewById<TextView>(R.id.tvServiceStatus).apply {
            if (blockedMessage != 0) setText(blockedMessage)
            visibility = if (blockedMessage != 0) View.VISIBLE else View.GONE
        }
        findViewById<View>(R.id.tvCompany).visibility = if (companyId != null) View.VISIBLE else View.GONE
    }

    /** A destination row (or "destination later") requests a ride from the origin. */
    override fun onItemClick(item: RouteSorter.Route) {
        // The login check comes first, so a signed-out user goes to login before any block message
        // is shown.
        if (!getSession().isLoggedIn()) return goToLogin()
        if (blockedMessage != 0) return showMessage(blockedMessage)
        val from = PlaceInfo().apply {
            // This return inside apply exits onItemClick itself, so the ride screen never opens
            // without an origin.
            latLng = origin ?: return
            formattedAddress = originName
            address = originAddress?.thoroughfare
            number = originAddress?.subThoroughfare
            neighborhood = originAddress?.subLocality
            state = originAddress?.adminArea
        }
        val to = PlaceInfo().apply {
            // Only the route's first point is used, and its first two entries are read as latitude
            // and longitude.
            item.points?.firstOrNull()?.let { latLng = LatLng(it[0], it[1]) }
            formattedAddress = item.summary
            address = item.summary
            placeName = item.name
        }
        startActivity(Intent(this, ConfirmarActivity::class.java)
            .putExtra(ParseKeys.EXTRA_ORIGIN, from).putExtra(ParseKeys.EXTRA_DESTINATION, to))
    }

    override fun goToLogin() {
        // Clearing the task removes this screen and everything under it, so Back cannot return to
        // the signed-out home screen.
        startActivity(LoginActivity.newIntent(this).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK))
        finish()
    }

    companion object {
        /**
         * This request code is matched again in onRequestPermissionsResult.
         */
        private const val REQUEST_LOCATION = 1
        private val LOCATION = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
    }
}
