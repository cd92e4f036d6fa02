/*
 * Each test starts from an app that is signed in to a local DispatchServer with cars on the map,
 * and Host.stop restores every static afterwards. The tests drive the screens through clicks and
 * menu items, open child screens with Host.open and hand their results back with
 * Host.deliverResult. They then check the pager, CompanyManager, the stored company file and the
 * commands the server received.
 */
package dranodor.taxiwifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import dranodor.taxiwifi.companies.CompanyManager;
import dranodor.taxiwifi.preferences.XConfiguration;
import dranodor.taxiwifi.ui.ErrorDialogActivity;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** The company pager, picker and info screens, and the main screen's menu. */
@RunWith(RobolectricTestRunner.class)
public class CompaniesTest {
	private final Host host = new Host();

	@Before
	public void setUp() throws Exception {
		Host.device(Host.IMEI);
		host.launch(null).ready();
	}

	@After
	public void tearDown() {
		host.stop();
	}


	private String pagerCompany() {
		return host.main.companyAdapter.getCompanyByPosition(host.main.mPager.getCurrentItem()).getName();
	}

	private void tapCompanyName() {
		host.main.mPager.findViewById(R.id.txt_name).performClick();
	}

	/** The picker's rows, sorted by name: Baltic Night, DST, Smile Cab, TaxiWifi. */
	private static List<View> rows(CompanyPickerActivity picker) {
		ListView list = picker.findViewById(R.id.company_list);
		// This lets the list lay out its rows. Only laid-out children are returned, so all four
		// rows must fit on the screen.
		Host.idle(0);
		List<View> rows = new ArrayList<View>();
		for (int i = 0; i < list.getChildCount(); i++)
			rows.add(list.getChildAt(i));
		return rows;
	}

	@Test
	public void swipeMakesTheCompanyDefaultAndLastsAfterRelaunch() throws Exception {
		host.swipeTo("DST");
		assertTrue(CompanyManager.getById(999).isDefault());
		// Swiping also stores the company in the config file as both selected and default.
		assertTrue(new String(Files.readAllBytes(Host.configFile().toPath())).contains("\"ID\":999,\"NAME\":\"DST\",\"MOTO\":\"Always on time\",\"SEL\":true,\"DEF\":true"));
		XConfiguration.SHOW_ONE = true;
		// The count is taken before the swipe, so index tracks is the first command with CMD 2
		// sent after it. With SHOW_ONE set, that command names only company 105, and the map shows
		// only that company's cars.
		int tracks = host.sent(2).size();
		host.swipeTo("TaxiWifi");
		Host.waitFor(() -> host.sent(2).size() > tracks);
		assertEquals("[{\"ID\":105}]", host.sent(2).get(tracks).getAsJsonArray("IDS").toString());
		assertFalse(host.map().getMarkers().isEmpty());
		for (Marker m : host.map().getMarkers())
			assertEquals("TaxiWifi", m.getTitle());
		host.swipeTo("Smile Cab");
		// After a relaunch the pager opens on the company last swiped to.
		host.relaunch().ready();
		assertEquals("Smile Cab", pagerCompany());
	}

	@Test
	public void pickerSelectsCompaniesForThePager() throws Exception {
		tapCompanyName();
		CompanyPickerActivity picker = Host.open(host.main, CompanyPickerActivity.class);
		List<View> rows = rows(picker);
		assertEquals(4, rows.size());
		assertEquals("BALTIC NIGHT", ((TextView) rows.get(0).findViewById(R.id.label_comp_item)).getText().toString());
		assertNotNull(((ImageView) rows.get(3).findViewById(R.id.img_car)).getDrawable());
		// Every box starts checked. Once all are unchecked, OK shows a toast and neither OK nor
		// Back closes the picker.
		for (View row : rows) {
			CheckBox box = row.findViewById(R.id.check_comp_item);
			assertTrue(box.isChecked());
			box.performClick();
		}
		picker.click_btnOk(null);
		assertEquals("Select at least one company!", ShadowToast.getTextOfLatestToast());
		assertFalse(picker.isFinishing());
		picker.onBackPressed();
		assertFalse(picker.isFinishing());
		((CheckBox) rows.get(1).findViewById(R.id.check_comp_item)).performClick();
		((CheckBox) rows.get(2).findViewById(R.id.check_comp_item)).performClick();
		// With two boxes checked again, OK closes the picker. Its result reaches the main screen
		// only through deliverResult, which rebuilds the pager with those two companies and stores
		// company 105 as unselected.
		picker.click_btnOk(null);
		assertTrue(picker.isFinishing());
		Host.deliverResult(host.main, picker);
		assertEquals(2, host.main.companyAdapter.getCount());
		assertEquals(2, CompanyManager.getSelectedCompaniesCount());
		assertTrue(new String(Files.readAllBytes(Host.configFile().toPath())).contains("\"NAME\":\"TaxiWifi\",\"MOTO\":\"Your taxi with WiFi\",\"SEL\":false"));

		host.main.onContextItemSelected(host.menu().findItem(1));
		picker = Host.open(host.main, CompanyPickerActivity.class);
		// Tapping a whole row, rather than its box, closes the picker at once and adds that
		// company. The pager then shows that company, and the count goes from 2 to 3.
		rows(picker).get(0).performClick();
		assertTrue(picker.isFinishing());
		Host.deliverResult(host.main, picker);
		assertEquals(3, host.main.companyAdapter.getCount());
		assertEquals("Baltic Night", pagerCompany());

		tapCompanyName();
		picker = Host.open(host.main, CompanyPickerActivity.class);
		rows(picker).get(3).findViewById(R.id.btn_info).performClick();
		// The info button starts the info screen for a result, passing the company id in the
		// $compid extra.
		ShadowActivity.IntentForResult info = shadowOf(picker).getNextStartedActivityForResult();
		assertEquals(CompanyInfoActivity.class.getName(), info.intent.getComponent().getClassName());
		assertEquals(105, info.intent.getIntExtra("$compid", 0));
	}

	@Test
	public void companyInfoShowsTariffServicesAndPhones() {
		CompanyInfoActivity info = org.robolectric.Robolectric.buildActivity(CompanyInfoActivity.class,
				new Intent().putExtra("$compid", 105)).setup().get();
		assertEquals("TAXIWIFI", Host.text(info, R.id.txt_name));
		assertEquals("Your taxi with WiFi", Host.text(info, R.id.txt_slogan));
		assertEquals("Boarding: 1.50", Host.text(info, R.id.txt_fare1));
		assertEquals("Per km: 0.70", Host.text(info, R.id.txt_fare2));
		assertEquals("Per hour: 12.00", Host.text(info, R.id.txt_fare3));
		assertEquals("Bank cards: yes", Host.text(info, R.id.txt_bankcards));
		assertEquals("Client cards: no", Host.text(info, R.id.txt_clientcards));
		assertEquals("WiFi: yes", Host.text(info, R.id.txt_wifi));
		assertEquals(View.VISIBLE, info.findViewById(R.id.layout_company_phone2).getVisibility());
		info.findViewById(R.id.btn_call2).performClick();
		// The second call button dials the second stored phone number.
		Intent call = shadowOf(info).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:+37129000105", call.getDataString());
		info.findViewById(R.id.btn_comp_info_ok).performClick();
		assertTrue(info.isFinishing());

		host.afterTrackingTurn();
		// This CMD 1 message replaces the company list with a single company that has one phone.
		// The wait below covers both the manager and the rebuilt adapter.
		host.server.send("{\"CMD\":1,\"AEC\":0,\"SSID\":" + XConfiguration.sessId + ",\"MCC\":\"247\",\"CVER\":\"5\","
				+ "\"CMPS\":[{\"ID\":999,\"NAME\":\"DST\",\"VER\":\"1\",\"TELEPHONES\":[\"+37167000999\"]}]}");
		Host.waitFor(() -> CompanyManager.getSize() == 1 && host.main.companyAdapter.getCount() == 1);
		// With one company left, tapping the name opens the info screen directly instead of the
		// picker. The missing second phone hides its row.
		tapCompanyName();
		CompanyInfoActivity dst = Host.open(host.main, CompanyInfoActivity.class);
		assertEquals("DST", Host.text(dst, R.id.txt_name));
		assertEquals(View.VISIBLE, dst.findViewById(R.id.layout_company_phone1).getVisibility());
		assertEquals(View.GONE, dst.findViewById(R.id.layout_company_phone2).getVisibility());
	}

	@Test
	public void menuOffersThePickerInStateThreeAndTheSelfTests() {
		// In state 3 the menu offers item 1 but not item 4. After SELF_TEST is set and a CMD 1
		// message with AEC 1 and an empty DTMF drops the state to 0, item 1 is gone and item 4 is
		// used.
		assertNotNull(host.menu().findItem(1));
		assertNull(host.menu().findItem(4));
		XConfiguration.SELF_TEST = true;
		host.server.send("{\"CMD\":1,\"AEC\":1,\"DTMF\":\"\"}");
		Host.waitFor(() -> XConfiguration.PROGRAM_STATE == 0);
		assertNull(host.menu().findItem(1));
		// Each item below moves the app along: 4 brings state 3, 14 a looked-up address and a car
		// marker, 6 state 4, 7 state 5, and 13 an error dialog and state 3 again.
		select(4);
		Host.waitFor(() -> XConfiguration.PROGRAM_STATE == 3);
		select(14);
		Host.waitFor(() -> host.text(R.id.txt_address).equals("SKANSTES 2/4, RIGA"));
		assertTrue(host.map().getMarkers().stream().anyMatch(m -> "DST".equals(m.getTitle())
				&& m.getPosition().equals(new LatLng(56.972487, 24.129044))));
		select(6);
		assertEquals(4, XConfiguration.PROGRAM_STATE);
		assertEquals("Taxi called", host.text(R.id.txt_address));
		select(7);
		assertEquals(5, XConfiguration.PROGRAM_STATE);
		assertEquals("Car 777 is going to Skanstes 2/4, Riga", host.text(R.id.txt_address));
		select(8);
		assertEquals("Car 777 is waiting at Skanstes 2/4, Riga", host.text(R.id.txt_address));
		select(10);
		assertEquals("Client is in car 777", host.text(R.id.txt_address));
		select(11);
		assertEquals("Delivered", host.text(R.id.txt_address));
		select(13);
		assertEquals("Order cancelled by the taxi service", Host.text(Host.open(host.main, ErrorDialogActivity.class), R.id.txt_info));
		assertEquals(3, XConfiguration.PROGRAM_STATE);
	}

	private void select(int item) {
		// Asserts that the item was handled, then runs the work the handler posted to the main
		// looper.
		assertTrue(host.main.onContextItemSelected(host.menu().findItem(item)));
		Host.idle(0);
	}
}
