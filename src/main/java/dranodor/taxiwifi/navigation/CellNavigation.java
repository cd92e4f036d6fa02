/*
 * Returns the mobile country code as text: "0" when there is no activity context, the configured
 * emulated value under emulation, otherwise the first three characters of the network operator
 * code, or "247" when that code is shorter than three characters.
 */
package dranodor.taxiwifi.navigation;

import android.content.Context;
import android.telephony.TelephonyManager;

import dranodor.taxiwifi.TaxiWifiActivity;
import dranodor.taxiwifi.preferences.XConfiguration;

public class CellNavigation {
	private final static String TAG = "CellNavigation";
	
	private static TelephonyManager telephonyManager = null;
	
	public static String getNetMCC() {
		String mcc = "0";		
		if(TaxiWifiActivity.context != null) {
			telephonyManager = (TelephonyManager)TaxiWifiActivity.context.getSystemService(Context.TELEPHONY_SERVICE);
			if(!XConfiguration.IS_EMULATED) {
				mcc = "247";
				try {
					mcc = telephonyManager.getNetworkOperator().substring(0, 3);
				} catch (IndexOutOfBoundsException e) {					
				}
			} else {
				mcc = XConfiguration.EMULATED_MCC;
			}
		}
		
		return mcc;
	}
	
}
