/*
 * Builds the playlist database for the tests: it connects through the connection file, truncates
 * every table of the current schema, and inserts two albums, two artists and three tracks, so each
 * instance starts from the same rows. newController hands the four demo files to Controller in
 * FILES order, and rows flattens a query's result into one string for assertions.
 */
package edu.upc.mpi.operationexecutor;

import edu.upc.mpi.operationexecutor.dataservice.sql.SQLDataController;

import java.io.File;
import java.sql.ResultSet;

/**
 * Test helper: the playlist example of 004 on the local MariaDB (loaded by the README's test
 * command), emptied and given the demos' rows.
 */
public class PlaylistDatabase {

    /**
     * This is a relative path resolved against the working directory, so the tests must run from a
     * folder beside 004_operationexecutorDEMO.
     */
    public static final String DEMO = "../004_operationexecutorDEMO/playlistDEMO/";

    public static final File[] FILES = {new File(DEMO + "playlist.db"), new File(DEMO + "playlist-behaviour.db"),
        new File(DEMO + "playlist-db-connection.txt"), new File(DEMO + "playlist-map.txt")};

    private final SQLDataController db;

    public PlaylistDatabase() throws Exception {
        // Index 2 is the connection file.
        db = new SQLDataController(FILES[2]);
        db.establishConnection();
        String statement = "";
        // The table names come back through rows as "a, b, c", so splitting on ", " gives one name
        // each.
        for (String table : rows("SELECT table_name FROM information_schema.tables WHERE table_schema = DATABASE()").split(", ")) {
            statement += "TRUNCATE TABLE " + table + ";";
        }
        // The truncations and inserts go in a single executeStatement call, as one
        // semicolon-separated string.
        db.executeStatement(statement + "INSERT INTO album VALUES ('Jazz','2015-10-10','Queen'),('A Night At The Opera','2015-10-10','Queen');"
                + "INSERT INTO artist VALUES ('Queen',1),('Muse',2);"
                + "INSERT INTO track VALUES (1,'Do not stop me now',2,'Jazz',NULL),(1,'Bohemian Rhapsody',2,'A Night At The Opera',NULL),(2,'Bicycle Race',2,'Jazz',NULL);");
    }

    public Controller newController() throws Exception {
        return new Controller(FILES[0], FILES[1], FILES[2], FILES[3]);
    }

    public SQLDataController getDataController() {
        return db;
    }

    /**
     * The rows of a query, ", " between rows and " " between columns.
     */
    public String rows(String query) throws Exception {
        // For example, the rows (Queen, 1) and (Muse, 2) give "Queen 1, Muse 2", and no rows give
        // "". A SQL NULL appears as the text null, because getString returns null and string
        // concatenation prints it.
        String result = "";
        try (ResultSet rs = db.executeStatement(query)) {
            while (rs.next()) {
                String row = "";
                // JDBC numbers columns from 1.
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    row += (i > 1 ? " " : "") + rs.getString(i);
                }
                result += (result.isEmpty() ? "" : ", ") + row;
            }
        }
        return result;
    }
}
