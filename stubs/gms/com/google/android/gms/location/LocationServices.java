/*
 * Stand-in for Google Play services' LocationServices.
 */
package com.google.android.gms.location;

public class LocationServices {
	public static final Object API = new Object();
	public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();
}
