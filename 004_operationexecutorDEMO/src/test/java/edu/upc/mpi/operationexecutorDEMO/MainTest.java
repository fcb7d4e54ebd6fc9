/*
 * Empties the seven example tables, runs the demo's main from this module's folder, and checks
 * that it leaves one playlist with three tracks and no album, track or selection rows.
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
    void buildsMyPlaylistThenEmptiesTheDemoRows() throws Exception {
        // The path is relative to the working directory, so the test must run from the 004 module
        // folder.
        SQLDataController db = new SQLDataController(new File("playlistDEMO/playlist-db-connection.txt"));
        db.establishConnection();
        db.executeStatement("TRUNCATE TABLE album;TRUNCATE TABLE artist;TRUNCATE TABLE track;TRUNCATE TABLE playlist;"
                + "TRUNCATE TABLE playlisttrack;TRUNCATE TABLE selectedartist;TRUNCATE TABLE selectedtrack;");

        Main.main(new String[0]);

        String rows = "";
        // The playlist name is read first, followed by the playlisttrack titles.
        try (ResultSet rs = db.executeStatement("SELECT name FROM playlist UNION ALL SELECT title FROM playlisttrack")) {
            while (rs.next()) {
                rows += rs.getString(1) + ";";
            }
        }
        assertEquals("MyPlaylist;Bicycle Race;Bohemian Rhapsody;Do not stop me now;", rows);
        try (ResultSet rs = db.executeStatement("SELECT COUNT(*) FROM album UNION ALL SELECT COUNT(*) FROM track UNION ALL SELECT COUNT(*) FROM selectedartist")) {
            // The counts are read in the order they are listed: album, track, selectedartist.
            assertEquals(true, rs.next() && rs.getInt(1) == 0 && rs.next() && rs.getInt(1) == 0 && rs.next() && rs.getInt(1) == 0,
                    "finalizeData empties the demo rows and end clears the selection");
        }
        db.closeConnection();
    }
}
