/*
 * STAND-IN for the vendor's JDBC driver, which is not used here: a result set that reads a column
 * as a CLOB. OracleDriver returns it as a proxy over a PostgreSQL result set.
 */
package oracle.jdbc;

import java.sql.ResultSet;
import java.sql.SQLException;

import oracle.sql.CLOB;

public interface OracleResultSet extends ResultSet {

    CLOB getCLOB(int columnIndex) throws SQLException;
}
