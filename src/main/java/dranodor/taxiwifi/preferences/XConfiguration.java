/*
 * Holds app-wide settings and session state as public static fields that any class can read or
 * overwrite at any time, with no synchronization; clear() resets only the three device identity
 * strings.
 */
package dranodor.taxiwifi.preferences;

import dranodor.taxiwifi.utils.Address;
import dranodor.taxiwifi.utils.ProgramState;

public class XConfiguration {
	
	public static boolean SELF_TEST = false;				// self test app functions
	
	public static String PROTOCOL_VERSION = "3.0";

	public static String IMEI = "";
	public static String SIMSN = "";
	public static String IMSI = "";
	
	public static Address currentAddress = null;
	
	public static int sessId = 0;
	
	public static byte PROGRAM_STATE = ProgramState.NONE;
	
	public static boolean STARTED_FROM_LAUNCHER = false;
	
	public static int[] companies = null;
	public static boolean SHOW_ONE = false;
	public static boolean CONFIRM = true;
	public static boolean REG_IN_PROGRESS = false;
	
	public static int appCompId = 0;
	
	public static String IP = "taxi-server.example";
	public static int port = 11004;
	
	public static final String REG_SMS_NUM = "+10000000002";
	public static final String REG_CALL_NUM = "+10000000001";
	
	public static boolean IS_EMULATED = false;
	public static String EMULATED_IMEI = "000000000000000";
	public static String EMULATED_IMSI = "000000000000000";
	public static String EMULATED_SIMSN = "0000000000000000000";
	public static String EMULATED_MCC = "434";
	
	/**
	 * Empties only IMEI, SIMSN and IMSI; session id, address, program state, companies and the
	 * emulation values keep whatever they held.
	 */
	public static void clear() {
		IMEI = "";
		SIMSN = "";
		IMSI = "";
	}
}
