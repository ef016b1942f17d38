/*
 * STAND-IN for the vendor's JDBC driver, which is not used here: the connection type that
 * NTripleConverter takes. OracleDriver returns it as a proxy over a PostgreSQL connection.
 */
package oracle.jdbc;

import java.sql.Connection;

public interface OracleConnection extends Connection {
}
