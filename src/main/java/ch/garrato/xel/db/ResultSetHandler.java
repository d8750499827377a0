/*
 * Reads a query's rows; PrepStmtCache closes the result set afterwards.
 */
package ch.garrato.xel.db;

import java.sql.ResultSet;
import java.sql.SQLException;

public interface ResultSetHandler {

  public void handle(ResultSet rs) throws SQLException ;

}

// vim:expandtab:ts=2:softtabstop=2:shiftwidth=2:filetype=java
