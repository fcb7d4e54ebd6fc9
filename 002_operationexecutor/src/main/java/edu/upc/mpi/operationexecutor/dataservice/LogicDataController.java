/*
 * Bridges the logic layer and a data store. Each method asks a LogicDataTranslator for a statement
 * string and hands it to a DataController, so the two must agree on the statement language and on
 * the result type T. Only executeQuery reads the result back, converting it to atoms through the
 * translator. The connection opens in the constructor and stays open until close is called.
 */
package edu.upc.mpi.operationexecutor.dataservice;

import edu.upc.mpi.augmented_logicschema.EventPredicate;
import edu.upc.mpi.logicschema.Atom;
import edu.upc.mpi.operationexecutor.logicoperationexecutor.InstantiatedDerivationRule;
import edu.upc.mpi.operationexecutor.logicoperationexecutor.LogicQuery;

import java.util.List;
import java.util.Set;

public class LogicDataController<T> {

    private final DataController<T> dataController;
    private final LogicDataTranslator<T> logicDataTranslator;

    public LogicDataController(DataController<T> dataController, LogicDataTranslator<T> logicDataTranslator) throws Exception {
        this.dataController = dataController;
        this.logicDataTranslator = logicDataTranslator;
        // Opening here means a failed connection makes construction throw, so no instance exists
        // without an opened connection.
        this.dataController.establishConnection();
    }

    public void addStructuralEvents(int activityInstanceID, List<InstantiatedDerivationRule> rules) throws Exception {
        String statement = logicDataTranslator.getAddStructuralEventsStatement(activityInstanceID, rules);
        dataController.executeStatement(statement);
    }

    /**
     * The activity instance id and rules go to the translator unchanged, and the T result goes
     * back to the same translator's parseResult.
     */
    public  List<Atom> executeQuery(int activityInstanceID, List<LogicQuery> rules) throws Exception {
        String statement = logicDataTranslator.getQueryStatement(activityInstanceID, rules);
        T result = dataController.executeStatement(statement);
        return logicDataTranslator.parseResult(result);
    }

    /**
     * Commit and revoke take the same set of applied events and differ only in the statement the
     * translator builds.
     */
    public void commitStructuralEvents(int activityInstanceID, Set<EventPredicate> structuralEventsApplied) throws Exception {
        String statement = logicDataTranslator.getCommitStructuralEvents(activityInstanceID, structuralEventsApplied);
        dataController.executeStatement(statement);
    }

    public void revokeStructuralEvents(int activityInstanceID, Set<EventPredicate> structuralEventsApplied) throws Exception {
        String statement = logicDataTranslator.getRevokeStructuralEvents(activityInstanceID, structuralEventsApplied);
        dataController.executeStatement(statement);
    }

    public void close() throws Exception{
        dataController.closeConnection();
    }
}
