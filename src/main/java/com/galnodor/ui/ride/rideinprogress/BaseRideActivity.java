package com.galnodor.ui.ride.rideinprogress;

import android.content.Intent;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.galnodor.MobAppsApplication;
import com.galnodor.client.PlaceType;
import com.galnodor.client.Ride;
import com.galnodor.config.payment.MarkerCategory;
import com.galnodor.services.ForegroundService;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.material.chip.Chip;
import com.mobapps.client.like.R;
import com.parse.ParseGeoPoint;

import java.util.List;

/**
 * The map half of the ride screen: the ride, the pickup point and the driver's car on the map.
 * getAppState() is the application, whose getSettings() is the local store and getSession() the
 * remote config.
 */
public class BaseRideActivity extends AppCompatActivity implements OnMapReadyCallback {

    protected Ride ride;
    protected MarkerCategory markerCategory;
    protected PlaceType placeType;
    protected String vehicleColor;
    protected Marker carMarker;
    protected Marker pickupMarker;
    protected GoogleMap googleMap;
    protected Polyline routePolyline;
    protected Polyline secondRoutePolyline;
    protected List<LatLng> routePoints;
    protected RideController rideController;
    protected SupportMapFragment mapFragment;
    protected String timeCar;
    protected String distanceCarText;
    protected int totalDirections;

    /** The driver's last known position, kept until the map is ready to draw it. */
    private LatLng driverPosition;

    protected MobAppsApplication getAppState() {
        return (MobAppsApplication) getApplication();
    }

    @Override
    public void onMapReady(GoogleMap map) {
        googleMap = map;
        if (driverPosition != null) {
            updateDriverPosition(driverPosition.latitude, driverPosition.longitude, 0);
        }
    }

    protected void refreshRoute() {
    }

    /** Moves the car to the driver's position, adding it and the pickup point on first use. */
    protected void updateDriverPosition(double lat, double lng, double rotation) {
        driverPosition = new LatLng(lat, lng);
        if (googleMap == null) return;
        if (carMarker == null) {
            carMarker = googleMap.addMarker(new MarkerOptions().position(driverPosition).icon(createCarIcon()).flat(true));
        } else {
            carMarker.setPosition(driverPosition);
        }
        carMarker.setRotation((float) rotation);
        if (pickupMarker == null && ride != null && ride.getOriginGeoPoint() != null) {
            ParseGeoPoint origin = ride.getOriginGeoPoint();
            pickupMarker = googleMap.addMarker(new MarkerOptions()
                    .position(new LatLng(origin.getLatitude(), origin.getLongitude())).title(ride.getOrigin()));
        }
        updateMapCamera();
    }

    protected void onConnectionLost() {
    }

    protected BitmapDescriptor createCarIcon() {
        return BitmapDescriptorFactory.fromResource(R.drawable.ic_car_marker);
    }

    /** Centres the map on the driver's car. */
    protected void updateMapCamera() {
        if (googleMap != null && carMarker != null) {
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(carMarker.getPosition(), 15));
        }
    }

    protected void setDriverLocation(ParseGeoPoint location) {
        if (location != null) {
            updateDriverPosition(location.getLatitude(), location.getLongitude(), 0);
        }
    }

    /** The driver's name and car in the car marker's info window. */
    protected void showDriverDetails(String firstName, String photoUrl, String plateAndModel) {
        if (carMarker == null) return;
        carMarker.setTitle(firstName);
        carMarker.setSnippet(plateAndModel);
        carMarker.showInfoWindow();
    }

    /** The code the passenger tells the driver on boarding. */
    protected void showPinCode() {
        Chip chip = findViewById(R.id.pinCode);
        chip.setText(getAppState().getSettings().getRideConfirmationCode());
        chip.setVisibility(View.VISIBLE);
    }

    /** Keeps the app in the foreground while the ride lasts; leaving the ride stops it. */
    protected void initRideComponents() {
        startService(new Intent(this, ForegroundService.class));
    }
}
