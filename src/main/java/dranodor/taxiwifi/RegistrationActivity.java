/*
 * Registers the phone with the server by an SMS or by a phone call carrying the "dtmf" string from
 * the launching intent, then polls for the result. The user picks a method by pressing its button,
 * which disables that button, and makeRegitration reads which one is disabled. Once a request is
 * sent, a Timer repeatedly calls CommandHandler.CHECK_TELEPHONE. A success message reaches
 * ReceiverHandler, which onCreate registers with CommandHandler, and running out of checks ends in
 * an error dialog. shutdown unregisters the handler and stops the timer on the back, cancel and
 * destroy paths and after success or timeout.
 */
package dranodor.taxiwifi;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import dranodor.taxiwifi.companies.CompanyId;
import dranodor.taxiwifi.log.Log;
import dranodor.taxiwifi.network.CommandHandler;
import dranodor.taxiwifi.preferences.XConfiguration;
import dranodor.taxiwifi.ui.ErrorDialogActivity;
import dranodor.taxiwifi.ui.SuccessDialogActivity;

import java.util.Timer;
import java.util.TimerTask;

public class RegistrationActivity extends Activity {

	private final String	TAG					= "REGISTRATION";
	private final byte		REG_CALL			= 1;
	/**
	 * The first check runs 5 s after sending and then every 5 s; with REG_CHECK_CNT at 10, checks
	 * run at 5 to 50 s, and the run at 55 s gives up with an error.
	 */
	private final int		REG_CHECK_DELAY		= 5000;
	private final int		REG_CHECK_INTERVAL	= 5000;
	private final int		REG_CHECK_CNT		= 10;
	private int				currentIteration	= 0;
	private TextView		txtInfo				= null;
	private Button			btnSelectSms		= null;
	private Button			btnSelectCall		= null;
	private LinearLayout	layoutRegControlls	= null;
	private LinearLayout	layoutProg			= null;
	private Timer			timerRegCheck		= null;
	private TimerTask		timerRegCheckCallback	= null;
	private ReceiverHandler	handler			= new ReceiverHandler();

	public RegistrationActivity() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.registration);
		txtInfo = (TextView) findViewById(R.id.label_info);
		layoutRegControlls = (LinearLayout) findViewById(R.id.layout_reg_controlls);
		layoutProg = (LinearLayout) findViewById(R.id.layout_prog);
		btnSelectSms = (Button) findViewById(R.id.btn_reg_sms);
		btnSelectCall = (Button) findViewById(R.id.btn_reg_call);
		timerRegCheck = new Timer();
		// The task runs on the Timer's own background thread, not the UI thread.
		timerRegCheckCallback = new TimerTask() {

			@Override
			public void run() {
				if (currentIteration < REG_CHECK_CNT) {
					CommandHandler.CHECK_TELEPHONE();
					currentIteration++;
				} else {
					showErrorDialog(getString(R.string.msg_err_reg_error));
					shutdown();
					finish();
				}
			}

		};
		// When appCompId is ASIAN_EXPRESS, only the call option is offered: the SMS button is
		// hidden.
		if (XConfiguration.appCompId == CompanyId.ASIAN_EXPRESS) {
			btnSelectSms.setVisibility(View.GONE);
		}
		// Registering here lets success messages from CommandHandler reach this activity; shutdown
		// removes the registration again.
		CommandHandler.setRegCmdHandler(handler);
	}

	@Override
	public void onBackPressed() {
		Log.d(TAG, "onBackPressed()");
		shutdown();
		super.onBackPressed();
		finish();
	}

	@Override
	public void onDestroy() {
		Log.d(TAG, "onDestroy()");
		shutdown();
		super.onDestroy();
		finish();
	}

	private void shutdown() {
		Log.d(TAG, "shutdown()");
		CommandHandler.removeRegCmdHandler();
		// The fields are nulled after cancelling, so when shutdown runs again from onBackPressed,
		// btnCancelClick or onDestroy, it skips the timer work already done.
		if (timerRegCheckCallback != null) {
			timerRegCheckCallback.cancel();
			timerRegCheckCallback = null;
		}
		if (timerRegCheck != null) {
			timerRegCheck.cancel();
			timerRegCheck.purge();
			timerRegCheck = null;
		}
	}

	/**
	 * Makes a phone call to server with special dtmf tones
	 */
	private void makeRegistrationCall() {
		layoutProg.setVisibility(View.VISIBLE);
		layoutRegControlls.setVisibility(View.GONE);
		txtInfo.setText(getString(R.string.txt_registering));
		String dtmfTones = getIntent().getExtras().getString("dtmf");
		Log.d(TAG, "Sending dtmf: "+dtmfTones);
		// In a tel: URI a comma makes the dialer pause after connecting, and it then sends the
		// tones that follow.
		Intent i = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + XConfiguration.REG_CALL_NUM + "," + dtmfTones));
		startActivityForResult(i, REG_CALL);
		timerRegCheck.schedule(timerRegCheckCallback, REG_CHECK_DELAY, REG_CHECK_INTERVAL);
	}

	private void makeRegistrationSms() {
		layoutProg.setVisibility(View.VISIBLE);
		layoutRegControlls.setVisibility(View.GONE);
		txtInfo.setText(getString(R.string.txt_registering));
		SmsManager sm = SmsManager.getDefault();
		String dtmfTones = getIntent().getExtras().getString("dtmf");
		// Only IllegalArgumentException is caught, which sendTextMessage throws for an empty
		// number or text; polling is scheduled even when sending failed.
		try {
			sm.sendTextMessage(XConfiguration.REG_SMS_NUM, null, dtmfTones, null, null);
		} catch (IllegalArgumentException e) {
			Log.e(TAG, "Cannot send SMS: ", e);
			Toast.makeText(this, getString(R.string.msg_text_cannot_send_sms), Toast.LENGTH_LONG).show();
		}
		timerRegCheck.schedule(timerRegCheckCallback, REG_CHECK_DELAY, REG_CHECK_INTERVAL);
	}

	public void selectRegSms(View v) {
		Log.d(TAG, "click select sms");
		btnSelectSms.setEnabled(false);
		btnSelectCall.setEnabled(true);
	}

	public void selectRegCall(View v) {
		Log.d(TAG, "click select call");
		btnSelectSms.setEnabled(true);
		btnSelectCall.setEnabled(false);
	}

	/**
	 * A disabled button marks the chosen method; with both buttons enabled, nothing is sent and a
	 * toast asks for a choice.
	 */
	public void makeRegitration(View v) {
		Log.d(TAG, "click make registration");
		if (!btnSelectSms.isEnabled()) {
			makeRegistrationSms();
		} else if (!btnSelectCall.isEnabled()) {
			makeRegistrationCall();
		} else {
			Toast.makeText(this, "choose reg type", Toast.LENGTH_SHORT).show();
		}
	}

	public void btnCancelClick(View v) {
		Log.d(TAG, "click cancel");
		shutdown();
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REG_CALL:
			finishActivity(REG_CALL);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Shows success message in special dialog
	 */
	private void showSuccessDialog(String msg) {
		Intent intent = new Intent(this, SuccessDialogActivity.class);
		Bundle b = new Bundle();
		b.putString("$info", msg);
		intent.putExtras(b);
		startActivity(intent);
	}

	/**
	 * Shows error message in special dialog
	 */
	private void showErrorDialog(String msg) {
		Intent intent = new Intent(this, ErrorDialogActivity.class);
		Bundle b = new Bundle();
		b.putString("$info", msg);
		intent.putExtras(b);
		startActivity(intent);
	}

	private class ReceiverHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// On success the dialog is started before shutdown stops polling and the activity
			// closes.
			case CommandHandler.MSG_REGISTRATION_SUCCESS:
				showSuccessDialog(getString(R.string.msg_reg_success));
				shutdown();
				finish();
			default:
				break;
			}
		}
	}

}
