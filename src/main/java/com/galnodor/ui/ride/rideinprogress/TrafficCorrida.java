/*
 * Shows the passenger's ride in progress and steers the passenger to the next screen as the ride
 * status changes. onCreate registers statusReceiver and binds the views, then loads the ride in
 * one of two ways: from the server by the intent's "idCorrida" (onRideLoaded), or from the local
 * datastore (restoreRace, then onRideRestored, then verifyCloudRaceStatus). After the ride is
 * known, loadRaceData calls the "getDriver" cloud function, and onDriverLoaded fills the driver
 * fields that showDriverInfo draws. verifyRaceStatus and the broadcast receiver both apply status
 * changes, and they can send the passenger to rating, cancellation, main or confirmation screens.
 * Ride state is shared through the ride field, the driver fields and the app settings.
 */
package com.galnodor.ui.ride.rideinprogress;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.core.widget.TextViewCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bumptech.glide.Glide;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.chip.Chip;
import com.google.android.material.snackbar.Snackbar;
import com.mobapps.client.like.R;
import com.galnodor.client.Driver;
import com.galnodor.client.PaymentMethod;
import com.galnodor.client.Ride;
import com.galnodor.config.RideStatus;
import com.galnodor.config.SettingEntry;
import com.galnodor.config.SnappyStore;
import com.galnodor.core.Analytics;
import com.galnodor.core.Chat;
import com.galnodor.services.ForegroundService;
import com.galnodor.ui.chat.ChatActivity;
import com.galnodor.ui.main.MainActivity;
import com.galnodor.ui.ride.rating.RatingActivity;
import com.galnodor.ui.ridecancel.CancelRideActivity;
import com.galnodor.ui.riderequest.ConfirmarActivity;
import com.galnodor.util.AppUtils;
import com.galnodor.util.ParseKeys;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import com.google.maps.android.PolyUtil;
import com.google.maps.android.SphericalUtil;

import java.util.Currency;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Fields that are used here but not declared here, such as ride, placeType, markerCategory, the
 * map markers, the polylines, routePoints and rideController, come from BaseRideActivity.
 */
public class TrafficCorrida extends BaseRideActivity {

    private final String TAG = "TrafficRace";
    /**
     * Request code passed to AppUtils.callPhone for driver calls; onRequestPermissionsResult
     * matches it so it can call the driver again once the permission is granted.
     */
    private final int CALL_PERMISSION_REQUEST = 20;
    /**
     * Holds whichever cancel dialog was created last; dismissCancelDialog, onCancelRideYes and
     * onCancelRideNo dismiss through this field, not through the dialog argument.
     */
    private AlertDialog currentDialog;
    private SnappyStore snappyStore;
    /**
     * Must be true before cancelRace runs, so cancelRace opens CancelRideActivity instead of
     * showing the first cancel question again.
     */
    private boolean canceledByUser = false;
    /**
     * Once true, cancelRace refuses to cancel and showDriverInfo stops drawing the driver-details
     * overlay; verifyRaceStatus sets it back to false for statuses other than finished, boarded
     * and canceled.
     */
    public boolean passengerBoarded = false;
    /**
     * Shown by onCreate only on a fresh start. It is dismissed when a driver loads, when the first
     * ride query fails, or in onPause, which also clears this field.
     */
    private ProgressDialog loadingDialog;
    /**
     * The zoom animation that is running, if any; each new zoom cancels it first, so zoom-in and
     * zoom-out never animate the expanded image at the same time.
     */
    private Animator currentAnimator;
    private int animationDuration;
    /**
     * Static, so other components can read it without an instance; it is set in onCreate and
     * onResume and cleared only in onDestroy.
     */
    public static boolean isVisible;
    private boolean stateFlag = false;
    /**
     * isNeedRequestDirections, the animation indexes and polylineData are carried across
     * recreation through onSaveInstanceState and onRestoreInstanceState.
     */
    private boolean isNeedRequestDirections = false;
    private float animationValue;
    private int indexAnimation, nextAnimation;
    /**
     * Static, so the value stays with the class and outlives any single instance of the activity.
     */
    private static String polylineData;
    private final int PANIC_CALL_REQUEST = 21;
    private int lastIndexAnimationCar;
    /**
     * Non-null while the second-ride notice is on screen; verifyRaceStatus checks for null so a
     * repeated onTheWay status does not stack a second snackbar.
     */
    private Snackbar secondRaceSnackbar = null;

    /**
     * Static handle to the live activity; onDestroy clears it only if it still points to this
     * instance.
     */
    public static TrafficCorrida instance;
    private SlidingUpPanelLayout slidingPanel;
    private LinearLayout statusLayout, cancelButtonLayout;
    private TextView statusText;
    private TextView timeEstimatedText;
    private CardView callCard;
    private CardView routeCard;
    private TextView driverNameText;
    private TextView motorcycleModelText;
    private ImageView driverPhotoView;
    private TextView driverRatingText;
    private TextView permitNumberText;
    private TextView paymentMethodText;
    private CardView chatCard;
    /**
     * Built once and then reused, so repeated driver-arrived events show one dialog instead of
     * several.
     */
    private AlertDialog driverArrivedDialog;
    private NotificationManager notificationManager;
    /**
     * Filled by onDriverLoaded or by onRestoreInstanceState. loadRaceData takes a non-null
     * driverFirstName and plateAndModel to mean that the driver is already known and needs no new
     * request.
     */
    private String driverFirstName, driverPhone, plateAndModel, permitNumber, driverPhotoUrl, paymentMethodLabel, driverRating;
    private String driverId;
    /**
     * Argument map for the "getDriver" cloud function; its only key is "driverID".
     */
    private HashMap<String, String> driverParams;
    /**
     * Stops a second tap from starting the chat again while onChatClicked is still running.
     */
    private boolean chatOpening = false;

    /**
     * The constructor assigns these listeners, so they already exist when onCreate attaches them
     * to views.
     */
    private View.OnClickListener onCancelClickListener;
    private View.OnClickListener onPanicClickListener;
    private View.OnClickListener onCallClickListener;
    private View.OnClickListener onRouteClickListener;
    private View.OnClickListener onChatClickListener;

    /**
     * Registered with LocalBroadcastManager in onCreate and unregistered in onDestroy. Each known
     * action is sent to its handler, and any other action is ignored.
     */
    private BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Intents without an action can match none of the branches, so they are dropped here.
            if (action == null) return;

            if (action.equals(ParseKeys.ACTION_RIDE_CANCELED_BY_DRIVER)) {
                showRaceCanceledDialog();
            } else if (action.equals(ParseKeys.ACTION_PASSENGER_EMBARKED)) {
                onPassengerBoarded();
            } else if (action.equals(ParseKeys.ACTION_RIDE_FINISHED)) {
                Log.d(TAG, "broadcastReceiver BROADCAST_STATUS_FINALIZADA");
                startRatingActivity();
            } else if (action.equals(ParseKeys.ACTION_DRIVER_ON_SITE)) {
                // The status is saved before the dialog opens, so later reads of getRideStatus,
                // for example in onCreate or showDriverInfo, already see driverArrived.
                getAppState().getSettings().setRideStatus(RideStatus.driverArrived);
                showDriverArrivedDialog();
            } else if (action.equals("DRIVER_LOCATION_UPDATE")) {
                // A missing coordinate or rotation extra becomes 0; the route is refreshed before
                // the marker moves.
                refreshRoute();
                updateDriverPosition(
                        intent.getDoubleExtra("lat", 0),
                        intent.getDoubleExtra("lng", 0),
                        intent.getDoubleExtra("rotation", 0)
                );
            } else if (action.equals("CONNECTION_CHANGED")) {
                // When the extra is missing it counts as disconnected, so the broadcast goes to
                // onConnectionLost.
                boolean isConnected = intent.getBooleanExtra("isConnected", false);
                if (isConnected) {
                    refreshRoute();
                } else {
                    onConnectionLost();
                }
            }
        }
    };

    /**
     * Callback for onCreate's query by the intent's ride id. On success it sets the Pix flag, the
     * service type and the category id, then requests the driver and applies the status read from
     * the fetched object. On failure it closes the loading dialog and shows a toast, and the
     * screen stays without a ride.
     */
    private void onRideLoaded(ParseObject object, ParseException exception) {
        if (exception == null) {
            Log.d(TAG, "Ride getFirstInBackground: success!");
            ride = (Ride) object;
            // The Pix flag is true only when the payment method's object id equals
            // PaymentMethod.PIX; a ride with no payment method turns it off.
            if (ride.getMethodPayment() != null && ride.getMethodPayment().getObjectId().equals(PaymentMethod.PIX)) {
                getAppState().getSettings().setUsePixInRide(true);
            } else {
                getAppState().getSettings().setUsePixInRide(false);
            }
            loadRideDetails();
            if (ride.getParseObject(ParseKeys.CATEGORY_KEY) != null)
                getAppState().getSettings().setCategoryId(ride.getParseObject(ParseKeys.CATEGORY_KEY).getObjectId());
            loadRaceData(false);
            verifyRaceStatus(ride.getParseObject(ParseKeys.STATUS_KEY).getObjectId());

        } else {
            Log.d(TAG, "Ride getFirstInBackground: fail!");
            if (loadingDialog != null && loadingDialog.isShowing()) loadingDialog.dismiss();
            Toast.makeText(getBaseContext(), getString(R.string.traffic_race_connection_problem), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Callback for restoreRace. It first applies the status stored in settings, then
     * verifyCloudRaceStatus runs in every case, even when the local lookup fails, so the server's
     * status is applied last.
     */
    private void onRideRestored(ParseObject object, ParseException exception) {
        if (exception == null && object != null) {
            ride = (Ride) object;

            loadRideDetails();
            loadRaceData(false);
            verifyRaceStatus(getAppState().getSettings().getRideStatus());

            // The category id is written only when none is stored yet or when it differs from the
            // ride's category.
            if (ride.getParseObject(ParseKeys.CATEGORY_KEY) != null && (getAppState().getSettings().getCategoryId() ==
                    null || !getAppState().getSettings().getCategoryId().equals(ride.getParseObject
                    (ParseKeys.CATEGORY_KEY).getObjectId())))
                getAppState().getSettings().setCategoryId(ride.getParseObject(ParseKeys.CATEGORY_KEY).getObjectId
                        ());
        }

        verifyCloudRaceStatus();
    }

    /**
     * Final "yes" of the cancel flow. ride.fetch() runs synchronously on the thread of the dialog
     * callback. The status becomes passenger-canceled only while the ride is onTheWay or
     * driverArrived. Under any other status, and also when the fetch fails, the method still stops
     * the foreground service and calls cancelRace.
     */
    private void onCancelRideConfirmed(DialogInterface dialog, int which) {

        getAppState().getSettings().setUsePixInRide(false);
        try {
            // If no ride is loaded yet, a pointer is built from the stored ride id so that fetch
            // can fill it.
            if (ride == null)
                ride = (Ride) ParseObject.createWithoutData(ParseKeys.RIDE_CLASS, getAppState().getSettings().getStoredRideId());
            ride.fetch();
            if (ride.getParseObject(ParseKeys.STATUS_KEY).getObjectId().equalsIgnoreCase(RideStatus.onTheWay) || ride
                    .getParseObject(ParseKeys.STATUS_KEY).getObjectId().equalsIgnoreCase(RideStatus.driverArrived)) {
                ride.put(ParseKeys.STATUS_KEY, RideStatus.getPassengerCanceled());
                Analytics.logEvent("race_canceled_passanger", new HashMap<String, String>());
                // The save is not awaited; navigation below goes ahead at once.
                ride.saveInBackground();
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }

        /**
         * Apaga o tipo de veículo antes de cancelar a requisição
         */
        getAppState().getSettings().setCurrentRideService(null);

        // Set before cancelRace so that cancelRace takes its CancelRideActivity branch.
        canceledByUser = true;
        onBackPressed();
        ForegroundService.instance.stop(this);

        cancelRace();
    }

    private void dismissCancelDialog(DialogInterface dialog, int which) {
        currentDialog.dismiss();
    }


    private void onDriverPhotoClicked(View v) {
        zoomPhotoIn(v, driverPhotoView.getDrawable());
    }

    /**
     * OK button of the "ride canceled" dialog. It ends the ride locally and deletes the stored
     * race setting. It then opens MainActivity, or ConfirmarActivity with the ride attached when
     * the ride has a pending payment, and clears the task above it.
     */
    private void onDriverCancelConfirmed(DialogInterface dialog, int which) {
        dialog.dismiss();
        canceledByUser = true;
        // Calls BaseRideActivity's refreshRoute directly.
        super.refreshRoute();
        getAppState().getSettings().setRideInProgress(false);

        // Deletes the stored race entry, so a later launch does not find the finished ride in
        // SnappyStore.
        SettingEntry setting = snappyStore.getByKey(SettingEntry.class, ParseKeys.RACE_SETTING_KEY);
        if (setting != null) {
            snappyStore.deleteObject(setting);
        }

        Intent intent = new Intent(this, MainActivity.class);


        if (ride != null && ride.has(ParseKeys.PAYMENT_PENDING_KEY)) {

            intent = new Intent(this, ConfirmarActivity.class);
            intent.putExtra("race", ride);

        }

        Analytics.logEvent("race_canceled_driver", new HashMap<String, String>());
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        ForegroundService.instance.stop(this);

        startActivity(intent);
        finish();
    }

    private void onArrivedDialogDismissed(DialogInterface dialog, int which) {
        // Skips dismissing while the activity is finishing, when its window may already be gone.
        if (!isFinishing() && dialog != null) dialog.dismiss();
    }

    /**
     * Callback for fetching the in-memory ride in the background. It saves the server status to
     * settings, then applies it; errors are only printed, and settings keep the old status.
     */
    private void onRideStatusFetched(ParseObject object, ParseException e) {
        if (e == null) {
            ride = (Ride) object;
            getAppState().getSettings().setRideStatus(ride.getParseObject(ParseKeys.STATUS_KEY).getObjectId
                    ());
            verifyRaceStatus(ride.getParseObject(ParseKeys.STATUS_KEY).getObjectId());
        } else {
            e.printStackTrace();
        }
    }

    /**
     * Used when no ride was in memory. It loads the ride from the server by its stored id, then
     * fills the service type, saves the status, requests the driver and applies the status; on
     * error nothing changes.
     */
    private void onRideFetchedForStatus(ParseObject object, ParseException exception) {
        if (exception == null) {
            ride = (Ride) object;
            loadRideDetails();
            getAppState().getSettings().setRideStatus(ride.getParseObject(ParseKeys.STATUS_KEY).getObjectId
                    ());
            loadRaceData(false);
            verifyRaceStatus(ride.getParseObject(ParseKeys.STATUS_KEY).getObjectId());
        }
    }

    private void onSecondRaceActionClicked(View v) {
        // Clearing the field lets a later onTheWay status with a second ride show the notice
        // again.
        secondRaceSnackbar.dismiss();
        secondRaceSnackbar = null;
    }

    /**
     * Reverses zoomPhotoIn, using the start bounds and scale it computed. Both the end and the
     * cancel handlers collapse the panel, turn touch back on, show the content, restore the
     * thumbnail's alpha and hide the expanded image, so an interrupted zoom-out still leaves the
     * normal layout.
     */
    private void animateDriverPhotoBack(final ImageView expandedImage, final Rect startBounds,
                                        final float startScaleFinal, final View view,
                                        final View v2) {
        if (currentAnimator != null) {
            currentAnimator.cancel();
        }
        AnimatorSet set = new AnimatorSet();
        // Only end values are given, so each property animates from its current value; a zoom-in
        // cut short still returns smoothly.
        set.play(ObjectAnimator.ofFloat(expandedImage, View.X, startBounds.left)).with(ObjectAnimator.ofFloat (
                expandedImage, View.Y, startBounds.top)).with(ObjectAnimator.ofFloat(expandedImage, View.SCALE_X,
                startScaleFinal)).with(ObjectAnimator.ofFloat(expandedImage, View.SCALE_Y, startScaleFinal));
        set.setDuration(animationDuration);
        set.setInterpolator(new DecelerateInterpolator());
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                slidingPanel.setTouchEnabled(true);
                findViewById(R.id.content).setVisibility(View.VISIBLE);
                view.setAlpha(1f);
                expandedImage.setVisibility(View.GONE);
                currentAnimator = null;
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                slidingPanel.setTouchEnabled(true);
                findViewById(R.id.content).setVisibility(View.VISIBLE);
                view.setAlpha(1f);
                expandedImage.setVisibility(View.GONE);
                currentAnimator = null;
            }
        });
        set.start();
        currentAnimator = set;
    }

    private void onRouteClicked(View v) {
    }


    private void callDriver() {
        // Passing CALL_PERMISSION_REQUEST lets onRequestPermissionsResult call this method again
        // after the user grants the permission.
        AppUtils.callPhone(this, driverPhone, CALL_PERMISSION_REQUEST);
    }

    /**
     * Second step of cancelling; it warns about the fee when the session has one. Example: with a
     * value of 5.5 the text is the Brazilian real symbol followed by "5.50", or "5,50" in a
     * comma-decimal default locale, since String.format uses the default locale. A rateCancelTime
     * of 0 picks message type 2 (fee only); any other value picks type 1, which also shows the
     * time.
     */
    private void showCancelRideDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setTitle(getString(R.string.traffic_race_cancel_question_two));
        if (getAppState().getSession().rateCancelActive) {
            String cancelFeeText = Currency.getInstance(new Locale("pt", "BR")).getSymbol() + String.format("%.2f",
                    getAppState().getSession().rateCancelValue);
            String message = getAppState().getSession().rateCancelTime == 0 ?
                    getString(R.string.activity_ride_in_progress_rate_cancel_ride_message_type_2,
                            cancelFeeText) :
                    getString(R.string.activity_ride_in_progress_rate_cancel_ride_message_type_1,
                            cancelFeeText, "" + getAppState().getSession().rateCancelTime);

            builder.setMessage(message);
        }
        // Both buttons route through named methods; "yes" leads to onCancelRideConfirmed.
        builder.setPositiveButton(getString(R.string.traffic_race_yes), (dialog, which) -> {
            onCancelRideConfirmed(dialog, which);
        });
        builder.setNegativeButton(getString(R.string.traffic_race_no), (dialog, which) -> {
            dismissCancelDialog(dialog, which);
        });

        currentDialog = builder.create();
        currentDialog.show();

    }

    /**
     * First step of cancelling, opened by the cancel button and by cancelRace when the user has
     * not confirmed yet; "Sim" replaces it with showCancelRideDialog.
     */
    private void showCancelRefuseDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setTitle(getResources().getString(R.string.traffic_race_cancel_question));
        // Depends on markerCategory being set; unlike showRaceCanceledDialog, this method has no
        // fallback for a missing markerCategory.
        builder.setMessage(markerCategory.getLocalizedText(R.array.traffic_race_cancel_refuse_multi));

        builder.setPositiveButton("Sim", (dialog, which) -> {
            onCancelRideYes(dialog, which);
        });

        builder.setNegativeButton("Não", (dialog, which) -> {
            onCancelRideNo(dialog, which);
        });

        currentDialog = builder.create();
        currentDialog.show();
    }

    /**
     * Draws the driver card. The name is cut to its first word, so "first second" shows as
     * "first". The same values go into the Driver that Chat uses. The car icon is recolored when
     * the map and the marker are ready.
     */
    private void showDriverInfo(String firstName, String plateAndModel, String permitNumber, String photoUrl, String
            driverRating) {

        if (firstName != null) {
            String[] names = firstName.split(" ");
            if (names.length > 0) {
                firstName = names[0];
            }
        }
        driverNameText.setText(firstName);
        motorcycleModelText.setText(plateAndModel);

        Driver driver = new Driver();
        driver.setPhotoUrl(photoUrl);
        driver.setFirstName(firstName);
        driver.setPhone(driverPhone);

        Chat.Companion.setDriver(driver);

        // A rating longer than one character is parsed and shown with two decimals, so "4.8667"
        // becomes "4.87" and "4.8" becomes "4.80"; a single character such as "5" is shown as it
        // is.
        if (driverRating != null) {
            if (driverRating.length() > 1)
                this.driverRatingText.setText(String.format("%.2f", Double.parseDouble(driverRating)));
            else
                this.driverRatingText.setText(driverRating);
        }

        // The permit line is shown only when the permit number is non-empty.
        if (permitNumber != null && !permitNumber.matches("")) {
            permitNumberText.setVisibility(View.VISIBLE);
            permitNumberText.setText(getString(R.string.traffic_race_number, permitNumber));
        }

        if (vehicleColor != null && carMarker != null && googleMap != null) {
            BitmapDescriptor marker = createCarIcon();
            if (marker != null) {
                carMarker.setIcon(marker);
            }
        }

        // Glide is not started for an activity that is finishing or destroyed. The photo becomes
        // tappable only when a URL exists.
        if (!isFinishing() && !isDestroyed()) {
            if (photoUrl != null) {
                Glide.with(this).load(photoUrl).circleCrop().placeholder(R.drawable.photo_perfil).into(driverPhotoView);

                driverPhotoView.setOnClickListener(view -> onDriverPhotoClicked(view));
            } else {
                Glide.with(this).load(R.drawable.photo_perfil).circleCrop().into(driverPhotoView);} }

        String status = getAppState().getSettings().getRideStatus();
        // The details overlay is drawn only before boarding and before the driver arrives. The
        // status comes from settings and must be non-null.
        if (!passengerBoarded && !status.equals(RideStatus.driverArrived)) {
            showDriverDetails(driverFirstName, driverPhotoUrl, this.plateAndModel);
        }
    }

    /**
     * Reached from the boarded broadcast and from verifyRaceStatus. It marks the passenger as
     * boarded, cancels all of the app's notifications and removes pickup-stage UI: the status
     * layout, the pickup marker, both route polylines, the chat card and the car's info window.
     * When markerCategory is null, the text falls back to a fixed entry of the same string array.
     */
    private void onPassengerBoarded() {
        Analytics.logEvent("passanger_boarded", new HashMap<String, String>());
        notificationManager.cancelAll();
        passengerBoarded = true;
        statusLayout.setVisibility(View.GONE);
        if (pickupMarker != null) pickupMarker.remove();

        if (getAppState().getSession().isTimeEstimateDisabled() && timeEstimatedText != null) {
            timeEstimatedText.setVisibility(View.GONE);
        }

        if (statusText != null) {
            String statusText = markerCategory != null ? markerCategory.getLocalizedText(R
                    .array.traffic_race_embarked_text_multi) : getResources().getStringArray(R
                    .array.traffic_race_embarked_text_multi)[4];
            this.statusText.setText(statusText);

            TextViewCompat.setAutoSizeTextTypeWithDefaults(this.statusText, TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM);
        }

        if (chatCard != null) chatCard.setVisibility(View.GONE);

        if (routePolyline != null) routePolyline.remove();

        if (secondRoutePolyline != null) secondRoutePolyline.remove();

        if (carMarker != null && carMarker.isInfoWindowShown()) {
            carMarker.hideInfoWindow();
        }
    }

    /**
     * driverId must be set before this runs; loadRaceData and onRideQueried set it. The cloud
     * result goes to onDriverLoaded.
     */
    private void loadDriver() {
        Log.d(TAG, "getDriver:");
        driverParams = new HashMap<String, String>();
        driverParams.put("driverID", driverId);
        ParseCloud.callFunctionInBackground("getDriver", driverParams, (FunctionCallback<ParseObject>)
                (object, exception) -> onDriverLoaded(object, exception));
    }

    /**
     * Creates the dialog on first use, then shows it only if the activity is alive and the dialog
     * is not already open. The arrived status view is updated every time, even when the dialog is
     * not shown.
     */
    private void showDriverArrivedDialog() {
        if (driverArrivedDialog == null) {
            driverArrivedDialog = new AlertDialog.Builder(TrafficCorrida.this)
                    .create();
            driverArrivedDialog.setCancelable(false);
            driverArrivedDialog.setTitle(getResources().getString(R.string.traffic_race_arrived));
            driverArrivedDialog.setMessage(markerCategory.getLocalizedText(R.array.traffic_race_driver_arrived_multi));
            driverArrivedDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.traffic_race_ok), (dialog, which) -> {
                onArrivedDialogDismissed(dialog, which);
            });

        }

        if (!isFinishing() && !isDestroyed() && !driverArrivedDialog.isShowing()) {
            driverArrivedDialog.show();
        }

        showDriverArrivedStatus();
    }


    /**
     * The listeners are created here, ahead of onCreate, which attaches them to the cards and the
     * cancel layout.
     */
    public TrafficCorrida() {
        onCancelClickListener = view -> onCancelClicked(view);
        onPanicClickListener = view -> onPanicClicked(view);
        onCallClickListener = view -> onCallClicked(view);
        onRouteClickListener = view -> onRouteClicked(view);
        onChatClickListener = view -> onChatClicked(view);
    }

    /**
     * Intent for notifications. SINGLE_TOP reuses an instance already on top, and
     * EXTRA_RESUME_RIDE sends onCreate into its restore branch.
     */
    public static Intent getNotificationIntent(Context context) {
        Intent intent = new Intent(context, TrafficCorrida.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra(ParseKeys.EXTRA_RESUME_RIDE, true);

        return intent;
    }

    /**
     * Picks the ride id in this order: the intent's "idCorrida", then the loaded ride's object id,
     * then the id stored in settings. It dereferences ride, so callers check ride for null first,
     * as verifyRaceStatus does.
     */
    private void saveRaceId() {
        String raceId = getIntent().getStringExtra("idCorrida");
        if (raceId == null) {
            raceId = ride.getObjectId();
        }

        if (raceId == null) {
            raceId = getAppState().getSettings().getStoredRideId();
        }

        rideController.setRideId(raceId);
    }

    /**
     * Runs only while placeType is unknown and the ride carries a place type; once placeType is
     * set, later calls do nothing. It stores the service and builds markerCategory, which the
     * dialogs and status texts need.
     */
    private void loadRideDetails() {
        if (this.placeType == null && ride.has(ParseKeys.PLACE_TYPE_KEY)) {
            this.placeType = AppUtils.toPlaceType(ride.getParseObject(ParseKeys.PLACE_TYPE_KEY));
            getAppState().getSettings().setCurrentRideService(placeType);
            this.markerCategory = AppUtils.toMarkerCategory(getBaseContext(), placeType);
            showDriverOnTheWay();
        }
    }

    /**
     * Passes the ride's id, or the session race id while the ride is not loaded yet. CLEAR_TOP
     * drops activities above RatingActivity, and this screen finishes.
     */
    private void startRatingActivity() {
        Log.d(TAG, "startRatingActivity");

        Analytics.logEvent("race_ended", new HashMap<String, String>());

        // The foreground service is stopped before leaving the screen, since the ride is over.
        ForegroundService.instance.stop(this);

        Intent intent = new Intent(this, RatingActivity.class);
        intent.putExtra("idCorrida", ride != null ? ride.getObjectId() : getAppState().getSettings().getStoredRideId());
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        startActivity(intent);
        finish();
    }

    private void onCancelRideYes(DialogInterface dialog, int which) {
        // Replaces the first question with the fee confirmation dialog.
        currentDialog.dismiss();
        showCancelRideDialog();
    }

    /**
     * Puts the map in its arrived state: it removes both routes and moves the car marker to the
     * last route point. With no route, it places the marker 50 metres north of the pickup marker
     * (heading 0). Without a car marker it returns before moving the camera.
     */
    private void showDriverArrivedStatus() {
        statusText.setText(markerCategory.getLocalizedText(R.array.traffic_race_driver_arrived_one_multi));
        if (getAppState().getSession().isTimeEstimateDisabled())
            timeEstimatedText.setVisibility(View.GONE);


        if (routePolyline != null) routePolyline.remove();
        if (secondRoutePolyline != null) secondRoutePolyline.remove();
        if (carMarker == null) return;
        if (routePoints != null && routePoints.size() > 0) {
            Log.d("ANIMATION", "lista diferente de  null");
            LatLng finalPosition = routePoints.get(routePoints.size() - 1);
            carMarker.setPosition(finalPosition);
        } else {
            if (pickupMarker != null) {
                carMarker.setPosition(SphericalUtil.computeOffset(pickupMarker.getPosition(), 50.0, 0.0));
            }
        }
        updateMapCamera();
    }

    private void showDriverOnTheWay() {
        statusText.setText(markerCategory.getLocalizedText(R.array.traffic_race_driver_on_the_way_multi));
    }

    private void onCancelRideNo(DialogInterface dialog, int which) {
        currentDialog.dismiss();
    }

    /**
     * Reads the ride's status from the server. A ride in memory is fetched again; otherwise the
     * ride is queried by the stored id, with the place type included when it is still unknown.
     */
    private void verifyCloudRaceStatus() {
        Log.d(TAG, "verifyCloudRaceStatus ride:" + (ride != null));

        if (ride != null) {
            ride.fetchInBackground((object, e) -> {
                onRideStatusFetched(object, e);
            });
        } else {
            String raceId = getAppState().getSettings().getStoredRideId();
            ParseQuery<ParseObject> query = ParseQuery.getQuery(ParseKeys.RIDE_CLASS);
            if (placeType == null) {
                query.include(ParseKeys.PLACE_TYPE_KEY);
            }
            query.getInBackground(raceId, (object, exception) -> {
                onRideFetchedForStatus(object, exception);
            });
        }
    }

    /**
     * Applies a ride status; all status handling meets here. It does nothing while ride is null,
     * and status must be non-null. It saves the ride id before and after the branches. Finished
     * opens rating, boarded switches to the boarded UI, and canceled stops the service and shows
     * the canceled dialog. Any other status may show the arrived dialog, refreshes the chat and
     * resets passengerBoarded.
     */
    private void verifyRaceStatus(String status) {
        Log.d(TAG, "verifyRaceStatus: status:" + status);
        if (ride == null)
            return;

        saveRaceId();

        // The second-ride notice needs status onTheWay and the "segunda_corrida" field true, and
        // it appears only when no such notice is already on screen.
        if (status.equalsIgnoreCase(RideStatus.onTheWay) && ride.containsKey("segunda_corrida") && ride.getBoolean("segunda_corrida") && secondRaceSnackbar == null) {
            secondRaceSnackbar = Snackbar.make(findViewById(R.id.container), R.string.activity_traffic_second_race_message, Snackbar.LENGTH_INDEFINITE);
            secondRaceSnackbar.setAction(R.string.activity_traffic_second_race_action_label, view -> onSecondRaceActionClicked(view));
            secondRaceSnackbar.setActionTextColor(Color.WHITE);
            secondRaceSnackbar.show();
        }

        if (status.equalsIgnoreCase(RideStatus.finished)) {

            Log.d(TAG, "verifyRaceStatus startRatingActivity:");
            startRatingActivity();
        } else if (status.equalsIgnoreCase(RideStatus.boarded)) {

            onPassengerBoarded();

            // The pin code appears only when confirmation codes are in use and a code is stored.
            if (getAppState().getSettings().getUseOfConfirmationCode() && !getAppState().getSettings().getRideConfirmationCode().equals("")) {
                showPinCode();
            }
        } else if (status.equalsIgnoreCase(RideStatus.canceled)) {
            ForegroundService.instance.stop(this);
            showRaceCanceledDialog();
        } else {
            if (status.equalsIgnoreCase(RideStatus.driverArrived)) {

                showDriverArrivedDialog();
            }
            Chat.Companion.refresh(getAppState().getSettings());

            passengerBoarded = false;
        }

        saveRaceId();
    }

    /**
     * Callback for "getDriver". It saves the vehicle info and the driver's location, then fills
     * the driver fields and redraws the card. On error it goes back through loadRaceData, which
     * calls loadDriver again while the driver's name and plate are still unknown.
     */
    private void onDriverLoaded(ParseObject object, ParseException exception) {
        if (exception == null) {
            Log.d(TAG, "callFunctionInBackground(getDriver) : Success!");
            if (object != null) {
                getAppState().getSettings().saveVehicleInfo(object, ride.getObjectId());
                setDriverLocation(object.getParseGeoPoint("localizacao"));

                ParseFile photoFile = object.getParseFile("foto");
                String name = object.getString("nome");
                if (name != null) {
                    // split(" ") on a string of spaces only returns an empty array, and then the
                    // full name is kept.
                    String[] names = name.split(" ");
                    if (names.length > 0) {
                        driverFirstName = names[0];
                    } else {
                        driverFirstName = name;
                    }
                }
                driverPhone = object.getString("celular");

                if (object.containsKey("avaliacao")) {
                    Map<String, Object> rating = object.getMap("avaliacao");
                    driverRating = rating.get("averageDriver").toString();
                }

                if (!getAppState().getSession().isCallDisabled() && driverPhone != null) {
                    callCard.setVisibility(View.VISIBLE);
                }
                permitNumber = object.getString("numero_alvara");
                // Example: plate "ABC1D23", model "M" and color "Red" give "[ABC1D23] M - Red"; a
                // missing field appears as "null".
                plateAndModel = "[" + object.getString("placa") + "] " + object.getString
                        ("modeloMoto") + " - " + object.getString("cor_carro");
                driverPhotoUrl = null;

                if (photoFile != null)
                    driverPhotoUrl = photoFile.getUrl();

                if (object.containsKey("cor_carro")) {
                    vehicleColor = object.getString("cor_carro");
                }

                showDriverInfo(driverFirstName, plateAndModel, permitNumber, driverPhotoUrl, driverRating);
                // The loading dialog closes after a driver has been loaded (or when the first ride
                // query fails).
                if (loadingDialog != null && loadingDialog.isShowing()) loadingDialog.dismiss();
            }
        } else {
            loadRaceData(false);
        }
    }

    /**
     * Zooms the driver photo from its thumbnail to fill the slide view. The start rectangle is
     * widened on one axis to match the final aspect ratio, so a single uniform scale works.
     * Example: a 100x100 thumbnail and a 1000x1500 final area: the final ratio 0.667 is not above
     * 1, so the scale is 100/1000 = 0.1, the start height becomes 150, and 25 px are added above
     * and below.
     */
    private void zoomPhotoIn(final View thumbView, Drawable mDrawable) {
        if (currentAnimator != null) {
            currentAnimator.cancel();
        }

        final ImageView expandedImage = findViewById(R.id.expanded_image);
        expandedImage.setImageDrawable(mDrawable);

        final Rect startBounds = new Rect();
        final Rect finalBounds = new Rect();
        final Point globalOffset = new Point();

        thumbView.getGlobalVisibleRect(startBounds);
        findViewById(R.id.slide).getGlobalVisibleRect(finalBounds, globalOffset);
        // Both rectangles are shifted so they share the slide view's origin, in the same frame as
        // the expanded image's X and Y.
        startBounds.offset(-globalOffset.x, -globalOffset.y);
        finalBounds.offset(-globalOffset.x, -globalOffset.y);

        float startScaleFinal;

        if ((float) finalBounds.width() / finalBounds.height()
                > (float) startBounds.width() / startBounds.height()) {
            startScaleFinal = (float) startBounds.height() / finalBounds.height();
            float startWidth = startScaleFinal * finalBounds.width();
            float deltaWidth = (startWidth - startBounds.width()) / 2;
            startBounds.left -= deltaWidth;
            startBounds.right += deltaWidth;
        } else {
            startScaleFinal = (float) startBounds.width() / finalBounds.width();
            float startHeight = startScaleFinal * finalBounds.height();
            float deltaHeight = (startHeight - startBounds.height()) / 2;
            startBounds.top -= deltaHeight;
            startBounds.bottom += deltaHeight;
        }

        thumbView.setAlpha(0f);
        expandedImage.setVisibility(View.VISIBLE);

        // A top-left pivot makes scaling grow from the corner that the X and Y animation moves.
        expandedImage.setPivotX(0f);
        expandedImage.setPivotY(0f);

        AnimatorSet set = new AnimatorSet();
        set.play(ObjectAnimator.ofFloat(expandedImage, View.X,
                startBounds.left, finalBounds.left))
                .with(ObjectAnimator.ofFloat(expandedImage, View.Y,
                        startBounds.top, finalBounds.top))
                .with(ObjectAnimator.ofFloat(expandedImage, View.SCALE_X, startScaleFinal, 1f))
                .with(ObjectAnimator.ofFloat(expandedImage, View.SCALE_Y, startScaleFinal, 1f));
        set.setDuration(animationDuration);
        set.setInterpolator(new DecelerateInterpolator());
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Once the zoom ends, the content is hidden and the panel expanded, so the photo
                // covers the panel.
                findViewById(R.id.content).setVisibility(View.GONE);
                slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
                currentAnimator = null;
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                currentAnimator = null;
            }
        });
        set.start();
        currentAnimator = set;

        // The captured start bounds and scale let a tap on the enlarged photo animate back to the
        // thumbnail.
        expandedImage.setOnClickListener(v -> {
            animateDriverPhotoBack(expandedImage, startBounds, startScaleFinal, thumbView, v);
        });

    }

    /**
     * Callback for loadRaceData's query of a ride that had no driver yet. The ride is replaced and
     * the driver requested only when a driver is now assigned. loadRaceData runs in every case, so
     * the query repeats while the ride has no driver.
     */
    private void onRideQueried(ParseObject object, ParseException exception) {
        if (exception == null && object != null) {
            if (object.getParseObject(ParseKeys.DRIVER_KEY) != null) {
                ride = (Ride) object;
                loadRideDetails();
                driverId = ride.getParseObject(ParseKeys.DRIVER_KEY).getObjectId();
                loadDriver();
            }
        }
        loadRaceData(false);
    }

    /**
     * On the first press it shows a confirmation and records the panic as sent as soon as the
     * dialog opens, before any answer. Every later press dials the fixed number directly, with no
     * dialog.
     */
    private void onPanicClicked(View v) {
        if (!getAppState().getSettings().hasPanicked()) {
            AlertDialog confirmDialog = new AlertDialog.Builder(this).create();
            confirmDialog.setTitle(getResources().getString(R.string.traffic_race_title_panic_bt));
            confirmDialog.setMessage(getResources().getString(R.string.traffic_race_msg_panic_bt));
            confirmDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.traffic_race_yes), (dialog, which) -> {
                onPanicConfirmed(dialog, which);
            });
            confirmDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.traffic_race_no), (dialog, which) -> {
                dialog.dismiss();
            });
            confirmDialog.show();

            getAppState().getSettings().markPanicSent();
        } else {
            AppUtils.callPhone(this, "190", PANIC_CALL_REQUEST);
        }
    }

    /**
     * Shows driver and ride data. Known driver fields are drawn straight away. When offline on a
     * first attempt, it shows a snackbar and calls itself once with retried true, which goes on to
     * the ride branch. Otherwise it either queries a ride that has no driver yet or requests the
     * driver and the payment label. Last, it shows the payment label and the call card.
     */
    public void loadRaceData(boolean retried) {
        Log.d(TAG, "loadDataSetView:");
        if (driverFirstName != null && plateAndModel != null) {
            showDriverInfo(driverFirstName, plateAndModel, permitNumber, driverPhotoUrl, driverRating);
            if (!getAppState().getSession().isCallDisabled() && driverPhone != null) {
                callCard.setVisibility(View.VISIBLE);
            }
        } else if (!AppUtils.isNetworkConnected(this) && !retried) {
            AppUtils.showSnackbar(this, getString(R.string.traffic_race_cant_load_race), this.getResources()
                    .getColor(R.color.black), this.getResources().getColor(R.color.white));
            loadRaceData(true);
        } else if (this.ride != null) {
            if (!ride.has(ParseKeys.DRIVER_KEY)) {
                ParseQuery<ParseObject> query = ParseQuery.getQuery(ParseKeys.RIDE_CLASS);
                if (placeType == null) {
                    query.include(ParseKeys.PLACE_TYPE_KEY);
                }
                query.getInBackground(getAppState().getSettings().getStoredRideId(),
                        (object, exception) -> {
                            onRideQueried(object, exception);
                        });
                // Returns early; the payment label and the call card are handled after
                // onRideQueried calls this method again.
                return;
            } else {
                driverId = ride.getParseObject(ParseKeys.DRIVER_KEY).getObjectId();
                loadDriver();
                // The label is the payment method's name resource set into the
                // traffic_race_method_payment text.
                if (ride.getParseObject(ParseKeys.PAYMENT_METHOD_KEY) != null)
                    paymentMethodLabel = getString(R.string.traffic_race_method_payment, getString(PaymentMethod.Companion.getMethodNameRes(ride.getParseObject(ParseKeys.PAYMENT_METHOD_KEY).getObjectId())));
            }
        }

        if (paymentMethodLabel != null && !paymentMethodLabel.isEmpty()) {
            paymentMethodText.setText(paymentMethodLabel);
            paymentMethodText.setVisibility(View.VISIBLE);
        }

        if (!getAppState().getSession().isCallDisabled() && driverPhone != null){
            callCard.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Before boarding, a confirmed user cancel ends the ride locally and opens CancelRideActivity
     * with the ride id; this needs ride to be non-null. An unconfirmed call opens the first cancel
     * question. After boarding, cancelling is refused with a snackbar and the server status is
     * checked again.
     */
    public void cancelRace() {
        if (!passengerBoarded) {
            if (canceledByUser) {

                super.refreshRoute();
                getAppState().getSettings().setRideInProgress(false);

                Intent intent = new Intent(this, CancelRideActivity.class);
                intent.putExtra("rideId", ride.getObjectId());
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

                ForegroundService.instance.stop(this);

                startActivity(intent);
                finish();
            } else {
                showCancelRefuseDialog();
            }
        } else {
            AppUtils.showSnackbar(this, markerCategory.getLocalizedText(R.array
                    .traffic_race_cant_cancel_multi), getResources().getColor(R.color.black), getResources().getColor(R.color.white));
            verifyCloudRaceStatus();
        }
    }

    /**
     * Looks up the ride in the Parse local datastore; onDestroy and onSaveInstanceState pin the
     * ride so this lookup can find it. The result goes to onRideRestored.
     */
    public void restoreRace(String rideId) {
        Log.d(TAG, "restoreRace rideI:" + rideId);
        ParseQuery<ParseObject> query = ParseQuery.getQuery(ParseKeys.RIDE_CLASS);
        query.fromLocalDatastore();
        if (placeType == null) {
            query.include(ParseKeys.PLACE_TYPE_KEY);
        }
        query.getInBackground(rideId, (object, exception) -> {
            onRideRestored(object, exception);
        });
    }

    /**
     * Non-cancelable; its OK button leads to onDriverCancelConfirmed. Without markerCategory it
     * uses a fixed entry of the string array, and nothing is shown while the activity is
     * finishing.
     */
    public void showRaceCanceledDialog() {
        AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.setCancelable(false);
        dialog.setTitle(getResources().getString(R.string.traffic_race_race_canceled));
        String text = markerCategory != null ? markerCategory.getLocalizedText(R.array
                .traffic_race_driver_canceled_multi) : getResources().getStringArray(R.array
                .traffic_race_driver_canceled_multi)[3];

        dialog.setMessage(text);
        dialog.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.traffic_race_ok), (dialog1, which) -> {
            onDriverCancelConfirmed(dialog1, which);
        });
        if (!isFinishing()) dialog.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate:");
        super.onCreate(savedInstanceState);

        // Marks a ride as in progress in settings, which also makes a later launch without extras
        // take the restore branch below.
        getAppState().getSettings().setRestoring(false);
        getAppState().getSettings().setRideInProgress(true);
        notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
        isVisible = true;
        instance = this;
        setContentView(R.layout.traffic_activity);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ParseKeys.ACTION_RIDE_CANCELED_BY_DRIVER);
        intentFilter.addAction(ParseKeys.ACTION_PASSENGER_EMBARKED);
        intentFilter.addAction(ParseKeys.ACTION_RIDE_FINISHED);
        intentFilter.addAction(ParseKeys.ACTION_DRIVER_ON_SITE);
        intentFilter.addAction("DRIVER_LOCATION_UPDATE");
        intentFilter.addAction("CONNECTION_CHANGED");
        // The receiver is registered before any loading starts, so status broadcasts that arrive
        // while the ride is loading are handled.
        LocalBroadcastManager.getInstance(this).registerReceiver(statusReceiver, intentFilter);

        driverNameText = findViewById(R.id.nomeTaxista);
        callCard = findViewById(R.id.btCall);
        motorcycleModelText = findViewById(R.id.modeloMoto);
        driverPhotoView =  findViewById(R.id.fotoTaxista);
        driverRatingText = findViewById(R.id.avaliacaoTaxista);
        permitNumberText = findViewById(R.id.numeroPermissao);
        paymentMethodText = findViewById(R.id.methodPayment);
        slidingPanel = findViewById(R.id.container);
        statusLayout = findViewById(R.id.status_layout);
        statusText = findViewById(R.id.status_race);
        cancelButtonLayout = findViewById(R.id.cancelar_button);
        timeEstimatedText = findViewById(R.id.timeEstimated);
        routeCard = findViewById(R.id.btRota);

        CardView panicCard = findViewById(R.id.btPanic);
        panicCard.setOnClickListener(onPanicClickListener);

        chatCard = findViewById(R.id.btEnviarMsg);
        chatCard.setOnClickListener(onChatClickListener);

        rideController = new RideController(this, getAppState().getSession());

        super.initRideComponents();

        snappyStore = SnappyStore.getInstance(getBaseContext());

        cancelButtonLayout.setOnClickListener(onCancelClickListener);

        animationDuration = getResources().getInteger(
                android.R.integer.config_shortAnimTime);

        cancelButtonLayout.setVisibility(View.VISIBLE);
        // A service type already stored in settings gives markerCategory at once, so texts and
        // dialogs have localized strings before the ride finishes loading.
        placeType = getAppState().getSettings().getCurrentRideService();

        if (placeType != null) {
            this.markerCategory = AppUtils.toMarkerCategory(getBaseContext(), placeType);
            showDriverOnTheWay();
        }

        // Session flags can hide the cancel button, the time estimate and the call card.
        if (!getAppState().getSession().getAllowCancel()) {
            cancelButtonLayout.setVisibility(View.GONE);
        }

        if (getAppState().getSession().isTimeEstimateDisabled()) {
            timeEstimatedText.setVisibility(View.GONE);
        }

        if (getAppState().getSession().isCallDisabled() ) {
            callCard.setVisibility(View.GONE);
        }

        if(getAppState().getSettings().getUseOfConfirmationCode() && !getAppState().getSettings().getRideConfirmationCode().equals("")){
            Chip chip = findViewById(R.id.pinCode);
            chip.setVisibility(View.VISIBLE);
            chip.setText(getAppState().getSettings().getRideConfirmationCode());
        }

        callCard.setOnClickListener(onCallClickListener);

        routeCard.setOnClickListener(onRouteClickListener);

        mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id
                .trafficMap);

        mapFragment.getMapAsync(this);

        MapsInitializer.initialize(getApplicationContext());
        Log.d(TAG, "onCreate has RideId :" + getIntent().hasExtra("idCorrida"));

        // Loading starts only on a fresh creation; a recreated activity reloads through
        // onRestoreInstanceState and restoreRace instead.
        if (savedInstanceState == null) {
            String title = getResources().getString(R.string.traffic_race_loading_information ) ;
            String race =  markerCategory != null ? markerCategory.getLocalizedText(R.array
                    .traffic_race_driver_on_the_way_one_multi) : getResources().getStringArray(R
                    .array.traffic_race_driver_on_the_way_one_multi)[4];
            loadingDialog = ProgressDialog.show(this, title, race, true);

            // Three launch paths: an explicit ride id is queried from the server; a resume extra
            // or a stored in-progress flag restores from the local datastore; with neither,
            // nothing is loaded.
            if (getIntent().hasExtra("idCorrida")) {
                String raceId = getIntent().getStringExtra("idCorrida");

                Log.d(TAG, "onCreate RideId :" + raceId);

                ParseQuery<ParseObject> pq = ParseQuery.getQuery(ParseKeys.RIDE_CLASS);
                pq.whereEqualTo("objectId", raceId);
                if (placeType == null) {
                    pq.include(ParseKeys.PLACE_TYPE_KEY);
                }

                pq.getFirstInBackground((object, exception) -> {
                    onRideLoaded(object, exception);
                });

            } else if (getIntent().hasExtra(ParseKeys.EXTRA_RESUME_RIDE) || getAppState().getSettings().isRideInProgress()) {

                // verifyRaceStatus returns at once while ride is null; the restore callback
                // applies the status again once the ride is loaded.
                verifyRaceStatus(getAppState().getSettings().getRideStatus());
                restoreRace(getAppState().getSettings().getStoredRideId());
                if (getIntent().hasExtra(ParseKeys.EXTRA_RIDE_CANCELED)) {
                    showRaceCanceledDialog();
                } else if (getIntent().hasExtra("finishRace") && getIntent().getBooleanExtra("finishRace", false)) {
                    Log.d(TAG, "onCreate value:" + getIntent().getBooleanExtra("finishRace", false));
                    startRatingActivity();
                }
            }

            // Relies on a non-null stored status; a stored arrived state reopens the dialog after
            // a restart.
            if (getAppState().getSettings().getRideStatus().equalsIgnoreCase(RideStatus.driverArrived)) {
                showDriverArrivedDialog();
            }
        }

        cancelButtonLayout.setOnClickListener(onCancelClickListener);
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy");
        // Pinning keeps the ride in the local datastore so that restoreRace can find it on the
        // next launch.
        if (ride != null)
            ride.pinInBackground();
        isVisible = false;
        // Only clears the static handle if no newer instance has replaced it.
        if (instance == this) instance = null;

        LocalBroadcastManager.getInstance(this).unregisterReceiver(statusReceiver);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Dismissed here so the dialog does not outlive the window; the field is cleared so later
        // checks skip it.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    // Back navigation is disabled while this screen is shown.
    @Override
    public void onBackPressed() {

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only the driver-call request is handled here; when the permission is granted, the call
        // is placed again.
        if (requestCode == CALL_PERMISSION_REQUEST) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                callDriver();
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        Log.d(TAG, "onRestoreInstanceState");
        super.onRestoreInstanceState(savedInstanceState);

        // Reads back the keys written by onSaveInstanceState, then reloads the ride from the local
        // datastore by the saved id.
        String rideId = savedInstanceState.getString(ParseKeys.RIDE_ID_KEY);
        Log.d(TAG, "onRestoreInstanceState rideId:" + rideId);

        driverFirstName = savedInstanceState.getString("nomeTaxistaS");
        driverPhone = savedInstanceState.getString("telTaxista");
        plateAndModel = savedInstanceState.getString("placaModeloTaxista");
        vehicleColor = savedInstanceState.getString("vehicleColor", null);
        permitNumber = savedInstanceState.getString("alvaraTaxista");
        driverPhotoUrl = savedInstanceState.getString("urlPhotoTaxista");
        paymentMethodLabel = savedInstanceState.getString("methodPayment");
        timeCar = savedInstanceState.getString("timeCar");
        distanceCarText = savedInstanceState.getString("distanceCarText");
        indexAnimation = savedInstanceState.getInt("indexAnimation", 0);
        indexAnimation = savedInstanceState.getInt("indexAnimation", 0);
        lastIndexAnimationCar = savedInstanceState.getInt("lastIndexAnimationCar", 0);
        nextAnimation = savedInstanceState.getInt("nextAnimation", 0);
        isNeedRequestDirections = savedInstanceState.getBoolean("isNeedRequestDirections", false);
        totalDirections = savedInstanceState.getInt("totalDirections", 0);
        polylineData = savedInstanceState.getString("polyline");

        restoreRace(rideId);
    }

    @Override
    protected void onResume() {
        super.onResume();
        isVisible = true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        Log.i(TAG, "OnSaveInstance");
        // The ride is pinned here as well, so restoreRace can find it after the process is
        // recreated.
        if (ride != null) {
            outState.putString(ParseKeys.RIDE_ID_KEY, ride.getObjectId());
            ride.pinInBackground();
        }

        outState.putString("nomeTaxistaS", driverFirstName);
        outState.putString("telTaxista", driverPhone);
        outState.putString("placaModeloTaxista", plateAndModel);
        outState.putString("alvaraTaxista", permitNumber);
        outState.putString("urlPhotoTaxista", driverPhotoUrl);
        outState.putString("methodPayment", paymentMethodLabel);
        outState.putString("polyline", polylineData);
        outState.putString("timeCar", timeCar);
        outState.putString("distanceCarText", distanceCarText);
        outState.putInt("indexAnimation", indexAnimation);
        outState.putInt("lastIndexAnimationCar", lastIndexAnimationCar);
        outState.putInt("nextAnimation", nextAnimation);
        outState.putBoolean("isNeedRequestDirections", isNeedRequestDirections);
        outState.putInt("totalDirections", totalDirections);
        outState.putString("vehicleColor", vehicleColor);

        // The route is stored as an encoded polyline string; encoding errors are printed and do
        // not stop the save.
        if (routePoints != null) {
            try {
                outState.putString("polyLineList", PolyUtil.encode(routePoints));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        super.onSaveInstanceState(outState);

    }

    private void onCallClicked(View view) { callDriver();}

    private void onPanicConfirmed(DialogInterface dialog, int which) {
        AppUtils.callPhone(this, "190", PANIC_CALL_REQUEST);
    }

    private void onCancelClicked(View view) {
        // The cancel button opens the first question of the two-step cancel flow.
        showCancelRefuseDialog();
    }

    private void onChatClicked(View view) {
        // A chat opens only once a category id is stored. The Driver is built from the current
        // fields, so values not loaded yet are passed as null.
        if (getAppState().getSettings().getCategoryId() != null && !chatOpening) {
            chatOpening = true;

            Driver driver = new Driver();
            driver.setPhone(driverPhone);
            driver.setFirstName(driverFirstName);
            driver.setPhotoUrl(driverPhotoUrl);

            startActivity(ChatActivity.Companion.buildIntent(this, driver));

            chatOpening = false;
        }
    }


}
