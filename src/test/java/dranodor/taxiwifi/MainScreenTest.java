/*
 * Drives the main activity through the Host helper, which launches and stops the screen, polls
 * with waitFor and runs loopers with idle. The tests cover the no-GPS banner, the two Google Play
 * services failure paths and shutdown on back press. Failures are injected through the static
 * GoogleApiClient.playedFailure before launch. Location listeners, started activities and stopped
 * services are read back through Robolectric shadows.
 */
package dranodor.taxiwifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Intent;
import android.location.LocationManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

import dranodor.taxiwifi.network.ConnectionService;
import dranodor.taxiwifi.preferences.XConfiguration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	/**
	 * JUnit makes a new test instance per test, so each test gets its own Host, which tearDown
	 * stops.
	 */
	private final Host host = new Host();

	@Before
	public void setUp() {
		Host.device(Host.IMEI);
	}

	@After
	public void tearDown() {
		host.stop();
	}

	@Test
	public void gpsBannerFollowsTheProvider() throws Exception {
		host.launch(null);
		assertFalse(host.shown(R.id.layout_no_gps));
		LocationManager lm = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
		// Turning the provider off reaches the screen asynchronously, so the banner is awaited
		// rather than asserted at once.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		Host.waitFor(() -> host.shown(R.id.layout_no_gps));
		// The provider is re-enabled while paused, and the assertion comes straight after resume
		// with no waiting, so resume itself must re-read the provider state.
		host.mainController.pause();
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		host.mainController.resume();
		assertFalse(host.shown(R.id.layout_no_gps));
	}

	@Test
	public void playServicesFailureWithoutResolutionShowsItsDialog() throws Exception {
		// A ConnectionResult with no PendingIntent has no resolution, so the screen must fall back
		// to its own dialog fragment tagged "LocationSample".
		GoogleApiClient.playedFailure = new ConnectionResult(ConnectionResult.SERVICE_MISSING, null);
		host.launch(null);
		Host.waitFor(() -> host.main.getSupportFragmentManager().findFragmentByTag("LocationSample"));
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
	}

	@Test
	public void playServicesFailureWithResolutionOpensIt() throws Exception {
		Intent resolve = new Intent("com.google.android.gms.RESOLVE");
		// With a resolution PendingIntent the activity starts it for a result instead, and no
		// "LocationSample" fragment may appear.
		GoogleApiClient.playedFailure = new ConnectionResult(ConnectionResult.SERVICE_MISSING,
				PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0, resolve, PendingIntent.FLAG_IMMUTABLE));
		host.launch(null);
		ShadowActivity.IntentForResult started = Host.waitFor(() -> shadowOf(host.main).getNextStartedActivityForResult());
		assertEquals(9000, started.requestCode);
		assertEquals("com.google.android.gms.RESOLVE", started.intent.getAction());
		assertNull(host.main.getSupportFragmentManager().findFragmentByTag("LocationSample"));
		// The failure is cleared before the result arrives so the retry connects; the listener
		// count must then grow by exactly one.
		GoogleApiClient.playedFailure = null;
		LocationManager lm = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
		int listeners = shadowOf(lm).getLocationUpdateListeners().size();
		// Clears the queue so the final null check sees only activities started after the result.
		shadowOf(host.main).clearNextStartedActivities();
		shadowOf(host.main).receiveResult(started.intent, Activity.RESULT_OK, null);
		Host.idle(0);
		assertEquals(listeners + 1, shadowOf(lm).getLocationUpdateListeners().size());
		assertNull(shadowOf(host.main).getNextStartedActivity());
	}

	@Test
	public void backStopsServiceTimerAndOverlaysAndCloses() throws Exception {
		host.launch(null);
		// Waits until the program state is 3 and markers are on the map, so back press has
		// markers, the connection thread and the service to tear down.
		Host.waitFor(() -> XConfiguration.PROGRAM_STATE == 3 && host.map().getMarkers().size() > 0);
		host.main.onBackPressed();
		assertTrue(host.main.isFinishing());
		assertEquals(0, host.map().getMarkers().size());
		assertNull(ConnectionService.connectedThread);
		// The stopped-service intent must name ConnectionService, which shows back press stops
		// that service and not some other one.
		Intent stopped = shadowOf(host.main).getNextStoppedService();
		assertNotNull(stopped);
		assertEquals(ConnectionService.class.getName(), stopped.getComponent().getClassName());
	}
}
