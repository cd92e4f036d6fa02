/*
 * Feeds the pager one CompanyFragment per company, taken from an in-memory list. Callers fill the
 * list with addCompany and then call refresh to notify the pager, while clear empties the list and
 * notifies at once.
 */
package dranodor.taxiwifi.ui.pager;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.view.View;

import dranodor.taxiwifi.companies.Company;
import dranodor.taxiwifi.log.Log;

import java.util.ArrayList;
import java.util.List;

public class CompanyFragmentAdapter extends FragmentStatePagerAdapter {
	private final String TAG = CompanyFragmentAdapter.class.getSimpleName();
	List<View> pages = null;
	private ArrayList<Company> cmps = new ArrayList<Company>();

	public CompanyFragmentAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public Fragment getItem(int pos) {
		Log.d(TAG,String.format("getItem(%d)",pos));
		// The position indexes the list directly, so it must be below getCount.
		return CompanyFragment.newInstance(cmps.get(pos));
	}

	@Override
    public int getItemPosition(Object object) {
		// Reporting every item as gone makes the pager drop and rebuild all pages on each
		// notifyDataSetChanged, so added or cleared companies appear.
		return PagerAdapter.POSITION_NONE;
    }

	@Override
	public int getCount() {
		Log.d(TAG,String.format("count = %d",cmps.size()));
		return cmps.size();
	}

	public void addCompany(Company cmp) {
		Log.d(TAG,String.format("Add company: %d-%s; sel/def = %b/%b",cmp.getId(),cmp.getName(),cmp.isSelected(),cmp.isDefault()));
		cmps.add(cmp);
	}

	public void refresh() {
		Log.d(TAG,"start refresh()");
		notifyDataSetChanged();
		for (Company cmp: cmps) {
			Log.d(TAG,String.format("%d-%s",cmp.getId(),cmp.getName()));
		}
		Log.d(TAG,"finish refresh()");
	}

	public void clear() {
		Log.d(TAG,"clear()");
		Log.d(TAG,String.format("cmps = %d",cmps.size()));
		cmps.clear();
		Log.d(TAG,String.format("cmps = %d",cmps.size()));
		notifyDataSetChanged();
	}

	public Company getCompanyByPosition(int pos) {
		return cmps.get(pos);
	}

	public int getPositionByCompany(Company cmp) {
		// Returns -1 when the company is absent, and matching uses Company.equals.
		return cmps.indexOf(cmp);
	}
}
