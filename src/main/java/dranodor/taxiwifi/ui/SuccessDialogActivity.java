/*
 * Shows a confirmation text from the EXTRA_INFO extra in a title-less, dialog-style screen over
 * the lock screen and closes itself after three seconds. The auto-close runnable and each manual
 * exit (OK button, back, destroy) call shutdown() before finishing, which drops any pending
 * callback so finish isn't triggered again later.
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

public class SuccessDialogActivity extends Activity {

	/**
	 * 1000 * 3 ms = 3 s until the screen closes itself.
	 */
	private static final long TIMEOUT = 1000 * 3;
	
	public static final String EXTRA_INFO = "$info";
	
	private TextView txtInfo;
	
	private final Handler handler = new Handler();
	
	private Runnable finishRunnable = new Runnable() {
		@Override
		public void run() {
			shutdown();
			finish();
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_success);
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// Touches outside the window don't dismiss it; the API check skips the call on
			// platforms older than Honeycomb.
			setFinishOnTouchOutside(false);
		}
		getWindow().addFlags(LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		
		String strInfo = "";
		Bundle b = getIntent().getExtras();
		if (b != null) {
			// A missing extra gives null, and the null check below then keeps the layout's default
			// text.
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
	public void click_btnOk(View v) {
		shutdown();
		finish();
	}
}
