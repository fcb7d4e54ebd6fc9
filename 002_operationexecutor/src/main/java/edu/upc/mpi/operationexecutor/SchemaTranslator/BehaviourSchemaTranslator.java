package edu.upc.mpi.operationexecutor.SchemaTranslator;

import edu.upc.mpi.augmented_logicschema.EventPredicate;
import edu.upc.mpi.logicschema.Atom;
import edu.upc.mpi.logicschema.Literal;
import edu.upc.mpi.logicschema.LogicConstraint;
import edu.upc.mpi.logicschema.LogicSchema;
import edu.upc.mpi.logicschema.OrdinaryLiteral;
import edu.upc.mpi.logicschema.Predicate;
import edu.upc.mpi.logicschema.Term;

import java.io.File;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Template for turning a behaviour file into the complete schema; subclasses supply the parsing
 * and the operation names.
 */
public abstract class BehaviourSchemaTranslator {
    /**
     * This method should return the complete schema combining augmentedSchema
     * with behaviorSchema.
     *
     * @param augmentedSchema Augmented schema to be used to create the complete
     * schema
     * @param behaviourFile Behavior schema to be used to create the complete
     * schema
     * @return Complete schema
     */
    public LogicSchema getCompleteSchema(LogicSchema augmentedSchema, File behaviourFile) {
        // Stored before the asserts, so it is set even if a check later fails.
        this.behaviourFile = behaviourFile;
        assert augmentedSchema != null : "Augmented Schema cannot be null";
        assert behaviourFile != null : "Behaviour Schema cannot be null";
        assert behaviourFile.exists() : "Behaviour Schema should exists";

        LogicSchema behavioralSchemaLoaded = getCompleteSchemaSpecific(augmentedSchema, behaviourFile);
        // For every event predicate of the augmented schema that the loaded schema defines as
        // derived, adds a constraint forbidding its insert and delete events together.
        for (Predicate pInAugmentedSchema : augmentedSchema.getAllBasePredicates()) {

            if (pInAugmentedSchema instanceof EventPredicate) {
                EventPredicate eventPInAugmentedSchema = (EventPredicate) pInAugmentedSchema;
                // Assumes the event predicate's name exists in the loaded schema; a missing one
                // gives null and a NullPointerException on isBase.
                Predicate pInCompleteSchema = behavioralSchemaLoaded.getPredicate(eventPInAugmentedSchema.getName());
                if (!pInCompleteSchema.isBase()) {
                    OrdinaryLiteral insP = getEventLiteral(behavioralSchemaLoaded, eventPInAugmentedSchema.getPredicate(), EventPredicate.EventType.INSERT);
                    OrdinaryLiteral delP = getEventLiteral(behavioralSchemaLoaded, eventPInAugmentedSchema.getPredicate(), EventPredicate.EventType.DELETE);
                    // A constraint is a list of literals that must not all hold at once, so this
                    // reads as "not both ins and del".
                    List<Literal> behaviorConstraint = new LinkedList<Literal>();
                    behaviorConstraint.add(insP);
                    behaviorConstraint.add(delP);
                    behavioralSchemaLoaded.addConstraint(new LogicConstraint(behaviorConstraint));
                }
            }
        }

        return behavioralSchemaLoaded;
    }

    /**
     * This method should return the complete schema combining augmentedSchema
     * with behaviorSchema. This algorithm should be engine-specific because
     * different engines may implement several types of constraint that are not
     * common.
     *
     * @param augmentedSchema Augmented schema to be used to create the complete
     * schema
     * @param behaviorSchema Behavior schema to be used to create the complete
     * schema
     * @return Complete schema
     */
    protected abstract LogicSchema getCompleteSchemaSpecific(LogicSchema augmentedSchema, File behaviorSchema);

    /**
     * Returns the names of the operations defined in the file that it is
     * currently translating to a logic schema.
     *
     * @return The names of the operations defined in the file that it is
     * currently translating to a logic schema.
     */
    public abstract Set<String> getOperationNames();

    /*
     * Builds a literal of the given event predicate of p, with one variable per argument of p.
     */
    private OrdinaryLiteral getEventLiteral(LogicSchema schema, Predicate p, EventPredicate.EventType event) {
        EventPredicate eventP = new EventPredicate(p, event);
        Predicate eventPInSchema = schema.getPredicate(eventP.getName());

        List<Term> terms = new LinkedList<Term>();
        for (int i = 0; i < p.getArity(); i++) {
            terms.add(new Term("X" + i));
        }

        return new OrdinaryLiteral(new Atom(eventPInSchema, terms));
    }

    private File behaviourFile;
}
