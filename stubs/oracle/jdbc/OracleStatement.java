/*
 * STAND-IN for the vendor's JDBC driver, which is not used here: the statement type that
 * NTripleConverter casts createStatement() to. OracleDriver returns it as a proxy.
 */
package oracle.jdbc;

import java.sql.Statement;

public interface OracleStatement extends Statement {
}
