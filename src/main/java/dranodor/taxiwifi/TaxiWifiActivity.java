/*
 * Runs the main screen of a taxi-ordering app: a Google map of the user's position, a pager of
 * chosen taxi companies, and the order flow from request to arrival. A ConnectionService keeps the
 * server link in the background, and server events come back as Handler messages to CmdHandler and
 * ConnectionHandler. These handlers mostly call updateProgramState, which stores the state in
 * XConfiguration.PROGRAM_STATE and shows or hides the order widgets to match it. The pickup point
 * is either the latest fused-location fix or the map centre after a user drag, and every TRACK_GPS
 * call sends whichever one is active. Child screens are started with request codes, so state
 * changes and a lost connection can close them again with finishActivity.
 */
package dranodor.taxiwifi;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import dranodor.taxiwifi.companies.Company;
import dranodor.taxiwifi.companies.CompanyId;
import dranodor.taxiwifi.companies.CompanyManager;
import dranodor.taxiwifi.companies.ConfigManager;
import dranodor.taxiwifi.log.Log;
import dranodor.taxiwifi.map.CarTrackingOverlay;
import dranodor.taxiwifi.map.CarsOverlay;
import dranodor.taxiwifi.media.AudioPlayer;
import dranodor.taxiwifi.navigation.CellNavigation;
import dranodor.taxiwifi.navigation.TrackingTimer;
import dranodor.taxiwifi.network.CommandHandler;
import dranodor.taxiwifi.network.ConnectionService;
import dranodor.taxiwifi.network.commands.AuthResponse;
import dranodor.taxiwifi.network.commands.MakeOrderResponse;
import dranodor.taxiwifi.preferences.XConfiguration;
import dranodor.taxiwifi.selftest.SelfTest;
import dranodor.taxiwifi.ui.ErrorDialogActivity;
import dranodor.taxiwifi.ui.OrderInfoActivity;
import dranodor.taxiwifi.ui.OrderTaxiByCall;
import dranodor.taxiwifi.ui.SuccessDialogActivity;
import dranodor.taxiwifi.ui.pager.CirclePageIndicator;
import dranodor.taxiwifi.ui.pager.CompanyFragmentAdapter;
import dranodor.taxiwifi.ui.pager.PageIndicator;
import dranodor.taxiwifi.utils.ActiveCompanyPicker;
import dranodor.taxiwifi.utils.AvailableCars;
import dranodor.taxiwifi.utils.AvailableCompanies;
import dranodor.taxiwifi.utils.CurrentOrder;
import dranodor.taxiwifi.utils.ProgramState;
import dranodor.taxiwifi.utils.Utils;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.Iterator;

/**
 * The activity is itself the listener for the map, location and Play-services callbacks. The
 * Google API client is built lazily and connected in onResume, then disconnected in onPause.
 */
public class TaxiWifiActivity extends FragmentActivity implements View.OnClickListener,
        GoogleMap.OnMyLocationButtonClickListener, GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener, GoogleMap.OnCameraChangeListener,
        GoogleMap.OnMapClickListener {

    private final String TAG = TaxiWifiActivity.class.getSimpleName();

    /**
     * Request codes for startActivityForResult. The same value is later passed to finishActivity
     * to close that child, so each code must stay unique among the activities this screen starts,
     * and none may equal CONNECTION_FAILURE_RESOLUTION_REQUEST.
     */
    private final byte CODE_REG = 1;
    private final byte COMP_PICK = 2;
    private final byte COMP_INFO = 3;
    private final byte ORD_CONF = 4;
    private final byte ORD_INFO = 5;
    private final byte CODE_PROG = 6;
    private final byte CODE_ORDER_CALL = 7;

    /**
     * Application context set at the top of onCreate and read statically, for example by
     * checkGpsAvailability and click_openCompanyPicker. It is null until the first onCreate has
     * run.
     */
    public static Context context;

    // GPS CONSTANTS
    private final static LocationRequest REQUEST = LocationRequest.create().setInterval(5000)
            .setFastestInterval(16).setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    /**
     * Request code for both the Play-services resolution flow and its error dialog.
     * onActivityResult reconnects the API client when this code returns RESULT_OK.
     */
    private static final int CONNECTION_FAILURE_RESOLUTION_REQUEST = 9000;

    /**
     * Context-menu item ids. onContextItemSelected switches on them and passes any id it does not
     * handle to the superclass.
     */
    private final int MENU_COMP_PICK = 1;
    private final int MENU_POST_ORDER = 2;
    private final int MENU_TEST = 3;
    private final int
            MENU_TEST_AUTH = 4,
            MENU_TEST_AUTH_CMPS = 5,
            MENU_TEST_MKO_ADDR = 6,
            MENU_TEST_MKO_CAR = 7,
            MENU_TEST_MKO_ON_PLACE = 8,
            MENU_TEST_MKO_CALLBACK = 9,
            MENU_TEST_MKO_WITH_CLIENT = 10,
            MENU_TEST_MKO_DELIVERED = 11,
            MENU_TEST_MKO_END_OF_ORDER = 12,
            MENU_TEST_MKO_CANCELED = 13,
            MENU_TEST_TRACK = 14;

    /**
     * Null until setUpMapIfNeeded gets it from the map fragment. Because that lookup can return
     * null, setup is tried again on every onResume until it succeeds.
     */
    private GoogleMap mMap;
    private GoogleApiClient mGoogleApiClient;
    /**
     * Latest fix from the fused provider, static so getCurrentLocation works without an instance.
     * It is seeded from getLastLocation, which can return null, so it may still be null when
     * TRACK_GPS is called with it.
     */
    private static Location mCurrentLocation;
    /**
     * Camera target captured when the user drags the map in RUNTIME. It is only reported by
     * getManualLocation while isManualLocation is true.
     */
    private static LatLng manualLocation;
    /**
     * Selects which location every TRACK_GPS call sends and whether new GPS fixes move the camera.
     * A user camera move sets it to true; the my-location button sets it back to false.
     */
    static boolean isManualLocation = false;

    private Intent connectionServiceIntent;
    /**
     * Both handlers are built during construction on the main thread, so their handleMessage runs
     * on the UI thread and may touch views directly.
     */
    private Handler connectionHandler = new ConnectionHandler(), commandHandler = new CmdHandler();

    /**
     * These three flags record which map features are on. They are changed only by the
     * synchronized enable and disable methods, except followGpsEnabled, which onConnected sets
     * directly.
     */
    private boolean followGpsEnabled;
    private boolean showCarsEnabled;
    private boolean showCarTracking;
    Drawable clientMarker;
    CarsOverlay companyCars;
    CarTrackingOverlay carTrackingOverlay;

    ActiveCompanyPicker activeCompanyPicker;

    TextView txtAddress;
    TextView txtCountdown;
    ImageView imgCountdown;
    TextView txtOrderCompany;
    TextView txtOrderCar;
    Button btnMKO;
    Button btnOrderInfo;
    ImageView imgLocMarker;
    ProgressBar progAddress;

    ViewPager mPager;
    PageIndicator mIndicator;
    CompanyFragmentAdapter companyAdapter;

    RelativeLayout layoutActiveOrder;
    LinearLayout layoutNoServer;
    TextView txtServerState;
    LinearLayout layoutNoGps;

    Company selectedCompany;

    View btnMenu;

    /**
     * Set to true just before the code moves the camera itself. onCameraChange reads it to tell a
     * programmatic move from a user drag and then clears it, so any new camera move made by code
     * must set it first, or it will be taken as a manual pickup point.
     */
    boolean isAutoDrag;

    /**
     * Only one countdown runs at a time: startArrivalCountdown cancels the previous timer before
     * creating a new one.
     */
    private CountDownTimer arrivalCountdownTimer;

    /**
     * Creates the service intent only once and keeps it, so stopConnectionService stops the same
     * service. The startService call is made from a separate thread.
     */
    private void startConnectionService() {
        if (connectionServiceIntent == null)
            connectionServiceIntent = new Intent(TaxiWifiActivity.this, ConnectionService.class);

        Thread t = new Thread("Connection Service") {
            public void run() {
                TaxiWifiActivity.this.startService(connectionServiceIntent);
            }
        };
        t.start();
    }

    /**
     * Drops the server link before stopping the service, then clears the intent so the next start
     * builds a new one.
     */
    private void stopConnectionService() {
        ConnectionService.disconnectFromServer();
        if (connectionServiceIntent != null) {
            TaxiWifiActivity.this.stopService(connectionServiceIntent);
            connectionServiceIntent = null;
        }
    }

    public static Location getCurrentLocation() {
        return mCurrentLocation;
    }

    /**
     * Returns null in GPS mode, so a caller can treat null as "no manual point".
     */
    public static LatLng getManualLocation() {
        return isManualLocation ? manualLocation : null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The order of steps here matters. The static context is set before anything reads it. The
        // UI is reset to NONE before the service connects. The command handler is installed and
        // the config is loaded before startConnectionService, so early server replies have a
        // handler and company data to work with.
        Log.d(TAG, "onCreate()");
        context = getApplicationContext();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.xtaxer);

        // REGISTER GPS STATUS RECEIVER
        registerReceiver(gpsStatusReceiver,
                new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION));

        // SETUP UI WIDGETS
        txtAddress = (TextView) findViewById(R.id.txt_address);
        txtCountdown = (TextView) findViewById(R.id.txt_countdown);
        imgCountdown = (ImageView) findViewById(R.id.ic_countdown);
        txtOrderCompany = (TextView) findViewById(R.id.txt_order_company);
        txtOrderCar = (TextView) findViewById(R.id.txt_order_car);
        btnMKO = (Button) findViewById(R.id.btn_mko);
        btnOrderInfo = (Button) findViewById(R.id.btn_order_info);
        layoutActiveOrder = (RelativeLayout) findViewById(R.id.layout_active_order);
        layoutNoServer = (LinearLayout) findViewById(R.id.layout_no_server);
        txtServerState = (TextView) findViewById(R.id.txt_server_state);
        layoutNoGps = (LinearLayout) findViewById(R.id.layout_no_gps);
        btnMenu = findViewById(R.id.btn_menu);
        imgLocMarker = (ImageView) findViewById(R.id.img_marker);
        progAddress = (ProgressBar) findViewById(R.id.prog_address);

        // Long-pressing the menu button opens the menu built in onCreateContextMenu.
        registerForContextMenu(btnMenu);
        Log.d(TAG, "Starting: " + getApplicationInfo().packageName);

        // The pager holds one page per selected company. Swiping to a page makes that company the
        // default and saves the config at once.
        activeCompanyPicker = new ActiveCompanyPicker();
        companyAdapter = new CompanyFragmentAdapter(getSupportFragmentManager());
        mPager = (ViewPager) findViewById(R.id.pager);
        mPager.setAdapter(companyAdapter);
        mIndicator = (CirclePageIndicator) findViewById(R.id.indicator);
        mIndicator.setViewPager(mPager);
        mIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {//fires every time page is being changed
                Log.w(TAG, "ViewPager.OnPageChangeListener()");
                // With SHOW_ONE only the selected company's cars are drawn. The overlay is
                // therefore refreshed, and a new track request is sent from whichever location
                // mode is active, so cars for the new company arrive.
                selectedCompany = companyAdapter.getCompanyByPosition(position);
                Log.d(TAG, String.format("Selected company: %s", selectedCompany.getName()));
                CompanyManager.setDefault(selectedCompany.getId());
                ConfigManager.save();
                onCompanyChanged();
                if (XConfiguration.SHOW_ONE) {//track selected company cars
                    if (companyCars != null)
                        companyCars.refreshCompanies();
                    if (!isManualLocation)
                        CommandHandler.TRACK_GPS(mCurrentLocation);
                    else
                        CommandHandler.TRACK_GPS(manualLocation);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // Starting in NONE hides every order widget. The session id is reset to 0 until the server
        // assigns one.
        updateProgramState(ProgramState.NONE);
        XConfiguration.sessId = 0;

        CommandHandler.setHandler(commandHandler);
        CompanyManager.pkgName = getApplicationInfo().packageName;
        // The config is chosen by the mobile country code read from the cell network, together
        // with the package name.
        ConfigManager.load(CellNavigation.getNetMCC(), getApplicationInfo().packageName);
        startConnectionService();
        ConnectionService.setHandler(connectionHandler);
    }

    /**
     * Called on each onResume but only does work while mMap is still null. isAutoDrag is set
     * before the first moveCamera, to a fixed point at zoom 15, so that move is not recorded as a
     * manual pickup.
     */
    private void setUpMapIfNeeded() {
        Log.d(TAG, "setUpMapIfNeeded()");
        if (mMap == null) {//Try to obtain the map from the SupportMapFragment
            mMap = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
            if (mMap != null) {
                Log.d(TAG, "enabling location for map");
                mMap.setMyLocationEnabled(true);
                mMap.setOnMyLocationButtonClickListener(this);
                isAutoDrag = true;
                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(56.9679637, 24.114233), 15));
                mMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                    @Override
                    public void onInfoWindowClick(Marker marker) {
                        Log.d(TAG, String.format("click on %s", marker.getTitle()));
                        // Marker titles must be company names, because the company is looked up by
                        // title and ordering then starts with the no-cars check enabled.
                        makeOrderForCompany(CompanyManager.getCompanyByName(marker.getTitle()).getId(), true);
                    }
                });
                mMap.setOnCameraChangeListener(TaxiWifiActivity.this);
                mMap.setOnMapClickListener(TaxiWifiActivity.this);
            }
        }
    }

    /**
     * The client is built only once here. onResume connects it and onPause disconnects it, so
     * onConnected runs again after every resume.
     */
    private void setUpGoogleApiClientIfNeeded() {
        Log.d(TAG, "setUpGoogleApiClientIfNeeded()");
        if (mGoogleApiClient == null) {
            Log.d(TAG, "configure Google API Client");
            mGoogleApiClient = new GoogleApiClient.Builder(this).addApi(LocationServices.API)
                    .addConnectionCallbacks(this).addOnConnectionFailedListener(this).build();
        }
    }

    /**
     * Turns off GPS following, the all-cars overlay and the tracked-car overlay together, as part
     * of teardown.
     */
    private synchronized void destroyMap() {
        disableFollowGPS();
        disableShowAllCars();
        disableCarTracking();
    }

    private synchronized void enableFollowGPS() {
        followGpsEnabled = true;
    }

    /**
     * Creates a new overlay on the current map. updateCarsForCompany calls this lazily when the
     * first car update arrives after the overlay was dropped.
     */
    private synchronized void enableShowCars() {
        Log.w(TAG, "Enabling show cars");
        companyCars = new CarsOverlay(mMap);
        showCarsEnabled = true;
    }

    /**
     * Needs a non-null selectedCompany whose car marker is a BitmapDrawable, because the bitmap is
     * taken by a direct cast. The overlay is enabled before the flag is set.
     */
    private synchronized void enableCarTracking() {
        Drawable dr = selectedCompany.getCarMarker(this);
        Bitmap bm = ((BitmapDrawable) dr).getBitmap();
        carTrackingOverlay = new CarTrackingOverlay(mMap, bm);
        carTrackingOverlay.enable();
        showCarTracking = true;
    }

    private synchronized void disableFollowGPS() {
        if (followGpsEnabled) {
            followGpsEnabled = false;
        }
    }

    /**
     * Removes the markers and drops the overlay, so the next car update builds a fresh one through
     * enableShowCars.
     */
    private synchronized void disableShowAllCars() {
        Log.d(TAG, "All cars show disabled!");
        if (companyCars != null) {
            companyCars.clearAll();
            companyCars = null;
        }
        if (showCarsEnabled) {
            showCarsEnabled = false;
        }
    }

    /**
     * Disables the overlay but keeps the object. Clearing the flag makes showCar build a new
     * overlay, with the current company's marker, on the next tracking update.
     */
    private synchronized void disableCarTracking() {
        if (carTrackingOverlay != null)
            carTrackingOverlay.disable();
        if (showCarTracking) {
            showCarTracking = false;
        }
    }

    /**
     * Builds the tracking overlay on the first update after it was disabled, then moves the car to
     * the given integer coordinates.
     */
    private synchronized void showCar(int lat, int lon, boolean center) {
        if (!showCarTracking)
            enableCarTracking();
        carTrackingOverlay.updateLocation(lat, lon);
    }

    /**
     * With SHOW_ONE, updates for a company other than the selected one are dropped. For example,
     * an update for id 3 while id 5 is selected is only logged. Otherwise the cars overlay is
     * created if needed, and the cars for this company are replaced using that company's own
     * marker bitmap.
     */
    private void updateCarsForCompany(int id, int[] coords) {
        if (XConfiguration.SHOW_ONE && id != selectedCompany.id) {
            Log.w(TAG, "Filter out old tracking");
        } else {
            if (!showCarsEnabled)
                enableShowCars();
            Drawable dr = CompanyManager.getById(id).getCarMarker(this);
            Bitmap bm = ((BitmapDrawable) dr).getBitmap();
            companyCars.updateCompanyCars(id, coords, bm);
        }
    }

    private void refreshMap() {
        Log.d(TAG, "Refreshing map...");
    }

    @Override
    public void onStart() {
        Log.d(TAG, "onStart()");
        super.onStart();
    }

    @Override
    public void onRestart() {
        Log.d(TAG, "onRestart()");
        super.onRestart();
    }

    @Override
    public void onPause() {
        Log.d(TAG, "onPause()");
        super.onPause();
        // Location updates are tied to this client, and onConnected requests them again after the
        // next connect.
        if (mGoogleApiClient != null)
            mGoogleApiClient.disconnect();
    }

    @Override
    public void onResume() {
        Log.d(TAG, "onResume()");
        super.onResume();
        // Map and client are both created lazily, so they are set up here on each resume. The GPS
        // banner is re-checked because the provider may have been switched while the screen was
        // paused.
        setUpMapIfNeeded();
        setUpGoogleApiClientIfNeeded();
        mGoogleApiClient.connect();
        checkGpsAvailability();
    }

    @Override
    public void onStop() {
        Log.d(TAG, "onStop()");
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        Log.d(TAG, "onBackPressed()");
        // A back press tears everything down and finishes. onDestroy then runs emergencyShutDown a
        // second time, so each teardown step must tolerate being repeated.
        super.onBackPressed();
        shutDown();
    }

    private void shutDown() {
        Log.d(TAG, "shutDown()");
        // unregisterReceiver throws IllegalArgumentException when the receiver is already gone.
        // Catching it lets the second teardown pass after a back press.
        try {
            unregisterReceiver(gpsStatusReceiver);
        } catch (IllegalArgumentException e) {
        }
        // The handlers are detached and timers stopped before the service is stopped. Cached cars
        // and companies are cleared, and the overlays are dropped last.
        ConnectionService.removeHandler();
        TrackingTimer.stopTimer();
        stopConnectionService();
        AvailableCars.clear();
        AvailableCompanies.clear();
        destroyMap();
        finish();
    }

    /**
     * Same teardown as shutDown but without finish, because it runs from onDestroy, where the
     * activity is already finishing.
     */
    private void emergencyShutDown() {
        Log.d(TAG, "emergencyShutDown()");
        try {
            unregisterReceiver(gpsStatusReceiver);
        } catch (IllegalArgumentException e) {
        }
        ConnectionService.removeHandler();
        TrackingTimer.stopTimer();
        stopConnectionService();
        AvailableCars.clear();
        AvailableCompanies.clear();
        destroyMap();
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy()");
        emergencyShutDown();
        super.onDestroy();
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult()");
        switch (requestCode) {
            case COMP_PICK:
                //Update companies panel
                Log.d(TAG, "Calling refreshCompaniesPanel() from onActivityResult, COMP_PICK");
                // After the picker closes, the pager is rebuilt from the new selection. A new
                // track request is sent so car data for the newly chosen companies arrives.
                refreshCompaniesPanel();
                if (companyCars != null)
                    companyCars.refreshCompanies();
                if (!isManualLocation)
                    CommandHandler.TRACK_GPS(mCurrentLocation);
                else
                    CommandHandler.TRACK_GPS(manualLocation);
                break;
            case CONNECTION_FAILURE_RESOLUTION_REQUEST:
                // Play services resolved the failure: the location client connects again.
                if (resultCode == Activity.RESULT_OK)
                    mGoogleApiClient.connect();
                break;
            // orderCall is false, so the no-cars check is skipped and the flow goes straight to
            // confirmation.
            case CODE_ORDER_CALL:
                if (resultCode == Activity.RESULT_OK) {
                    // The company id comes back under the same "$compid" key that
                    // makeOrderForCompany put in. If it is missing, 0 is used.
                    int compId = data.getIntExtra("$compid", 0);
                    makeOrderForCompany(compId, false);
                }
                break;
            default:
                break;
        }
    }

    private void onCompanyChanged() {
        Log.i(TAG, "onCompanyChanged()");
    }

    /**
     * Rebuilds the pager from CompanyManager. If the app was started from the launcher, the
     * selection is first replaced by XConfiguration.companies. Each selected company gets a page,
     * and a default company with a logo becomes selectedCompany. If none qualifies, the first
     * selected company is made default; failing that, the first company of all is made selected
     * and default. A logo of -1 returns early, leaving the adapter unrefreshed. For example, with
     * ids 4, 7 and 9, where 7 and 9 are selected and none is default, the pages are 7 and 9, and 7
     * becomes default and is shown.
     */
    private synchronized void refreshCompaniesPanel() {
        Log.w(TAG, "Refreshing companies panel");
        // Locked on the adapter as well as the activity, because the adapter is cleared and
        // refilled here.
        synchronized (companyAdapter) {
            companyAdapter.clear();
            selectedCompany = null;

            if (XConfiguration.STARTED_FROM_LAUNCHER) {
                CompanyManager.clearSelections();
                for (int i = 0; i < XConfiguration.companies.length; i++)
                    CompanyManager.setSelected(XConfiguration.companies[i]);
            }

            //add pinned companies to the list
            Log.d(TAG, String.format("there are %d companies available", CompanyManager.getSize()));
            Company firstSelected = null;
            int firstCompanyId = -1;
            Company c;
            int id;
            Iterator<Integer> itr = CompanyManager.getIterator();
            while (itr.hasNext()) {
                id = itr.next();
                // Records the first id in iteration order, even if that company is not selected,
                // for the last fallback below.
                if (firstCompanyId == -1)
                    firstCompanyId = id;
                c = CompanyManager.getById(id);
                if (c.isSelected()) {
                    if (firstSelected == null)
                        firstSelected = c;
                    companyAdapter.addCompany(c);
                    if (c.isDefault()) {
                        int compLogo = c.getLogo();
                        if (compLogo != -1) {
                            selectedCompany = c;
                        }
                    }
                }
            }

            if (getSelectedCompanyId() == -1) {
                if (firstSelected != null) {
                    CompanyManager.setDefault(firstSelected.getId());
                    int compLogo = firstSelected.getLogo();
                    if (compLogo == -1)
                        return;
                    selectedCompany = firstSelected;
                } else if (firstCompanyId != -1) {
                    firstSelected = CompanyManager.getById(firstCompanyId);
                    CompanyManager.setSelected(firstCompanyId);
                    CompanyManager.setDefault(firstCompanyId);
                    int compLogo = firstSelected.getLogo();
                    if (compLogo == -1)
                        return;
                    selectedCompany = firstSelected;
                }
            }

            // The indicator is moved only when a company was chosen. Otherwise the cleared adapter
            // stays empty.
            if (selectedCompany != null) {
                companyAdapter.refresh();
                mIndicator.notifyDataSetChanged();
                mIndicator.setCurrentItem(companyAdapter.getPositionByCompany(selectedCompany));
            }
        }

    }

    /**
     * Returns -1 unless selectedCompany is both selected and default. -1 is the "no company" value
     * that makeOrderForCompany rejects with an error.
     */
    private int getSelectedCompanyId() {
        if ((selectedCompany != null) && (selectedCompany.isSelected()) && selectedCompany.isDefault())
            return selectedCompany.getId();
        else
            return -1;
    }

    private void startProgressActivity() {
        Intent i = new Intent(this, ProgressActivity.class);
        startActivityForResult(i, CODE_PROG);
    }

    private void stopProgressActivity() {
        // Closes the progress screen if it is still open under CODE_PROG.
        finishActivity(CODE_PROG);
    }

    @Override
    public void onClick(View v) {
        int btnId = v.getId();
        switch (btnId) {
            default:
                break;
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        Log.d(TAG, "onCreateContextMenu()");
        switch (v.getId()) {
            case R.id.btn_menu:
                // The company-picker item is offered only when the app was not started from the
                // launcher and the program is in RUNTIME. The self-test items appear only when
                // SELF_TEST is set.
                if (!XConfiguration.STARTED_FROM_LAUNCHER)
                    if (XConfiguration.PROGRAM_STATE == ProgramState.RUNTIME)
                        menu.add(Menu.NONE, MENU_COMP_PICK, Menu.NONE, getString(R.string.label_company_picker));
                if (XConfiguration.SELF_TEST) {
                    menu.add(Menu.NONE, MENU_TEST_AUTH, Menu.NONE, "AUTH");
                    menu.add(Menu.NONE, MENU_TEST_AUTH_CMPS, Menu.NONE + 1, "AUTH CMPS");
                    menu.add(Menu.NONE, MENU_TEST_TRACK, Menu.NONE + 2, "TRACK");
                    menu.add(Menu.NONE, MENU_TEST_MKO_ADDR, Menu.NONE + 3, "MKO ADDR");
                    menu.add(Menu.NONE, MENU_TEST_MKO_CAR, Menu.NONE + 4, "MKO CAR");
                    menu.add(Menu.NONE, MENU_TEST_MKO_CALLBACK, Menu.NONE + 5, "MKO CALLBACK");
                    menu.add(Menu.NONE, MENU_TEST_MKO_ON_PLACE, Menu.NONE + 6, "MKO ON PLACE");
                    menu.add(Menu.NONE, MENU_TEST_MKO_WITH_CLIENT, Menu.NONE + 7, "MKO WITH CLIENT");
                    menu.add(Menu.NONE, MENU_TEST_MKO_DELIVERED, Menu.NONE + 8, "MKO DELIVERED");
                    menu.add(Menu.NONE, MENU_TEST_MKO_CANCELED, Menu.NONE + 9, "MKO CANCELED");
                }
                break;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case MENU_COMP_PICK:
                Intent j = new Intent(this, CompanyPickerActivity.class);
                startActivityForResult(j, COMP_PICK);
                break;
            case MENU_TEST_AUTH:
                SelfTest.AUTH();
                break;
            case MENU_TEST_AUTH_CMPS:
                // Closes the progress screen, opens registration with a fixed dtmf string, and
                // marks registration as in progress, which RUNTIME and STATE_NONE later clear.
                stopProgressActivity();
                Bundle b = new Bundle();
                b.putString("dtmf", "666");
                Intent regIntent = new Intent(TaxiWifiActivity.this, RegistrationActivity.class);
                regIntent.putExtras(b);
                startActivityForResult(regIntent, CODE_REG);
                XConfiguration.REG_IN_PROGRESS = true;
                break;
            case MENU_TEST_MKO_ADDR:
                SelfTest.MKO_ADDR();
                break;
            case MENU_TEST_MKO_CAR:
                SelfTest.MKO_CAR();
                break;
            case MENU_TEST_MKO_ON_PLACE:
                // The numbers passed to SelfTest.OS are the same status values the order-state
                // handler switches on: 4 for on place, 5 for callback, 6 for client in, 7 for
                // delivered, 8 for end of order and 100 for canceled.
                SelfTest.OS(4);
                break;
            case MENU_TEST_MKO_CALLBACK:
                SelfTest.OS(5);
                break;
            case MENU_TEST_MKO_WITH_CLIENT:
                SelfTest.OS(6);
                break;
            case MENU_TEST_MKO_DELIVERED:
                SelfTest.OS(7);
                break;
            case MENU_TEST_MKO_END_OF_ORDER:
                SelfTest.OS(8);
                break;
            case MENU_TEST_MKO_CANCELED:
                SelfTest.OS(100);
                break;
            case MENU_TEST_TRACK:
                SelfTest.TRACK();
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * The global state is written first, so any handler that checks PROGRAM_STATE sees the new
     * value. Each handled case then sets the visibility of the whole group of order widgets.
     * States without a case, such as CLIENT_IN, only record the value and leave the screen as it
     * was.
     */
    private void updateProgramState(byte state) {
        Log.i(TAG, "STATE => " + state);
        XConfiguration.PROGRAM_STATE = state;
        switch (state) {
            case ProgramState.NONE:
                TrackingTimer.stopTimer();
                txtAddress.setText("");
                txtAddress.setVisibility(View.INVISIBLE);
                stopArrivalCountdown();
                btnMKO.setVisibility(View.GONE);
                btnOrderInfo.setVisibility(View.GONE);
                layoutActiveOrder.setVisibility(View.GONE);
                imgLocMarker.setVisibility(View.GONE);
                break;
            case ProgramState.AUTHORIZATION:
                btnMKO.setVisibility(View.GONE);
                btnOrderInfo.setVisibility(View.GONE);
                layoutActiveOrder.setVisibility(View.GONE);
                imgLocMarker.setVisibility(View.GONE);
                break;
            case ProgramState.RUNTIME:
                // Entering RUNTIME closes registration, rebuilds the company pager and starts the
                // tracking timer. Because of this, every return to RUNTIME, including the end of
                // an order, refreshes companies.
                finishActivity(CODE_REG);
                XConfiguration.REG_IN_PROGRESS = false;
                txtAddress.setVisibility(View.VISIBLE);
                btnMKO.setVisibility(View.VISIBLE);
                btnOrderInfo.setVisibility(View.GONE);
                layoutActiveOrder.setVisibility(View.GONE);
                Log.d(TAG, "Calling refreshCompaniesPanel() from updateProgramState(), RUNTIME");
                refreshCompaniesPanel();
                TrackingTimer.startTimer();
                imgLocMarker.setVisibility(View.VISIBLE);
                break;
            case ProgramState.ORDER_CREATED:
                // Any open confirmation or order-info screen is closed, since the order now
                // exists. CurrentOrder.company must already be set, because its name is shown
                // uppercased.
                finishActivity(ORD_CONF);
                finishActivity(ORD_INFO);
                txtAddress.setVisibility(View.VISIBLE);
                btnMKO.setVisibility(View.GONE);
                btnOrderInfo.setVisibility(View.VISIBLE);
                layoutActiveOrder.setVisibility(View.VISIBLE);
                txtOrderCompany.setText(CurrentOrder.company.toUpperCase());
                imgLocMarker.setVisibility(View.GONE);
                break;
            case ProgramState.CAR_ASSIGNED:
                finishActivity(ORD_CONF);
                finishActivity(ORD_INFO);
                txtAddress.setVisibility(View.VISIBLE);
                btnMKO.setVisibility(View.GONE);
                btnOrderInfo.setVisibility(View.VISIBLE);
                layoutActiveOrder.setVisibility(View.VISIBLE);
                txtOrderCompany.setText(CurrentOrder.company.toUpperCase());
                imgLocMarker.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.d(TAG, "onConnectionFailed()");
        // If Play services can resolve the failure, a resolution activity starts and its result
        // returns to onActivityResult under the same code. Otherwise the Play-services error
        // dialog for the code is shown.
        if (connectionResult.hasResolution())
            try {
                connectionResult.startResolutionForResult(this, CONNECTION_FAILURE_RESOLUTION_REQUEST);
            } catch (IntentSender.SendIntentException e) {
                e.printStackTrace();
            }
        else
            showErrorDialog(connectionResult.getErrorCode());
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        Log.d(TAG, "onConnected()");
        // Seeds the location with the last known fix, then asks for updates every 5000 ms, at most
        // every 16 ms, with high accuracy, and turns GPS following on.
        mCurrentLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
        LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, REQUEST, this);
        followGpsEnabled = true;
    }

    @Override
    public void onConnectionSuspended(int cause) {
        Log.d(TAG, "onConnectionSuspended()");
    }

    @Override
    public boolean onMyLocationButtonClick() {
        // Switches back to GPS mode and reports the GPS fix. Returning false lets the map run its
        // default camera move to the user's position, which isAutoDrag marks as programmatic.
        isAutoDrag = true;
        isManualLocation = false;
        CommandHandler.TRACK_GPS(mCurrentLocation);
        return false;
    }

    @Override
    public void onLocationChanged(Location location) {
        Log.d(TAG, "onLocationChanged " + location);
        Log.d(TAG, "Provider = " + location.getProvider());
        mCurrentLocation = location;
        // The camera follows a fix only in GPS mode with following on, and the current zoom is
        // kept. Setting isAutoDrag first stops onCameraChange from treating this move as a drag.
        if (followGpsEnabled && !isManualLocation) {
            isAutoDrag = true;
            mMap.animateCamera(CameraUpdateFactory
                    .newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), mMap
                            .getCameraPosition().zoom));
        }
    }

    @Override
    public void onCameraChange(CameraPosition position) {
        Log.d(TAG, String.format("Camera change, auto = %b", isAutoDrag));
        // Only in RUNTIME does a user move fix the pickup point at the camera centre and request a
        // new track. For example, after a GPS animation isAutoDrag is true, so nothing is fixed
        // and the flag is cleared. A later drag then arrives with false and switches to manual
        // mode.
        if (XConfiguration.PROGRAM_STATE == ProgramState.RUNTIME) {
            if (!isAutoDrag) {
                Log.d(TAG, "fix manual location");
                isManualLocation = true;
                manualLocation = mMap.getCameraPosition().target;
                CommandHandler.TRACK_GPS(manualLocation);
            }
        }
        // Cleared on every change, whatever the state, so one programmatic move excuses only one
        // callback.
        isAutoDrag = false;
    }

    @Override
    public void onMapClick(LatLng latLng) {
        Log.d(TAG, "onMapClick()");
    }

    /**
     * Wraps the Play-services dialog in a DialogFragment and shows it through the support fragment
     * manager. If Play services returns no dialog for the code, nothing is shown.
     */
    private void showErrorDialog(int errorCode) {
        Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(errorCode, this,
                CONNECTION_FAILURE_RESOLUTION_REQUEST);

        // If Google Play services can provide an error dialog
        if (errorDialog != null) {
            ErrorDialogFragment errorFragment = new ErrorDialogFragment();

            // Set the dialog in the DialogFragment
            errorFragment.setDialog(errorDialog);

            // Show the error dialog in the DialogFragment
            errorFragment.show(getSupportFragmentManager(), "LocationSample");
        }
    }

    /**
     * Receives server command results from CommandHandler on the UI thread. msg.what selects the
     * event, and arg1, arg2 and obj carry its data as described in each case.
     */
    private class CmdHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case CommandHandler.MSG_UPDATE_ADDRESS://download address
                    // The spinner shown by MSG_REQUEST_TRACK is hidden whether or not an address
                    // arrived. A null obj shows the no-address text.
                    progAddress.setVisibility(View.GONE);
                    if (msg.obj != null)
                        txtAddress.setText(msg.obj.toString().toUpperCase());
                    else
                        txtAddress.setText(getString(R.string.msg_err_no_address));
                    break;
                case CommandHandler.MSG_MKORD_ADDR:
                    // An order placed by address moves to ORDER_CREATED and hides the other
                    // companies' cars.
                    updateProgramState(ProgramState.ORDER_CREATED);
                    txtAddress.setText(String.format(
                            getString(R.string.txt_taxi_called)));
                    disableShowAllCars();
                    break;
                case CommandHandler.MSG_MKORD_STATE://order response, check arg1 for result code
                    // arg1 is the result code. EC_NO_CAR still moves to ORDER_CREATED, so the
                    // order stands without an assigned car. For EC_COMPANY_UNAVAILABLE, arg2 is
                    // the company id, and an unknown id gives an empty company name in the
                    // message.
                    switch (msg.arg1) {
                        default:
                            showErrorDialog(getString(R.string.txt_os_error));
                            break;
                        case MakeOrderResponse.EC_NO_CAR:
                            disableCarTracking();
                            txtOrderCar.setText("");
                            txtOrderCar.setVisibility(View.GONE);
                            showErrorDialog(getString(R.string.txt_os_rejected));
                            txtAddress.setText(String.format(
                                    getString(R.string.txt_taxi_called)));
                            updateProgramState(ProgramState.ORDER_CREATED);
                            disableShowAllCars();
                            break;
                        case MakeOrderResponse.EC_EXISTS:
                            showErrorDialog(getString(R.string.msg_txt_order_exists));
                            break;
                        case MakeOrderResponse.EC_WRONG_TIME:
                            showErrorDialog(getString(R.string.msg_err_mkpo_wrong_time));
                            break;
                        case MakeOrderResponse.EC_COMPANY_UNAVAILABLE://company server is DOWN
                            Company cmp = CompanyManager.getById(msg.arg2);
                            if (cmp != null) {
                                showErrorDialog(String.format(
                                        getString(R.string.msg_err_server_down),
                                        cmp.name));
                            } else {
                                showErrorDialog(String.format(
                                        getString(R.string.msg_err_server_down),
                                        ""));
                            }
                            break;
                        case MakeOrderResponse.EC_OK:
                        case MakeOrderResponse.EC_CAR:
                            updateProgramState(ProgramState.ORDER_CREATED);
                            disableShowAllCars();
                            break;
                    }
                    break;
                case CommandHandler.MSG_MKORD_CARNUM://car going
                    // obj is the car number, shown both in the address line next to the current
                    // order address and in the car label.
                    updateProgramState(ProgramState.CAR_ASSIGNED);
                    txtAddress.setText(String.format(
                            getString(R.string.txt_taxi_going)
                            , msg.obj, CurrentOrder.address));
                    txtOrderCar.setText(String.format(
                            getString(R.string.txt_taxi_num)
                            , msg.obj.toString()));
                    txtOrderCar.setVisibility(View.VISIBLE);
                    disableShowAllCars();
                    break;
                case CommandHandler.MSG_UPDATE_ORDER_STATE://order_status
                    // Status updates are applied only while an order is active. In any other state
                    // they are logged and dropped.
                    if ((XConfiguration.PROGRAM_STATE == ProgramState.ORDER_CREATED)
                            || (XConfiguration.PROGRAM_STATE == ProgramState.CAR_ASSIGNED)
                            || (XConfiguration.PROGRAM_STATE == ProgramState.CLIENT_IN)) {
                        String state;
                        switch (msg.arg1) {
                            default:
                                state = getString(R.string.txt_os_error);
                                break;
                            // Status 2 returns before the address line is written, so the previous
                            // text stays.
                            case 2:
                                return;
                            case 3:
                                state = String.format(
                                        getString(R.string.txt_taxi_going),
                                        CurrentOrder.car, CurrentOrder.address);
                                txtOrderCar.setText(String.format(
                                        getString(R.string.txt_taxi_num)
                                        , CurrentOrder.car));
                                txtOrderCar.setVisibility(View.VISIBLE);
                                // arg2 is the waiting time in seconds. A value of 0 starts no
                                // countdown.
                                int timeToWait = msg.arg2;
                                startArrivalCountdown(timeToWait);
                                break;
                            case 4:
                                state = String.format(
                                        getString(R.string.txt_os_on_place),
                                        CurrentOrder.car,
                                        CurrentOrder.address);
                                AudioPlayer.getInstance(TaxiWifiActivity.this).playNotification();
                                stopArrivalCountdown();
                                break;
                            case 5:
                                state = String.format(
                                        getString(R.string.txt_os_callback),
                                        CurrentOrder.car,
                                        CurrentOrder.address);
                                break;
                            case 6:
                                state = String.format(
                                        getString(R.string.txt_os_client_in),
                                        CurrentOrder.car);
                                updateProgramState(ProgramState.CLIENT_IN);
                                break;
                            case 7:
                                state = getString(R.string.txt_os_client_delivered);
                                updateProgramState(ProgramState.CLIENT_IN);
                                break;
                            case 8:
                            case 9:
                                // Statuses 8 and 9 both end the order. The return to RUNTIME
                                // rebuilds the pager and restarts tracking, and the tracked car is
                                // removed.
                                state = getString(R.string.txt_os_end);
                                updateProgramState(ProgramState.RUNTIME);
                                disableCarTracking();
                                break;
                            case 100://Order canceled by taxi service
                                // Unlike the other statuses, this one returns before the address
                                // text is set, so the cancel message is shown only in the error
                                // dialog.
                                showErrorDialog(getString(R.string.txt_os_cancel));
                                updateProgramState(ProgramState.RUNTIME);
                                disableCarTracking();
                                stopArrivalCountdown();
                                return;
                        }
                        txtAddress.setText(state);
                    } else {
                        Log.w("CMD", "Cannot process OS: Invalid program state");
                    }
                    break;
                case CommandHandler.MSG_UPDATE_CAR_TRACKING://tracking
                    // arg1 and arg2 are the car's integer coordinates. The tracking overlay is
                    // created on the first update.
                    showCar(msg.arg1, msg.arg2, true);
                    break;
                case CommandHandler.MSG_UPDATE_PROGRAM_STATE://change program state
                    // The new state arrives in arg1 and is narrowed to a byte to match the
                    // ProgramState values.
                    updateProgramState((byte) msg.arg1);
                    break;
                case CommandHandler.MSG_REGISTRATION_REQUIRED://registration required
                    stopProgressActivity();
                    // Two app company ids use code-based registration. All others pass the dtmf
                    // string from obj to RegistrationActivity. Both are started under CODE_REG, so
                    // RUNTIME or a lost connection closes them.
                    if ((XConfiguration.appCompId == CompanyId.CITY_TAXI)
                            || (XConfiguration.appCompId == CompanyId.TAXIWIFI)) {
                        Intent regIntent = new Intent(TaxiWifiActivity.this, RegistrationByCodeActivity.class);
                        startActivityForResult(regIntent, CODE_REG);
                    } else {
                        Bundle bundle = new Bundle();
                        bundle.putString("dtmf", (String) msg.obj);
                        Intent regIntent = new Intent(TaxiWifiActivity.this, RegistrationActivity.class);
                        regIntent.putExtras(bundle);
                        startActivityForResult(regIntent, CODE_REG);
                    }
                    XConfiguration.REG_IN_PROGRESS = true;
                    break;
                case CommandHandler.MSG_REGISTRATION_ERROR:
                    stopProgressActivity();
                    updateProgramState(ProgramState.NONE);
                    break;
                case CommandHandler.MSG_REGISTRATION_ERROR_CODE://authentication failed
                    stopProgressActivity();
                    // obj must be an AuthResponse, which supplies the failure text for the dialog.
                    AuthResponse authResponse = (AuthResponse) msg.obj;
                    showErrorDialog(authResponse.getFailStatus(TaxiWifiActivity.this));
                    updateProgramState(ProgramState.NONE);
                    break;
                case CommandHandler.MSG_MKORD_ERROR:
                    Toast.makeText(TaxiWifiActivity.this, getString(R.string.msg_err_mko), Toast.LENGTH_LONG).show();
                    break;
                case CommandHandler.MSG_COMPANY_LIST:
                    // The arrival of the company list is what moves the app into RUNTIME and fills
                    // the pager.
                    updateProgramState(ProgramState.RUNTIME);
                    break;
                case CommandHandler.MSG_UPDATE_CARS_FOR_COMPANY:
                    // arg1 is the company id and obj is its coordinate array, passed on unchanged.
                    updateCarsForCompany(msg.arg1, (int[]) msg.obj);
                    break;
                case CommandHandler.MSG_REFRESH_MAP:
                    refreshMap();
                    break;
                case CommandHandler.MSG_REQUEST_TRACK:
                    // Shows the address spinner while a track request is pending.
                    // MSG_UPDATE_ADDRESS hides it again.
                    progAddress.setVisibility(View.VISIBLE);
                default:
                    break;
            }
        }
    }

    /**
     * Mirrors the server link state on screen. Only MSG_STATE_CHANGE is handled, and arg1 holds
     * the new state.
     */
    private class ConnectionHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case ConnectionService.MSG_STATE_CHANGE://check connection
                    switch (msg.arg1) {
                        case ConnectionService.STATE_NONE://none
                            Log.i("Connection", "Connection State = None");
                            // Losing the link resets everything that needs the server. The banner
                            // is shown, car overlays are dropped, and every child started with a
                            // request code is closed except the progress screen. The state then
                            // returns to NONE.
                            layoutNoServer.setVisibility(View.VISIBLE);
                            txtServerState.setText(getString(R.string.msg_err_no_connection));
                            disableShowAllCars();
                            disableCarTracking();
                            XConfiguration.REG_IN_PROGRESS = false;
                            finishActivity(CODE_REG);
                            finishActivity(COMP_PICK);
                            finishActivity(COMP_INFO);
                            finishActivity(ORD_CONF);
                            finishActivity(ORD_INFO);
                            finishActivity(CODE_ORDER_CALL);
                            updateProgramState(ProgramState.NONE);
                            break;
                        case ConnectionService.STATE_CONNECTING://connecting
                            layoutNoServer.setVisibility(View.VISIBLE);
                            txtServerState.setText(getString(R.string.msg_connecting));
                            break;
                        case ConnectionService.STATE_ERROR://error
                            Log.i("Connection", "Connection State = Error");
                            // The error state only asks the service to disconnect. The screen
                            // itself is not changed here.
                            ConnectionService.disconnectFromServer();
                            break;
                        case ConnectionService.STATE_CONNECTED://connected
                            Log.i("Connection", "Connection State = Connected");
                            layoutNoServer.setVisibility(View.GONE);
                            txtServerState.setText("");
                            break;
                        default:
                            break;
                    }
                    break;
            }
        }
    }

    /**
     * A value of 0 does nothing, and any running timer is left as it is. For example, 300 seconds
     * shows a toast with the time formatted from 300000 ms, then counts 300000 ms down in 1000 ms
     * ticks on the countdown label.
     */
    private void startArrivalCountdown(int seconds) {
        if (seconds != 0) {
            if (arrivalCountdownTimer != null)
                arrivalCountdownTimer.cancel();
            Toast.makeText(
                    TaxiWifiActivity.this,
                    new StringBuilder().append(getString(R.string.msg_car_arrival_time))
                            .append(Utils.formatTime(seconds * 1000)).toString(),
                    Toast.LENGTH_LONG).show();
            txtCountdown.setVisibility(View.VISIBLE);
            imgCountdown.setVisibility(View.VISIBLE);
            arrivalCountdownTimer = new CountDownTimer(seconds * 1000, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    txtCountdown.setText(Utils.formatTime(millisUntilFinished));
                }

                @Override
                public void onFinish() {
                    // Shows zero at the end instead of the last tick value, which can be about a
                    // second above zero.
                    txtCountdown.setText(Utils.formatTime(0));
                    cancel();
                }
            }.start();
        }
    }

    /**
     * Can be called when no timer exists. The countdown label and icon are cleared and hidden
     * either way.
     */
    private void stopArrivalCountdown() {
        if (arrivalCountdownTimer != null) {
            arrivalCountdownTimer.cancel();
            arrivalCountdownTimer = null;
        }
        txtCountdown.setText("");
        txtCountdown.setVisibility(View.GONE);
        imgCountdown.setVisibility(View.GONE);
    }

    /**
     * Holds a dialog that must be set with setDialog before show. onCreateDialog simply returns
     * it. It is public and static with a no-argument constructor so the fragment manager can
     * create it.
     */
    public static class ErrorDialogFragment extends DialogFragment {

        // Global field to contain the error dialog
        private Dialog mDialog;

        public ErrorDialogFragment() {
            super();
            mDialog = null;
        }

        public void setDialog(Dialog dialog) {
            mDialog = dialog;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return mDialog;
        }
    }

    /**
     * Opens the same menu that onCreateContextMenu builds for the given view.
     */
    public void showContextMenu(View view) {
        Log.d(TAG, "showContextMenu()");

        openContextMenu(view);
    }

    /**
     * Registered in onCreate for provider changes and unregistered during teardown. Each broadcast
     * re-checks GPS to update the banner.
     */
    private BroadcastReceiver gpsStatusReceiver = new BroadcastReceiver() {

        public static final String GPS_ENABLED_CHANGE_ACTION = "android.location.PROVIDERS_CHANGED";

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.w(TAG, "GPS Status onReceive()");
            if (intent.getAction().equals(LocationManager.PROVIDERS_CHANGED_ACTION)) {
                Log.w(TAG, "SHIT!!! Possible GPS status change! Checking GPS...");
                checkGpsAvailability();
            }
        }
    };

    private void showSuccessDialog(String txt) {
        Intent i = new Intent(TaxiWifiActivity.this, SuccessDialogActivity.class);
        Bundle b = new Bundle();
        b.putString("$info", txt);
        i.putExtras(b);
        startActivity(i);
    }

    /**
     * Shows the text in ErrorDialogActivity through the "$info" extra. It is started without a
     * request code, so none of the finishActivity calls close it.
     */
    private void showErrorDialog(String txt) {
        Intent i = new Intent(TaxiWifiActivity.this, ErrorDialogActivity.class);
        Bundle b = new Bundle();
        b.putString("$info", txt);
        i.putExtras(b);
        startActivity(i);
    }

    /**
     * Closes any open confirmation or info screen and sends a fresh track request. It then checks,
     * in order, that an address is known, that compId is not -1 and that the company is available.
     * With orderCall set and no cars for the company, OrderTaxiByCall opens with "$compid". For
     * example, company 5 without cars goes to the call screen, whose OK result calls back here
     * with orderCall false and reaches confirmation.
     */
    public void makeOrderForCompany(int compId, boolean orderCall) {
        Log.d(TAG, "make order for company " + compId);
        finishActivity(ORD_CONF);
        finishActivity(ORD_INFO);

        if (!isManualLocation)
            CommandHandler.TRACK_GPS(mCurrentLocation);
        else
            CommandHandler.TRACK_GPS(manualLocation);

        if (XConfiguration.currentAddress == null) {
            showErrorDialog(getString(R.string.msg_err_no_address));
        } else if (compId == -1) {
            showErrorDialog(getString(R.string.msg_mko_no_company));
        } else if (!AvailableCompanies.isAvailable(compId)) {
            Log.e(TAG, "Company is down!");
            showErrorDialog(
                    String.format(getString(R.string.msg_err_server_down),
                            CompanyManager.getById(compId).name));
        } else {
            if (orderCall && !AvailableCars.hasAvailableCars(compId)) {
                Log.e(TAG, "No cars available for this company!");
                Intent i = new Intent(TaxiWifiActivity.this, OrderTaxiByCall.class);
                Bundle b = new Bundle();
                b.putInt("$compid", compId);
                i.putExtras(b);
                startActivityForResult(i, CODE_ORDER_CALL);
                return;
            } else {
                Intent i = new Intent(TaxiWifiActivity.this, OrderConfirmationActivity.class);
                Bundle b = new Bundle();
                b.putInt("$compid", compId);
                // The dragged pickup point goes to confirmation as "$manloc" only in manual mode.
                // In GPS mode no location extra is sent.
                if (isManualLocation)
                    b.putParcelable("$manloc", manualLocation);
                i.putExtras(b);
                startActivityForResult(i, ORD_CONF);
            }
        }
    }

    public void click_btnOrder(View v) {
        Log.d(TAG, "click make order");
        // Uses getSelectedCompanyId, so with no valid selection the id is -1 and the no-company
        // error is shown.
        makeOrderForCompany(getSelectedCompanyId(), true);
    }

    public void click_btnOrderInfo(View v) {
        Log.d(TAG, "click order info");
        Intent i = new Intent(TaxiWifiActivity.this, OrderInfoActivity.class);
        startActivityForResult(i, ORD_INFO);
    }

    public void click_openCompanyPicker(View v) {
        Log.d(TAG, "click company picker");
        // With exactly one company, the info screen for it opens, but only if it is the selected
        // default. With any other count, the picker opens instead.
        if (CompanyManager.getSize() == 1) {//print one company info
            int cmpId = getSelectedCompanyId();
            if (cmpId != -1) {
                Intent i = new Intent(TaxiWifiActivity.context, CompanyInfoActivity.class);
                Bundle b = new Bundle();
                b.putInt("$compid", cmpId);
                i.putExtras(b);
                startActivityForResult(i, COMP_INFO);
            }
        } else {//more than 1 company, show company picker
            Intent i = new Intent(TaxiWifiActivity.this, CompanyPickerActivity.class);
            startActivityForResult(i, COMP_PICK);
        }
    }

    /**
     * Only the GPS provider is checked, so location by network alone still shows the no-GPS
     * banner.
     */
    private void checkGpsAvailability() {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            layoutNoGps.setVisibility(View.VISIBLE);
        } else {
            layoutNoGps.setVisibility(View.GONE);
        }
    }
}
