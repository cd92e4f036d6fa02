/*
 * Checks the file logger end to end, with external storage mounted and the Robolectric clock
 * pinned to the wall clock. Two empty .jlog files are aged to either side of the retention
 * cut-off, and one debug line and one verbose line are logged. The test then expects the older
 * file deleted and the newer one kept. It also expects a new log named by the current date and
 * time that holds the debug line but not the verbose one.
 */
package dranodor.taxiwifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.os.SystemClock;

import dranodor.taxiwifi.log.JLogger;
import dranodor.taxiwifi.log.Log;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class JLoggerTest {
	@Test
	public void fileLogIsWrittenAndMonthOldLogsAreDeleted() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		long now = System.currentTimeMillis();
		// Aligns SystemClock with the wall clock that sets the file ages below, so the logger sees
		// the same now whichever clock it reads.
		SystemClock.setCurrentTimeMillis(now);
		File dir = new File(Environment.getExternalStorageDirectory(), "dranodor/log");
		dir.mkdirs();
		File old = new File(dir, "old.jlog");
		File recent = new File(dir, "recent.jlog");
		old.createNewFile();
		recent.createNewFile();
		// 31 days is 31*24*3600*1000 = 2,678,400,000 ms, which is more than an int can hold; the L
		// suffix keeps the product in long.
		old.setLastModified(now - 31L * 24 * 3600 * 1000);
		recent.setLastModified(now - 29L * 24 * 3600 * 1000);
		// At level 4 the assertions show debug output kept and verbose output dropped; the finally
		// restores level 0 so later tests are not affected.
		Log.setLogLevel(4);
		try {
			Log.d("TEST", "written to the file");
			Log.v("TEST", "verbose stays out");
		} finally {
			Log.setLogLevel(0);
		}
		assertFalse(old.exists());
		assertTrue(recent.exists());
		String name = JLogger.getCurrentLogFile();
		// The name is eight digits, a dash, six digits and .jlog; the first eight must equal
		// today's yyyyMMdd, so the file belongs to this run.
		assertTrue(name.matches("\\d{8}-\\d{6}\\.jlog"));
		assertEquals(new SimpleDateFormat("yyyyMMdd").format(new Date(now)), name.substring(0, 8));
		String log = new String(Files.readAllBytes(new File(dir, name).toPath()));
		assertTrue(log.contains("TEST : written to the file"));
		assertFalse(log.contains("verbose stays out"));
	}
}
