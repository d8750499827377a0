/*
 * Work run by PrepStmtCache.transaction; throwing SQLException triggers a rollback.
 */
package ch.garrato.xel.db;

import java.sql.SQLException;

public interface TransactionBody {
  public void trx() throws SQLException;
}

// vim:expandtab:ts=4:softtabstop=4:shiftwidth=4:filetype=java
