/*
 * Shows the progress layout without a title bar and logs its creation and destruction; back
 * behaves as usual.
 */
package dranodor.taxiwifi;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;

import dranodor.taxiwifi.log.Log;

/**
 * Used for show progress only
 */
public class ProgressActivity extends Activity {

	private final String TAG = "PROG";

	public ProgressActivity() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate()");
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.progress);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onDestroy() {
		Log.d(TAG, "onDestroy()");
		super.onDestroy();
		finish();
	}

}
