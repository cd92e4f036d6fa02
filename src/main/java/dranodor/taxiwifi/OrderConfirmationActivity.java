/*
 * Lets the user confirm a taxi order with one company. The screen shows the company, prefills
 * street and house from XConfiguration.currentAddress, and accepts notes plus an optional time
 * from TimePickerActivity. On confirm it first checks AvailableCompanies and shows
 * ErrorDialogActivity if the company is unavailable. Otherwise it sends CommandHandler.MKPO when a
 * time was picked, or CommandHandler.MKORD when none was, closing on success and showing a toast
 * on failure.
 */
package dranodor.taxiwifi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import dranodor.taxiwifi.companies.Company;
import dranodor.taxiwifi.companies.CompanyManager;
import dranodor.taxiwifi.network.CommandHandler;
import dranodor.taxiwifi.preferences.XConfiguration;
import dranodor.taxiwifi.ui.ErrorDialogActivity;
import dranodor.taxiwifi.ui.TimePickerActivity;
import dranodor.taxiwifi.utils.Address;
import dranodor.taxiwifi.utils.AvailableCompanies;

import com.google.android.gms.maps.model.LatLng;

public class OrderConfirmationActivity extends Activity {

	private Company			company				= null;
	private Address			currentAddress		= null;
	private LatLng			manualLocation		= null;
	private TextView		txtCompany			= null;
	private TextView		txtCompanySlogan	= null;
	private EditText		txtNotes			= null;
	private EditText		txtStreet			= null;
	private EditText		txtHome				= null;
	private TextView		txtTimeChooser		= null;
	private ImageView		ic_car				= null;
	private String			pickedTime			= null;

	/**
	 * Request code matched in onActivityResult to recognise the time picker's result.
	 */
	private final byte	CODE_TIMEPICKER	= 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.order_confirmation);
		Bundle extras = getIntent().getExtras();
		int compId = extras.getInt("$compid");
		// The manual location may be absent; getParcelable then returns null, and that null is
		// passed on to the order command.
		manualLocation = (LatLng) extras.getParcelable("$manloc");
		company = CompanyManager.getById(compId);
		// Read once at creation, so the prefill and the comparison in click_btnConfirm use this
		// snapshot.
		currentAddress = XConfiguration.currentAddress;
		txtCompany = (TextView) findViewById(R.id.txt_name);
		txtCompanySlogan = (TextView) findViewById(R.id.txt_slogan);
		ic_car = (ImageView) findViewById(R.id.img_car);
		txtTimeChooser = (TextView) findViewById(R.id.txt_time_chooser);
		txtTimeChooser.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivityForResult(new Intent(OrderConfirmationActivity.this, TimePickerActivity.class), CODE_TIMEPICKER);
			}
		});
		txtStreet = (EditText) findViewById(R.id.txt_adj_street);
		txtHome = (EditText) findViewById(R.id.txt_adj_home);
		txtNotes = (EditText) findViewById(R.id.txt_notes);
		init();
	}

	private void init() {
		txtCompany.setText(company.getName().toUpperCase());
		txtCompanySlogan.setText(company.getMotto());
		ic_car.setImageDrawable(company.getCarMarker());
		if (currentAddress != null) {
			// The street is shown upper-cased, so click_btnConfirm compares the edited text
			// against the upper-cased original.
			txtStreet.setText(currentAddress.getStreet().toUpperCase());
			txtHome.setText(currentAddress.getHome());
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		finish();
	}

	public void click_btnCancel(View v) {
		finish();
	}

	public void click_btnConfirm(View v) {
		if (!AvailableCompanies.isAvailable(company.getId())) {
			showErrorDialog(String.format(getString(R.string.msg_err_server_down), company.name));
		} else {
			boolean MKO_SENT;
			Address adjAddr = null;
			String street = txtStreet.getText().toString();
			String home = txtHome.getText().toString();
			// adjAddr stays null unless street or house was edited; for example, changing house 12
			// to 14 on the same street builds a new Address that keeps the original city.
			if (street != null && home != null && currentAddress != null) {
				if (!street.equals(currentAddress.getStreet().toUpperCase()) || !home.equals(currentAddress.getHome())) {
					adjAddr = new Address(currentAddress.getCity(), street, home);
				}
			}
			String notes = txtNotes.getText().toString();
			// pickedTime is non-null only after the picker returned RESULT_OK with a $datetime
			// extra.
			if (pickedTime != null) {
				MKO_SENT = CommandHandler.MKPO(company.getId(), pickedTime, notes, adjAddr, manualLocation);
				if (MKO_SENT) finish();
				else Toast.makeText(this, getString(R.string.msg_mko_not_sent), Toast.LENGTH_LONG).show();
			} else {
				MKO_SENT = CommandHandler.MKORD(company.getId(), notes, adjAddr, manualLocation);
				if (MKO_SENT) finish();
				else Toast.makeText(this, getString(R.string.msg_mko_not_sent), Toast.LENGTH_LONG).show();
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case CODE_TIMEPICKER:
			// Any result other than OK, such as a cancelled picker, clears the chosen time and
			// shows the 'now' text again.
			if (resultCode == RESULT_OK) {
				pickedTime = data.getStringExtra("$datetime");
				if (pickedTime != null) txtTimeChooser.setText(pickedTime);
			} else {
				pickedTime = null;
				txtTimeChooser.setText(R.string.txt_now);
			}
		default:
			break;
		}
	}

	private void showErrorDialog(String msg) {
		// The message reaches the dialog under the $info extra.
		Intent intent = new Intent(this, ErrorDialogActivity.class);
		Bundle b = new Bundle();
		b.putString("$info", msg);
		intent.putExtras(b);
		startActivity(intent);
	}

}
