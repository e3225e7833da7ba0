/*
 * Holds the passenger app's remote settings in one process-wide instance. Its fields are filled
 * from four sources: a Parse config object, a per-city JSON map, an integrations cloud function
 * and a locally stored Room row. getInstance must run first, because it stores the context that
 * the constructor and every loader use, and it reads the saved AppConfig row or makes a default
 * one. loadRemoteConfig then fetches the global config, or the pinned copy when offline, and
 * afterwards reads the integration keys. fetchCityConfig later layers a city's map over the same
 * fields, so each getter returns whichever source wrote last.
 */
package com.galnodor.config;

import android.content.Context;
import android.util.Log;

import com.mobapps.client.like.R;
import com.galnodor.client.CityCache;
import com.galnodor.config.payment.CarMode;
import com.galnodor.config.payment.MarkerCategory;
import com.galnodor.data.db.AppRoomDatabase;
import com.galnodor.data.db.models.AppConfig;
import com.galnodor.util.AppUtils;
import com.galnodor.util.ParseKeys;
import com.parse.ParseCloud;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppConfigManager {

    /**
     * Set only by the first getInstance call; later contexts passed in are ignored.
     */
    private static Context appContext;
    /**
     * The single stored Room row, loaded once in getInstance and rewritten by saveConfigToDb.
     */
    private static AppConfig appConfig;
    private static AppConfigManager instance;
    private static String logTag = "AppConfigCloud";
    public JSONObject privacyLink;
    public JSONObject useLink;
    /**
     * Stays null until a "rateCancel" block with "active" true has been applied.
     */
    public Double rateCancelValue;
    public Boolean blackListDriverEnable = false;
    public Boolean favoriteListDriverEnable = false;
    public Boolean polylineVisibility = false;
    public Boolean preApproveRegistration = false;
    public Boolean rateCancelActive = false;
    public Boolean showQrOfflineRide = false;
    public boolean paymentEnabled;
    public int rateCancelTime;
    /**
     * Starts true and becomes false only when a "realTime" object carries "active": false.
     */
    public boolean realTimeActive = true;
    public String passengerTermsLink;
    public String realTimeUrl;
    private String contactName;
    private String lastCityId;
    private MarkerCategory listener;
    private PassengerPrefs prefs;
    private String token;
    /**
     * Starts empty, but applyParseConfig assigns it directly from the config object on every
     * global load.
     */
    private String contactPhone = "";
    private String contactEmail;
    private boolean initialized = false;
    /**
     * Starts true, so the tutorial shows until some config sets the key to false.
     */
    private boolean showTutorial = true;
    private boolean offlineMode;
    private boolean showSupport;
    private boolean notificationsEnabled;
    private boolean trackingEnabled;
    private boolean waitingEnabled;
    private boolean promoEnabled;
    private boolean tipsEnabled;
    private boolean supportChatEnabled;
    private boolean serviceEnabled;
    private boolean deliveryOnly;
    private boolean rideHistoryEnabled;
    private boolean driverRatingEnabled;
    private boolean termsAccepted;
    private boolean surgeEnabled;
    private boolean requireVerification;
    private boolean chatEnabled;
    private boolean blackListEnabled;
    private boolean requireSignup;
    public boolean showDriveRouteForm;
    private boolean smsActive;
    private boolean contactWhatsapp = false;
    private boolean allowCancel = false;
    private Boolean requireLogin = false;
    /**
     * Starts true until a config with "showSpotlight" says otherwise.
     */
    private boolean showSpotlight = true;
    private String facebookKey = null;
    private String flurryKey = null;

    /**
     * Reads appContext, so it depends on getInstance having stored the context before
     * constructing.
     */
    private AppConfigManager() {
        prefs = new PassengerPrefs(appContext);
    }

    // Online: fetch and pin the config object; offline: read the pinned copy.
    private void fetchConfigFromCloud() {
        Log.d(logTag, "queryConfigCloud");

        // Any failure here, such as a network or query error, is printed and leaves every field at
        // its previous value.
        try {
            ParseQuery query = new ParseQuery<>(ParseKeys.CONFIG_CLASS);

            if (AppUtils.isNetworkConnected(appContext)) {
                // getFirst is a blocking call, so this method runs on the caller's thread until
                // the server answers.
                ParseObject config = query.getFirst();
                if (config != null) {
                    // Pinning runs in the background so a later offline start can read this copy
                    // through fromPin; a pin error is only printed and does not stop the values
                    // being applied.
                    config.pinInBackground(ParseKeys.CONFIG_PIN, e -> {
                        if (e != null) e.printStackTrace();
                    });
                    applyParseConfig(config);
                }
            } else {
                // Restricts the same query to the local datastore under the pin written by an
                // earlier online load.
                query.fromPin(ParseKeys.CONFIG_PIN);
                ParseObject config = query.getFirst();
                if (config != null) applyParseConfig(config);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each key is applied only when present, so a map lacking a key keeps the value set by the
     * global config or an earlier city. A JSONException, for example a string where a boolean is
     * expected, stops the remaining keys, but the assignments already made stay.
     */
    private void applyConfigJson(JSONObject cfg) {
        if (cfg == null) return;
        Log.d(logTag, "updateCityParams: config: " + cfg);
        try {
            if (cfg.has(ParseKeys.PROMO_ENABLED)) promoEnabled = cfg.getBoolean(ParseKeys.PROMO_ENABLED);
            if (cfg.has(ParseKeys.SHOW_SUPPORT)) showSupport = cfg.getBoolean(ParseKeys.SHOW_SUPPORT);
            if (cfg.has(ParseKeys.SHOW_TUTORIAL)) showTutorial = cfg.getBoolean(ParseKeys.SHOW_TUTORIAL);
            if (cfg.has(ParseKeys.NOTIFICATIONS_ENABLED)) notificationsEnabled = cfg.getBoolean(ParseKeys.NOTIFICATIONS_ENABLED);
            if (cfg.has(ParseKeys.TRACKING_ENABLED)) trackingEnabled = cfg.getBoolean(ParseKeys.TRACKING_ENABLED);
            if (cfg.has(ParseKeys.SUPPORT_CHAT_ENABLED)) supportChatEnabled = cfg.getBoolean(ParseKeys.SUPPORT_CHAT_ENABLED);
            if (cfg.has(ParseKeys.TIPS_ENABLED)) tipsEnabled = cfg.getBoolean(ParseKeys.TIPS_ENABLED);
            if (cfg.has(ParseKeys.REQUIRE_VERIFICATION)) requireVerification = cfg.getBoolean(ParseKeys.REQUIRE_VERIFICATION);
            if (cfg.has(ParseKeys.WAITING_ENABLED)) waitingEnabled = cfg.getBoolean(ParseKeys.WAITING_ENABLED);
            if (cfg.has(ParseKeys.CHAT_ENABLED)) chatEnabled = cfg.getBoolean(ParseKeys.CHAT_ENABLED);
            if (cfg.has(ParseKeys.BLACK_LIST_ENABLED)) blackListEnabled = cfg.getBoolean(ParseKeys.BLACK_LIST_ENABLED);
            if (cfg.has(ParseKeys.REQUIRE_LOGIN)) requireLogin = cfg.getBoolean(ParseKeys.REQUIRE_LOGIN);
            if (cfg.has(ParseKeys.ALLOW_CANCEL)) allowCancel = cfg.getBoolean(ParseKeys.ALLOW_CANCEL);
            if (cfg.has("blackListDriverEnable")) blackListDriverEnable = cfg.getBoolean("blackListDriverEnable");
            if (cfg.has("favoriteListDriverEnable")) favoriteListDriverEnable = cfg.getBoolean("favoriteListDriverEnable");
            if (cfg.has("showSpotlight")) showSpotlight = cfg.getBoolean("showSpotlight");
            // Unlike most keys here, this one is read by its literal name and stored as a plain
            // string.
            if (cfg.has("link_termos_passageiro")) passengerTermsLink = cfg.getString("link_termos_passageiro");
            // May override the offline mode that applyParseConfig set from the top-level object
            // just before.
            if (cfg.has(ParseKeys.OFFLINE_MODE)) setOfflineMode(cfg.getBoolean(ParseKeys.OFFLINE_MODE));
            // An empty name is skipped, so the previous contact name is kept rather than blanked.
            if (cfg.has(ParseKeys.CONTACT_NAME) && !cfg.getString(ParseKeys.CONTACT_NAME).equalsIgnoreCase("")) {
                contactName = cfg.getString(ParseKeys.CONTACT_NAME);
            }
            if (cfg.has("preApproveRegistration")) preApproveRegistration = cfg.getBoolean("preApproveRegistration");
            if (cfg.has("referrerEnabled")) referrerEnabled = cfg.getBoolean("referrerEnabled");
            if (cfg.has("photoRequired")) photoRequired = cfg.getBoolean("photoRequired");
            if (cfg.has("showQRCODEOfflineRide")) showQrOfflineRide = cfg.getBoolean("showQRCODEOfflineRide");
            if (cfg.has(ParseKeys.REQUIRE_SIGNUP)) requireSignup = cfg.getBoolean(ParseKeys.REQUIRE_SIGNUP);
            if (cfg.has("requireCpf")) requireCpf = cfg.getBoolean("requireCpf");
            if (cfg.has("callDisabled")) callDisabled = cfg.getBoolean("callDisabled");
            if (cfg.has("timeEstimateDisabled")) timeEstimateDisabled = cfg.getBoolean("timeEstimateDisabled");

            // The email is reset to the resource default on every call, so a map without
            // "contactInfo" reverts the email while phone and WhatsApp flag keep their older
            // values.
            contactEmail = appContext.getString(R.string.email_contact);
            if (cfg.has("contactInfo")) {
                JSONObject contactInfo = cfg.getJSONObject("contactInfo");
                if (contactInfo.has("email")) contactEmail = contactInfo.getString("email");
                if (contactInfo.has("phoneNumber")) contactPhone = contactInfo.getString("phoneNumber");
                if (contactInfo.has("isWhatsapp")) contactWhatsapp = contactInfo.getBoolean("isWhatsapp");
            }
            if (cfg.has("termLink")) {
                JSONObject termLink = cfg.getJSONObject("termLink");
                if (termLink.has("privacy")) privacyLink = termLink.getJSONObject("privacy");
                if (termLink.has("use")) useLink = termLink.getJSONObject("use");
            }
            // This block only ever switches the fee on; an inactive or absent block leaves
            // rateCancelActive, value and time as they were.
            if (cfg.has("rateCancel")) {
                JSONObject rateCancel = cfg.getJSONObject("rateCancel");
                if (rateCancel.has("active") && rateCancel.getBoolean("active")) {
                    rateCancelActive = true;
                    rateCancelValue = rateCancel.getDouble("value");
                    rateCancelTime = rateCancel.getInt("time");
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // Replaces the stored config row with the current one.
    private void saveConfigToDb() {
        AppRoomDatabase.getInstance(appContext).appConfigDao().deleteAll();
        AppRoomDatabase.getInstance(appContext).appConfigDao().insert(appConfig);
    }

    /**
     * Top-level keys are read without a presence check, unlike the city map, so each global load
     * overwrites these fields outright.
     */
    private void applyParseConfig(ParseObject paseObject) {
        Log.d(logTag, "updateParams");

        this.contactPhone = paseObject.getString(ParseKeys.CONTACT_PHONE);
        this.setOfflineMode(paseObject.getBoolean(ParseKeys.OFFLINE_MODE));
        this.driverRatingEnabled = paseObject.getBoolean(ParseKeys.DRIVER_RATING_ENABLED);
        this.rideHistoryEnabled = paseObject.getBoolean(ParseKeys.RIDE_HISTORY_ENABLED);
        this.serviceEnabled = paseObject.getBoolean(ParseKeys.SERVICE_ENABLED);
        this.termsAccepted = paseObject.getBoolean(ParseKeys.TERMS_ACCEPTED);
        this.polylineVisibility = paseObject.getBoolean("polylineVisibility");
        this.surgeEnabled = paseObject.getBoolean(ParseKeys.SURGE_ENABLED);
        // The alternative real-time URL is saved to prefs only while real time is active and a URL
        // is given; otherwise prefs are cleared to null, while realTimeUrl keeps any older value.
        if (paseObject.containsKey("realTime")) {

            try {
                JSONObject realTime = paseObject.getJSONObject("realTime");
                if (realTime.has("active")) this.realTimeActive = realTime.getBoolean("active");
                if (this.realTimeActive && realTime.has("url")) {
                    this.realTimeUrl = realTime.getString("url");
                    prefs.setUrlRealTimeAlternative(this.realTimeUrl);
                } else {
                    prefs.setUrlRealTimeAlternative(null);
                }

            } catch (Exception e) {

                e.printStackTrace();
            }
        }
        if (paseObject.containsKey("updateApp")) {

            try {
                JSONObject updateApp = paseObject.getJSONObject("updateApp");
                if (updateApp != null && updateApp.has("client")) {
                    if (updateApp.getJSONObject("client").has("version")
                            && updateApp.getJSONObject("client").has("type")) {
                        // The client version goes through setUpdateVersion and the update type through
                        // setUpdateType: "yes" when the type is "force", "reminder" for any other
                        // type. A non-numeric version throws here and leaves both unchanged.
                        prefs.setUpdateVersion(String.valueOf(updateApp.getJSONObject("client").getInt("version")));
                        if ("force".equals(updateApp.getJSONObject("client").getString("type"))) {
                            prefs.setUpdateType("yes");
                        } else {
                            prefs.setUpdateType("reminder");
                        }
                    }
                }
            } catch (Exception e) {

                e.printStackTrace();
            }

        }


        // deliveryOnly turns true when any entry equals "DELIVERY" ignoring case, e.g. ["RIDE",
        // "delivery"]; it is never set back to false here.
        if (paseObject.getJSONArray(ParseKeys.SERVICE_TYPES) != null) {
            try {
                JSONArray tags = paseObject.getJSONArray(ParseKeys.SERVICE_TYPES);
                for (int i = 0; i < tags.length(); i++) {
                    if (tags.get(i).toString().equalsIgnoreCase("DELIVERY")) this.deliveryOnly = true;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Kept unchanged when the key is absent, since getBoolean is not called in that case.
        if (paseObject.containsKey("showDriveRouteForm")) {
            this.showDriveRouteForm = paseObject.getBoolean("showDriveRouteForm");
        }

        // Applied last so the city-params keys override same-named fields set above, such as
        // offline mode.
        applyConfigJson(paseObject.getJSONObject(ParseKeys.CITY_PARAMS));

    }


    /**
     * Synchronized so concurrent first calls create one instance; the Room read happens only on
     * that first call. When no row exists, a default is made with the pay-in-app notice on, but it
     * is not written until saveClientCpf.
     */
    public static synchronized AppConfigManager getInstance(Context context) {

        if (instance == null) {
            appContext = context;
            instance = new AppConfigManager();
            appConfig = AppRoomDatabase.getInstance(appContext).appConfigDao().getAppConfig();
            if (appConfig == null) {
                appConfig = new AppConfig();
                appConfig.setShowPayInAppNotice(true);
            }
        }
        return instance;
    }

    public boolean isServiceEnabled() {
        return serviceEnabled;
    }

    public boolean isShowSpotlight() {
        return showSpotlight;
    }

    public boolean isSmsActive() {
        return smsActive;
    }

    public void markInitialized() {
        this.initialized = true;
    }

    /**
     * Skips the lookup when offline, when the id is null or empty, or when it equals the last city
     * handled. For the sequence A, A, B, A, only the second A is skipped. lastCityId is set before
     * the lookup, so a null response for a city is not retried until a different city comes in
     * between.
     */
    public void fetchCityConfig(String cityId) {
        Log.d(logTag, "queryCityConfigCloud: cityId: " + cityId);


        if (AppUtils.isNetworkConnected(appContext) && cityId != null && !cityId.isEmpty() &&
                (lastCityId == null || !lastCityId.equals(cityId))) {
            lastCityId = cityId;
            JSONObject response = CityCache.Companion.getConfigs(cityId);
            Log.d(logTag, "queryCityConfigCloud: response: " + response);
            if (response != null) {
                applyConfigJson(response);
                Log.d(logTag, "queryCityConfigCloud: updated!");
            }
        }
    }

    /**
     * Runs the global config first, then integrations; both block the calling thread.
     */
    public void loadRemoteConfig() {
        fetchConfigFromCloud();
        loadIntegrations();
    }

    /**
     * Sends the package name and signing-certificate SHA-1 to the cloud function. Each setting is
     * overwritten only when its key is present, and any failure, including a cast of an unexpected
     * value type, is caught and printed.
     */
    public void loadIntegrations() {
        try {
            HashMap<String, String> params = new HashMap<>();
            params.put("pacote", "com.mobapps.client.like");
            params.put("hashkey", AppUtils.getSignatureSha1(appContext));

            HashMap<String, Object> response = ParseCloud.callFunction("getIntegrationsConfig", params);
            if (response != null) {
                if (response.containsKey("smsAPI")) {
                    HashMap<String, Object> collection = (HashMap) response.get("smsAPI");
                    if (collection.containsKey("active"))
                        smsActive = (boolean) collection.get("active");
                }
                if (response.containsKey("payment")) {
                    HashMap<String, Object> collection = (HashMap) response.get("payment");
                    if (collection.containsKey("status"))
                        paymentEnabled = collection.get("status").toString().equals("1");
                }
                if (response.containsKey("integrations")) {
                    HashMap<String, Object> collection = (HashMap) response.get("integrations");
                    if (collection != null) {
                        if (collection.containsKey("flurry")) {
                            Log.d(logTag, "flurry:");
                            HashMap<String, String> flurry = (HashMap) collection.get("flurry");
                            // A key is kept only when non-null, so a null entry leaves an earlier
                            // key in place.
                            if (flurry.containsKey("keyClientAndroid") && flurry.get("keyClientAndroid") != null)
                                flurryKey = flurry.get("keyClientAndroid").toString();
                        }
                        if (collection.containsKey("facebook")) {
                            Log.d(logTag, "facebook:");
                            HashMap<String, String> facebook = (HashMap) collection.get("facebook");
                            if (facebook.containsKey("facebookApiKey") && facebook.get("facebookApiKey") != null)
                                facebookKey = facebook.get("facebookApiKey").toString();
                        }
                    }
                }

            }


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setListener(MarkerCategory listener) {
        this.listener = listener;
    }

    /**
     * Updates the in-memory row and then rewrites the whole table with it.
     */
    public void saveClientCpf(String cpf) {
        appConfig.setClientCPF(cpf);
        saveConfigToDb();
    }

    public void setOfflineMode(boolean offlineMode) {
        this.offlineMode = offlineMode;
    }

    public boolean isTipsEnabled() {
        return tipsEnabled;
    }

    public boolean isSupportChatEnabled() {
        return supportChatEnabled;
    }

    /**
     * Returns a new passenger-ride category on every call; the listener field is not used here.
     */
    public MarkerCategory createMarkerCategory() {
        return new CarMode(appContext);
    }

    /**
     * Comes from the row loaded in getInstance or set by saveClientCpf.
     */
    public String getClientCpf() {
        return appConfig.getClientCPF();
    }


    public String getFacebookKey() {
        return facebookKey;
    }

    public String getFlurryKey() {
        return flurryKey;
    }

    public boolean isContactWhatsapp() {
        return contactWhatsapp;
    }

    public String getContactName() {
        return contactName;
    }

    public String getContactPhone() {
        return contactPhone;
    }

    public String getContactEmail() {
        return contactEmail;
    }

    public boolean isChatEnabled() {
        return this.chatEnabled;
    }

    public boolean isTermsAccepted() {
        return termsAccepted;
    }

    public boolean isPromoEnabled() {
        return promoEnabled;
    }

    public boolean isOfflineMode() {
        return this.offlineMode;
    }

    /**
     * Autoboxes the primitive field, so it never returns null.
     */
    public Boolean getBlackListEnabled() {
        return this.blackListEnabled;
    }

    public boolean isRideHistoryEnabled() {
        return rideHistoryEnabled;
    }

    public boolean isDriverRatingEnabled() {
        return driverRatingEnabled;
    }

    public boolean isShowTutorial() {
        return showTutorial;
    }

    public boolean isNotificationsEnabled() {
        return notificationsEnabled;
    }

    public boolean isTrackingEnabled() {
        return this.trackingEnabled;
    }

    public boolean isWaitingEnabled() {
        return this.waitingEnabled;
    }

    public Boolean getAllowCancel() {
        return allowCancel;
    }

    public boolean isRequireSignup() {
        return requireSignup;
    }

    public boolean isRequireVerification() {
        return requireVerification;
    }

    /**
     * Unboxes requireLogin, which starts false and is only assigned from getBoolean, so it is
     * never null here.
     */
    public boolean getRequireLogin() {
        return requireLogin;
    }

    /**
     * These three fields are set only by applyConfigJson and stay false until a city or global map
     * carries their keys.
     */
    private boolean requireCpf;
    private boolean callDisabled;
    private boolean timeEstimateDisabled;

    /** The passenger must give a CPF before requesting a ride. */
    public boolean isCpfRequired() {
        return requireCpf;
    }

    public boolean isCallDisabled() {
        return callDisabled;
    }

    public boolean isTimeEstimateDisabled() {
        return timeEstimateDisabled;
    }

    /** Sign-up asks for the referral code and a photo when the config says so. */
    private boolean referrerEnabled;
    private boolean photoRequired;

    public boolean isReferrerEnabled() {
        return referrerEnabled;
    }

    public boolean isPhotoRequired() {
        return photoRequired;
    }
}
