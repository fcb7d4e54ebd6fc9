// This project's replacement for the logic-schema library, written for this project.
package edu.upc.mpi.logicschema;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * A rule head :- l1, l2, ... that defines the head's predicate.
 */
public class DerivationRule {

    private final Atom head;
    private List<Literal> literals;

    public DerivationRule(Atom head, List<Literal> literals) {
        this.head = head;
        this.literals = literals;
    }

    public Atom getHead() {
        return head;
    }

    public Predicate getPredicate() {
        return head.getPredicate();
    }

    public List<Literal> getLiterals() {
        return literals;
    }

    public void setLiterals(List<Literal> literals) {
        this.literals = literals;
    }

    public List<Literal> getLiteralsCopied() {
        return copy(literals);
    }

    /**
     * The names of every predicate in the body and, for derived ones, in their rules, transitively.
     */
    public Set<String> getAllPredicatesNamesClosure() {
        Set<String> names = new LinkedHashSet<String>();
        addPredicatesNamesClosure(literals, names);
        return names;
    }

    static void addPredicatesNamesClosure(List<Literal> literals, Set<String> names) {
        for (Literal literal : literals) {
            if (literal instanceof OrdinaryLiteral) {
                Predicate predicate = ((OrdinaryLiteral) literal).getPredicate();
                if (names.add(predicate.getName())) {
                    for (DerivationRule rule : predicate.getDerivationRules()) {
                        addPredicatesNamesClosure(rule.literals, names);
                    }
                }
            }
        }
    }

    static List<Literal> copy(List<Literal> literals) {
        List<Literal> result = new LinkedList<Literal>();
        for (Literal literal : literals) {
            result.add(literal.getLiteralAfterSubstitution(new HashMap<String, String>()));
        }
        return result;
    }

    static String toString(List<Literal> literals) {
        String result = "";
        for (Literal literal : literals) {
            result += (result.isEmpty() ? "" : ", ") + literal;
        }
        return result;
    }

    @Override
    public String toString() {
        return head + " :- " + toString(literals);
    }
}
