/*
 * Connects the app to a server that speaks a JSON command protocol over ConnectionService. Static
 * sender methods fill request objects, turn them into JSON with Gson, frame them and send them.
 * parseData decodes each incoming frame and hands it to parseCommand, which reads the CMD field
 * and passes a typed response to a process method. Those methods update shared static state in
 * XConfiguration, CompanyManager, CurrentOrder, AvailableCars and AvailableCompanies, then post
 * Handler messages to the UI. XConfiguration.sessId and PROGRAM_STATE gate most senders: a HELLO
 * triggers AUTH, AUTH zeroes the session, and only a successful AUTH response sets it again.
 */
package dranodor.taxiwifi.network;

import android.location.Location;
import android.os.Handler;

import dranodor.taxiwifi.TaxiWifiActivity;
import dranodor.taxiwifi.companies.Company;
import dranodor.taxiwifi.companies.CompanyManager;
import dranodor.taxiwifi.companies.ConfigManager;
import dranodor.taxiwifi.log.Log;
import dranodor.taxiwifi.navigation.CellNavigation;
import dranodor.taxiwifi.network.commands.Addr;
import dranodor.taxiwifi.network.commands.AuthRequest;
import dranodor.taxiwifi.network.commands.AuthResponse;
import dranodor.taxiwifi.network.commands.CancelOrderRequest;
import dranodor.taxiwifi.network.commands.CarTrackingRequest;
import dranodor.taxiwifi.network.commands.CarTrackingResponse;
import dranodor.taxiwifi.network.commands.CheckTelephoneRequest;
import dranodor.taxiwifi.network.commands.CheckTelephoneResponse;
import dranodor.taxiwifi.network.commands.Cmps;
import dranodor.taxiwifi.network.commands.CompaniesAvailabilityResponse;
import dranodor.taxiwifi.network.commands.CtMessage;
import dranodor.taxiwifi.network.commands.GetGuiElementsRequest;
import dranodor.taxiwifi.network.commands.GetGuiElementsResponse;
import dranodor.taxiwifi.network.commands.Ids;
import dranodor.taxiwifi.network.commands.LocationAdjustmentRequest;
import dranodor.taxiwifi.network.commands.MakeOrderRequest;
import dranodor.taxiwifi.network.commands.MakeOrderResponse;
import dranodor.taxiwifi.network.commands.MakePostponedOrderRequest;
import dranodor.taxiwifi.network.commands.MakePostponedOrderResponse;
import dranodor.taxiwifi.network.commands.OrderStateResponse;
import dranodor.taxiwifi.network.commands.Position;
import dranodor.taxiwifi.network.commands.PositionTrck;
import dranodor.taxiwifi.network.commands.RegisterByCodeAcceptRequest;
import dranodor.taxiwifi.network.commands.RegisterByCodeAcceptResponse;
import dranodor.taxiwifi.network.commands.RegisterByCodeRequest;
import dranodor.taxiwifi.network.commands.RegisterByCodeResponse;
import dranodor.taxiwifi.network.commands.TrackingRequest;
import dranodor.taxiwifi.network.commands.TrackingResponse;
import dranodor.taxiwifi.network.commands.Trck;
import dranodor.taxiwifi.preferences.XConfiguration;
import dranodor.taxiwifi.utils.Address;
import dranodor.taxiwifi.utils.AvailableCars;
import dranodor.taxiwifi.utils.AvailableCompanies;
import dranodor.taxiwifi.utils.CellAddress;
import dranodor.taxiwifi.utils.CurrentOrder;
import dranodor.taxiwifi.utils.ProgramState;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CommandHandler
{
    private static final String TAG = "CMD";

    /**
     * Message codes used as the Handler "what" value for messages posted to cmdHandler or
     * regCmdHandler; every value in this block is distinct, so a receiver can switch on them
     * without clashes.
     */
    public static final byte MSG_MKORD_ADDR = 6;
    public static final byte MSG_MKORD_STATE = 9;
    public static final byte MSG_UPDATE_ADDRESS = 4;
    public static final byte MSG_UPDATE_CAR_TRACKING = 13;
    public static final byte MSG_UPDATE_ORDER_STATE = 12;
    public static final byte MSG_UPDATE_CARS_FOR_COMPANY = 41;
    public static final byte MSG_REFRESH_MAP = 42;  // signals the map to refresh
    public static final byte MSG_COMPANY_LIST = 40;
    public static final byte MSG_UPDATE_PROGRAM_STATE = 14;

    public static final byte MSG_MKORD_CARNUM = 10;
    public static final byte MSG_REGISTRATION_REQUIRED = 20;
    public static final byte MSG_REGISTRATION_ERROR_CODE = 22;
    public static final byte MSG_MKORD_ERROR = 30;
    public static final byte MSG_REGISTRATION_ERROR = 21;
    public static final byte MSG_REGISTRATION_SUCCESS = 23;
    public static final byte MSG_JERR = 50;

    public static final byte MSG_REQUEST_TRACK = 60;
    public static final byte MSG_REGISTRATION_ACCEPT_BY_CODE = 62;
    public static final byte MSG_REGISTRATION_BY_CODE = 61;

    public static final byte MSG_UPDATE_CAR_1 = 1;
    public static final byte MSG_UPDATE_CAR_2 = 2;
    public static final byte MSG_UPDATE_CAR_3 = 3;
    public static final byte MSG_UPDATE_CELL_LOCATION = 5;

    public static final byte MSG_REGISTRATION_NO_TELEPHONE = 24;

    /**
     * Main UI handler that receives order, tracking, company and program-state messages; every
     * post checks it for null, so messages are simply dropped while no handler is set.
     */
    private static Handler cmdHandler = null;
    /**
     * Separate handler used only for the registration-by-code flow and the telephone check, so
     * those replies reach the registration screen rather than the main one.
     */
    private static Handler regCmdHandler = null;

    /**
     * Replaces the main handler; any earlier handler stops receiving messages from this point on.
     */
    public static void setHandler(Handler h)
    {
        cmdHandler = h;
    }

    public static void setRegCmdHandler(Handler h)
    {
        regCmdHandler = h;
    }

    /**
     * After this call, registration replies and IS_TEL confirmations are no longer delivered
     * anywhere.
     */
    public static void removeRegCmdHandler()
    {
        regCmdHandler = null;
    }

    /**
     * Starts a new session and is also called automatically when the server sends HELLO; the reply
     * is handled by processAUTH.
     */
    public static void AUTH()
    {
        setProgramState(ProgramState.AUTHORIZATION);
        // Zeroing the session first makes LA, TRACK, MKORD, MKPO, GTC and CANCEL_ORDER refuse to
        // send until processAUTH stores the new SSID.
        XConfiguration.sessId = 0;

        AuthRequest authRequest = new AuthRequest();
        authRequest.IMEI = XConfiguration.IMEI;
        authRequest.IMSI = XConfiguration.IMSI;
        authRequest.SIMSN = XConfiguration.SIMSN;
        authRequest.MCC = CellNavigation.getNetMCC();
        // Reports the company-list version cached by parseCompanyStuff, which the server can
        // compare with its own CVER.
        authRequest.CVER = CompanyManager.ver;
        authRequest.PVER = XConfiguration.PROTOCOL_VERSION;
        authRequest.CMPID = XConfiguration.appCompId;

        Gson gson = new Gson();
        String commandText = gson.toJson(authRequest);

        sendCmd(commandText);
    }

    /**
     * Sends a single GPS position and returns true only when it was handed to sendCmd. It needs
     * three things, checked in order: the CAR_ASSIGNED state, a live session and a non-null
     * location.
     */
    public static boolean LA(Location LOC)
    {
        boolean result = false;

        if (XConfiguration.PROGRAM_STATE != ProgramState.CAR_ASSIGNED)
        {
            Log.w(TAG, "Cannot send location adjustment: Invalid program state");
        }
        else
        {
            if (XConfiguration.sessId == 0)
            {
                Log.w(TAG, "Cannot send tracking: sessId = 0");
            }
            else
            {
                if (LOC == null)
                {
                    Log.w(TAG, "Cannot send tracking: LOC = 0");
                }
                else
                {
                    LocationAdjustmentRequest locationAdjustmentRequest = new LocationAdjustmentRequest();
                    // The protocol carries positions as an array even though only one point is
                    // sent here.
                    PositionTrck[] posArray = new PositionTrck[1];
                    PositionTrck pos = new PositionTrck(LOC.getLatitude(), LOC.getLongitude());
                    posArray[0] = pos;

                    locationAdjustmentRequest.POS = posArray;

                    Gson gson = new Gson();
                    String commandText = gson.toJson(locationAdjustmentRequest);

                    sendCmd(commandText);
                    result = true;
                }
            }
        }

        return result;
    }

    /**
     * Null guard for an Android Location; valid input is forwarded to TRACK, which applies the
     * state, session and company checks.
     */
    public static boolean TRACK_GPS(Location LOC)
    {
        boolean result;

        if (LOC == null)
        {
            Log.w(TAG, "Cannot send tracking: LOC = 0");
            result = false;
        }
        else
        {
            result = TRACK(LOC.getLatitude(), LOC.getLongitude());
        }

        return result;
    }

    /**
     * Same as the Location overload but takes a map LatLng, for example a point chosen on the map
     * rather than a GPS fix.
     */
    public static boolean TRACK_GPS(LatLng LOC)
    {
        boolean result;

        if (LOC == null)
        {
            Log.w(TAG, "Cannot send tracking: LOC = 0");
            result = false;
        }
        else
        {
            result = TRACK(LOC.latitude, LOC.longitude);
        }

        return result;
    }

    /**
     * Tracks using the coordinates stored in a cell address instead of a GPS fix; a null cell is
     * logged as an error and nothing is sent.
     */
    public static boolean TRACK_CELL(CellAddress CellId)
    {
        boolean result;

        if (CellId == null)
        {
            Log.e(TAG, "Cannot send tracking by cell id: CellId = 0");
            result = false;
        }
        else
        {
            result = TRACK(CellId.lat, CellId.lon);
        }

        return result;
    }

    /**
     * Sends the client position together with the company ids whose cars should be reported back.
     * The answer is handled by processTRACK. Returns false without sending on a wrong state, no
     * session, no selected company or, in single-company mode, no default company.
     */
    private static boolean TRACK(double lat, double lon)
    {
        Log.d(TAG, "TRACK");

        boolean retVal;

        if (XConfiguration.PROGRAM_STATE == ProgramState.RUNTIME)
        {
            if (XConfiguration.sessId == 0)
            {
                Log.w(TAG, "Cannot send tracking: sessId = 0");
                retVal = false;
            }
            else
            {
                // With no selected company the id list would be empty, so the request is not sent
                // at all.
                if (CompanyManager.getSelectedCompaniesCount() == 0)
                {
                    Log.w(TAG, "Cannot send tracking: No company is selected!");
                    retVal = false;
                }
                else
                {
                    JSONObject cmd = new JSONObject();

                    try
                    {
                        cmd.put("CMD", Cmd.CMD_TRACK);
                        TrackingRequest trackingRequest = new TrackingRequest();

                        PositionTrck[] posArray = new PositionTrck[1];
                        PositionTrck pos = new PositionTrck(lat, lon);
                        posArray[0] = pos;
                        trackingRequest.POS = posArray;

                        // When SHOW_ONE is false, every selected company is listed; otherwise only
                        // the default company is listed.
                        if (XConfiguration.SHOW_ONE == false)
                        {
                            int idsCount = 0;
                            // The array is sized by the selected count and filled while walking
                            // all companies. For example, 5 known companies with 2 selected give a
                            // 2-element array filled with those two ids.
                            Ids[] ids = new Ids[CompanyManager.getSelectedCompaniesCount()];
                            Iterator<Integer> it = CompanyManager.getIterator();

                            while (it.hasNext())
                            {
                                int id = it.next();
                                Company comp = CompanyManager.getById(id);

                                if (comp.isSelected() == true)
                                {
                                    ids[idsCount] = new Ids(comp.getId());
                                    idsCount++;
                                }
                            }

                            trackingRequest.IDS = ids;
                        }
                        else
                        {
                            // This return leaves the method directly, before anything is sent and
                            // without posting MSG_REQUEST_TRACK.
                            if (CompanyManager.getDefaultCompany() == null)
                            {
                                Log.w(TAG, "Cannot send tracking: No default company is picked!");
                                return false;
                            }
                            else
                            {
                                Ids[] ids = new Ids[1];
                                Ids id = new Ids(CompanyManager.getDefaultCompany().getId());
                                ids[0] = id;
                                trackingRequest.IDS = ids;
                            }
                        }

                        Gson gson = new Gson();
                        String commandText = gson.toJson(trackingRequest);

                        sendCmd(commandText);

                        // Tells the UI a tracking request went out; it is posted only after the
                        // command was handed to sendCmd.
                        if (cmdHandler != null)
                        {
                            cmdHandler.obtainMessage(MSG_REQUEST_TRACK).sendToTarget();
                        }

                        retVal = true;
                    }
                    catch (JSONException ex)
                    {
                        Log.e(TAG, "TRACK command building error", ex);
                        retVal = false;
                    }
                }
            }
        }
        else
        {
            Log.w(TAG, "Cannot send tracking: Invalid program state");
            retVal = false;
        }

        return retVal;
    }

    /**
     * Builds the request by hand with org.json rather than a request class and Gson, and sends it
     * without any session or state check. It returns false only if building the object throws.
     */
    public static boolean GCL(String mcc, String mnc, int cellId, int lac)
    {
        JSONObject cmd = new JSONObject();

        try
        {
            cmd.put("CMD", Cmd.CMD_GET_CELL);
            cmd.put("MCC", mcc);
            cmd.put("MNC", mnc);
            cmd.put("CLID", cellId);
            cmd.put("LAC", lac);
        }
        catch (JSONException ex)
        {
            Log.e(TAG, "GET CELL LOCATION command building error", ex);
            return false;
        }

        sendCmd(cmd.toString());
        return true;
    }

    /**
     * Places an immediate order with company compId; true means only that the request was sent,
     * and the server's answer arrives later through processMKO. It needs a live session.
     */
    public static boolean MKORD(int compId, String notes, Address addr, LatLng pos)
    {
        boolean retVal;

        if (XConfiguration.sessId == 0)
        {
            Log.w(TAG, "Cannot send MKO: sessId = 0");
            retVal = false;
        }
        else
        {
            MakeOrderRequest makeOrderRequest = new MakeOrderRequest();

            makeOrderRequest.ID = compId;
            makeOrderRequest.CELL = false; //always send GPS position

            Location loc = null;
            PositionTrck[] posArray = new PositionTrck[1];

            // Without an explicit position the activity's current location is used, so a location
            // must be available at that point.
            if (pos == null)
            {
                loc = TaxiWifiActivity.getCurrentLocation();
                PositionTrck posTrack = new PositionTrck(loc.getLatitude(), loc.getLongitude());
                posArray[0] = posTrack;
            }
            else
            {
                PositionTrck posTrack = new PositionTrck(pos.latitude, pos.longitude);
                posArray[0] = posTrack;
            }

            makeOrderRequest.POS = posArray;

            // The address is optional; when given, it travels as a one-element array of city,
            // street and house.
            if (addr != null)
            {
                Addr[] addrArray = new Addr[1];
                Addr addrRecord = new Addr();
                addrRecord.ACTY = addr.getCity();
                addrRecord.ASTR = addr.getStreet();
                addrRecord.AHM = addr.getHome();
                addrArray[0] = addrRecord;
                makeOrderRequest.ADDR = addrArray;
            }

            if (notes != null)
            {
                makeOrderRequest.NOTES = notes;
            }

            Gson gson = new Gson();
            String commandText = gson.toJson(makeOrderRequest);
            sendCmd(commandText);
            retVal = true;
        }

        return retVal;
    }

    /**
     * Places an order for a later time. The dt string is passed through unchanged, so its format
     * is whatever the server expects. It behaves like MKORD otherwise, and its reply is handled by
     * processMKPO.
     */
    public static boolean MKPO(int compId, String dt, String notes, Address addr, LatLng pos)
    {
        boolean retVal;

        if (XConfiguration.sessId == 0)
        {
            Log.w(TAG, "Cannot send MKPO: sessId = 0");
            retVal = false;
        }
        else
        {
            MakePostponedOrderRequest makePostponedOrderRequest = new MakePostponedOrderRequest();

            makePostponedOrderRequest.ID = compId;
            makePostponedOrderRequest.CELL = false; //always send GPS position

            Location loc = null;
            PositionTrck[] posArray = new PositionTrck[1];

            if (pos == null)
            {
                loc = TaxiWifiActivity.getCurrentLocation();
                PositionTrck posTrack = new PositionTrck(loc.getLatitude(), loc.getLongitude());
                posArray[0] = posTrack;
            }
            else
            {
                PositionTrck posTrack = new PositionTrck(pos.latitude, pos.longitude);
                posArray[0] = posTrack;
            }

            makePostponedOrderRequest.POS = posArray;

            if (addr != null)
            {
                Addr[] addrArray = new Addr[1];
                Addr addrRecord = new Addr();
                addrRecord.ACTY = addr.getCity();
                addrRecord.ASTR = addr.getStreet();
                addrRecord.AHM = addr.getHome();
                addrArray[0] = addrRecord;
                makePostponedOrderRequest.ADDR = addrArray;
            }

            // Unlike MKORD, notes are assigned even when null.
            makePostponedOrderRequest.DT = dt;
            makePostponedOrderRequest.NOTES = notes;

            Gson gson = new Gson();
            String commandText = gson.toJson(makePostponedOrderRequest);
            sendCmd(commandText);
            retVal = true;
        }

        return retVal;
    }

    /**
     * Asks for the assigned car's position. It is allowed only while a car is assigned or the
     * client is in the car, the same states processCAR accepts for the reply.
     */
    public static boolean GTC()
    {
        boolean retVal;

        if (XConfiguration.PROGRAM_STATE != ProgramState.CAR_ASSIGNED &&
                XConfiguration.PROGRAM_STATE != ProgramState.CLIENT_IN)
        {
            Log.w(TAG, "Cannot send car tracking request: Invalid program state");
            retVal = false;
        }
        else
        {
            if (XConfiguration.sessId == 0)
            {
                Log.w(TAG, "Cannot send GTC: sessId = 0");
                retVal = false;
            }
            else
            {
                // The request carries no fields of its own; the server identifies the order from
                // the session.
                CarTrackingRequest carTrackingRequest = new CarTrackingRequest();

                Gson gson = new Gson();
                String commandText = gson.toJson(carTrackingRequest);
                sendCmd(commandText);

                retVal = true;
            }
        }

        return retVal;
    }

    /**
     * Allowed from order creation until the client is in the car; in any other state, or without a
     * session, nothing is sent and false is returned.
     */
    public static boolean CANCEL_ORDER()
    {
        boolean retVal;

        if (XConfiguration.PROGRAM_STATE != ProgramState.ORDER_CREATED &&
                XConfiguration.PROGRAM_STATE != ProgramState.CAR_ASSIGNED &&
                XConfiguration.PROGRAM_STATE != ProgramState.CLIENT_IN)
        {
            Log.w(TAG, "Cannot send cancel order request: Invalid program state");
            retVal = false;
        }
        else
        {
            if (XConfiguration.sessId == 0)
            {
                Log.w(TAG, "Cannot send CANCEL_ORDER: sessId = 0");
                retVal = false;
            }
            else
            {
                CancelOrderRequest cancelOrderRequest = new CancelOrderRequest();

                Gson gson = new Gson();
                String commandText = gson.toJson(cancelOrderRequest);
                sendCmd(commandText);

                retVal = true;
            }
        }

        return retVal;
    }

    /**
     * Needs no session or state and always returns true. The reply reaches processCheckTelephone,
     * which signals regCmdHandler only when the number is confirmed.
     */
    public static boolean CHECK_TELEPHONE()
    {
        CheckTelephoneRequest checkTelephoneRequest = new CheckTelephoneRequest();

        Gson gson = new Gson();
        String commandText = gson.toJson(checkTelephoneRequest);
        sendCmd(commandText);

        return true;
    }

    /**
     * Requests named GUI resources for one company. The reply is applied by processGetGuiElements
     * to the company with the returned id.
     */
    public static boolean GET_GUI_ELEMENTS(int cmpId, ArrayList<String> elementIds)
    {
        Log.d(TAG, String.format("get elements for %d", cmpId));

        GetGuiElementsRequest getGuiElementsRequest = new GetGuiElementsRequest();
        getGuiElementsRequest.ELEMENT_IDS = elementIds;
        getGuiElementsRequest.COMPANY_ID = cmpId;

        Gson gson = new Gson();
        String commandText = gson.toJson(getGuiElementsRequest);
        sendCmd(commandText);

        return true;
    }

    /**
     * Starts registration for a phone number without requiring a session; the server's reply is
     * forwarded untouched to regCmdHandler by processRegisterByCode.
     */
    public static boolean REGISTRATION_BY_CODE(String tel)
    {
        Log.d(TAG, String.format("registration for phone num = %s", tel));

        RegisterByCodeRequest registerByCodeRequest = new RegisterByCodeRequest();
        registerByCodeRequest.TEL = tel;

        Gson gson = new Gson();
        String commandText = gson.toJson(registerByCodeRequest);
        sendCmd(commandText);

        return true;
    }

    /**
     * Sends the code the user entered; the reply goes to regCmdHandler through
     * processRegisterByCodeAccept.
     */
    public static boolean REGISTRATION_ACCEPT_BY_CODE(String code)
    {
        Log.d(TAG, "registration accept by code");
        RegisterByCodeAcceptRequest registerByCodeAcceptRequest = new RegisterByCodeAcceptRequest();
        registerByCodeAcceptRequest.DTMF = code;
        
        Gson gson = new Gson();
        String commandText = gson.toJson(registerByCodeAcceptRequest);
        sendCmd(commandText);
        
        return true;
    }

    /**
     * Sends a fixed keep-alive packet that skips the JSON layer.
     */
    public static void PING()
    {
        Log.d(TAG, "PING()");

        // Raw ping packet, sent without the JSON framing
        byte[] result = new byte[]{
                (byte) 0xDD,
                (byte) 0xFF,
                (byte) 0x0A,
                (byte) 0x00,
                (byte) 0x00,
                (byte) 0x00,
                (byte) 0x00,
                (byte) 0x00,
                (byte) 0x00,
                (byte) 0x00,
        };

        // Passed to ConnectionService as is, without Command.makeSndCommand, unlike all the JSON
        // commands.
        ConnectionService.sendCmd(result);
    }

    /**
     * Shared path for all JSON commands: frames the text with Command.makeSndCommand and hands the
     * bytes to ConnectionService.
     */
    private static void sendCmd(String cmd)
    {
        ConnectionService.sendCmd(Command.makeSndCommand(cmd));
    }

    /**
     * Frames two text commands separately and joins the bytes, so both frames go out in a single
     * ConnectionService call.
     */
    public static void SHIT()
    {
        String c1 = "TRCK,56.965113,24.115385";
        String c2 = "GCL,247,05,39438878,161";
        byte[] c1b = Command.makeSndCommand(c1);
        byte[] c2b = Command.makeSndCommand(c2);
        byte[] shit = new byte[c1b.length + c2b.length];

        System.arraycopy(c1b, 0, shit, 0, c1b.length);
        System.arraycopy(c2b, 0, shit, c1b.length, c2b.length);

        ConnectionService.sendCmd(shit);
    }

    /**
     * Entry point for received bytes. It returns the trimmed text whether or not parsing
     * succeeded, and returns "" only when UTF-8 decoding itself is unsupported.
     */
    public static String parseData(byte[] data)
    {
        String cmd;

        try
        {
            cmd = new String(data, "UTF8");
        }
        catch (UnsupportedEncodingException ex)
        {
            ex.printStackTrace();
            return "";
        }

        // Trimming removes surrounding whitespace and padding before the emptiness check in
        // parseCommand.
        cmd = cmd.trim();

        // Only JSON syntax and number-format errors are caught and logged here, so one malformed
        // message does not stop the caller; other exceptions pass through.
        try
        {
            parseCommand(cmd);
        }
        catch (JsonSyntaxException ex)
        {
            Log.e(TAG, "Unable to parse command " + cmd, ex);
        }
        catch (NumberFormatException ex)
        {
            Log.e(TAG, "Unable to parse command " + cmd, ex);
        }
        return cmd;
    }

    /**
     * Parses the text twice: first into CtMessage just to read CMD, then into the response class
     * for that command. An empty or null string is ignored.
     */
    public static void parseCommand(String cmd) throws JsonSyntaxException, NumberFormatException
    {
        if (cmd == null || cmd.equals(""))
        {
            return;
        }

        Log.i(TAG, "RCV: " + cmd);
        Gson gson = new Gson();
        CtMessage ctCmd = gson.fromJson(cmd, CtMessage.class);

        // A CMD value not listed below matches no case and is silently ignored.
        switch (ctCmd.CMD)
        {
            case Cmd.CMD_HELLO:
                processHELLO();
                break;
            case Cmd.CMD_AUTH:
                AuthResponse authResponse = gson.fromJson(cmd, AuthResponse.class);
                processAUTH(authResponse);
                break;
            case Cmd.CMD_TRACK:
                TrackingResponse trackingResponse = gson.fromJson(cmd, TrackingResponse.class);
                processTRACK(trackingResponse);
                break;
            case Cmd.CMD_MKO:
                MakeOrderResponse makeOrderResponse = gson.fromJson(cmd, MakeOrderResponse.class);
                processMKO(makeOrderResponse);
                break;
            case Cmd.CMD_MKPO:
                MakePostponedOrderResponse makePostponedOrderResponse = gson.fromJson(cmd, MakePostponedOrderResponse.class);
                processMKPO(makePostponedOrderResponse);
                break;
            case Cmd.CMD_OS:
                OrderStateResponse orderStateResponse = gson.fromJson(cmd, OrderStateResponse.class);
                processOS(orderStateResponse);
                break;
            case Cmd.CMD_CAR_TRACK:
                CarTrackingResponse carTrackingResponse = gson.fromJson(cmd, CarTrackingResponse.class);
                processCAR(carTrackingResponse);
                break;
            case Cmd.CMD_CHECK_TELEPHONE:
                CheckTelephoneResponse checkTelephoneResponse = gson.fromJson(cmd, CheckTelephoneResponse.class);
                processCheckTelephone(checkTelephoneResponse);
                break;
            case Cmd.CMD_GET_GUI_ELEMENTS:
                GetGuiElementsResponse getGuiElementsResponse = gson.fromJson(cmd, GetGuiElementsResponse.class);
                processGetGuiElements(getGuiElementsResponse);
                break;
            case Cmd.CMD_COMP_AVAILABILITY:
                CompaniesAvailabilityResponse companiesAvailabilityResponse = gson.fromJson(cmd, CompaniesAvailabilityResponse.class);
                processCompaniesAvailability(companiesAvailabilityResponse);
                break;
            case Cmd.CMD_REGISTER_BY_CODE:
                RegisterByCodeResponse registerByCodeResponse = gson.fromJson(cmd, RegisterByCodeResponse.class);
                processRegisterByCode(registerByCodeResponse);
                break;
            case Cmd.CMD_ACCEPT_REGISTER_BY_CODE:
                RegisterByCodeAcceptResponse registerByCodeAcceptResponse = gson.fromJson(cmd, RegisterByCodeAcceptResponse.class);
                processRegisterByCodeAccept(registerByCodeAcceptResponse);
                break;
        }
    }

    /**
     * The server greets first, and the client answers by starting authorization.
     */
    private static void processHELLO()
    {
        Log.d(TAG, "HELLO cmd detected");
        AUTH();
    }

    /**
     * Handles the three known AEC outcomes; any other code changes nothing and posts nothing.
     */
    private static void processAUTH(AuthResponse cmd)
    {
        Log.d(TAG, "AUTH cmd detected");
        Log.d(TAG, "AUTH errCode = " + cmd.AEC);

        switch (cmd.AEC)
        {
            case AuthResponse.EC_OK:
                Log.d(TAG, "AUTH session established");
                // Storing the session id is what re-enables every sender that checks sessId.
                XConfiguration.sessId = cmd.SSID;
                // When the reply carries no company list, the existing companies are kept, their
                // resources are refreshed and the state moves to RUNTIME. When a list is present,
                // parseCompanyStuff rebuilds it and this branch does not change the program state.
                if (!parseCompanyStuff(cmd.CMPS, cmd.MCC, cmd.CVER))
                {
                    for (Company cmp : CompanyManager.getCompanies())
                    {
                        cmp.refreshResources();
                    }
                    setProgramState(ProgramState.RUNTIME);
                }
                break;

            case AuthResponse.EC_DTMF:
                // An empty DTMF is treated as a registration error. Otherwise the code is passed
                // to the UI as the message object.
                if (cmd.DTMF.equals(""))
                {
                    if (cmdHandler != null)
                    {
                        cmdHandler.obtainMessage(MSG_REGISTRATION_ERROR).sendToTarget();
                    }
                }
                else
                {
                    if (cmdHandler != null)
                    {
                        cmdHandler.obtainMessage(MSG_REGISTRATION_REQUIRED, cmd.DTMF).sendToTarget();
                    }

                    // Switches tracking to listing all selected companies instead of only the
                    // default one.
                    XConfiguration.SHOW_ONE = false;
                }
                break;
            // The whole response is posted so the UI can read its fields.
            case AuthResponse.EC_FAIL:
                Log.e(TAG, "AUTH ERROR");
                if (cmdHandler != null)
                {
                    cmdHandler.obtainMessage(MSG_REGISTRATION_ERROR_CODE, cmd).sendToTarget();
                }
                break;
        }
    }

    private static void processCheckTelephone(CheckTelephoneResponse cmd)
    {
        Log.d(TAG, "CHECK_TELEPHONE cmd detected");
        Log.d(TAG, "IS_TEL = " + cmd.IS_TEL);
        // A false IS_TEL posts nothing, so the registration screen simply waits.
        if (cmd.IS_TEL)
        {
            if (regCmdHandler != null)
                regCmdHandler.obtainMessage(MSG_REGISTRATION_SUCCESS).sendToTarget();
        }
    }

    /**
     * Applies resources to the company with the returned id, typically the car resources
     * parseCompanyStuff requested for new companies.
     */
    private static void processGetGuiElements(GetGuiElementsResponse cmd)
    {
        Log.i(TAG, "GET_GUI_ELEMENTS cmd detected");
        CompanyManager.getById(cmd.COMPANY_ID).updateResources(cmd.ELEMENTS);
    }

    /**
     * Rebuilds the company list from the server entries and returns true; a null list changes
     * nothing and returns false. Companies missing from the new list are dropped. For example, old
     * {1 v"a", 2 v"b"} and server {1 v"a", 3 v"c"} keep company 1, drop 2, and create 3 while
     * requesting its GUI elements.
     */
    private static boolean parseCompanyStuff(Cmps[] cmps, String mcc, String CVER)
    {
        Log.i(TAG, "parse company stuff");
        if (cmps != null)
        {
            // Keep the old companies so unchanged ones can be reused
            Hashtable<Integer, Company> oldConfig = new Hashtable<>(CompanyManager.getAllCompanies());
            // Clearing before adding means the list ends up holding exactly the server's entries,
            // in server order.
            CompanyManager.clear();

            CompanyManager.region = mcc;
            CompanyManager.ver = CVER;

            // Region and version are stored before the loop, so ver is already updated when saved
            // and reported by the next AUTH.
            for (int i = 0; i < cmps.length; i++)
            {
                int id = cmps[i].ID;
                Company oldCompany = oldConfig.get(id);

                // A matching version reuses the existing object, keeping its selection and loaded
                // resources, and only refreshes them.
                if (oldCompany != null && cmps[i].VER.equals(oldCompany.VER))
                {
                    CompanyManager.addCompany(oldCompany);
                    oldCompany.refreshResources();
                    Log.d(TAG, String.format("old: id=%d; name=%s", oldCompany.getId(), oldCompany.getName()));
                }
                else
                {
                    // Changed or unknown companies are rebuilt entirely from server fields, so
                    // earlier local settings for them are lost.
                    Company cmp = new Company(cmps[i].ID, cmps[i].NAME);
                    cmp.moto = cmps[i].SLOGAN;
                    cmp.VER = cmps[i].VER;
                    cmp.telephones = cmps[i].TELEPHONES;
                    cmp.tariffs = cmps[i].TARIFF;
                    cmp.isAvailable = cmps[i].AVAILABLE;
                    cmp.hasWiFi = cmps[i].IS_WIFI;
                    cmp.hasPayTerminal = cmps[i].IS_PAYT;
                    cmp.hasClientCards = cmps[i].IS_CARD;

                    // New companies start selected, so TRACK includes them until the user
                    // deselects them.
                    cmp.setSelected(true);

                    CompanyManager.addCompany(cmp);

                    Log.d(TAG, String.format("new: id=%d; name=%s", cmp.getId(), cmp.getName()));
                    // Only the car element is requested; its reply is applied by
                    // processGetGuiElements.
                    ArrayList<String> elements = new ArrayList<>();
                    elements.add("android_comp_car");
                    GET_GUI_ELEMENTS(cmp.getId(), elements);
                }
            }

            // check for default company
            int defId = XConfiguration.appCompId;

            // A non-zero configured company id is made the default after every rebuild, which
            // single-company tracking depends on.
            if (defId != 0)
            {
                CompanyManager.setDefault(defId);
            }

            oldConfig.clear();
            // Saving after the rebuild persists the new list and version before the UI is told
            // through MSG_COMPANY_LIST.
            ConfigManager.save();

            if (cmdHandler != null)
            {
                cmdHandler.obtainMessage(MSG_COMPANY_LIST).sendToTarget();
            }

            return true;
        }
        else
        {
            return false;
        }
    }

    private static boolean parseCompanyStuff1(Cmps[] cmps, String mcc, String CVER)
    {
        boolean result;
        if (cmps != null)
        {
            // Keep the old companies to copy their settings
            List<Company> oldConfig = new ArrayList<>(CompanyManager.getCompanies());
            CompanyManager.clear();

            CompanyManager.region = mcc;
            CompanyManager.ver = CVER;

            for (int i = 0; i < cmps.length; i++)
            {
                Company cmp = new Company(cmps[i].ID, cmps[i].NAME);
                cmp.setSelected(false);
                cmp.setDefault(false);

                CompanyManager.addCompany(cmp);

                Log.d(TAG, String.format("id=%d; name=%s", cmp.getId(), cmp.getName()));
            }

            CompanyManager.selectAll();

            if (oldConfig.size() != 0)
            {
                Log.d(TAG, "Copying settings from the old config...");

                for (int i = 0; i < oldConfig.size(); i++)
                {
                    if (!oldConfig.get(i).isSelected())
                    {
                        CompanyManager.deselect(oldConfig.get(i).getId());
                    }

                    if (oldConfig.get(i).isDefault())
                    {
                        CompanyManager.setDefault(oldConfig.get(i).getId());
                    }

                    oldConfig.get(i).getCarMarker();
                }
            }
            else
            {
                // check for default company
                int defId = XConfiguration.appCompId;

                if (defId != 0)
                {
                    CompanyManager.setDefault(defId);
                }
            }

            oldConfig.clear();
            ConfigManager.save();

            checkForRequiredResources();

            if (cmdHandler != null)
            {
                cmdHandler.obtainMessage(MSG_COMPANY_LIST).sendToTarget();
            }

            result = true;
        }
        else
        {
            result = false;
        }

        return result;
    }

    private static void checkForRequiredResources()
    {
        Log.d(TAG, "Check for required resources");
    }

    /**
     * Applies a tracking reply: updates the current address, then reports cars for each company
     * and asks the map to refresh. Replies arriving outside RUNTIME are only logged.
     */
    private static void processTRACK(TrackingResponse cmd)
    {
        Log.d(TAG, "TRACK cmd detected");

        if (XConfiguration.PROGRAM_STATE == ProgramState.RUNTIME)
        {
            // Only the first address record is used. A missing address clears the stored one and
            // posts MSG_UPDATE_ADDRESS with a null object.
            if (cmd.ADDR != null)
            {
                Addr addrRecord = cmd.ADDR[0];
                Address addr = new Address(addrRecord.ACTY, addrRecord.ASTR, addrRecord.AHM);
                XConfiguration.currentAddress = addr;
                if (cmdHandler != null)
                    cmdHandler.obtainMessage(MSG_UPDATE_ADDRESS, addr).sendToTarget();
            }
            else
            {
                XConfiguration.currentAddress = null;
                if (cmdHandler != null)
                    cmdHandler.obtainMessage(MSG_UPDATE_ADDRESS, null).sendToTarget();
            }

            // Companies
            for (int j = 0; j < cmd.TRCK.length; j++)
            {
                Trck trck = cmd.TRCK[j];
                int id = trck.ID;
                Position[] positions = trck.POS;

                // Holds at most three cars as latitude/longitude pairs; unused slots stay 0.
                int[] positionsArray = new int[6];

                // The bound stops after three positions. For example, 4 positions fill indexes 0
                // to 5 from the first three and drop the fourth.
                for (int ii = 0; ii < positions.length && ii * 2 + 1 < positionsArray.length; ii++)
                {
                    int LAT = positions[ii].LAT;
                    int LON = positions[ii].LON;

                    positionsArray[ii * 2] = LAT;
                    positionsArray[ii * 2 + 1] = LON;
                }
                Log.d(TAG, String.format("Iteration %d: %d,%d,%d,%d,%d,%d,%d",
                        j, id,
                        positionsArray[0], positionsArray[1], positionsArray[2], positionsArray[3], positionsArray[4], positionsArray[5]));
                // The count passed on is the full number of positions, so it can exceed the three
                // sent to the map. With 4 positions, AvailableCars gets 4.
                AvailableCars.update(id, positions.length);

                if (cmdHandler != null)
                {
                    cmdHandler.obtainMessage(MSG_UPDATE_CARS_FOR_COMPANY, id, -1, positionsArray).sendToTarget();
                }
            }

            // Posted once after all companies have been sent, so the map redraws a single time per
            // reply.
            if (cmdHandler != null)
            {
                cmdHandler.obtainMessage(MSG_REFRESH_MAP).sendToTarget();
            }
        }
        else
        {
            Log.w(TAG, "Cannot process tracking: Invalid program state");
        }
    }

    /**
     * Routes the order reply by MOEC. Each state writes the parts of CurrentOrder it carries and
     * posts the matching UI message; unknown states do nothing.
     */
    public static void processMKO(MakeOrderResponse cmd)
    {
        Log.d(TAG, "MKO cmd detected");
        Log.d(TAG, "MKO received: " + cmd);

        int state = cmd.MOEC;
        int compId = cmd.ID;

        Log.d(TAG, "MKO state = " + state);

        switch (state)
        {
            // Accepted: the order is cleared and refilled, and the address, which may be null, is
            // posted.
            case MakeOrderResponse.EC_OK:
            {
                CurrentOrder.clear();

                if (cmd.ADDR != null)
                {
                    String city = cmd.ADDR[0].ACTY;
                    String street = cmd.ADDR[0].ASTR;
                    String home = cmd.ADDR[0].AHM;
                    Address addr = new Address(city, street, home);

                    CurrentOrder.address = addr;
                }

                if (cmd.NOTES != null)
                {
                    CurrentOrder.notes = cmd.NOTES;
                }

                Company cmp = CompanyManager.getById(compId);

                if (cmp != null)
                {
                    CurrentOrder.company = cmp.getName();
                    CurrentOrder.motto = cmp.getMotto();
                }

                if (cmdHandler != null)
                {
                    cmdHandler.obtainMessage(MSG_MKORD_ADDR, CurrentOrder.address).sendToTarget();
                }
                break;
            }
            // A car was assigned. CurrentOrder is not cleared here, so address and notes from the
            // accepted reply remain.
            case MakeOrderResponse.EC_CAR:
            {
                String carNum = cmd.CAR;
                CurrentOrder.car = carNum;

                Company cmp = CompanyManager.getById(compId);

                if (cmp != null)
                {
                    CurrentOrder.company = cmp.getName();
                    CurrentOrder.motto = cmp.getMotto();
                }

                if (cmdHandler != null)
                {
                    cmdHandler.obtainMessage(MSG_MKORD_CARNUM, carNum).sendToTarget();
                }
                break;
            }
            // Without a break, this case clears the car number and then falls through to post
            // MSG_MKORD_STATE like the two cases below.
            case MakeOrderResponse.EC_NO_CAR:
            {
                CurrentOrder.car = "";
            }
            case MakeOrderResponse.EC_EXISTS:
            case MakeOrderResponse.EC_WRONG_TIME:
            {
                if (cmdHandler != null)
                {
                    cmdHandler.obtainMessage(MSG_MKORD_STATE, state, -1).sendToTarget();
                }
                break;
            }
            // The company id goes in arg2 so the UI can tell which company is unavailable.
            case MakeOrderResponse.EC_COMPANY_UNAVAILABLE:
            {
                if (cmdHandler != null)
                {
                    cmdHandler.obtainMessage(MSG_MKORD_STATE, state, cmd.ID).sendToTarget();
                }
                break;
            }
        }
    }

    /**
     * Every reply is treated as success, with no error code checked.
     */
    public static void processMKPO(MakePostponedOrderResponse cmd)
    {
        Log.d(TAG, "MKPO cmd detected");
        Log.d(TAG, "MKPO received: " + cmd);

        // Expects a company id known to CompanyManager. Without ADDR the order has no address,
        // as for an immediate order.
        String dt = cmd.DT;
        String notes = cmd.NOTES;
        Address addr = null;

        if (cmd.ADDR != null)
        {
            String city = cmd.ADDR[0].ACTY;
            String street = cmd.ADDR[0].ASTR;
            String home = cmd.ADDR[0].AHM;

            addr = new Address(city, street, home);
        }

        // The order is rebuilt from scratch, so any car number or earlier address is dropped.
        CurrentOrder.clear();
        CurrentOrder.address = addr;
        CurrentOrder.time = dt;
        CurrentOrder.notes = notes;
        CurrentOrder.company = CompanyManager.getById(cmd.ID).getName();
        CurrentOrder.motto = CompanyManager.getById(cmd.ID).getMotto();

        // The state message is posted before the address message, so the UI sees success before
        // the address arrives.
        if (cmdHandler != null)
        {
            cmdHandler.obtainMessage(MSG_MKORD_STATE, MakeOrderResponse.EC_OK, -1).sendToTarget();
            cmdHandler.obtainMessage(MSG_MKORD_ADDR, addr).sendToTarget();
        }
    }

    /**
     * Forwards the assigned car's first position as integer arg1 and arg2; replies outside
     * CAR_ASSIGNED and CLIENT_IN are only logged.
     */
    public static void processCAR(CarTrackingResponse cmd)
    {
        Log.d(TAG, "CAR cmd detected");

        if (XConfiguration.PROGRAM_STATE == ProgramState.CAR_ASSIGNED || XConfiguration.PROGRAM_STATE == ProgramState.CLIENT_IN)
        {
            int LAT = cmd.POS[0].LAT;
            int LON = cmd.POS[0].LON;

            if (cmdHandler != null)
            {
                cmdHandler.obtainMessage(MSG_UPDATE_CAR_TRACKING, LAT, LON).sendToTarget();
            }
        }
        else
        {
            Log.w(TAG, "Cannot process car tracking request: Invalid program state");
        }
    }

    public static void processOS(OrderStateResponse cmd)
    {
        Log.d(TAG, "OS cmd detected");
        int state = cmd.OS;

        // Only for state 3 is TTW passed in arg2; every other state sends -1 there.
        if (state == 3)
        {
            int ttw = cmd.TTW;

            if (cmdHandler != null)
            {
                cmdHandler.obtainMessage(MSG_UPDATE_ORDER_STATE, state, ttw).sendToTarget();
            }
        }
        else
        {
            if (cmdHandler != null)
            {
                cmdHandler.obtainMessage(MSG_UPDATE_ORDER_STATE, state, -1).sendToTarget();
            }
        }

    }

    /**
     * The single AVAILABLE flag in the reply is applied to every listed company id.
     */
    public static void processCompaniesAvailability(CompaniesAvailabilityResponse cmd)
    {
        Log.d(TAG, "Companies avaialbility cmd detected");
        for (Integer cmpId : cmd.CMP_IDS)
        {
            AvailableCompanies.update(cmpId, cmd.AVAILABLE);
        }
    }

    /**
     * Passes the full response to the registration handler without reading its fields.
     */
    public static void processRegisterByCode(RegisterByCodeResponse cmd)
    {
        Log.d(TAG, "RegisterByCodeResponse cmd detected");
        if (regCmdHandler != null)
        {
            regCmdHandler.obtainMessage(MSG_REGISTRATION_BY_CODE, cmd).sendToTarget();
        }
    }

    public static void processRegisterByCodeAccept(RegisterByCodeAcceptResponse cmd)
    {
        Log.d(TAG, "RegisterByCodeAcceptResponse cmd detected");
        if (regCmdHandler != null)
        {
            regCmdHandler.obtainMessage(MSG_REGISTRATION_ACCEPT_BY_CODE, cmd).sendToTarget();
        }
    }

    /**
     * The single place where the program state changes. It gates LA, TRACK, GTC, CANCEL_ORDER,
     * processTRACK and processCAR.
     */
    public static void setProgramState(byte state)
    {
        // The state is written before the UI is notified, so a handler that reads PROGRAM_STATE
        // sees the new value.
        XConfiguration.PROGRAM_STATE = state;

        if (cmdHandler != null)
        {
            cmdHandler.obtainMessage(CommandHandler.MSG_UPDATE_PROGRAM_STATE, state, -1).sendToTarget();
        }
    }
}
