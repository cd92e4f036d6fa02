/*
 * Holds the numeric command codes and the short key strings shared by the network code; it has no
 * behaviour of its own.
 */
package dranodor.taxiwifi.network;

public class Cmd {

	/**
	 * Codes run from 0 to 15 with no constant for 13, and the declarations are not in numeric
	 * order. Check a new code against every value here so that it does not duplicate one.
	 */
	public static final int CMD_HELLO = 0;

	public static final int CMD_AUTH = 1;
	public static final int CMD_TRACK = 2;

	public static final int CMD_CAR_TRACK = 6;

	public static final int CMD_CANCEL_ORDER = 10;

	/**
	 * These three take 3 to 5, the gap between CMD_TRACK and CMD_CAR_TRACK.
	 */
	public static final int CMD_MKO = 3;
	public static final int CMD_MKPO = 4;
	public static final int CMD_OS = 5;

	public static final int CMD_LA = 7;

	public static final int CMD_GET_CELL = 8;
	public static final int CMD_CHECK_TELEPHONE = 9;

	public static final int CMD_GET_GUI_ELEMENTS = 11;
	public static final int CMD_COMP_AVAILABILITY = 12;

	public static final int CMD_REGISTER_BY_CODE = 14;
	public static final int CMD_ACCEPT_REGISTER_BY_CODE = 15;

	// ***************** constants
	public static final String KEY_CMD = "CMD";
	/**
	 * Each key is the literal text wherever the constant is used, so changing a value changes that
	 * key in every message built with it. Several keys are abbreviations and must be kept exactly
	 * as written.
	 */
	public static final String KEY_ID = "ID";
	public static final String KEY_SESS_ID = "SSID";
	public static final String KEY_IMEI = "IMEI";	
	public static final String KEY_ADDR = "ADDR";
	public static final String KEY_AEC = "AEC"; //ACCEPTRE_ERROR_CODE
	public static final String KEY_MOEC = "MOEC"; // MAKE_ORDER_ERROR_CODE
	public static final String KEY_CAR = "CAR";
	public static final String KEY_LAT = "LAT";
	public static final String KEY_LON = "LON";
	public static final String KEY_POS = "POS";
	public static final String KEY_PVER = "PVER";
	public static final String KEY_CVER = "CVER";
	public static final String KEY_OS = "OS";	
	public static final String KEY_TRACK = "TRCK";
	public static final String KEY_CMPID = "CMPID";
	public static final String KEY_NAME = "NAME";
	public static final String KEY_ACTY = "ACTY";
	public static final String KEY_ASTR = "ASTR";
	public static final String KEY_COMPANIES = "CMPS";
	public static final String KEY_DATETIME = "DT";
	public static final String KEY_AHM = "AHM";
	public static final String KEY_MCC = "MCC";
	public static final String KEY_MNC = "MNC";
	public static final String KEY_LAC = "LAC";
	public static final String KEY_NOTES = "NOTES";
	public static final String KEY_IMSI = "IMSI";
	public static final String KEY_TIME_TO_WAIT = "TTW";
	public static final String KEY_SIMSN = "SIMSN";
	public static final String KEY_CELL = "CELL";
	public static final String KEY_CELL_ID = "CLID";
	public static final String KEY_IDS = "IDS";
	public static final String KEY_DTMF = "DTMF";	
}
