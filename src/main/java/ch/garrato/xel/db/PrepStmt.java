/*
 * Pairs a prepared statement with its SQL text and a comma-separated record of the values last
 * bound, which toString and getParameters expose for log lines. Each prepare variant first clears
 * the statement's bindings and the record, then binds values to placeholders in order, so a pooled
 * statement carries nothing over from its previous use.
 */
package ch.garrato.xel.db;

import ch.garrato.xel.util.Util;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Date;

public class PrepStmt {

    public PreparedStatement ps = null;
    public String sql = null;
    public StringBuffer parameters = null;

    public PrepStmt(String sql,PreparedStatement ps) {
        this.ps = ps;
        this.sql = sql;
        // The SQL length is only an initial capacity; a null SQL fails here.
        this.parameters = new StringBuffer(sql.length());
    }

    protected void prepare(Object ... params) throws SQLException {

        clear();

        // A null array binds nothing; an empty one likewise leaves the record empty.
        if( null == params ) {
            return;
        }

        boolean firstTime = true;
        int type = Types.NULL;
        // pdx is the 1-based JDBC placeholder index, idx the 0-based array index. Arguments
        // prepare(5, "abc", null) bind 5, "abc" and NULL to placeholders 1 to 3 and record
        // "5,abc,null".
        for(int pdx = 1, idx = 0;
                idx < params.length;
                ++idx) {
            if( firstTime ) {
                firstTime = false;
            } else {
                parameters.append(",");
            }

            if( params[idx] instanceof Integer ) {
                type = Types.INTEGER;
                if( null != params[idx] ) {
                    Integer i = (Integer)params[idx];
                    ps.setInt(pdx,i);
                    parameters.append(i);
                }
            } else if( params[idx] instanceof Date ) {
                type = Types.DATE;
                if( null != params[idx] ) {
                    Date d = (Date)params[idx];
                    // Converted through epoch milliseconds to the JDBC date type.
                    java.sql.Date sqld = new java.sql.Date( d.getTime() );
                    ps.setDate(pdx,sqld);
                    parameters.append(sqld);
                }
            } else if( params[idx] instanceof String ) {
                type = Types.VARCHAR;
                if( null != params[idx] ) {
                    String str = (String)params[idx];
                    ps.setString(pdx,str);
                    parameters.append(str);
                }
            } else if( params[idx] instanceof Boolean ) {
                type = Types.INTEGER;
                if( null != params[idx] ) {
                    int param = Util.b2i( (Boolean)params[idx] );
                    ps.setInt(pdx,param);
                    parameters.append(param);
                }
            } else if( params[idx] instanceof byte[] ) {
                type = Types.BLOB;
                if( null != params[idx] ) {
                    ps.setObject(pdx,params[idx]);
                    parameters.append("blob");
                }
            } else {
                // unknown? treat as VARCHAR
                type = Types.VARCHAR;
                if( null != params[idx] ) {
                    String str = params[idx].toString();
                    ps.setString(pdx,str);
                    parameters.append( str );
                }
            }

            // A null argument fails every instanceof test, so it reaches the fallback branch and
            // is bound as a VARCHAR null.
            if( null == params[idx] ) {
                ps.setNull(pdx,type);
                parameters.append("null");
            }

            ++pdx;
        }
    }

    /**
     * The index goes to placeholder 1 and each string to the next one: prepare(7, "a", "b") binds
     * 7, "a", "b" to 1, 2, 3 and records "7,a,b".
     */
    public void prepare(int sqlIndex, String ... params) throws SQLException {
        clear();
        ps.setInt(1,sqlIndex);
        parameters.append(sqlIndex);
        for(int idx=0; idx<params.length; ++idx) {
            ps.setString(idx+2,params[idx]);
            parameters.append(",");
            parameters.append(params[idx]);
        }
    }

    public void prepare(int sqlIndex) throws SQLException {
        clear();
        ps.setInt(1,sqlIndex);
        parameters.append(sqlIndex);
    }

    private void clear() throws SQLException {
        ps.clearParameters();
        this.parameters = new StringBuffer(sql.length());
    }

    @Override
    public String toString() {
        return sql + ", params: " + parameters;
    }

    /**
     * Returns an empty string when the public field has been set to null.
     */
    public String getParameters() {
        if( null == parameters ) {
            return "";
        }
        return parameters.toString();
    }
}

// vim:expandtab:ts=4:softtabstop=4:shiftwidth=4:filetype=java
