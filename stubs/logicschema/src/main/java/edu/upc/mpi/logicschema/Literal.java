// This project's replacement for the logic-schema library, written for this project.
package edu.upc.mpi.logicschema;

import java.util.List;
import java.util.Map;

/**
 * A literal of a rule body or a constraint: ordinary or built-in.
 */
public abstract class Literal {

    /**
     * Gives a copy in which each term whose name is a key is replaced by a term named by the value.
     */
    public abstract Literal getLiteralAfterSubstitution(Map<String, String> substitution);

    public abstract List<Term> getTerms();

    protected static Term substitute(Term term, Map<String, String> substitution) {
        String newName = substitution.get(term.getName());
        return new Term(newName != null ? newName : term.getName());
    }
}
