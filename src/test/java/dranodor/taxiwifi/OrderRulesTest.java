/*
 * Feeds JSON commands straight into CommandHandler.parseCommand and records each message posted to
 * the main-looper handler as "what/arg1/arg2". A reply's effect on the screen is then one list
 * string. The tests also check what the replies leave in CurrentOrder, how AvailableCars and
 * AvailableCompanies answer, and that the confirmation screen refuses to send. Company 105 with a
 * motto is registered before each test, and Host.reset clears static state after.
 */
package dranodor.taxiwifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import dranodor.taxiwifi.companies.Company;
import dranodor.taxiwifi.companies.CompanyManager;
import dranodor.taxiwifi.network.CommandHandler;
import dranodor.taxiwifi.utils.AvailableCars;
import dranodor.taxiwifi.utils.AvailableCompanies;
import dranodor.taxiwifi.utils.CurrentOrder;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The rules under ordering: replies to the main screen, the current order, cars and availability. */
@RunWith(RobolectricTestRunner.class)
public class OrderRulesTest {
	/**
	 * Filled on the main looper; parse clears it first so each result holds only that command's
	 * messages.
	 */
	private final List<String> posted = new ArrayList<String>();

	@Before
	public void setUp() {
		// Swaps the handler CommandHandler posts to, so messages are captured here instead of
		// reaching an activity.
		CommandHandler.setHandler(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				posted.add(msg.what + "/" + msg.arg1 + "/" + msg.arg2);
			}
		});
		Company c = new Company(105, "TaxiWifi");
		c.moto = "Your taxi with WiFi";
		CompanyManager.addCompany(c);
	}

	@After
	public void tearDown() {
		Host.reset();
	}

	private List<String> parse(String json) {
		posted.clear();
		CommandHandler.parseCommand(json);
		// Posted messages are delivered only when the main looper runs; without idling the list
		// would still be empty.
		Host.idle(0);
		return posted;
	}

	@Test
	public void orderRepliesSetTheCurrentOrderAndTellTheScreen() {
		// Set beforehand to show that an accepted order (MOEC 0) clears the car.
		CurrentOrder.car = "OLD-1";
		// MOEC 0 for a known company posts one message with what 6. It fills CurrentOrder with the
		// formatted address, the notes and the motto of company 105 looked up in CompanyManager.
		assertEquals("[6/0/0]", parse("{\"CMD\":3,\"MOEC\":0,\"ID\":105,\"NOTES\":\"Blue door\","
				+ "\"ADDR\":[{\"ACTY\":\"Riga\",\"ASTR\":\"Kalku\",\"AHM\":\"1\"}]}").toString());
		assertEquals("", CurrentOrder.car);
		assertEquals("Kalku 1, Riga", CurrentOrder.address.toString());
		assertEquals("Blue door", CurrentOrder.notes);
		assertEquals("Your taxi with WiFi", CurrentOrder.motto);
		// MOEC 1 posts what 10 and sets the car, while keeping the address from the previous
		// reply.
		assertEquals("[10/0/0]", parse("{\"CMD\":3,\"MOEC\":1,\"ID\":105,\"CAR\":\"TW-1051\"}").toString());
		assertEquals("TW-1051", CurrentOrder.car);
		assertEquals("Kalku 1, Riga", CurrentOrder.address.toString());
		// Refusals post what 9 with the MOEC as arg1 and the ID as arg2, or -1 without an ID. MOEC
		// 2 also clears the car, and MOEC 7 posts nothing.
		assertEquals("[9/2/-1]", parse("{\"CMD\":3,\"MOEC\":2}").toString());
		assertEquals("", CurrentOrder.car);
		assertEquals("[9/201/-1]", parse("{\"CMD\":3,\"MOEC\":201}").toString());
		assertEquals("[9/666/2]", parse("{\"CMD\":3,\"MOEC\":666,\"ID\":2}").toString());
		assertEquals("[]", parse("{\"CMD\":3,\"MOEC\":7}").toString());
		// ID 3 is not registered, so the company stays empty and the address null, although
		// message 6 is still posted.
		CurrentOrder.company = "";
		assertEquals("[6/0/0]", parse("{\"CMD\":3,\"MOEC\":0,\"ID\":3}").toString());
		assertEquals("", CurrentOrder.company);
		assertNull(CurrentOrder.address);
		// CMD 4 posts two messages in order, 9/0/-1 and then 6/0/0, and takes the time and the
		// company name from the ID. The second CMD 4 has no ADDR and leaves the address null, so
		// each reply replaces the address rather than keeping the old one.
		assertEquals("[9/0/-1, 6/0/0]", parse("{\"CMD\":4,\"ID\":105,\"DT\":\"2030-01-05 09:07:00\",\"NOTES\":\"\","
				+ "\"ADDR\":[{\"ACTY\":\"Riga\",\"ASTR\":\"Kalku\",\"AHM\":\"1\"}]}").toString());
		assertEquals("2030-01-05 09:07:00", CurrentOrder.time);
		assertEquals("TaxiWifi", CurrentOrder.company);
		assertEquals("[9/0/-1, 6/0/0]", parse("{\"CMD\":4,\"ID\":105,\"DT\":\"2030-01-06 09:07:00\"}").toString());
		assertEquals("2030-01-06 09:07:00", CurrentOrder.time);
		assertNull(CurrentOrder.address);
	}

	@Test
	public void orderStateCarriesTheWaitOnlyForTheCountdown() {
		// CMD 5 posts what 12 with the order state as arg1. The wait (TTW) is passed as arg2 only
		// for state 3; for state 4 it becomes -1.
		assertEquals("[12/3/240]", parse("{\"CMD\":5,\"OS\":3,\"TTW\":240}").toString());
		assertEquals("[12/4/-1]", parse("{\"CMD\":5,\"OS\":4,\"TTW\":240}").toString());
	}

	@Test
	public void confirmationSendsNothingWithoutSessionOrForADownCompany() {
		// The $compid extra picks company 105; no session is set here, so the first confirm only
		// shows a toast and stays open.
		OrderConfirmationActivity confirm = Robolectric.buildActivity(OrderConfirmationActivity.class,
				new Intent().putExtra("$compid", 105)).setup().get();
		confirm.click_btnConfirm(null);
		assertEquals("Order was not sent", ShadowToast.getTextOfLatestToast());
		assertFalse(confirm.isFinishing());
		// Once the company is marked down, confirming opens the info dialog activity with the
		// company's name in its $info text, and still sends nothing.
		AvailableCompanies.update(105, false);
		confirm.click_btnConfirm(null);
		Intent dialog = shadowOf(confirm).getNextStartedActivity();
		assertEquals("TaxiWifi server is down", dialog.getStringExtra("$info"));
		assertFalse(confirm.isFinishing());
	}

	@Test
	public void carCountsAndAvailability() {
		// An unknown company has no cars; after updates, 3 and -1 count as available and 0 does
		// not.
		assertFalse(AvailableCars.hasAvailableCars(105));
		AvailableCars.update(105, 3);
		assertTrue(AvailableCars.hasAvailableCars(105));
		AvailableCars.update(105, 0);
		assertFalse(AvailableCars.hasAvailableCars(105));
		AvailableCars.update(105, -1);
		assertTrue(AvailableCars.hasAvailableCars(105));
		// Companies count as available by default, even unregistered ones. CMD 12 applies
		// AVAILABLE to each listed ID, so 999 stays down when only 2 is later set back.
		assertTrue(AvailableCompanies.isAvailable(2));
		parse("{\"CMD\":12,\"AVAILABLE\":false,\"CMP_IDS\":[2,999]}");
		assertFalse(AvailableCompanies.isAvailable(2));
		assertFalse(AvailableCompanies.isAvailable(999));
		parse("{\"CMD\":12,\"AVAILABLE\":true,\"CMP_IDS\":[2]}");
		assertTrue(AvailableCompanies.isAvailable(2));
		assertFalse(AvailableCompanies.isAvailable(999));
	}
}
