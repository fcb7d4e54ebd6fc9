// This project's replacement for the logic-schema library, written for this project.
package edu.upc.mpi.augmented_logicschema;

import edu.upc.mpi.logicschema.Atom;
import edu.upc.mpi.logicschema.BuiltInLiteral;
import edu.upc.mpi.logicschema.DerivationRule;
import edu.upc.mpi.logicschema.Literal;
import edu.upc.mpi.logicschema.LogicConstraint;
import edu.upc.mpi.logicschema.LogicSchema;
import edu.upc.mpi.logicschema.OrdinaryLiteral;
import edu.upc.mpi.logicschema.Predicate;
import edu.upc.mpi.logicschema.PredicateImpl;
import edu.upc.mpi.logicschema.Term;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Adds the ins_p and del_p events of every base predicate and puts, in place of each constraint n,
 * its event dependency constraints (ids n*100000+1, n*100000+2, ...): they hold exactly when the
 * pending change violates a constraint that held before it.
 */
public class LogicSchemaAugmenter {

    private static final int EDC_ID_FACTOR = 100000;

    private final LogicSchema logicSchema;
    private LogicSchema augmentedSchema;
    private Map<String, List<Predicate>> newStatePredicates;
    private int newPredicateCount;

    public LogicSchemaAugmenter(LogicSchema logicSchema) {
        this.logicSchema = logicSchema;
    }

    public void augment() {
        augmentedSchema = new LogicSchema();
        newStatePredicates = new HashMap<String, List<Predicate>>();
        for (Predicate predicate : logicSchema.getAllPredicates()) {
            augmentedSchema.addPredicate(predicate);
        }
        for (Predicate predicate : logicSchema.getAllBasePredicates()) {
            augmentedSchema.addPredicate(new EventPredicate(predicate, EventPredicate.EventType.INSERT));
            augmentedSchema.addPredicate(new EventPredicate(predicate, EventPredicate.EventType.DELETE));
        }
        for (LogicConstraint constraint : logicSchema.getAllConstraints()) {
            int count = 0;
            Set<String> used = getVariables(constraint.getLiterals());
            for (List<Literal> body : prepare(constraint.getLiteralsCopied(), used, new HashSet<String>())) {
                for (List<Literal> edc : combine(getAlternatives(body, used), true)) {
                    augmentedSchema.addConstraint(new LogicConstraint(constraint.getID() * EDC_ID_FACTOR + (++count), order(edc)));
                }
            }
        }
    }

    public LogicSchema getAugmentedLogicSchema() {
        return augmentedSchema;
    }

    /*
     * The kept alternatives (the literal held before and still holds) and the new ones (it did not
     * hold before and holds now) of one literal; each alternative is a list of literals.
     */
    private static class Alternatives {
        final List<List<Literal>> kept = new LinkedList<List<Literal>>();
        final List<List<Literal>> added = new LinkedList<List<Literal>>();
    }

    private List<Alternatives> getAlternatives(List<Literal> body, Set<String> used) {
        List<Alternatives> result = new LinkedList<Alternatives>();
        for (Literal literal : body) {
            Alternatives alternatives = new Alternatives();
            if (literal instanceof BuiltInLiteral) {
                alternatives.kept.add(list(literal));
            } else {
                OrdinaryLiteral oLiteral = (OrdinaryLiteral) literal;
                if (oLiteral.isBase() && oLiteral.isPositive()) {
                    alternatives.kept.add(list(oLiteral, event(oLiteral, EventPredicate.EventType.DELETE, false)));
                    alternatives.added.add(list(event(oLiteral, EventPredicate.EventType.INSERT, true)));
                } else if (oLiteral.isBase()) {
                    alternatives.kept.add(list(oLiteral, event(oLiteral, EventPredicate.EventType.INSERT, false)));
                    alternatives.added.add(list(event(oLiteral, EventPredicate.EventType.DELETE, true)));
                } else {
                    // A negated derived literal: d did not hold before (or held through a body that
                    // no longer holds), and none of its new-state bodies holds now.
                    List<Literal> notNow = getNotInNewState(oLiteral);
                    List<Literal> kept = list(oLiteral);
                    kept.addAll(notNow);
                    alternatives.kept.add(kept);
                    OrdinaryLiteral positive = new OrdinaryLiteral(oLiteral, true);
                    for (List<Literal> definition : getDefinitions(positive, used)) {
                        for (List<Literal> oldBody : prepare(definition, used, getVariables(list(oLiteral)))) {
                            for (int i = 0; i < oldBody.size(); i++) {
                                for (List<Literal> way : getWaysToStopHolding(oldBody.get(i), used)) {
                                    List<Literal> alternative = new LinkedList<Literal>(oldBody);
                                    alternative.remove(i);
                                    alternative.addAll(i, way);
                                    alternative.addAll(notNow);
                                    alternatives.added.add(alternative);
                                }
                            }
                        }
                    }
                }
            }
            result.add(alternatives);
        }
        return result;
    }

    private List<List<Literal>> getWaysToStopHolding(Literal literal, Set<String> used) {
        List<List<Literal>> result = new LinkedList<List<Literal>>();
        if (literal instanceof OrdinaryLiteral) {
            OrdinaryLiteral oLiteral = (OrdinaryLiteral) literal;
            if (oLiteral.isBase()) {
                result.add(list(event(oLiteral, oLiteral.isPositive() ? EventPredicate.EventType.DELETE : EventPredicate.EventType.INSERT, true)));
            } else {
                for (List<Literal> newBody : getNewStateBodies(new OrdinaryLiteral(oLiteral, true), used)) {
                    List<Literal> way = list(oLiteral);
                    way.addAll(newBody);
                    result.add(way);
                }
            }
        }
        return result;
    }

    /*
     * Each way the derived literal can hold after the change: one alternative of each body literal.
     */
    private List<List<Literal>> getNewStateBodies(OrdinaryLiteral derived, Set<String> used) {
        List<List<Literal>> result = new LinkedList<List<Literal>>();
        for (List<Literal> definition : getDefinitions(derived, used)) {
            for (List<Literal> body : prepare(definition, used, getVariables(list(derived)))) {
                result.addAll(combine(getAlternatives(body, used), false));
            }
        }
        return result;
    }

    /*
     * not d_b(x) for every new-state body b of d: together they say that d(x) does not hold after
     * the change. The new predicates are made once per d.
     */
    private List<Literal> getNotInNewState(OrdinaryLiteral negated) {
        Predicate derived = negated.getPredicate();
        List<Predicate> predicates = newStatePredicates.get(derived.getName());
        if (predicates == null) {
            predicates = new LinkedList<Predicate>();
            newStatePredicates.put(derived.getName(), predicates);
            for (DerivationRule rule : derived.getDerivationRules()) {
                Set<String> headVariables = getVariables(list(new OrdinaryLiteral(rule.getHead())));
                Set<String> used = getVariables(rule.getLiterals());
                used.addAll(headVariables);
                for (List<Literal> body : prepare(rule.getLiteralsCopied(), used, headVariables)) {
                    for (List<Literal> newBody : combine(getAlternatives(body, used), false)) {
                        PredicateImpl predicate = newPredicate(derived.getArity());
                        predicate.addDerivationRule(new DerivationRule(new Atom(predicate, OrdinaryLiteral.copyTerms(rule.getHead().getTerms())), order(newBody)));
                        predicates.add(predicate);
                    }
                }
            }
        }
        List<Literal> result = new LinkedList<Literal>();
        for (Predicate predicate : predicates) {
            result.add(new OrdinaryLiteral(new Atom(predicate, OrdinaryLiteral.copyTerms(negated.getTerms())), false));
        }
        return result;
    }

    /*
     * The variants of a body with its positive derived literals replaced by the body of each of
     * their rules, and each negated base literal with a variable bound nowhere else wrapped into a
     * negated literal of a new derived predicate.
     */
    private List<List<Literal>> prepare(List<Literal> body, Set<String> used, Set<String> boundVariables) {
        List<List<Literal>> variants = new LinkedList<List<Literal>>();
        variants.add(new LinkedList<Literal>());
        for (Literal literal : body) {
            List<List<Literal>> replacements = new LinkedList<List<Literal>>();
            if (literal instanceof OrdinaryLiteral && ((OrdinaryLiteral) literal).isPositive() && !((OrdinaryLiteral) literal).isBase()) {
                for (List<Literal> definition : getDefinitions((OrdinaryLiteral) literal, used)) {
                    replacements.addAll(prepare(definition, used, boundVariables));
                }
            } else {
                replacements.add(list(literal));
            }
            List<List<Literal>> next = new LinkedList<List<Literal>>();
            for (List<Literal> variant : variants) {
                for (List<Literal> replacement : replacements) {
                    List<Literal> longer = new LinkedList<Literal>(variant);
                    longer.addAll(replacement);
                    next.add(longer);
                }
            }
            variants = next;
        }
        for (List<Literal> variant : variants) {
            Set<String> bound = new HashSet<String>(boundVariables);
            for (Literal literal : variant) {
                if (literal instanceof OrdinaryLiteral && ((OrdinaryLiteral) literal).isPositive()) {
                    bound.addAll(getVariables(list(literal)));
                }
            }
            for (int i = 0; i < variant.size(); i++) {
                Literal literal = variant.get(i);
                if (literal instanceof OrdinaryLiteral && ((OrdinaryLiteral) literal).isNegated() && ((OrdinaryLiteral) literal).isBase()
                        && !bound.containsAll(getVariables(list(literal)))) {
                    List<Term> head = new LinkedList<Term>();
                    for (String variable : getVariables(list(literal))) {
                        if (bound.contains(variable)) {
                            head.add(new Term(variable));
                        }
                    }
                    PredicateImpl wrapper = newPredicate(head.size());
                    wrapper.addDerivationRule(new DerivationRule(new Atom(wrapper, head), list(new OrdinaryLiteral((OrdinaryLiteral) literal, true))));
                    variant.set(i, new OrdinaryLiteral(new Atom(wrapper, OrdinaryLiteral.copyTerms(head)), false));
                }
            }
        }
        return variants;
    }

    private List<List<Literal>> getDefinitions(OrdinaryLiteral literal, Set<String> used) {
        List<List<Literal>> definitions = literal.getDefinitionRulesWhenCalled(used);
        for (List<Literal> definition : definitions) {
            used.addAll(getVariables(definition));
        }
        return definitions;
    }

    /*
     * Every combination that picks one alternative per literal; with onlyWithNew, those that pick
     * at least one new alternative.
     */
    private List<List<Literal>> combine(List<Alternatives> alternatives, boolean onlyWithNew) {
        List<List<Literal>> result = new LinkedList<List<Literal>>();
        combine(alternatives, 0, new LinkedList<Literal>(), false, onlyWithNew, result);
        return result;
    }

    private void combine(List<Alternatives> alternatives, int index, List<Literal> current, boolean withNew, boolean onlyWithNew, List<List<Literal>> result) {
        if (index == alternatives.size()) {
            if (withNew || !onlyWithNew) {
                result.add(current);
            }
            return;
        }
        for (List<Literal> kept : alternatives.get(index).kept) {
            List<Literal> next = new LinkedList<Literal>(current);
            next.addAll(kept);
            combine(alternatives, index + 1, next, withNew, onlyWithNew, result);
        }
        for (List<Literal> added : alternatives.get(index).added) {
            List<Literal> next = new LinkedList<Literal>(current);
            next.addAll(added);
            combine(alternatives, index + 1, next, true, onlyWithNew, result);
        }
    }

    /*
     * Positive event literals, other positive literals, built-ins, then negated literals.
     */
    private static List<Literal> order(List<Literal> literals) {
        List<Literal> result = new LinkedList<Literal>();
        for (int group = 0; group < 4; group++) {
            for (Literal literal : literals) {
                if (getGroup(literal) == group) {
                    result.add(literal);
                }
            }
        }
        return result;
    }

    private static int getGroup(Literal literal) {
        if (literal instanceof BuiltInLiteral) {
            return 2;
        }
        OrdinaryLiteral oLiteral = (OrdinaryLiteral) literal;
        if (oLiteral.isNegated()) {
            return 3;
        }
        return oLiteral.getPredicate() instanceof EventPredicate ? 0 : 1;
    }

    private OrdinaryLiteral event(OrdinaryLiteral literal, EventPredicate.EventType type, boolean positive) {
        String name = (type == EventPredicate.EventType.INSERT ? "ins_" : "del_") + literal.getPredicateName();
        return new OrdinaryLiteral(new Atom(augmentedSchema.getPredicate(name), OrdinaryLiteral.copyTerms(literal.getTerms())), positive);
    }

    private PredicateImpl newPredicate(int arity) {
        String name;
        do {
            name = "aux" + (++newPredicateCount);
        } while (logicSchema.getPredicate(name) != null || augmentedSchema.getPredicate(name) != null);
        PredicateImpl predicate = new PredicateImpl(name, arity);
        augmentedSchema.addPredicate(predicate);
        return predicate;
    }

    private static Set<String> getVariables(List<Literal> literals) {
        Set<String> variables = new LinkedHashSet<String>();
        for (Literal literal : literals) {
            for (Term term : literal.getTerms()) {
                if (term.isVariable()) {
                    variables.add(term.getName());
                }
            }
        }
        return variables;
    }

    private static List<Literal> list(Literal... literals) {
        List<Literal> result = new LinkedList<Literal>();
        for (Literal literal : literals) {
            result.add(literal);
        }
        return result;
    }
}
