/*
 * Builds canned server responses and feeds them straight into CommandHandler.parseCommand, so the
 * response-handling path can be exercised without a network connection. AUTH serializes an
 * AuthResponse object with Gson; the other methods assemble JSONObject trees by hand using the
 * protocol's short upper-case keys. The methods don't depend on each other and can be called in
 * any order. Each catches only JSON or number-format exceptions and logs them under the TEST tag.
 */
package dranodor.taxiwifi.selftest;

import dranodor.taxiwifi.companies.CompanyId;
import dranodor.taxiwifi.log.Log;
import dranodor.taxiwifi.network.Cmd;
import dranodor.taxiwifi.network.CommandHandler;
import dranodor.taxiwifi.network.commands.AuthResponse;
import dranodor.taxiwifi.network.commands.MakeOrderResponse;

import com.google.gson.Gson;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelfTest {
	
	private static final String TAG = "TEST";
	
	public static void AUTH() {
		try {
			AuthResponse cmd = new AuthResponse();
			cmd.CMD = Cmd.CMD_AUTH;
			cmd.AEC = AuthResponse.EC_OK;		// 0 - всё ОК, 2 - неверный пароль
			
			Gson gson = new Gson();
			// Gson turns the object into JSON text, so parsing goes through the same string path
			// as a real server message.
			CommandHandler.parseCommand(gson.toJson(cmd));
		} catch (NumberFormatException e) {
			Log.e(TAG, "AUTH error", e);
		}
	}
	
	/**
	 * Besides the auth result, supplies session id, version, MCC and a CMPS company list, so the
	 * company-list part of the auth handling is reached.
	 */
	public static void AUTH_COMPANIES() {
		try {
			JSONObject cmd = new JSONObject();
			cmd.put("CMD", Cmd.CMD_AUTH);
			cmd.put("AEC", AuthResponse.EC_OK);
			
			cmd.put("SSID", 12345678);
			cmd.put("CVER", 1);
			cmd.put("MCC", 247);
			
			// CMPS is an array of {ID, NAME} objects; add more jComp entries here to test several
			// companies at once.
			JSONArray jCompArray = new JSONArray();
			
			JSONObject jComp = new JSONObject();
			jComp.put("ID", CompanyId.DST);
			jComp.put("NAME", "DST");
			
			jCompArray.put(jComp);
			
			cmd.put("CMPS", jCompArray);
			
			CommandHandler.parseCommand(cmd.toString());
		} catch (NumberFormatException e) {
			Log.e(TAG, "AUTH error", e);
		} catch (JSONException e) {
			Log.e(TAG, "AUTH error", e);
		}
	}
	
	/**
	 * Sends a track message with one address in ADDR and a TRCK array with one entry per company,
	 * each holding its ID and an ordered POS list of points.
	 */
	public static void TRACK() {
		try {
			JSONObject cmd = new JSONObject();
			cmd.put("CMD", Cmd.CMD_TRACK);
			
			// Адреса
			JSONArray jAddrArray = new JSONArray();
			JSONObject jAddr = new JSONObject();
			jAddr.put("ACTY", "Riga");
			jAddr.put("ASTR", "Skanstes");
			jAddr.put("AHM", "2/4");
			jAddrArray.put(jAddr);
			cmd.put("ADDR", jAddrArray);
			
			JSONArray jTrackArray = new JSONArray();
			
			JSONObject jCompPos = new JSONObject();

			JSONArray jCompTrackArray = new JSONArray();
			
			// LAT and LON go out as plain integers, not decimals; the three points form the DST
			// track in the order they are added below.
			JSONObject jTrack1 = new JSONObject();
			jTrack1.put("LAT", 56972487);
			jTrack1.put("LON", 24129044);

			JSONObject jTrack2 = new JSONObject();
			jTrack2.put("LAT", 56972580);
			jTrack2.put("LON", 24130729);

			JSONObject jTrack3 = new JSONObject();
			jTrack3.put("LAT", 56960733);
			jTrack3.put("LON", 24131672);
			
			jCompTrackArray.put(jTrack1);
			jCompTrackArray.put(jTrack2);
			jCompTrackArray.put(jTrack3);

			jCompPos.put("ID", CompanyId.DST);
			jCompPos.put("POS", jCompTrackArray);
			
			jTrackArray.put(jCompPos);
			
			cmd.put("TRCK", jTrackArray);
			
			CommandHandler.parseCommand(cmd.toString());
		} catch (JSONException e) {
			Log.e(TAG, "TRACK error", e);
		}
	}

	/**
	 * Simulates the make-order response with the EC_OK code for DST, carrying the order address in
	 * the same ADDR array shape that TRACK uses.
	 */
	public static void MKO_ADDR() {
		try {
			
			JSONObject cmd = new JSONObject();
			cmd.put("CMD", Cmd.CMD_MKO);
			cmd.put("MOEC", MakeOrderResponse.EC_OK);		// 0 - принял, 1 - завершил
			
			cmd.put("ID", CompanyId.DST);
			
			// адрес заказа
			JSONArray jAddrArray = new JSONArray();
			JSONObject jAddr = new JSONObject();
			jAddr.put("ACTY", "Riga");
			jAddr.put("ASTR", "Skanstes");
			jAddr.put("AHM", "2/4");
			jAddrArray.put(jAddr);
			cmd.put("ADDR", jAddrArray);

			
			CommandHandler.parseCommand(cmd.toString());
		} catch (JSONException e) {
			Log.e(TAG, "MKO error", e);
		}
	}

	/**
	 * Same command as MKO_ADDR, but with the EC_CAR code and a car number in CAR instead of an
	 * address.
	 */
	public static void MKO_CAR() {
		try {
			
			JSONObject cmd = new JSONObject();
			cmd.put("CMD", Cmd.CMD_MKO);
			cmd.put("MOEC", MakeOrderResponse.EC_CAR);		// 0 - принял, 1 - завершил
			
			cmd.put("ID", CompanyId.DST);
			
			// назначение
			cmd.put("CAR", 777);
			
			CommandHandler.parseCommand(cmd.toString());
		} catch (JSONException e) {
			Log.e(TAG, "MKO error", e);
		}
	}

	/**
	 * state is passed through unchecked, so any integer reaches the handler, not only the values
	 * listed in the comment below.
	 */
	public static void OS(int state) {
		try {
			
			JSONObject cmd = new JSONObject();
			cmd.put("CMD", Cmd.CMD_OS);
			cmd.put("OS", state);		// 1 - нет машин, 2 - некорректный адрес, 3 - обратный отсчёт
			
			// TTW is attached only for state 3, so handling of other states can't rely on it.
			if (state == 3) {
				cmd.put("TTW", "03:00");
			}
			
			CommandHandler.parseCommand(cmd.toString());
		} catch (JSONException e) {
			Log.e(TAG, "OS error", e);
		}
	}

	public static void CL() {
		try {
			
			JSONObject cmd = new JSONObject();
			cmd.put("CMD", Cmd.CMD_TRACK);
			
			JSONArray jCompPos = new JSONArray();
			JSONObject jTrack1 = new JSONObject();
			jTrack1.put("LAT", 0);
			jTrack1.put("LON", 0);
			
			jCompPos.put(jTrack1);
			cmd.put("POS", jCompPos);
			
		} catch (JSONException e) {
			Log.e(TAG, "CL error", e);
		}
	}	
}
