/*
 * Tests CompanyManager, the pager's choice of company, Company's ordering and fallbacks, the
 * company page fragment and the two map overlays, all without a server. Companies are added
 * straight into CompanyManager's static list, so tearDown's Host.reset must clear that list before
 * the next test runs.
 */
package dranodor.taxiwifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.maps.GoogleMap;

import dranodor.taxiwifi.companies.Company;
import dranodor.taxiwifi.companies.CompanyManager;
import dranodor.taxiwifi.map.CarTrackingOverlay;
import dranodor.taxiwifi.map.CarsOverlay;
import dranodor.taxiwifi.preferences.XConfiguration;
import dranodor.taxiwifi.ui.pager.CompanyFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The rules under the company screens. */
@RunWith(RobolectricTestRunner.class)
public class CompanyRulesTest {
	@After
	public void tearDown() {
		Host.reset();
	}

	/**
	 * Builds a company with the given selected flag and adds it to CompanyManager's shared list.
	 */
	private static Company add(int id, String name, boolean selected) {
		Company c = new Company(id, name);
		c.setSelected(selected);
		CompanyManager.addCompany(c);
		return c;
	}

	@Test
	public void managerKeepsOneDefaultAndCountsSelections() {
		add(1, "Baltic Night", true);
		add(2, "Smile Cab", false);
		add(999, "DST", true);
		assertEquals(2, CompanyManager.getSelectedCompaniesCount());
		// setDefault moves the single default: after 2 and then 999, only 999 is default. An
		// unknown id such as 7 leaves no default at all.
		CompanyManager.setDefault(2);
		CompanyManager.setDefault(999);
		assertEquals(999, CompanyManager.getDefaultCompany().getId());
		assertFalse(CompanyManager.getById(2).isDefault());
		CompanyManager.setDefault(7);
		assertNull(CompanyManager.getDefaultCompany());
		CompanyManager.deselect(1);
		CompanyManager.setSelected(2);
		// The unknown id 8 changes nothing. After deselecting 1 and selecting 2, the selected
		// companies are 2 and 999.
		CompanyManager.setSelected(8);
		assertEquals(2, CompanyManager.getSelectedCompaniesCount());
		CompanyManager.clearSelections();
		assertEquals(0, CompanyManager.getSelectedCompaniesCount());
		CompanyManager.selectAll();
		assertEquals(3, CompanyManager.getSelectedCompaniesCount());
		assertEquals("DST", CompanyManager.getCompanyByName("DST").getName());
		// The lookup by name is case-sensitive.
		assertNull(CompanyManager.getCompanyByName("dst"));
		assertNull(CompanyManager.getById(8));
	}

	@Test
	public void pagerPicksTheSelectedDefaultElseTheFirstSelectedElseTheFirst() {
		TaxiWifiActivity main = Robolectric.buildActivity(TaxiWifiActivity.class).setup().get();
		Company baltic = add(1, "Baltic Night", true);
		Company dst = add(999, "DST", true);
		Company smile = add(2, "Smile Cab", false);
		dst.setDefault(true);
		// Request code 2 rebuilds the pager from the selected companies. Because the selected
		// default 999 is present, it becomes selectedCompany, and the unselected company is left
		// out of the adapter.
		main.onActivityResult(2, 0, null);
		assertSame(dst, main.selectedCompany);
		assertEquals(2, main.companyAdapter.getCount());
		dst.setDefault(false);
		// A default that is not selected is passed over. The first company in the pager is chosen
		// instead and takes the default flag.
		smile.setDefault(true);
		main.onActivityResult(2, 0, null);
		Company first = main.companyAdapter.getCompanyByPosition(0);
		assertSame(first, main.selectedCompany);
		assertTrue(first.isDefault() && !smile.isDefault());
		// With nothing selected, the rebuild selects one company and makes it default, so the
		// pager is not left empty.
		CompanyManager.clearSelections();
		main.onActivityResult(2, 0, null);
		assertEquals(1, CompanyManager.getSelectedCompaniesCount());
		assertTrue(main.selectedCompany.isSelected() && main.selectedCompany.isDefault());
		assertTrue(Arrays.asList(baltic, dst, smile).contains(main.selectedCompany));
	}

	@Test
	public void companiesSortByNameAndFallBackToTheOrangeCar() {
		List<Company> list = new ArrayList<Company>(Arrays.asList(new Company(1, "alpha"),
				new Company(2, "Zulu"), new Company(3, "DST")));
		// Companies sort by name with upper case ahead of lower case: DST, Zulu, then alpha.
		Collections.sort(list);
		assertEquals("DST", list.get(0).getName());
		assertEquals("alpha", list.get(2).getName());
		Company c = list.get(0);
		assertNull(c.getCarMarker());
		// Without an image, the no-argument getter returns null, while the getter that takes a
		// Context falls back to a bitmap drawable.
		assertTrue(c.getCarMarker(RuntimeEnvironment.getApplication()) instanceof BitmapDrawable);
		assertNull(c.getPhone1());
		c.telephones = new ArrayList<String>(Arrays.asList("+37167000999"));
		assertEquals("+37167000999", c.getPhone1());
		assertNull(c.getPhone2());
		c.tariffs = new ArrayList<>();
		assertNull(c.getTariff());
	}

	@Test
	public void companyPageByIdShowsItsNameAlsoWhenRecreated() {
		add(105, "TaxiWifi", true);
		ActivityController<FragmentActivity> page = Robolectric.buildActivity(FragmentActivity.class).setup();
		page.get().getSupportFragmentManager().beginTransaction()
				.add(android.R.id.content, CompanyFragment.newInstance(105)).commit();
		page.get().getSupportFragmentManager().executePendingTransactions();
		// The fragment looks the company up by id and shows its name in upper case followed by a
		// down-pointing triangle. It does the same again after the activity is recreated.
		assertEquals("TAXIWIFI\u25BC", Host.text(page.get(), R.id.txt_name));
		page.recreate();
		assertEquals("TAXIWIFI\u25BC", Host.text(page.get(), R.id.txt_name));
	}

	@Test
	public void assignedCarFromADrawableShowsAgainAfterDisable() {
		GoogleMap map = new GoogleMap();
		CarTrackingOverlay car = new CarTrackingOverlay(map, R.drawable.car_orange);
		// Coordinates are integer microdegrees, so 56960733 becomes latitude 56.960733.
		car.updateLocation(56972487, 24129044);
		assertEquals(1, map.getMarkers().size());
		car.disable();
		// A second disable still leaves the map empty, and the next update puts the marker back.
		car.disable();
		assertTrue(map.getMarkers().isEmpty());
		car.updateLocation(56960733, 24131672);
		assertEquals(56.960733, map.getMarkers().get(0).getPosition().latitude, 1e-9);
	}

	@Test
	public void carsOverlayKeepsOnlyShownCompanies() {
		GoogleMap map = new GoogleMap();
		CarsOverlay overlay = new CarsOverlay(map);
		Bitmap car = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
		Company baltic = add(1, "Baltic Night", true);
		add(999, "DST", true);
		// Three cars, given as latitude and longitude pairs in microdegrees.
		int[] cars = {56972487, 24129044, 56972580, 24130729, 56960733, 24131672};
		overlay.updateCompanyCars(1, cars, car);
		overlay.updateCompanyCars(999, cars, car);
		// A new list for a company replaces its markers rather than adding to them. That gives 6
		// markers in all, with 999's first car now at 1000000, which is latitude 1.0.
		overlay.updateCompanyCars(999, new int[] {1000000, 2000000, 0, 0, 0, 0}, car);
		assertEquals(6, map.getMarkers().size());
		assertEquals(1.0, map.getMarkers().get(3).getPosition().latitude, 1e-9);
		baltic.setSelected(false);
		// refreshCompanies drops the markers of companies that are no longer selected, leaving
		// 999's three.
		overlay.refreshCompanies();
		assertEquals(3, map.getMarkers().size());
		assertEquals("DST", map.getMarkers().get(0).getTitle());
		overlay.updateCompanyCars(1, cars, car);
		XConfiguration.SHOW_ONE = true;
		CompanyManager.setDefault(1);
		// With SHOW_ONE set, only the default company's cars stay, even though company 1 is not
		// selected.
		overlay.refreshCompanies();
		assertEquals(3, map.getMarkers().size());
		assertEquals("Baltic Night", map.getMarkers().get(0).getTitle());
		overlay.clearAll();
		assertTrue(map.getMarkers().isEmpty());
	}
}
