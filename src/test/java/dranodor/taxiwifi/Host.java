/*
 * Drives the app under Robolectric the way Android and a phone would, because Robolectric does not
 * start the next screen or the service by itself. device sets up the phone. launch starts a local
 * DispatchServer, builds WelcomeScreen, and then builds the main screen and the service from the
 * intents each one sends. ready and waitFor advance real time and looper time together until a
 * condition holds. The static started list, the server and the app's many statics outlive a test,
 * so stop or reset must run after each test.
 */
package dranodor.taxiwifi;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dispatch.DispatchServer;
import dranodor.taxiwifi.companies.CompanyManager;
import dranodor.taxiwifi.companies.ConfigManager;
import dranodor.taxiwifi.media.AudioPlayer;
import dranodor.taxiwifi.navigation.TrackingTimer;
import dranodor.taxiwifi.network.CommandHandler;
import dranodor.taxiwifi.network.ConnectionService;
import dranodor.taxiwifi.preferences.XConfiguration;
import dranodor.taxiwifi.utils.AvailableCars;
import dranodor.taxiwifi.utils.AvailableCompanies;
import dranodor.taxiwifi.utils.CurrentOrder;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Plays the phone around the app under Robolectric: the device, the stand-in dispatch server, and
 * Android's part of starting activities and the service from the intents the app sends.
 */
public class Host {
	public static final String IMEI = "356938035643809";

	public DispatchServer server;
	public WelcomeScreen welcome;
	public ActivityController<TaxiWifiActivity> mainController;
	public TaxiWifiActivity main;
	public ServiceController<ConnectionService> service;

	/** A phone with IMEI, SIM, IMSI, a mounted SD card and a GPS fix in Riga. */
	public static void device(String imei) {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE,
				Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CALL_PHONE,
				Manifest.permission.SEND_SMS);
		TelephonyManager tm = app.getSystemService(TelephonyManager.class);
		shadowOf(tm).setDeviceId(imei);
		shadowOf(tm).setSimSerialNumber("8937100000000000001");
		shadowOf(tm).setSubscriberId("247010000000001");
		shadowOf(tm).setNetworkOperator("24701");
		LocationManager lm = app.getSystemService(LocationManager.class);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(56.9679);
		fix.setLongitude(24.1142);
		fix.setTime(System.currentTimeMillis());
		shadowOf(lm).simulateLocation(fix);
		// Every media source the app opens reports a 300 ms duration and no preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
	}

	/** Starts the stand-in server, points the app at it and launches the app as a phone does. */
	public Host launch(Intent launchIntent) throws Exception {
		// One server per Host, on a free port. relaunch reuses it, so the commands from both runs
		// stay in server.received().
		if (server == null) {
			server = new DispatchServer(0);
			server.start();
		}
		XConfiguration.IP = "127.0.0.1";
		XConfiguration.port = server.getPort();
		welcome = Robolectric.buildActivity(WelcomeScreen.class, launchIntent).setup().get();
		// Robolectric only records the intent, so the main screen is built here from the intent
		// WelcomeScreen started.
		Intent next = waitFor(() -> shadowOf(welcome).getNextStartedActivity());
		mainController = Robolectric.buildActivity(TaxiWifiActivity.class, next).setup();
		main = mainController.get();
		Intent service = waitFor(() -> shadowOf(main).getNextStartedService());
		// The service is only created, so onStartCommand is not run.
		this.service = Robolectric.buildService(ConnectionService.class, service).create();
		return this;
	}

	/** Presses Back on the main screen and launches the app again; statics live on, as in one process. */
	public Host relaunch() throws Exception {
		// Read before Back, which may end the connection and clear this static.
		Thread connection = ConnectionService.connectedThread;
		main.onBackPressed();
		join(connection);
		return launch(null);
	}

	/** Waits for a connection's thread to end: its end must not reach a later connection. */
	private static void join(Thread connection) {
		try {
			if (connection != null)
				connection.join(2000);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
		// Runs anything the ending thread posted to the main looper.
		idle(0);
	}

	/** Waits for sign-in to reach state 3 with the cars on the map. */
	public Host ready() {
		waitFor(() -> XConfiguration.PROGRAM_STATE == 3 && map().getMarkers().size() > 0);
		return this;
	}

	/**
	 * Waits for the tracking timer's next TRACK and its reply, so that no car update is on its way
	 * for the next 9 s (one that names a company the server has just dropped would fail).
	 */
	public void afterTrackingTurn() {
		int sent = sent(2).size();
		// The count is taken before waiting, so the condition fires on the first CMD 2 sent after
		// this call. The extra 500 ms gives its reply time to arrive.
		waitFor(() -> sent(2).size() > sent);
		idle(500);
	}

	/** The commands with this CMD the app has sent to the server so far. */
	public List<JsonObject> sent(int cmd) {
		List<JsonObject> list = new ArrayList<JsonObject>();
		// Every message the server has received is parsed again on each call. The list keeps
		// arrival order, so an index taken earlier still points at the same command.
		for (String text : server.received()) {
			JsonObject o = JsonParser.parseString(text).getAsJsonObject();
			if (o.get("CMD").getAsInt() == cmd)
				list.add(o);
		}
		return list;
	}

	/** Runs the main looper in step with real time until the value is there (15 s at most). */
	public static <T> T waitFor(Supplier<T> value) {
		return waitFor(value, 15);
	}

	public static <T> T waitFor(Supplier<T> value, int seconds) {
		long end = System.currentTimeMillis() + seconds * 1000L;
		T v;
		// null and Boolean.FALSE mean "not yet". Any other value ends the wait and is returned, so
		// a Supplier can yield an Intent, a drawable or true.
		while ((v = value.get()) == null || Boolean.FALSE.equals(v)) {
			if (System.currentTimeMillis() > end) {
				// The message includes the app's state, its session and any screen intents not yet
				// opened, so a timeout shows where the run stalled.
				throw new AssertionError("timed out in state " + XConfiguration.PROGRAM_STATE
						+ ", session " + XConfiguration.sessId + ", screens started " + started);
			}
			idle(50);
		}
		return v;
	}

	public static void idle(long millis) {
		try {
			// The real sleep lets the connection and server threads make progress. The looper is
			// then advanced by the same amount so its timers keep pace. idle(0) only runs tasks
			// that are already due.
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Screens started and not yet built, oldest first. */
	private static final List<Intent> started = new ArrayList<Intent>();

	/** Builds the screen of this class that the app started (for a result or not), as Android would. */
	public static <T extends Activity> T open(Activity from, Class<T> cls) {
		Intent i = waitFor(() -> {
			// Each intent polled in this pass is inserted at the index where the pass began, so an
			// intent polled later lands ahead of one polled earlier. The first intent matching the
			// class is taken and removed, and the rest wait for a later open.
			int end = started.size();
			Intent next;
			while ((next = shadowOf(from).getNextStartedActivity()) != null)
				started.add(end, next);
			for (Intent s : started)
				if (s.getComponent() != null && s.getComponent().getClassName().equals(cls.getName())) {
					// Returning right after the removal keeps the for-each loop from reading the
					// changed list.
					started.remove(s);
					return s;
				}
			return null;
		});
		return Robolectric.buildActivity(cls, i).setup().get();
	}

	/** Presses the menu button and gives the context menu that opens. */
	public Menu menu() {
		View button = main.findViewById(R.id.btn_menu);
		button.performClick();
		// A fresh menu is built each time, filled through the button's context-menu callbacks, so
		// it reflects the current state.
		ContextMenuBuilder menu = new ContextMenuBuilder(main);
		button.createContextMenu(menu);
		return menu;
	}

	/** Where ConfigManager keeps this app's companies for the region the device is in. */
	public static File configFile() {
		return new File(configRoot(), "clicktaxix/dranodor.taxiwifi.247.cmp");
	}

	private static File configRoot() {
		try {
			// rootDir is private and static in ConfigManager, so it is read by reflection.
			Field root = ConfigManager.class.getDeclaredField("rootDir");
			root.setAccessible(true);
			return (File) root.get(null);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	/** Android's part when a screen started for a result finishes: its result goes to the parent. */
	public static void deliverResult(Activity parent, Activity child) {
		// The child's own intent identifies the request the parent made. The child's result code
		// and data go to the parent's onActivityResult.
		shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(),
				shadowOf(child).getResultIntent());
		idle(0);
	}

	/** Swipes the company pager to the named company. */
	public void swipeTo(String name) {
		// With no match, the pager stays where it is. With two companies of the same name, the
		// later one wins.
		for (int i = 0; i < main.companyAdapter.getCount(); i++)
			if (main.companyAdapter.getCompanyByPosition(i).getName().equals(name))
				main.mPager.setCurrentItem(i);
		idle(0);
	}

	public GoogleMap map() {
		return ((SupportMapFragment) main.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
	}

	public String text(int id) {
		return text(main, id);
	}

	public static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	public boolean shown(int id) {
		return main.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/** Presses Back on the main screen and puts back every static the run changed. */
	public void stop() {
		Thread connection = ConnectionService.connectedThread;
		// Skipped when the main screen is already finishing, for example after a test's own Back
		// press.
		if (main != null && !main.isFinishing())
			main.onBackPressed();
		if (server != null)
			server.stop();
		join(connection);
		reset();
	}

	public static void reset() {
		// Order matters here: the timer and the connection are stopped and the thread is joined
		// before the handlers are removed. idle(0) lets messages already posted run before the
		// service handler goes.
		TrackingTimer.stopTimer();
		Thread connection = ConnectionService.connectedThread;
		ConnectionService.disconnectFromServer();
		join(connection);
		CommandHandler.setHandler(null);
		CommandHandler.removeRegCmdHandler();
		idle(0);
		ConnectionService.removeHandler();
		// A closed local port: a reconnect still under way goes nowhere.
		XConfiguration.IP = "127.0.0.1";
		XConfiguration.port = 0;
		XConfiguration.PROGRAM_STATE = 0;
		XConfiguration.sessId = 0;
		XConfiguration.SHOW_ONE = false;
		XConfiguration.STARTED_FROM_LAUNCHER = false;
		XConfiguration.SELF_TEST = false;
		XConfiguration.REG_IN_PROGRESS = false;
		XConfiguration.companies = null;
		XConfiguration.currentAddress = null;
		XConfiguration.appCompId = 0;
		XConfiguration.PROTOCOL_VERSION = "3.0";
		CompanyManager.clear();
		CurrentOrder.clear();
		AvailableCars.clear();
		AvailableCompanies.clear();
		TaxiWifiActivity.isManualLocation = false;
		GoogleApiClient.playedFailure = null;
		AudioPlayer.destroy();
		started.clear();
		// Deleting the file means the next launch finds no stored company list.
		configFile().delete();
		idle(0);
	}
}
