package ch.garrato.xel.log;

import java.util.Calendar;
import java.util.Formatter;

public class LOG {

	public static boolean showStackTrace = false;
	public static String mode = "P";
	public static long lastTimeStamp = 0;
	public static long lastMin = 0;

    public synchronized static void setShowStackTrace(boolean doShow) {
		showStackTrace = doShow;
	}

    public static void info(String format) {
		log("I", format);
	}

    public static void info(String format, Object... args) {
		log("I", format, args);
	}

    public static void warn(String format) {
		if ("D".equals(mode))
			log("W", format);
	}

    public static void warn(String format, Object... args) {
		if ("D".equals(mode))
			log("W", format, args);
	}

    public static void debug(String format) {
		if ("D".equals(mode))
			log("D", format);
	}

    public static void debug(String format, Object... args) {
		if ("D".equals(mode))
			log("D", format, args);
	}

    private static void log(String label, String format) {
		// Passing the text as an argument to "%s" prints any percent signs in it literally.
		log(label, "%s", format);
	}

    private static void log(String label, String format, Object... args) {
		long now = System.currentTimeMillis();
		long dt = now - lastTimeStamp;
		if ("P".equals(mode)) {
			if ("D".equals(label)) {
				return;
			}
			if ("W".equals(label)) {
				return;
			}
		}
		// The first call, with lastTimeStamp still 0, always prints a timestamp; later ones do so
		// after an hour passes.
		if (dt > 3600000) {
			lastTimeStamp = now;
			Calendar calendar = Calendar.getInstance();
			String l = String.format("%1$tY-%1$tm-%1$td %1$tH:%1$tM", calendar);
			System.out.println("I timestamp: " + l);
			dt = 0;
			lastMin = calendar.get(Calendar.MINUTE);
		}
		String l = String.format("%s %3d ", label, ((lastMin + dt / 1000 / 60) % 60));
		System.out.println(l + new Formatter().format(format, args).toString());
		for (Object o : args) {
			if (showStackTrace) {
				if (o instanceof Exception) {
					((Exception) o).printStackTrace();
				}
            }
        }
    }

    public static void setMode(String mode) {
		if ("P".equals(mode)) {
			LOG.mode = "P";
		} else {
			LOG.mode = "D";
		}
		log("I", "log configuration set to " + LOG.mode);
	}

}

// vim:expandtab:ts=4:softtabstop=4:shiftwidth=4:filetype=java
