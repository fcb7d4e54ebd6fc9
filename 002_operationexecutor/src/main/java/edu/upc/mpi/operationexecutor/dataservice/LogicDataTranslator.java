/*
 * Abstract conversion between logic-level operations and a data store's statement language, with T
 * the store's raw result type. Each of the four string builders takes the activity instance id it
 * applies to. parseResult turns the result of running the query statement into atoms.
 */
package edu.upc.mpi.operationexecutor.dataservice;

import edu.upc.mpi.augmented_logicschema.EventPredicate;
import edu.upc.mpi.logicschema.Atom;
import edu.upc.mpi.operationexecutor.logicoperationexecutor.InstantiatedDerivationRule;
import edu.upc.mpi.operationexecutor.logicoperationexecutor.LogicQuery;

import java.util.List;
import java.util.Set;

public abstract class LogicDataTranslator<T> {

    public abstract String getAddStructuralEventsStatement(int activityInstanceID, List<InstantiatedDerivationRule> rule);

    public abstract String getQueryStatement(int activityInstanceID, List<LogicQuery> rules);

    public abstract String getCommitStructuralEvents(int activityInstanceID, Set<EventPredicate> structuralEventsApplied);

    public abstract String getRevokeStructuralEvents(int activityInstanceID, Set<EventPredicate> structuralEventsApplied);

    public abstract List<Atom> parseResult(T result);
}
