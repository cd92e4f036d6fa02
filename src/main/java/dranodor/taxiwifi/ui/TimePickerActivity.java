/*
 * Lets the user pick a future date and time and returns it as a "year-MM-dd HH:mm:00" string in
 * EXTRA_DATETIME with RESULT_OK. The current moment is captured when the pickers are set up. The
 * change listeners copy each new selection into y/m/d/hour/min, and click_btnOk compares those
 * with the captured moment field by field. A selection that isn't later than that moment returns
 * RESULT_CANCELED, and so do all other exits.
 */
package dranodor.taxiwifi.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.DatePicker;
import android.widget.TimePicker;

import dranodor.taxiwifi.R;

import java.util.Calendar;

public class TimePickerActivity extends Activity {
	
	public static final String EXTRA_DATETIME = "$datetime";
	
	private DatePicker datePicker;
	private TimePicker timePicker;
	
	/**
	 * Selected values, kept up to date by the listeners; m is zero-based, as in Calendar and
	 * DatePicker.
	 */
	private int y, m, d, hour, min;
	
	/**
	 * Moment captured during setup; the OK check compares against it, not against the time of the
	 * click.
	 */
	private int cur_y, cur_m, cur_d, cur_hour, cur_min;
	private DatePicker.OnDateChangedListener dateChangeListener = new DatePicker.OnDateChangedListener() {
		@Override
		public void onDateChanged(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			y = year;
			m = monthOfYear;
			d = dayOfMonth;
		}
	};
	private TimePicker.OnTimeChangedListener timeChangeListener = new TimePicker.OnTimeChangedListener() {
		@Override
		public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
			hour = hourOfDay;
			min = minute;
		}
	};
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.time_picker);
        
        datePicker = (DatePicker)findViewById(R.id.datePicker);
        timePicker = (TimePicker)findViewById(R.id.timePicker);
        
        setupDatePicker();
        setupTimePicker();
	}
	
	private void setupDatePicker() {
		Calendar c = Calendar.getInstance();
		cur_y = c.get(Calendar.YEAR);
		cur_m = c.get(Calendar.MONTH);
		cur_d = c.get(Calendar.DAY_OF_MONTH);
		
		y = cur_y;
		m = cur_m;
		d = cur_d;
		// y/m/d are seeded just before init because the listener fires only on later changes.
		datePicker.init(y, m, d, dateChangeListener); 
	}
	
	private void setupTimePicker() {
		timePicker.setIs24HourView(true); 
		timePicker.setOnTimeChangedListener(timeChangeListener);
		
		// The hour and minute are read back from the picker, which starts at the current time,
		// while the date comes from Calendar.
		cur_hour = timePicker.getCurrentHour();
		hour = cur_hour;
		
		cur_min = timePicker.getCurrentMinute();
		min = cur_min;
	}
	
	/**
	 * Pads to two digits: 7 gives "07", 12 stays "12".
	 */
	private static String pad(int c) {
	    return c >= 10 ? String.valueOf(c) : "0" + String.valueOf(c);
	}
	
	@Override
    public void onBackPressed() {
		super.onBackPressed();
		
		setResult(RESULT_CANCELED);
		finish();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		setResult(RESULT_CANCELED);
		finish();
	}
	
	/* EVENT HANDLERS */
	public void click_btnCancel(View v) {
		setResult(RESULT_CANCELED);
		finish();
	}
	
	
	public void click_btnOk(View v) {
		boolean isGreaterDate = false;
		// Compares from year down to minute. The first field that differs decides the result, and
		// an exactly equal moment leaves the flag false.
		if (y > cur_y) {
			isGreaterDate = true;
		} else if (y == cur_y) {
			if (m > cur_m) {
				isGreaterDate = true;
			} else if (m == cur_m) {
				if (d > cur_d) {
					isGreaterDate = true;
				} else if (d == cur_d) {
					if (hour > cur_hour) {
						isGreaterDate = true;
					} else if (hour == cur_hour) {
						if (min > cur_min) {
							isGreaterDate = true;
						} else if (min == cur_min) {
							isGreaterDate = false;		// date/time equals!
						}
					}
				}
			}
		}
		
		if (isGreaterDate) {
			// Example: m=0, d=5, hour=9, min=3 gives "-01-05 09:03:00" after the year. The month
			// is shifted back to one-based, and the year is printed unpadded.
			String datetime = String.format("%s-%s-%s %s:%s:00"
					, y, pad(m+1), pad(d), pad(hour), pad(min));
			Intent intent = new Intent();
			intent.putExtra(EXTRA_DATETIME, datetime);
			setResult(RESULT_OK, intent);
			finish();
		} else {
			setResult(RESULT_CANCELED);
			finish();
		}
	}
}
