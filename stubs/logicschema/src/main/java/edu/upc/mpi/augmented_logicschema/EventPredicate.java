// This project's replacement for the logic-schema library, written for this project.
package edu.upc.mpi.augmented_logicschema;

import edu.upc.mpi.logicschema.Predicate;
import edu.upc.mpi.logicschema.PredicateImpl;

/**
 * The insertion (ins_p) or deletion (del_p) event of a predicate p, with p's arity. It is base
 * unless rules are attached to it.
 */
public class EventPredicate extends PredicateImpl {

    public enum EventType {
        INSERT,
        DELETE
    }

    private final Predicate predicate;
    private final EventType type;

    public EventPredicate(Predicate predicate, EventType type) {
        super((type == EventType.INSERT ? "ins_" : "del_") + predicate.getName(), predicate.getArity());
        this.predicate = predicate;
        this.type = type;
    }

    public Predicate getPredicate() {
        return predicate;
    }

    public boolean getIsInsertion() {
        return type == EventType.INSERT;
    }
}
