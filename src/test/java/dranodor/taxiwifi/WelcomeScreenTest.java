/*
 * Robolectric tests of the launch screen WelcomeScreen: a good device goes on to TaxiWifiActivity,
 * each failed device check leaves its own message on the screen, and a launch intent carrying
 * $companies selects only those companies. Device state is set through Host.device and Robolectric
 * shadows before the screen is built. tearDown stops the host only when a test created one, then
 * resets the shared static state.
 */
package dranodor.taxiwifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.telephony.TelephonyManager;

import dranodor.taxiwifi.companies.CompanyManager;
import dranodor.taxiwifi.preferences.XConfiguration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WelcomeScreenTest {
	private Host host;

	@After
	public void tearDown() {
		if (host != null)
			host.stop();
		Host.reset();
	}

	/**
	 * Builds a fresh WelcomeScreen and returns its status text, which names the check that failed.
	 */
	private static String launchFails() {
		WelcomeScreen w = Robolectric.buildActivity(WelcomeScreen.class).setup().get();
		return Host.text(w, R.id.text_welcome_state);
	}

	@Test
	public void goodDeviceOpensMainScreenAfterSplash() {
		Host.device(Host.IMEI);
		WelcomeScreen w = Robolectric.buildActivity(WelcomeScreen.class).setup().get();
		// waitFor polls until the started intent is non-null and then returns it.
		Intent next = Host.waitFor(() -> shadowOf(w).getNextStartedActivity());
		assertEquals(TaxiWifiActivity.class.getName(), next.getComponent().getClassName());
		Host.waitFor(() -> w.isFinishing());
		// A normal launch takes company id 105 and leaves the status text empty.
		assertEquals(105, XConfiguration.appCompId);
		assertEquals("", Host.text(w, R.id.text_welcome_state));
	}

	@Test
	public void eachFailedCheckShowsItsText() {
		TelephonyManager tm = RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class);
		ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
		Host.device(Host.IMEI);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		assertEquals("No SD card found", launchFails());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
		assertEquals("Cannot access the SD card", launchFails());
		// Storage is mounted again before the phone checks. After that, each step breaks one more
		// value and keeps the earlier ones broken, so the newest message shows only if the screen
		// checks the network before the IMEI, the IMEI before the serial number, and the serial
		// number before the IMSI.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(tm).setSubscriberId(null);
		assertEquals("Cannot read the SIM IMSI", launchFails());
		shadowOf(tm).setSimSerialNumber(null);
		assertEquals("Cannot read the SIM serial number", launchFails());
		shadowOf(tm).setDeviceId(null);
		assertEquals("Cannot read the device IMEI", launchFails());
		shadowOf(cm).setActiveNetworkInfo(null);
		assertEquals("No internet connection", launchFails());
	}

	@Test
	public void anotherLauncherPicksTheCompanies() throws Exception {
		Host.device(Host.IMEI);
		// $companies names ids 999 and 1 to select; 105 is not listed and stays unselected.
		Intent launch = new Intent().putExtra("$companies", new int[] {999, 1});
		host = new Host().launch(launch);
		// Started this way, the welcome screen has no logo view.
		assertNull(host.welcome.findViewById(R.id.img_app_logo));
		Host.waitFor(() -> XConfiguration.PROGRAM_STATE == 3);
		assertTrue(XConfiguration.STARTED_FROM_LAUNCHER);
		assertTrue(CompanyManager.getById(999).isSelected());
		assertTrue(CompanyManager.getById(1).isSelected());
		assertFalse(CompanyManager.getById(105).isSelected());
		assertEquals(2, host.main.companyAdapter.getCount());
		// A launch from another app writes no config file, and the main menu has no item 1.
		assertFalse(host.configFile().exists());
		assertNull(host.menu().findItem(1));
	}
}
