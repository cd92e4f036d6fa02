package dranodor.taxiwifi;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WelcomeScreenTest {
	@Test
	public void goodDeviceOpensMainScreen() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_PHONE_STATE);
		TelephonyManager tm = RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class);
		shadowOf(tm).setDeviceId("356938035643809");
		shadowOf(tm).setSimSerialNumber("8937100000000000001");
		shadowOf(tm).setSubscriberId("247010000000001");
		WelcomeScreen w = Robolectric.buildActivity(WelcomeScreen.class).setup().get();
		Thread.sleep(2500);
		Intent next = shadowOf(w).getNextStartedActivity();
		assertEquals(TaxiWifiActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("", ((TextView) w.findViewById(R.id.text_welcome_state)).getText().toString());
	}
}
