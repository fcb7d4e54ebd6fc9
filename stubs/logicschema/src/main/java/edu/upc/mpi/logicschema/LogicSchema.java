// This project's replacement for the logic-schema library, written for this project.
package edu.upc.mpi.logicschema;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Predicates (with the rules that hang on them) and constraints, kept in insertion order.
 */
public class LogicSchema {

    private final Map<String, Predicate> predicates;
    private final List<LogicConstraint> constraints;

    public LogicSchema() {
        predicates = new LinkedHashMap<String, Predicate>();
        constraints = new LinkedList<LogicConstraint>();
    }

    public void addPredicate(Predicate predicate) {
        predicates.put(predicate.getName(), predicate);
    }

    /**
     * The predicate with that name, or null.
     */
    public Predicate getPredicate(String name) {
        return predicates.get(name);
    }

    public List<Predicate> getAllPredicates() {
        return new LinkedList<Predicate>(predicates.values());
    }

    public List<Predicate> getAllBasePredicates() {
        List<Predicate> result = new LinkedList<Predicate>();
        for (Predicate predicate : predicates.values()) {
            if (predicate.isBase()) {
                result.add(predicate);
            }
        }
        return result;
    }

    public List<DerivationRule> getAllDerivationRules() {
        List<DerivationRule> result = new LinkedList<DerivationRule>();
        for (Predicate predicate : predicates.values()) {
            result.addAll(predicate.getDerivationRules());
        }
        return result;
    }

    /**
     * A constraint without an id gets one above every id of this schema.
     */
    public void addConstraint(LogicConstraint constraint) {
        if (constraint.getID() == 0) {
            int max = 0;
            for (LogicConstraint other : constraints) {
                max = Math.max(max, other.getID());
            }
            constraint.setID(max + 1);
        }
        constraints.add(constraint);
    }

    public List<LogicConstraint> getAllConstraints() {
        return new LinkedList<LogicConstraint>(constraints);
    }

    /**
     * The constraint with that id, or null.
     */
    public LogicConstraint getConstraintByNumber(int id) {
        for (LogicConstraint constraint : constraints) {
            if (constraint.getID() == id) {
                return constraint;
            }
        }
        return null;
    }

    /**
     * Writes the schema in the text format that LogicSchemaParser reads: a declaration per base
     * predicate, the rules of the derived ones, then the constraints with their ids.
     */
    public void printSchema(File file) throws IOException {
        List<String> lines = new LinkedList<String>();
        for (Predicate predicate : predicates.values()) {
            if (predicate.isBase()) {
                String declaration = predicate.getName() + "(";
                for (int i = 0; i < predicate.getArity(); i++) {
                    declaration += (i > 0 ? ", " : "") + "X" + i;
                }
                lines.add(declaration + ")");
            }
            for (DerivationRule rule : predicate.getDerivationRules()) {
                lines.add(rule.toString());
            }
        }
        for (LogicConstraint constraint : constraints) {
            lines.add(constraint.toString());
        }
        Files.write(file.toPath(), lines);
    }
}
