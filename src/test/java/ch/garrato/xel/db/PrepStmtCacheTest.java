/*
 * Exercises the statement cache against a fresh H2 in-memory database per test, with the sqllog
 * schema and a seven-column table t loaded. Standard output is captured in debug log mode so
 * warnings and timing lines can be matched. Example's run and rows helpers prepare, execute and
 * bring back each statement.
 */
package ch.garrato.xel.db;

import static ch.garrato.xel.Example.rows;
import static ch.garrato.xel.Example.run;
import static org.junit.jupiter.api.Assertions.*;

import ch.garrato.xel.log.LOG;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

public class PrepStmtCacheTest {
	private static final String INSERT = "insert into t values (?,?,?,?,?,?,?)";
	/**
	 * Counts up so each test opens its own database URL and no rows carry over.
	 */
	private static int dbs = 0;
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();
	private final PrintStream stdout = System.out;
	private String url;
	private Connection conn;
	private PrepStmtCache cache;

	@BeforeEach
	public void open() throws SQLException {
		url = "jdbc:h2:mem:test" + (++dbs);
		conn = DriverManager.getConnection(url);
		conn.setAutoCommit(false);
		cache = new PrepStmtCache(conn);
		run(cache, "runscript from 'classpath:/sqllog.sql'");
		run(cache, "create table t (id int primary key, s varchar, d date, b int, bl blob, o varchar, n varchar)");
		System.setOut(new PrintStream(out, true));
		LOG.setMode("D");
	}

	@AfterEach
	public void close() throws SQLException {
		LOG.setMode("P");
		System.setOut(stdout);
		conn.close();
	}

	private List<String> select(String sql) {
		return rows(cache, cache.prepare(sql));
	}

	@Test
	public void sameSqlReusesItsStatementOnceBroughtBack() {
		PrepStmt first = cache.borrow("select 1");
		// While the first is still lent, the same SQL gets a second statement.
		assertNotSame(first, cache.borrow("select 1"));
		cache.bringBack(first);
		assertSame(first, cache.borrow("select 1"));
	}

	@Test
	public void refusedSqlGivesNullAndAWarning() {
		assertNull(cache.borrow("selec nothing"));
		assertNull(cache.borrowAndPrepare("selec nothing", 1));
		assertTrue(out.toString().contains("cannot create prepared statement"));
	}

	@Test
	public void prepareBindsEachTypeAndListsTheValues() {
		PrepStmt ps = cache.prepare(INSERT, 1, "x", new GregorianCalendar(2026, 11, 17, 15, 30).getTime(), true,
				new byte[] { 1, 2 }, 5L, null);
		// The date is December because calendar months start at zero. True binds as 1 and the byte
		// array shows as blob.
		assertEquals(INSERT + ", params: 1,x,2026-12-17,1,blob,5,null", ps.toString());
		cache.execute(ps, null);
		cache.bringBack(ps);
		assertEquals(List.of("1, x, 2026-12-17, 1, 2, 5, TRUE"),
				select("select id, s, d, b, length(bl), o, n is null from t"));

		// Prepared again after being brought back, the statement is the same object and lists only
		// the new value. Run with one of seven values bound, it adds no row.
		PrepStmt again = cache.prepare(INSERT, 2);
		assertSame(ps, again);
		assertEquals("2", again.getParameters());
		cache.execute(again, null);
		assertEquals(1, select("select id from t").size());
	}

	@Test
	public void indexFirstBindsTheIntThenTheStrings() {
		run(cache, "create table p (id int, a varchar, b varchar)");
		// The string array's items bind after the int, one per placeholder.
		PrepStmt ps = cache.prepare("insert into p values (?,?,?)", 9, new String[] { "Bob", "Ann" });
		assertEquals("9,Bob,Ann", ps.getParameters());
		cache.execute(ps, null);
		PrepStmt query = cache.prepare("select a, b from p where id = ?", 9);
		assertEquals("9", query.getParameters());
		assertEquals(List.of("Bob, Ann"), rows(cache, query));
	}

	@Test
	public void executeRunsStatementsAndHandsQueriesToTheHandler() throws SQLException {
		run(cache, "insert into t (id) values (?)", 1);
		ResultSet[] seen = new ResultSet[1];
		cache.execute(cache.prepare("select id from t"), rs -> {
			seen[0] = rs;
			assertTrue(rs.next());
			assertEquals(1, rs.getInt(1));
		});
		// The result set is closed once the handler returns.
		assertTrue(seen[0].isClosed());
	}

	@Test
	public void executeLogsSqlErrorsWithoutThrowing() {
		run(cache, "insert into t (id) values (?)", 1);
		// A duplicate primary key is logged with the SQL and its values instead of thrown, and a
		// null statement is also accepted.
		run(cache, "insert into t (id) values (?)", 1);
		assertTrue(out.toString().contains("problem with 'insert into t (id) values (?), params: 1'"));
		cache.execute(null, null);
	}

	@Test
	public void timingPrintsAndLogsEachStatement() {
		cache.setTiming(true);
		run(cache, "insert into t (id, s) values (?, ?)", 3, "Cy");
		cache.setTiming(false);
		// Timing prints a D line with the duration and SQL, and writes the SQL, its values and
		// today's date into sqllog.
		assertTrue(out.toString().matches("(?s).*D sql: +\\d+ insert into t \\(id, s\\) values \\(\\?, \\?\\)\\R.*"));
		assertEquals(List.of("insert into t (id, s) values (?, ?), 3,Cy, TRUE"),
				select("select sql, args, date = current_date and duration >= 0 from sqllog"));

		// A cache made after sqllog is dropped still runs timed statements.
		run(cache, "drop table sqllog");
		PrepStmtCache noLog = new PrepStmtCache(conn);
		noLog.setTiming(true);
		run(noLog, "insert into t (id) values (?)", 4);
		assertEquals(List.of("3", "4"), select("select id from t order by id"));
	}

	@Test
	public void transactionCommitsOrRollsBackOnSQLException() throws SQLException {
		cache.transaction(() -> run(cache, "insert into t (id) values (?)", 1));
		cache.transaction(() -> {
			cache.setTiming(true);
			run(cache, "insert into t (id) values (?)", 2);
			cache.setTiming(false);
			throw new SQLException("body failed");
		});
		// A second connection sees only committed rows, so id 1 was committed while id 2 was
		// rolled back when the body threw. The exception did not leave transaction.
		try (Connection second = DriverManager.getConnection(url)) {
			PrepStmtCache other = new PrepStmtCache(second);
			assertEquals(List.of("1"), rows(other, other.prepare("select id from t")));
		}
		assertEquals(List.of("1"), select("select id from t"));
	}
}
