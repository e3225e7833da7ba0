package com.galnodor.config;

import com.parse.ParseObject;

/**
 * Builds pointer-only StatusCorrida objects by fixed objectId. createWithoutData sets class and id
 * without fetching any fields.
 */
public class RideStatus {

	public static String TRYING_SAVE_LABEL = "TRYING_SAVE";
	public static String SAVE_FAILURE_LABEL = "SAVE_FAILURE";

	public static ParseObject getStatusG() {
		return ParseObject.createWithoutData("StatusCorrida", statusKeyG);
	}

	public static ParseObject getStatusE() {
		return ParseObject.createWithoutData("StatusCorrida", statusKeyE);
	}

	public static ParseObject getStatusF() {
		return ParseObject.createWithoutData("StatusCorrida", statusKeyF);
	}

	public static ParseObject getStatusD() {
		return ParseObject.createWithoutData("StatusCorrida", statusKeyD);
	}

	public static ParseObject getStatusH() {
		return ParseObject.createWithoutData("StatusCorrida", statusKeyH);
	}

	public static ParseObject getStatusC() {
		return ParseObject.createWithoutData("StatusCorrida", statusKeyC);
	}

	public static ParseObject getStatusJ() {
		return ParseObject.createWithoutData("StatusCorrida", statusKeyJ);
	}

	public static ParseObject getStatusK() {
		return ParseObject.createWithoutData("StatusCorrida", statusKeyK);
	}

	/**
	 * Fields are public and non-final, so reassigning one changes what later getter calls return.
	 * statusKeyI has no getter.
	 */
	public static String
		statusKeyC = "M2YecU8abR",
		statusKeyD = "49HuGlt2rr",
		statusKeyE = "EpPJexDAQe",
		statusKeyF = "CCS09FHyJe",
		statusKeyG = "sp1JBbkfjX",
		statusKeyH = "lEHKk0ancS",
		statusKeyI = "aapmkArN20",
		statusKeyJ = "izYkuxbKPb",
		statusKeyK = "vuPNvd4AHz";

	/*
	 * What each StatusCorrida id means (stubs/parse/seed.js stores the same):
	 * C searching for a driver, D accepted, E driver on the way, F driver on site (arrived),
	 * G passenger on board (ride started), H finished, I canceled by the passenger,
	 * J canceled by the driver, K expired without a driver.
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
		return getStatusC();
	}

	public static ParseObject canceledByClient() {
		return ParseObject.createWithoutData("StatusCorrida", statusKeyI);
	}

	public static ParseObject getPassengerCanceled() {
		return canceledByClient();
	}

	public static ParseObject expired() {
		return getStatusK();
	}

}
