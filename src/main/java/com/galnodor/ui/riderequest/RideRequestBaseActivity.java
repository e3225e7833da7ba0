/*
 * The map side of a ride request screen. handleIntent reads the origin and destination PlaceInfo
 * extras; when the origin has a point but no address, it starts a reverse address lookup whose
 * result is taken by showAddress. A route set before the map exists waits in routePolyline or
 * routePoints. onMapReady then draws it, or centres on the origin. drawRoute replaces the line and
 * both markers and fits the camera to the route. After showOriginPin, every camera stop becomes
 * the new origin point and starts a new address lookup.
 */
package com.galnodor.ui.riderequest;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.StringRes;
import androidx.appcompat.app.AppCompatActivity;

import com.galnodor.core.Analytics;
import com.galnodor.services.geocode.model.NominatimPlace;
import com.galnodor.util.ParseKeys;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.maps.android.PolyUtil;
import com.mobapps.client.like.R;

import java.util.Currency;
import java.util.List;
import java.util.Locale;

/**
 * The map half of the ride request screen: the trip's origin and destination as the starting
 * screen sent them, the route on the map, and the pickup pin whose address is looked up as the
 * map moves under it.
 */
public class RideRequestBaseActivity extends AppCompatActivity implements OnMapReadyCallback, RideRequestView {

    protected String couponText;
    protected boolean hasToll;
    /** Route length and time from the fare estimate; -1 while unknown. */
    protected double distance = -1;
    protected double estimatedTime = -1;
    /**
     * The decoded route; drawRoute keeps it so it can be redrawn without a polyline string.
     */
    protected List<LatLng> routePoints;
    protected boolean mapReady;
    protected GoogleMap googleMap;
    /**
     * Encoded polyline string, decoded only by drawRoute.
     */
    protected String routePolyline;
    /**
     * Start as empty places, so getLatLng can be called before any intent is read.
     */
    protected PlaceInfo originInfo = new PlaceInfo();
    protected PlaceInfo destinationInfo = new PlaceInfo();
    protected String extraInfo;
    protected String expectedTime;
    protected SupportMapFragment mapFragment;
    /** Looks up the pickup's address; stopped once the ride is requested. */
    protected RideRequestPresenter addressPresenter = new RideRequestPresenter(this);
    protected Marker originMarker;
    protected Marker destinationMarker;
    protected Polyline routeLine;

    /** Reads the trip the starting screen sent: origin, destination and a voucher text. */
    protected void handleIntent(Intent intent) {
        if (intent.hasExtra(ParseKeys.EXTRA_ORIGIN)) {
            // The extra must hold a PlaceInfo; the empty default is replaced only when the extra
            // is present.
            originInfo = (PlaceInfo) intent.getSerializableExtra(ParseKeys.EXTRA_ORIGIN);
        }
        if (intent.hasExtra(ParseKeys.EXTRA_DESTINATION)) {
            destinationInfo = (PlaceInfo) intent.getSerializableExtra(ParseKeys.EXTRA_DESTINATION);
        }
        // Null when the starting screen sent no voucher text.
        couponText = intent.getStringExtra(ParseKeys.BUNDLE_COUPON_TEXT);
        LatLng origin = originInfo.getLatLng();
        // The lookup runs only when there is a point and no address yet, so an origin that arrives
        // with its address is not looked up again.
        if (origin != null && originInfo.getFormattedAddress() == null) {
            requestOriginAddress(origin);
        }
    }

    private void requestOriginAddress(LatLng point) {
        // Each lookup sends the point's latitude, longitude and the key from the string resource.
        addressPresenter.requestAddressByLocation(point.latitude, point.longitude, getString(R.string.locationiq_api_key));
    }

    /** Takes the street part of the place's name (before the first comma) as the origin's name. */
    @Override
    public void showAddress(NominatimPlace address) {
        // A missing place or one without a name leaves the origin unchanged.
        if (address == null || address.displayName == null) {
            return;
        }
        // A display name "A, B, C" gives "A"; a name without a comma is kept whole.
        originInfo.setFormattedAddress(address.displayName.split(",")[0]);
        // The address parts are overwritten only when the place carries them, and each part may
        // itself be null.
        if (address.address != null) {
            originInfo.setAddress(address.address.road);
            originInfo.setNumber(address.address.houseNumber);
            originInfo.setNeighborhood(address.address.suburb);
            originInfo.setState(address.address.state);
        }
        TextView addressText = findViewById(R.id.txtAddress);
        addressText.setText(originInfo.getFormattedAddress());
        ((TextView) findViewById(R.id.txtCurrentLocation)).setText(originInfo.getFormattedAddress());
    }

    @Override
    public void onMapReady(GoogleMap map) {
        googleMap = map;
        mapReady = true;
        // A route that arrived before the map existed is drawn now; routePoints alone is enough,
        // since drawRoute(null) keeps them.
        if (routePolyline != null || routePoints != null) {
            drawRoute(routePolyline);
        } else {
            resetCamera();
        }
    }

    /** Draws the encoded route, or routePoints when null, with a marker at each end. */
    protected void drawRoute(String polyline) {
        if (polyline != null) {
            // A given polyline replaces routePoints; null keeps the current points.
            routePoints = PolyUtil.decode(polyline);
        }
        // The points are stored before this check, so a route decoded before the map exists is
        // drawn later by onMapReady.
        if (googleMap == null || routePoints == null || routePoints.isEmpty()) {
            return;
        }
        if (routeLine != null) {
            // The old line is removed first, so redraws never stack lines.
            routeLine.remove();
        }
        routeLine = googleMap.addPolyline(new PolylineOptions().addAll(routePoints).width(8).color(Color.BLACK));
        showTripMarkers();
        // The bounds cover every route point and are applied with 100 pixels of padding.
        LatLngBounds.Builder bounds = LatLngBounds.builder();
        for (LatLng point : routePoints) {
            bounds.include(point);
        }
        googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(), 100));
    }

    private void showTripMarkers() {
        // Both old markers are removed on each redraw, so at most one origin and one destination
        // marker exist.
        if (originMarker != null) {
            originMarker.remove();
        }
        if (destinationMarker != null) {
            destinationMarker.remove();
        }
        if (originInfo.getLatLng() != null) {
            // The origin marker is titled with its formatted address and the destination marker
            // with its place name.
            originMarker = googleMap.addMarker(new MarkerOptions().position(originInfo.getLatLng()).title(originInfo.getFormattedAddress()));
        }
        if (destinationInfo.getLatLng() != null) {
            destinationMarker = googleMap.addMarker(new MarkerOptions().position(destinationInfo.getLatLng()).title(destinationInfo.getPlaceName()));
        }
    }

    /** Centres the map on the origin. */
    protected void resetCamera() {
        if (googleMap != null && originInfo.getLatLng() != null) {
            // Does nothing until the map exists and the origin has a point.
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(originInfo.getLatLng(), 16));
        }
    }

    protected void showTollWarning() {
        Toast.makeText(this, R.string.confirm_request_toll_warning, Toast.LENGTH_LONG).show();
    }

    protected void showPromotionApplied() {
        Toast.makeText(this, R.string.confirm_request_promotion_applied, Toast.LENGTH_LONG).show();
    }

    protected void setMapEnabled(boolean enabled) {
        if (googleMap != null) {
            // Turning gestures off also stops the user from panning, so the pickup set by
            // showOriginPin cannot move.
            googleMap.getUiSettings().setAllGesturesEnabled(enabled);
        }
    }

    protected void logScreenEvent(String screen) {
        Analytics.logEvent(screen);
    }

    protected void showRideNotStartedMessage(@StringRes int message) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.activity_ride_request_not_started_title)
                .setMessage(message)
                .setPositiveButton(R.string.confirm_request_ok, null)
                .show();
    }

    protected void showServiceDetails(String name, String description, Double finalPrice, String iconUrl) {
        // The number is formatted with the device locale, so 12.5 becomes "12.50" or "12,50" after
        // the currency symbol.
        String price = Currency.getInstance(new Locale("pt", "BR")).getSymbol() + String.format("%.2f", finalPrice);
        new AlertDialog.Builder(this)
                .setTitle(name)
                .setMessage(description == null ? price : description + "\n" + price)
                .setPositiveButton(R.string.confirm_request_ok, null)
                .show();
    }

    /**
     * Shows the pickup pin over the map at the origin. Moving the map moves the pickup: where the
     * camera stops becomes the origin and its address is looked up.
     */
    protected void showOriginPin() {
        // The pin is a view over the map, not a map marker, so it stays where the layout puts it
        // while the map moves.
        findViewById(R.id.originMaker).setVisibility(View.VISIBLE);
        findViewById(R.id.cardCurrentLocationInfo).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.txtCurrentLocation)).setText(originInfo.getFormattedAddress());
        // This must run after onMapReady for the map to drive the origin; before that only the pin
        // and card appear.
        if (googleMap != null) {
            resetCamera();
            // This also fires after the resetCamera move above, so the origin is re-read and
            // looked up once right away.
            googleMap.setOnCameraIdleListener(() -> {
                LatLng target = googleMap.getCameraPosition().target;
                // The point changes at once, but the formatted address keeps its old text until
                // showAddress receives the new place.
                originInfo.setLatLng(target);
                if (originMarker != null) {
                    originMarker.setPosition(target);
                }
                // Each camera stop starts its own lookup.
                requestOriginAddress(target);
            });
        }
    }
}
