// This project's replacement for the logic-schema library, written for this project.
package edu.upc.mpi.logicschema;

import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * A denial: its literals must never hold together. A constraint made without an id gets one when it
 * is added to a schema.
 */
public class LogicConstraint {

    private int id;
    private final List<Literal> literals;

    public LogicConstraint(List<Literal> literals) {
        this(0, literals);
    }

    public LogicConstraint(int id, List<Literal> literals) {
        this.id = id;
        this.literals = literals;
    }

    public int getID() {
        return id;
    }

    void setID(int id) {
        this.id = id;
    }

    public List<Literal> getLiterals() {
        return literals;
    }

    public List<Literal> getLiteralsCopied() {
        return DerivationRule.copy(literals);
    }

    /**
     * The positive ordinary literals, in body order.
     */
    public List<OrdinaryLiteral> getPositiveOrdinaryLiterals() {
        List<OrdinaryLiteral> result = new LinkedList<OrdinaryLiteral>();
        for (Literal literal : literals) {
            if (literal instanceof OrdinaryLiteral && ((OrdinaryLiteral) literal).isPositive()) {
                result.add((OrdinaryLiteral) literal);
            }
        }
        return result;
    }

    public Set<String> getAllPredicatesNamesClosure() {
        Set<String> names = new LinkedHashSet<String>();
        DerivationRule.addPredicatesNamesClosure(literals, names);
        return names;
    }

    @Override
    public String toString() {
        return "@" + id + " :- " + DerivationRule.toString(literals);
    }
}
