/*
 * Each test launches the app against a local DispatchServer through Host. It then checks what
 * reaches the screen, the static state and the commands the server received, and tearDown stops
 * the server and resets all statics. Some tests relaunch within one test, which keeps statics such
 * as CompanyManager and the stored company file, so behaviour that depends on an earlier run can
 * be checked.
 */
package dranodor.taxiwifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.gson.JsonObject;

import dispatch.DispatchServer;
import dranodor.taxiwifi.companies.CompanyManager;
import dranodor.taxiwifi.network.ConnectionService;
import dranodor.taxiwifi.preferences.XConfiguration;
import dranodor.taxiwifi.ui.ErrorDialogActivity;
import dranodor.taxiwifi.utils.AvailableCars;
import dranodor.taxiwifi.utils.AvailableCompanies;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** Connection, sign-in, car images, tracking, manual location and availability against the server. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {
	private final Host host = new Host();

	@Before
	public void setUp() {
		Host.device(Host.IMEI);
	}

	@After
	public void tearDown() {
		host.stop();
	}

	private String banner() {
		// Returns an empty string when the no-server layout is hidden, so a single equality check
		// covers both cases.
		return host.shown(R.id.layout_no_server) ? host.text(R.id.txt_server_state) : "";
	}

	@Test
	public void lostConnectionClosesScreensResetsAndReconnects() throws Exception {
		host.launch(null).ready();
		assertEquals("", banner());
		int port = host.server.getPort();
		// Cleared first, so that only the screens closed by this disconnect are counted.
		FinishedSubActivities.codes.clear();
		host.server.stop();
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		long end = System.currentTimeMillis() + 15000;
		// The loop runs one looper task at a time instead of idling in steps. That way it stops as
		// soon as the banner first reads no connection, before the app moves on to the connecting
		// banner.
		while (!banner().equals("No connection to server") && System.currentTimeMillis() < end) {
			if (looper.isIdle())
				Thread.sleep(10);
			else
				looper.runOneTask();
		}
		assertEquals(0, XConfiguration.PROGRAM_STATE);
		assertEquals(0, host.map().getMarkers().size());
		assertTrue(FinishedSubActivities.codes.containsAll(Arrays.asList(1, 2, 3, 4, 5, 7)));
		Host.waitFor(() -> banner().equals("Connecting to server…"));
		// A fresh server on the old port, which the app is still set to use.
		host.server = new DispatchServer(port);
		host.server.start();
		host.ready();
		assertEquals("", banner());
	}

	@Test
	public void theServiceAndroidCreatedHoldsTheConnectionAndEndsItWhenDestroyed() throws Exception {
		host.launch(null).ready();
		// The service built from the app's intent is the same one that getInstance returns.
		assertSame(host.service.get(), ConnectionService.getInstance());
		// Captured before destroy, because destroy clears connectedThread.
		Thread connection = ConnectionService.connectedThread;
		host.service.destroy();
		connection.join(2000);
		assertFalse(connection.isAlive());
		assertNull(ConnectionService.connectedThread);
	}

	@Test
	public void signInStoresTheCompanyListAndUsesItOnTheNextLaunch() throws Exception {
		host.launch(null).ready();
		assertEquals(4, host.main.companyAdapter.getCount());
		assertTrue(host.shown(R.id.btn_mko));
		assertTrue(host.shown(R.id.img_marker));
		assertEquals(4, host.sent(11).size());
		String stored = new String(Files.readAllBytes(Host.configFile().toPath()));
		assertTrue(stored.contains("\"NAME\":\"Smile Cab\""));
		// The relaunch signs in with CVER 3, taken from the stored list, instead of 0, and the
		// pager still gets all four companies.
		host.relaunch().ready();
		List<JsonObject> auths = host.sent(1);
		assertEquals("0", auths.get(0).get("CVER").getAsString());
		assertEquals("3", auths.get(auths.size() - 1).get("CVER").getAsString());
		assertEquals(4, host.main.companyAdapter.getCount());
	}

	@Test
	public void registrationWithoutCodeResetsToStateZero() throws Exception {
		host.launch(null).ready();
		// A CMD 1 reply with AEC 1 and an empty DTMF sends the app back to state 0 and hides the
		// order button.
		host.server.send("{\"CMD\":1,\"AEC\":1,\"DTMF\":\"\"}");
		Host.waitFor(() -> XConfiguration.PROGRAM_STATE == 0);
		assertFalse(host.shown(R.id.btn_mko));
	}

	@Test
	public void refusedSignInShowsTheFailCodeText() throws Exception {
		// Only a launch here: sign-in is refused, so state 3 never comes and ready() would time
		// out.
		XConfiguration.PROTOCOL_VERSION = "2.0";
		host.launch(null);
		ErrorDialogActivity error = Host.open(host.main, ErrorDialogActivity.class);
		assertEquals("Wrong protocol version", Host.text(error, R.id.txt_info));
		assertEquals(0, XConfiguration.PROGRAM_STATE);
	}

	@Test
	public void carImagesAreCachedAndReadBackOnTheNextLaunch() throws Exception {
		host.launch(null).ready();
		// The wait ends as soon as the marker is non-null.
		Host.waitFor(() -> CompanyManager.getById(105).getCarMarker());
		File cached = new File(Environment.getExternalStorageDirectory(), "clicktaxix/res/TaxiWifi_android_comp_car.png");
		assertTrue(cached.exists());
		int requests = host.sent(11).size();
		host.relaunch().ready();
		// No new CMD 11 is sent after the relaunch, because the image is read from the cached
		// file.
		assertEquals(requests, host.sent(11).size());
		BitmapDrawable marker = (BitmapDrawable) CompanyManager.getById(105).getCarMarker();
		assertEquals(24, marker.getBitmap().getWidth());
	}

	@Test
	public void trackingShowsAddressCarsAndCounts() throws Exception {
		host.launch(null).ready();
		Host.waitFor(() -> host.text(R.id.txt_address).equals("SKANSTES 2/4, RIGA"));
		// The server's cars appear as markers titled with their company's name, and three of them
		// carry company 105's name.
		int taxiWifi = 0;
		for (Marker m : host.map().getMarkers())
			if (m.getTitle().equals("TaxiWifi"))
				taxiWifi++;
		assertEquals(3, taxiWifi);
		assertTrue(host.map().getMarkers().stream().anyMatch(m -> m.getPosition().equals(new LatLng(56.9700, 24.1200))));
		assertTrue(AvailableCars.hasAvailableCars(105));
		assertFalse(AvailableCars.hasAvailableCars(1));
		// The first CMD 2 lists all four company ids and the GPS latitude set in Host.device.
		JsonObject track = host.sent(2).get(0);
		assertEquals(4, track.getAsJsonArray("IDS").size());
		assertEquals(56.9679, track.getAsJsonArray("POS").get(0).getAsJsonObject().get("LAT").getAsDouble(), 1e-9);
	}

	@Test
	public void draggingPinsTheLocationAndMyLocationDropsIt() throws Exception {
		host.launch(null).ready();
		// Moving the camera pins the location. The address is looked up for the new centre, and
		// the next CMD 2 carries its latitude of 56.949.
		host.map().moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(56.9490, 24.1100), 15));
		Host.waitFor(() -> host.text(R.id.txt_address).equals("KALKU 1, RIGA"));
		List<JsonObject> tracks = host.sent(2);
		assertEquals(56.949, tracks.get(tracks.size() - 1).getAsJsonArray("POS").get(0).getAsJsonObject().get("LAT").getAsDouble(), 1e-9);
		// Pressing the my-location button with the GPS fix returns to the device's own location
		// and clears the manual one.
		host.map().clickMyLocationButton(new LatLng(56.9679, 24.1142));
		Host.waitFor(() -> host.text(R.id.txt_address).equals("SKANSTES 2/4, RIGA"));
		assertEquals(null, TaxiWifiActivity.getManualLocation());
	}

	@Test
	public void unavailableCompanyCannotBeOrdered() throws Exception {
		host.launch(null).ready();
		assertFalse(AvailableCompanies.isAvailable(2));
		// Waits until an address is known before ordering.
		Host.waitFor(() -> XConfiguration.currentAddress);
		host.swipeTo("Smile Cab");
		host.main.findViewById(R.id.btn_mko).performClick();
		ErrorDialogActivity error = Host.open(host.main, ErrorDialogActivity.class);
		assertEquals("Smile Cab server is down", Host.text(error, R.id.txt_info));
		// CMD 12 marks company 2 available again, after which the order button opens the
		// confirmation screen.
		host.server.send("{\"CMD\":12,\"AVAILABLE\":true,\"CMP_IDS\":[2]}");
		Host.waitFor(() -> AvailableCompanies.isAvailable(2));
		host.main.findViewById(R.id.btn_mko).performClick();
		Host.open(host.main, OrderConfirmationActivity.class);
	}
}
