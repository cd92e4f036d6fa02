/*
 * Runs a two-step phone registration: the phone number typed by the user is sent through
 * CommandHandler, and after a matching reply the same input field collects a code that is sent for
 * acceptance. Replies arrive as Messages on ReceiverHandler, which onCreate registers with
 * CommandHandler and shutdown removes on cancel, back or destroy. Each reply either moves the form
 * to the code step, shows a success dialog activity and finishes, or shows an error dialog and
 * returns to the phone prompt.
 */
package dranodor.taxiwifi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import dranodor.taxiwifi.log.Log;
import dranodor.taxiwifi.network.CommandHandler;
import dranodor.taxiwifi.network.commands.RegisterByCodeAcceptResponse;
import dranodor.taxiwifi.network.commands.RegisterByCodeResponse;
import dranodor.taxiwifi.ui.ErrorDialogActivity;
import dranodor.taxiwifi.ui.SuccessDialogActivity;

/**
 * The Class RegistrationByCodeActivity.<br>
 * Displaying screen for phone registration.
 */
public class RegistrationByCodeActivity extends Activity {

	/** The Constant TAG. */
	private final String TAG = RegistrationByCodeActivity.class.getSimpleName();

	/** The handler {@link ReceiverHandler}. */
	private ReceiverHandler handler = new ReceiverHandler();

	/**
	 * Holds the prompt for the current step, or the progress text while a request is pending.
	 */
	private TextView txtInfo;

	/**
	 * One field serves both steps; showPhoneRequest and showCodeRequest clear it and swap its
	 * hint, so text typed in one step never carries into the next.
	 */
	private EditText txtPhoneCode;

	/**
	 * These two layouts are shown alternately: progress while waiting for a reply, the input
	 * controls otherwise.
	 */
	private LinearLayout layoutRegControlls;
	private LinearLayout layoutProg;

	/**
	 * Only one of these buttons is visible at a time, chosen by the current step.
	 */
	private Button btnRegister, btnConfirm;

	/**
	 * Called when the activity is first created.
	 * 
	 * @param savedInstanceState
	 *            the saved instance state
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.registration_by_code);

		txtInfo = (TextView) findViewById(R.id.label_info);
		txtPhoneCode = (EditText) findViewById(R.id.txt_phone_code);
		layoutRegControlls = (LinearLayout) findViewById(R.id.layout_reg_controlls);
		layoutProg = (LinearLayout) findViewById(R.id.layout_prog);

		btnRegister = (Button) findViewById(R.id.btn_register);
		btnConfirm = (Button) findViewById(R.id.btn_register_confirm);

		// The screen always starts at the phone step; views are looked up first because this call
		// and later replies change them.
		showPhoneRequest();

		// save command handler to the CommandHandler
		CommandHandler.setRegCmdHandler(handler);

	}

	/**
	 * Called on back button pressed.
	 */
	@Override
	public void onBackPressed() {
		Log.d(TAG, "onBackPressed()");
		shutdown();
		super.onBackPressed();
		finish();
	}

	/**
	 * Called on application destroy. This happens when Activity finished and
	 * system ready to activity can be killed if needed.
	 */
	@Override
	public void onDestroy() {
		Log.d(TAG, "onDestroy()");
		shutdown();
		super.onDestroy();
		finish();
	}

	/**
	 * Shutdown.
	 */
	private void shutdown() {
		Log.d(TAG, "shutdown()");

		// remove handler used for communication with main activity
		CommandHandler.removeRegCmdHandler();
	}

	public void btnCancelClick(View view) {
		Log.d(TAG, "click cancel");

		// do shutdown
		shutdown();

		// finish activity
		finish();
	}

	/**
	 * Hiding the controls keeps either button from being pressed again until a reply restores
	 * them.
	 */
	private void showProgress() {
		layoutProg.setVisibility(View.VISIBLE);
		layoutRegControlls.setVisibility(View.GONE);

		txtInfo.setText(getString(R.string.txt_registering));
	}

	private void showPhoneRequest() {
		layoutProg.setVisibility(View.GONE);
		layoutRegControlls.setVisibility(View.VISIBLE);

		txtInfo.setText(getString(R.string.txt_reg_info_code));
		txtPhoneCode.setText("");
		txtPhoneCode.setHint("phone mumber");

		btnRegister.setVisibility(View.VISIBLE);
		btnConfirm.setVisibility(View.GONE);
	}

	private void showCodeRequest() {
		layoutProg.setVisibility(View.GONE);
		layoutRegControlls.setVisibility(View.VISIBLE);

		txtInfo.setText(getString(R.string.txt_reg_enter_code));
		txtPhoneCode.setText("");
		txtPhoneCode.setHint("code");

		btnRegister.setVisibility(View.GONE);
		btnConfirm.setVisibility(View.VISIBLE);
	}

	/**
	 * Empty input only shows a toast; nothing is sent and the form stays as it is.
	 */
	public void makeRegitration(View view) {
		Log.d(TAG, "click make registration");

		String phoneNum = txtPhoneCode.getText().toString();
		if (!TextUtils.isEmpty(phoneNum)) {

			// show progress
			showProgress();

			// make registration
			CommandHandler.REGISTRATION_BY_CODE(phoneNum);

		} else {
			// show error message
			Toast.makeText(this, "enter phone num", Toast.LENGTH_SHORT).show();
		}

	}

	public void makeRegitrationAccept(View view) {
		Log.d(TAG, "click accept registration");

		String code = txtPhoneCode.getText().toString();
		if (!TextUtils.isEmpty(code)) {

			// show progress
			showProgress();

			// make registration
			CommandHandler.REGISTRATION_ACCEPT_BY_CODE(code);

		} else {
			// show error message
			Toast.makeText(this, "enter code", Toast.LENGTH_SHORT).show();
		}

	}

	/**
	 * Dispatches on msg.what and casts msg.obj to the response type of that command; any other
	 * message code is ignored.
	 */
	private class ReceiverHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			// registration by code response
			case CommandHandler.MSG_REGISTRATION_BY_CODE:
				processRegistrationByCode((RegisterByCodeResponse) msg.obj);
				break;
			// registration accept by code response
			case CommandHandler.MSG_REGISTRATION_ACCEPT_BY_CODE:
				processRegistrationAcceptByCode((RegisterByCodeAcceptResponse) msg.obj);
				break;
			default:
				break;
			}

		}
	};

	private void processRegistrationByCode(RegisterByCodeResponse response) {
		Log.d(TAG, "RegisterByCodeResponse received");

		// ERROR 0 moves on to the code step, and ERROR 1 is reported as success and ends
		// registration without asking for a code. Any other value, for example 2, shows an error
		// dialog and resets to the phone prompt.
		if (response.ERROR == 0) {

			showCodeRequest();

		} else if (response.ERROR == 1) {

			// show OK information message
			showSuccessDialog(response.getStatus(this, response.ERROR));
			shutdown();
			finish();

		} else {
			// show ERROR information message
			showErrorDialog(response.getStatus(this, response.ERROR));

			showPhoneRequest();
		}
	}

	private void processRegistrationAcceptByCode(
			RegisterByCodeAcceptResponse response) {
		Log.d(TAG, "RegisterByCodeAcceptResponse received");

		// Only ERROR 0 is accepted here; any other value returns to the phone step, not the code
		// step, so the user must enter the number again.
		if (response.ERROR == 0) {

			// show OK information message
			showSuccessDialog(response.getStatus(this, response.ERROR));
			shutdown();
			finish();

		} else {
			// show ERROR information message
			showErrorDialog(response.getStatus(this, response.ERROR));

			showPhoneRequest();
		}
	}

	/**
	 * The dialog activity gets its text under the "$info" extra; showErrorDialog uses the same
	 * key.
	 */
	private void showSuccessDialog(String msg) {
		Intent i = new Intent(this, SuccessDialogActivity.class);
		Bundle b = new Bundle();
		b.putString("$info", msg);

		i.putExtras(b);
		startActivity(i);
	}

	private void showErrorDialog(String msg) {
		Intent i = new Intent(this, ErrorDialogActivity.class);
		Bundle b = new Bundle();
		b.putString("$info", msg);

		i.putExtras(b);
		startActivity(i);
	}
}
