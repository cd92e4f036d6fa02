/*
 * Builds the dialog and time-picker screens directly with Robolectric and checks their text,
 * buttons and timeouts. pass advances only the main looper's clock, with no real waiting, so each
 * auto-close timer can be checked to within 100 ms on either side.
 */
package dranodor.taxiwifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.DatePicker;
import android.widget.TimePicker;

import dranodor.taxiwifi.ui.ErrorDialogActivity;
import dranodor.taxiwifi.ui.SuccessDialogActivity;
import dranodor.taxiwifi.ui.TimePickerActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DialogsTest {
	private static <T extends Activity> T open(Class<T> cls, String info) {
		return Robolectric.buildActivity(cls, new Intent().putExtra("$info", info)).setup().get();
	}

	private static void pass(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	@Test
	public void errorDialogShowsTextClosesOnButtonAndAfterTenSeconds() {
		ErrorDialogActivity error = open(ErrorDialogActivity.class, "Order rejected");
		assertEquals("Order rejected", Host.text(error, R.id.txt_info));
		error.click_btnClose(null);
		assertTrue(error.isFinishing());
		error = open(ErrorDialogActivity.class, "x");
		// 9900 ms later the error dialog is still open. After 200 ms more, which is past 10 s, it
		// has finished.
		pass(9900);
		assertFalse(error.isFinishing());
		pass(200);
		assertTrue(error.isFinishing());
	}

	@Test
	public void successDialogShowsTextClosesOnButtonAndAfterThreeSeconds() {
		SuccessDialogActivity success = open(SuccessDialogActivity.class, "Registration complete");
		assertEquals("Registration complete", Host.text(success, R.id.txt_info));
		success.click_btnOk(null);
		assertTrue(success.isFinishing());
		success = open(SuccessDialogActivity.class, "x");
		// The same check for the success dialog's 3 s timeout: still open at 2900 ms and finished
		// by 3100 ms.
		pass(2900);
		assertFalse(success.isFinishing());
		pass(200);
		assertTrue(success.isFinishing());
	}

	private static TimePickerActivity picker() {
		return Robolectric.buildActivity(TimePickerActivity.class).setup().get();
	}

	@Test
	public void timePickerReturnsOnlyALaterMoment() {
		TimePickerActivity later = picker();
		DatePicker date = later.findViewById(R.id.datePicker);
		int year = date.getYear();
		// A date a year ahead. Months count from 0, so month 0, day 5 at 9:07 comes back as the
		// year followed by -01-05 09:07:00.
		date.updateDate(year + 1, 0, 5);
		TimePicker time = later.findViewById(R.id.timePicker);
		time.setHour(9);
		time.setMinute(7);
		later.click_btnOk(null);
		assertEquals(Activity.RESULT_OK, shadowOf(later).getResultCode());
		assertEquals((year + 1) + "-01-05 09:07:00",
				shadowOf(later).getResultIntent().getStringExtra(TimePickerActivity.EXTRA_DATETIME));

		TimePickerActivity same = picker();
		// Left at its starting moment, the picker cancels and returns no intent, so a moment that
		// is not later than now is refused.
		same.click_btnOk(null);
		assertEquals(Activity.RESULT_CANCELED, shadowOf(same).getResultCode());
		assertNull(shadowOf(same).getResultIntent());

		// Month 11, day 31 of last year lies in the past, so it also cancels.
		TimePickerActivity earlier = picker();
		((DatePicker) earlier.findViewById(R.id.datePicker)).updateDate(year - 1, 11, 31);
		earlier.click_btnOk(null);
		assertEquals(Activity.RESULT_CANCELED, shadowOf(earlier).getResultCode());

		TimePickerActivity cancelled = picker();
		// The cancel button finishes the screen with RESULT_CANCELED.
		cancelled.click_btnCancel(null);
		assertTrue(cancelled.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).getResultCode());
	}
}
