/*
 * Stand-in for Google Maps' Marker: a marker the map keeps until it is removed.
 */
package com.google.android.gms.maps.model;

import java.util.List;

/**
 * Unlike Google Maps' Marker, this has no setTitle, setIcon or setVisible.
 */
public final class Marker {
	private final List<Marker> owner;
	private final String title;
	private final BitmapDescriptor icon;
	private LatLng position;

	public Marker(List<Marker> owner, MarkerOptions options) {
		this.owner = owner;
		this.title = options.title;
		this.icon = options.icon;
		this.position = options.position;
	}

	public String getTitle() {
		return title;
	}

	public LatLng getPosition() {
		return position;
	}

	public void setPosition(LatLng position) {
		this.position = position;
	}

	public void remove() {
		owner.remove(this);
	}
}
