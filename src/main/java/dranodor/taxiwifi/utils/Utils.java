/*
 * Helpers for two-digit zero padding, little-endian byte-to-int conversion and minute-second time
 * formatting.
 */
package dranodor.taxiwifi.utils;

public class Utils {
	public static String zeroPad2(String str) {
		if (str.length() == 1) {
			str = "0"+str;
		} else if(str.length() == 0) {
			str = "00";
		}
		
		return str;
	}
	
	public static int byteArrayToIntHack(byte[] data) {
		String strHexLength = "",tmp;
		// Walking from the last byte gives little-endian order, so {0x10, 0x02} builds "0210",
		// which parses to 528. A value above Integer.MAX_VALUE makes parseInt throw.
		for(int i=data.length - 1; i >= 0; i--) {
			if (data[i] < 0) {
				tmp = Integer.toHexString(data[i] + 256);
			} else {
				tmp = Integer.toHexString(data[i]);
			}
			tmp = zeroPad2(tmp);
			strHexLength += tmp;
		}
		return Integer.parseInt(strHexLength, 16);
	}
	
	public static String formatTime(long time) {
		long seconds = time / 1000;
		long minutes = seconds / 60;
		seconds = seconds % 60;
		// Hours are dropped here, so 3725000 ms shows as "02 : 05".
		minutes = minutes % 60;
		
		String secondsD = String.valueOf(seconds);
		String minutesD = String.valueOf(minutes);
		if (seconds < 10) {
			secondsD = "0" + seconds;
		}
		if (minutes < 10){
			minutesD = "0" + minutes;
		}
		return minutesD + " : " + secondsD;
	}
}
