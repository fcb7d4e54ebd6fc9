/*
 * Runs the textual interface's main loop with System.in and System.out replaced by in-memory
 * streams, then checks the printed text and the rows left in the playlist database. A second test
 * checks that empty parentheses parse to no arguments.
 */
package edu.upc.mpi.operationexecutor.TextualAPI;

import edu.upc.mpi.operationexecutor.PlaylistDatabase;

import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MainTest {

    @Test
    void readsCommandsUntilExit() throws Exception {
        PlaylistDatabase db = new PlaylistDatabase();
        InputStream in = System.in;
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        try {
            // Each line is one command, and a set is typed in braces with each element in its own
            // braces. The buildplaylist after exit must not run, which the final row check shows.
            System.setIn(new ByteArrayInputStream("tracksandplnameselected(MyPlaylist,{{Bicycle Race},{Do not stop me now}})\nbuildplaylist\nartistselected(Queen)\nfoo(1)\nexit\nbuildplaylist\n".getBytes()));
            // Autoflush makes sure every printed line has reached the buffer before it is read.
            System.setOut(new PrintStream(printed, true));
            Main.main(new String[]{PlaylistDatabase.FILES[0].getPath(), PlaylistDatabase.FILES[1].getPath(),
                PlaylistDatabase.FILES[2].getPath(), PlaylistDatabase.FILES[3].getPath()});
        } finally {
            // The streams are restored in finally so later tests keep the real ones even if main
            // throws.
            System.setIn(in);
            System.setOut(out);
        }
        String text = printed.toString();
        assertTrue(text.contains("Available operations: \n") && text.contains("\n artistselected\n") && text.contains("\n buildplaylist\n"), text);
        assertTrue(text.contains("Returned tuple: Result(\"Jazz\")\n"), text);
        assertTrue(text.contains("Unrecognized operation: foo\n"), text);
        // Only the two tracks typed in the set are expected in the playlist.
        assertEquals("MyPlaylist", db.rows("SELECT name FROM playlist"));
        assertEquals("Bicycle Race, Do not stop me now", db.rows("SELECT title FROM playlisttrack ORDER BY title"),
                "the typed set selects its tracks, and nothing after exit runs");
    }

    @Test
    void emptyParenthesesGiveNoArguments() {
        assertEquals(0, new CommandParser("buildplaylist()").getArguments().length);
    }
}
