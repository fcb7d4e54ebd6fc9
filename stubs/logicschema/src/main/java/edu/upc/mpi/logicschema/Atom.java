// This project's replacement for the logic-schema library, written for this project.
package edu.upc.mpi.logicschema;

import java.util.List;

/**
 * A predicate applied to a list of terms, written name(t1, t2), or name() for arity 0.
 */
public class Atom {

    private final Predicate predicate;
    private final List<Term> terms;

    public Atom(Predicate predicate, List<Term> terms) {
        this.predicate = predicate;
        this.terms = terms;
    }

    public Predicate getPredicate() {
        return predicate;
    }

    public List<Term> getTerms() {
        return terms;
    }

    public Term getTerm(int i) {
        return terms.get(i);
    }

    @Override
    public String toString() {
        String result = predicate.getName() + "(";
        for (int i = 0; i < terms.size(); i++) {
            if (i > 0) {
                result += ", ";
            }
            result += terms.get(i);
        }
        return result + ")";
    }
}
