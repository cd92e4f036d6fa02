/*
 * Offers ordering by phone for a company that CompanyManager finds by the id in the EXTRA_CMP_ID
 * extra. It shows the company name, a no-available-cars message and up to two call buttons, each
 * revealed only when that phone number is non-empty. Dialing starts an ACTION_CALL intent
 * directly. Continuing returns RESULT_OK with the same company id to the caller, while back and
 * the back button finish with the default result.
 */
package dranodor.taxiwifi.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import dranodor.taxiwifi.R;
import dranodor.taxiwifi.companies.Company;
import dranodor.taxiwifi.companies.CompanyManager;
import dranodor.taxiwifi.log.Log;

public class OrderTaxiByCall extends Activity {
	
	public static final String EXTRA_CMP_ID = "$compid";
	
	public final String TAG = OrderTaxiByCall.class.getSimpleName();
	
	private TextView txtCompanyName;
	private TextView txtDescription;
	private Button btnCallPhone1;
	private Button btnCallPhone2;
	
	private Company company = null;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.order_by_call);
        
        // getExtras() must be non-null here. A missing id falls back to getInt's default of 0, and
        // init() uses the company without a null check, so the id must resolve to a company.
        int compId = getIntent().getExtras().getInt(EXTRA_CMP_ID);
        company = CompanyManager.getById(compId);
        
        txtCompanyName = (TextView)findViewById(R.id.txt_comp_name);
        txtDescription = (TextView)findViewById(R.id.txt_description);
        btnCallPhone1 = (Button)findViewById(R.id.btn_phone1);
        btnCallPhone2 = (Button)findViewById(R.id.btn_phone2);
        
        init();
	}
	
	private void init() {
		txtCompanyName.setText(company.getName().toUpperCase());
		txtDescription.setText(getString(R.string.msg_err_no_availabe_cars));
		
		String phone1 = company.getPhone1();
		// A button is revealed only when its number is non-null and non-empty; otherwise it keeps
		// its layout visibility.
		if (phone1 != null && !phone1.equals("")) {
			btnCallPhone1.setVisibility(View.VISIBLE);
			btnCallPhone1.setText(phone1);
		}
		
		String phone2 = company.getPhone2();
		if (phone2 != null && !phone2.equals("")) {
			btnCallPhone2.setVisibility(View.VISIBLE);
			btnCallPhone2.setText(phone2);
		}
	}
	
	@Override
    public void onBackPressed() {
		Log.d(TAG, "onBackPressed()");
		super.onBackPressed();
		finish();
	}
	
	@Override
	public void onDestroy() {
		Log.d(TAG, "onDestroy()");
		super.onDestroy();
		finish();
	}
	
	/* EVENT HANDLERS */
	public void btnBackClick(View v) {
		Log.d(TAG, "click back");
		finish();
	}
	
	public void click_callPhone1(View v) {
		Log.d(TAG, "click call phone1");
		// Reached through the button that init() reveals only for a non-empty phone1; phone2 below
		// works the same way.
		makeCall(company.getPhone1());
	}
	
	public void click_callPhone2(View v) {
		Log.d(TAG, "click call phone2");
		makeCall(company.getPhone2());
	}
	
	public void click_continue(View v) {
		Log.d(TAG, "click continue");
		Intent intent = new Intent();
		// The caller gets back the id it passed in, so it can go on with the same company.
		intent.putExtra(EXTRA_CMP_ID, company.getId());
		setResult(RESULT_OK, intent);
		finish();
	}
	
	private void makeCall(String number) {
		// Empty numbers are ignored. ACTION_CALL dials without asking the user and needs the
		// CALL_PHONE permission.
		if (!number.equals("")) {
			String s = "tel:" + number;
			Intent intent = new Intent(Intent.ACTION_CALL,
					Uri.parse(s));
			startActivity(intent);
		}
	}
}
