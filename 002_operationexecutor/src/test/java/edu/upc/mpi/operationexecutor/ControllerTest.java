/*
 * Exercises the Controller as a library against the playlist database; before each test the
 * database is emptied and reseeded, and a new Controller is built from the four demo files.
 * Operations run through a ProcessExecutor, which is expected to commit each operation's events at
 * once, or through a DelayedProcessExecutor, which writes only on commitChanges. Assertions read
 * tables back through PlaylistDatabase.rows, so expected values are its comma-joined row strings.
 * The last two tests check conflict analysis, once through the Controller and once on a hand-built
 * schema.
 */
package edu.upc.mpi.operationexecutor;

import edu.upc.mpi.logicschema.Atom;
import edu.upc.mpi.logicschema.Literal;
import edu.upc.mpi.logicschema.LogicConstraint;
import edu.upc.mpi.logicschema.LogicSchema;
import edu.upc.mpi.logicschema.OrdinaryLiteral;
import edu.upc.mpi.logicschema.PredicateImpl;
import edu.upc.mpi.operationexecutor.logicoperationexecutor.DelayedProcessExecutor;
import edu.upc.mpi.operationexecutor.logicoperationexecutor.ProcessExecutor;
import edu.upc.mpi.operationexecutor.logicoperationexecutor.UnrecognizedOperationException;
import edu.upc.mpi.operationexecutor.logicoperationexecutor.ViolationFoundException;
import edu.upc.mpi.operationexecutor.opconflictsanalyzer.OperationConflictAnalyzer;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The operation executor as a library, on the playlist example.
 */
class ControllerTest {

    private PlaylistDatabase db;
    private Controller controller;

    /**
     * Runs before every test so each one starts from the same seeded rows; the tests insert rows
     * and would otherwise see each other's selections.
     */
    @BeforeEach
    void load() throws Exception {
        db = new PlaylistDatabase();
        controller = db.newController();
    }

    @Test
    void operationsCommitTheirEventsAndReturnTheirResults() throws Exception {
        // The row is inserted before the executor exists, so the empty selection checked next
        // shows that creating the executor clears it.
        db.getDataController().executeStatement("INSERT INTO selectedartist VALUES ('Muse')");
        ProcessExecutor executor = controller.createProcessExecutor();
        assertEquals("", db.rows("SELECT name FROM selectedartist"), "initialize clears the selection");

        // Each result atom prints as a Result tuple, and the expected string fixes the order of
        // the two Queen albums.
        List<Atom> result = executor.executeOperation("artistselected", new String[]{"Queen"});
        assertEquals("[Result(\"A Night At The Opera\"), Result(\"Jazz\")]", result.toString());
        assertEquals("Queen", db.rows("SELECT name FROM selectedartist"));
        // The second argument is a nested Object array, the form a set-valued parameter takes
        // here, holding one track title.
        executor.executeOperation("tracksandplnameselected", new Object[]{"Mix", new Object[]{"Bicycle Race"}});
        assertEquals("Bicycle Race", db.rows("SELECT title FROM selectedtrack"));
        executor.executeOperation("buildplaylist", new Object[0]);
        // All three seeded tracks are expected in the playlist, not only the one that was
        // selected.
        assertEquals("Bicycle Race, Bohemian Rhapsody, Do not stop me now", db.rows("SELECT title FROM playlisttrack ORDER BY title"));
        assertEquals("Mix, Mix, Mix", db.rows("SELECT playlist FROM track"));
        // After the commit, the insertion event tables are expected to be empty again.
        assertEquals("", db.rows("SELECT title FROM ins_playlisttrack UNION ALL SELECT title FROM ins_trackplaylist"));

        // Closing the executor is expected to run end, which empties both selection tables.
        executor.close();
        assertEquals("", db.rows("SELECT name FROM selectedartist UNION ALL SELECT title FROM selectedtrack"), "end clears the selection");
    }

    @Test
    void aViolationThrowsAndCommitsNothing() throws Exception {
        ProcessExecutor executor = controller.createProcessExecutor();
        // Nobody is not a seeded artist, so the operation is expected to violate a constraint and
        // throw.
        ViolationFoundException violation = assertThrows(ViolationFoundException.class,
                () -> executor.executeOperation("artistselected", new String[]{"Nobody"}));
        assertTrue(violation.getMessage().startsWith("Integrity Constraint Violation Found: Result(\"ViolationOf1000"), violation.getMessage());
        // Neither the base table nor its insertion event table keeps the rejected row.
        assertEquals("", db.rows("SELECT name FROM selectedartist UNION ALL SELECT name FROM ins_selectedartist"));
        // An operation name the schema does not declare throws a different exception than a
        // violation does.
        assertThrows(UnrecognizedOperationException.class, () -> executor.executeOperation("nothing", new String[0]));
    }

    @Test
    void aDelayedExecutorKeepsItsEventsUntilCommitChanges() throws Exception {
        DelayedProcessExecutor executor = controller.createDelayedProcessExecutor();
        executor.executeOperation("artistselected", new String[]{"Queen"});
        // Nothing reaches the table until commitChanges.
        assertEquals("", db.rows("SELECT name FROM selectedartist"));
        executor.commitChanges();
        executor.executeOperation("artistselected", new String[]{"Muse"});
        // The second commit adds to the first; the selection made before it is not cleared.
        executor.commitChanges();
        assertEquals("Muse, Queen", db.rows("SELECT name FROM selectedartist ORDER BY name"));
    }

    @Test
    void operationsSharingAConstraintConflict() {
        // artistselected is expected to conflict only with initialize and end, and buildplaylist
        // with no operation at all.
        assertEquals(Set.of("initialize", "end"), controller.getConflicts("artistselected").keySet());
        assertEquals(Set.of(), controller.getConflicts("buildplaylist").keySet());
    }

    @Test
    void anOperationTwiceInAConstraintConflictsWithItself() {
        // A zero-arity predicate lets the constraint list the same atom twice with no terms.
        PredicateImpl op = new PredicateImpl("op", 0);
        LogicSchema schema = new LogicSchema();
        schema.addPredicate(op);
        List<Literal> literals = new LinkedList<>();
        literals.add(new OrdinaryLiteral(new Atom(op, new LinkedList<>())));
        literals.add(new OrdinaryLiteral(new Atom(op, new LinkedList<>())));
        schema.addConstraint(new LogicConstraint(literals));
        OperationConflictAnalyzer analyzer = new OperationConflictAnalyzer(schema, Set.of("op"));
        // This runs before getConflicts is read; an operation that appears twice in one constraint
        // is expected to conflict with itself.
        analyzer.analyzeConflicts();
        assertEquals(Set.of("op"), analyzer.getConflicts("op").keySet());
    }
}
