/*
 * Process-wide table of free car counts keyed by company id, filled by update and emptied by
 * clear.
 */
package dranodor.taxiwifi.utils;

import dranodor.taxiwifi.log.Log;

import java.util.Hashtable;

public class AvailableCars {
	private static Hashtable<Integer,Integer> companyCars = new Hashtable<Integer,Integer>();

	public synchronized static void update(int id, int cars) {
		Log.d("CARS",String.format("update available cars with %d, %d", id, cars));
		synchronized (companyCars) {
			companyCars.put(id, Integer.valueOf(cars));
		}
	}
	
	public synchronized static void clear() {
		Log.d("CARS","CLEAR");
		synchronized (companyCars) {
			companyCars.clear();
		}
	}

	public synchronized static boolean hasAvailableCars(int id) {
		synchronized (companyCars) {
			boolean result = true;
			Integer cars = companyCars.get(Integer.valueOf(id));
			// A company that was never reported, or was reported with zero cars, counts as having
			// none, while any other count, even a negative one, counts as available.
			if ((cars == null) || (cars.intValue() == 0)) {
				result = false;
			}
			return result;
		}
	}
}
