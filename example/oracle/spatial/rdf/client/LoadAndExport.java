package oracle.spatial.rdf.client;

import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import oracle.jdbc.OracleConnection;

/**
 * The library's example: loads an N-Triples file into a new model through a staging table, then
 * exports the model to another N-Triples file.
 * Arguments: the input file, a new model name, the output file. The database listens on
 * localhost at the port in RDF_DB_PORT (default 55432), as stubs/start-db sets it up.
 */
public class LoadAndExport {

    public static void main(String[] args) throws Exception {
        String input = args[0], model = args[1], output = args[2];
        String port = System.getenv().getOrDefault("RDF_DB_PORT", "55432");
        OracleConnection conn = (OracleConnection) DriverManager.getConnection(
                "jdbc:oracle:thin:@//localhost:" + port + "/rdf", "rdf", "rdf");
        NTripleConverter.setConnection(conn);

        int modelId;
        PreparedStatement create = conn.prepareStatement("SELECT SDO_RDF.CREATE_RDF_MODEL(?) FROM DUAL");
        create.setString(1, model);
        ResultSet rset = create.executeQuery();
        rset.next();
        modelId = rset.getInt(1);
        create.close();

        String table = model + "_triples";
        NTripleConverter.dropRDFTable(table);
        NTripleConverter.createRDFTable(table);
        NTripleConverter.nTriple2NDM(input, table, model);
        // Writes the file and ends the JVM.
        NTripleConverter.NDM2NTriple(output, model, modelId);
    }
}
