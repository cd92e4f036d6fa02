/*
 * Runs a repeating tracking report on one background thread while it is started. startTimer and
 * stopTimer drive a lazily created singleton whose scheduler and future are set together on start
 * and cleared together on stop. Each tick sends a position report and, when a device location
 * exists, a location report, then a GTC request. It falls back to PING when none of these calls
 * returns true.
 */
package dranodor.taxiwifi.navigation;

import android.location.Location;

import dranodor.taxiwifi.TaxiWifiActivity;
import dranodor.taxiwifi.log.Log;
import dranodor.taxiwifi.network.CommandHandler;

import com.google.android.gms.maps.model.LatLng;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class TrackingTimer { 
	private static final String TAG = "TIMER";
	private static TrackingTimer thisPointer = null;
	
	private static TrackingTimer getInstance() {
		if(thisPointer == null) {
			thisPointer = new TrackingTimer();
		}
		return thisPointer;
	}
	//***************** CLASS **********************
	private final int TRACKING_DELAY = 0;	
	/**
	 * With a zero initial delay, the first tick runs at once on start and then every 10,000 ms at
	 * a fixed rate.
	 */
	private final int TRACKING_INTERVAL = 10 * 1000; //X-SECONDS
			
	// WORKER THREAD
	private ScheduledExecutorService scheduler = null;
	private ScheduledFuture handler = null;
	
	//********* TIMER ******************	
	private void start() {
		
		// Both references must be null to start, so a second start while running only logs and
		// never schedules a second task.
		if((scheduler == null) && (handler == null)) {
			scheduler = Executors.newScheduledThreadPool(1);			
			handler =  scheduler.scheduleAtFixedRate(timerTask, TRACKING_DELAY, TRACKING_INTERVAL, TimeUnit.MILLISECONDS);
			Log.w(TAG, "Tracking timer started!");
		} else {
			Log.w(TAG, "Tracking timer is already running!");
		}
	}
	
	/**
	 * cancel(false) lets a tick already running finish. Clearing both fields lets a later start
	 * build a fresh single-thread pool.
	 */
	private void stop() {
		if(handler != null)
			handler.cancel(false);
		handler = null;
				
		if(scheduler != null)
			scheduler.shutdown();
		scheduler = null;
		
		Log.w(TAG, "Tracking timer stopped!");
	}
	
	public static void startTimer() {
		Log.i(TAG, "Starting tracking timer...");
		getInstance().start();
	}
	
	public static void stopTimer() {
		Log.i(TAG, "Stopping tracking timer...");
		getInstance().stop();
	}
	
	private final Runnable timerTask = new Runnable() {
		private boolean result = false;
		
		public void run() {
			Log.d(TAG, "TRACK timer iteration");					
			result = false;
			final Location currentLocation = TaxiWifiActivity.getCurrentLocation();
			final LatLng manualLocation = TaxiWifiActivity.getManualLocation();
						
			//TRACK + LA		
			if (manualLocation == null) {				
				result |= CommandHandler.TRACK_GPS(currentLocation);
			} else {
				result |= CommandHandler.TRACK_GPS(manualLocation);				
			}
			
			if (currentLocation != null) {
				result |= CommandHandler.LA(currentLocation);	
			} else {
				Log.w(TAG, "curent location is null");
			}			
			
			result |= CommandHandler.GTC();
			
			if(!result)
				CommandHandler.PING();
		}
	};
}
