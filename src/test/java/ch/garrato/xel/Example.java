package ch.garrato.xel;

import ch.garrato.xel.db.PrepStmt;
import ch.garrato.xel.db.PrepStmtCache;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The library's example on an H2 in-memory database: loads the sqllog schema, inserts rows of
 * every parameter type in a transaction, reads them back, and times one statement into sqllog.
 */
public class Example {

	private static final String INSERT = "insert into pet (id, name, born, vaccinated, photo, owner) values (?,?,?,?,?,?)";

	public static void main(String[] args) throws SQLException {
		Connection conn = DriverManager.getConnection("jdbc:h2:mem:example");
		conn.setAutoCommit(false);
		PrepStmtCache cache = new PrepStmtCache(conn);
		run(cache, "runscript from 'classpath:/sqllog.sql'");
		run(cache, "create table pet (id int, name varchar(20), born date, vaccinated int, photo blob, owner varchar(20))");
		cache.transaction(() -> {
			run(cache, INSERT, 1, "Rex", new Date(), true, new byte[] { 1, 2, 3 }, null);
			run(cache, INSERT, 2, "Tom", new Date(0), false, new byte[0], "Ann");
		});
		print(rows(cache, cache.prepare("select id, name, born, vaccinated, length(photo), owner from pet order by id")));
		cache.setTiming(true);
		run(cache, "update pet set owner = ? where id = ?", "Bob", 1);
		cache.setTiming(false);
		print(rows(cache, cache.prepare("select * from sqllog")));
		conn.close();
	}

	/**
	 * Executes one statement and brings it back.
	 */
	public static void run(PrepStmtCache cache, String sql, Object... params) {
		PrepStmt ps = cache.prepare(sql, params);
		cache.execute(ps, null);
		cache.bringBack(ps);
	}

	/**
	 * Runs the query, brings it back and gives each row as its columns' text, comma-separated.
	 */
	public static List<String> rows(PrepStmtCache cache, PrepStmt query) {
		List<String> rows = new ArrayList<String>();
		cache.execute(query, rs -> {
			while (rs.next()) {
				StringBuilder row = new StringBuilder();
				for (int c = 1; c <= rs.getMetaData().getColumnCount(); ++c) {
					row.append(c > 1 ? ", " : "").append(rs.getString(c));
				}
				rows.add(row.toString());
			}
		});
		cache.bringBack(query);
		return rows;
	}

	private static void print(List<String> rows) {
		for (String row : rows) {
			System.out.println(row);
		}
	}
}
