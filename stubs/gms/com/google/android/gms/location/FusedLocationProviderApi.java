/*
 * Stand-in for Google Play services' fused location provider: hands on to Android's
 * LocationManager GPS provider, so a fix the device (or Robolectric's shadow) reports reaches the
 * listener.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

public class FusedLocationProviderApi {
	private static LocationManager manager(GoogleApiClient client) {
		return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
	}

	public Location getLastLocation(GoogleApiClient client) {
		return manager(client).getLastKnownLocation(LocationManager.GPS_PROVIDER);
	}

	/**
	 * Updates run until the client disconnects.
	 */
	public void requestLocationUpdates(GoogleApiClient client, LocationRequest request,
			final LocationListener listener) {
		final LocationManager manager = manager(client);
		final android.location.LocationListener gps = new android.location.LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				listener.onLocationChanged(location);
			}

			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {
			}

			@Override
			public void onProviderEnabled(String provider) {
			}

			@Override
			public void onProviderDisabled(String provider) {
			}
		};
		// Only the interval is passed on; the fastest interval and priority are ignored, and only
		// GPS is asked.
		manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.getInterval(), 0, gps,
				Looper.getMainLooper());
		client.setOnDisconnect(new Runnable() {
			@Override
			public void run() {
				manager.removeUpdates(gps);
			}
		});
	}
}
