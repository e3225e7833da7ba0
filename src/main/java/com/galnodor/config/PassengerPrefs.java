/*
 * Keeps the passenger app's local state in two places: a SnappyStore, which holds scalar settings
 * as SettingEntry records keyed by ParseKeys constants plus frequent-place RouteSorter objects,
 * and a private SharedPreferences file for the other flags, strings and JSON lists. Getters and
 * setters are paired by backend and key, and isPromoEnabled also moves a stored value from the
 * store into the preferences. Most preference writes use apply(), which returns before the disk
 * write. The session token and the review flag go through one shared editor with commit(), which
 * writes synchronously. Missing values give per-method defaults instead of failing.
 */
package com.galnodor.config;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.galnodor.client.PaymentMethod;
import com.galnodor.client.PlaceType;
import com.galnodor.util.AppUtils;
import com.galnodor.util.ParseKeys;
import com.parse.ParseObject;
import com.snappydb.SnappydbException;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;

public class PassengerPrefs {

	private static final String PREFS_NAME = "passageiroSharedPreferences";

	private static String EMAIL_KEY = "email";

	private static String PASSWORD_KEY = "password";

	private static String RIDE_NOTIFICATION_KEY = "NOTIFICATION_DRIVER_RIDE";

	SharedPreferences prefs;

	/**
	 * Created once in the constructor and reused by the commit() writers. The apply() writers make
	 * a fresh editor on each call, so a commit here only flushes changes made through this editor.
	 */
	SharedPreferences.Editor prefsEditor;

	Context context;

	/**
	 * Backs every SettingEntry value, the RouteSorter lists of frequent places and the vehicle
	 * LookupItems.
	 */
	private SnappyStore store;

    private static String cachedToken = null;

    public PassengerPrefs(Context context) {
    	store = SnappyStore.getInstance(context);
		this.context = context;
		prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		this.prefsEditor = prefs.edit();
	}

	/**
	 * Returns null when the read throws SnappydbException, and addFrequentAddress then starts a
	 * new, empty list.
	 */
	public RouteSorter getFrequentAddresses(){
		try {
			return store.getDatabase().getObject(ParseKeys.FREQUENT_ADDRESSES,RouteSorter.class);

		} catch (SnappydbException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Stored as a decimal string, so 42 becomes "42"; getCurrentRideIdValue parses it back.
	 */
	public void setCurrentRideId(long id){
		SettingEntry entry = new SettingEntry(ParseKeys.CURRENT_RIDE_ID, String.valueOf(id));
		store.saveObject(entry);
	}

	public RouteSorter getFrequentDestinations(){

		try {
			return store.getDatabase().getObject(ParseKeys.FREQUENT_DESTINATIONS,RouteSorter.class);

		} catch (SnappydbException e) {
			e.printStackTrace();
		}
		return null;

	}

	public void setDriverId(String entry){
		SettingEntry settingEntry = new SettingEntry(ParseKeys.DRIVER_ID, entry);
		store.saveObject(settingEntry);
	}

	/**
	 * An absent entry means false; otherwise the string setRideCancelled wrote with
	 * AppUtils.booleanToString is converted with AppUtils.toBoolean.
	 */
	public boolean isRideCancelled(){
		SettingEntry entry = store.getByKey(SettingEntry.class, ParseKeys.RIDE_CANCELLED);
		if(entry != null){
			return AppUtils.toBoolean(entry.value);
		}

		return false;
	}

	/**
	 * Stored under ParseKeys.COUPON_CODE, the key getRideStatus reads, so any other write to that
	 * key replaces the status.
	 */
	public void setRideStatus(String status){
		SettingEntry settingEntry = new SettingEntry(ParseKeys.COUPON_CODE, status);
		store.saveObject(settingEntry);
	}

	/**
	 * Reads ParseKeys.RIDE_ID, the key setUpdateType writes; null when never set.
	 */
	public String getUpdateType(){
		SettingEntry entry = store.getByKey(SettingEntry.class, ParseKeys.RIDE_ID);
		if(entry != null){
			return entry.value;
		}
		return null;
	}

	/**
	 * Kept in SharedPreferences, not the store, so clearSettings leaves it in place.
	 */
	public void setLastRideId(String rideId) {
	    prefs.edit().putString("lastRideId", rideId).apply();
	}

	/**
	 * An absent entry gives null, not 0. A stored string that is not a valid long makes
	 * Long.valueOf throw NumberFormatException.
	 */
	public Long getCurrentRideIdValue() {
	    SettingEntry entry = store.getByKey(SettingEntry.class, ParseKeys.CURRENT_RIDE_ID);
	    if (entry != null)
	        return Long.valueOf(entry.value);
	    return null;
	}

	/**
	 * Stored as a decimal string that getPickupTime parses back with the same rules as
	 * getCurrentRideIdValue.
	 */
	public void setPickupTime(long time){
		SettingEntry entry = new SettingEntry(ParseKeys.PICKUP_TIME, String.valueOf(time));
		store.saveObject(entry);
	}

	public String getDriverIdValue(){
		SettingEntry entry = store.getByKey(SettingEntry.class, ParseKeys.DRIVER_ID);
		if(entry!=null)
			return entry.value;
		return null;
	}

	/**
	 * Stored under ParseKeys.PAYMENT_CONFIRMED, the key isRideInProgress reads.
	 */
	public void setRideInProgress(boolean value){
		String result = AppUtils.booleanToString(value);
		SettingEntry entry = new SettingEntry(ParseKeys.PAYMENT_CONFIRMED,result);
		store.saveObject(entry);
	}

	/**
	 * Unlike the other getters, an absent status yields an empty string, not null.
	 */
	public String getRideStatus(){
		SettingEntry entry = store.getByKey(SettingEntry.class, ParseKeys.COUPON_CODE);
		if(entry!= null){
			return entry.value;
		}
		return "";
	}

	public void setOldCoupon(String coupon) {
	    prefs.edit().putString("oldCoupon", coupon).apply();
	}

	public String getLastRideId(){
		return prefs.getString("lastRideId", null);
	}

	/**
	 * Only ever writes true; in this class RIDE_STARTED goes away only through clearSettings
	 * removing the SettingEntry records.
	 */
	public void markRideStarted(){
		String result = AppUtils.booleanToString(true);
		SettingEntry entry = new SettingEntry(ParseKeys.RIDE_STARTED,result);
		store.saveObject(entry);
	}

	/**
	 * Null when absent; NumberFormatException when the stored value is not numeric.
	 */
	public Long getPickupTime(){
		SettingEntry entry = store.getByKey(SettingEntry.class, ParseKeys.PICKUP_TIME);
		if(entry!=null)
			return Long.valueOf(entry.value);
		return null;
	}

	/**
	 * enable is unboxed for putBoolean, so a null argument throws NullPointerException.
	 */
	public void setPaymentCredits(Boolean enable){
	    prefs.edit().putBoolean("paymentCredits", enable).apply();
	}


	public String getOldCoupon(){
		return prefs.getString("oldCoupon", null);
	}
	
	public void setPaymentCreditsValue(String value){
	    prefs.edit().putString("paymentCreditsValue", value).apply();
	}
	
	
	public Boolean getPaymentCredits(){
		return prefs.getBoolean("paymentCredits", false);
	}

	public void setPaymentMethod(String methodId){
	    prefs.edit().putString("paymentMethodActive", methodId).apply();
	}
	
	
	/**
	 * Returns "0.0" until setPaymentCreditsValue stores a value; the string is checked neither on
	 * write nor on read.
	 */
	public String getPaymentCreditsValue(){
		return prefs.getString("paymentCreditsValue", "0.0");
	}
	
	public void setPixAlert(boolean pixAlert)
	{
	    prefs.edit().putBoolean("pixAlert", pixAlert).apply();
	}
	
	/**
	 * With nothing chosen, falls back to cash.
	 */
	public String getPaymentMethod(){
		return prefs.getString("paymentMethodActive", PaymentMethod.MONEY);
	}

	/**
	 * Stored under ParseKeys.DRIVER_ONLINE, the key isSearching reads.
	 */
	public void setSearching(boolean value) {
		String result = AppUtils.booleanToString(value);
		SettingEntry entry = new SettingEntry(ParseKeys.DRIVER_ONLINE,result);
		store.saveObject(entry);
	}

	/**
	 * Defaults to true, so the alert counts as enabled until setPixAlert(false) is saved.
	 */
	public boolean isPixAlertEnabled() {
	    return prefs.getBoolean("pixAlert", true);
	}
	
	public void setRideConfirmationCode(String rideCode){
	    prefs.edit().putString("rideConfirmationCode", rideCode).apply();
	}

	/**
	 * Returns an empty string, not null, when no code has been saved.
	 */
	public String getRideConfirmationCode(){
		return prefs.getString("rideConfirmationCode", "");
	}

	public void setShowExplainSpeech(boolean value) {
	    prefs.edit().putBoolean("showExplainSpeech", value).apply();
	}

	/**
	 * Defaults to true until setShowExplainSpeech(false) is saved.
	 */
	public Boolean getShowExplainSpeech() {
		return prefs.getBoolean("showExplainSpeech", true);
	}
	
	public void skipSpotlight(){
	    prefs.edit().putBoolean("skipSpotlight", true).apply();
	}

	/**
	 * Once skipSpotlight has run, every step reports as shown. Otherwise each step has its own
	 * key: step "map" reads "spotlightStepmap", which is false until setSpotlightStepShown("map")
	 * runs.
	 */
	public Boolean isSpotlightStepShown(String step) {
		if(!prefs.getBoolean("skipSpotlight", false)){
		    return prefs.getBoolean("spotlightStep"+step, false);
		}
		return true;
	}

	/**
	 * Appends step to the same prefix isSpotlightStepShown reads, so both must receive identical
	 * step strings.
	 */
	public void setSpotlightStepShown(String step) {
	    prefs.edit().putBoolean("spotlightStep"+step, true).apply();
	}

	public String getUrlRealTimeAlternative() {
		return prefs.getString("urlRealTimeAlternative", null);
	}
	
	public void setUrlRealTimeAlternative(String urlRealTimeAlternative){
	    prefs.edit().putString("urlRealTimeAlternative", urlRealTimeAlternative).apply();
	}
	
	public Boolean getUseOfConfirmationCode() {
		return prefs.getBoolean("useOfConfirmationCode", false);
	}
	
	/**
	 * The Boolean is unboxed for putBoolean, so null throws NullPointerException.
	 */
	public void setUseOfConfirmationCode(Boolean useOfConfirmationCode){
	    prefs.edit().putBoolean("useOfConfirmationCode", useOfConfirmationCode).apply();
	}
	
	public boolean isUsePixInRide() {
		return prefs.getBoolean("usePixInRide", false);
	}
	
	public void setUsePixInRide(boolean usePixInRide){
	    prefs.edit().putBoolean("usePixInRide", usePixInRide).apply();
	}
	
	/**
	 * Empty string when unset; setVersion writes the same key.
	 */
	public String getVersion(){
		return prefs.getString("version", "");
	}

	
	/**
	 * Goes to the store, not the preferences, and isNotificationsEnabled reads it back.
	 */
	public void setNotificationsEnabled(boolean value){
		SettingEntry entry = new SettingEntry(ParseKeys.NOTIFICATIONS_ENABLED,AppUtils.booleanToString(value));
		store.saveObject(entry);
	}

	/**
	 * Reads ParseKeys.REQUEST_ID, the key setUpdateVersion writes.
	 */
	public String getUpdateVersion(){
		SettingEntry entry = store.getByKey(SettingEntry.class, ParseKeys.REQUEST_ID);
		if(entry != null){
			return entry.value;
		}
		return null;
	}
	
	public void setVersion(String version){
	    prefs.edit().putString("version", version).apply();
	}
	
	/**
	 * Reads the ParseKeys.TERMS_ACCEPTED preference, which setReviewAsked writes through the
	 * shared editor.
	 */
	public boolean isReviewAsked(){
		return prefs.getBoolean(ParseKeys.TERMS_ACCEPTED, false);
	}

	public void setUpdateVersion(String version){
		SettingEntry settingEntry = new SettingEntry(ParseKeys.REQUEST_ID, version);
		store.saveObject(settingEntry);
	}
	
	/**
	 * A store entry, when present, wins: it is copied into the preferences, deleted from the store
	 * and its value returned. Later calls find no entry and read the preference, which defaults to
	 * false. Example: the store holds true and the preference is unset, so the first call writes
	 * true, deletes the entry and returns true; the second call reads true from the preferences.
	 */
	public boolean isPromoEnabled(){
		SettingEntry entry = store.getByKey(SettingEntry.class, ParseKeys.PROMO_ENABLED);
		if(entry!= null){
			prefs.edit().putBoolean(ParseKeys.PROMO_ENABLED, AppUtils.toBoolean(entry.value)).apply();
			// Deleting the entry makes the store a one-time source; a leftover entry would
			// override every later setPromoEnabled on the next read.
			store.deleteByKey(SettingEntry.class, ParseKeys.PROMO_ENABLED);
			return AppUtils.toBoolean(entry.value);
		}
		
		return prefs.getBoolean(ParseKeys.PROMO_ENABLED, false);
		
	}
	
	public boolean isRideInProgress(){
		SettingEntry entry = store.getByKey(SettingEntry.class, ParseKeys.PAYMENT_CONFIRMED);
		if(entry != null){
			return AppUtils.toBoolean(entry.value);
		}

		return false;
	}
	
	
	public boolean isRideStarted(){
		SettingEntry entry = store.getByKey(SettingEntry.class, ParseKeys.RIDE_STARTED);
		if(entry != null){
			return AppUtils.toBoolean(entry.value);
		}

		return false;
	}
	
	/**
	 * Merges route into the saved address list by name, then sorts and saves the whole list. A
	 * matching name gains one point and one priority. A new name is appended with priority 1, and
	 * route itself is the object stored, so its priority field is overwritten.
	 */
	public void addFrequentAddress(final RouteSorter.Route route){
		RouteSorter sorter = getFrequentAddresses();
		if (sorter == null){
			sorter = new RouteSorter();
			sorter.setRoutes(new ArrayList<RouteSorter.Route>());
		}

		int i;
		// Saved routes with a null name are skipped, so an incoming route whose name is null never
		// matches and is always added as new.
		for(i=0; i<sorter.getRoutes().size();i++){
			if(sorter.getRoutes().get(i).name == null)
				continue;
			if (sorter.getRoutes().get(i).name.equals(route.name)){
				// Only the first point of the incoming route is added, so route.points must be
				// non-empty when a name matches; otherwise get(0) throws
				// IndexOutOfBoundsException.
				sorter.getRoutes().get(i).points.add(route.points.get(0));
				sorter.getRoutes().get(i).priority++;
				break;
			}
		}

		// i ends equal to the size only when no name matched, because a match leaves the loop
		// through break first.
		if(i == sorter.getRoutes().size()){
			route.priority = 1;
			sorter.getRoutes().add(route);
		}

		// Sorts by priority, highest first, and Collections.sort is stable, so equal priorities
		// keep their order. Example: [Home 3, Work 1] plus Work gives Work 2 with the order
		// unchanged; two more Work additions give Work 4 ahead of Home 3.
		Collections.sort(sorter.getRoutes(), (lhs, rhs) -> {
			if (lhs.priority < rhs.priority){
				return 1;
			}else if(lhs.priority > rhs.priority){
				return -1;
			}else{
				return 0;
			}

		});
		// A SnappydbException is printed and not rethrown, so the caller gets no signal that the
		// write failed.
		try {
			store.getDatabase().put(ParseKeys.FREQUENT_ADDRESSES,sorter);
		} catch (SnappydbException e) {
			e.printStackTrace();
		}
	}


	public boolean isSearching(){
		SettingEntry entry = store.getByKey(SettingEntry.class, ParseKeys.DRIVER_ONLINE);
		if(entry != null){
			return AppUtils.toBoolean(entry.value);
		}

		return false;
	}

	/**
	 * Uses the same merge as addFrequentAddress, except that a matched destination only gains
	 * priority; its points stay as they were and the incoming route's points are dropped.
	 */
	public void addFrequentDestination(final RouteSorter.Route route){
		RouteSorter sorter = getFrequentDestinations();
		if (sorter == null){
			sorter = new RouteSorter();
			sorter.setRoutes(new ArrayList<RouteSorter.Route>());
		}

		int i;
		for(i=0; i<sorter.getRoutes().size(); i++){

			if(sorter.getRoutes().get(i).name == null)
				continue;

			if (sorter.getRoutes().get(i).name.equals(route.name)){
				sorter.getRoutes().get(i).priority++;
				break;
			}
		}

		if(i == sorter.getRoutes().size()){
			route.priority = 1;
			sorter.getRoutes().add(route);
		}

		// Uses the same stable, highest-priority-first order as addFrequentAddress.
		Collections.sort(sorter.getRoutes(), (lhs, rhs) -> {
			if (lhs.priority < rhs.priority){
				return 1;
			}else if(lhs.priority > rhs.priority){
				return -1;
			}else{
				return 0;
			}

		});

		try {
			store.getDatabase().put(ParseKeys.FREQUENT_DESTINATIONS,sorter);
		} catch (SnappydbException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Defaults to false when setNotificationsEnabled has never run.
	 */
	public boolean isNotificationsEnabled(){
		SettingEntry entry = store.getByKey(SettingEntry.class, ParseKeys.NOTIFICATIONS_ENABLED);
		if(entry != null)
			return AppUtils.toBoolean(entry.value);

		return false;
	}

	/**
	 * Only turns the flag on; no method in this class sets it back to false.
	 */
	public void enableRideNotification(){
	    prefs.edit().putBoolean(RIDE_NOTIFICATION_KEY, true).apply();
	}
	
	/**
	 * Makes two separate apply() edits; couponPush and the couponsStorage list are left untouched.
	 */
	public void clearCouponState() {
	    prefs.edit().remove("couponSelected").apply();
	    prefs.edit().remove("oldCoupon").apply();
	}
	
	/**
	 * Removes the store-backed settings such as ride ids, ride flags and the passenger id.
	 * SharedPreferences are left as they are, so getPassengerId then falls back to the clientId
	 * preference.
	 */
	public void clearSettings(){
		store.deleteAll(SettingEntry.class);
	}

	/**
	 * Removes only the first element equal to coupon, and rewrites the list even when nothing
	 * matched. Example: ["A","B","A"] minus "A" gives ["B","A"].
	 */
	public void removeCoupon(String coupon){
		JSONArray coupons = getCouponsArray();
		for (int i = 0; i < coupons.length(); i++) {
			try {
				if (coupons.getString(i).equals(coupon)){
					coupons.remove(i);
					break;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		prefs.edit().putString("couponsStorage", new Gson().toJson(coupons)).apply();
	}

	/**
	 * Looks the record up first so deleteObject gets the stored entry; does nothing when no id is
	 * stored.
	 */
	public void clearStoredRideId(){
		SettingEntry settingEntry = store.getByKey(SettingEntry.class, ParseKeys.STORED_RIDE_ID);
		if(settingEntry!=null){
			store.deleteObject(settingEntry);
		}
	}
	
	public void setActualCityId(String actualCityId) {
	    prefs.edit().putString("actualCityId", actualCityId).apply();
	}
	
	public void clearCityName(){
	    prefs.edit().remove(ParseKeys.CITY_NAME).apply();
	}

	/**
	 * Adds id only when it is absent, so the list holds no duplicates and an existing id causes no
	 * write.
	 */
	public void addAdsPopupItem(String id){
		ArrayList<String> ads = getAdsPopupList();
		if (!ads.contains(id)){
			ads.add(id);
			prefs.edit().putString("adsPopup", new Gson().toJson(ads)).apply();
		}
	}
	
	/**
	 * Remove o sessionToken de forma síncrona (commit).
	 */
	public void clearSessionToken(){
		prefsEditor.remove(ParseKeys.SESSION_TOKEN).commit();
	}
	
	public void setPromoEnabled(boolean param){
	    prefs.edit().putBoolean(ParseKeys.PROMO_ENABLED, param).apply();
	}
	
	/**
	 * Reads before deleting so del runs only on an existing key. A SnappydbException from either
	 * call is printed and not rethrown.
	 */
	public void clearFrequentDestinations(){
		try {
			RouteSorter routeSorter = store.getDatabase().getObject(ParseKeys.FREQUENT_DESTINATIONS,RouteSorter.class);
			if (routeSorter != null){
				store.getDatabase().del(ParseKeys.FREQUENT_DESTINATIONS);
			}
		} catch (SnappydbException e) {
			e.printStackTrace();
		}
	}

	public void setStoredRideId(String rideId){
		SettingEntry settingEntry = new SettingEntry(ParseKeys.STORED_RIDE_ID, rideId);
		store.saveObject(settingEntry);

	}

	public String getActualCityId() {
		return prefs.getString("actualCityId", null);
	}
	
	public void setCityName(String cityName){
	    prefs.edit().putString(ParseKeys.CITY_NAME, cityName).apply();
	}

	/**
	 * Returns an empty list when nothing is saved. Otherwise a Gson TypeToken decodes the stored
	 * JSON so the elements come back as Strings.
	 */
	public ArrayList<String> getAdsPopupList(){
		Gson gson = new Gson();
		String jsonList = prefs.getString("adsPopup", null);
		if (jsonList != null){
			return gson.fromJson(jsonList, new TypeToken<ArrayList<String>>() {}.getType());
		}
		return new ArrayList<>();
	}
	
	/**
	 * Stored under ParseKeys.DRIVER_PHONE, the key getClientCityId reads.
	 */
	public void setClientCityId(String clientCityId){
		SettingEntry entry = new SettingEntry(ParseKeys.DRIVER_PHONE,clientCityId);
		store.saveObject(entry);
	}

	public String getClientCityId(){
		SettingEntry entry = store.getByKey(SettingEntry.class, ParseKeys.DRIVER_PHONE);
		if(entry != null){
			return entry.value;
		}
		return null;
	}

	public String getStoredRideId(){
		SettingEntry entry = store.getByKey(SettingEntry.class, ParseKeys.STORED_RIDE_ID);
		if(entry != null){
			return entry.value;
		}
		return null;
	}
	
	public String getCityName(){
		return prefs.getString(ParseKeys.CITY_NAME, null);
	}

	/**
	 * The clientId preference changes only for a non-empty id, but the store entry is always
	 * overwritten, even with null or "". Example: after setPassengerId("p1") then
	 * setPassengerId(""), the store holds "" and getPassengerId falls back to the clientId "p1".
	 */
	public void setPassengerId(String id){
		if (id!=null && !id.isEmpty()){
			saveClientIdLocally(id);
		}

		SettingEntry entry = new SettingEntry(ParseKeys.PASSENGER_ID, id);
		store.saveObject(entry);
	}
	
	/**
	 * Copies the driver object's "modeloMoto", "nome" and "placa" into description, label and
	 * notes of a LookupItem keyed by vehicleId; getVehicle later looks it up by the same key.
	 */
	public void saveVehicleInfo(ParseObject motorista, String vehicleId){
		LookupItem item = new LookupItem(LookupItem.class, vehicleId);
		item.setKey(vehicleId);
		item.setDescription(motorista.getString("modeloMoto"));
		item.setLabel(motorista.getString("nome"));
		item.setNotes(motorista.getString("placa"));
		store.saveObject(item);
	}
	/**
	 * Persiste o sessionToken de forma síncrona (commit).
	 */
	public void setSessionToken(String sessionToken){
		prefsEditor.putString(ParseKeys.SESSION_TOKEN, sessionToken).commit();
	}
	
	/**
	 * Obtém o sessionToken. 
	 */
	public String getSessionToken(){
		return prefs.getString(ParseKeys.SESSION_TOKEN, null);
	}

	/**
	 * A null or empty stored id counts as missing. Returns "" rather than null when neither source has an
	 * id.
	 */
	public String getPassengerId(){
		SettingEntry entry = store.getByKey(SettingEntry.class, ParseKeys.PASSENGER_ID);
		if (entry != null && entry.value != null && !entry.value.isEmpty()){
			return entry.value;
		}

		// Recorre ao clientId salvo em SharedPreferences
		String clientId = prefs.getString("clientId", null);
		if(clientId != null && !clientId.isEmpty()){
			return clientId;
		}

		return "";
	}

	public void setCouponPush(String coupon) {
		prefs.edit().putString("couponPush", coupon).apply();
	}

	public void setCouponSelected(String coupon) {
		prefs.edit().putString("couponSelected", coupon).apply();
	}

	public String getCouponPush() {
		return prefs.getString("couponPush", null);
	}


	public String getCouponSelected() {
		return prefs.getString("couponSelected", null);
	}

	/**
	 * Appends without a duplicate check, and removeCoupon drops one copy per call.
	 */
	public void addCouponToStorage(String coupon){
		JSONArray coupons = getCouponsArray();
		coupons.put(coupon);
		prefs.edit().putString("couponsStorage", new Gson().toJson(coupons)).apply();
	}

	public void setCreditCardMain(int creditCardMain){
	    prefs.edit().putInt("creditCardMain",  creditCardMain).apply();
	}
	
	/**
	 * Returns an empty array when nothing is stored. Otherwise Gson decodes the string that
	 * addCouponToStorage and removeCoupon wrote with Gson.
	 */
	public JSONArray getCouponsArray(){
		Gson gson = new Gson();
		String jsonList = prefs.getString("couponsStorage", null);
		if (jsonList != null){
			return gson.fromJson(jsonList, JSONArray.class);
		}
		return new JSONArray();
	}
	
	public void setCreditCardOld(int creditCardOld){
	    prefs.edit().putInt("creditCardOld", creditCardOld).apply();
	}
	
	/**
	 * Returns 0 when no main card has been saved.
	 */
	public int getCreditCardMain(){
		return prefs.getInt("creditCardMain", 0);
	}

	private void saveClientIdLocally(String clientId) {
		prefs.edit().putString("clientId", clientId).apply();
	}
	
	public LookupItem getVehicle(String motoristaId){
		return store.getByKey(LookupItem.class, motoristaId);
	}
	
	/**
	 * Returns 0 when no previous card has been saved.
	 */
	public int getCreditCardOld(){
		return prefs.getInt("creditCardOld", 0);
	}

	public void setCurrentRidePayment(boolean currentRideUsesMainPayment){
	    prefs.edit().putBoolean("currentRidePayment", currentRideUsesMainPayment).apply();
	}
	
	/**
	 * A null service removes the key, and getCurrentRideService then returns null.
	 */
	public void setCurrentRideService(PlaceType serviceType){
		if (serviceType != null){
			Gson gson = new Gson();
			prefs.edit().putString("currentRideService", gson.toJson(serviceType)).apply();
		}else{
			prefs.edit().remove("currentRideService").apply();
		}
	}
	
	/**
	 * Defaults to true until setCurrentRidePayment(false) is saved.
	 */
	public boolean isCurrentRidePayment(){
		return prefs.getBoolean("currentRidePayment", true);
	}

	/**
	 * An absent key gives "", which Gson.fromJson turns into null, so no service set means null
	 * and not an exception.
	 */
	public PlaceType getCurrentRideService(){
		Gson gson = new Gson();
		return gson.fromJson(prefs.getString("currentRideService", ""), PlaceType.class);
	}

	public void setExpectedTime(String timestamp){
		prefs.edit().putString("expectedTime", timestamp).apply();
	}

	public String getExpectedTime() {
		return prefs.getString("expectedTime", null);
	}

	/**
	 * Goes to the store under ParseKeys.RIDE_CANCELLED, the key isRideCancelled reads.
	 */
	public void setRideCancelled(boolean value){
		SettingEntry entry = new SettingEntry(ParseKeys.RIDE_CANCELLED,AppUtils.booleanToString(value));
		store.saveObject(entry);
	}
	
	public Boolean isRideNotificationEnabled(){
		return prefs.getBoolean(RIDE_NOTIFICATION_KEY, false);
	}
	public void setUpdateType(String updateType) {
		SettingEntry entry = new SettingEntry(ParseKeys.RIDE_ID, updateType);
		store.saveObject(entry);
	}

	/**
	 * Uses the shared editor and commit(), so unlike most setters here it writes synchronously.
	 */
	public void setReviewAsked(boolean value) {
		prefsEditor.putBoolean(ParseKeys.TERMS_ACCEPTED, value).commit();
	}

	public void setHasCpf(boolean hasCpf) {
		prefs.edit().putBoolean("hasCpf", hasCpf).apply();
	}

	public void setDefaultCardOwnerId(int defaultCardOwnerId) {
		prefs.edit().putInt("defaultCardOwnerId", defaultCardOwnerId).apply();
	}

	public boolean hasCpf() {
		return prefs.getBoolean("hasCpf", false);
	}

	public boolean isMergeAccountNotified() {
		return prefs.getBoolean("mergeAccountNotified", false);
	}

	public void markMergeAccountNotified() {
		prefs.edit().putBoolean("mergeAccountNotified", true).apply();
	}

	public void setUserId(String userId) {
		prefs.edit().putString("userId", userId).apply();
	}

	public void setRideFinished(boolean value) {
		prefs.edit().putBoolean("rideFinished", value).apply();
	}

	public void setCategoryId(String categoryId) {
		prefs.edit().putString("categoryId", categoryId).apply();
	}

	public String getCategoryId() {
		return prefs.getString("categoryId", null);
	}

	public boolean hasPanicked() {
		return prefs.getBoolean("panicSent", false);
	}

	public void markPanicSent() {
		prefs.edit().putBoolean("panicSent", true).apply();
	}

	public void setRestoring(boolean value) {
		prefs.edit().putBoolean("restoring", value).apply();
	}
}
