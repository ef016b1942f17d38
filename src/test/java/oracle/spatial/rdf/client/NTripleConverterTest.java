/*
 * Tests the N-Triples converters end to end against a live database. Each test makes a uniquely
 * named model with its own staging table and writes an input file into the JUnit temp folder. It
 * then runs one converter through main in a fresh JVM and checks the staging table, the model's
 * stored links, the output file or the printed text. The test JVM opens one static connection
 * before all tests and uses it for setup and queries, while each child JVM opens its own through
 * connect.
 */
package oracle.spatial.rdf.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import oracle.jdbc.OracleConnection;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs each converter as a user does, in a child JVM (the converters end the JVM), against the
 * database that stubs/start-db starts, and reads the result back from the database, the output
 * file or what the converter printed.
 */
class NTripleConverterTest {

    /**
     * The current time in base 36 (for example 36 ms would be "10") is appended to every model and
     * table name, so repeated runs against the same database do not reuse a name.
     */
    private static final String RUN = Long.toString(System.currentTimeMillis(), 36);
    /**
     * Opening part of the RDF vocabulary IRIs; callers add the local name and the closing ">", as
     * in RDF + "type>".
     */
    private static final String RDF = "<http://www.w3.org/1999/02/22-rdf-syntax-ns#";
    private static OracleConnection conn;

    @TempDir
    Path dir;

    static OracleConnection connect() throws SQLException {
        return (OracleConnection) DriverManager.getConnection("jdbc:oracle:thin:@//localhost:"
                + System.getenv().getOrDefault("RDF_DB_PORT", "55432") + "/rdf", "rdf", "rdf");
    }

    /** The child JVM: calls the converter named first with the arguments that follow. */
    public static void main(String[] args) throws Exception {
        // The child needs its own connection, since the parent's connection object cannot cross
        // the process boundary.
        NTripleConverter.setConnection(connect());
        // Overloads are told apart by argument count, with the converter name itself counted:
        // "nTriple2NDM" with file, table and model makes 4 arguments and so "nTriple2NDM4", while
        // adding a model id gives "nTriple2NDM5".
        switch (args[0] + args.length) {
            case "nTriple2NDM4":
                NTripleConverter.nTriple2NDM(args[1], args[2], args[3]);
                break;
            case "nTriple2NDM5":
                NTripleConverter.nTriple2NDM(args[1], args[2], args[3], Integer.parseInt(args[4]));
                break;
            case "nTriple2NDMBatch5":
                NTripleConverter.nTriple2NDMBatch(args[1], args[2], args[3], args[4]);
                break;
            case "nTriple2NDMBatch6":
                NTripleConverter.nTriple2NDMBatch(args[1], args[2], args[3], args[4],
                                                  Integer.parseInt(args[5]));
                break;
            case "nTriple2NDMReif4":
                NTripleConverter.nTriple2NDMReif(args[1], args[2], args[3]);
                break;
            case "NDM2NTriple4":
                NTripleConverter.NDM2NTriple(args[1], args[2], Integer.parseInt(args[3]));
                break;
            default:
                throw new IllegalArgumentException(args[0]);
        }
    }

    /** Runs main in a child JVM and returns what it printed. */
    private static String run(Object... args) throws Exception {
        // Reuses the running JVM's java binary and class path, so the child loads exactly the
        // classes and driver the tests were compiled against.
        List<String> command = new ArrayList<>(List.of(
                Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), NTripleConverterTest.class.getName()));
        for (Object arg : args)
            command.add(arg.toString());
        // Standard error is merged into standard output, so exception messages the converter
        // prints are part of the text the tests search.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // Output is read to the end before waiting, so the child cannot stall on a full pipe; the
        // exit code is ignored, and tests judge only by the output and the database.
        String out = new String(process.getInputStream().readAllBytes());
        process.waitFor();
        return out;
    }

    @BeforeAll
    static void open() throws SQLException {
        conn = connect();
        // The test JVM also needs the converter's connection, because newModel calls
        // createRDFTable here, not in a child.
        NTripleConverter.setConnection(conn);
    }

    /** Makes a model with a staging table named name_t, and returns the model's id. */
    private static int newModel(String name) throws SQLException {
        // The staging table is always the model name plus "_t", which is the table argument every
        // test passes to the converters.
        NTripleConverter.createRDFTable(name + "_t");
        // get(0) throws IndexOutOfBoundsException if the function returns no row.
        return queryInts("SELECT SDO_RDF.CREATE_RDF_MODEL(?) FROM DUAL", name).get(0);
    }

    private static List<Integer> queryInts(String sql, Object... params) throws SQLException {
        List<Integer> ints = new ArrayList<>();
        // Closing the statement through try-with-resources also closes its result set; parameters
        // are bound by position starting at 1.
        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++)
                stmt.setObject(i + 1, params[i]);
            ResultSet rset = stmt.executeQuery();
            while (rset.next())
                ints.add(rset.getInt(1));
        }
        return ints;
    }

    private static List<Integer> stagingIds(String model) throws SQLException {
        // Sorted by id so the result can be compared with an ordered list such as List.of(1, 2,
        // 3).
        return queryInts("SELECT id FROM " + model + "_t ORDER BY id");
    }

    /** The model's triples, "subject property object" by their stored names. */
    private static Set<String> triples(int modelId) throws SQLException {
        Set<String> triples = new HashSet<>();
        // Joins the link table to the value table three times, once each for subject, property and
        // object. reif_link = 'N' leaves out reification links, so counts cover only ordinary
        // triples.
        try (PreparedStatement stmt = conn.prepareStatement(
                "SELECT s.value_name || ' ' || p.value_name || ' ' || o.value_name"
                + " FROM mdsys.rdf_link$ l JOIN mdsys.rdf_value$ s ON s.value_id = l.start_node_id"
                + " JOIN mdsys.rdf_value$ p ON p.value_id = l.p_value_id"
                + " JOIN mdsys.rdf_value$ o ON o.value_id = l.end_node_id"
                + " WHERE l.model_id = ? AND l.reif_link = 'N'")) {
            stmt.setInt(1, modelId);
            ResultSet rset = stmt.executeQuery();
            while (rset.next())
                triples.add(rset.getString(1));
        }
        return triples;
    }

    private Path file(String... lines) throws Exception {
        return Files.write(Files.createTempFile(dir, "in", ".nt"), List.of(lines));
    }

    /**
     * count triples with IRI subjects, and with blank-node subjects where blank is true, then a
     * comment as the last line.
     */
    private Path manyTriples(int count, boolean blank) throws Exception {
        String[] lines = new String[count + 1];
        for (int i = 0; i < count; i++)
            lines[i] = (blank && i % 2 == 0 ? "_:b" + i : "<http://ex/s" + i + ">") + " <http://ex/p> \"" + i + "\" .";
        lines[count] = "# end";
        return file(lines);
    }

    @Test
    void nTriple2NDMLoadsStagingTableAndModel() throws Exception {
        String model = "load_" + RUN;
        int modelId = newModel(model);
        Path in = file("# people", "<http://ex/a> <http://ex/knows> <http://ex/b> .", "",
                       "<http://ex/a> <http://ex/name> \"Ann\"@en .",
                       "<http://ex/b> <http://ex/age> \"7\"^^<http://ex/int> .", "# end");

        // Arguments are passed to run as objects, and the Path is turned into its string there.
        run("nTriple2NDM", in, model + "_t", model);

        assertEquals(List.of(1, 2, 3), stagingIds(model));
        assertEquals(Set.of("http://ex/a http://ex/knows http://ex/b", "http://ex/a http://ex/name Ann",
                            "http://ex/b http://ex/age 7"), triples(modelId));
    }

    @Test
    void nTriple2NDMWithBlankNodeModelIdLoadsBlankNodeTriples() throws Exception {
        String model = "bnload_" + RUN;
        int modelId = newModel(model);
        Path in = file("_:x <http://ex/p> <http://ex/o> .", "<http://ex/s> <http://ex/p> _:y .",
                       "<http://ex/s> <http://ex/p> \"z\" .", "# end");

        // The extra model id selects the five-argument overload, "nTriple2NDM5".
        run("nTriple2NDM", in, model + "_t", model, modelId);

        assertEquals(List.of(1, 2, 3), stagingIds(model));
        // Blank nodes are expected to keep their "_:" label in the stored name.
        assertEquals(Set.of("_:x http://ex/p http://ex/o", "http://ex/s http://ex/p _:y",
                            "http://ex/s http://ex/p z"), triples(modelId));
    }

    @Test
    void nTriple2NDMBatchSendsBatchesAndExchangesIntoModel() throws Exception {
        String model = "batch_" + RUN;
        int modelId = newModel(model);

        // "p1" is passed through unchanged as the converter's fourth argument.
        String out = run("nTriple2NDMBatch", manyTriples(30, false), model + "_t", "p1", model);

        // The two messages must appear in this order with a newline between them, and the count
        // must equal the 30 triple lines; the trailing comment is not counted.
        assertTrue(out.contains("Batch successful.\nTotal triples converted: 30"), out);
        assertEquals(30, stagingIds(model).size());
        assertEquals(30, triples(modelId).size());
    }

    @Test
    void nTriple2NDMBatchWithBlankNodeModelIdExchangesIntoModel() throws Exception {
        String model = "bnbatch_" + RUN;
        int modelId = newModel(model);

        // With 60 lines, the 30 even-numbered subjects are blank nodes and the 30 odd ones are
        // IRIs.
        String out = run("nTriple2NDMBatch", manyTriples(60, true), model + "_t", "p1", model, modelId);

        assertTrue(out.contains("Batch successful.\nTotal triples converted: 60"), out);
        assertEquals(60, stagingIds(model).size());
        Set<String> triples = triples(modelId);
        assertEquals(60, triples.size());
        assertTrue(triples.contains("_:b0 http://ex/p 0") && triples.contains("http://ex/s1 http://ex/p 1"));

        // A blank-node model id of another model still exchanges into the model loaded.
        String other = "bnbatch2_" + RUN;
        int otherId = newModel(other);
        // The first model's id is passed while loading into the other model. The converter is
        // expected to print a mismatch note and still succeed, leaving the first model's 60
        // triples untouched.
        out = run("nTriple2NDMBatch", manyTriples(2, true), other + "_t", "p1", other, modelId);
        assertTrue(out.contains("mismatch") && out.contains("Batch successful."), out);
        assertEquals(2, triples(otherId).size());
        assertEquals(60, triples(modelId).size());
    }

    @Test
    void nTriple2NDMReifStoresStatementsAsTripleIds() throws Exception {
        String model = "reif_" + RUN;
        int modelId = newModel(model);
        Path in = file("<http://ex/a> <http://ex/knows> <http://ex/b> .",
                       "_:st " + RDF + "type> " + RDF + "Statement> .",
                       "_:st " + RDF + "subject> <http://ex/a> .",
                       "_:st " + RDF + "predicate> <http://ex/knows> .",
                       "_:st " + RDF + "object> <http://ex/b> .",
                       "<http://ex/c> <http://ex/says> _:st .",
                       "_:gone " + RDF + "type> " + RDF + "Statement> .",
                       "_:gone " + RDF + "subject> <http://ex/a> .",
                       "_:gone " + RDF + "predicate> <http://ex/knows> .",
                       "_:gone " + RDF + "object> <http://ex/c> .");

        // Of the ten lines, the first four _:st lines reify the first triple, and the last four
        // reify "a knows c", which the file never asserts.
        String out = run("nTriple2NDMReif", in, model + "_t", model);

        // "Implied Statement" is expected for the _:gone group, whose statement is not itself in
        // the file.
        assertTrue(out.contains("Implied Statement"), out);
        // Three staging rows and two ordinary triples are expected; the eight reification lines do
        // not each become a row.
        assertEquals(List.of(1, 2, 3), stagingIds(model));
        // One reification link, and "says" points at its statement resource, not at _:st.
        assertEquals(List.of(1), queryInts("SELECT count(*) FROM mdsys.rdf_link$ l"
                + " JOIN mdsys.rdf_link$ r ON r.start_node_id = l.end_node_id AND r.reif_link = 'Y'"
                + " WHERE l.model_id = ? AND l.reif_link = 'N'", modelId));
        assertEquals(2, triples(modelId).size());
    }

    @Test
    void NDM2NTripleWritesModelTriplesByIdAndByName() throws Exception {
        String model = "export_" + RUN;
        int modelId = newModel(model);
        // The lines cover a blank node in both positions, escaped quotes with a language tag, a
        // typed literal and a 5000-character literal. Each must come back byte for byte.
        List<String> lines = List.of("<http://ex/a> <http://ex/knows> _:b .",
                                     "_:b <http://ex/name> \"Bo \\\"B\\\" Lee\"@en .",
                                     "<http://ex/a> <http://ex/age> \"7\"^^<http://ex/int> .",
                                     "<http://ex/a> <http://ex/bio> \"" + "x".repeat(5000) + "\" .");
        run("nTriple2NDM", file(lines.toArray(new String[0])), model + "_t", model);

        // Exports twice, once with an empty model name and once with the name; both must give the
        // same lines, so the id alone is expected to be enough.
        for (String name : new String[] {"", model}) {
            Path out = dir.resolve("out" + name + ".nt");
            run("NDM2NTriple", out, name, modelId);
            // The lines are compared as sets because the export order is not fixed; name labels a
            // failure, and is empty for the export by id.
            assertEquals(new HashSet<>(lines), new HashSet<>(Files.readAllLines(out)), name);
        }
    }

    @Test
    void nTriple2NDMReportsBadLineAndLoadsTheRest() throws Exception {
        String model = "badline_" + RUN;
        int modelId = newModel(model);
        // The middle line lacks an object, so the tokenizer gives "" for it.
        Path in = file("<http://ex/a> <http://ex/p> \"1\" .", "<http://ex/a> <http://ex/p> .",
                       "<http://ex/a> <http://ex/p> \"3\" .");

        String out = run("nTriple2NDM", in, model + "_t", model);

        // The bad line is expected to be reported by its id (2) and left out of staging, while
        // rows 1 and 3 and their two triples still load.
        assertTrue(out.contains("ID: 2 Error: "), out);
        assertEquals(List.of(1, 3), stagingIds(model));
        assertEquals(2, triples(modelId).size());
    }

    @Test
    void batchLoadRefusesUnknownModelFullTableMissingFileAndBadTableName() throws Exception {
        String model = "refuse_" + RUN;
        newModel(model);
        Path in = manyTriples(2, false);

        // Each refusal is checked through the printed text only: first an unknown model name, then
        // a file that does not exist.
        assertTrue(run("nTriple2NDMBatch", in, model + "_t", "p1", "nosuch_" + RUN)
                   .contains("Load failed. Check modelName parameter."));
        assertTrue(run("nTriple2NDMBatch", dir.resolve("missing.nt"), model + "_t", "p1", model)
                   .contains("File not found."));
        // A table name holding a semicolon and a second statement is expected to be rejected as an
        // invalid SQL name before any load.
        String out = run("nTriple2NDMBatch", in, "stage; drop table x", "p1", model);
        assertTrue(out.contains("invalid qualified SQL name") && out.contains("Load failed."), out);

        // This check runs last because it leaves one row in the staging table, and a batch load is
        // expected to refuse any table that already holds data.
        try (PreparedStatement stmt = conn.prepareStatement("INSERT INTO " + model + "_t (id) VALUES (?)")) {
            stmt.setInt(1, 1);
            stmt.executeUpdate();
        }
        assertTrue(run("nTriple2NDMBatch", in, model + "_t", "p1", model)
                   .contains("Load failed. Table: " + model + "_t contains data."));
    }
}
