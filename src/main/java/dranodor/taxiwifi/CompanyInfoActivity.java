/*
 * Shows the details of one taxi company, chosen by the int id passed under EXTRA_CMP_ID and looked
 * up through CompanyManager. onCreate binds the views and registers the activity as click listener
 * for the OK button and the two call buttons. It then calls init, which fills the views from the
 * Company and its Tariff. onClick routes clicks by view id: OK finishes the activity, and each
 * call button dials the matching company phone through makeCall.
 */
package dranodor.taxiwifi;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import dranodor.taxiwifi.companies.Company;
import dranodor.taxiwifi.companies.CompanyManager;
import dranodor.taxiwifi.network.commands.Tariff;

public class CompanyInfoActivity extends Activity implements OnClickListener {

	private Company			company			= null;
	private TextView		txtCompName		= null;
	private TextView		txtFare1		= null;
	private TextView		txtFare2		= null;
	private TextView		txtFare3		= null;
	private TextView		txtPhone1		= null;
	private TextView		txtPhone2		= null;
	private TextView		txtCompSlogan	= null;
	private TextView		txtBankCards	= null;
	private TextView		txtClientCards	= null;
	private TextView		txtWifi			= null;
	private LinearLayout	lPhone1			= null;
	private LinearLayout	lPhone2			= null;
	private Button			btnOk			= null;
	private ImageView		ic_car			= null;
	private ImageView		btnPhone1		= null;
	private ImageView		btnPhone2		= null;
	/**
	 * Extras key for the company id; callers must put an int under it, since onCreate reads it
	 * with getInt.
	 */
	public final static String EXTRA_CMP_ID = "$compid";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.company_info);
		// getExtras() must be non-null here; if the key is missing, getInt returns its default of
		// 0, and that id is passed to CompanyManager.getById as is.
		int id = getIntent().getExtras().getInt(EXTRA_CMP_ID);
		company = CompanyManager.getById(id);

		txtCompName = (TextView) findViewById(R.id.txt_name);
		txtCompSlogan = (TextView) findViewById(R.id.txt_slogan);
		txtFare1 = (TextView) findViewById(R.id.txt_fare1);
		txtFare2 = (TextView) findViewById(R.id.txt_fare2);
		txtFare3 = (TextView) findViewById(R.id.txt_fare3);
		txtPhone1 = (TextView) findViewById(R.id.txt_phone1);
		txtPhone2 = (TextView) findViewById(R.id.txt_phone2);
		txtBankCards = (TextView) findViewById(R.id.txt_bankcards);
		txtClientCards = (TextView) findViewById(R.id.txt_clientcards);
		txtWifi = (TextView) findViewById(R.id.txt_wifi);
		lPhone1 = (LinearLayout) findViewById(R.id.layout_company_phone1);
		lPhone2 = (LinearLayout) findViewById(R.id.layout_company_phone2);
		btnOk = (Button) findViewById(R.id.btn_comp_info_ok);
		btnOk.setOnClickListener(this);
		ic_car = (ImageView) findViewById(R.id.img_car);
		btnPhone1 = (ImageView) findViewById(R.id.btn_call1);
		btnPhone2 = (ImageView) findViewById(R.id.btn_call2);
		btnPhone1.setOnClickListener(this);
		btnPhone2.setOnClickListener(this);
		// init must run last because it writes into the views found above.
		init();
	}

	private void init() {
		txtCompName.setText(company.getName().toUpperCase());
		ic_car.setImageDrawable(company.getCarMarker());
		// The slogan row is made visible only when the motto is non-empty; otherwise it keeps the
		// visibility declared in the layout.
		if (!company.getMotto().equals("")) {
			txtCompSlogan.setVisibility(View.VISIBLE);
			txtCompSlogan.setText(company.getMotto());
		}
		Tariff tariff = company.getTariff();
		// Without a tariff the three fare fields keep their layout text; with one, each value
		// fills its own format resource, for example the boarding string with tariff.BD.
		if (tariff != null) {
			txtFare1.setText(String.format(getString(R.string.txt_fare_boarding), tariff.BD));
			txtFare2.setText(String.format(getString(R.string.txt_fare_distance), tariff.KM));
			txtFare3.setText(String.format(getString(R.string.txt_fare_time), tariff.HR));
		}
		// The three yes/no feature lines share one pattern: a format string filled with the
		// localized yes or no text.
		if (company.hasPayTerminal) {
			txtBankCards.setText(String.format(getString(R.string.txt_bank_cards), getString(R.string.txt_yes)));
		} else {
			txtBankCards.setText(String.format(getString(R.string.txt_bank_cards), getString(R.string.txt_no)));
		}
		if (company.hasClientCards) {
			txtClientCards.setText(String.format(getString(R.string.txt_client_cards), getString(R.string.txt_yes)));
		} else {
			txtClientCards.setText(String.format(getString(R.string.txt_client_cards), getString(R.string.txt_no)));
		}
		if (company.hasWiFi) {
			txtWifi.setText(String.format(getString(R.string.txt_wifi), getString(R.string.txt_yes)));
		} else {
			txtWifi.setText(String.format(getString(R.string.txt_wifi), getString(R.string.txt_no)));
		}
		String phone = company.getPhone1();
		// A phone row is shown only for a non-null, non-empty number; the same check is repeated
		// for the second phone.
		if (phone != null && !phone.equals("")) {
			lPhone1.setVisibility(View.VISIBLE);
			txtPhone1.setText(phone);
		}
		phone = company.getPhone2();
		if (phone != null && !phone.equals("")) {
			lPhone2.setVisibility(View.VISIBLE);
			txtPhone2.setText(phone);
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

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_comp_info_ok:
			finish();
			break;
		case R.id.btn_call1:
			makeCall(company.getPhone1());
			break;
		case R.id.btn_call2:
			makeCall(company.getPhone2());
			break;
		}
	}

	/**
	 * ACTION_CALL places the call directly instead of opening the dialer; an empty number does
	 * nothing, and the argument comes straight from the Company getter.
	 */
	private void makeCall(String phone) {
		if (!phone.equals("")) {
			String uri = "tel:" + phone;
			Intent i = new Intent(Intent.ACTION_CALL, Uri.parse(uri));
			startActivity(i);
		}
	}

}
