/*
 * Runs SQL over one connection, pooling a prepared statement per distinct SQL text so it is
 * prepared once and bound anew on each use. Callers borrow and bind through prepare, run with
 * execute and bring the statement back; SQL failures are logged, not thrown. With timing on, each
 * run's duration is printed and saved to the sqllog table.
 */
package ch.garrato.xel.db;

import ch.garrato.xel.log.LOG;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;

public class PrepStmtCache {
	private Pool<String, PrepStmt> pool = null;
	private PoolEntryFactory<String, PrepStmt> pef = null;
	private boolean doTime = false;
	private int trxCount = 10000;
	private int trxDepth = 0;
	private Connection conn = null;

	public PrepStmtCache(final Connection conn) {
		this.conn = conn;
		pef = new PoolEntryFactory<String, PrepStmt>() {

			@Override
			public PrepStmt create(String sql) {
				PrepStmt ret = null;
				PreparedStatement ps = null;
				try {
					// Preparation failures are logged and yield null.
					ps = conn.prepareStatement(sql);
				} catch (SQLException exc) {
					LOG.warn("cannot create prepared statement: %s", exc);
				}
				if (null != ps) {
					ret = new PrepStmt(sql, ps);
				}
				return ret;
			}

		};
		this.pool = new Pool<String, PrepStmt>(pef);
	}

	public PrepStmt borrow(String sql) {
		return pool.borrow(sql);
	}

	public void bringBack(PrepStmt ps) {
		pool.bringBack(ps);
	}

	public PrepStmt borrowAndPrepare(String sql, Object... params) {
		PrepStmt ps = null;
		try {
			ps = borrow(sql);
			// A null borrow makes this throw NullPointerException, caught below, so the caller
			// gets null; a binding SQLException instead returns the still-borrowed statement.
			ps.prepare(params);
		} catch (Exception exc) {
			LOG.warn("cannot prepare '%s': %s", sql, exc);
		}
		return ps;
	}

	public PrepStmt prepare(String sql, Object... params) {
		PrepStmt ps = null;
		try {
			ps = borrow(sql);
			ps.prepare(params);
		} catch (Exception exc) {
			LOG.warn("cannot prepare '%s': %s", sql, exc);
		}
		return ps;
	}

	public PrepStmt prepare(String sql, int sqlIndex, String... params) {
		PrepStmt ps = null;
		try {
			ps = borrow(sql);
			ps.prepare(sqlIndex, params);
		} catch (Exception exc) {
			LOG.warn("cannot prepare '%s': %s", sql, exc);
		}
		return ps;
	}

	public PrepStmt prepare(String sql, int sqlIndex) {
		PrepStmt ps = null;
		try {
			ps = borrow(sql);
			ps.prepare(sqlIndex);
		} catch (Exception exc) {
			LOG.warn("cannot prepare '%s': %s", sql, exc);
		}
		return ps;
	}

	private void execute(final boolean doTime, final String sql, final Object... params) {
		// Used only for the sqllog insert; bringBack ignores the null left by a failed borrow.
		PrepStmt ps = borrowAndPrepare(sql, params);
		execute(doTime, ps, null);
		bringBack(ps);
	}

	public void execute(final PrepStmt ps, ResultSetHandler rsh) {
		execute(this.doTime, ps, rsh);
	}

	private void execute(final boolean doTime, final PrepStmt ps, ResultSetHandler rsh) {
		if ((null == ps) || (null == ps.ps)) {
			return;
		}
		long t0 = 0l;
		ResultSet rs = null;
		if (doTime) {
			t0 = System.currentTimeMillis();
		}
		try {
			// Without a handler the statement is run for its effect; with one, as a query whose
			// result set the handler reads.
			if (null == rsh) {
				ps.ps.execute();
			} else {
				rs = ps.ps.executeQuery();
				rsh.handle(rs);
				rs.close();
				// Clearing rs keeps the finally block from closing an already closed result set.
				rs = null;
			}
		} catch (SQLException e) {
			LOG.warn("PrepStmtCache - problem with '%s': %s.", ps, e);
		} finally {
			try {
				if (null != rs)
					rs.close();
			} catch (SQLException e) {
				LOG.warn("PrepStmtCache - cannot finalize processing of '%s': %s.", ps, e);
			}
		}
		if (doTime) {
			final long duration = System.currentTimeMillis() - t0;

			// log the timing to stdout and into the sqllog table
			this.transaction(new TransactionBody() {
				@Override
				public void trx() throws SQLException {

					System.out.println(String.format("D sql: %6d %s", duration, ps.sql));

					// Passing false keeps the timed insert from being timed and logged itself,
					// which would recurse without end. Inside a caller's transaction the row
					// commits with it.
					execute(false, "insert into sqllog (date,duration,sql,args) values (?,?,?,?)", new Date(), duration,
							ps.sql, ps.getParameters());
				}
			});
		}
	}

	public void setTiming(boolean timing) {
		this.doTime = timing;
	}

	/**
	 * Commits after the body and rolls back on SQLException; other exceptions pass out without
	 * rollback. A transaction run inside another's body commits with the outer one. The counter only
	 * labels debug lines.
	 */
	public void transaction(TransactionBody txBody) {

		String id = "mx-trx-" + Integer.toString(trxCount);
		++trxCount;
		// The depth is raised before the body and lowered in finally, so nesting stays balanced
		// even when the body throws.
		++trxDepth;
		try {
			LOG.debug(id + " TRX START");
			txBody.trx();
			if (1 == trxDepth) {
				conn.commit();
			}
			LOG.debug(id + " TRX END-COMMIT");
		} catch (SQLException exc) {
			LOG.warn("transaction failed; rolling back", exc);
			try {
				// This undoes all uncommitted work on the connection, including statements an
				// enclosing transaction ran before this one.
				conn.rollback();
				LOG.debug(id + " TRX END-ROLLBACK");
			} catch (Exception exc2) {
				LOG.warn("rollback failed: ", exc2);
			}
		} finally {
			--trxDepth;
		}
	}
}
