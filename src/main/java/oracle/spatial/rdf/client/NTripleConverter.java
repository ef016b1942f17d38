/*
 * Loads N-Triples text files into a staging table of SDO_RDF_TRIPLE_S rows, and writes a model's
 * stored links back out as N-Triples, all through the one static OracleConnection set by
 * setConnection. Each loader opens the file into the shared static reader and parses each line
 * with NTripleTokenizer into subject, property and object. It then inserts numbered rows with
 * autocommit off, committing in fixed blocks. The batch loaders first check that the model exists
 * and that the table is empty, then bracket the inserts with START_BATCH$ and EXCHANGE_MODEL_PART$
 * and switch triggers off during the load. The reification loader stages the file in working
 * tables so reified statements can be replaced by triple ids; it and convertLinks call System.exit
 * even on success, and all loaders exit on many errors.
 */
package oracle.spatial.rdf.client;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Hashtable;

import oracle.jdbc.OracleConnection;
import oracle.jdbc.OraclePreparedStatement;
import oracle.jdbc.OracleResultSet;
import oracle.jdbc.OracleStatement;
import oracle.sql.CLOB;

/**
 * Every member is static; the public nTriple2NDM*, nTriple2NDMReif and NDM2NTriple entry points
 * create an instance that carries no state of its own.
 */
public class NTripleConverter {

    /**
     * Character stream of the current long literal's CLOB in convertLinks, replaced for each
     * long-literal row and drained by writeClob.
     */
    protected static Reader rd;
    /**
     * Reader over the file being loaded; each loader replaces it on entry, so loads run at the
     * same time in one JVM would share it.
     */
    protected static BufferedReader input;
    /**
     * Writer for the file produced by convertLinks, closed there after the last row.
     */
    protected static BufferedWriter output;
    protected static OracleConnection m_conn;

    public NTripleConverter() {
    }

    /**
     * Must be called before any load or export, since every method reads m_conn; the loaders turn
     * autocommit off on it and leave it off.
     */
    public static void setConnection(OracleConnection connection) {
        m_conn = connection;
    }

    /**
     * Checks a table or model name with the database's DBMS_ASSERT function before the name is
     * pasted into SQL text; qualified accepts a schema-prefixed name, simple accepts a single
     * identifier. A rejected name makes the query raise, which reaches the caller as SQLException;
     * on success the caller's own string is returned unchanged, not the query's result.
     */
    private static String assertSqlName(String name, boolean qualified) throws SQLException {
        PreparedStatement pstmt = m_conn.prepareStatement(qualified
                ? "SELECT DBMS_ASSERT.QUALIFIED_SQL_NAME(?) FROM DUAL"
                : "SELECT DBMS_ASSERT.SIMPLE_SQL_NAME(?) FROM DUAL");
        try {
            pstmt.setString(1, name);
            ResultSet rset = pstmt.executeQuery();
            // The returned value is not read; getting here without an error is the whole check.
            rset.next();
            rset.close();
            return name;
        } finally {
            pstmt.close();
        }
    }

    /**
     * Any SQLException, including one for a table that does not exist, is printed and swallowed,
     * so callers can clear tables whether or not an earlier run created them.
     */
    protected static void dropRDFTable(String tableName) {
        try {
            System.out.println("Dropping old table...");
            Statement  stmt = m_conn.createStatement();
            try {
                stmt.executeUpdate("DROP TABLE " + assertSqlName(tableName, true));
            } finally {
                stmt.close();
            }
        } catch (SQLException ex) {
            System.out.println(ex);
        }
    }

    /**
     * Creates a staging table in the shape the loaders insert into: an integer id primary key and
     * one SDO_RDF_TRIPLE_S column. Errors are printed, not rethrown.
     */
    protected static void createRDFTable(String tableName) {
        try {
            System.out.println("Creating new table...");
            Statement  stmt = m_conn.createStatement();
            stmt.executeUpdate("CREATE TABLE " + assertSqlName(tableName, true) +
                               " (id INTEGER PRIMARY KEY," +
                               " triple SDO_RDF_TRIPLE_S)");
            stmt.close();
        } catch (SQLException ex) {
            System.out.println(ex);
        }
    }

    /**
     * Copies reader to output in chunks of at most bufferSize chars until read returns -1;
     * bufferSize must not exceed buf.length. An IOException is printed and ends the copy, leaving
     * whatever was written so far in output.
     */
    protected static void writeClob(char[] buf, int bufferSize, 
                                    Reader reader, BufferedWriter output) {
        try {
            int i;
            while ((i = reader.read(buf, 0, bufferSize)) != -1)
                output.write(buf, 0, i);
        } catch (IOException ex) {
            System.out.println(ex);
        }
    }

    /**
     * Loads a file into an empty staging table as one batch for partName of modelName. It resolves
     * the model id and requires the table to be empty, then starts the batch and disables
     * triggers. It inserts each triple with the numeric model id and the flag BATCH, flushes and
     * commits, re-enables triggers, locks the table and finally calls the exchange procedure.
     */
    protected static void batchConvertTriple(String filename, String tableName,
                                             String partName, String modelName) 
                          throws IOException, FileNotFoundException, SQLException {
        String line;
        int counter = 0;
        NTripleTokenizer tokenizer;

        // Stays 0 unless GET_MODEL_ID yields a value; 0 is treated below as an unknown model.
        int modelId = 0;

        try {
            input = new BufferedReader(new FileReader(filename));
        } catch (FileNotFoundException ex) {
            System.out.println("File not found.");
            // Every exit in this class uses status 0, so the exit code does not tell success from
            // failure.
            System.exit(0);
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        // With autocommit off, rows become permanent only at the explicit commits, so a rollback
        // on error discards only the rows since the last commit.
        m_conn.setAutoCommit(false);

        // Check modelName for error.
        try {
            String sql = "SELECT SDO_RDF.GET_MODEL_ID(?) id FROM DUAL";
            PreparedStatement  pstmt = m_conn.prepareStatement(sql);
            pstmt.setString(1, modelName);
            ResultSet rset = pstmt.executeQuery();
            // getInt returns 0 for SQL NULL, so a null model id and a missing row both end in the
            // unknown-model exit.
            if (rset.next())
                modelId = rset.getInt(1);
            pstmt.close();
            //check if valid modelName
            if (modelId == 0)
                throw new RuntimeException();
        } catch (SQLException ex) {
            System.out.println(" Error: " + ex);
            System.out.println("Load failed.");
            System.exit(0);
        } catch (RuntimeException ex) {
            // Reached by the RuntimeException thrown for model id 0, and also by any other
            // unchecked exception in the block above, with the same message.
            System.out.println("Load failed. Check modelName parameter.");
            System.exit(0);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        
        // check if table contains data
        try {
            // The checked name replaces tableName, which every later SQL string in this method
            // concatenates.
            tableName = assertSqlName(tableName, true);
            String sql = "SELECT COUNT(*) cnt FROM " + tableName + " ";
            PreparedStatement  pstmt = m_conn.prepareStatement(sql);
            ResultSet rset = pstmt.executeQuery();
            // counter holds the table's row count here; it is reset to 0 before the insert loop
            // reuses it as the row id.
            if (rset.next())
                counter = rset.getInt("cnt");
            // if contains data, abort
            if (counter != 0)
                throw new RuntimeException();
            else {
                // Starts the batch for model id, model name and partition name; reached only when
                // the table has no rows.
                CallableStatement cstmt = m_conn.prepareCall("{ call MDSYS.SDO_RDF_INTERNAL.START_BATCH$(?, ?, ?) }");
                cstmt.setInt(1, modelId);
                cstmt.setString(2, modelName);
                cstmt.setString(3, partName);
                cstmt.execute();
                cstmt.close();            
    
                // Triggers on the staging table stay disabled for the whole insert loop and are
                // enabled again after the final commit.
                sql = "ALTER TABLE " + tableName + " DISABLE ALL TRIGGERS";
                pstmt = m_conn.prepareStatement(sql);
                pstmt.executeUpdate();
                pstmt.close();
                System.out.println("Batch started...");
            }
        } catch (SQLException ex) {
            System.out.println(" Error: " + ex);
            System.out.println("Load failed.");
            System.exit(0);
        } catch (RuntimeException ex) {
            System.out.println("Load failed. Table: " + tableName + " contains data.");
            System.exit(0);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        
        // Row ids start at 1 in file order and count only lines that reach the insert.
        counter = 0;
        // Six placeholders: the row id, then the constructor's model id, subject, property, object
        // and the flag BATCH.
        String tripleSql = "INSERT INTO " + tableName + " (id, triple) " +
                           "VALUES (?, SDO_RDF_TRIPLE_S(?, ?, ?, ?, ?)) ";
        OraclePreparedStatement  tripleStmt = (OraclePreparedStatement )m_conn.prepareStatement(tripleSql);
        // Oracle-style batching: executeUpdate queues rows and sends them 25 at a time. 1000 is a
        // multiple of 25, so each 1000-row commit falls on a full batch: 40 batches of 25.
        tripleStmt.setExecuteBatch(25);

        try {
            while ((line = input.readLine()) != null) {
            try {
            try {
                // Skips consecutive lines whose trimmed text starts with '#'. A whitespace-only
                // line trims to empty and charAt(0) throws; the catch swaps in the next line,
                // which is then used without the '#' test. If the file ends inside this loop, line
                // becomes null, the line is skipped and the read loop ends as at any end of file.
                while (line != null && line.length() > 0 && line.trim().charAt(0) == '#')
                    line = input.readLine();
            } catch (StringIndexOutOfBoundsException ex) {
                line = input.readLine();
            }
            if (line != null && line.length() > 0) {
                // The tokenizer receives the trimmed line, so leading and trailing blanks never
                // reach it.
                tokenizer = new NTripleTokenizer(line.trim());
                String sub = tokenizer.getSubject();
                String prop = tokenizer.getProperty();
                String obj = tokenizer.getObject();
    
                try {
                    counter++;
                    tripleStmt.setInt(1, counter);
                    tripleStmt.setInt(2, modelId);
                    tripleStmt.setString(3, sub);
                    tripleStmt.setString(4, prop);
                    // An object of up to 4000 chars binds as a string; a longer one, e.g. 4001
                    // chars, is copied into a temporary session-duration CLOB and bound as that.
                    if (obj.length() < 4001)
                       tripleStmt.setString(5, obj);
                    else {
                       CLOB tempClob = CLOB.createTemporary(m_conn, false, CLOB.DURATION_SESSION);
                       tempClob.setString(1, obj);
                       tripleStmt.setClob(5, tempClob);
                    }
                    tripleStmt.setString(6, "BATCH");
    
                    tripleStmt.executeUpdate();
                    // Commits after every 1000 ids; progress prints every 500000, e.g. at ids
                    // 500000 and 1000000.
                    if (counter % 1000 == 0) {
                        m_conn.commit();
                        if (counter % 500000 == 0)
                            System.out.println("Rows: " + counter);
                    }
                } catch (SQLException ex) {
                    // A SQL error on any row rolls back everything since the last commit, closes
                    // the connection and exits; the printed ID is the current counter value.
                    m_conn.rollback();
                    System.out.println("ID: " + counter + " Error: " + ex);
                    m_conn.close();
                    System.exit(0);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    m_conn.rollback();
                    m_conn.close();
                    System.exit(0);
                }
            }
            } catch (EOFException ex) {
                m_conn.commit();
                tripleStmt.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            }
            // Sends rows still queued below the 25-row threshold: with 1030 rows, rows 1001 to
            // 1025 went out at the 1025th executeUpdate, and this call sends 1026 to 1030 before
            // the commit.
            tripleStmt.sendBatch();
            m_conn.commit();

            try { // END batch authoring session and cleanup
                String sql = "ALTER TABLE " + tableName + " ENABLE ALL TRIGGERS";
                PreparedStatement  pstmt = m_conn.prepareStatement(sql);
                pstmt.executeUpdate();
                pstmt.close();

                // NOWAIT makes the lock request fail at once, with a SQLException that leads to
                // the exit below, if another session holds a conflicting lock on the table.
                sql = "LOCK TABLE " + tableName + " IN SHARE MODE NOWAIT";
                pstmt = m_conn.prepareStatement(sql);
                pstmt.executeUpdate();

                // The exchange is issued only after the final commit, the trigger re-enable and
                // the lock, and takes the model id and partition name.
                CallableStatement cstmt = m_conn.prepareCall("{ call MDSYS.SDO_RDF_INTERNAL.EXCHANGE_MODEL_PART$(?, ?) }");
                cstmt.setInt(1, modelId);
                cstmt.setString(2, partName);
                cstmt.execute();
                cstmt.close();
                // pstmt here is the LOCK TABLE statement, closed only after the exchange call.
                pstmt.close();
                System.out.println("Batch successful.");
            } catch (SQLException ex) {
                System.out.println(" Error: " + ex);
                System.out.println("Load failed.");
                System.exit(0);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // counter now equals the number of rows inserted.
            System.out.println("Total triples converted: " + counter);
        } catch (EOFException ex) {
            m_conn.commit();
            tripleStmt.close();
            m_conn.close();
            System.exit(0);
        } catch (NullPointerException ex) {
            // A NullPointerException reaching this level closes the statement and the connection
            // and exits without a final commit.
            tripleStmt.close();
            m_conn.close();
            System.exit(0);
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Same batch flow as the four-argument version, but triples with a blank-node subject or
     * object take a constructor with one extra argument, blankNodeModelId. Here an unexpected
     * error during the model check also exits.
     */
    protected static void batchConvertTriple(String filename, String tableName,
                                             String partName, String modelName,
                                             int blankNodeModelId) 
                          throws IOException, FileNotFoundException, SQLException {
        String line;
        int counter = 0;
        NTripleTokenizer tokenizer;

        int modelId = 0;

        try {
            input = new BufferedReader(new FileReader(filename));
        } catch (FileNotFoundException ex) {
            System.out.println("File not found.");
            System.exit(0);
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        m_conn.setAutoCommit(false);

        // Check modelName for error.
        try {
            String sql = "SELECT SDO_RDF.GET_MODEL_ID(?) id FROM DUAL";
            PreparedStatement  pstmt = m_conn.prepareStatement(sql);
            pstmt.setString(1, modelName);
            ResultSet rset = pstmt.executeQuery();
            if (rset.next())
                modelId = rset.getInt(1);
            pstmt.close();
            // A mismatch only prints a warning; the load goes on using both ids as given.
            if (modelId != blankNodeModelId)
               System.out.println("Warning: there is a mismatch "+
                                  "between the model ID and the blank-node "+
                                  "model ID.");
            //check if valid modelName
            if (modelId == 0)
                throw new RuntimeException();
        } catch (SQLException ex) {
            System.out.println(" Error: " + ex);
            System.out.println("Load failed.");
            System.exit(0);
        } catch (RuntimeException ex) {
            System.out.println("Load failed. Check modelName parameter.");
            System.exit(0);
        } catch (Exception ex) {
            ex.printStackTrace();
            System.out.println("Load failed.");
            System.exit(0);
        }
        
        // check if table contains data
        try {
            tableName = assertSqlName(tableName, true);
            String sql = "SELECT COUNT(*) cnt FROM " + tableName + " ";
            PreparedStatement  pstmt = m_conn.prepareStatement(sql);
            ResultSet rset = pstmt.executeQuery();
            if (rset.next())
                counter = rset.getInt("cnt");
            // if contains data, abort
            if (counter != 0)
                throw new RuntimeException();
            else {
                CallableStatement cstmt = m_conn.prepareCall("{ call MDSYS.SDO_RDF_INTERNAL.START_BATCH$(?, ?, ?) }");
                cstmt.setInt(1, modelId);
                cstmt.setString(2, modelName);
                cstmt.setString(3, partName);
                cstmt.execute();
                cstmt.close();            
    
                sql = "ALTER TABLE " + tableName + " DISABLE ALL TRIGGERS";
                pstmt = m_conn.prepareStatement(sql);
                pstmt.executeUpdate();
                pstmt.close();
                System.out.println("Batch started...");
            }
        } catch (SQLException ex) {
            System.out.println(" Error: " + ex);
            System.out.println("Load failed.");
            System.exit(0);
        } catch (RuntimeException ex) {
            System.out.println("Load failed. Table: " + tableName + " contains data.");
            System.exit(0);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        
        counter = 0;
        // Seven placeholders: the six of the plain insert, plus blankNodeModelId as the
        // constructor's last argument.
        String bSql = "INSERT INTO " + tableName + " (id, triple) " +
                           "VALUES (?, SDO_RDF_TRIPLE_S(?, ?, ?, ?, ?, ?)) ";
        OraclePreparedStatement  bTripleStmt = (OraclePreparedStatement )m_conn.prepareStatement(bSql);
        // Each of the two statements keeps its own queue of up to 25 rows.
        bTripleStmt.setExecuteBatch(25);

        String tripleSql = "INSERT INTO " + tableName + " (id, triple) " +
                           "VALUES (?, SDO_RDF_TRIPLE_S(?, ?, ?, ?, ?)) ";
        OraclePreparedStatement  tripleStmt = (OraclePreparedStatement )m_conn.prepareStatement(tripleSql);
        tripleStmt.setExecuteBatch(25);

        try {
            while ((line = input.readLine()) != null) {
            try {
            try {
                while (line != null && line.length() > 0 && line.trim().charAt(0) == '#')
                    line = input.readLine();
            } catch (StringIndexOutOfBoundsException ex) {
                line = input.readLine();
            }
            if (line != null && line.length() > 0) {
                tokenizer = new NTripleTokenizer(line.trim());
                String sub = tokenizer.getSubject();
                String prop = tokenizer.getProperty();
                String obj = tokenizer.getObject();
    
                try {
                    // One counter numbers rows across both statements, so ids follow file order
                    // whichever statement inserts them. A subject or object whose text starts with
                    // _: routes the row to bTripleStmt: lines "_:a <p> <o> ." then "<s> <p> <o> ."
                    // get ids 1 and 2 through different statements.
                    counter++;
                    // if sub or obj contain blank node
                    if (sub.startsWith("_:") || obj.startsWith("_:")) {
                        bTripleStmt.setInt(1, counter);
                        bTripleStmt.setInt(2, modelId);
                        bTripleStmt.setString(3, sub);
                        bTripleStmt.setString(4, prop);
                        if (obj.length() < 4001)
                           bTripleStmt.setString(5, obj);
                        else {
                           CLOB tempClob = CLOB.createTemporary(m_conn, false, CLOB.DURATION_SESSION);
                           tempClob.setString(1, obj);
                           bTripleStmt.setClob(5, tempClob);
                        }
                        bTripleStmt.setString(6, "BATCH");
                        bTripleStmt.setInt(7, blankNodeModelId);

                        bTripleStmt.executeUpdate();
                    }
                    else {
                        tripleStmt.setInt(1, counter);
                        tripleStmt.setInt(2, modelId);
                        tripleStmt.setString(3, sub);
                        tripleStmt.setString(4, prop);
                        if (obj.length() < 4001)
                           tripleStmt.setString(5, obj);
                        else {
                           CLOB tempClob = CLOB.createTemporary(m_conn, false, CLOB.DURATION_SESSION);
                           tempClob.setString(1, obj);
                           tripleStmt.setClob(5, tempClob);
                        }
                        tripleStmt.setString(6, "BATCH");
        
                        tripleStmt.executeUpdate();
                    }
                    // The 1000-row commit counts rows from both statements together.
                    if (counter % 1000 == 0) {
                        m_conn.commit();
                        if (counter % 500000 == 0)
                            System.out.println("Rows: " + counter);
                    }
                } catch (SQLException ex) {
                    m_conn.rollback();
                    m_conn.close();
                    System.out.println("ID: " + counter + " Error: " + ex);
                    System.out.println("Load failed.");
                    System.exit(0);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    m_conn.rollback();
                    m_conn.close();
                    System.out.println("Load failed.");
                    System.exit(0);
                }
            }
            } catch (EOFException ex) {
                // Unlike the four-argument batch loader, this path exits after committing.
                m_conn.commit();
                bTripleStmt.close();
                tripleStmt.close();
                System.exit(0);
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            }
            // Both queues are flushed before the commit; each can hold up to 24 unsent rows, since
            // reaching 25 sends them.
            bTripleStmt.sendBatch();
            tripleStmt.sendBatch();
            m_conn.commit();

            try { // END batch authoring session and cleanup
                String sql = "ALTER TABLE " + tableName + " ENABLE ALL TRIGGERS";
                PreparedStatement  pstmt = m_conn.prepareStatement(sql);
                pstmt.executeUpdate();
                pstmt.close();

                sql = "LOCK TABLE " + tableName + " IN SHARE MODE NOWAIT";
                pstmt = m_conn.prepareStatement(sql);
                pstmt.executeUpdate();

                CallableStatement cstmt = m_conn.prepareCall("{ call MDSYS.SDO_RDF_INTERNAL.EXCHANGE_MODEL_PART$(?, ?) }");
                cstmt.setInt(1, modelId);
                cstmt.setString(2, partName);
                cstmt.execute();
                cstmt.close();
                pstmt.close();
                System.out.println("Batch successful.");
            } catch (SQLException ex) {
                System.out.println(" Error: " + ex);
                System.out.println("Load failed.");
                System.exit(0);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            System.out.println("Total triples converted: " + counter);
        } catch (EOFException ex) {
            m_conn.commit();
            bTripleStmt.close();
            tripleStmt.close();
            m_conn.close();
            System.exit(0);
        } catch (NullPointerException ex) {
            bTripleStmt.close();
            tripleStmt.close();
            m_conn.close();
            System.exit(0);
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Triples with a blank-node subject or object are stored with the
     * given blank-node model ID. Commits every 1000 rows.
     */
    protected static void convertTriple(String filename, String tableName,
                                        String modelName, int blankNodeModelId)
                          throws IOException, FileNotFoundException, SQLException {
        String line;
        int counter = 0;
        NTripleTokenizer tokenizer;
        try {
            input = new BufferedReader(new FileReader(filename));
        } catch (FileNotFoundException ex) {
            System.out.println("File not found.");
            System.exit(0);
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        // Autocommit goes off before any insert; rows after the last 1000-row commit become
        // permanent only at the final commit below.
        m_conn.setAutoCommit(false);

        tableName = assertSqlName(tableName, true);
        String bSql = "INSERT INTO " + tableName +
                        " (id, triple) VALUES (?, SDO_RDF_TRIPLE_S(?, ?, ?, ?, ?)) ";
        // bTripleStmt handles blank-node rows and takes blankNodeModelId as a fifth constructor
        // argument. tripleStmt handles all other rows with four. Both bind the model by name,
        // not by id. Unlike the batch loaders, there is no empty-table check, no trigger change
        // and no exchange.
        OraclePreparedStatement  bTripleStmt = (OraclePreparedStatement )m_conn.prepareStatement(bSql);

        String tripleSql = "INSERT INTO " + tableName +
                        " (id, triple) VALUES (?, SDO_RDF_TRIPLE_S(?, ?, ?, ?)) ";
        OraclePreparedStatement  tripleStmt = (OraclePreparedStatement )m_conn.prepareStatement(tripleSql);

        try {
            while ((line = input.readLine()) != null) {
            try {
            try {
                while (line != null && line.length() > 0 && line.trim().charAt(0) == '#')
                    line = input.readLine();
            } catch (StringIndexOutOfBoundsException ex) {
                line = input.readLine();
            }
            if (line != null && line.length() > 0) {
                tokenizer = new NTripleTokenizer(line.trim());
                String sub = tokenizer.getSubject();
                String prop = tokenizer.getProperty();
                String obj = tokenizer.getObject();
    
                try {
                    // The id is taken before the insert, so a failing row still uses up its
                    // number: if row 7 fails, the next row gets 8 and no row has id 7.
                    counter++;
                    // if sub or obj contain blank node
                    if (sub.startsWith("_:") || obj.startsWith("_:")) {
                        bTripleStmt.setInt(1, counter);
                        bTripleStmt.setString(2, modelName);
                        bTripleStmt.setString(3, sub);
                        bTripleStmt.setString(4, prop);
                        if (obj.length() < 4001)
                           bTripleStmt.setString(5, obj);
                        else {
                           CLOB tempClob = CLOB.createTemporary(m_conn, false, CLOB.DURATION_SESSION);
                           tempClob.setString(1, obj);
                           bTripleStmt.setClob(5, tempClob);
                        }
                        bTripleStmt.setInt(6, blankNodeModelId);
                        bTripleStmt.executeUpdate();
                    }
                    else {
                        tripleStmt.setInt(1, counter);
                        tripleStmt.setString(2, modelName);
                        tripleStmt.setString(3, sub);
                        tripleStmt.setString(4, prop);
                        if (obj.length() < 4001)
                           tripleStmt.setString(5, obj);
                        else {
                           CLOB tempClob = CLOB.createTemporary(m_conn, false, CLOB.DURATION_SESSION);
                           tempClob.setString(1, obj);
                           tripleStmt.setClob(5, tempClob);
                        }
        
                        tripleStmt.executeUpdate();
                    }
                    if (counter % 1000 == 0) {
                        m_conn.commit();
                        // Progress prints every 10000 ids, which always falls on a commit, since
                        // 10000 is a multiple of 1000.
                        if (counter % 10000 == 0)
                            System.out.println("Rows: " + counter);
                    }
                } catch (SQLException ex) {
                    // Row errors are printed and the loop moves on to the next line, so failing
                    // rows are simply absent from the table.
                    System.out.println("ID: " + counter + " Error: " + ex);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            } catch (EOFException ex) {
                m_conn.commit();
                bTripleStmt.close();
                tripleStmt.close();
                System.exit(0);
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            }
            // Makes permanent the rows inserted since the last 1000-row commit.
            m_conn.commit();
        } catch (EOFException ex) {
            m_conn.commit();
            bTripleStmt.close();
            tripleStmt.close();
            m_conn.close();
            System.exit(0);
        } catch (NullPointerException ex) {
            bTripleStmt.close();
            tripleStmt.close();
            m_conn.close();
            System.exit(0);
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Plain load without batching: each line becomes one row that binds the model by name through
     * a four-argument constructor. Commits happen every 1000 rows by running a prepared COMMIT
     * statement rather than calling m_conn.commit.
     */
    protected static void convertTriple(String filename, String tableName,
                                        String modelName)
                          throws IOException, FileNotFoundException, SQLException, Exception {
        String line;
        int counter = 0;
        NTripleTokenizer tokenizer;

        try {
            input = new BufferedReader(new FileReader(filename));
        } catch (FileNotFoundException ex) {
            System.out.println("File not found.");
            System.exit(0);
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        tableName = assertSqlName(tableName, true);
        String tripleSql = "INSERT INTO " + tableName +
                        " (id, triple) VALUES (?, SDO_RDF_TRIPLE_S(?, ?, ?, ?)) ";
        PreparedStatement  tripleStmt = m_conn.prepareStatement(tripleSql);
        // explicitly commit every 1000 rows
        PreparedStatement  commitStmt = m_conn.prepareStatement("COMMIT");

        try {
            // Autocommit is switched off only after the insert and COMMIT statements are prepared.
            m_conn.setAutoCommit(false);
            while ((line = input.readLine()) != null) {
            try {
            try {
                while (line != null && line.length() > 0 && line.trim().charAt(0) == '#')
                    line = input.readLine();
            } catch (StringIndexOutOfBoundsException ex) {
                line = input.readLine();
            }
            if (line != null && line.length() > 0) {
                tokenizer = new NTripleTokenizer(line.trim());
                String sub = tokenizer.getSubject();
                String prop = tokenizer.getProperty();
                String obj = tokenizer.getObject();
    
                try {
                    counter++;
                    tripleStmt.setInt(1, counter);
                    tripleStmt.setString(2, modelName);
                    tripleStmt.setString(3, sub);
                    tripleStmt.setString(4, prop);
                    if (obj.length() < 4001)
                       tripleStmt.setString(5, obj);
                    else {
                       CLOB tempClob = CLOB.createTemporary(m_conn, false, CLOB.DURATION_SESSION);
                       tempClob.setString(1, obj);
                       tripleStmt.setClob(5, tempClob);
                    }
        
                    // Runs at once, because this statement has no execute-batch setting.
                    tripleStmt.executeUpdate();

                    if (counter % 1000 == 0) {
                        commitStmt.executeUpdate();
                        if (counter % 10000 == 0)
                            System.out.println("Rows: " + counter);
                    }
                } catch (SQLException ex) {
                    // Only SQLException is handled per row; any other exception ends the loop, and
                    // a NullPointerException exits through the outer handler without committing
                    // rows since the last commit.
                    System.out.println("ID: " + counter + " Error: " + ex);
                }
            }
            } catch (EOFException ex) {
                commitStmt.executeUpdate();
                tripleStmt.close();
                commitStmt.close();
                System.exit(0);
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            }
            // Rows after the last 1000-row commit, e.g. 1001 to 1234 of 1234, become permanent
            // here.
            m_conn.commit();
        } catch (EOFException ex) {
            commitStmt.executeUpdate();
            tripleStmt.close();
            commitStmt.close();
            m_conn.close();
            System.exit(0);
        } catch (NullPointerException ex) {
            tripleStmt.close();
            commitStmt.close();
            m_conn.close();
            System.exit(0);
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The new instance holds no state: batchConvertTriple is static and works only on the shared
     * static fields.
     */
    public static void nTriple2NDMBatch(String filename, String tableName, String partName,
                                        String modelName)
                  throws IOException, FileNotFoundException, SQLException {
        NTripleConverter converter = new NTripleConverter();
        converter.batchConvertTriple(filename, tableName, partName, modelName);
    }

    /**
     * Same as the four-argument form, except that blank-node triples also carry blankNodeModelId.
     */
    public static void nTriple2NDMBatch(String filename, String tableName, String partName,
                                        String modelName, int blankNodeModelId)
                  throws IOException, FileNotFoundException, SQLException {
        NTripleConverter converter = new NTripleConverter();
        converter.batchConvertTriple(filename, tableName, partName, modelName, blankNodeModelId);
    }

    /**
     * Non-batch load that routes blank-node triples to the constructor taking blankNodeModelId.
     */
    public static void nTriple2NDM(String filename, String tableName,
                                   String modelName, int blankNodeModelId)
                  throws IOException, FileNotFoundException, SQLException {
        NTripleConverter converter = new NTripleConverter();
        converter.convertTriple(filename, tableName, modelName, blankNodeModelId);
    }

    /**
     * Non-batch load with a single insert form for all triples.
     */
    public static void nTriple2NDM(String filename, String tableName, String modelName)
                  throws IOException, FileNotFoundException, SQLException, Exception {
        NTripleConverter converter = new NTripleConverter();
        converter.convertTriple(filename, tableName, modelName);
    }

    /**
     * Loads a file that may contain reified statements. Plain triples go straight into the table.
     * Each node typed rdf:Statement that also has subject, predicate and object triples becomes
     * one row holding the id of the triple it describes. Triples that mention such a node in
     * subject or object position are stored with the node replaced by that triple id. Working
     * tables hold the data between passes, and the method exits the JVM when done.
     */
    protected static void convertReifQuad(String filename, String tableName,
                                          String modelName)
                          throws IOException, FileNotFoundException, SQLException {
        String line;
        int counter = 0;
        NTripleTokenizer tokenizer;
        // Reused first for the three components of each statement node, then for the ids found for
        // a subject and an object in the last pass.
        String subKey = null, propKey = null, objKey = null;

        // Runs before the CREATE TABLE statements below so that they do not fail on tables left by
        // an earlier run.
        dropRDFTable("triple$temp");
        dropRDFTable("triple$temp2");
        dropRDFTable("stmt$temp");

        try {
            input = new BufferedReader(new FileReader(filename));
        } catch (FileNotFoundException ex) {
            System.out.println("File not found.");
            System.exit(0);
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        // Create temporary triple$temp and stmt$temp tables.
        Statement  covStmt = m_conn.createStatement();
        // The columns hold at most 4000 chars, which is why long objects are replaced before
        // staging.
        covStmt.executeUpdate("CREATE TABLE triple$temp (subject VARCHAR2(4000), " +
                              "property VARCHAR2(4000), object VARCHAR2(4000))");
        covStmt.close();

        covStmt = m_conn.createStatement();
        // stmt is the primary key, so a statement node typed twice is stored once; the second
        // insert raises, and the error is printed.
        covStmt.executeUpdate("CREATE TABLE stmt$temp (stmt VARCHAR2(4000) PRIMARY KEY, " +
                              "rdf_t_id number)");
        covStmt.close();

    
        String sql = "UPDATE stmt$temp SET rdf_t_id = ? WHERE stmt = ? ";
        PreparedStatement  updTempStmt = m_conn.prepareStatement(sql);

        sql = "INSERT INTO stmt$temp (stmt) VALUES (?) ";
        PreparedStatement  insertStmt = m_conn.prepareStatement(sql);
    
        sql = "INSERT INTO triple$temp VALUES (?, ?, ?) ";
        PreparedStatement  insertTemp = m_conn.prepareStatement(sql);

        tableName = assertSqlName(tableName, true);
        // No column list: values go to the table's columns in order, the id and then a constructor
        // on model name, subject, property and object.
        sql = "INSERT INTO " + tableName + " VALUES (?, SDO_RDF_TRIPLE_S(?, ?, ?, ?)) ";
        PreparedStatement  sapStmt = m_conn.prepareStatement(sql);

        // Two-argument constructor: model name and the id of an existing triple, used for the
        // reification rows.
        sql = "INSERT INTO " + tableName + " VALUES (?, SDO_RDF_TRIPLE_S(?, ?)) ";
        PreparedStatement  linkStmt = m_conn.prepareStatement(sql);

        // Parameter 1 receives the id that GET_TRIPLE_ID returns for model, subject, property and
        // object.
        CallableStatement cstmt = m_conn.prepareCall("{ ? = call SDO_RDF.GET_TRIPLE_ID(?, ?, ?, ?)}");

        PreparedStatement  commitStmt = m_conn.prepareStatement("COMMIT");
    
        // Maps a statement node to the triple id found for it as a string; filled in pass 2 and
        // read in pass 3.
        Hashtable tripleIdMap = new Hashtable();
        // These three maps each take a statement node to one component from its rdf:subject,
        // rdf:predicate or rdf:object triple; a later triple for the same node and component
        // replaces the earlier value.
        Hashtable linkSubMap = new Hashtable();
        Hashtable linkPropMap = new Hashtable();
        Hashtable linkObjMap = new Hashtable();

        // tempCounter and counter are incremented together everywhere; counter supplies row ids
        // and tempCounter drives progress output and commits.
        int tempCounter = 0;
        // Counts the lines staged in triple$temp; staging commits every 100 of them.
        int totalSkip = 0;
        m_conn.setAutoCommit(false);
        long startTime = System.currentTimeMillis();
        try {
            while ((line = input.readLine()) != null) {
                // Lines reach the tokenizer as read, untrimmed and without the comment skipping
                // the other loaders do.
                tokenizer = new NTripleTokenizer(line);
                String sub = tokenizer.getSubject();
                String prop = tokenizer.getProperty();
                String obj = tokenizer.getObject();

                // A type triple naming rdf:Statement only registers its subject as a statement
                // node; the triple itself is not staged.
                if (prop.equals("<http://www.w3.org/1999/02/22-rdf-syntax-ns#type>") &&
                    obj.equals("<http://www.w3.org/1999/02/22-rdf-syntax-ns#Statement>")) {
                    try {
                        insertStmt.setString(1, sub);
                        insertStmt.executeUpdate();
                    } catch (SQLException ex) {
                        System.out.println(ex);
                    }
                }
                else if (prop.equals("<http://www.w3.org/1999/02/22-rdf-syntax-ns#subject>"))
                    linkSubMap.put(sub, obj);
                else if (prop.equals("<http://www.w3.org/1999/02/22-rdf-syntax-ns#predicate>"))
                    linkPropMap.put(sub, obj);
                else if (prop.equals("<http://www.w3.org/1999/02/22-rdf-syntax-ns#object>"))
                    linkObjMap.put(sub, obj);
                else {
                    try {
                        // Keeps the value within the 4000-char column; the fixed marker string is
                        // stored instead of the object text.
                        if (obj.length() > 4000)
                            obj = "ORALL_JC";
                        totalSkip++;
                        insertTemp.setString(1, sub);
                        insertTemp.setString(2, prop);
                        insertTemp.setString(3, obj);
                    
                        insertTemp.executeUpdate();
    
                        if (totalSkip % 100 == 0)
                           commitStmt.executeUpdate();
                    } catch (SQLException ex) {
                        ex.printStackTrace();
                    }
                }
            }
    
            insertStmt.close();
            insertTemp.close();

            commitStmt.executeUpdate();

            // Index the temporary triple table.
            PreparedStatement idx_stmt = m_conn.prepareStatement
                                    ("CREATE INDEX tsubidx ON triple$temp(subject)");
            PreparedStatement idx_stmt2 = m_conn.prepareStatement
                                    ("CREATE INDEX tpropidx ON triple$temp(property)");
            PreparedStatement idx_stmt3 = m_conn.prepareStatement
                                    ("CREATE INDEX tobjidx ON triple$temp(object)");
            // Indexes on all three columns serve the join below, which matches each column against
            // stmt$temp.
            idx_stmt.executeUpdate();
            idx_stmt2.executeUpdate();
            idx_stmt3.executeUpdate();
            idx_stmt.close();
            idx_stmt2.close();
            idx_stmt3.close();

            covStmt = m_conn.createStatement();
            // Copies every staged triple with a statement node in any position into triple$temp2,
            // keeping its source rowid. GROUP BY keeps one copy when the OR join matches a row
            // more than once, e.g. a triple whose subject and object are both statement nodes.
            covStmt.executeUpdate("CREATE TABLE triple$temp2 AS " + 
                                  "SELECT t.rowid rid, t.subject, t.property, t.object FROM " +
                                  "triple$temp t, stmt$temp s WHERE " +
                                  "t.subject=s.stmt OR " + 
                                  "t.property=s.stmt OR " + 
                                  "t.object=s.stmt " +
                                  "GROUP BY t.rowid, t.subject, t.property, t.object ");
            covStmt.close();
        
            covStmt = m_conn.createStatement();
            // Removes those rows from triple$temp, leaving only triples that mention no statement
            // node for the direct insert.
            covStmt.executeUpdate("DELETE FROM triple$temp WHERE rowid IN " + 
                                  "(SELECT rid from triple$temp2)");
            covStmt.close();

            commitStmt.executeUpdate();

            // Pass 1: inserts each remaining staged triple as a plain row.
            Statement  tripleStmt = m_conn.createStatement();
            ResultSet rset = tripleStmt.executeQuery("SELECT subject, property, object "+
                                                     "FROM triple$temp");
            while (rset.next()) {
                String s = rset.getString(1);
                String p = rset.getString(2);
                String o = rset.getString(3);
                try {
                    tempCounter++;
                    counter++;
                    sapStmt.setInt(1, counter);
                    sapStmt.setString(2, modelName);
                    sapStmt.setString(3, s);
                    sapStmt.setString(4, p);
                    sapStmt.setString(5, o);

                    sapStmt.executeUpdate();
        
                    // Prints progress and commits every 1000 rows in this pass.
                    if (tempCounter % 1000 == 0) {
                        System.out.println("Rows: " + tempCounter);
                        commitStmt.executeUpdate();
                    }
                } catch (SQLException ex) {
                    ex.printStackTrace();
                }
            }

            commitStmt.executeUpdate();

            // Pass 2: tries to create one reification row for each statement node.
            Statement  stmtStmt = m_conn.createStatement();
            rset = stmtStmt.executeQuery("SELECT stmt FROM stmt$temp");
            while (rset.next()) {
                String sub = rset.getString(1);

                subKey = (String)linkSubMap.get(sub);
                // Entries are removed once read, so the maps end up holding only components of
                // nodes never typed rdf:Statement.
                linkSubMap.remove(sub);
                propKey = (String)linkPropMap.get(sub);
                linkPropMap.remove(sub);
                objKey = (String)linkObjMap.get(sub);
                linkObjMap.remove(sub);

                // A node missing any of the three components gets no row and no triple id, so
                // triples mentioning it keep the node's text in pass 3.
                if ((subKey == null) || (propKey == null) || (objKey == null))
                    continue;

                try {
                    cstmt.registerOutParameter(1, java.sql.Types.INTEGER);
                    cstmt.setString(2, modelName);
                    cstmt.setString(3, subKey);
                    cstmt.setString(4, propKey);
                    cstmt.setString(5, objKey);
                    cstmt.execute();
                    int tripleId = cstmt.getInt(1);
                    // A null result is only reported; nothing is stored or mapped for that node.
                    if (cstmt.wasNull())
                        System.out.println("Implied Statement");
                    else {
                        // Stored as a string and parsed back to an int in pass 3.
                        tripleIdMap.put(sub, Integer.toString(tripleId));

                        try {
                            // Records the id against the node in stmt$temp; that table stays in
                            // the database after the run.
                            updTempStmt.setInt(1, tripleId);
                            updTempStmt.setString(2, sub);
               
                            updTempStmt.executeUpdate();
                        } catch (SQLException ex) {
                            System.out.println(ex);
                        }
    
                        try {
                            tempCounter++;
                            counter++;
                            linkStmt.setInt(1, counter);
                            linkStmt.setString(2, modelName);
                            linkStmt.setInt(3, tripleId);
        
                            linkStmt.executeUpdate();
        
                            if (tempCounter % 1000 == 0) {
                                commitStmt.executeUpdate();
                            }
                        } catch (SQLException ex) {
                            System.out.println(ex);
                        }
                    }
                } catch (SQLException ex) {
                    System.out.println(ex);
                }
            }

            commitStmt.executeUpdate();

            // Pass 3: stores the triples set aside in triple$temp2. A statement node in subject or
            // object position is bound as its integer triple id, while the property is always
            // bound as text.
            Statement  triple2Stmt = m_conn.createStatement();
            rset = triple2Stmt.executeQuery("SELECT subject, property, object "+
                                            "FROM triple$temp2");
            while (rset.next()) {
                String s = rset.getString(1);
                String p = rset.getString(2);
                String o = rset.getString(3);

                subKey = (String)tripleIdMap.get(s);
                objKey = (String)tripleIdMap.get(o);
                try {
                    tempCounter++;
                    counter++;
                    sapStmt.setInt(1, counter);
                    sapStmt.setString(2, modelName);
                    // E.g. a subject _:st whose id 42 was recorded in pass 2 binds the integer 42;
                    // a subject with no recorded id binds its own text.
                    if (subKey == null)
                        sapStmt.setString(3, s);
                    else
                        sapStmt.setInt(3, Integer.valueOf(subKey).intValue());
                    sapStmt.setString(4, p);
                    if (objKey == null)
                        sapStmt.setString(5, o);
                    else
                        sapStmt.setInt(5, Integer.valueOf(objKey).intValue());
                    sapStmt.executeUpdate();
        
                    // This pass commits every 100 rows, not every 1000 as in pass 1.
                    if (tempCounter % 100 == 0) {
                        commitStmt.executeUpdate();
                    }
                } catch (SQLException ex) {
                    ex.printStackTrace();
                }
            }

            // The division is done on long values, so fractions of a second are dropped before the
            // conversion to double: 2500 ms gives 2.0 seconds and 2.0/60 minutes.
            double totalSecs = (System.currentTimeMillis()-startTime)/1000;
            System.out.println("time (sec): " + totalSecs);
            System.out.println("time (min): " + totalSecs/60);

            commitStmt.executeUpdate();

            cstmt.close();
            commitStmt.close();
            linkStmt.close();
            sapStmt.close();
            updTempStmt.close();
            tripleStmt.close();
            stmtStmt.close();
            triple2Stmt.close();
            // Terminates the JVM, so nothing after a call to this method runs; the three working
            // tables stay until the next run drops them.
            System.exit(0);
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The instance carries no state; convertReifQuad is static and ends the program itself.
     */
    public static void nTriple2NDMReif(String filename, String tableName, String modelName)
                  throws IOException, FileNotFoundException, SQLException {
        NTripleConverter converter = new NTripleConverter();
        converter.convertReifQuad(filename, tableName, modelName);
    }

    /**
     * Writes each non-reification link of a model to filename as N-Triples, one line per link,
     * then exits the JVM. With an empty modelName the links come from MDSYS.RDF_LINK$; otherwise
     * they come from MDSYS.RDFM_ followed by the checked model name. Both queries filter on
     * modelId.
     */
    protected static void convertLinks(String filename, String modelName, int modelId) 
                          throws IOException, SQLException {
        String line;
        String subject, subjectType, property, object, objectType,
               literalType, language;
        try {
            output = new BufferedWriter(new FileWriter(filename));
        } catch (IOException ex) {
            ex.printStackTrace();
            System.exit(0);
        }
        // Set from a long-literal row's CLOB and used only for that row's writeClob call.
        char[] buffer= null;
        int bufferSize = 0;

        try {
            OracleStatement  stmt = (OracleStatement )m_conn.createStatement();
            OracleResultSet rset;

            // modelId is an int, so concatenating it cannot change the structure of the SQL text.
            if (modelName.length() == 0)
                rset = (OracleResultSet)stmt.executeQuery
                                      ("SELECT b.value_name.GETURL() sub, " +
                                                 "b.value_type, " +
                                                 "a.value_name.GETURL() prop, " +
                                                 "c.value_name.GETURL() obj, " +
                                                 "c.value_type, " +
                                                 "c.long_value llit, " +
                                                 "c.literal_type lt, " +
                                                 "c.language_type lang " +
                                    "FROM MDSYS.RDF_VALUE$ a, " +
                                         "MDSYS.RDF_VALUE$ b, " +
                                         "MDSYS.RDF_VALUE$ c, " +
                                         "MDSYS.RDF_LINK$ d " +
                                    "WHERE d.model_id=" + modelId + " AND d.reif_link='N' " +
                                    "AND d.p_value_id=a.value_id AND d.start_node_id=b.value_id " +
                                    "AND d.end_node_id=c.value_id ");
            else
                rset = (OracleResultSet)stmt.executeQuery
                                      ("SELECT b.value_name.GETURL() sub, " +
                                                 "b.value_type, " +
                                                 "a.value_name.GETURL() prop, " +
                                                 "c.value_name.GETURL() obj, " +
                                                 "c.value_type, " +
                                                 "c.long_value llit, " +
                                                 "c.literal_type lt, " +
                                                 "c.language_type lang " +
                                    "FROM MDSYS.RDF_VALUE$ a, " +
                                         "MDSYS.RDF_VALUE$ b, " +
                                         "MDSYS.RDF_VALUE$ c, " +
                                         "MDSYS.RDFM_" + assertSqlName(modelName, false) + " d " +
                                    "WHERE d.model_id=" + modelId + " AND d.reif_link='N' " +
                                    "AND d.p_value_id=a.value_id AND d.start_node_id=b.value_id " +
                                    "AND d.end_node_id=c.value_id ");
            while (rset.next()) {
                // Columns 1 and 4 hold subject and object text from value_name.GETURL(); columns 2
                // and 5 hold their value types.
                subject = rset.getString(1);
                subjectType = rset.getString(2);
                property = rset.getString(3);
                object = rset.getString(4);
                objectType = rset.getString(5);
                // For long literal types.
                if (objectType.equals("CTLL") || objectType.equals("TLL") ||
                    objectType.equals("CPLL@") || objectType.equals("PLL@") ||
                    objectType.equals("CPLL") || objectType.equals("PLL")) {
                    // For these six types the object text comes from the CLOB in column 6 and is
                    // streamed to the file rather than read into a string.
                    CLOB clob = rset.getCLOB(6);
                    rd = clob.getCharacterStream();
                    bufferSize = clob.getBufferSize();
                    buffer = new char[bufferSize];
                }
                literalType = rset.getString(7);
                language = rset.getString(8);

                // Only a subject of type UR gets angle brackets; any other subject is written
                // exactly as returned.
                if (subjectType.equals("UR"))
                    subject = "<" + subject + ">";

                // Object forms by type: UR becomes <text>; PL and CPL become "text"; TL and CTL
                // become "text"^^<datatype>; PL@ and CPL@ become "text"@lang. Any other type keeps
                // the text as returned.
                if (objectType.equals("UR"))
                    object = "<" + object + ">";
                else if (objectType.equals("CPL") || objectType.equals("PL"))
                    object = "\"" + object + "\"";
                else if (objectType.equals("CTL") || objectType.equals("TL"))
                    object = "\"" + object + "\"" + "^^<" + literalType + ">";
                else if (objectType.equals("CPL@") || objectType.equals("PL@"))
                    object = "\"" + object + "\"" + "@" + language;
        
                // The property is always written in angle brackets.
                property = "<" + property + ">";

                // Short types get the whole line, ending with the dot. The six long types get only
                // the line up to the opening quote; the rest is written below, around the streamed
                // CLOB text.
                if (objectType.equals("UR") || objectType.equals("CPL") ||
                    objectType.equals("BN") || objectType.equals("PL") ||
                    objectType.equals("CTL") || objectType.equals("TL") ||
                    objectType.equals("CPL@") || objectType.equals("PL@"))
                    line = subject + " " + property + " " + object + " .";
                else if (objectType.equals("CPLL") || objectType.equals("PLL"))
                    line = subject + " " + property + " " + "\"";
                else if (objectType.equals("CTLL") || objectType.equals("TLL"))
                    line = subject + " " + property + " " + "\"";
                else if (objectType.equals("CPLL@") || objectType.equals("PLL@"))
                    line = subject + " " + property + " " + "\"";
                else
                    line = subject + " " + property + " " + object + " .";

                if (objectType.equals("CPLL") || objectType.equals("PLL")) {
                    output.write(line);
                    writeClob(buffer, bufferSize, rd, output);
                    output.write("\" .");
                    output.newLine();
                }
                else if (objectType.equals("CTLL") || objectType.equals("TLL")) {
                    output.write(line);
                    writeClob(buffer, bufferSize, rd, output);
                    // E.g. for datatype D, the finished line reads <s> <p> "clob text"^^<D> . with
                    // the CLOB text copied between the quotes.
                    line = "\"^^<" + literalType + "> .";
                    output.write(line);
                    output.newLine();
                }
                else if (objectType.equals("CPLL@") || objectType.equals("PLL@")) {
                    output.write(line);
                    writeClob(buffer, bufferSize, rd, output);
                    line = "\"@" + language + " .";
                    output.write(line);
                    output.newLine();
                }
                else {
                    output.write(line);
                    output.newLine();
                }
            }
            // Closing the writer flushes the remaining buffered text; the exit that follows means
            // callers never regain control.
            rset.close();
            output.close();
            System.exit(0);
        } catch (SQLException ex) {
            System.out.println(ex + 
                               "Non-privileged user or invalid modelName/modelID");
            System.exit(0);
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The instance carries no state; convertLinks is static and exits the JVM when the file is
     * written.
     */
    public static void NDM2NTriple(String filename, String modelName, int modelId)
                  throws IOException, SQLException {
        NTripleConverter converter = new NTripleConverter();
        converter.convertLinks(filename, modelName, modelId);
    }
}
