/*
 * Empties the seven example tables, runs the demo's main from this module's folder, and checks the
 * playlist it builds and what stays afterwards.
 */
package edu.upc.mpi.operationexecutorDEMO;

import edu.upc.mpi.operationexecutor.dataservice.sql.SQLDataController;

import org.junit.jupiter.api.Test;

import java.io.File;
import java.sql.ResultSet;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Runs the demo from this module's folder on the example database (loaded by the README's test
 * command), emptied first.
 */
class MainTest {

    @Test
    void buildsThePlaylistOfTheSelectedArtist() throws Exception {
        // The path is relative to the working directory, so the test must run from the 003 module
        // folder.
        SQLDataController db = new SQLDataController(new File("connection.txt"));
        db.establishConnection();
        db.executeStatement("TRUNCATE TABLE album;TRUNCATE TABLE artist;TRUNCATE TABLE track;TRUNCATE TABLE playlist;"
                + "TRUNCATE TABLE playlisttrack;TRUNCATE TABLE selectedartist;TRUNCATE TABLE selectedtrack;");

        Main.main(new String[0]);

        String playlist = "";
        try (ResultSet rs = db.executeStatement("SELECT title FROM playlisttrack ORDER BY title")) {
            while (rs.next()) {
                playlist += rs.getString(1) + ";";
            }
        }
        assertEquals("Bicycle Race;Bohemian Rhapsody;Do not stop me now;", playlist);
        try (ResultSet rs = db.executeStatement("SELECT COUNT(*) FROM track UNION ALL SELECT COUNT(*) FROM selectedartist")) {
            // The track count is read first and the selectedartist count second; three tracks must
            // remain while the selection is empty.
            assertEquals(true, rs.next() && rs.getInt(1) == 3 && rs.next() && rs.getInt(1) == 0, "the rows stay, end clears the selection");
        }
        db.closeConnection();
    }
}
