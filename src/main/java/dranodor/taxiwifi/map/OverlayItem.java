package dranodor.taxiwifi.map;

import android.graphics.drawable.Drawable;

import com.google.android.gms.maps.model.LatLng;

public class OverlayItem {
	
	public LatLng latLon;
	public Drawable marker;

	public OverlayItem (LatLng ll, Drawable marker) {
		this.latLon = ll;
		this.marker = marker;
	}
	
	/**
	 * True only when both latitude and longitude are exactly 0.
	 */
	public boolean hasZeroCoords () {
		return (this.latLon.latitude==0) && (this.latLon.longitude==0);
	}
}
