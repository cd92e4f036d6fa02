package dranodor.taxiwifi.map;

import android.graphics.Bitmap;
import android.util.Log;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public class CarTrackingOverlay {

	private GoogleMap gmap;

	private Marker carMarker = null;
	private Bitmap bm;
	
	private String TAG = CarTrackingOverlay.class.getSimpleName();
	private int drawId;

	public CarTrackingOverlay (GoogleMap gmap, int drawId)
	{
		Log.d(TAG, "Creating CarTrackingOverlay...");
		this.gmap = gmap;
		this.drawId = drawId;
	}

	public CarTrackingOverlay (GoogleMap gmap, Bitmap bm)
	{
		Log.d(TAG, "Creating CarTrackingOverlay...");
		this.gmap = gmap;
		this.bm = bm;
	}

	/**
	 * Coordinates are in millionths of a degree: 55755800 becomes 55.7558 after dividing by 1E6.
	 */
	public void updateLocation(int lat, int lon)
	{
		Log.d(TAG, String.format("Update location with %d, %d...", lat, lon));
		if (carMarker==null) {
			carMarker = gmap.addMarker(new MarkerOptions()
					.position(new LatLng(lat / 1E6, lon / 1E6))
					.icon(bm != null ? BitmapDescriptorFactory.fromBitmap(bm)
							: BitmapDescriptorFactory.fromResource(drawId)));
		}
		else {
			// The icon is set only when the marker is made, so later calls just move it.
			carMarker.setPosition(new LatLng( lat / 1E6, lon / 1E6));
		}
	}
	
	public void enable() {
	}
	
	/**
	 * Removes the marker, if one was shown; the next updateLocation shows a new one.
	 */
	public void disable() {
        if (carMarker != null) {
            carMarker.remove();
            carMarker = null;
        }
	}
}
