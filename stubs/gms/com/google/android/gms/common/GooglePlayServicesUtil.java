/*
 * Stand-in for Google Play services' GooglePlayServicesUtil: gives a plain dialog that names the
 * connection error.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

public class GooglePlayServicesUtil {
	/**
	 * Null for SUCCESS, which has nothing to report.
	 */
	public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
		if (errorCode == ConnectionResult.SUCCESS)
			return null;
		// Any nonzero code gets a message-only dialog here, and requestCode is ignored.
		return new AlertDialog.Builder(activity)
				.setMessage("Google Play services are not available (error " + errorCode + ")")
				.setPositiveButton(android.R.string.ok, null)
				.create();
	}
}
