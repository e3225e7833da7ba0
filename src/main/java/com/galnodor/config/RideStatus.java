package com.galnodor.config;

import com.parse.ParseObject;

/**
 * Builds pointer-only StatusCorrida objects by fixed objectId. createWithoutData sets class and id
 * without fetching any fields.
 */
public class RideStatus {

	public static String TRYING_SAVE_LABEL = "TRYING_SAVE";
	public static String SAVE_FAILURE_LABEL = "SAVE_FAILURE";

	public static ParseObject getStartedStatus() {
		return ParseObject.createWithoutData("StatusCorrida", startedKey);
	}

	public static ParseObject getOnTheWayStatus() {
		return ParseObject.createWithoutData("StatusCorrida", onTheWayKey);
	}

	public static ParseObject getDriverOnSiteStatus() {
		return ParseObject.createWithoutData("StatusCorrida", driverOnSiteKey);
	}

	public static ParseObject getAcceptedStatus() {
		return ParseObject.createWithoutData("StatusCorrida", acceptedKey);
	}

	public static ParseObject getFinishedStatus() {
		return ParseObject.createWithoutData("StatusCorrida", finishedKey);
	}

	public static ParseObject getSearchingStatus() {
		return ParseObject.createWithoutData("StatusCorrida", searchingKey);
	}

	public static ParseObject getCanceledByDriverStatus() {
		return ParseObject.createWithoutData("StatusCorrida", canceledByDriverKey);
	}

	public static ParseObject getExpiredStatus() {
		return ParseObject.createWithoutData("StatusCorrida", expiredKey);
	}

	/**
	 * Fields are public and non-final, so reassigning one changes what later getter calls return.
	 * canceledByClientKey has no getter.
	 */
	public static String
		searchingKey = "M2YecU8abR",
		acceptedKey = "49HuGlt2rr",
		onTheWayKey = "EpPJexDAQe",
		driverOnSiteKey = "CCS09FHyJe",
		startedKey = "sp1JBbkfjX",
		finishedKey = "lEHKk0ancS",
		canceledByClientKey = "aapmkArN20",
		canceledByDriverKey = "izYkuxbKPb",
		expiredKey = "vuPNvd4AHz";

	/*
	 * The same StatusCorrida ids as constants (stubs/parse/seed.js stores the same). DRIVER_ON_SITE
	 * is the driver's arrival, STARTED the passenger on board, EXPIRED a request no driver took.
	 */
	public static final String SEARCHING = "M2YecU8abR";
	public static final String ACCEPTED = "49HuGlt2rr";
	public static final String ON_THE_WAY = "EpPJexDAQe";
	public static final String DRIVER_ON_SITE = "CCS09FHyJe";
	public static final String STARTED = "sp1JBbkfjX";
	public static final String FINISHED = "lEHKk0ancS";
	public static final String CANCELED_BY_CLIENT = "aapmkArN20";
	public static final String CANCELED_BY_DRIVER = "izYkuxbKPb";
	public static final String EXPIRED = "vuPNvd4AHz";
	public static final String PASSENGER_EMBARKED = STARTED;
	/** The passenger's own cancellation: the one that may carry a cancellation fee. */
	public static final String CANCELED = CANCELED_BY_CLIENT;
	public static final String onTheWay = ON_THE_WAY;
	public static final String driverArrived = DRIVER_ON_SITE;
	public static final String boarded = STARTED;
	public static final String finished = FINISHED;
	/** A ride in progress ended by the driver. */
	public static final String canceled = CANCELED_BY_DRIVER;

	/** Local states of a request that has no server status yet. */
	public static final String NONE = "NONE";
	public static final String REQUESTING = "REQUESTING";

	public static ParseObject newRequest() {
		return getSearchingStatus();
	}

	public static ParseObject canceledByClient() {
		return ParseObject.createWithoutData("StatusCorrida", canceledByClientKey);
	}

	public static ParseObject getPassengerCanceled() {
		return canceledByClient();
	}

	public static ParseObject expired() {
		return getExpiredStatus();
	}

}
