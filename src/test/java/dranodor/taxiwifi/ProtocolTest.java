/*
 * Tests the layers under the screens. A loopback socket pair feeds XConnectedThread with
 * DispatchServer.frame bytes. This checks that frames for another session are dropped, that frames
 * torn across TCP writes are rebuilt, and that end of stream counts as a lost connection. The
 * CommandHandler senders are called directly, with PROGRAM_STATE, sessId and company selection set
 * by hand, to show when each one refuses. A company list is saved and loaded back through
 * ConfigManager. Host.reset runs before and after each test so static state cannot leak between
 * tests.
 */
package dranodor.taxiwifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.location.Location;
import android.os.Environment;

import com.google.android.gms.maps.model.LatLng;

import dispatch.DispatchServer;
import dranodor.taxiwifi.companies.Company;
import dranodor.taxiwifi.companies.CompanyManager;
import dranodor.taxiwifi.companies.ConfigManager;
import dranodor.taxiwifi.network.CommandHandler;
import dranodor.taxiwifi.network.XConnectedThread;
import dranodor.taxiwifi.network.commands.Tariff;
import dranodor.taxiwifi.preferences.XConfiguration;
import dranodor.taxiwifi.utils.AvailableCompanies;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

/** The rules under the connection: frames, sessions, the senders' state checks, the stored config. */
@RunWith(RobolectricTestRunner.class)
public class ProtocolTest {
	@Before
	@After
	public void reset() {
		Host.reset();
	}

	/** Sends the frame as two TCP writes, torn at the given byte. */
	private static void writeInTwo(OutputStream out, byte[] frame, int at) throws Exception {
		out.write(frame, 0, at);
		out.flush();
		// The pause gives the reader time to see the first part alone, so it has to wait for the
		// rest instead of getting the whole frame in one read.
		Thread.sleep(100);
		out.write(frame, at, frame.length - at);
		out.flush();
	}

	@Test
	public void framesOfOtherSessionsAreDroppedAndEndOfStreamIsALoss() throws Exception {
		// Port 0 picks any free port on loopback; a backlog of 1 is enough for the single client.
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			Socket app = new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort());
			Socket peer = server.accept();
			// The app's session is 7, so the first frame, tagged 8, must be dropped.
			XConfiguration.sessId = 7;
			new XConnectedThread(app).start();
			OutputStream out = peer.getOutputStream();
			out.write(DispatchServer.frame(8, "{\"CMD\":12,\"AVAILABLE\":false,\"CMP_IDS\":[50]}"));
			writeInTwo(out, DispatchServer.frame(7, "{\"CMD\":12,\"AVAILABLE\":false,\"CMP_IDS\":[51]}"), 20);
			Host.waitFor(() -> !AvailableCompanies.isAvailable(51));
			// Frames on one stream are handled in order. Since 51 is already down while 50 is
			// still available, the session-8 frame was dropped and not merely late.
			assertTrue(AvailableCompanies.isAvailable(50));
			// This time the frame is torn right after its first byte.
			writeInTwo(out, DispatchServer.frame(7, "{\"CMD\":12,\"AVAILABLE\":false,\"CMP_IDS\":[52]}"), 1);
			Host.waitFor(() -> !AvailableCompanies.isAvailable(52));
			// Closing the peer gives the reader end of stream, which must reset the session to 0.
			peer.close();
			Host.waitFor(() -> XConfiguration.sessId == 0);
		}
	}

	@Test
	public void sendersCheckStateSessionAndSelection() {
		LatLng riga = new LatLng(56.97, 24.11);
		Location gps = new Location("gps");
		// In state 3, tracking needs both a session and a selected company, and a null position is
		// always refused.
		XConfiguration.PROGRAM_STATE = 3;
		assertFalse(CommandHandler.TRACK_GPS(riga));
		XConfiguration.sessId = 5;
		assertFalse(CommandHandler.TRACK_GPS(riga));
		Company c = new Company(105, "TaxiWifi");
		c.setSelected(true);
		CompanyManager.addCompany(c);
		assertTrue(CommandHandler.TRACK_GPS(riga));
		assertFalse(CommandHandler.TRACK_GPS((LatLng) null));
		// With SHOW_ONE set, tracking also needs a default company.
		XConfiguration.SHOW_ONE = true;
		assertFalse(CommandHandler.TRACK_GPS(riga));
		CompanyManager.setDefault(105);
		assertTrue(CommandHandler.TRACK_GPS(riga));
		// GTC, LA and CANCEL_ORDER are refused in state 3. In state 5 they are allowed, LA only
		// with a location, and tracking is refused. In state 4 GTC is refused but cancelling is
		// allowed. Without a session, cancelling and both order senders are refused.
		assertFalse(CommandHandler.GTC());
		assertFalse(CommandHandler.LA(gps));
		assertFalse(CommandHandler.CANCEL_ORDER());
		XConfiguration.PROGRAM_STATE = 5;
		assertFalse(CommandHandler.TRACK_GPS(riga));
		assertTrue(CommandHandler.GTC());
		assertTrue(CommandHandler.LA(gps));
		assertFalse(CommandHandler.LA(null));
		assertTrue(CommandHandler.CANCEL_ORDER());
		XConfiguration.PROGRAM_STATE = 4;
		assertFalse(CommandHandler.GTC());
		assertTrue(CommandHandler.CANCEL_ORDER());
		XConfiguration.sessId = 0;
		assertFalse(CommandHandler.CANCEL_ORDER());
		assertFalse(CommandHandler.MKORD(105, "", null, riga));
		assertFalse(CommandHandler.MKPO(105, "2030-01-01 10:00:00", "", null, riga));
	}

	/** Whether this process holds the file open (Linux lists its descriptors in /proc/self/fd). */
	private static boolean isOpen(File file) throws IOException {
		// Each entry in /proc/self/fd is a link to an open file, compared by canonical path.
		// Entries can close between listing and reading, including the stream's own descriptor, so
		// those errors are ignored.
		try (DirectoryStream<Path> fds = Files.newDirectoryStream(Paths.get("/proc/self/fd"))) {
			for (Path fd : fds)
				try {
					if (Files.readSymbolicLink(fd).toString().equals(file.getCanonicalPath()))
						return true;
				} catch (IOException gone) {
				}
		}
		return false;
	}

	@Test
	public void configRoundTripKeepsCompanies() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		CompanyManager.pkgName = "dranodor.taxiwifi";
		CompanyManager.region = "247";
		CompanyManager.ver = "3";
		Company c = new Company(999, "DST");
		c.moto = "Always on time";
		c.VER = "1";
		c.telephones = new ArrayList<String>(Arrays.asList("+37167000999", "+37129000999"));
		Tariff t = new Tariff();
		t.BD = "2.00";
		c.tariffs = new ArrayList<Tariff>(Arrays.asList(t));
		c.hasWiFi = true;
		c.setDefault(true);
		CompanyManager.addCompany(c);
		CompanyManager.addCompany(new Company(1, "Baltic Night"));
		// Saving and loading the same region and package must restore the version, both companies
		// and the first company's motto, second phone, tariff, WiFi and default flags. Selection
		// is not kept, and a company without phones loads with null telephones.
		assertTrue(ConfigManager.save());
		assertTrue(ConfigManager.load("247", "dranodor.taxiwifi"));
		// The loader must have closed the config file once load returns.
		assertFalse(isOpen(Host.configFile()));
		assertEquals("3", CompanyManager.ver);
		assertEquals(2, CompanyManager.getSize());
		Company read = CompanyManager.getById(999);
		assertEquals("Always on time", read.getMotto());
		assertEquals("+37129000999", read.getPhone2());
		assertEquals("2.00", read.getTariff().BD);
		assertTrue(read.hasWiFi && read.isDefault() && !read.isSelected());
		assertNull(CompanyManager.getById(1).telephones);
		// Loading another region fails and leaves CompanyManager empty, dropping the list loaded
		// just before.
		assertFalse(ConfigManager.load("246", "dranodor.taxiwifi"));
		assertTrue(CompanyManager.isEmpty());
	}
}
