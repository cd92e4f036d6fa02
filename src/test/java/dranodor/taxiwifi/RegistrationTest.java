/*
 * Runs the registration screens end to end against host.server: by code (phone number, SMS code,
 * acceptance), and by SMS or call. Each test sets the device with Host.device before host.launch,
 * opens a registration screen from the main activity, then checks toasts, error or success
 * dialogs, and that the app signs in again afterwards. Replies arrive asynchronously, so steps
 * that depend on them go through Host.waitFor. tearDown stops the host so that nothing carries
 * over between tests.
 */
package dranodor.taxiwifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.EditText;

import dranodor.taxiwifi.companies.CompanyManager;
import dranodor.taxiwifi.preferences.XConfiguration;
import dranodor.taxiwifi.ui.ErrorDialogActivity;
import dranodor.taxiwifi.ui.SuccessDialogActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

/** Registering an unknown phone with the stand-in dispatch server. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {
	/**
	 * An IMEI the server does not know; after a launch with it, XConfiguration.REG_IN_PROGRESS
	 * becomes true, as bySmsOrCall waits for.
	 */
	private static final String NEW_IMEI = "356938035640001";
	private final Host host = new Host();

	@After
	public void tearDown() {
		host.stop();
	}


	/**
	 * The phone number and the SMS code are both typed into the same txt_phone_code field.
	 */
	private static void type(RegistrationByCodeActivity reg, String text) {
		((EditText) reg.findViewById(R.id.txt_phone_code)).setText(text);
	}

	/**
	 * Sets the device before launching, so the launch sees the new IMEI, then gets the
	 * RegistrationByCodeActivity through Host.open from host.main.
	 */
	private RegistrationByCodeActivity registrationByCode() throws Exception {
		Host.device(NEW_IMEI);
		host.launch(null);
		return Host.open(host.main, RegistrationByCodeActivity.class);
	}

	/**
	 * After a registration ends, the host must reach ready again with four companies loaded and
	 * the registration flag cleared.
	 */
	private void signsInAgain() {
		host.ready();
		assertEquals(4, CompanyManager.getSize());
		assertFalse(XConfiguration.REG_IN_PROGRESS);
	}

	@Test
	public void byCodeWithANewPhone() throws Exception {
		RegistrationByCodeActivity reg = registrationByCode();
		// An empty field gives only a toast, not an error dialog.
		reg.makeRegitration(null);
		assertEquals("enter phone num", ShadowToast.getTextOfLatestToast());
		// A non-numeric phone ends in the code-2 text of RegisterByCodeResponse in an error
		// dialog, and the label goes back to asking for the phone.
		type(reg, "taxi");
		reg.makeRegitration(null);
		assertEquals("Wrong phone number", Host.text(Host.open(reg, ErrorDialogActivity.class), R.id.txt_info));
		assertEquals("Enter your phone number", Host.text(reg, R.id.label_info));
		type(reg, "+37120000002");
		reg.makeRegitration(null);
		// The confirm button shows only after the reply arrives, so the test polls for it instead
		// of asserting at once.
		Host.waitFor(() -> reg.findViewById(R.id.btn_register_confirm).getVisibility() == View.VISIBLE);
		assertEquals("Enter the code from the SMS", Host.text(reg, R.id.label_info));
		// A wrong code gives the code-3 text of RegisterByCodeAcceptResponse and brings back the
		// register button, so the number has to be sent again.
		type(reg, "0");
		reg.makeRegitrationAccept(null);
		assertEquals("Wrong code", Host.text(Host.open(reg, ErrorDialogActivity.class), R.id.txt_info));
		assertEquals(View.VISIBLE, reg.findViewById(R.id.btn_register).getVisibility());
		type(reg, "+37120000002");
		reg.makeRegitration(null);
		Host.waitFor(() -> reg.findViewById(R.id.btn_register_confirm).getVisibility() == View.VISIBLE);
		// The server keeps the last SMS as "<phone>: <code>", so stripping that prefix leaves the
		// code it sent.
		type(reg, host.server.getLastSms().substring("+37120000002: ".length()));
		reg.makeRegitrationAccept(null);
		// Success opens the success dialog and finishes the registration screen.
		assertEquals("Registration complete", Host.text(Host.open(reg, SuccessDialogActivity.class), R.id.txt_info));
		assertTrue(reg.isFinishing());
		signsInAgain();
	}

	@Test
	public void byCodeWithARegisteredPhone() throws Exception {
		RegistrationByCodeActivity reg = registrationByCode();
		type(reg, "+37120000001");
		reg.makeRegitration(null);
		// A phone the server already knows is reported in the success dialog, not the error one,
		// and the flow ends as a completed registration.
		assertEquals("Phone is already registered", Host.text(Host.open(reg, SuccessDialogActivity.class), R.id.txt_info));
		assertTrue(reg.isFinishing());
		signsInAgain();
	}

	/**
	 * Turns XConfiguration.SELF_TEST on, then picks context-menu item 5 on the main screen, which
	 * starts RegistrationActivity.
	 */
	private RegistrationActivity registrationBySmsOrCall() {
		XConfiguration.SELF_TEST = true;
		host.main.onContextItemSelected(host.menu().findItem(5));
		return Host.open(host.main, RegistrationActivity.class);
	}

	@Test
	public void bySmsOrCall() throws Exception {
		Host.device(NEW_IMEI);
		host.launch(null);
		// Waits for the launch to flag a registration in progress before opening the registration
		// screen.
		Host.waitFor(() -> XConfiguration.REG_IN_PROGRESS);
		RegistrationActivity reg = registrationBySmsOrCall();
		reg.makeRegitration(null);
		assertEquals("choose reg type", ShadowToast.getTextOfLatestToast());
		// With no choice made, makeRegitration only toasts; once call is chosen it starts an
		// ACTION_CALL for a result, to the number with the code 666 appended after a comma.
		reg.findViewById(R.id.btn_reg_call).performClick();
		reg.makeRegitration(null);
		Intent call = shadowOf(reg).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:+10000000001,666", call.getDataString());
		// Cancel finishes the screen, so a fresh one is opened for the SMS path.
		reg.btnCancelClick(null);
		assertTrue(reg.isFinishing());
		reg = registrationBySmsOrCall();
		reg.findViewById(R.id.btn_reg_sms).performClick();
		reg.makeRegitration(null);
		// Robolectric's SmsManager shadow records the message: the same code 666 goes by SMS to a
		// second number.
		ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		assertEquals("+10000000002", sms.getDestinationAddress());
		assertEquals("666", sms.getText());
		assertEquals("Registration complete", Host.text(Host.open(reg, SuccessDialogActivity.class), R.id.txt_info));
		assertTrue(reg.isFinishing());
		signsInAgain();
	}

	@Test
	public void noAnswerAfterTenChecksIsAnError() throws Exception {
		// Here the device is Host.IMEI, so the main screen reaches ready before registration is
		// opened.
		Host.device(Host.IMEI);
		host.launch(null).ready();
		RegistrationActivity reg = registrationBySmsOrCall();
		reg.findViewById(R.id.btn_reg_sms).performClick();
		reg.makeRegitration(null);
		// Uses a larger limit of 60, since the result dialog appears only after all the checks
		// have run.
		Host.waitFor(() -> shadowOf(reg).peekNextStartedActivity(), 60);
		assertEquals("Registration failed", Host.text(Host.open(reg, ErrorDialogActivity.class), R.id.txt_info));
		assertTrue(reg.isFinishing());
		// host.sent(9) must hold exactly ten entries: the screen gives up after its tenth check
		// that gets no answer.
		assertEquals(10, host.sent(9).size());
	}
}
