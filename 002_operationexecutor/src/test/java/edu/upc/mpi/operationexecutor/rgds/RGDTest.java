/*
 * Feeds the rows of a query, and then of a named predicate, into the artistselected operation
 * through a delayed executor, checking selectedartist after each commit.
 */
package edu.upc.mpi.operationexecutor.rgds;

import edu.upc.mpi.operationexecutor.PlaylistDatabase;
import edu.upc.mpi.operationexecutor.logicoperationexecutor.DelayedProcessExecutor;

import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

class RGDTest {

    @Test
    void eachViolationFoundIsRepairedByTheRepairOperation() throws Exception {
        PlaylistDatabase db = new PlaylistDatabase();
        DelayedProcessExecutor executor = db.newController().createDelayedProcessExecutor();

        // The query's second column holds the name and index 2 picks it, so indexes here count
        // from 1.
        new SQLBasedRGD(executor, db.getDataController(), "SELECT 'x', name FROM artist WHERE name = 'Queen'",
                List.of(2), "artistselected", null).execute();
        // The delayed executor writes only on commitChanges.
        executor.commitChanges();
        assertEquals("Queen", db.rows("SELECT name FROM selectedartist"));

        // Here the index is 0, and Muse is added alongside Queen.
        new NamedBasedRGD(executor, db.getDataController(), "unselectedartists", List.of(0), "artistselected", null).execute();
        executor.commitChanges();
        assertEquals("Muse, Queen", db.rows("SELECT name FROM selectedartist ORDER BY name"));
    }
}
