/*
 * Shows an error text passed in the EXTRA_INFO extra as a title-less, dialog-style screen that
 * also appears over the lock screen, and closes itself after ten seconds unless the user closes it
 * first. Every manual exit (close button, back, destroy) calls shutdown() before finishing, so the
 * pending auto-close callback is removed from the handler.
 */
package dranodor.taxiwifi.ui;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.TextView;

import dranodor.taxiwifi.R;

public class ErrorDialogActivity extends Activity {
	
	/**
	 * 1000 * 10 ms = 10 s until the screen closes itself.
	 */
	private static final long TIMEOUT = 1000 * 10;
	
	public static final String EXTRA_INFO = "$info";
	
	private TextView txtInfo;
	
	private final Handler handler = new Handler();
	
	private Runnable finishRunnable = new Runnable() {
		@Override
		public void run() {
			finish();
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_error);
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// Touches outside the window don't dismiss it; the API check skips the call on
			// platforms older than Honeycomb.
			setFinishOnTouchOutside(false);
		}
		getWindow().addFlags(LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		
		String strInfo = "";
		Bundle b = getIntent().getExtras();
		if (b != null) {
			// getString yields null when the extra is missing; the null check below then leaves
			// the layout's default text in place.
			strInfo = b.getString(EXTRA_INFO);
		}
		
		txtInfo = (TextView)findViewById(R.id.txt_info);
		if (strInfo != null) {
			txtInfo.setText(strInfo);
		}
		
		handler.postDelayed(finishRunnable, TIMEOUT);
	}
	
	@Override
	protected void onDestroy() {
		shutdown();
		super.onDestroy();
		finish();
	}
	
	@Override
	public void onBackPressed() {
		shutdown();
		finish();
	}
	
	private void shutdown() {
		handler.removeCallbacks(finishRunnable);
	};
	
	// // // EVENT HANDLERS
	public void click_btnClose(View v) {
		shutdown();
		finish();
	}
}
