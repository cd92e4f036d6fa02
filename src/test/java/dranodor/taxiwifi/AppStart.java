/*
 * Runs the whole app for 30 seconds against a local DispatchServer and prints a one-line summary
 * of the main screen whenever it changes. It then presses Back and reports whether the main screen
 * is finishing. It asserts nothing; its only output is the printed trace of the app's flow.
 */
package dranodor.taxiwifi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import dranodor.taxiwifi.companies.Company;
import dranodor.taxiwifi.preferences.XConfiguration;

/**
 * Starts the app as a phone does, under Robolectric, against the stand-in dispatch server, and
 * prints what the main screen shows as it changes for half a minute; then presses Back.
 * Run: mvn -B test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
	@Test
	public void start() throws Exception {
		Host.device(Host.IMEI);
		Host host = new Host().launch(null);
		System.out.println("Dispatch server stand-in on 127.0.0.1:" + host.server.getPort());
		String last = "";
		long end = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < end) {
			// Each pass lets 200 ms of real time and looper time go by, and a line is printed only
			// when the summary differs from the previous one.
			Host.idle(200);
			String screen = screen(host);
			if (!screen.equals(last))
				System.out.println(screen);
			last = screen;
		}
		host.main.onBackPressed();
		System.out.println("Back pressed; main screen finishing: " + host.main.isFinishing());
		host.stop();
	}

	private static String screen(Host host) {
		TaxiWifiActivity m = host.main;
		// The pager is read only when the adapter has companies, because otherwise there is no
		// company at any position.
		Company company = m.companyAdapter.getCount() > 0
				? m.companyAdapter.getCompanyByPosition(m.mPager.getCurrentItem()) : null;
		return String.format("[state %d] banner: %s | address: %s | company: %s (%d in pager) | cars on map: %d | buttons:%s%s",
				XConfiguration.PROGRAM_STATE,
				host.shown(R.id.layout_no_server) ? host.text(R.id.txt_server_state) : "-",
				host.shown(R.id.txt_address) ? host.text(R.id.txt_address) : "-",
				company == null ? "-" : company.getName(), m.companyAdapter.getCount(),
				host.map().getMarkers().size(),
				host.shown(R.id.btn_mko) ? " order" : "", host.shown(R.id.btn_order_info) ? " order-info" : "");
	}
}
