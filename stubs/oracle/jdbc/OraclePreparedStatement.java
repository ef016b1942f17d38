/*
 * STAND-IN for the vendor's JDBC driver, which is not used here: a prepared statement with update
 * batching. OracleDriver returns it as a proxy over a PostgreSQL statement.
 */
package oracle.jdbc;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public interface OraclePreparedStatement extends PreparedStatement {

    /**
     * From now on executeUpdate() queues its row and returns 0, sending the queue every
     * batchValue rows and then returning the number of rows sent.
     */
    void setExecuteBatch(int batchValue) throws SQLException;

    /** Sends the rows still queued and returns how many were sent. */
    int sendBatch() throws SQLException;
}
