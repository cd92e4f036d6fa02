/*
 * Lets the user choose which companies are active, listing every company from CompanyManager in an
 * InteractiveArrayAdapter. Selection state is read back through
 * CompanyManager.getSelectedCompaniesCount. Both the adapter's exit callback and the OK button
 * require at least one selected company, then call ConfigManager.save and close. With no
 * companies, the activity shows a toast and finishes at once.
 */
package dranodor.taxiwifi;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.Toast;

import dranodor.taxiwifi.companies.AdapterChangeListener;
import dranodor.taxiwifi.companies.Company;
import dranodor.taxiwifi.companies.CompanyManager;
import dranodor.taxiwifi.companies.ConfigManager;
import dranodor.taxiwifi.companies.InteractiveArrayAdapter;

import java.util.ArrayList;

@SuppressLint("InlinedApi")
public class CompanyPickerActivity extends Activity {

	private InteractiveArrayAdapter	companiesAdapter	= null;

	private final String			TAG					= "CompanyPicker";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.company_picker);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// From Honeycomb on, this keeps the picker open when the user touches outside it; the
			// check guards older versions that lack the call.
			setFinishOnTouchOutside(false);
		}
		loadCompanies();
		// loadCompanies leaves the adapter null when CompanyManager is empty, which is what
		// selects this branch.
		if (companiesAdapter == null) {
			Toast.makeText(this, "No companies available!", Toast.LENGTH_SHORT).show();
			finish();
		} else {
			ListView companyList = (ListView) findViewById(R.id.company_list);
			companyList.setAdapter(companiesAdapter);
		}
	}

	/**
	 * Builds the list adapter from the companies known to CompanyManager
	 */
	private void loadCompanies() {
		if (companiesAdapter != null) {
			companiesAdapter.clear();
			companiesAdapter = null;
		}
		if (!CompanyManager.isEmpty()) {
			// The adapter works on a new ArrayList built from CompanyManager's companies.
			companiesAdapter = new InteractiveArrayAdapter(this, new ArrayList<Company>(CompanyManager.getCompanies()));
			companiesAdapter.setOnExitListener(new AdapterChangeListener() {

				@Override
				public void onExit() {
					// Same rule as click_btnOk: with zero selected companies the user gets a toast
					// and the picker stays open.
					if (CompanyManager.getSelectedCompaniesCount() == 0) {
						Toast.makeText(CompanyPickerActivity.this, "Select at least one company!", Toast.LENGTH_SHORT).show();
					} else {
						processSelectedCompanies();
						ConfigManager.save();
						finish();
					}
				}

			});
		}
	}

	private void processSelectedCompanies() {
	}

	/**
	 * Back is swallowed without calling super, so the picker can only be left through a confirmed
	 * selection.
	 */
	@Override
	public void onBackPressed() {
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		finish();
	}

	public void click_btnOk(View v) {
		if (CompanyManager.getSelectedCompaniesCount() == 0) {
			Toast.makeText(this, "Select at least one company!", Toast.LENGTH_SHORT).show();
		} else {
			processSelectedCompanies();
			ConfigManager.save();
			finish();
		}
	}

}
