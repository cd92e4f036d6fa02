/*
 * Stand-in for Google Play services' GoogleApiClient. connect() reports on the main looper to the
 * connection callbacks, or, while a failure is played (a device without Play services), to the
 * failure listener.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

public class GoogleApiClient {
	/** The failure the next connect() reports; null connects. Set only by the host (a test). */
	public static ConnectionResult playedFailure = null;

	public interface ConnectionCallbacks {
		void onConnected(Bundle connectionHint);
		void onConnectionSuspended(int cause);
	}

	public interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}

	private final Context context;
	private ConnectionCallbacks callbacks;
	private OnConnectionFailedListener failedListener;
	private Runnable onDisconnect;
	private boolean connecting;

	private GoogleApiClient(Context context) {
		this.context = context;
	}

	public Context getContext() {
		return context;
	}

	/** Does nothing while connecting or connected; a disconnect before the report cancels it. */
	public void connect() {
		if (connecting)
			return;
		connecting = true;
		// playedFailure is read when connect() is called, so changing it later does not alter a
		// report already posted.
		final ConnectionResult failure = playedFailure;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (!connecting)
					return;
				connecting = failure == null;
				if (failure != null && failedListener != null)
					failedListener.onConnectionFailed(failure);
				else if (failure == null && callbacks != null)
					callbacks.onConnected(null);
			}
		});
	}

	public void disconnect() {
		connecting = false;
		if (onDisconnect != null) {
			onDisconnect.run();
			onDisconnect = null;
		}
	}

	/** Runs once at the next disconnect (the location updates use it to stop). */
	public void setOnDisconnect(Runnable r) {
		onDisconnect = r;
	}

	public static class Builder {
		private final GoogleApiClient client;

		public Builder(Context context) {
			client = new GoogleApiClient(context);
		}

		/**
		 * The api is ignored, so every client behaves the same whatever is added.
		 */
		public Builder addApi(Object api) {
			return this;
		}

		public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
			client.callbacks = callbacks;
			return this;
		}

		public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
			client.failedListener = listener;
			return this;
		}

		public GoogleApiClient build() {
			return client;
		}
	}
}
