/*
 * Smoke test that builds every activity through Robolectric with one shared intent and checks that
 * each one stays open and has a view from its layout. A company with id 999 named DST is added and
 * selected first, and CurrentOrder.company is set, so the order screens can show that name.
 * tearDown calls Host.reset because CompanyManager and CurrentOrder keep static state between
 * tests.
 */
package dranodor.taxiwifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;

import dranodor.taxiwifi.companies.Company;
import dranodor.taxiwifi.companies.CompanyManager;
import dranodor.taxiwifi.ui.ErrorDialogActivity;
import dranodor.taxiwifi.ui.OrderInfoActivity;
import dranodor.taxiwifi.ui.OrderTaxiByCall;
import dranodor.taxiwifi.ui.SuccessDialogActivity;
import dranodor.taxiwifi.ui.TimePickerActivity;
import dranodor.taxiwifi.utils.CurrentOrder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Every screen opens with its layout. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	@After
	public void tearDown() {
		Host.reset();
	}

	private static Activity open(Class<? extends Activity> cls, int viewId) {
		// Every screen gets the same extras; $compid 999 matches the DST company that
		// everyScreenOpens adds.
		Intent i = new Intent().putExtra("$compid", 999).putExtra("dtmf", "1234").putExtra("$info", "info");
		Activity a = Robolectric.buildActivity(cls, i).setup().get();
		// The class name is the assertion message, so a failure names the screen that finished
		// itself or lacked the view.
		assertFalse(cls.getSimpleName(), a.isFinishing());
		assertNotNull(cls.getSimpleName(), a.findViewById(viewId));
		return a;
	}


	@Test
	public void everyScreenOpens() {
		Company dst = new Company(999, "DST");
		dst.setSelected(true);
		CompanyManager.addCompany(dst);
		CurrentOrder.company = "DST";
		open(WelcomeScreen.class, R.id.text_welcome_state);
		open(CompanyInfoActivity.class, R.id.btn_comp_info_ok);
		open(CompanyPickerActivity.class, R.id.company_list);
		assertEquals("DST", Host.text(open(OrderConfirmationActivity.class, R.id.txt_time_chooser), R.id.txt_name));
		// ProgressActivity is checked only through android.R.id.content, which every activity has.
		open(ProgressActivity.class, android.R.id.content);
		open(RegistrationActivity.class, R.id.btn_reg_sms);
		open(RegistrationByCodeActivity.class, R.id.txt_phone_code);
		open(ErrorDialogActivity.class, R.id.txt_info);
		open(SuccessDialogActivity.class, R.id.txt_info);
		open(OrderInfoActivity.class, R.id.txt_carnum);
		assertEquals("DST", Host.text(open(OrderTaxiByCall.class, R.id.btn_phone1), R.id.txt_comp_name));
		open(TimePickerActivity.class, R.id.timePicker);
		open(TaxiWifiActivity.class, R.id.pager);
	}
}
