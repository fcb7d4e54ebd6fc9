// This project's replacement for the logic-schema library, written for this project.
package edu.upc.mpi.logicschema_normalizer;

import edu.upc.mpi.logicschema.Atom;
import edu.upc.mpi.logicschema.DerivationRule;
import edu.upc.mpi.logicschema.Literal;
import edu.upc.mpi.logicschema.LogicConstraint;
import edu.upc.mpi.logicschema.LogicSchema;
import edu.upc.mpi.logicschema.OrdinaryLiteral;
import edu.upc.mpi.logicschema.Predicate;
import edu.upc.mpi.logicschema.PredicateImpl;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Replaces, in every constraint and rule body, a negated literal of a derived predicate with k &gt; 1
 * rules by k negated literals of new derived predicates, each defined by one of those rules. The
 * rule bodies of the given schema are rewritten in place; constraint ids are kept.
 */
public class LogicSchemaNormalizer {

    private final LogicSchema logicSchema;
    private LogicSchema normalizedSchema;
    private Map<String, List<Predicate>> splitPredicates;
    private List<DerivationRule> pendingRules;
    private int newPredicateCount;

    public LogicSchemaNormalizer(LogicSchema logicSchema) {
        this.logicSchema = logicSchema;
    }

    public void normalize() {
        normalizedSchema = new LogicSchema();
        splitPredicates = new HashMap<String, List<Predicate>>();
        for (Predicate predicate : logicSchema.getAllPredicates()) {
            normalizedSchema.addPredicate(predicate);
        }
        pendingRules = logicSchema.getAllDerivationRules();
        for (LogicConstraint constraint : logicSchema.getAllConstraints()) {
            normalizedSchema.addConstraint(new LogicConstraint(constraint.getID(), split(constraint.getLiterals())));
        }
        while (!pendingRules.isEmpty()) {
            DerivationRule rule = pendingRules.remove(0);
            rule.setLiterals(split(rule.getLiterals()));
        }
    }

    public LogicSchema getNormalizedLogicSchema() {
        return normalizedSchema;
    }

    private List<Literal> split(List<Literal> literals) {
        List<Literal> result = new LinkedList<Literal>();
        for (Literal literal : literals) {
            if (literal instanceof OrdinaryLiteral && ((OrdinaryLiteral) literal).isNegated()
                    && ((OrdinaryLiteral) literal).getNumberOfDerivationRules() > 1) {
                OrdinaryLiteral oLiteral = (OrdinaryLiteral) literal;
                for (Predicate predicate : getSplitPredicates(oLiteral.getPredicate())) {
                    result.add(new OrdinaryLiteral(new Atom(predicate, OrdinaryLiteral.copyTerms(oLiteral.getTerms())), false));
                }
            } else {
                result.add(literal);
            }
        }
        return result;
    }

    /*
     * One new predicate per rule of the given one, made once per predicate.
     */
    private List<Predicate> getSplitPredicates(Predicate derived) {
        List<Predicate> predicates = splitPredicates.get(derived.getName());
        if (predicates == null) {
            predicates = new LinkedList<Predicate>();
            for (DerivationRule rule : derived.getDerivationRules()) {
                String name;
                do {
                    name = "norm" + (++newPredicateCount);
                } while (normalizedSchema.getPredicate(name) != null);
                PredicateImpl predicate = new PredicateImpl(name, derived.getArity());
                DerivationRule copy = new DerivationRule(new Atom(predicate, rule.getHead().getTerms()), rule.getLiteralsCopied());
                predicate.addDerivationRule(copy);
                normalizedSchema.addPredicate(predicate);
                pendingRules.add(copy);
                predicates.add(predicate);
            }
            splitPredicates.put(derived.getName(), predicates);
        }
        return predicates;
    }
}
