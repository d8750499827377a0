/*
 * Tests the logger's mode filtering, hourly timestamp headers, minute-stamped lines and
 * stack-trace printing. Standard output and error are both captured into one buffer, and the
 * default mode and stack-trace setting are restored after each test.
 */
package ch.garrato.xel.log;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

public class LOGTest {
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();
	private final PrintStream stdout = System.out;
	private final PrintStream stderr = System.err;

	@BeforeEach
	public void capture() {
		System.setOut(new PrintStream(out, true));
		System.setErr(new PrintStream(out, true));
	}

	@AfterEach
	public void restore() {
		System.setOut(stdout);
		System.setErr(stderr);
		LOG.setMode("P");
		LOG.setShowStackTrace(false);
	}

	@Test
	public void modePPrintsInfoOnlyAndModeDAllLines() {
		// Mode P prints info lines only.
		LOG.setMode("P");
		LOG.info("shown %d", 1);
		LOG.warn("hidden");
		LOG.debug("hidden %s", "too");
		// An unknown mode is reported as D, which lets warnings and debug lines through.
		LOG.setMode("X");
		LOG.warn("warned %s", "once");
		LOG.debug("debugged");
		String text = out.toString();
		assertTrue(text.matches("(?s).*log configuration set to P\\R.*I +\\d+ shown 1\\R"
				+ ".*log configuration set to D\\R.*W +\\d+ warned once\\R.*D +\\d+ debugged\\R"));
		assertFalse(text.contains("hidden"));
	}

	@Test
	public void headerComesFirstAndAfterAnHourAndLinesCarryTheMinute() {
		// A zero last timestamp forces a header first, and the next line carries the header's
		// minute.
		LOG.lastTimeStamp = 0;
		LOG.info("first");
		// The minute is counted on from lastMin: 55 plus ten elapsed minutes wraps to 5.
		LOG.lastTimeStamp = System.currentTimeMillis() - 10 * 60000;
		LOG.lastMin = 55;
		LOG.info("later");
		// A timestamp just over an hour old brings a second header, giving five lines.
		LOG.lastTimeStamp = System.currentTimeMillis() - 3600001;
		LOG.info("after an hour");
		String[] lines = out.toString().split("\\R");
		assertEquals(5, lines.length);
		assertTrue(lines[0].matches("I timestamp: \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d"));
		assertEquals(String.format("I %3d first", Integer.parseInt(lines[0].substring(lines[0].length() - 2))), lines[1]);
		assertEquals("I   5 later", lines[2]);
		assertTrue(lines[3].startsWith("I timestamp: "));
		assertTrue(lines[4].endsWith(" after an hour"));
	}

	@Test
	public void exceptionArgumentsPrintTheirStackTraceWhenShown() {
		LOG.setMode("D");
		LOG.warn("failed: %s", new Exception("boom"));
		// Without the stack-trace setting only the message line is printed.
		assertFalse(out.toString().contains("at ch.garrato.xel.log.LOGTest"));
		LOG.setShowStackTrace(true);
		LOG.warn("failed: %s", new Exception("boom"));
		assertTrue(out.toString().contains("failed: java.lang.Exception: boom"));
		assertTrue(out.toString().contains("at ch.garrato.xel.log.LOGTest"));
	}
}
