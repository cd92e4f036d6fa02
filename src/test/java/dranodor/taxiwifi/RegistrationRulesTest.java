/*
 * Robolectric tests that map each numeric result from the registration and authorisation responses
 * to its user-facing text, and build RegistrationActivity for one company id. The text checks need
 * only the application context. The screen test sets the static XConfiguration.appCompId before
 * building the activity and puts it back to 0 in finally, because a static field outlives the test
 * and would leak into later ones.
 */
package dranodor.taxiwifi;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import dranodor.taxiwifi.network.commands.AuthResponse;
import dranodor.taxiwifi.network.commands.RegisterByCodeAcceptResponse;
import dranodor.taxiwifi.network.commands.RegisterByCodeResponse;
import dranodor.taxiwifi.preferences.XConfiguration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Each refusal code has its own text; app 65 registers by call only. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationRulesTest {
	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void eachCodeShowsItsOwnText() {
		RegisterByCodeResponse byCode = new RegisterByCodeResponse();
		assertEquals("Code sent", byCode.getStatus(context, 0));
		assertEquals("Phone is already registered", byCode.getStatus(context, 1));
		assertEquals("Wrong phone number", byCode.getStatus(context, 2));
		assertEquals("Cannot send the code", byCode.getStatus(context, 3));
		// Code 9 has no text of its own, so the expected string is the code followed by a generic
		// registration error.
		assertEquals("9 - registration error", byCode.getStatus(context, 9));
		RegisterByCodeAcceptResponse accept = new RegisterByCodeAcceptResponse();
		assertEquals("Registration complete", accept.getStatus(context, 0));
		assertEquals("Code expired", accept.getStatus(context, 1));
		assertEquals("Registration error", accept.getStatus(context, 2));
		assertEquals("Wrong code", accept.getStatus(context, 3));
		AuthResponse auth = new AuthResponse();
		String[] texts = {"Authorisation failed", "Unknown device", "Device is blocked",
				"Wrong protocol version", "Wrong application version", "Company is not available"};
		for (int code = 0; code < texts.length; code++) {
			// AEC_FAIL_CODE is a public field that getFailStatus reads, so each pass sets it and
			// codes 0 to 5 pick texts[code].
			auth.AEC_FAIL_CODE = code;
			assertEquals(texts[code], auth.getFailStatus(context));
		}
		// 666 has its own server-error text, while 7, just past the table, falls back to the code
		// followed by a generic message.
		auth.AEC_FAIL_CODE = 666;
		assertEquals("Server error", auth.getFailStatus(context));
		auth.AEC_FAIL_CODE = 7;
		assertEquals("7 - authorisation error", auth.getFailStatus(context));
	}

	@Test
	public void appSixtyFiveHidesTheSmsChoice() {
		XConfiguration.appCompId = 65;
		try {
			// setup() runs the full start of the activity, so the visibility of both buttons is
			// already settled when it is read.
			RegistrationActivity reg = Robolectric.buildActivity(RegistrationActivity.class,
					new Intent().putExtra("dtmf", "1234")).setup().get();
			assertEquals(View.GONE, reg.findViewById(R.id.btn_reg_sms).getVisibility());
			assertEquals(View.VISIBLE, reg.findViewById(R.id.btn_reg_call).getVisibility());
		} finally {
			XConfiguration.appCompId = 0;
		}
	}
}
