/*
 * Process-wide record of unavailable companies, in which a company counts as available unless its
 * last update was false.
 */
package dranodor.taxiwifi.utils;

import dranodor.taxiwifi.log.Log;

import java.util.Hashtable;

public class AvailableCompanies {
	private static Hashtable<Integer,Boolean> companies = new Hashtable<Integer,Boolean>();

	public synchronized static void update(int id, boolean isAvailable) {
		Log.d("CARS",String.format("update company availability with %d, %b", id, isAvailable));
		synchronized (companies) {
			// Only false is stored, and an update with true deletes the entry, so the table holds
			// just the unavailable ids.
			if (!isAvailable) {
				companies.put(Integer.valueOf(id), Boolean.valueOf(isAvailable));
			} else {
				if (companies.containsKey(id)) {
					companies.remove(Integer.valueOf(id));
				}
			}
		}
	}
	
	public synchronized static void clear() {
		Log.d("CARS","CLEAR");
		synchronized (companies) {
			companies.clear();
		}
	}

	public synchronized static boolean isAvailable(int cmpId) {
		synchronized (companies) {
			boolean result = true;
			// Ids with no entry default to available.
			if (companies.containsKey(cmpId)) {
				result = companies.get(cmpId).booleanValue();
			}
			return result;
		}
	}
}
