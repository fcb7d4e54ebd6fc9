/*
 * Builds a map holding customer(id, name) keyed on id and checks two translator parts directly on
 * hand-made literals: SQLTranslator.getSQLView with a constant first term, and
 * SQLLiteralRemovingAnalyzer on insertion and deletion events of one key. The literal helper turns
 * strings into terms.
 */
package domain.sql_translator;

import domain.sql_translator.sql_translator_literal_remover.SQLLiteralRemovingAnalyzer;

import edu.upc.mpi.augmented_logicschema.EventPredicate;
import edu.upc.mpi.logicschema.Atom;
import edu.upc.mpi.logicschema.Literal;
import edu.upc.mpi.logicschema.LogicSchema;
import edu.upc.mpi.logicschema.OrdinaryLiteral;
import edu.upc.mpi.logicschema.Predicate;
import edu.upc.mpi.logicschema.PredicateImpl;
import edu.upc.mpi.logicschema.Term;

import org.junit.jupiter.api.Test;

import java.util.LinkedList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The translation of literals that no assertion of the tool's subset writes: a constant key, and
 * insertion events beside deletion events of the same key.
 */
class SQLTranslatorTest {

    /**
     * JUnit creates a new instance for each test, so each test gets a fresh map and predicate;
     * arity 2 matches the two columns.
     */
    private final LogicSchemaToSQLSchemaMap map = new LogicSchemaToSQLSchemaMap();
    private final PredicateImpl customer = new PredicateImpl("customer", 2);

    SQLTranslatorTest() {
        // addTable also registers ins_customer and del_customer, which the event predicates below
        // map to.
        map.addTable("customer", List.of("id", "name"), List.of("id"));
    }

    @Test
    void aConstantKeyFiltersTheView() {
        SQLTranslator translator = new SQLTranslator(new LogicSchema(), map, "tintin.shop", "tintin.shop_events");
        // The constant 5 sits in the id position, so the view must filter the first table alias's
        // id column on it.
        String view = translator.getSQLView("v", List.of("N"), List.<Literal>of(literal(customer, true, "5", "N"))).toString();
        assertTrue(view.contains("T0.id = 5"), view);
    }

    @Test
    void onlyADeletionOfTheKeySubsumesADeletion() {
        SQLLiteralRemovingAnalyzer analyzer = new SQLLiteralRemovingAnalyzer(map);
        EventPredicate ins = new EventPredicate(customer, EventPredicate.EventType.INSERT);
        EventPredicate del = new EventPredicate(customer, EventPredicate.EventType.DELETE);
        List<Literal> positive = List.of(literal(ins, true, "C", "N"), literal(del, true, "C", "M"));
        // Insertion of key C with name N beside deletion of key C with name M: neither may be
        // dropped, whether both are positive or both negated.
        assertEquals(positive, analyzer.getNotSubsumedLiteralsList(positive));
        List<Literal> negated = List.of(literal(ins, false, "C", "N"), literal(del, false, "C", "M"));
        assertEquals(negated, analyzer.getNotSubsumedLiteralsList(negated));
    }

    private static OrdinaryLiteral literal(Predicate predicate, boolean positive, String... terms) {
        List<Term> termList = new LinkedList<>();
        for (String term : terms) {
            termList.add(new Term(term));
        }
        return new OrdinaryLiteral(new Atom(predicate, termList), positive);
    }
}
