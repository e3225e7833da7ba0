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

}
