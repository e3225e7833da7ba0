/*
 * Runs the passenger's ride request screen on top of a map. It asks the Parse cloud for a fare
 * estimate and the list of services, and walks the passenger from picking a service to an address
 * step. It then builds and saves a ride object and polls that ride until a driver takes it, it is
 * canceled or the search times out. The request path runs onContinueClick, validateBeforeRequest,
 * requestRace, requestRaceIfAllowed and CreateRaceTask, and it ends in TrafficCorrida,
 * RatingActivity or MainActivity. The steps share state through the application settings
 * (searching flag, ride status, stored ride id) and through the static Timer and RaceStatusTask
 * pair, which every start path cancels before scheduling a new one. Local broadcasts and
 * onNewIntent feed server and driver events into one action handler.
 */
package com.galnodor.ui.riderequest;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.InputType;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager2.widget.ViewPager2;

import com.airbnb.lottie.LottieAnimationView;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.mobapps.client.like.R;
import com.galnodor.MobAppsApplication;
import com.galnodor.adapter.ItemClickListener;
import com.galnodor.adapter.services.ServicesPagerAdapter;
import com.galnodor.core.Analytics;
import com.galnodor.data.db.AppRoomDatabase;
import com.galnodor.data.db.models.Card;
import com.galnodor.client.PaymentMethod;
import com.galnodor.client.PlaceType;
import com.galnodor.client.Ride;
import com.galnodor.config.CardBrand;
import com.galnodor.config.RideStatus;
import com.galnodor.config.RouteSorter;
import com.galnodor.config.payment.MarkerCategory;
import com.galnodor.util.AppUtils;
import com.galnodor.util.Constants;
import com.galnodor.util.FormValidator;
import com.galnodor.util.MaskUtils;
import com.galnodor.util.ParseKeys;
import com.galnodor.ui.main.MainActivity;
import com.galnodor.ui.ride.rating.RatingActivity;
import com.galnodor.ui.ride.rideinprogress.TrafficCorrida;
import com.galnodor.ui.wallet.WalletActivity;
import com.parse.FunctionCallback;
import com.parse.ParseACL;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import com.google.maps.android.PolyUtil;

import java.security.SecureRandom;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Currency;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfirmarActivity extends RideRequestBaseActivity implements ItemClickListener<PlaceType> {

    private static final String TAG = "ConfirmarActivity";
    /**
     * True when a promotion object is set. fetchFareEstimate then sends its id as cupomId,
     * createRace attaches it to the ride, and the instance state saves its id so a restored screen
     * rebuilds the pointer.
     */
    private boolean usingPromotion = false;
    /**
     * Set when the screen opens to resume a ride that is already requesting or searching. A cancel
     * or an expiry then ends in goToMain instead of leaving the passenger on the service choice.
     */
    private boolean finishOnDone = false;
    /**
     * Source of localized texts for dialogs and the notification. onItemClick replaces it with one
     * built from the chosen service, so later messages follow that service.
     */
    private MarkerCategory resourceStrings;
    private Button backButton;
    private NotificationManager notificationManager;
    private TextView debitText;
    private LinearLayout cancelButtonLayout;
    private LinearLayout cancelSearchLayout;
    private LinearLayout continueLayout;
    private LottieAnimationView newRaceAnimation;
    private Chronometer searchChronometer;
    private MobAppsApplication application;
    private ParseObject promotion = null;
    private Ride currentRace;
    private TextView paymentMethodText;
    private SlidingUpPanelLayout slidingPanel;
    private LinearLayout paymentMethodLayout;
    private ImageView paymentIcon;
    private Button continueButton;
    private LinearLayout continueStepLayout;
    private LinearLayout servicesLayout;
    private TextInputEditText complementInput;
    private TextInputEditText whatToGetInput;
    private TextInputEditText whatToLeaveInput;
    private TextInputLayout whatToGetLayout;
    private TextInputLayout whatToLeaveLayout;
    private ProgressBar servicesProgress;
    private CardView servicesCard;
    private ViewPager2 servicesPager;
    private TabLayout tabLayout;
    private int animationDuration;
    private ServicesPagerAdapter servicesAdapter;
    public ParseObject clientObject;
    private PlaceType selectedService;
    private ArrayList<PlaceType> services;
    /**
     * Delay and period of the status poll in milliseconds. With 30000 the first check runs 30 s
     * after scheduling and then every 30 s.
     */
    private int timerPeriod = 30000;
    /**
     * Request code for the wallet opened from the payment method row. onActivityResult matches it
     * to re-estimate the fare when the method changed.
     */
    private int paymentRequestCode = 2;
    /**
     * Handlers are kept as final fields so onCreate and showPaymentView attach the same instances
     * each time they wire buttons.
     */
    private final View.OnClickListener continueClickListener = this::onContinueClick;
    private final View.OnClickListener methodClickListener = this::onPaymentMethodClick;
    private final View.OnClickListener cardClickListener = this::onPaymentButton;

    private AlertDialog dialog;
    private ProgressDialog creatingRaceDialog;
    /**
     * Static, so every instance of this screen shares one timer. A poll started by one instance
     * keeps running until cancelTasksRace or a new schedule cancels it.
     */
    private static Timer scheduleTimer;
    /**
     * The task the shared timer runs. It is replaced together with scheduleTimer in CreateRaceTask
     * and startRaceTimer, and nulled in cancelTasksRace.
     */
    private static RaceStatusTask statusTask;
    /**
     * randomDigits draws each character of the confirmation pin from these ten digits, using the
     * SecureRandom below.
     */
    public static final String DIGITS = "0123456789";
    public static Random RANDOM = new SecureRandom();
    /**
     * Outstanding debit of the passenger. capturePayment charges it before requesting only when it
     * is above zero and the debit panel is visible. It is set from pendingAmountText in
     * showPaymentView and zeroed after a successful capture.
     */
    private double pendingAmount;
    /**
     * Holds the message of the last failed ride save. For error 666 showPaymentView reads this
     * text as the amount owed.
     */
    private String pendingAmountText;
    private String promotionCode;
    /**
     * Starts as the money method but is overwritten from the settings in onCreate, onResume and
     * onActivityResult. updatePaymentMethod also falls back to money when no card is stored.
     */
    private String paymentMethodId = PaymentMethod.MONEY;
    private Card selectedCard;
    private ProgressDialog cancelProgressDialog;
    /**
     * Code of the last failed ride save, written on the background thread and read in
     * onPostExecute to pick the dialog. It starts at 0, which selects the default branch.
     */
    private int errorCode = 0;
    /**
     * True only for a service whose type matches the delivery type. It decides whether createRace
     * writes the what-to-get, what-to-leave and destination address fields.
     */
    private boolean hasAddressFields = false;
    private TextView addressText;
    private String city;
    /**
     * False only after a ride arrives in the "race" extra, so CreateRaceTask saves that copy
     * instead of building one. Cancels, expiries and driver cancels set it back to true.
     */
    private boolean needsNewRace = true;
    /**
     * elapsedRealtime of the last createRace call. CreateRaceTask builds a new ride only when this
     * is 0 or more than 20 s old.
     */
    private long timerStart = 0;
    /**
     * elapsedRealtime of the last accepted request. requestRaceIfAllowed refuses another within 20
     * s, and a successful payment capture zeroes it so the follow-up request passes.
     */
    private long lastRaceTime = 0;
    private double discount;
    /**
     * Set when the wallet opens to pay a pending debit. While it is set, onResume keeps the chosen
     * service and setupServices hides nothing; setupServices then clears it.
     */
    private boolean isReturnWallet = false;
    /**
     * Set when the server estimate itself applied a promotion. onDestroy then clears the stored
     * coupon so it does not carry over.
     */
    private boolean promotionApplied = false;
    public static int REQUEST_PAYMENT_CARD = 3;

    /**
     * Forwards each local broadcast action to handleBroadcastAction. onCreate registers it for
     * five actions and onDestroy unregisters it.
     */
    private final BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "broadcastReceiver:");
            handleBroadcastAction(intent.getAction());
        }
    };

    /**
     * Shared by the receiver and onNewIntent; null or empty actions are ignored. An accepted ride
     * is fetched before anything opens, so onRaceFetched can check driver and status. The three
     * rejection actions only differ in the message shown.
     */
    private void handleBroadcastAction(String action) {
        Log.d(TAG, "handleIntentAction: " + action);
        if (action == null || action.isEmpty()) {
            return;
        }
        if (action.equals("racingAccepted") ||
                action.equals(ParseKeys.ACTION_RACE_ACCEPTED)) {
            // When no ride is in memory, a pointer is rebuilt from the stored ride id so the fetch
            // can fill it from the server.
            if (currentRace == null) {
                currentRace = (Ride) ParseObject.createWithoutData(ParseKeys.RIDE_CLASS, application.getSettings().getStoredRideId());
            }
            currentRace.fetchInBackground((object, e) -> onRaceFetched(object, e));
        } else if (action.equals(ParseKeys.ACTION_MEETING_REQUEST)) {
            Log.d(TAG, "isMeetingRequest:" + application.getSettings().isRideInProgress());
            // The meeting request opens the ride screen only when the settings already mark a ride
            // in progress; otherwise nothing happens.
            if (application.getSettings().isRideInProgress()) {
                openTrafficActivity();
            }
        } else if (action.equals("doesNotAcceptPaymentMethod") ||
                action.equals("doesNotAcceptService") ||
                action.equals("hasNoDrivers")) {
            // The payment message is the default. doesNotAcceptService and hasNoDrivers each swap
            // in their own string before it is shown.
            int messageResId = R.string.activity_ride_request_not_started_payment_message;
            if (action.equals("doesNotAcceptService")) {
                messageResId = R.string.activity_ride_request_not_started_service_message;
            } else if (action.equals("hasNoDrivers")) {
                messageResId = R.string.activity_ride_request_not_started_has_no_drivers;
            }
            showRideNotStartedMessage(messageResId);
            // Stops polling and lets the passenger pick again; the next request will build a fresh
            // ride.
            returnToConfirmStep();
        }
    }

    /**
     * Fetch errors and a null object are ignored, so polling goes on. Any status other than
     * canceled-by-driver with no driver also changes nothing.
     */
    private void onRaceFetched(ParseObject object, ParseException e) {
        if (e == null && object != null) {
            String status = object.getParseObject(ParseKeys.STATUS_FIELD).getObjectId();
            Log.d(TAG, "currentRace.fetchInBackground:  Status:" + status);
            // A driver on the ride with any status but canceled-by-driver counts as accepted and
            // opens the ride screen.
            if (object.getParseObject(ParseKeys.DRIVER_FIELD) != null && !status.equals(RideStatus.CANCELED_BY_DRIVER)) {
                openTrafficActivity();
            } else if (status.equals(RideStatus.CANCELED_BY_DRIVER)) {
                Analytics.logEvent("race_canceled_driver", new HashMap<>());
                application.getSettings().setRideStatus(RideStatus.CANCELED_BY_DRIVER);
                resetRaceState();
            }
        }
    }

    /**
     * Callback of the capturePaymentPendent cloud call. On success it clears the debit, brings
     * back the services card and continue button, and requests the ride.
     */
    private void onPaymentCaptured(Object object, ParseException e) {
        dismissCreatingDialog();
        if (e == null) {
            pendingAmount = 0;
            findViewById(R.id.layout_debit).setVisibility(View.GONE);
            servicesCard.setVisibility(View.VISIBLE);
            findViewById(R.id.btnContinue).setVisibility(View.VISIBLE);
            // The failed attempt that revealed the debit set lastRaceTime. Zeroing it lets
            // requestRace pass the 20-second guard right away.
            lastRaceTime = 0;
            requestRace();
        } else {
            // For error 667 the server message is shown as is; every other error gets the generic
            // capture failure text.
            if (e.getCode() == 667) {
                Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, getString(R.string.activity_confirm_capture_payment_pendent_message_error), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Three cases. A true resume or confirm flag without a ride id resumes polling of the stored
     * ride and skips base intent handling. A "race" extra rebuilds that ride and requests it at
     * once. Anything else goes to the base class and then the voucher check.
     */
    private void handleStartIntent(Intent intent) {
        if (intent.hasExtra(ParseKeys.EXTRA_RESUME_REQUEST) || intent.hasExtra(Constants.CONFIRM_REQUEST)) {
            boolean restore = intent.getBooleanExtra(ParseKeys.EXTRA_RESUME_REQUEST, false) || intent.getBooleanExtra(Constants.CONFIRM_REQUEST, false);
            // If either flag is present but false, or a ride id extra is present, the method falls
            // through to the later checks.
            if (restore && !intent.hasExtra(ParseKeys.EXTRA_RACE_ID)) {
                String raceId = application.getSettings().getStoredRideId();
                currentRace = (Ride) ParseObject.createWithoutData(ParseKeys.RIDE_CLASS, raceId);
                startRaceTimer();
                return;
            }
        }

        // needsNewRace is cleared first so CreateRaceTask saves the copy built by
        // loadRaceFromParse instead of calling createRace.
        if (intent.hasExtra("race")) {
            needsNewRace = false;
            ParseObject retrievedRace = intent.getParcelableExtra("race");
            loadRaceFromParse(retrievedRace);
            requestRace();
            return;
        }

        // couponText is filled by the base handler, so the voucher check must come after it.
        super.handleIntent(intent);
        applyVoucherIfSet();
    }

    /**
     * A non-empty couponText switches the method to voucher and relabels the payment row with the
     * voucher icon.
     */
    private void applyVoucherIfSet() {
        if (couponText != null && !couponText.isEmpty()) {
            paymentMethodId = PaymentMethod.VOUCHER;
            updatePaymentMethod(PaymentMethod.VOUCHER);
        }
    }

    /**
     * Reads the platform short animation time used by every fade here. It then hides the address
     * step and delivery fields until a service is chosen.
     */
    private void hideInitialLayouts() {
        animationDuration = getResources().getInteger(android.R.integer.config_shortAnimTime);
        continueStepLayout.setVisibility(View.GONE);
        whatToLeaveLayout.setVisibility(View.GONE);
        whatToGetLayout.setVisibility(View.GONE);
    }

    /**
     * Each of the three inputs shows its hint only while focused and clears it on blur.
     */
    private void setupFocusListeners() {
        whatToGetInput.setOnFocusChangeListener((view, hasFocus)
                -> onWhatToGetFocus(view, hasFocus));
        whatToLeaveInput.setOnFocusChangeListener((view, hasFocus)
                -> onWhatToLeaveFocus(view, hasFocus));
        complementInput.setOnFocusChangeListener((view, hasFocus)
                -> onComplementFocus(view, hasFocus));
    }

    private void onComplementFocus(View view, boolean hasFocus) {
        String hint = hasFocus ? getString(R.string.confirma_pedido_complement_hint) : "";
        complementInput.setHint(hint);
    }

    private void onWhatToLeaveFocus(View view, boolean hasFocus) {
        String hint = hasFocus ? getString(R.string.activity_confirm_what_to_leave) : "";
        whatToLeaveInput.setHint(hint);
    }

    private void onWhatToGetFocus(View view, boolean hasFocus) {
        String hint = hasFocus ? getString(R.string.activity_confirm_what_to_get_hint) : "";
        whatToGetInput.setHint(hint);
    }

    /**
     * Installs a new adapter for the given list and decides whether tabs and the continue button
     * appear. The list is kept in the services field, which onActivityResult checks to decide
     * whether a fresh estimate is needed.
     */
    private void setupServices(ArrayList<PlaceType> services) {
        this.services = services;
        servicesAdapter = new ServicesPagerAdapter(this);
        servicesAdapter.setServices(services);
        servicesPager.setAdapter(servicesAdapter);
        // The framework does not save or restore the pager's own state. The list comes back
        // through a new estimate or the "servicesList" bundle entry.
        servicesPager.setSaveEnabled(false);
        // Once a drag starts, user input on the pager is turned off and nothing here turns it back
        // on. Later swipes are ignored, so the tabs become the way to change page.
        servicesPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageScrollStateChanged(int state) {
                super.onPageScrollStateChanged(state);
                if (state == ViewPager2.SCROLL_STATE_DRAGGING) {
                    servicesPager.setUserInputEnabled(false);
                }
            }
        });
        // Tabs appear only with two or more pages. Titles exist only for positions 0 and 1; any
        // later tab gets a null title.
        if (servicesAdapter.getPageCount() >= 2) {
            tabLayout.setVisibility(View.VISIBLE);
            new TabLayoutMediator(tabLayout, servicesPager, (tab, position)
                    -> configureTab(tab, position)).attach();
        } else {
            tabLayout.setVisibility(View.GONE);
        }
        // The continue button reappears only when no status poll is running and the screen is not
        // returning from the wallet.
        if (statusTask == null && !isReturnWallet) {
            continueButton.setVisibility(View.VISIBLE);
        }
        if (servicesPager.getAdapter() != null) {
            servicesPager.getAdapter().notifyDataSetChanged();
        }
        // Reset isReturnWallet flag after handling
        isReturnWallet = false;
        // The start event is logged only when tracking is on and no ride id is stored, so
        // reopening during an existing ride logs nothing.
        String raceId = application.getSettings().getStoredRideId();
        if ((application.getSession().isTrackingEnabled())
                && (raceId == null || raceId.equals("")))
            logScreenEvent("RideRequestActivityStart");
    }

    private void configureTab(TabLayout.Tab tab, int position) {
        tab.setText(tabTitle(position));
    }

    private String tabTitle(int position) {
        if (position == 0) {
            return getString(R.string.confirma_pedido_tab_title_1);
        }
        if (position == 1) {
            return getString(R.string.confirma_pedido_tab_title_2);
        }
        return null;
    }

    /**
     * Must run before anything that touches views. onCreate calls it before wiring click listeners
     * and before the intent is handled.
     */
    private void bindViews() {
        backButton = findViewById(R.id.btBack);
        debitText = findViewById(R.id.debitText);
        cancelButtonLayout = findViewById(R.id.cancelar_button);
        cancelSearchLayout = findViewById(R.id.cancel_search);
        continueLayout = findViewById(R.id.continue_layout);
        newRaceAnimation = findViewById(R.id.newRaceAnimation);
        searchChronometer = findViewById(R.id.time_searching);
        paymentMethodText = findViewById(R.id.methPayment);
        slidingPanel = findViewById(R.id.container);
        paymentMethodLayout = findViewById(R.id.linearMethodPay);
        paymentIcon = findViewById(R.id.iconPayment);
        continueButton = findViewById(R.id.btnContinue);
        continueStepLayout = findViewById(R.id.continueLayout);
        servicesLayout = findViewById(R.id.ServicesLayout);
        complementInput = findViewById(R.id.txtComplementInput);
        whatToGetInput = findViewById(R.id.txtWhatToGetInput);
        whatToLeaveInput = findViewById(R.id.txtWhatToLeaveInput);
        whatToGetLayout = findViewById(R.id.txtWhatToGetLayout);
        whatToLeaveLayout = findViewById(R.id.txtWhatToLeaveLayout);
        servicesProgress = findViewById(R.id.progressbarServices);
        servicesCard = findViewById(R.id.cardServices);
        servicesPager = findViewById(R.id.pagerServices);
        tabLayout = findViewById(R.id.tab_layout);
        addressText = findViewById(R.id.txtAddress);
        setupFocusListeners();
    }

    /**
     * Each call inverts the current state instead of setting it. Spinner and pager stay in step
     * only when calls come in pairs, as fetchFareEstimate and onFareEstimate do.
     */
    private void toggleLoading() {
        if (servicesProgress != null) {
            int visibility = servicesProgress.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE;
            servicesProgress.setVisibility(visibility);
            if (servicesProgress.getVisibility() == View.VISIBLE) {
                servicesPager.setVisibility(View.GONE);
            } else {
                servicesPager.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Reads the passenger's newest ride: results are filtered by client pointer, sorted by
     * createdAt descending and limited to one. onLastRaceFetched then decides where to go.
     */
    private void checkLastRace() {
        Log.d(TAG, "verifyLastRace:");
        ParseQuery<ParseObject> query = ParseQuery.getQuery(ParseKeys.RIDE_CLASS);
        ParseObject client = ParseObject.createWithoutData(ParseKeys.CLIENT_CLASS, application.getSettings().getPassengerId());
        query.whereEqualTo(ParseKeys.CLIENT_FIELD, client);
        query.setLimit(1);
        query.orderByDescending("createdAt");
        query.getFirstInBackground(this::onLastRaceFetched);
    }

    /**
     * Each entry is a map holding a "service" ParseObject plus price fields. Icons, description,
     * name, active flag and the nested type map come from the object. An entry with a "manual" key
     * gets no prices and is marked manual.
     */
    private void loadServices(ArrayList servicesResults) {
        ArrayList<PlaceType> servicesList = new ArrayList<>();
        for (int i = 0; i < servicesResults.size(); i++) {
            PlaceType service = new PlaceType();
            HashMap hashMap = (HashMap) servicesResults.get(i);
            ParseObject serviceParse = (ParseObject) hashMap.get("service");
            // The icon file is read only when present; getUrl gives the address the adapter loads
            // it from.
            if (serviceParse.has("icone")) {
                service.setIconUrl(serviceParse.getParseFile("icone").getUrl());
            }
            if (serviceParse.containsKey("iconBase64")) {
                service.setIconBase64(serviceParse.getString("iconBase64"));
            }
            // An empty map icon string is treated like a missing one and leaves the service's map
            // icon unset.
            if (serviceParse.containsKey("mapIcon") &&
                    !"".equals(serviceParse.getString("mapIcon"))) {
                service.setMapIcon(serviceParse.getString("mapIcon"));
            }
            if (serviceParse.containsKey("description")) {
                service.setDescription(serviceParse.getString("description"));
            }
            service.setName(serviceParse.getString("nome"));
            service.setActive(serviceParse.getBoolean("ativo"));
            // The nested map must be present, since its type and vehicle values are read without a
            // null check.
            HashMap tipo = (HashMap) serviceParse.get("tipo");
            service.setType((String) tipo.get("tipo"));
            service.setVehicle((String) tipo.get("veiculo"));
            if (!hashMap.containsKey("manual")) {
                if (hashMap.get("finalPrice") != null) {
                    // finalPrice may arrive as an Integer or another type. For example, Integer 25
                    // becomes 25.0, and 25.5 or "25.5" becomes 25.5 through toString.
                    if (hashMap.get("finalPrice") instanceof Integer) {
                        Double price = new Double((Integer) hashMap.get("finalPrice"));
                        service.setFinalPrice(price);
                    } else {
                        service.setFinalPrice(Double.valueOf(hashMap.get("finalPrice").toString()));
                    }
                }
                if (hashMap.get("fee") != null) {
                    service.setFee(hashMap.get("fee").toString());
                }
                // price is cast to String before parsing, so the server must send it as text, for
                // example "18.90".
                service.setPrice(Double.valueOf((String) hashMap.get("price")));
            } else {
                service.setManual(true);
            }
            service.setId(serviceParse.getObjectId());
            servicesList.add(service);
        }
        setupServices(servicesList);
    }

    /**
     * The first block runs only when the search animation is hidden, so repeated calls toggle the
     * continue button once. The rest runs on every call and restarts the chronometer from zero.
     */
    private void showSearchingState() {
        if (newRaceAnimation.getVisibility() != View.VISIBLE) {
            backButton.setVisibility(View.GONE);
            cancelSearchLayout.setVisibility(View.VISIBLE);
            newRaceAnimation.setVisibility(View.VISIBLE);
            toggleContinueButton();
        }

        // The map stays locked while searching; dismissProgress and returnToConfirmStep unlock it.
        setMapEnabled(false);

        slidingPanel.setEnabled(true);
        slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        int fadeColor = AppUtils.applyAlpha(Color.GRAY, 0.4f);
        slidingPanel.setCoveredFadeColor(fadeColor);
        // Resetting the base means the 15-minute limit counts from the latest call, including a
        // resume of a stored ride.
        searchChronometer.setBase(SystemClock.elapsedRealtime());
        searchChronometer.start();
        searchChronometer.setOnChronometerTickListener(chronometer -> onChronometerTick(chronometer));
        cancelButtonLayout.setOnClickListener(this::confirmCancel);
    }

    /**
     * Pin callback: any pin error is ignored. The ride screen opens with the ride id and this
     * screen finishes.
     */
    private void openTrafficOnPin(ParseException e) {
        FlurryAgent.logEvent("confirm_ride_request_racing_accept");
        Intent intent = new Intent(this, TrafficCorrida.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("idCorrida", currentRace.getObjectId());
        intent.putExtra("finishRace", false);
        startActivity(intent);
        finish();
    }

    /**
     * Elapsed time is now minus the chronometer base; for example a base of 1000 ms read at 901000
     * ms gives 900000 and trips the limit. cancelTasksRace stops the chronometer, so the limit
     * fires once per search.
     */
    private void onChronometerTick(Chronometer chronometer) {
        long timeInMilis = SystemClock.elapsedRealtime() - chronometer.getBase();

        // Gives up the search after 15 minutes without a driver
        if (timeInMilis >= 900000) {
            Log.d(TAG, "timeInMilis>900000");
            cancelTasksRace();
            toggleContinueButton();
            // With no ride in memory, only the UI is reset and nothing is expired on the server.
            if (currentRace != null) {
                // A ride in memory that is not the stored one is left alone after the UI reset.
                if (!currentRace.getObjectId().equalsIgnoreCase(application.getSettings()
                        .getStoredRideId())) {
                    return;
                }
                AppUtils.showDialog(this, getString(R.string.confirm_request_try_again), this.resourceStrings.getLocalizedText(R.array.confirm_request_try_again_message_multi));
                // The ride is fetched first so a driver who took it at the last moment is sent to
                // the ride screen instead of being expired.
                currentRace.fetchInBackground((object, e) -> onExpiryFetched(object, e));
            }
        }
    }

    /**
     * A failed query, no ride or a ride not created today counts as no ride: status NONE,
     * searching off, back to main. Otherwise the server status is stored and drives the next
     * screen.
     */
    private void onLastRaceFetched(ParseObject object, ParseException e) {
        Log.d(TAG, "getFirstInBackground:");
        if (e != null || object == null || !DateUtils.isToday(object.getCreatedAt().getTime())) {
            application.getSettings().setRideStatus(RideStatus.NONE);
            application.getSettings().setSearching(false);
            goToMain();
            return;
        }
        currentRace = (Ride) object;
        String status = currentRace.getParseObject(ParseKeys.STATUS_FIELD).getObjectId();
        application.getSettings().setRideStatus(status);
        Log.d(TAG, "status:" + status);
        // Accepted, on-the-way and started all open the ride screen; a searching ride resumes
        // polling. Any other status keeps this screen as it is.
        if (status.equalsIgnoreCase(RideStatus.ACCEPTED) || status.equalsIgnoreCase(RideStatus.ON_THE_WAY) ||
                status.equalsIgnoreCase(RideStatus.STARTED)) {
            openTrafficActivity();
        } else if (status.equals(RideStatus.SEARCHING)) {
            startRaceTimer();
        }
    }

    /**
     * Single-button notice whose OK only closes it.
     */
    private void showSpecialCaseDialog() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.confirm_request_attent)
                .setMessage(getString(R.string.confirm_request_special_case))
                .setNeutralButton(getString(R.string.confirm_request_ok), (dialog, id) -> dialog.dismiss())
                .create().show();

    }

    /**
     * Handles the fareEstimateNew result. Everything is skipped and the continue button hidden
     * unless there is no error and "price" is a number. The spinner toggle at the end runs in
     * every case.
     */
    private void onFareEstimate(HashMap result, ParseException e) {
        // NumberUtils.isCreatable accepts strings such as "12.50" or "12" and rejects "" or "n/a".
        if (e == null && org.apache.commons.lang3.math.NumberUtils.isCreatable(result.get("price").toString())) {
            Analytics.logEvent("fare_estimate", new HashMap<>());
            if (result.containsKey("services")) {
                loadServices((ArrayList) result.get("services"));
            }
            if (result.get("hasToll") != null &&
                    (hasToll = Boolean.parseBoolean(result.get("hasToll").toString()))) {
                showTollWarning();
            }
            if (result.get("distance") != null) {
                distance = Double.valueOf(result.get("distance").toString());
            }
            if (result.get("time") != null) {
                estimatedTime = Double.valueOf(result.get("time").toString());
            }
            if (result.get("city") != null) {
                city = (String) result.get("city");
            }
            // A promotion chosen by the server becomes the selected coupon. promotionApplied makes
            // onDestroy clear it again.
            if (result.get("promotion") != null &&
                    result.get("promotion") instanceof HashMap) {
                HashMap promotionValues = (HashMap) result.get("promotion");
                String promotionId = (String) promotionValues.get("id");
                application.getSettings().setCouponSelected(promotionId);
                promotionCode = promotionId;
                promotionApplied = true;
                showPromotionApplied();
            }
            // Both "0" and "0.0" mean no debt; any other text, such as "12.5", shows the pending
            // dialog with that text.
            if (result.get("pending") != null &&
                    !result.get("pending").toString().equals("0") &&
                    !result.get("pending").toString().equals("0.0")) {
                showPendingDialog(result.get("pending").toString());
            }
            // Route source in order of preference: a point list, then an encoded polyline, then
            // the polyline kept from before or a camera reset. Drawing happens only once the map
            // is ready; otherwise the route is stored for later.
            if (result.containsKey("pointsLocations")) {
                ArrayList list = (ArrayList) result.get("pointsLocations");
                List<LatLng> latLngList = AppUtils.toLatLngList(list);
                routePoints = latLngList;
                if (latLngList != null) {
                    if (mapReady && googleMap != null) {
                        drawRoute(null);
                    }
                }
            } else if (result.containsKey("polyline")) {
                if (result.get("polyline") != null) {
                    String polyline = result.get("polyline").toString();
                    routePolyline = polyline;
                    if (mapReady && googleMap != null) {
                        drawRoute(polyline);
                    }
                }
            } else {
                if (mapReady && googleMap != null) {
                    if (routePolyline != null) {
                        drawRoute(routePolyline);
                    } else {
                        resetCamera();
                    }
                }
            }
        } else {
            continueButton.setVisibility(View.GONE);
        }
        // Closes the loading toggle opened in fetchFareEstimate, so the pager shows again whether
        // or not the estimate succeeded.
        toggleLoading();
    }

    /**
     * Shared handler of the debit panel buttons. The pay button charges only with a card selected.
     * The other button closes the panel and shows the services and continue button again.
     */
    private void onPaymentButton(View view) {
        if (view.getId() == R.id.continuar_pagamento) {
            if (selectedCard != null) {
                capturePayment();
            } else {
                Toast.makeText(this, R.string.activity_confirm_no_card_select_message, Toast.LENGTH_LONG)
                        .show();
            }
        } else {
            // continue_layout is shown and then hidden again below, so it ends up gone together
            // with the debit panel.
            findViewById(R.id.continue_layout).setVisibility(View.VISIBLE);
            findViewById(R.id.cardServices).setVisibility(View.VISIBLE);
            findViewById(R.id.btnContinue).setVisibility(View.VISIBLE);
            findViewById(R.id.continue_layout).setVisibility(View.GONE);
            findViewById(R.id.layout_debit).setVisibility(View.GONE);
        }
    }

    /**
     * Charges the pending debit only when it is above zero and its panel is visible; otherwise it
     * requests the ride directly.
     */
    private void capturePayment() {
        if (pendingAmount > 0 && findViewById(R.id.layout_debit).getVisibility() == View.VISIBLE) {
            showCreatingRaceDialog();
            HashMap params = new HashMap();
            params.put("clientId", clientObject.getObjectId());
            // The capture runs as a cloud function keyed by client id, and its result arrives in
            // onPaymentCaptured.
            ParseCloud.callFunctionInBackground("capturePaymentPendent", params,
                    (object, e) -> onPaymentCaptured(object, e));
        } else {
            requestRace();
        }
    }

    /**
     * The dialog cannot be dismissed from outside, so only its buttons close it. The positive
     * button keeps searching and the negative one starts the cancel.
     */
    private void confirmCancel(View view) {
        final AlertDialog alertDialog =
                new AlertDialog.Builder(this).create();
        alertDialog.setCancelable(false);
        alertDialog.setTitle(getString(R.string.confirm_request_cancel_title));
        alertDialog.setMessage(getString(R.string.confirm_request_cancel_body));
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.confirm_request_continue_bt),
                (dialog, which) -> dialog.dismiss());
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.confirm_request_cancel_bt),
                (dialog, which) -> onCancelConfirmed(dialog, which));
        alertDialog.show();
    }

    /**
     * Rebuilds the ride pointer from the stored id when none is in memory, shows a progress dialog
     * and saves the canceled-by-client status.
     */
    private void onCancelConfirmed(DialogInterface dialog, int which) {
        if (dialog != null) {
            Log.d(TAG, "Cancel Request:");
            // restoreCurrentRace leaves currentRace null when no ride id is stored.
            if (currentRace == null) {
                restoreCurrentRace();
            }
            cancelProgressDialog = ProgressDialog.show(this, getString(R.string.confirm_request_wait),
                    getString(R.string.confirm_request_canceling_request));
            // The status is saved only when the ride in memory is the stored one, so an older ride
            // object is never canceled here.
            if (currentRace.getObjectId().equalsIgnoreCase(application.getSettings().getStoredRideId())) {
                currentRace.put(ParseKeys.STATUS_FIELD, RideStatus.canceledByClient());
                currentRace.saveInBackground(e -> onCancelRequestSaved(e));
            }
            dialog.dismiss();
        }
    }

    /**
     * Error 267 and 271 are treated as already canceled: 267 records a driver cancel and 271 a
     * client cancel. Error 270 means the ride can no longer be canceled, so the ride screen opens.
     * Any other error leaves the ride searching on the server, so the unsaved status is dropped,
     * the search goes on here and the passenger is told the cancel failed.
     */
    private void onCancelRequestSaved(ParseException e) {
        Log.d(TAG, "currentRace.saveInBackground:");
        // Set before the error check, so even after a failed cancel the next request builds a
        // fresh ride.
        needsNewRace = true;
        if (!isFinishing()) {
            // dismissProgress also unlocks the map; the failure path below locks it again because
            // the search goes on.
            dismissProgress();
        }
        if (e != null && e.getCode() != 267 && e.getCode() != 270 && e.getCode() != 271) {
            currentRace.revert(ParseKeys.STATUS_FIELD);
            // The search is still running after a failed cancel, so the map stays locked as in
            // showSearchingState.
            setMapEnabled(false);
            Toast.makeText(getBaseContext(), getString(R.string.activity_cancel_ride_network_error_message),
                    Toast.LENGTH_LONG).show();
            return;
        }
        cancelTasksRace();
        if (e == null) {
            // A saved cancel is re-read to learn whether a driver took the ride meanwhile;
            // onCancelStatusFetched decides.
            currentRace.fetchInBackground((object, e2) -> onCancelStatusFetched(object, e2));
        } else if (e.getCode() == 267 || e.getCode() == 271) {
            Toast.makeText(getBaseContext(),
                    getString(R.string.confirm_request_successful_cancel), Toast.LENGTH_LONG).show();
            Log.d(TAG, "error code:" + e.getCode());
            if (e.getCode() == 267) {
                Analytics.logEvent("race_canceled_driver", new HashMap<>());
                application.getSettings().setRideStatus(RideStatus.CANCELED_BY_DRIVER);
            } else {
                Analytics.logEvent("race_canceled_passanger", new HashMap<>());
                application.getSettings().setRideStatus(RideStatus.CANCELED_BY_CLIENT);
            }
            resetRaceState();
        } else if (e.getCode() == 270) {
            Log.d(TAG, "error code:270");
            String message = this.resourceStrings.getLocalizedText(R.array.confirm_request_cant_cancel_multi);
            Toast.makeText(getBaseContext(), message, Toast.LENGTH_LONG).show();
            openTrafficActivity();
        }
    }

    /**
     * A ride with a driver and a live status cannot be canceled and opens the ride screen. Past
     * that check, a driver with a status other than finished can only mean canceled-by-driver,
     * which opens the rating screen. In every case the settings end as canceled by client.
     */
    private void onCancelStatusFetched(ParseObject object, ParseException e) {
        if (object != null) {
            String statusID = object.getParseObject(ParseKeys.STATUS_FIELD).getObjectId();
            if (object.getParseObject(ParseKeys.DRIVER_FIELD) != null && !statusID.equals(RideStatus.CANCELED_BY_DRIVER)
                    && !statusID.equals(RideStatus.FINISHED)) {
                String message = this.resourceStrings.getLocalizedText(R.array.confirm_request_cant_cancel_multi);
                Toast.makeText(getBaseContext(), message, Toast.LENGTH_LONG).show();
                Log.d(TAG, "statusID:" + statusID);
                openTrafficActivity();
                return;
            }
            // Reached with a driver only when the status is canceled-by-driver or finished; the
            // rating screen opens only for canceled-by-driver.
            if (object.getParseObject(ParseKeys.DRIVER_FIELD) != null && !statusID.equals(RideStatus.FINISHED)) {
                openRatingActivity();
            }
        }
        application.getSettings().setSearching(false);
        application.getSettings().setRideStatus(RideStatus.CANCELED_BY_CLIENT);
        if (finishOnDone) {
            goToMain();
        } else {
            cancelTasksRace();
            // The ride's ACL is narrowed to the current user before the final save.
            currentRace.setACL(new ParseACL(ParseUser.getCurrentUser()));
            currentRace.saveInBackground();
            Toast.makeText(getBaseContext(),
                    getString(R.string.confirm_request_successful_cancel), Toast.LENGTH_LONG).show();
            toggleContinueButton();
            Analytics.logEvent("race_request_canceled", new HashMap<>());
        }
    }

    /**
     * Expires a search that hit the time limit unless a driver already holds the ride. A fetch
     * error leaves the server untouched.
     */
    private void onExpiryFetched(ParseObject object, ParseException e) {
        needsNewRace = true;
        if (e == null && object != null) {
            String statusID = object.getParseObject(ParseKeys.STATUS_FIELD)
                    .getObjectId();
            // A driver with any status other than the two canceled ones means the ride is taken,
            // so the ride screen opens.
            if (object.getParseObject(ParseKeys.DRIVER_FIELD) != null && !statusID.equals(RideStatus.CANCELED_BY_DRIVER) && !statusID.equals(RideStatus.CANCELED_BY_CLIENT)) {
                String message = this.resourceStrings.getLocalizedText(R.array.confirm_request_cant_cancel_multi);
                Toast.makeText(getBaseContext(), message, Toast.LENGTH_LONG).show();
                Log.d(TAG, "statusID:" + statusID);
                openTrafficActivity();
                return;
            }
            // The ride is saved with the expired status and the ACL narrowed to the current user;
            // onExpirySaved follows.
            currentRace.setACL(new ParseACL(ParseUser.getCurrentUser()));
            currentRace.put(ParseKeys.STATUS_FIELD, RideStatus.expired());
            currentRace.saveInBackground(e2 -> onExpirySaved(e2));
        }
    }

    /**
     * Save errors are not checked: the settings mark the ride expired and searching off either
     * way.
     */
    private void onExpirySaved(ParseException e) {
        application.getSettings().setSearching(false);
        application.getSettings().setRideStatus(RideStatus.EXPIRED);
        if (finishOnDone) {
            goToMain();
        }
    }

    /**
     * The only button of the user-not-found dialog lands here. It logs out, clears cache and
     * settings, and leaves this screen open.
     */
    private void onRaceFailed(DialogInterface dialog, int which) {
        if (dialog != null) {
            Analytics.logEvent("race_request_failed", new HashMap<>());
            dialog.dismiss();
            AppUtils.logOut(getBaseContext());
            AppUtils.clearCache(getBaseContext());
            application.getSettings().clearSettings();
        }
    }

    /**
     * Posted to the UI thread by dismissCreatingDialog, which has already checked that the dialog
     * is showing.
     */
    private void dismissCreating() {
        creatingRaceDialog.dismiss();
    }

    /**
     * The amount text from the server is inserted into the message unchanged.
     */
    private void showPendingDialog(String pendingAmount) {
        final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setCancelable(false);
        alertDialog.setTitle(getString(R.string.activity_confirm_pending_title));
        alertDialog.setMessage(getString(R.string.activity_confirm_pending_subtitle, pendingAmount));
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.activity_confirm_pending_continue),
                (dialog, which) -> dialog.dismiss());
        alertDialog.show();
    }

    /**
     * The OK button has no listener and only closes the dialog.
     */
    private void showErrorDialog(String message) {
        new AlertDialog.Builder(this, R.style.AlertDialogTheme)
                .setTitle(getString(R.string.activity_confirm_error_request_race))
                .setCancelable(false)
                .setMessage(message)
                .setPositiveButton(getString(R.string.confirm_request_ok),
                        null)
                .create().show();
    }

    private void showNoCreditDialog() {
        if (!isFinishing()) {
            AlertDialog dialog =
                    new AlertDialog.Builder(this).create();
            dialog.setTitle(getString(R.string.activity_ride_request_alert_wallet_no_credit_title));
            dialog.setCancelable(false);
            dialog.setMessage(getString(R.string.activity_ride_request_alert_wallet_no_credit_message));
            dialog.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.confirm_request_ok),
                    (dialog1, which) -> onNoCreditsConfirm(dialog1, which));

            dialog.show();
        }
    }

    /**
     * Turns off paying with credits and zeroes the credit value. It then relabels the row without
     * the credits part.
     */
    private void onNoCreditsConfirm(DialogInterface dialog, int which) {
        if (dialog != null) {
            application.getSettings().setPaymentCreditsValue("0.0");
            application.getSettings().setPaymentCredits(false);
            paymentMethodText.setText(getString(R.string.traffic_race_method_payment,
                    getString(PaymentMethod.Companion.getMethodNameRes(paymentMethodId))));
            dialog.dismiss();
        }
    }

    /**
     * Unlocks the map even when no cancel dialog is showing.
     */
    private void dismissProgress() {
        setMapEnabled(true);
        if (cancelProgressDialog != null && cancelProgressDialog.isShowing()) {
            cancelProgressDialog.dismiss();
        }
    }

    /**
     * Shown when no passenger id or user exists. Its only button logs out through onRaceFailed.
     */
    private void showUserNotFound() {
        if (!isFinishing()) {
            AlertDialog dialog = new AlertDialog.Builder(this)
                    .create();
            dialog.setTitle(getString(R.string.confirm_request_ops));
            dialog.setCancelable(false);
            dialog.setMessage(getString(R.string.confirm_request_dialog_msg_error_user_not_find));
            dialog.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.confirm_request_ok),
                    (dialog1, which) -> onRaceFailed(dialog1, which));
            dialog.show();
        }
    }

    /**
     * On a failed query nothing is stored and clientObject stays null.
     */
    private void onClientQueried(ParseObject object, ParseException e) {
        if (e == null) {
            application.getSettings().setPassengerId(object.getObjectId());
            clientObject = ParseObject.createWithoutData(ParseKeys.CLIENT_CLASS, object.getObjectId());
        }
    }

    /**
     * Stops polling first so the shared timer does not outlive the screen. CLEAR_TOP returns to an
     * existing main screen and closes everything above it.
     */
    private void goToMain() {
        cancelTasksRace();
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();

    }

    /**
     * Cross-fades from the service list to the address step and puts the service price on the
     * continue button.
     */
    private void showAddressStep() {
        String price = "";
        DecimalFormat df = new DecimalFormat("0.00");
        // Manual services have no price, so their button label gets no suffix. For example, a
        // final price of 23.5 becomes " - " plus the currency symbol and 23.50, with the decimal
        // separator of the default locale.
        if (!selectedService.isManual()) {
            price = " - " + formatCurrency(df.format(selectedService.getFinalPrice()));
        }
        continueButton.setText(getString(R.string.activity_confirm_continue_btn_label_step2, price));
        addressText.setText(originInfo.getFormattedAddress());
        // The step starts fully transparent and fades in. The service list fades out and is set to
        // GONE only when its animation ends.
        continueStepLayout.setAlpha(0f);
        continueStepLayout.setVisibility(View.VISIBLE);
        continueStepLayout.animate().alpha(1f).setDuration(animationDuration).setListener(null);
        servicesLayout.animate().alpha(0f).setDuration(animationDuration).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                servicesLayout.setVisibility(View.GONE);
            }
        });

    }

    /**
     * Checks run in order: network, required CPF, a manual service paid in the app, in-app
     * payment, then a search already shown. In-app payment starts capturePayment itself and
     * returns false, so the caller never requests a second time.
     */
    private boolean validateBeforeRequest() {
        if (!AppUtils.isNetworkConnected(this)) {
            AppUtils.showSnackbar(this, getString(R.string.confirm_request_no_connection),
                    ContextCompat.getColor(getBaseContext(), R.color.vermelho_bootstrap),
                    ContextCompat.getColor(getBaseContext(), R.color.black));
            return false;
        }

        if (application.getSession().isCpfRequired() && !application.getSettings().hasCpf()) {
            showCpfDialog();
            return false;
        }

        // A manual service has no fixed price, so it cannot be paid in the app.
        if (paymentMethodId.equals(PaymentMethod.PAY_IN_APP) && selectedService.isManual()) {
            Toast.makeText(
                    getBaseContext(), getString(R.string.confirm_request_valid_price), Toast.LENGTH_LONG).show();
            return false;
        }

        // capturePayment either charges the pending debit or calls requestRace directly.
        if (paymentMethodId.equals(PaymentMethod.PAY_IN_APP)) {

            capturePayment();
            return false;
        }
        // continue_layout is the debit or search panel; when it is visible a request is already
        // under way.
        if (findViewById(R.id.continue_layout).getVisibility() == View.VISIBLE) {
            Toast.makeText(getBaseContext(), getString(R.string.activity_confirm_request_ride_in_progress_message), Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }

    /**
     * Strips the mask before checking the number. For example, "123.456.789-09" is checked as
     * "12345678909". An invalid number only shows a snackbar and nothing is saved.
     */
    private void saveCpf(EditText cpfEditText, DialogInterface dialog, int which) {
        String cpf = MaskUtils.unmask(cpfEditText.getText().toString());

        if (!FormValidator.INSTANCE.isValidCpf(cpf)) {
            AppUtils.showSnackbar(this, getString(R.string.main_inform_valid_cpf), ContextCompat.getColor(getBaseContext(), R.color.vermelho_bootstrap), ContextCompat.getColor(getBaseContext(), R.color.black));
        } else {
            // Falls back to the application's current client when none was resolved in onCreate.
            if (clientObject == null) {
                clientObject = application.getCurrentClient();
            }

            clientObject.put(ParseKeys.CPF_FIELD, cpf);
            clientObject.saveInBackground(e -> onCpfSaved(dialog, e));
        }
    }

    /**
     * On success the flag is stored, so validateBeforeRequest stops asking for the CPF. On failure
     * a snackbar is shown.
     */
    private void onCpfSaved(DialogInterface dialog, ParseException e) {
        if (e == null) {
            application.getSettings().setHasCpf(true);
            dialog.dismiss();
        } else {
            AppUtils.showSnackbar(this, getString(R.string.main_cant_save_cpf),
                    ContextCompat.getColor(getBaseContext(), R.color.vermelho_bootstrap),
                    ContextCompat.getColor(getBaseContext(), R.color.black));
        }
    }

    /**
     * A non-empty action is set on the intent. When an instance is already on top,
     * SINGLE_TOP hands that action to onNewIntent.
     */
    public static Intent getIntent(Context context, String action) {
        Intent intent = new Intent(context, ConfirmarActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (action != null && !action.isEmpty()) {
            intent.setAction(action);
        }
        return intent;
    }

    /**
     * Saves the ride off the UI thread. onPreExecute shows the creating dialog, doInBackground
     * does the blocking save, and onPostExecute on the UI thread shows the search or the dialog
     * for the error code.
     */
    private class CreateRaceTask extends AsyncTask<String, String, Boolean> {
        @Override
        protected Boolean doInBackground(String... params) {
            Boolean result = false;
            Log.d(TAG, "doInBackground:");
            // When a search is already running nothing is saved. errorCode keeps its last value,
            // and from its starting 0 onPostExecute falls to checkLastRace.
            if (application.getSettings().isSearching()) {
                return result;
            }
            // A new ride is built only when needsNewRace is set and the last build is absent or
            // over 20 s old. For example, a retry 10 s after a failed save saves the same object
            // again.
            if (needsNewRace && (timerStart == 0 || SystemClock.elapsedRealtime() - timerStart > 20000)) {
                createRace();
            }

            // The requesting status is stored before the save; a restart that finds it goes
            // through checkLastRace in onCreate.
            application.getSettings().setRideStatus(RideStatus.REQUESTING);
            try {
                // Blocking save, allowed here because this runs on the task's background thread.
                currentRace.save();
                application.getSettings().setCurrentRideService(selectedService);
                application.getSettings().setRideStatus(RideStatus.SEARCHING);
                application.getSettings().setSearching(true);
                // The stored id lets later launches, cancels and the timeout find this ride.
                application.getSettings().setStoredRideId(currentRace.getObjectId());
                // Any poll left from an earlier ride is cancelled before the new one is scheduled
                // on the shared timer.
                if (statusTask != null) {
                    statusTask.cancel();
                    statusTask = null;
                }
                if (scheduleTimer != null) {
                    scheduleTimer.cancel();
                }
                statusTask = new RaceStatusTask();
                scheduleTimer = new Timer();
                scheduleTimer.schedule(statusTask, timerPeriod,
                        timerPeriod);
                result = true;
                dismissCreatingDialog();
            } catch (ParseException e) {
                // The message is kept because error 666 carries the owed amount as its text.
                errorCode = e.getCode();
                pendingAmountText = e.getMessage();
                dismissCreatingDialog();
                FirebaseCrashlytics.getInstance().recordException(e);
                application.getSettings().setSearching(false);
                application.getSettings().setRideStatus(RideStatus.NONE);
            }
            return result;

        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (result) {
                showSearchingState();
            } else {
                // Each known code opens its own dialog: no credit, user not found, invalid
                // promotion, blocked user with contact phone, payment refused, CPF required, or
                // pending payment. Any other code asks the server for the last ride.
                switch (errorCode) {
                    case 201:
                        showNoCreditDialog();
                        break;
                    case 209:
                        showUserNotFound();
                        break;
                    case 255:
                        // The coupon is cleared so the next request goes out without the invalid
                        // promotion.
                        application.getSettings().clearCouponState();
                        runOnUiThread(() -> showPromotionInvalidSnackbar());
                        break;
                    case 266:
                        showErrorDialog(getString(R.string.activity_confirm_user_block_message) +
                                application.getSession().getContactPhone());
                        break;
                    case 269:
                        showErrorDialog(getString(R.string.activity_confirm_payment_reproved));
                        break;
                    case 303:
                        showCpfDialog();
                        break;
                    case 666:
                        showPaymentOnUiThread();
                        break;
                    default:
                        // checkLastRace decides whether a ride exists after all and where to go.
                        checkLastRace();
                        break;
                }
            }
        }

        private void showPromotionInvalidSnackbar() {
            View rootView = findViewById(R.id.container);
            Snackbar.make(rootView, getString(R.string.confirm_request_promotion_not_valid),
                    Snackbar.LENGTH_LONG)
                    .show();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showCreatingRaceDialog();
        }
    }

    /**
     * Callable from any thread; the dialog is built on the UI thread.
     */
    private void showCreatingRaceDialog() {
        runOnUiThread(this::showCreatingDialog);
    }

    private void showCreatingDialog() {
        if (!isFinishing() && !isDestroyed()) {
            creatingRaceDialog = new ProgressDialog(this);
            creatingRaceDialog.setTitle(R.string.confirm_request_wait);
            creatingRaceDialog.setMessage(getString(R.string.confirm_request_creating_race));
            creatingRaceDialog.show();
        }
    }

    /**
     * The finishing and showing checks run on the calling thread, and only the dismissal is posted
     * to the UI thread.
     */
    private void dismissCreatingDialog() {
        if (!isFinishing() && !isDestroyed()) {
            if (creatingRaceDialog != null && creatingRaceDialog.isShowing()) {
                runOnUiThread(this::dismissCreating);
            }
        }
    }

    private void showPaymentOnUiThread() {
        runOnUiThread(this::showPaymentView);
    }

    /**
     * Asks for the CPF in a numeric field. The positive button goes to saveCpf and the negative
     * one only closes the dialog.
     */
    private void showCpfDialog() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        EditText inputCpf = new EditText(this);
        inputCpf.setInputType(InputType.TYPE_CLASS_NUMBER);
        inputCpf.setHint(getString(R.string.confirm_request_cpf_hint));
        alert.setMessage(getString(R.string.confirm_request_request_cpf));

        alert.setTitle(getString(R.string.confirm_request_inform_cpf));
        alert.setView(inputCpf);
        // The watcher formats input as ###.###.###-##; saveCpf removes the mask again.
        inputCpf.addTextChangedListener(MaskUtils.createMaskWatcher(inputCpf, "###.###.###-##"));
        alert.setPositiveButton(getString(R.string.confirm_request_bt_confirm),
                (dialog, whichButton) -> saveCpf(inputCpf, dialog, whichButton));

        alert.setNegativeButton(getString(R.string.confirm_request_cancel_request),
                (dialog, whichButton) -> dialog.dismiss());
        alert.show();
    }

    /**
     * Calls fareEstimateNew with origin, optional destination, coupon, passenger and method, and
     * opens the loading toggle that onFareEstimate closes. Without an origin no call is made and
     * the continue button is hidden.
     */
    public void fetchFareEstimate() {
        Log.d(TAG, "fareEstimateRace  methodPaymentID:" + paymentMethodId);
        if (originInfo.getLatLng() != null) {
            toggleLoading();
            HashMap params = new HashMap();
            params.put("lat1", originInfo.getLatLng().latitude);
            params.put("lng1", originInfo.getLatLng().longitude);
            if (destinationInfo.getLatLng() != null) {
                params.put("lat2", destinationInfo.getLatLng().latitude);
                params.put("lng2", destinationInfo.getLatLng().longitude);
            }
            if (usingPromotion) {
                application.getSettings().setCouponSelected(promotion.getObjectId());
                params.put("cupomId", promotion.getObjectId());
            }
            params.put("clienteId", application.getSettings().getPassengerId());
            params.put("methodPaymentID", paymentMethodId);
            // Time and distance are sent only when both are known; -1 marks a value not yet
            // estimated.
            if (estimatedTime != -1 && distance != -1) {
                params.put("time", estimatedTime);
                params.put("distance", distance);
            }
            ParseCloud.callFunctionInBackground("fareEstimateNew", params,
                    (FunctionCallback<HashMap>) (object, e) -> onFareEstimate(object, e));
        } else {
            continueButton.setVisibility(View.GONE);
        }
    }

    private void onBackButton(View view) {
        onBackPressed();
    }

    /**
     * Builds a new, unsaved ride from the current origin, destination, inputs, service and payment
     * choice. CreateRaceTask saves it afterwards. Origin and destination are also stored locally
     * as frequent addresses.
     */
    private void createRace() {
        Log.d(TAG, "createRace:");
        // Recorded first so CreateRaceTask can skip rebuilding within the next 20 s.
        timerStart = SystemClock.elapsedRealtime();
        currentRace = new Ride();
        if (clientObject == null) {
            clientObject = ParseObject.createWithoutData(ParseKeys.CLIENT_CLASS, application.getSettings().getPassengerId());
        }
        currentRace.put(ParseKeys.CLIENT_FIELD,
                ParseObject.createWithoutData(ParseKeys.CLIENT_CLASS, clientObject.getObjectId()));
        if (usingPromotion && promotion != null) {
            currentRace.put(ParseKeys.PROMOTION_FIELD, promotion);
        }
        if (originInfo.getNumber() != null) {
            currentRace.put(ParseKeys.ORIGIN_NUMBER, originInfo.getNumber());
        }
        if (originInfo.getNeighborhood() != null) {
            currentRace.put(ParseKeys.ORIGIN_NEIGHBORHOOD, originInfo.getNeighborhood());
        }
        if (originInfo.getState() != null) {
            currentRace.put(ParseKeys.ORIGIN_STATE, originInfo.getState());
        }
        // A missing or empty origin address is replaced with the placeholder string before it is
        // written below.
        if (originInfo.getAddress() == null || originInfo.getAddress().isEmpty()) {
            originInfo.setAddress(getString(R.string.activity_confirm_address_without_number));
        }
        // Delivery fields are written only for delivery services; empty inputs are skipped. A
        // missing destination address gets the placeholder.
        if (hasAddressFields) {
            if (whatToGetInput != null) {
                if (whatToGetInput.length() > 0) {
                    currentRace.put(ParseKeys.WHAT_TO_GET, whatToGetInput.getText().toString());
                }
            }
            if (whatToLeaveInput != null) {
                if (whatToLeaveInput.length() > 0) {
                    currentRace.put(ParseKeys.WHAT_TO_LEAVE, whatToLeaveInput.getText().toString());
                }
            }
            if (destinationInfo.getAddress() != null) {
                currentRace.put(ParseKeys.DESTINATION_ADDRESS, destinationInfo.getAddress());
            } else {
                currentRace.put(ParseKeys.DESTINATION_ADDRESS,
                        getString(R.string.activity_confirm_address_without_number));
            }
        }

        String complement = complementInput.getText().toString();
        if (!complement.isEmpty()) {
            currentRace.put(ParseKeys.COMPLEMENT, complement);
        }
        currentRace.put(ParseKeys.SERVICE_FIELD,
                ParseObject.createWithoutData(ParseKeys.SERVICE_CLASS, selectedService.getId()));
        currentRace.put(ParseKeys.ORIGIN_ADDRESS, originInfo.getAddress());
        if (originInfo.getFormattedAddress() != null) {
            currentRace.put(ParseKeys.ORIGIN_NAME, originInfo.getFormattedAddress());
        } else if (originInfo.getPlaceName() != null) {
            currentRace.put(ParseKeys.ORIGIN_NAME, originInfo.getPlaceName());
        }
        // Manual services send no price. A price of 0 is not written, and the fee string is parsed
        // as a double into the estimated distance field.
        if (!selectedService.isManual()) {
            if (selectedService.getPrice() != 0) {
                currentRace.put(ParseKeys.ESTIMATED_PRICE, String.valueOf(selectedService.getPrice()));
            }
            // The fee must be numeric text, since Double.valueOf throws on anything else.
            if (selectedService.getFee() != null) {
                currentRace.put(ParseKeys.ESTIMATED_DISTANCE, Double.valueOf(selectedService.getFee()));
            }
        }
        if (city != null && city.length() > 0) {
            currentRace.put("city", ParseObject.createWithoutData(ParseKeys.CITY_CLASS, city));
        }
        if (distance != -1) {
            currentRace.put(ParseKeys.DISTANCE, distance);
        }

        if (destinationInfo.getPlaceName() != null && !destinationInfo.getPlaceName().equals("")) {
            currentRace.put(ParseKeys.DESTINATION_NAME, destinationInfo.getPlaceName());
        }
        // When credits are in use, the ride carries {"credits":0} as its payment variation.
        if (application.getSettings().getPaymentCredits()) {
            try {
                JSONObject paymentVariation = new JSONObject();
                paymentVariation.put("credits", 0);
                currentRace.put("paymentVariation", paymentVariation);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // A toll on the route is sent inside otherwise-empty extra info as {"hasToll":true}.
        if (hasToll) {
            try {
                JSONObject otherInfos = new JSONObject();
                otherInfos.put("hasToll", hasToll);
                currentRace.put("otherInfos", otherInfos);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Without an origin point neither geo point nor frequent addresses nor destination
        // coordinates are written.
        LatLng originPoint = originInfo.getLatLng();
        if (originPoint != null) {
            currentRace.put(ParseKeys.ORIGIN_GEO_POINT, new ParseGeoPoint(originPoint.latitude, originPoint.longitude));
            RouteSorter.Route routeOrigin = new RouteSorter.Route(originInfo.getFormattedAddress(), originInfo.getPlaceName(),
                    distance, estimatedTime, originPoint.latitude, originPoint.longitude);

            application.getSettings().addFrequentAddress(routeOrigin);
            LatLng destinationPoint = destinationInfo.getLatLng();
            if (destinationPoint != null) {
                RouteSorter.Route routeDestination = new RouteSorter.Route(destinationInfo.getFormattedAddress(), destinationInfo.getPlaceName(),
                        distance, estimatedTime, destinationPoint.latitude, destinationPoint.longitude);
                // add appends one two-number list, so the field becomes [[lat,lng]];
                // loadRaceFromParse reads that first pair back.
                currentRace.add(ParseKeys.COORDINATES_FIELD, Arrays.asList(destinationPoint.latitude, destinationPoint.longitude));
                application.getSettings().addFrequentDestination(routeDestination);
            }
        }
        // The status, payment method and config pointers and a fresh race id are set on every ride
        // built here.
        currentRace.put(ParseKeys.STATUS_FIELD, RideStatus.newRequest());
        currentRace.put(ParseKeys.PAYMENT_METHOD_FIELD,
                ParseObject.createWithoutData(ParseKeys.PAYMENT_METHOD_CLASS, paymentMethodId));
        currentRace.put(ParseKeys.CONFIG_FIELD, ParseObject.createWithoutData(ParseKeys.CONFIG_CLASS, "Bzc5xKObIS"));
        currentRace.put(ParseKeys.RACE_ID, generateRaceId());
        // The four-digit pin is kept in settings and on the ride.
        if (application.getSettings().getUseOfConfirmationCode()) {
            String pinCode = randomDigits(4);
            application.getSettings().setRideConfirmationCode(pinCode);
            currentRace.put("pinCode", pinCode);
        }
    }

    /**
     * Concatenates epoch milliseconds, the passenger id and a three-character random suffix. For
     * example, time "1234", passenger "abc" and suffix "x9Q" give "1234abcx9Q".
     */
    private String generateRaceId() {
        String time = String.valueOf(Calendar.getInstance().getTimeInMillis());
        String suffix = AppUtils.randomString(3);
        return time + application.getSettings().getPassengerId()
                + suffix;
    }

    /**
     * Returns n characters, each drawn uniformly from 0 to 9. Leading zeros stay, as in "0472",
     * and n of 0 gives "".
     */
    public static String randomDigits(int n) {
        StringBuilder sb = new StringBuilder(n);
        for (int i = 0; i < n; i++) {
            sb.append(DIGITS.charAt(RANDOM.nextInt(DIGITS.length())));
        }
        return sb.toString();
    }

    /**
     * Stops the address presenter before requesting. A client with a non-empty taxistaId whose
     * merge notice was not yet shown sees that notice first, and the request goes on only from its
     * OK button.
     */
    private void requestRace() {
        if (addressPresenter != null)
            addressPresenter.stop();
        // Every check must hold for the notice to appear; a null client or an empty id requests
        // directly.
        if (clientObject != null
                && clientObject.containsKey("taxistaId")
                && !clientObject.getString("taxistaId").isEmpty()
                && !application.getSettings().isMergeAccountNotified()) {
            new AlertDialog.Builder(this, R.style.AlertDialogTheme)
                    .setTitle(R.string.activity_confirm_has_merge_account_dialog_title)
                    .setMessage(R.string.activity_confirm_has_merge_account_dialog_message)
                    .setPositiveButton(R.string.master_ok, (dialog, which) -> onMergeConfirmed(
                            dialog, which))
                    .setCancelable(false)
                    .show();
            return;
        }
        requestRaceIfAllowed();
    }

    /**
     * Marks the notice as shown so it appears once, then continues the same request.
     */
    private void onMergeConfirmed(DialogInterface dialog, int which) {
        application.getSettings().markMergeAccountNotified();
        requestRaceIfAllowed();
    }

    /**
     * Runs on the shared Timer's thread each period. It asks the server for the status and driver
     * of the current ride.
     */
    class RaceStatusTask extends TimerTask {
        @Override
        public void run() {
            Log.d(TAG, "TaskRequestAceitar:");
            ParseQuery<ParseObject> checkStatusQuery = ParseQuery.getQuery(ParseKeys.RIDE_CLASS);
            String[] selectKeys = new String[]{ParseKeys.STATUS_FIELD,
                    ParseKeys.DRIVER_FIELD};
            // Only status and driver are fetched, which is all checkRaceStatus reads.
            checkStatusQuery.selectKeys(Arrays.asList(selectKeys));
            checkStatusQuery.whereEqualTo("objectId", currentRace.getObjectId());
            checkStatusQuery.getFirstInBackground((object, e) -> checkRaceStatus(object, e));
        }

        /**
         * Errors and an empty result change nothing, so the next tick tries again.
         */
        private void checkRaceStatus(ParseObject object, ParseException e) {
            Log.d(TAG, "getFirstInBackground:");
            if (e == null && object != null) {
                String statusID = object.getParseObject(ParseKeys.STATUS_FIELD).getObjectId();
                Log.d(TAG,
                        "Driver:" + object.getParseObject(ParseKeys.DRIVER_FIELD) + " status:" + statusID +
                                " idRide:" + currentRace.getObjectId());
                // A driver with any status but the two canceled ones means the ride is taken.
                if (object.getParseObject(ParseKeys.DRIVER_FIELD) != null
                        && !statusID.equals(RideStatus.CANCELED_BY_DRIVER) && !statusID.equals(RideStatus.CANCELED_BY_CLIENT)) {
                    openTrafficActivity();
                } else if (statusID.equals(RideStatus.CANCELED_BY_DRIVER)) {
                    Log.d(TAG, "statusID:" + statusID + " next step->recreate race");
                    Analytics.logEvent("race_canceled_driver",
                            new HashMap<>());
                    application.getSettings().setSearching(false);
                    application.getSettings().setRideStatus(RideStatus.CANCELED_BY_DRIVER);
                    // After a driver cancels, the ride is dropped and a new request starts at
                    // once, still subject to the 20-second guard.
                    currentRace = null;
                    needsNewRace = true;
                    requestRaceIfAllowed();
                }
            }
        }
    }

    /**
     * Refuses a request within 20 s of the last one. For example, a last request at 100000 ms and
     * a new call at 112000 ms give 12000, which is below 20000 and shows the wait toast.
     */
    private void requestRaceIfAllowed() {
        long MIN_TIME_REQUEST_RACE = 20000;
        // With lastRaceTime at 0 the check passes whenever device uptime is over 20 s.
        if (SystemClock.elapsedRealtime() - lastRaceTime < MIN_TIME_REQUEST_RACE) {
            Toast.makeText(getBaseContext(),
                    getString(R.string.confirm_request_wait_to_create_race), Toast.LENGTH_LONG).show();
            return;
        }
        lastRaceTime = SystemClock.elapsedRealtime();
        Analytics.logEvent("race_requested",
                new HashMap<>());
        new CreateRaceTask().execute();
    }

    /**
     * Copies a ride passed in the intent into a fresh Ride and fills origin, destination and
     * inputs from it. Status, config and race id are then replaced as in createRace.
     */
    private void loadRaceFromParse(ParseObject retrievedRace) {
        currentRace = new Ride();
        if (clientObject == null) {
            clientObject = ParseObject.createWithoutData(ParseKeys.CLIENT_CLASS, application.getSettings().getPassengerId());
        }
        currentRace.put(ParseKeys.CLIENT_FIELD,
                ParseObject.createWithoutData(ParseKeys.CLIENT_CLASS, clientObject.getObjectId()));
        promotion = retrievedRace.getParseObject(ParseKeys.PROMOTION_FIELD);
        if (promotion != null) {
            usingPromotion = true;
            currentRace.put(ParseKeys.PROMOTION_FIELD, promotion);
        }
        originInfo.setNumber(retrievedRace.getString(ParseKeys.ORIGIN_NUMBER));
        if (originInfo.getNumber() != null) {
            currentRace.put(ParseKeys.ORIGIN_NUMBER, originInfo.getNumber());
        }
        originInfo.setNeighborhood(retrievedRace.getString(ParseKeys.ORIGIN_NEIGHBORHOOD));
        if (originInfo.getNeighborhood() != null) {
            currentRace.put(ParseKeys.ORIGIN_NEIGHBORHOOD, originInfo.getNeighborhood());
        }
        originInfo.setState(retrievedRace.getString(ParseKeys.ORIGIN_STATE));
        if (originInfo.getState() != null) {
            currentRace.put(ParseKeys.ORIGIN_STATE, originInfo.getState());
        }

        // When called from onCreate, hasAddressFields still holds its default false, so the else
        // branch runs.
        if (hasAddressFields) {
            String whatToGetValue = retrievedRace.getString(ParseKeys.WHAT_TO_GET);
            if (whatToGetValue != null) {
                whatToGetInput.setText(whatToGetValue);
                currentRace.put(ParseKeys.WHAT_TO_GET, whatToGetValue);
            }
            String address = retrievedRace.getString(ParseKeys.ORIGIN_ADDRESS);
            if (address != null) {
                currentRace.put(ParseKeys.ORIGIN_ADDRESS, address);
            }
            extraInfo = retrievedRace.getString(ParseKeys.WHAT_TO_LEAVE);
            if (extraInfo != null) {
                currentRace.put(ParseKeys.WHAT_TO_LEAVE, extraInfo);
            }
            destinationInfo.setAddress(retrievedRace.getString(ParseKeys.DESTINATION_ADDRESS));
            if (destinationInfo.getAddress() != null) {
                currentRace.put(ParseKeys.DESTINATION_ADDRESS, destinationInfo.getAddress());
            }
        } else {
            extraInfo = retrievedRace.getString(ParseKeys.WHAT_TO_GET);
            originInfo.setAddress(retrievedRace.getString(ParseKeys.ORIGIN_ADDRESS));
            if (extraInfo != null && !extraInfo.isEmpty()) {
                complementInput.setText(extraInfo);
                currentRace.put(ParseKeys.WHAT_TO_GET, extraInfo);
            }

            // An empty origin address gets the placeholder; a null one stays null and is not
            // written.
            if (originInfo.getAddress() != null && originInfo.getAddress().isEmpty()) {
                originInfo.setAddress(getString(R.string.activity_confirm_address_without_number));
            }
            if (originInfo.getAddress() != null) {
                currentRace.put(ParseKeys.ORIGIN_ADDRESS, originInfo.getAddress());
            }
        }
        String originName = retrievedRace.getString(ParseKeys.ORIGIN_NAME);
        if (originName != null) {
            originInfo.setFormattedAddress(originName);
            currentRace.put(ParseKeys.ORIGIN_NAME, originName);
        }
        String estimatedPrice = retrievedRace.getString(ParseKeys.ESTIMATED_PRICE);
        if (estimatedPrice != null) {
            currentRace.put(ParseKeys.ESTIMATED_PRICE, estimatedPrice);
        }
        if (retrievedRace.getNumber(ParseKeys.DISTANCE) != null) {
            distance = Double.valueOf(retrievedRace.getNumber(ParseKeys.DISTANCE).toString());
            if (distance != -1) {
                currentRace.put(ParseKeys.DISTANCE, distance);
            }
        }
        if (retrievedRace.getNumber(ParseKeys.ESTIMATED_DISTANCE) != null) {
            String estimatedDistance = retrievedRace.getNumber(ParseKeys.ESTIMATED_DISTANCE).toString();
            currentRace.put(ParseKeys.ESTIMATED_DISTANCE, Double.valueOf(estimatedDistance));
        }
        destinationInfo.setPlaceName(retrievedRace.getString(ParseKeys.DESTINATION_NAME));
        if (destinationInfo.getPlaceName() != null && !destinationInfo.getPlaceName().equals("")) {
            currentRace.put(ParseKeys.DESTINATION_NAME, destinationInfo.getPlaceName());
        }
        if (retrievedRace.getParseGeoPoint(ParseKeys.ORIGIN_GEO_POINT) != null) {
            originInfo.setLatLng(new LatLng(retrievedRace.getParseGeoPoint(
                    ParseKeys.ORIGIN_GEO_POINT).getLatitude(),
                    retrievedRace.getParseGeoPoint(ParseKeys.ORIGIN_GEO_POINT
                    ).getLongitude()));
            currentRace.put(ParseKeys.ORIGIN_GEO_POINT, retrievedRace
                    .getParseGeoPoint(ParseKeys.ORIGIN_GEO_POINT));
        }
        // Coordinates are stored as a list of pairs, and the first pair is taken as destination. A
        // JSON error leaves the destination unset.
        if (retrievedRace.getJSONArray(ParseKeys.COORDINATES_FIELD) != null) {
            JSONArray coordinates = null;
            try {
                coordinates = retrievedRace.getJSONArray(ParseKeys.COORDINATES_FIELD).
                        getJSONArray(0);
                LatLng destinationPoint = new LatLng(coordinates.getDouble(0),
                        coordinates.getDouble(1));
                destinationInfo.setLatLng(destinationPoint);
                currentRace.add(ParseKeys.COORDINATES_FIELD, Arrays.asList(destinationPoint.latitude, destinationPoint.longitude));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        ParseObject paymentMethod = retrievedRace.getParseObject(ParseKeys.PAYMENT_METHOD_FIELD);
        if (paymentMethod != null) {
            currentRace.put(ParseKeys.PAYMENT_METHOD_FIELD, paymentMethod);
        }
        currentRace.put(ParseKeys.SERVICE_FIELD, retrievedRace.getParseObject(ParseKeys.SERVICE_FIELD));
        // The copy starts over as a new request, even when the source ride held another status.
        currentRace.put(ParseKeys.STATUS_FIELD, RideStatus.newRequest());
        currentRace.put(ParseKeys.CONFIG_FIELD, ParseObject.createWithoutData(ParseKeys.CONFIG_CLASS, "Bzc5xKObIS"));
        currentRace.put(ParseKeys.RACE_ID, generateRaceId());
    }

    /**
     * Channel id "default" matches the builder in showSearchingNotification. Creating a channel
     * with an existing id again does not change it.
     */
    @TargetApi(26)
    public void ensureNotificationChannel(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            // Before Android 8.0, channels did not exist
            return;
        }

        String id = "default";
        NotificationManager mNotificationManager = (NotificationManager) context
                .getSystemService(NOTIFICATION_SERVICE);
        NotificationChannel channel = new NotificationChannel(id, "Channel name",
                NotificationManager.IMPORTANCE_DEFAULT);
        channel.setDescription("Channel description");
        mNotificationManager.createNotificationChannel(channel);
    }

    /**
     * Sets up layout, map, views and listeners, then resolves the passenger. On a fresh start it
     * handles the intent, loads payment and estimates the fare. After that it resumes any
     * unfinished search and jumps ahead when a ride is already accepted or finished.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate:");
        setContentView(R.layout.confirmar_pedido);
        application = (MobAppsApplication) getApplication();
        resourceStrings = application.getSession().createMarkerCategory();
        mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.confirmMapFragment);
        mapFragment.getMapAsync(this);
        MapsInitializer.initialize(this.getApplicationContext());
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        bindViews();
        paymentMethodLayout.setOnClickListener(methodClickListener);
        continueButton.setOnClickListener(continueClickListener);
        if (ParseUser.getCurrentUser() != null) {
            application.getSettings().setUserId(ParseUser.getCurrentUser().getObjectId());
        }
        toggleLoading();
        hideInitialLayouts();
        String clientId = application.getSettings().getPassengerId();
        // Three cases: no passenger id and no user shows user-not-found; a user without a stored
        // id queries the client by user; a stored id becomes a client pointer.
        if (clientId.equalsIgnoreCase("") && ParseUser.getCurrentUser() == null) {
            showUserNotFound();
        } else if (clientId.equalsIgnoreCase("")) {
            ParseQuery<ParseObject> query = ParseQuery.getQuery(ParseKeys.CLIENT_CLASS);
            query.whereEqualTo("user", ParseUser.getCurrentUser());
            query.getFirstInBackground((object, e) -> onClientQueried(object, e));
        } else {
            clientObject = ParseObject.createWithoutData(ParseKeys.CLIENT_CLASS, clientId);
        }
        Intent intent = getIntent();
        // The intent is handled only on a fresh start; after recreation onRestoreInstanceState
        // restores the state instead.
        if (intent != null && savedInstanceState == null) {
            handleStartIntent(intent);
            // The method, expected time and promotion are then read from settings and the fare
            // estimate starts.
            paymentMethodId = application.getSettings().getPaymentMethod();
            expectedTime = application.getSettings().getExpectedTime();
            loadPaymentMethod();
            fetchFareEstimate();
        }
        if (needsNewRace) {
            // A stored requesting status means a save may have been cut off, so the server is
            // asked for the last ride.
            if (application.getSettings().getRideStatus().equals(RideStatus.REQUESTING)) {
                finishOnDone = true;
                checkLastRace();
            } else if (application.getSettings().isSearching() && savedInstanceState == null) {
                finishOnDone = true;
                String raceId = application.getSettings().getStoredRideId();
                currentRace = (Ride) ParseObject.createWithoutData(ParseKeys.RIDE_CLASS, raceId);
                startRaceTimer();
            }
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction("racingAccepted");
        filter.addAction(ParseKeys.ACTION_MEETING_REQUEST);
        filter.addAction("doesNotAcceptPaymentMethod");
        filter.addAction("doesNotAcceptService");
        filter.addAction("hasNoDrivers");
        LocalBroadcastManager.getInstance(this).registerReceiver(statusReceiver, filter);
        ensureNotificationChannel(this);

        backButton.setOnClickListener(this::onBackButton);
        Log.d(TAG, "isMeeetingRequest:" + application.getSettings().isRideInProgress() +
                " Status:" + application.getSettings().getRideStatus());
        // A ride already accepted, started or on the way skips straight to the ride screen.
        if (application.getSettings().isRideInProgress() && (application.getSettings().getRideStatus().equalsIgnoreCase(RideStatus.ACCEPTED)
                || application.getSettings().getRideStatus().equalsIgnoreCase(RideStatus.STARTED)
                || application.getSettings().getRideStatus().equalsIgnoreCase(RideStatus.ON_THE_WAY))) {
            Log.d(TAG, "Ride In Progress go to Traffic");
            currentRace = (Ride) ParseObject.createWithoutData(ParseKeys.RIDE_CLASS, application.getSettings().getStoredRideId());
            openTrafficActivity();
        } else if (application.getSettings().isRideInProgress() && application.getSettings().getRideStatus().equalsIgnoreCase(RideStatus.FINISHED)) {
            currentRace = (Ride) ParseObject.createWithoutData(ParseKeys.RIDE_CLASS, application.getSettings().getStoredRideId());
            openRatingActivity();
        }
    }

    /**
     * While a search runs, an ongoing notification replaces the screen; onResume removes it again.
     */
    @Override
    protected void onPause() {
        super.onPause();
        dismissCreatingDialog();
        if (application.getSettings().isSearching()) {
            showSearchingNotification();
        }
    }

    /**
     * The poll is stopped only while searching. A promotion applied by the server is cleared so it
     * does not carry over.
     */
    @Override
    protected void onDestroy() {
        dismissProgress();
        if (application.getSettings().isSearching()) {
            cancelTasksRace();
        }
        if (promotionApplied) {
            application.getSettings().clearCouponState();
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(statusReceiver);
        super.onDestroy();
    }

    /**
     * Intents built by getIntent arrive here when this screen is already on top, and their action
     * takes the same path as broadcasts.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.d(TAG, "onNewIntent: action=" + intent.getAction());
        handleBroadcastAction(intent.getAction());
    }

    /**
     * Reloads coupon and method from settings on every resume, so a change made in the wallet
     * shows at once.
     */
    @Override
    protected void onResume() {
        super.onResume();
        loadPaymentMethod();
        // Removes the searching notification, which onPause posts under the same id.
        notificationManager.cancel(R.drawable.ic_notification);
        paymentMethodId = application.getSettings().getPaymentMethod();
        updatePaymentMethod(paymentMethodId);
        // The service choice is cleared on every resume, so onContinueClick asks for a service
        // again after returning from another screen; a return from the wallet with the debit
        // panel keeps it, as paying there goes on with the request.
        if (!isReturnWallet) selectedService = null;

    }

    /**
     * Rebuilds payment, route, promotion, coupon, debt and services from the bundle. It then
     * reopens the debit panel, the ride screen or the search as the settings require.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        Log.d(TAG, "onRestoreInstanceState:");
        usingPromotion = savedInstanceState.getBoolean(ParseKeys.BUNDLE_USING_PROMOTION);
        paymentMethodId = savedInstanceState.getString(ParseKeys.PAYMENT_METHOD_FIELD);
        isReturnWallet = savedInstanceState.getBoolean("PAYMENT_CARD_ACTIVITY", false); // Default false
        if (paymentMethodId != null) {
            paymentMethodText.setText(PaymentMethod.Companion.getMethodNameRes(paymentMethodId));
        }
        distance = savedInstanceState.getDouble(ParseKeys.DISTANCE);
        estimatedTime = savedInstanceState.getDouble(ParseKeys.TIME);
        expectedTime = savedInstanceState.getString("expectedTime");

        if (usingPromotion) {
            promotion = ParseObject.createWithoutData(ParseKeys.PROMOTION_CLASS,
                    savedInstanceState.getString(ParseKeys.BUNDLE_PROMOTION_ID));
            paymentMethodText
                    .setText(getString(R.string.confirm_request_promotion_in_app
                            , getString(PaymentMethod.Companion.getMethodNameRes(paymentMethodId))));
            if (savedInstanceState.containsKey("desconto")) {
                discount = savedInstanceState.getDouble("desconto");
            }
        }
        // The route is saved as an encoded polyline and decoded back into points.
        if (savedInstanceState.containsKey("polyline")) {
            String polyline = savedInstanceState.getString("polyline");
            if (polyline != null) {
                routePoints = PolyUtil.decode(polyline);
            }
        }
        paymentMethodLayout.setClickable(savedInstanceState.getBoolean("isClickMethodPay", true));
        couponText = savedInstanceState.getString(ParseKeys.BUNDLE_COUPON_TEXT, "");
        applyVoucherIfSet();
        pendingAmount = savedInstanceState.getDouble("pendencia");
        // Any failure to read the saved services list is only printed.
        try {
            if (savedInstanceState.containsKey("servicesList")) {
                ArrayList<PlaceType> services =
                        (ArrayList<PlaceType>) savedInstanceState.getSerializable("servicesList");
                setupServices(services);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A saved debt above zero reopens the debit panel.
        if (pendingAmount > 0) {
            showPaymentOnUiThread();
        }
        Log.d(TAG, "isMeetingRequest:" + application.getSettings().isRideInProgress() +
                " status:" + application.getSettings().getRideStatus());
        if (application.getSettings().isRideInProgress() &&
                application.getSettings().getRideStatus().equalsIgnoreCase(RideStatus.ACCEPTED)) {
            currentRace = (Ride) ParseObject.createWithoutData(ParseKeys.RIDE_CLASS, application.getSettings().getStoredRideId());
            openTrafficActivity();
        }
        // A running search resumes polling for the stored ride and keeps the saved finishOnDone.
        if (application.getSettings().isSearching()) {
            currentRace = (Ride) ParseObject.createWithoutData(ParseKeys.RIDE_CLASS, application.getSettings().getStoredRideId());
            finishOnDone = savedInstanceState.getBoolean(ParseKeys.BUNDLE_FINISH_ON_DONE);
            startRaceTimer();
        }
    }

    /**
     * A stored coupon id turns the promotion on and labels the row. With none, usingPromotion goes
     * false and the promotion object is left as it was.
     */
    private void loadPaymentMethod() {
        promotionCode = application.getSettings().getCouponSelected();
        if (promotionCode == null || promotionCode.isEmpty()) {
            usingPromotion = false;
            return;
        }
        usingPromotion = true;
        applyPromotion(promotionCode);
    }

    /**
     * Builds a promotion pointer from the id and labels the row with the current method plus the
     * promotional code text.
     */
    private void applyPromotion(String promotionId) {
        promotion = ParseObject.createWithoutData(ParseKeys.PROMOTION_CLASS, promotionId);
        String text = getString(R.string.confirm_request_promotional_code,
                getString(PaymentMethod.Companion.getMethodNameRes(paymentMethodId)));
        paymentMethodText.setText(text);
    }

    /**
     * Sets the label and icon for a payment method id. When the card-backed id has no selected
     * card in the local database, paymentMethodId falls back to the same default id the field
     * starts with, and the label and icon show that method.
     */
    private void updatePaymentMethod(String methodId) {
        String promotionSuffix;
        // The suffix is appended to the method name whenever a coupon code is known.
        if (promotionCode != null && !promotionCode.isEmpty()) {
            promotionSuffix = " + Código Promocional";
        } else {
            promotionSuffix = "";
        }
        if (application.getSettings().getPaymentCredits()) {
            paymentMethodText.setText(getString(R.string.traffic_race_method_payment_using_credits,
                    application.getSettings().getPaymentCreditsValue(),
                    getString(PaymentMethod.Companion.getMethodNameRes(methodId)) + promotionSuffix));
        } else {
            paymentMethodText.setText(getString(R.string.traffic_race_method_payment,
                    getString(PaymentMethod.Companion.getMethodNameRes(methodId)) + promotionSuffix));
        }
        // The selected card is read from the local database on the calling thread.
        Card card = AppRoomDatabase.getInstance(this).cardDao().getSelectedCard();
        if (methodId.equals(PaymentMethod.PAY_IN_APP)) {
            if (card == null) {
                paymentMethodId = PaymentMethod.MONEY;
                // The recursive call relabels with money; it does not recurse again because the
                // money branch never calls back.
                updatePaymentMethod(paymentMethodId);
                paymentIcon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.icon_money));
                paymentIcon.setVisibility(View.VISIBLE);
                Toast.makeText(this, getString(R.string.confirm_request_couldnt_get_card), Toast.LENGTH_LONG).show();
                return;
            }
            String fourFirstDigits = card.getFourFirstDigits();
            if (fourFirstDigits != null && !fourFirstDigits.isEmpty()) {
                CardBrand brand = CardBrand.fromDigits(fourFirstDigits);
                // The brand comes from the first four digits, and any brand other than Visa shows
                // the Mastercard icon.
                if (brand == CardBrand.VISA) {
                    paymentIcon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.icon_visa));
                } else if (brand == CardBrand.MASTERCARD) {
                    paymentIcon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.icon_master));
                } else {
                    paymentIcon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.icon_master));
                }
                paymentIcon.setVisibility(View.VISIBLE);
            } else {
                paymentIcon.setVisibility(View.GONE);
            }
        } else if (methodId.equals(PaymentMethod.PIX)) {
            paymentIcon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.icon_pix));
            paymentIcon.setVisibility(View.VISIBLE);
        } else if (methodId.equals(PaymentMethod.MONEY)) {
            paymentIcon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.icon_money));
            paymentIcon.setVisibility(View.VISIBLE);
        } else if (methodId.equals(PaymentMethod.CREDIT_CARD) || methodId.equals(PaymentMethod.DEBIT_CARD)) {
            paymentIcon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.icon_maquina));
            paymentIcon.setVisibility(View.VISIBLE);
        } else if (methodId.equals(PaymentMethod.VOUCHER)) {
            paymentIcon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_voucher));
            paymentIcon.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Posts an ongoing notification on channel "default" under the id that onResume cancels.
     * Tapping it brings this screen back.
     */
    public void showSearchingNotification() {
        Intent notificationIntent =
                new Intent(getBaseContext(), ConfirmarActivity.class);
        // CLEAR_TOP with SINGLE_TOP returns to the running instance instead of creating a second
        // one.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity
                (this, 0, notificationIntent, 0);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "default");
        builder.setContentTitle(resourceStrings.getLocalizedText(R.array.confirm_request_searching_drivers_multi));
        builder.setContentText(resourceStrings.getLocalizedText(R.array.confirm_request_searching_drivers_message_multi));
        builder.setSmallIcon(resourceStrings.getNotificationIcon());
        builder.setContentIntent(contentIntent);
        builder.setOngoing(true);
        Notification notification = builder.build();
        notificationManager.notify(R.drawable.ic_notification, notification);
    }

    /**
     * Search data is written only while searching. Payment, route, promotion, coupon and debt are
     * written every time for onRestoreInstanceState.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if (application.getSettings().isSearching()) {
            outState.putBoolean(ParseKeys.BUNDLE_HAS_RACE, true);
            if (currentRace != null) {
                outState.putString(ParseKeys.BUNDLE_RACE_ID, currentRace.getObjectId());
            }
            outState.putBoolean(ParseKeys.BUNDLE_FINISH_ON_DONE, finishOnDone);

        }
        outState.putBoolean("isClickMethodPay", paymentMethodLayout.isClickable());
        outState.putBoolean("PAYMENT_CARD_ACTIVITY" , isReturnWallet);
        outState.putDouble(ParseKeys.DISTANCE, distance);
        outState.putDouble(ParseKeys.TIME, estimatedTime);
        outState.putString(ParseKeys.PAYMENT_METHOD_FIELD, paymentMethodId);
        outState.putString("expectedTime", expectedTime);
        try {
            // Any failure to encode the route is only printed, and the bundle then lacks the
            // polyline.
            if (routePoints != null) {
                String route = PolyUtil.encode(routePoints);
                outState.putString("polyline", route);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (usingPromotion) {
            outState.putBoolean(ParseKeys.BUNDLE_USING_PROMOTION, true);
            outState.putString(ParseKeys.BUNDLE_PROMOTION_ID, promotion.getObjectId());
            if (discount != -1) {
                outState.putDouble("desconto", discount);
            }
        }
        outState.putString(ParseKeys.BUNDLE_COUPON_TEXT, couponText);
        outState.putDouble("pendencia", pendingAmount);

        super.onSaveInstanceState(outState);
    }

    /**
     * A second tap on the already selected service shows its details. Every tap selects the
     * service and refreshes the texts built from it.
     */
    @Override
    public void onItemClick(PlaceType service) {
        // Compared by reference, so only the same list object counts as the same service.
        if (selectedService == service) {
            showServiceDetails(service.getName(), service.getDescription(), service.getFinalPrice(), service.getIconUrl());
        }
        selectedService = service;
        if (service != null) {
            resourceStrings = AppUtils.toMarkerCategory(getBaseContext(), service);
            TextView fetchStatusText = findViewById(R.id.searching_driver);
            if (fetchStatusText != null) {
                String searchingText = resourceStrings
                        .getLocalizedText(R.array
                                .confirm_request_searching_drivers_hold_message_multi);
                fetchStatusText.setText(searchingText);
            }
        }
    }

    /**
     * Used when the server rejects a request. It stops polling, brings back the services, unlocks
     * the map, and makes the next request build a new ride.
     */
    public void returnToConfirmStep() {
        Log.d(TAG, "returnToConfirmStep:");
        cancelTasksRace();
        toggleContinueButton();
        application.getSettings().setSearching(false);
        setMapEnabled(true);
        needsNewRace = true;
    }

    public void resetRaceState() {
        application.getSettings().setSearching(false);
        toggleContinueButton();
    }

    /**
     * Flips on the services card visibility. Hiding fades to 0 and then sets GONE; showing sets
     * VISIBLE and fades to 1. Calls must alternate for the card to follow the search state.
     */
    private void toggleContinueButton() {
        if (servicesCard.getVisibility() == View.VISIBLE) {
            continueButton.setVisibility(View.GONE);
            servicesCard.animate().alpha(0).setDuration(animationDuration).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    servicesCard.setVisibility(View.GONE);
                }
            });
        } else {
            continueButton.setVisibility(View.VISIBLE);
            servicesCard.setVisibility(View.VISIBLE);
            servicesCard.animate().alpha(1).setDuration(animationDuration).setListener(null);
        }
    }

    /**
     * Two steps. The first tap shows the origin pin and the address step and sets up the delivery
     * fields. The second tap, with the step visible, validates and requests. Without a service
     * only a toast is shown.
     */
    private void onContinueClick(View view) {
        if (selectedService != null) {
            // The address step's visibility is what tells the second tap from the first.
            if (continueStepLayout.getVisibility() == View.VISIBLE) {
                if (this.validateBeforeRequest()) {
                    requestRace();
                }
            } else {
                showOriginPin();
                showAddressStep();
                String raceId = application.getSettings().getStoredRideId();
                if ((application.getSession().isTrackingEnabled())
                        && (raceId == null || raceId.equals("")))
                    logScreenEvent("RideRequestActivityConfirm");
                // The type is upper-cased before comparing, so "delivery" and "Delivery" both
                // count.
                if (selectedService == null
                        || !selectedService.getType().toUpperCase().equals(ParseKeys.SERVICE_TYPE_DELIVERY)) {
                    hasAddressFields = false;
                    whatToGetLayout.setVisibility(View.GONE);
                    whatToLeaveLayout.setVisibility(View.GONE);
                } else {
                    hasAddressFields = true;
                    whatToGetLayout.setVisibility(View.VISIBLE);
                    whatToLeaveLayout.setVisibility(View.VISIBLE);
                }
            }
        } else {
            Toast.makeText(getBaseContext(),
                    "Selecione um Serviço!", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * An empty stored id only writes a log line to Crashlytics and leaves currentRace unchanged.
     */
    private void restoreCurrentRace() {
        String race = application.getSettings().getStoredRideId();
        if (race != null && !race.equals("")) {
            currentRace = (Ride) ParseObject.createWithoutData(ParseKeys.RIDE_CLASS, race);
        } else {
            FirebaseCrashlytics.getInstance().log("Não encontrou o id da corrida ao tentar restaurar");
        }
    }

    private void onPaymentMethodClick(View view) {
        openMethodPayment(view);
    }

    /**
     * Shows the search state and replaces any earlier poll on the shared timer. The first status
     * check runs one period later.
     */
    private void startRaceTimer() {
        showSearchingState();
        if (statusTask != null) {
            statusTask.cancel();
            statusTask = null;
        }
        if (scheduleTimer != null) {
            scheduleTimer.cancel();
        }
        statusTask = new RaceStatusTask();
        scheduleTimer = new Timer();
        scheduleTimer.schedule(statusTask, timerPeriod, timerPeriod);
    }

    /**
     * The payment row becomes clickable again after the wallet returns. A changed method or a list
     * never loaded triggers a new estimate; a card result picks that card for the debit.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == paymentRequestCode) {

            paymentMethodLayout.setClickable(true);
            // A null result still re-estimates when no services were ever loaded.
            if ((data != null && data.getBooleanExtra("PAYMENT_CHANGE", false))
                    || services == null) {
                paymentMethodId = application.getSettings().getPaymentMethod();
                loadPaymentMethod();
                fetchFareEstimate();

            }
        } else {
            // A card result without data is ignored; a missing card_id reads as 0.
            if (requestCode == REQUEST_PAYMENT_CARD) {
                if (data != null) {
                    int selectedCardId = data.getIntExtra("card_id", 0);
                    onCardSelected(selectedCardId);
                }
            }
        }
    }

    /**
     * showPaymentView first selects the database's selected card. A card whose id matches then
     * replaces it, and with no match the first choice stays.
     */
    private void onCardSelected(int selectedCardId) {
        showPaymentOnUiThread();
        List<Card> cards = AppRoomDatabase.getInstance(this).cardDao().getAll();
        for (Card card : cards) {
            if (card.getId() == selectedCardId) {
                selectedCard = card;
                break;
            }
        }
        showSelectedCard();
    }

    /**
     * The views return to the idle state in every case. Dialog, poll and notifications are cleared
     * only while the screen is not finishing.
     */
    public void cancelTasksRace() {
        Log.d(TAG, "cancelTasksRace:");
        backButton.setVisibility(View.VISIBLE);
        cancelSearchLayout.setVisibility(View.GONE);
        continueLayout.setVisibility(View.GONE);
        newRaceAnimation.setVisibility(View.GONE);
        slidingPanel.setCoveredFadeColor(0);
        slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
        slidingPanel.setEnabled(false);
        searchChronometer.stop();
        // Inside this block, cancelAll removes every notification of the app, the searching one
        // included.
        if (!isFinishing()) {
            if (dialog != null) {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                    dialog = null;
                }
            }
            if (statusTask != null) {
                Log.d(TAG, "taskRequestAceitar is not null");
                statusTask.cancel();
                statusTask = null;
            }
            if (scheduleTimer != null) {
                Log.d(TAG, "scheduleStatusRace is not null");
                // purge drops cancelled tasks from the queue before the timer itself is cancelled
                // and released.
                scheduleTimer.purge();
                scheduleTimer.cancel();
                scheduleTimer = null;
            }
            notificationManager.cancelAll();
        }
    }

    /**
     * Passes the origin coordinates when known, so the wallet can show methods for that place.
     */
    public void openMethodPayment(View view) {
        Intent intent = new Intent(this, WalletActivity.class);
        LatLng latLng = originInfo.getLatLng();
        if (latLng != null) {
            intent.putExtra("lat", latLng.latitude);
            intent.putExtra("lng", latLng.longitude);
        }
        intent.putExtra("backToSelect", true);
        startActivityForResult(intent, paymentRequestCode);
    }

    /**
     * Marks the wallet return so onResume keeps the chosen service for the pending payment.
     */
    public void openWallet() {
        Intent intent = new Intent(this, WalletActivity.class);
        intent.putExtra("payment_pendent", true);
        isReturnWallet = true;
        startActivityForResult(intent, REQUEST_PAYMENT_CARD);
    }

    /**
     * Stops polling, marks the ride accepted in settings, pins the ride locally and opens the ride
     * screen from the pin callback. Without a ride in memory only the stop happens.
     */
    public void openTrafficActivity() {
        Log.d(TAG, "startTrafficActivity:");
        cancelTasksRace();
        // A ride screen already showing is finished, so the new one replaces it.
        if (TrafficCorrida.isVisible) {
            TrafficCorrida.instance.finish();
        }
        if (currentRace != null) {
            Log.d(TAG, "startTrafficActivity rideId:" + currentRace.getObjectId());
            application.getSettings().setSearching(false);
            application.getSettings().markRideStarted();
            application.getSettings().setRideStatus(RideStatus.ACCEPTED);
            application.getSettings().setRideFinished(false);
            currentRace.pinInBackground(this::openTrafficOnPin);
        }
    }

    /**
     * Opens the rating screen for the current ride and finishes this one; without a ride only
     * polling stops.
     */
    public void openRatingActivity() {
        Log.d(TAG, "startRatingActivity:");
        cancelTasksRace();
        if (currentRace != null) {
            MobAppsApplication application = (MobAppsApplication) getApplicationContext();
            if (application != null) {
                Intent intent = new Intent(this, RatingActivity.class);
                intent.putExtra("idCorrida", currentRace.getObjectId());
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }
        }
    }

    /**
     * Shows the last four digits and a brand icon chosen from the first four; any brand but Visa
     * gets the Mastercard icon. Tapping the card opens the wallet.
     */
    private void showSelectedCard() {
        CardViewHolder viewHolder = new CardViewHolder();

        CardBrand brand = CardBrand.fromDigits(selectedCard.getFourFirstDigits());
        viewHolder.cardNumberLabel.setText(selectedCard.getFourLastDigits());

        if (brand == CardBrand.VISA) {
            viewHolder.cardIcon.setImageDrawable(ContextCompat.getDrawable(getBaseContext(), R.drawable.icon_visa));
        } else if (brand == CardBrand.MASTERCARD) {
            viewHolder.cardIcon.setImageDrawable(ContextCompat.getDrawable(getBaseContext(), R.drawable.icon_master));
        } else {
            viewHolder.cardIcon.setImageDrawable(ContextCompat.getDrawable(getBaseContext(), R.drawable.icon_master));
        }
        viewHolder.cardContainer.setOnClickListener(v -> onChangeCardClick(v));
    }

    /**
     * Replaces the services with the debit panel. It wires the pay and cancel buttons and shows
     * the selected card, or the add-card prompt when none is stored.
     */
    private void showPaymentView() {
        findViewById(R.id.btnContinue).setVisibility(View.GONE);
        // The text is read as the amount, so for example "15.90" becomes 15.9 and is shown as
        // 15.90 with the currency symbol.
        if (pendingAmountText != null) {
            pendingAmount = Double.parseDouble(pendingAmountText);
        }
        final Button cancelButton = findViewById(R.id.cancelar_pagamento);
        final Button continuarButton = findViewById(R.id.continuar_pagamento);
        cancelButton.setOnClickListener(cardClickListener);
        continuarButton.setOnClickListener(cardClickListener);
        // The card marked selected in the local database is the one that capturePayment will
        // charge.
        selectedCard = AppRoomDatabase.getInstance(this).cardDao().getSelectedCard();
        if (selectedCard != null) {
            findViewById(R.id.noCardContainer).setVisibility(View.GONE);
            findViewById(R.id.addCardButton).setVisibility(View.VISIBLE);
            showSelectedCard();
        } else {
            findViewById(R.id.addCardButton).setVisibility(View.GONE);
            findViewById(R.id.noCardContainer).setVisibility(View.VISIBLE);
            findViewById(R.id.addCardBtn).setOnClickListener(v -> onAddCardClick(v));
        }
        DecimalFormat df = new DecimalFormat("0.00");
        String value = getString(R.string.confirm_request_pending_payment,
                formatCurrency(df.format(pendingAmount)));
        debitText.setText(value);
        findViewById(R.id.continue_layout).setVisibility(View.VISIBLE);
        findViewById(R.id.cardServices).setVisibility(View.GONE);
        findViewById(R.id.layout_debit).setVisibility(View.VISIBLE);
    }

    /**
     * Prefixes the symbol of the Brazilian real, as the default locale displays it, to an already
     * formatted number.
     */
    private String formatCurrency(String value) {
        return Currency.getInstance(new Locale("pt", "BR")).getSymbol() + value;
    }

    private void onAddCardClick(View view) {
        openWallet();
    }

    private void onChangeCardClick(View view) {
        openWallet();
    }

    /**
     * Looks up the three card views each time it is built; showSelectedCard creates a new one per
     * call.
     */
    public class CardViewHolder {
        final TextView cardNumberLabel;
        final ImageView cardIcon;
        final CardView cardContainer;

        CardViewHolder() {
            cardNumberLabel = findViewById(R.id.labelCardFinalNumber);
            cardIcon = findViewById(R.id.iconCard);
            cardContainer = findViewById(R.id.cardContainer);
        }
    }

    /**
     * Back does nothing while searching. Otherwise it leaves the list, steps back from the address
     * step, or closes the debit panel, depending on what is visible.
     */
    @Override
    public void onBackPressed() {
        if (application.getSettings().isSearching()) {
            return;
        }

        // The debit panel takes priority; with it hidden, the service list goes back to main.
        if (servicesLayout.getVisibility() == View.VISIBLE && findViewById(R.id.layout_debit).getVisibility() != View.VISIBLE) {
            goToMain();
        } else if (continueStepLayout.getVisibility() == View.VISIBLE && findViewById(R.id.layout_debit).getVisibility() != View.VISIBLE) {

            // Leaving the address step keeps the dragged origin marker as origin and removes route
            // and destination marker. It then shows the service list again.
            findViewById(R.id.originMaker).setVisibility(View.GONE);
            findViewById(R.id.cardCurrentLocationInfo).setVisibility(View.INVISIBLE);

            if (originMarker != null) {
                originInfo.setLatLng(originMarker.getPosition());
            }
            if (routeLine != null) {
                routeLine.remove();
            }
            if (destinationMarker != null) {
                destinationMarker.remove();
            }

            continueButton.setText(R.string.acativity_confirm_continue_btn_label_step1);
            resetCamera();
            continueStepLayout.setVisibility(View.GONE);
            servicesLayout.setVisibility(View.VISIBLE);
            servicesLayout.animate().alpha(1f).setDuration(animationDuration).setListener(null);
            servicesPager.setVisibility(View.VISIBLE);


        } else if (findViewById(R.id.layout_debit).getVisibility() == View.VISIBLE) {



            // continue_layout is shown and hidden again, ending gone together with the debit
            // panel, as in onPaymentButton.
            findViewById(R.id.continue_layout).setVisibility(View.VISIBLE);
            findViewById(R.id.cardServices).setVisibility(View.VISIBLE);
            findViewById(R.id.btnContinue).setVisibility(View.VISIBLE);
            findViewById(R.id.continue_layout).setVisibility(View.GONE);
            findViewById(R.id.layout_debit).setVisibility(View.GONE);

        }
    }
}
