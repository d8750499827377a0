/*
 * Static helpers for strings and dates: cutting long strings down in the middle, reducing names to
 * a safe character set, lowercasing file extensions, formatting and parsing dates, and finding
 * today's local midnight. Every date method gets its formatter from getFormattter, which builds
 * one SimpleDateFormat per pattern and reuses it. The formatter map and the two midnight fields
 * are static, so all callers share them.
 */
package ch.garrato.xel.util;

import ch.garrato.xel.log.LOG;

import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class Util {

	/**
	 * Filled lazily by getFormattter, keyed by the exact pattern string; entries are never
	 * removed.
	 */
	private static final Map<String, Format> formatters = new HashMap<String, Format>();

	/**
	 * Zero marks the value as not yet computed; milliSecsTodayMidnight relies on that.
	 */
	private static long millisTodayAtMidnight = 0;
	private static long millisLastCalculated = 0;

	public static String shorten(final String s) {
		return shorten(s, 32, "...");
	}

	/**
	 * Keeps the start and end of s with the replacement in between; null gives "" and strings
	 * shorter than maxLen come back unchanged.
	 */
	public static String shorten(final String s, final int maxLen, final String replacement) {

		final StringBuffer result = new StringBuffer(256);

		if (s == null) {
			return "";
		} else if (s.length() < maxLen) {
			return s;
		} else {
			final int halfLen = maxLen / 2;
			final int replacementLen = replacement.length();
			if (replacementLen > halfLen) {
				throw new IllegalArgumentException("replacement must be shorter than half of maxLen");
			}
			// With maxLen 32 and "...": halfLen 16, replacedLen ceil(1.5)=2, contentLen 14, so the
			// result is 14+3+14 = 31 characters.
			final int replacedLen = (int) Math.ceil(replacementLen / 2.0);
			final int contentLen = halfLen - replacedLen;
			result.append(s.substring(0, contentLen));
			result.append(replacement);
			result.append(s.substring(s.length() - contentLen));
			return result.toString();
		}
	}

	public static String formatDate(final Date date) {
		String result = "";
		if (null == date) {
			return result;
		}

		// Dates after today's local midnight are shown as time only, and older ones as a date.
		Format fmt = getFormattter("yyyy-MM-dd");
		{
			final Date now = new Date();
			final Calendar calendar = Calendar.getInstance();
			calendar.setTime(now);
			final int d = calendar.get(Calendar.DAY_OF_MONTH);
			final int m = calendar.get(Calendar.MONTH);
			final int y = calendar.get(Calendar.YEAR);
			final Calendar midnight = Calendar.getInstance();
			{
				midnight.clear();
				midnight.set(Calendar.YEAR, y);
				midnight.set(Calendar.MONTH, m);
				midnight.set(Calendar.DAY_OF_MONTH, d);
				midnight.set(Calendar.HOUR, 0);
				midnight.set(Calendar.MINUTE, 0);
				midnight.set(Calendar.SECOND, 0);
			}
			final long todayMillis = midnight.getTimeInMillis();
			if (date.getTime() > todayMillis) {
				fmt = getFormattter("HH:mm");
			}
		}
		return fmt.format(date);
	}

	public static String format(final String pattern, final Date date) {
		String result = "";
		if (null == date) {
			return result;
		}
		return getFormattter(pattern).format(date);
	}

	public static Format getFormattter(final String pattern) {

		Format result = formatters.get(pattern);

		if (result == null) {
			result = new SimpleDateFormat(pattern);
			formatters.put(pattern, result);
		}

		return result;
	}

	/**
	 * 
	 * @return date-unknown for some unknown error
	 */
	public static String formatFolderName(final Date date) {

		String result = "";

		Format fmt = getFormattter("yyyy/MM/dd");

		try {
			// A failed format, for example with a null date, is logged and turns into
			// "date-unknown" instead of an exception.
			result = fmt.format(date);
		} catch (Exception e) {
			LOG.warn("Util, formatFolderName: error formatting '%s': %s", date, e);
			result = "date-unknown";
		}
		return result;
	}

	public static Date toDate(final String s) {
		Date result = null;
		Format fmt = getFormattter("yyyy/MM/dd");
		try {
			// Parses with the same "yyyy/MM/dd" pattern as formatFolderName; on failure it logs
			// and returns null.
			result = (Date) fmt.parseObject(s);
		} catch (Exception e) {
			LOG.warn("Util, formatFolderName: error formatting '%s': %s", s, e);
		}
		return result;

	}

	/**
	 * mangle extension to lower case for files.
	 */
	public static String downcaseFileExtension(final String filename) {
		String result = filename;
		if (null == filename) {
			return filename;
		}

		String ext = null;

		int idx = filename.lastIndexOf('.');
		// idx > 0 leaves names whose only dot is the first character, such as ".Hidden",
		// unchanged; "Photo.JPG" becomes "Photo.jpg".
		if (idx > 0) {
			final String name = filename.substring(0, idx);
			ext = filename.substring(idx).toLowerCase();
			result = new StringBuilder().append(name).append(ext).toString();
		}
		return result;
	}

	public static String formatLogTime(final Date mtime) {
		return getFormattter("yyyy-MM-dd HH:mm:ss").format(mtime);
	}
	
	public static long milliSecsTodayMidnight() {
		final Date now = new Date();
		// Zero means not yet computed; afterwards the cached value is recomputed every 30 minutes
		// (1,800,000 ms), and once a day has passed since the cached midnight.
		if (0 == millisTodayAtMidnight) {
			millisTodayAtMidnight = milliSecsTodayMidnightInternal(now);
			millisLastCalculated = now.getTime();
		} else {
			final long diff = now.getTime() - millisLastCalculated;
			// diff more than 30 mins, or a day past the cached midnight
			if ((diff > (1000 * 60 * 30)) || ((now.getTime() - millisTodayAtMidnight) >= (1000 * 60 * 60 * 24))) {
				// update
				millisTodayAtMidnight = milliSecsTodayMidnightInternal(now);
				millisLastCalculated = now.getTime();
			}
		}
		return millisTodayAtMidnight;
	}

	/**
	 * Rebuilds the date's day with the time fields cleared, giving the start of that day in the
	 * default time zone.
	 */
	private static long milliSecsTodayMidnightInternal(final Date date) {
		final Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		final int d = calendar.get(Calendar.DAY_OF_MONTH);
		final int m = calendar.get(Calendar.MONTH);
		final int y = calendar.get(Calendar.YEAR);
		final Calendar midnight = Calendar.getInstance();
		{
			midnight.clear();
			midnight.set(Calendar.YEAR, y);
			midnight.set(Calendar.MONTH, m);
			midnight.set(Calendar.DAY_OF_MONTH, d);
			midnight.set(Calendar.HOUR, 0);
			midnight.set(Calendar.MINUTE, 0);
			midnight.set(Calendar.SECOND, 0);
		}
		return midnight.getTimeInMillis();
	}

	public static String conformify(final String in) {
		String result = in;

		final int maxlen = 64;
		if (result.length() > maxlen) {
			// For a 70-character input: halfLen 32, replacedLen 1, contentLen 31, so the result is
			// 31+1+31 = 63 characters.
			result = shorten(result, maxlen, "_");
		}

		result = result.replaceAll(" +", "_");

		// Removes dot pairs without overlap, so "a...b" becomes "a.b" and "a..b" becomes "ab".
		result = result.replaceAll("\\.{2}", "");

		// Runs last, dropping every character that is not a letter, digit, underscore, dot or
		// hyphen.
		result = result.replaceAll("[^a-zA-Z0-9_\\.-]*", "");

		return result;
	}

	/**
	 * Any nonzero value counts as true, not just 1.
	 */
	public static boolean i2b(final int val) {
		return 0 != val;
	}

	public static int b2i(final boolean val) {
		return val ? 1 : 0;
	}

	/**
	 * A null box throws NullPointerException when it is unboxed.
	 */
	public static int b2i(final Boolean box) {
		return b2i(box.booleanValue());
	}
}
