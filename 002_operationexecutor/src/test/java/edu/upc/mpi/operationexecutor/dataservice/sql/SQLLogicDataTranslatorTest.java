/*
 * Writes a two-line map into a temporary folder and checks three translations: the id terms of a
 * predicate whose key comes after another column, the query for a literal with a constant, and the
 * alias given to a repeated select column.
 */
package edu.upc.mpi.operationexecutor.dataservice.sql;

import edu.upc.mpi.logicschema.Atom;
import edu.upc.mpi.logicschema.Literal;
import edu.upc.mpi.logicschema.OrdinaryLiteral;
import edu.upc.mpi.logicschema.PredicateImpl;
import edu.upc.mpi.logicschema.Term;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The SQL built from a map whose attribute predicate holds the key after another column.
 */
class SQLLogicDataTranslatorTest {

    @Test
    void keysAndRepeatedColumnsAreTranslatedInPlace(@TempDir File folder) throws Exception {
        File map = new File(folder, "map.txt");
        // Each line maps a predicate to a table and its columns in term order; trackalbum puts
        // title second.
        Files.writeString(map.toPath(), "track -> track(title)\ntrackalbum -> track(album,title)\n");
        // title still maps to the NewValues column of the same name, even though it is
        // trackalbum's second term.
        assertEquals(Map.of("title", "NewValues.title"), new LogicSchemaToSQLMap(map).getMapOfIdTerms("track", "ins_trackalbum", "NewValues"));

        List<Term> terms = new LinkedList<>();
        terms.add(new Term("\"Jazz\""));
        List<Literal> literals = new LinkedList<>();
        literals.add(new OrdinaryLiteral(new Atom(new PredicateImpl("track", 1), terms)));
        // The constant term becomes a WHERE equality on alias T0, the first table of the query.
        assertEquals("SELECT DISTINCT * FROM track AS T0 WHERE T0.title = \"Jazz\"",
                new SQLLogicDataTranslator(map).getSQLQuery(new LinkedList<>(), literals).toString());

        SQLQuery query = new SQLQuery();
        query.addSelectClause("T0.title");
        query.addSelectClause("title");
        query.addFromClause("track AS T0");
        // The second select of title gets the alias title1 so the two columns keep distinct names;
        // with no WHERE, the string ends in a space after the FROM clause.
        assertEquals("SELECT DISTINCT T0.title, title AS title1 FROM track AS T0 ", query.toString());
    }
}
