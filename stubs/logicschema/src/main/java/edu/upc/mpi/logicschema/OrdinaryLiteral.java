// This project's replacement for the logic-schema library, written for this project.
package edu.upc.mpi.logicschema;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * An atom, positive or negated; written p(X, Y) or not(p(X, Y)).
 */
public class OrdinaryLiteral extends Literal {

    private final Atom atom;
    private boolean positive;

    public OrdinaryLiteral(Atom atom) {
        this(atom, true);
    }

    public OrdinaryLiteral(Atom atom, boolean positive) {
        this.atom = atom;
        this.positive = positive;
    }

    /**
     * A copy with the same sign.
     */
    public OrdinaryLiteral(OrdinaryLiteral other) {
        this(other, other.positive);
    }

    /**
     * A copy with the given sign.
     */
    public OrdinaryLiteral(OrdinaryLiteral other, boolean positive) {
        this(new Atom(other.getPredicate(), copyTerms(other.getTerms())), positive);
    }

    /**
     * New terms with the same names.
     */
    public static List<Term> copyTerms(List<Term> terms) {
        List<Term> result = new LinkedList<Term>();
        for (Term term : terms) {
            result.add(new Term(term.getName()));
        }
        return result;
    }

    public Predicate getPredicate() {
        return atom.getPredicate();
    }

    public String getPredicateName() {
        return atom.getPredicate().getName();
    }

    public int getPredicateArity() {
        return atom.getPredicate().getArity();
    }

    @Override
    public List<Term> getTerms() {
        return atom.getTerms();
    }

    public Term getTerm(int i) {
        return atom.getTerm(i);
    }

    public boolean isPositive() {
        return positive;
    }

    public boolean isNegated() {
        return !positive;
    }

    public void setPositive() {
        positive = true;
    }

    public boolean isBase() {
        return atom.getPredicate().isBase();
    }

    public int getNumberOfDerivationRules() {
        return atom.getPredicate().getDerivationRules().size();
    }

    /**
     * One list of body literals per derivation rule of the predicate, with the head's variables
     * replaced by this literal's terms and every other variable renamed to a name that is neither in
     * usedVariableNames nor among this literal's variables. A head constant, or a head variable met
     * twice, becomes an equality with this literal's term.
     */
    public List<List<Literal>> getDefinitionRulesWhenCalled(Set<String> usedVariableNames) {
        Set<String> avoided = new HashSet<String>(usedVariableNames);
        for (Term term : getTerms()) {
            avoided.add(term.getName());
        }
        List<List<Literal>> result = new LinkedList<List<Literal>>();
        for (DerivationRule rule : getPredicate().getDerivationRules()) {
            Map<String, String> renaming = new HashMap<String, String>();
            List<Literal> equalities = new LinkedList<Literal>();
            List<Term> head = rule.getHead().getTerms();
            for (int i = 0; i < head.size(); i++) {
                Term headTerm = head.get(i);
                if (headTerm.isVariable() && !renaming.containsKey(headTerm.getName())) {
                    renaming.put(headTerm.getName(), getTerm(i).getName());
                } else {
                    equalities.add(new BuiltInLiteral(new Term(getTerm(i).getName()), substitute(headTerm, renaming), "="));
                }
            }
            for (Literal literal : rule.getLiterals()) {
                for (Term term : literal.getTerms()) {
                    if (term.isVariable() && !renaming.containsKey(term.getName())) {
                        renaming.put(term.getName(), getFreshName(term.getName(), avoided));
                    }
                }
            }
            List<Literal> body = new LinkedList<Literal>();
            for (Literal literal : rule.getLiterals()) {
                body.add(literal.getLiteralAfterSubstitution(renaming));
            }
            body.addAll(equalities);
            result.add(body);
        }
        return result;
    }

    /**
     * The same as {@link #getDefinitionRulesWhenCalled(Set)}, avoiding the variables of the context
     * literals.
     */
    public List<List<Literal>> getDefinitionRulesWhenCalled(List<Literal> contextLiterals) {
        Set<String> used = new HashSet<String>();
        for (Literal literal : contextLiterals) {
            for (Term term : literal.getTerms()) {
                used.add(term.getName());
            }
        }
        return getDefinitionRulesWhenCalled(used);
    }

    /**
     * One body per derivation rule, renamed apart from this literal's variables; a literal already
     * in the set gives an empty list.
     */
    public List<List<Literal>> getUnfoldedLiteral(Set<OrdinaryLiteral> alreadyUnfolded) {
        if (!alreadyUnfolded.add(this)) {
            return new LinkedList<List<Literal>>();
        }
        return getDefinitionRulesWhenCalled(new HashSet<String>());
    }

    private static String getFreshName(String name, Set<String> avoided) {
        int i = 1;
        while (avoided.contains(name + "_" + i)) {
            i++;
        }
        avoided.add(name + "_" + i);
        return name + "_" + i;
    }

    @Override
    public Literal getLiteralAfterSubstitution(Map<String, String> substitution) {
        List<Term> terms = new LinkedList<Term>();
        for (Term term : getTerms()) {
            terms.add(substitute(term, substitution));
        }
        return new OrdinaryLiteral(new Atom(getPredicate(), terms), positive);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof OrdinaryLiteral)) {
            return false;
        }
        OrdinaryLiteral other = (OrdinaryLiteral) o;
        return getPredicateName().equals(other.getPredicateName()) && positive == other.positive
                && getTerms().equals(other.getTerms());
    }

    @Override
    public int hashCode() {
        return Objects.hash(getPredicateName(), positive, getTerms());
    }

    @Override
    public String toString() {
        return positive ? atom.toString() : "not(" + atom + ")";
    }
}
