/*
 * Plain JUnit tests, with no Robolectric runner, of helpers that need no device: the frame
 * Command.makeSndCommand builds, the little-endian byte reader and zero padding in Utils, the
 * countdown formatter, and the lookup from package name to company id. The framing test sets the
 * static session id and puts it back to 0 in finally.
 */
package dranodor.taxiwifi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import dranodor.taxiwifi.companies.CompanyId;
import dranodor.taxiwifi.network.Command;
import dranodor.taxiwifi.preferences.XConfiguration;
import dranodor.taxiwifi.utils.Utils;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

/** The rules under the jobs that need no device: framing, time format, company ids. */
public class RulesTest {
	@Test
	public void framesCarryLengthAndSessionLittleEndian() {
		XConfiguration.sessId = 0x01020304;
		try {
			byte[] frame = Command.makeSndCommand("{\"CMD\":2}");
			// Marker bytes 0xDD 0xFF, then the length 19 as four little-endian bytes, which is the
			// 10-byte header plus the 9-byte body, then the session 0x01020304 as 4,3,2,1.
			byte[] head = {(byte) 0xDD, (byte) 0xFF, 19, 0, 0, 0, 4, 3, 2, 1};
			byte[] start = new byte[10];
			System.arraycopy(frame, 0, start, 0, 10);
			assertArrayEquals(head, start);
			assertEquals("{\"CMD\":2}", new String(frame, 10, frame.length - 10, StandardCharsets.UTF_8));
		} finally {
			XConfiguration.sessId = 0;
		}
	}

	@Test
	public void headerBytesReadAsUnsignedLittleEndian() {
		// 0x10 + 0x02*256 = 528, so the first byte is the low one; 0xDD counts as 221 rather than
		// sign-extending to -35.
		assertEquals(528, Utils.byteArrayToIntHack(new byte[] {0x10, 0x02}));
		assertEquals(0xFFDD, Utils.byteArrayToIntHack(new byte[] {(byte) 0xDD, (byte) 0xFF}));
		assertEquals(0x01020304, Utils.byteArrayToIntHack(new byte[] {4, 3, 2, 1}));
		// zeroPad2 pads to two characters with leading zeros, so an empty string becomes "00".
		assertEquals("07", Utils.zeroPad2("7"));
		assertEquals("00", Utils.zeroPad2(""));
	}

	@Test
	public void countdownShowsMinutesAndSecondsOnly() {
		// 3725000 ms is 1 h 2 min 5 s; the hour is dropped, leaving "02 : 05", and 659999 ms
		// truncates to "10 : 59".
		assertEquals("02 : 05", Utils.formatTime(3725000));
		assertEquals("00 : 00", Utils.formatTime(0));
		assertEquals("10 : 59", Utils.formatTime(659999));
	}

	@Test
	public void packageNamesMapToCompanyIds() {
		assertEquals(CompanyId.TAXIWIFI, CompanyId.getAppCompPkgId("dranodor.taxiwifi"));
		assertEquals(CompanyId.CITY_TAXI, CompanyId.getAppCompPkgId("citytaxi.dranodor"));
		// An unknown package gives 0, which isValidId rejects, as it rejects 3.
		assertEquals(0, CompanyId.getAppCompPkgId("com.example.other"));
		assertTrue(CompanyId.isValidId(CompanyId.DST));
		assertFalse(CompanyId.isValidId(0));
		assertFalse(CompanyId.isValidId(3));
	}
}
