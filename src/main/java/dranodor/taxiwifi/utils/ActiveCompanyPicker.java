/*
 * Keeps an ordered list of companies and steps through it cyclically, wrapping from the last entry
 * to the first and back.
 */
package dranodor.taxiwifi.utils;

import dranodor.taxiwifi.companies.Company;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ActiveCompanyPicker {
	private List<Company> companies = new ArrayList<Company>();
	
	public ActiveCompanyPicker() {
	}
	
	public int getCount() {
		return companies.size();
	}
	
	public void clear() {
		companies.clear();
	}
	
	public void add(Company c) {
		companies.add(c);
	}
	
	public Company getNext(Company c) {
		Company rv = null;
		// A null company starts at the first entry, and on an empty list the get call throws.
		if (c == null) {
			rv = companies.get(0);
		} else {
			// An unknown company gives -1, which becomes 0, so the first entry is returned.
			// Stepping past the end also wraps, e.g. the last of 3 gives index 3, which returns
			// entry 0.
			int index = companies.indexOf(c);
			index++;
			if (index >= companies.size()) {
				rv = companies.get(0);
			} else {
				rv = companies.get(index);
			}
		}
		return rv;
	}
	
	public Company getPrev(Company c) {
		Company rv = null;
		if (c == null) {
			rv = companies.get(0);
		} else {
			// An unknown company gives -2, which wraps to the last entry.
			int index = companies.indexOf(c);
			index--;
			if (index < 0) {
				rv = companies.get(companies.size()-1);
			} else {
				rv = companies.get(index);
			}
		}
		return rv;
	}
	
	public void sort() {
		if (companies.size() == 0) {
			return;
		}
		Collections.sort(companies);
	}
}
