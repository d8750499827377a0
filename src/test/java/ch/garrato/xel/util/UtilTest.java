/*
 * Checks Util's text, date and number helpers by example.
 */
package ch.garrato.xel.util;

import static org.junit.jupiter.api.Assertions.*;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.GregorianCalendar;

import org.junit.jupiter.api.Test;

public class UtilTest {

	@Test
	public void textHelpers() {
		// Shortening keeps equal head and tail around the marker: ten characters cut to six with
		// two dots keeps ab and ij.
		assertEquals("ab..ij", Util.shorten("abcdefghij", 6, ".."));
		assertEquals(31, Util.shorten("x".repeat(32)).length());
		assertEquals("short", Util.shorten("short"));
		assertEquals("", Util.shorten(null));
		assertThrows(IllegalArgumentException.class, () -> Util.shorten("abcdefghij", 6, "...."));

		// A 70-character name keeps its first and last 31 characters around an underscore. Spaces
		// collapse to one underscore, and the doubled dots and question mark are dropped.
		assertEquals("a".repeat(31) + "_a" + "b".repeat(30), Util.conformify("a".repeat(40) + "b".repeat(30)));
		assertEquals("my_filev2.TXT", Util.conformify("my  file..v2?.TXT"));

		// Only the text after the last dot is lowercased, and a name starting with its only dot is
		// kept.
		assertEquals("A.B.txt", Util.downcaseFileExtension("A.B.TXT"));
		assertEquals(".Profile", Util.downcaseFileExtension(".Profile"));
		assertNull(Util.downcaseFileExtension(null));
	}

	@Test
	public void dateHelpers() {
		// Calendar months start at zero, so 1 is February.
		Date old = new GregorianCalendar(2024, 1, 29, 13, 5).getTime();
		Date now = new Date();
		assertEquals("2024-02-29", Util.formatDate(old));
		// A date of today prints as the time only.
		assertEquals(new SimpleDateFormat("HH:mm").format(now), Util.formatDate(now));
		assertEquals("", Util.formatDate(null));
		assertEquals("13:05 29.02.", Util.format("HH:mm dd.MM.", old));
		assertEquals("2024/02/29", Util.formatFolderName(old));
		assertEquals("date-unknown", Util.formatFolderName(null));
		assertEquals(new GregorianCalendar(2024, 1, 29).getTime(), Util.toDate("2024/02/29"));
		assertNull(Util.toDate("29.02.2024"));
		assertEquals("2024-02-29 13:05:00", Util.formatLogTime(old));
		assertEquals(LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli(),
				Util.milliSecsTodayMidnight());
	}

	@Test
	public void booleanAndInt() {
		assertTrue(Util.i2b(-3));
		assertFalse(Util.i2b(0));
		assertEquals(1, Util.b2i(true));
		assertEquals(0, Util.b2i(Boolean.FALSE));
	}
}
