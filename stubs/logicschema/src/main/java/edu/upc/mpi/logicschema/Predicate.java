// This project's replacement for the logic-schema library, written for this project.
package edu.upc.mpi.logicschema;

import java.util.List;

/**
 * A predicate: base when no derivation rule defines it, derived otherwise.
 */
public interface Predicate {

    String getName();

    int getArity();

    boolean isBase();

    /**
     * The derivation rules that define this predicate, empty for a base predicate.
     */
    List<DerivationRule> getDerivationRules();
}
