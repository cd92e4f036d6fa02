/*
 * Shows one company as a pager page, with its name in capitals followed by a down-arrow mark. A
 * factory method stores either the company or only its id. onCreate restores the id from saved
 * state and, if no company object was passed, looks the company up through CompanyManager.
 * onCreateView then fills the name label, and onSaveInstanceState writes the id back so a
 * recreated page finds the same company.
 */
package dranodor.taxiwifi.ui.pager;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import dranodor.taxiwifi.CompanyPickerActivity;
import dranodor.taxiwifi.R;
import dranodor.taxiwifi.companies.Company;
import dranodor.taxiwifi.companies.CompanyManager;
import dranodor.taxiwifi.log.Log;

import java.util.Random;

public class CompanyFragment extends Fragment {
	private static final String TAG = CompanyFragment.class.getSimpleName();
	private static final String ARG_PAGE_NUMBER = "arg_page_number";
	private static final String KEY_CONTENT = "CompanyFragment:Content";
	private static final String KEY_COMPANY_ID = "CompanyFragment:CompanyId";

	private String mContent = "???";
	private int pageNumber;
	private int backColor;
	private int companyId;
	private Company company;
	
	/**
	 * The company is looked up by this id when the page is created; the id is kept in the saved
	 * state, so a fragment the system recreates shows the same company.
	 */
	public static CompanyFragment newInstance(int cmpId) {
		Log.d(TAG, "newInstance for " + cmpId);
		CompanyFragment fragment = new CompanyFragment();
		fragment.companyId = cmpId;

		return fragment;
	}

	public static CompanyFragment newInstance(Company cmp) {
		Log.d(TAG, String.format("newInstance for %d-%s",cmp.getId(),cmp.getName()));
		CompanyFragment fragment = new CompanyFragment();
		fragment.companyId = cmp.getId();
		fragment.company = cmp;

		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Saved values are read only when the content key is present, and a missing id key keeps
		// the id the factory set.
		if ((savedInstanceState != null) && savedInstanceState.containsKey(KEY_CONTENT)) {
			mContent = savedInstanceState.getString(KEY_CONTENT);
			companyId = savedInstanceState.getInt(KEY_COMPANY_ID, companyId);
		}
		// A fragment recreated by the system has only the restored id and no company object, so
		// the company is fetched by id here.
		if (company == null)
			company = CompanyManager.getById(companyId);
		Random rnd = new Random();
		// Alpha 40 of 255 gives a faint tint, and a new random color is drawn on every creation,
		// so the tint is not kept across recreation.
		backColor = Color.argb(40, rnd.nextInt(256), rnd.nextInt(256), rnd.nextInt(256));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.company_fragment, null);
		TextView txtName = (TextView) view.findViewById(R.id.txt_name);
		// When the lookup found no company, the label keeps the text from the layout.
		if (company != null) {
			txtName.setText(company.getName().toUpperCase() + "\u25BC");
		}
		return view;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(KEY_CONTENT, mContent);
		outState.putInt(KEY_COMPANY_ID, companyId);
	}
	
	public void click_openCompanyPicker(View view) {
		Intent intent = new Intent(getActivity(), CompanyPickerActivity.class);
		startActivity(intent);
	}
}
