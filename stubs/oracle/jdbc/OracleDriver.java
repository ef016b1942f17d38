/*
 * STAND-IN for the vendor's JDBC driver, which is not used here. It takes
 * jdbc:oracle:thin:@//HOST:PORT/DB, opens jdbc:postgresql://HOST:PORT/DB with autosave=always (a
 * failed statement undoes only itself) and hands every call on to PostgreSQL's driver through
 * proxies that rewrite the few SQL spellings PostgreSQL writes differently, batch updates, bind
 * and read CLOBs, and commit after DDL and internal RDF calls as the real database does.
 * Registered through META-INF/services/java.sql.Driver.
 */
package oracle.jdbc;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import oracle.sql.CLOB;

public class OracleDriver implements Driver {

    private static final String PREFIX = "jdbc:oracle:thin:@//";

    static {
        try {
            DriverManager.registerDriver(new OracleDriver());
        } catch (SQLException ex) {
            throw new ExceptionInInitializerError(ex);
        }
    }

    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url))
            return null;
        String rest = url.substring(PREFIX.length());
        Connection pg = new org.postgresql.Driver().connect("jdbc:postgresql://" + rest +
                (rest.contains("?") ? "&" : "?") + "autosave=always", info);
        return (Connection) wrap(OracleConnection.class, pg, pg, null);
    }

    public boolean acceptsURL(String url) {
        // Only the "@//host:port/db" form is accepted; the vendor's thin driver also accepts other
        // forms after "@", which this stub passes over by returning null from connect.
        return url != null && url.startsWith(PREFIX);
    }

    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    public int getMajorVersion() {
        return 1;
    }

    public int getMinorVersion() {
        return 0;
    }

    public boolean jdbcCompliant() {
        return false;
    }

    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }

    /** The spellings that PostgreSQL writes differently, each with its PostgreSQL form. */
    private static final String[][] REWRITES = {
        {"(?i)\\bVARCHAR2\\b", "VARCHAR"},
        {"(?i)\\browid\\b", "ctid"},
        {"(?i)\\b(DISABLE|ENABLE) ALL TRIGGERS\\b", "$1 TRIGGER ALL"},
        {"(?i)(\\w+\\.value_name)\\.GETURL\\(\\)", "$1"},
        {"(?i)\\bMDSYS\\.SDO_RDF_INTERNAL\\.", "SDO_RDF_INTERNAL."},
    };

    /** Statements after which the real database commits on its own. */
    private static final Pattern COMMITS =
            Pattern.compile("(?is)\\s*(CREATE|DROP|ALTER)\\b.*|.*\\bSDO_RDF_INTERNAL\\..*");

    /** The calls whose first argument, when it is a string, is SQL. */
    private static final Set<String> TAKES_SQL = Set.of("prepareStatement", "prepareCall",
            "executeQuery", "executeUpdate");

    private static String rewrite(String sql) {
        for (String[] rule : REWRITES)
            sql = sql.replaceAll(rule[0], rule[1]);
        return sql;
    }

    private static Object wrap(Class<?> type, Object target, Connection conn, String sql) {
        return Proxy.newProxyInstance(OracleDriver.class.getClassLoader(), new Class<?>[] {type},
                                      new Handler(target, conn, sql));
    }

    /** Hands each call on to one PostgreSQL connection, statement or result set. */
    private static final class Handler implements InvocationHandler {
        private final Object target;
        private final Connection conn;
        /** The SQL a prepared or callable statement was made with; null for others. */
        private final String sql;
        private int batchValue = 1;
        private int queued;

        Handler(Object target, Connection conn, String sql) {
            this.target = target;
            this.conn = conn;
            this.sql = sql;
        }

        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            String name = method.getName();
            switch (name) {
                case "setExecuteBatch":
                    batchValue = (Integer) args[0];
                    return null;
                case "sendBatch":
                    return sendBatch();
                case "getCLOB":
                    // The whole column is read into memory as a string at this call, whereas the
                    // vendor's getCLOB returns a locator that reads the text on demand.
                    return new CLOB(((ResultSet) target).getString((Integer) args[0]));
                case "setClob":
                    // The CLOB's text is bound as a plain string parameter instead of as a LOB,
                    // and any other value goes on to PostgreSQL's setClob unchanged.
                    if (args[1] instanceof Clob) {
                        Clob clob = (Clob) args[1];
                        ((PreparedStatement) target).setString((Integer) args[0],
                                clob.getSubString(1, (int) clob.length()));
                        return null;
                    }
                    break;
                case "executeUpdate":
                    if (args == null && batchValue > 1) {
                        ((PreparedStatement) target).addBatch();
                        return ++queued < batchValue ? 0 : sendBatch();
                    }
                    break;
                default:
                    break;
            }
            String executed = sql;
            if (args != null && args.length > 0 && args[0] instanceof String && TAKES_SQL.contains(name))
                executed = (String) (args[0] = rewrite((String) args[0]));

            Object result;
            try {
                result = method.invoke(target, args);
            } catch (InvocationTargetException ex) {
                throw ex.getCause();
            }

            // Commits only after the statement, and only when autocommit is off; the real database
            // commits implicitly both before and after DDL.
            if ((name.equals("execute") || name.equals("executeUpdate")) && executed != null
                    && COMMITS.matcher(executed).matches() && !conn.getAutoCommit())
                conn.commit();
            switch (name) {
                case "createStatement":
                    return wrap(OracleStatement.class, result, conn, null);
                case "prepareStatement":
                    return wrap(OraclePreparedStatement.class, result, conn, executed);
                case "prepareCall":
                    return wrap(CallableStatement.class, result, conn, executed);
                case "executeQuery":
                    return wrap(OracleResultSet.class, result, conn, null);
                default:
                    return result;
            }
        }

        private int sendBatch() throws SQLException {
            int sent = 0;
            if (queued > 0)
                for (int count : ((PreparedStatement) target).executeBatch())
                    sent += count;
            queued = 0;
            return sent;
        }
    }
}
