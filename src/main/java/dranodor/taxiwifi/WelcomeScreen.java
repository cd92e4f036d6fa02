package dranodor.taxiwifi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.widget.ImageView;
import android.widget.TextView;

import dranodor.taxiwifi.companies.CompanyId;
import dranodor.taxiwifi.log.Log;
import dranodor.taxiwifi.preferences.XConfiguration;

/**
 * Welcome screen shown right after app started. Is a first activity. Test
 * prerequisites and finish execution while starting main activity
 * {@link TaxiWifiActivity}.
 * 
 */
public class WelcomeScreen extends Activity {
	/** Sign for logger messages. */
	private final String TAG = "WelcomeScreen";

	/**
	 * Splash delay in milliseconds, e.g. 2000 gives a 2 second pause; zero starts the main
	 * activity at once without sleeping.
	 */
	private short WELCOME_SCREEN_DISPLAY = 2000;

	private ImageView imgAppLogo;

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		StringBuffer sb = new StringBuffer();
		sb.append("==========================================================================\n");
		sb.append("Launching DRANODOR\n");
		sb.append("==========================================================================");
		Log.i(TAG, sb.toString());

		// set default values
		XConfiguration.STARTED_FROM_LAUNCHER = false;
		// These fields are static and survive between launches in the same process, so they are
		// reset before the launch extras are read.
		XConfiguration.companies = null;

		// check if activity was started from the application Launcher with
		// parameters
		// if start from the Launcher - then set {@link
		// XConfiguration.STARTED_FROM_LAUNCHER} as true;

		Bundle bundle = getIntent().getExtras();
		// Any extras select the black layout, but STARTED_FROM_LAUNCHER becomes true only when a
		// non-empty "$companies" array is present.
		if (bundle != null) {
			Log.d(TAG, "Found launcher parameters");

			int[] companies = bundle.getIntArray("$companies");
			if (companies != null && companies.length != 0) {

				Log.d(TAG, "Found " + companies.length + " companies");
				XConfiguration.STARTED_FROM_LAUNCHER = true;
				XConfiguration.companies = new int[companies.length];
				System.arraycopy(companies, 0, XConfiguration.companies, 0,
						companies.length);
			}
			// black screen
			setContentView(R.layout.welcome_black);

		} else {

			// welcome XTAXER screen
			setContentView(R.layout.welcome_screen);

			imgAppLogo = (ImageView) findViewById(R.id.img_app_logo);
			imgAppLogo
					.setImageDrawable(getResources().getDrawable(
							R.drawable.app_logo_taxiwifi));
		}

		// set application company Id
		XConfiguration.appCompId = getAppCompPackageId();

		// test functionality
		if (checkInternetConnection() && isSDcardPresent() && configure()) {

			// thread wait execution in separated thread
			welcomeThread.setName("WelcomeScreenThread");
			welcomeThread.start();
		}
	}

	/**
	 * Check internet connection before application start. If internet
	 * connection is not exists - then warn user about it.
	 * 
	 * @return true, if an active network is available and connected
	 */
	private boolean checkInternetConnection() {

		boolean isInternetEnabled = true;

		// check the active network
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm.getActiveNetworkInfo() != null
				&& cm.getActiveNetworkInfo().isAvailable()
				&& cm.getActiveNetworkInfo().isConnected()) {
			isInternetEnabled = true;
		} else {
			// show error message
			TextView txtWelcomeErrorMsg = (TextView) findViewById(R.id.text_welcome_state);
			txtWelcomeErrorMsg.setText(getString(R.string.msg_txt_no_internet));

			isInternetEnabled = false;
		}

		return isInternetEnabled;
	}

	/**
	 * Configure application. On this step we gather needed parameters and test
	 * is it possible to proceed with application normal operation. If some
	 * parameters are missing or incorrect - warn user.
	 * 
	 * @return true, if configured and no errors found
	 */
	private boolean configure() {
		boolean isConfigured = true;

		// clear configuration
		XConfiguration.clear();

		// get IMEI
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		String imei = null;
		String simsn = null;
		String imsi = null;

		if (!XConfiguration.IS_EMULATED) {
			imei = telephonyManager.getDeviceId();
			simsn = telephonyManager.getSimSerialNumber();
			imsi = telephonyManager.getSubscriberId();
		} else {
			// for emulator
			imei = XConfiguration.EMULATED_IMEI;
			simsn = XConfiguration.EMULATED_SIMSN;
			imsi = XConfiguration.EMULATED_IMSI;
		}
		// take gathered values if present
		if (imei != null) {
			XConfiguration.IMEI = imei;
		}
		if (simsn != null) {
			XConfiguration.SIMSN = simsn;
		}
		if (imsi != null) {
			XConfiguration.IMSI = imsi;
		}

		// if some parameters are empty then show error message
		if (XConfiguration.IMEI.equals("")) {
			// IMEI is empty - show error message
			TextView txtWelcomeErrorMsg = (TextView) findViewById(R.id.text_welcome_state);
			txtWelcomeErrorMsg.setText(getString(R.string.msg_err_no_imei));

			isConfigured = false;

		} else if (XConfiguration.SIMSN.equals("")) {
			// SIMSN is empty - show error message
			TextView txtWelcomeErrorMsg = (TextView) findViewById(R.id.text_welcome_state);
			txtWelcomeErrorMsg.setText(getString(R.string.msg_err_no_simsn));

			isConfigured = false;

		} else if (XConfiguration.IMSI.equals("")) {
			// IMSI is empty - show error message
			TextView txtWelcomeErrorMsg = (TextView) findViewById(R.id.text_welcome_state);
			txtWelcomeErrorMsg.setText(getString(R.string.msg_err_no_imsi));

			isConfigured = false;

		} else {
			// all REQUIRED parameters are present, test others
			int netType = telephonyManager.getNetworkType();
			Log.d(TAG, String.format("Network type: %d", netType));

			// if package of application is a base one, ignore this test
			if (!getApplicationInfo().packageName
					.equals("citytaxi.dranodor")
					&& !getApplicationInfo().packageName
							.equals("dranodor.taxiwifi")) {
				if (netType == TelephonyManager.NETWORK_TYPE_UNKNOWN) {
					// NETWORK is not specified - show error message
					TextView txtWelcomeErrorMsg = (TextView) findViewById(R.id.text_welcome_state);
					txtWelcomeErrorMsg.setText(getString(R.string.msg_err_no_network));

					isConfigured = false;
				}

			} else {
				Log.w(TAG, "Do not check network type for this package");
			}
		}

		return isConfigured;
	}

	/**
	 * Checks if is sd card present and available for using.
	 * 
	 * @return true, if it is
	 */
	private boolean isSDcardPresent() {
		boolean isSDCardPresent = true;

		// Only MEDIA_MOUNTED passes. A removed card gets its own message; every other state,
		// including read-only, gets the generic access message.
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			isSDCardPresent = true;
		} else if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_REMOVED)) {

			// show error prompt
			TextView txtWelcomeErrorMsg = (TextView) findViewById(R.id.text_welcome_state);
			txtWelcomeErrorMsg.setText(getString(R.string.msg_text_no_sd_card_found));

			isSDCardPresent = false;
		} else {

			// show error prompt
			TextView txtWelcomeErrorMsg = (TextView) findViewById(R.id.text_welcome_state);
			txtWelcomeErrorMsg.setText(getString(R.string.msg_text_cannot_access_sd_card));

			isSDCardPresent = false;
		}
		return isSDCardPresent;
	}

	/**
	 * Checks if is baltic app installed.
	 * 
	 * @return true, if is baltic app installed
	 */
	@SuppressWarnings("unused")
	private boolean isBalticAppInstalled() {
		boolean result = false;
		PackageManager pm = getPackageManager();
		try {
			pm.getPackageInfo("lv.baltictaxi", PackageManager.GET_ACTIVITIES);
			result = true;
		} catch (PackageManager.NameNotFoundException e) {
			Log.w(TAG, "No BalticApp found", e);
			result = false;
		}
		return result;
	}

	/**
	 * Thread process parameters and take care about running main activity. It
	 * wait predefined in a {@link #WELCOME_SCREEN_DISPLAY} time period while
	 * showing this view.
	 */
	private Thread welcomeThread = new Thread() {
		/*
		 * (non-Javadoc)
		 * 
		 * @see java.lang.Thread#run()
		 */
		@Override
		public void run() {
			StringBuffer sb = new StringBuffer();
			sb.append("==========================================================================\n");
			sb.append("Starting XTAXER\n");
			sb.append("==========================================================================");
			Log.i(TAG, sb.toString());

			// This runs off the main thread; startActivity and finish are called directly from
			// here.
			if (WELCOME_SCREEN_DISPLAY == 0) {

				// start normal main app view
				startActivity(new Intent(WelcomeScreen.this,
						TaxiWifiActivity.class));

				// disable splash active
				WelcomeScreen.this.finish();
			} else {
				try {
					// Splash screen pause
					sleep(WELCOME_SCREEN_DISPLAY);
				} catch (InterruptedException e) {
					e.printStackTrace();
				} finally {
					startActivity(new Intent(WelcomeScreen.this,
							TaxiWifiActivity.class));

					// disable splash active
					WelcomeScreen.this.finish();
				}
			}
		}
	};

	/**
	 * Gets the application company id. It set accordingly to the application
	 * package name.
	 * 
	 * @return the app comp id
	 */
	private int getAppCompPackageId() {
		String pkgName = getApplicationInfo().packageName;

		// The company id is derived solely from the installed package name.
		return CompanyId.getAppCompPkgId(pkgName);
	}
}
