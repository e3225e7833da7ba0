package com.galnodor.ui.ride.rideinprogress;

import androidx.appcompat.app.AppCompatActivity;

import com.galnodor.MobAppsApplication;
import com.galnodor.client.PlaceType;
import com.galnodor.client.Ride;
import com.galnodor.config.payment.MarkerCategory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.parse.ParseGeoPoint;

import java.util.List;

/**
 * The map half of the ride screen: the ride, the driver's car and the route on the map. Its
 * bodies come with the ride-in-progress issue; the members here are those TrafficCorrida uses.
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

    protected MobAppsApplication getAppState() {
        return (MobAppsApplication) getApplication();
    }

    @Override
    public void onMapReady(GoogleMap map) {
        googleMap = map;
    }

    protected void refreshRoute() {
    }

    protected void updateDriverPosition(double lat, double lng, double rotation) {
    }

    protected void onConnectionLost() {
    }

    protected BitmapDescriptor createCarIcon() {
        return null;
    }

    protected void updateMapCamera() {
    }

    protected void setDriverLocation(ParseGeoPoint location) {
    }

    protected void showDriverDetails(String firstName, String photoUrl, String plateAndModel) {
    }

    protected void showPinCode() {
    }

    protected void initRideComponents() {
    }
}
