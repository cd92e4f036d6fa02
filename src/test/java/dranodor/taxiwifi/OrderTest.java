/*
 * Orders taxis end to end through the Host helper. host.server.send pushes server commands to the
 * app, and host.sent(cmd) lists the JSON the app sent with a given CMD. Each test starts with the
 * screen ready and a current address known. The order button opens the confirmation screen, whose
 * confirm sends CMD 3, or CMD 4 once a time is picked. Server replies then drive PROGRAM_STATE and
 * the address line, and tracking sends CMD 2, 6 and 7. Child activities are opened with Host.open
 * and their results handed back with Host.deliverResult.
 */
package dranodor.taxiwifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.widget.DatePicker;
import android.widget.EditText;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.gson.JsonObject;

import dranodor.taxiwifi.media.AudioPlayer;
import dranodor.taxiwifi.preferences.XConfiguration;
import dranodor.taxiwifi.ui.ErrorDialogActivity;
import dranodor.taxiwifi.ui.OrderInfoActivity;
import dranodor.taxiwifi.ui.OrderTaxiByCall;
import dranodor.taxiwifi.ui.TimePickerActivity;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Ordering a taxi from the main screen against the stand-in dispatch server. */
@RunWith(RobolectricTestRunner.class)
public class OrderTest {
	private final Host host = new Host();

	@Before
	public void setUp() throws Exception {
		Host.device(Host.IMEI);
		host.launch(null).ready();
		// Every order path needs a resolved address, so setup waits for one before any test
		// clicks.
		Host.waitFor(() -> XConfiguration.currentAddress);
	}

	@After
	public void tearDown() {
		host.stop();
	}


	private String dialog() {
		// Reads the info text of the error dialog the main screen has just started.
		return Host.text(Host.open(host.main, ErrorDialogActivity.class), R.id.txt_info);
	}

	private OrderConfirmationActivity order() {
		host.main.findViewById(R.id.btn_mko).performClick();
		return Host.open(host.main, OrderConfirmationActivity.class);
	}

	/** The last command with this CMD that reached the server. */
	private JsonObject last(int cmd) {
		// Waits until at least one such command was sent and returns the newest, since earlier
		// steps may have sent the same CMD.
		List<JsonObject> sent = Host.waitFor(() -> host.sent(cmd).isEmpty() ? null : host.sent(cmd));
		return sent.get(sent.size() - 1);
	}

	/** Orders from the default company (TaxiWifi) and waits for the car to be assigned. */
	private void orderACar() {
		order().click_btnConfirm(null);
		// State 5 is reached only after the server's reply assigns a car, as
		// confirmedOrderGetsACarAndItsCountdown shows.
		Host.waitFor(() -> XConfiguration.PROGRAM_STATE == 5);
	}

	@Test
	public void orderButtonNeedsAnAddressAndACompany() {
		// Counts tracking commands sent so far, so the later wait can tell that new ones went out.
		int tracks = host.sent(2).size();
		// The camera moves to a point with no known address, so the order button must show a
		// dialog instead of ordering.
		host.map().moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(57.5, 25.5), 15));
		Host.waitFor(() -> host.text(R.id.txt_address).equals("Address is unknown"));
		host.main.findViewById(R.id.btn_mko).performClick();
		assertEquals("Address is unknown", dialog());
		// Tracking continues with no address; at least two new CMD 2 must go out.
		Host.waitFor(() -> host.sent(2).size() > tracks + 1);
		host.map().moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(56.9679, 24.1142), 15));
		Host.waitFor(() -> XConfiguration.currentAddress);
		host.afterTrackingTurn();
		// The reply carries the current session ID and an empty company list, so the adapter
		// empties and ordering is refused for lack of a company.
		host.server.send("{\"CMD\":1,\"AEC\":0,\"SSID\":" + XConfiguration.sessId + ",\"MCC\":\"247\",\"CVER\":\"4\",\"CMPS\":[]}");
		Host.waitFor(() -> host.main.companyAdapter.getCount() == 0);
		host.main.findViewById(R.id.btn_mko).performClick();
		assertEquals("No company is selected", dialog());
	}

	@Test
	public void companyWithoutCarsIsOrderedByCall() {
		// This company is listed without cars, so the order button opens the call screen instead
		// of the confirmation.
		host.swipeTo("Baltic Night");
		host.main.findViewById(R.id.btn_mko).performClick();
		OrderTaxiByCall byCall = Host.open(host.main, OrderTaxiByCall.class);
		assertEquals("BALTIC NIGHT", Host.text(byCall, R.id.txt_comp_name));
		byCall.findViewById(R.id.btn_phone2).performClick();
		Intent call = shadowOf(byCall).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:+37129000001", call.getDataString());
		// Continue finishes the call screen, and its result makes the main screen open the
		// confirmation for the same company.
		byCall.click_continue(null);
		assertTrue(byCall.isFinishing());
		Host.deliverResult(host.main, byCall);
		assertEquals("BALTIC NIGHT", Host.text(Host.open(host.main, OrderConfirmationActivity.class), R.id.txt_name));
	}

	@Test
	public void confirmedOrderGetsACarAndItsCountdown() {
		// The confirmation is prefilled with the selected company's name and the resolved street,
		// both upper-cased.
		OrderConfirmationActivity confirm = order();
		assertEquals("TAXIWIFI", Host.text(confirm, R.id.txt_name));
		assertEquals("SKANSTES", Host.text(confirm, R.id.txt_adj_street));
		((EditText) confirm.findViewById(R.id.txt_adj_home)).setText("6");
		((EditText) confirm.findViewById(R.id.txt_notes)).setText("Blue door");
		confirm.click_btnConfirm(null);
		assertTrue(confirm.isFinishing());
		// The newest CMD 3 must carry the edited house number and notes.
		JsonObject mko = last(3);
		assertEquals("6", mko.getAsJsonArray("ADDR").get(0).getAsJsonObject().get("AHM").getAsString());
		assertEquals("Blue door", mko.get("NOTES").getAsString());
		// Once the car is assigned, the screen swaps the order button for the active-order layout,
		// the info button and the countdown.
		Host.waitFor(() -> XConfiguration.PROGRAM_STATE == 5 && host.shown(R.id.txt_countdown));
		assertEquals("Car TW-1051 is going to SKANSTES 6, Riga", host.text(R.id.txt_address));
		assertEquals("Car TW-1051", host.text(R.id.txt_order_car));
		assertEquals("TAXIWIFI", host.text(R.id.txt_order_company));
		assertTrue(host.shown(R.id.layout_active_order));
		assertTrue(host.shown(R.id.btn_order_info));
		assertFalse(host.shown(R.id.btn_mko));
	}

	@Test
	public void pickedTimeSendsAPostponedOrder() {
		// Cancel closes the confirmation without sending anything; a second order() opens a fresh
		// one.
		OrderConfirmationActivity cancelled = order();
		cancelled.click_btnCancel(null);
		assertTrue(cancelled.isFinishing());
		OrderConfirmationActivity confirm = order();
		confirm.findViewById(R.id.txt_time_chooser).performClick();
		TimePickerActivity picker = Host.open(confirm, TimePickerActivity.class);
		// A cancelled picker leaves the chooser on "now".
		picker.click_btnCancel(null);
		Host.deliverResult(confirm, picker);
		assertEquals("now", Host.text(confirm, R.id.txt_time_chooser));
		confirm.findViewById(R.id.txt_time_chooser).performClick();
		picker = Host.open(confirm, TimePickerActivity.class);
		DatePicker date = picker.findViewById(R.id.datePicker);
		// The date is set a year ahead so it lies in the future whatever day the test runs.
		// DatePicker months start at 0, so 0 is January.
		int year = date.getYear() + 1;
		date.updateDate(year, 0, 5);
		picker.click_btnOk(null);
		Host.deliverResult(confirm, picker);
		String time = Host.text(confirm, R.id.txt_time_chooser);
		assertTrue(time, time.startsWith(year + "-01-05 "));
		confirm.click_btnConfirm(null);
		JsonObject mkpo = last(4);
		// A picked time sends CMD 4 whose DT equals the chooser text, with no ADDR. Afterwards no
		// CMD 3 is sent, and the state becomes 4.
		assertEquals(time, mkpo.get("DT").getAsString());
		assertFalse(mkpo.has("ADDR"));
		Host.waitFor(() -> XConfiguration.PROGRAM_STATE == 4);
		assertEquals("Taxi called", host.text(R.id.txt_address));
		assertEquals(0, host.sent(3).size());
	}

	@Test
	public void refusedOrdersShowTheirDialogs() {
		// Each refusal opens its own dialog; afterwards the state and the address line stay as
		// they were.
		host.server.send("{\"CMD\":3,\"MOEC\":200}");
		assertEquals("An order already exists", dialog());
		host.server.send("{\"CMD\":3,\"MOEC\":201}");
		assertEquals("Wrong order time", dialog());
		host.server.send("{\"CMD\":3,\"MOEC\":666,\"ID\":2}");
		assertEquals("Smile Cab server is down", dialog());
		host.server.send("{\"CMD\":3,\"MOEC\":2}");
		assertEquals("Order rejected", dialog());
		assertEquals(4, XConfiguration.PROGRAM_STATE);
		assertEquals("Taxi called", host.text(R.id.txt_address));
	}

	@Test
	public void orderStatesFollowTheOrder() throws Exception {
		orderACar();
		host.server.send("{\"CMD\":5,\"OS\":4}");
		Host.waitFor(() -> host.text(R.id.txt_address).equals("Car TW-1051 is waiting at Skanstes 2/4, Riga"));
		// mediaPlayer is a private static field, so it is read through reflection to check that
		// the waiting state started playback.
		Field player = AudioPlayer.class.getDeclaredField("mediaPlayer");
		player.setAccessible(true);
		assertTrue(((MediaPlayer) player.get(null)).isPlaying());
		assertFalse(host.shown(R.id.txt_countdown));
		host.server.send("{\"CMD\":5,\"OS\":6}");
		Host.waitFor(() -> host.text(R.id.txt_address).equals("Client is in car TW-1051"));
		assertEquals(6, XConfiguration.PROGRAM_STATE);
		// OS 5 is sent with no wait of its own; only the line for OS 7 is awaited.
		host.server.send("{\"CMD\":5,\"OS\":5}");
		host.server.send("{\"CMD\":5,\"OS\":7}");
		Host.waitFor(() -> host.text(R.id.txt_address).equals("Delivered"));
		// An unknown state shows the error line without ending the order; OS 8 then ends it and
		// the state returns to 3.
		host.server.send("{\"CMD\":5,\"OS\":42}");
		Host.waitFor(() -> host.text(R.id.txt_address).equals("Order error"));
		host.server.send("{\"CMD\":5,\"OS\":8}");
		Host.waitFor(() -> XConfiguration.PROGRAM_STATE == 3);
		assertEquals("Order finished", host.text(R.id.txt_address));
		// Once the order has ended, an order state is ignored: after 300 ms of idling the state is
		// still 3.
		host.server.send("{\"CMD\":5,\"OS\":6}");
		Host.idle(300);
		assertEquals(3, XConfiguration.PROGRAM_STATE);
		orderACar();
		// OS 100 opens a dialog and ends the order at once, with no waiting needed.
		host.server.send("{\"CMD\":5,\"OS\":100}");
		assertEquals("Order cancelled by the taxi service", dialog());
		assertEquals(3, XConfiguration.PROGRAM_STATE);
	}

	@Test
	public void assignedCarIsTrackedAndTheClientPositionSent() {
		orderACar();
		// The car is the only marker without a title, since company markers carry their names.
		Marker car = Host.waitFor(() -> host.map().getMarkers().stream().filter(m -> m.getTitle() == null).findFirst().orElse(null));
		// The expected position is halfway between the two points in each coordinate, lat1 + (lat2
		// - lat1) / 2. Only the first 20 characters of toString are compared, so float tails do
		// not matter.
		assertEquals(new LatLng(56.9700 + (56.9679 - 56.9700) / 2, 24.1200 + (24.1142 - 24.1200) / 2).toString().substring(0, 20),
				car.getPosition().toString().substring(0, 20));
		// The client position sent as CMD 7 is the address point, checked to within 1e-9.
		assertEquals(56.9679, last(7).getAsJsonArray("POS").get(0).getAsJsonObject().get("LAT").getAsDouble(), 1e-9);
		assertTrue(host.sent(6).size() > 0);
	}

	@Test
	public void orderInfoShowsTheOrderAndCancelsIt() {
		orderACar();
		// Close finishes the info screen without cancelling; reopening it and cancelling sends
		// exactly one CMD 10 and ends the order.
		host.main.findViewById(R.id.btn_order_info).performClick();
		OrderInfoActivity info = Host.open(host.main, OrderInfoActivity.class);
		assertEquals("TAXIWIFI", Host.text(info, R.id.txt_name));
		assertEquals("Your taxi with WiFi", Host.text(info, R.id.txt_slogan));
		assertEquals("From: SKANSTES 2/4, RIGA", Host.text(info, R.id.txt_from));
		assertEquals("Car: TW-1051", Host.text(info, R.id.txt_carnum));
		assertEquals("Time: now", Host.text(info, R.id.txt_time));
		info.click_btnClose(null);
		assertTrue(info.isFinishing());
		host.main.findViewById(R.id.btn_order_info).performClick();
		info = Host.open(host.main, OrderInfoActivity.class);
		info.click_btnCancelOrder(null);
		assertTrue(info.isFinishing());
		Host.waitFor(() -> XConfiguration.PROGRAM_STATE == 3);
		assertEquals("Order finished", host.text(R.id.txt_address));
		assertEquals(1, host.sent(10).size());
	}

	@Test
	public void carMarkerInfoWindowOrdersFromItsCompany() {
		// A company marker's info window opens the confirmation for that company. For a company
		// that is down it opens the down dialog instead and sets no manual location.
		Marker dst = host.map().getMarkers().stream().filter(m -> "DST".equals(m.getTitle())).findFirst().get();
		host.map().clickInfoWindow(dst);
		assertEquals("DST", Host.text(Host.open(host.main, OrderConfirmationActivity.class), R.id.txt_name));
		Marker smile = host.map().getMarkers().stream().filter(m -> "Smile Cab".equals(m.getTitle())).findFirst().get();
		host.map().clickInfoWindow(smile);
		assertEquals("Smile Cab server is down", dialog());
		assertNull(TaxiWifiActivity.getManualLocation());
	}
}
