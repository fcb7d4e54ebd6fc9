// This project's replacement for the logic-schema library, written for this project.
package edu.upc.mpi.logicschema;

import java.util.LinkedList;
import java.util.List;

/**
 * A predicate with its derivation rules. Predicates are equal by name.
 */
public class PredicateImpl implements Predicate {

    private final String name;
    private final int arity;
    private final List<DerivationRule> rules;

    public PredicateImpl(String name, int arity) {
        this.name = name;
        this.arity = arity;
        this.rules = new LinkedList<DerivationRule>();
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public int getArity() {
        return arity;
    }

    @Override
    public boolean isBase() {
        return rules.isEmpty();
    }

    @Override
    public List<DerivationRule> getDerivationRules() {
        return rules;
    }

    public void addDerivationRule(DerivationRule rule) {
        rules.add(rule);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Predicate && name.equals(((Predicate) o).getName());
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
