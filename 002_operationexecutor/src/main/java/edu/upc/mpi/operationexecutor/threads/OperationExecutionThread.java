/*
 * Runs one operation as a thread against the logic data store under its own activity id.
 * Structural events are added first; when committing, the violation queries are checked, and then
 * either the events are committed and the result query runs, or a violation exception is recorded.
 * Failures are not thrown from run but stored, so a caller starts the thread, joins it, and then
 * reads getResult and getException. The manager in the same package uses the activity ids and the
 * blocking flags to order conflicting operations.
 */
package edu.upc.mpi.operationexecutor.threads;

import edu.upc.mpi.augmented_logicschema.EventPredicate;
import edu.upc.mpi.logicschema.Atom;
import edu.upc.mpi.operationexecutor.dataservice.LogicDataController;
import edu.upc.mpi.operationexecutor.logicoperationexecutor.InstantiatedDerivationRule;
import edu.upc.mpi.operationexecutor.logicoperationexecutor.LogicQuery;
import edu.upc.mpi.operationexecutor.logicoperationexecutor.ViolationFoundExceptionFactory;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class OperationExecutionThread extends Thread {
	
	/**
	 * Incremented under the class lock in the constructor, so ids handed out there are unique and
	 * increase with construction order.
	 */
	public static int activityIDCounter = 0;
	
	// Attributes --------------------------------------------------------------------------------
	
	private List<Atom> result = null;
	
	/**
	 * Set by run to a violation exception or a caught failure; a failure while revoking in finally
	 * overwrites any earlier value.
	 */
	private Exception ex;
	
	private final int activityID;
	
	private final List<InstantiatedDerivationRule> structuralEventsInstantiatedRules;
	private final List<InstantiatedDerivationRule> resultQueryInstantiatedRules;
	private final List<LogicQuery> logicQueriesCheckingViolations;
	
	private final LogicDataController logicDataController;
	
	/**
	 * Predicates heading the structural rules, used to commit and revoke them as one set. A head
	 * that is not an EventPredicate makes the constructor throw ClassCastException.
	 */
	private final Set<EventPredicate> structuralEventsApplied;
	
	private final String operationName;
	
	private boolean hasBeenBlocked;
	
	/**
	 * When false, run only adds the events and evaluates the result query, with no violation
	 * check, commit or revoke.
	 */
	private boolean commitChanges = true;
	
	// Constructor -------------------------------------------------------------------------------
	
	public OperationExecutionThread(LogicDataController dataController,
									List<InstantiatedDerivationRule> structuralEventsInstantiatedRules,
									List<InstantiatedDerivationRule> resultQueryInstantiatedRules,
									List<LogicQuery> logicQueriesCheckingViolations,
									String operationName) {
		this.structuralEventsInstantiatedRules = structuralEventsInstantiatedRules;
		this.resultQueryInstantiatedRules = resultQueryInstantiatedRules;
		this.logicQueriesCheckingViolations = logicQueriesCheckingViolations;
		this.logicDataController = dataController;
		this.operationName = operationName;
		this.hasBeenBlocked = false;
		this.structuralEventsApplied = new HashSet<EventPredicate>();
		for (InstantiatedDerivationRule idr : this.structuralEventsInstantiatedRules) {
			EventPredicate structuralEvent = (EventPredicate)idr.getHead().getPredicate();
			this.structuralEventsApplied.add(structuralEvent);
		}
		synchronized (OperationExecutionThread.class) {
			activityID = activityIDCounter++;
		}
	}
	
	// Getters -----------------------------------------------------------------------------------
	
	public Exception getException() {
		return ex;
	}
	
	public String getOperationName() {
		return operationName;
	}
	
	public boolean getHasBeenBlocked() {
		return hasBeenBlocked;
	}
	
	/**
	 * Always returns true, and the flag is never reset to false.
	 */
	public boolean setHasBeenBlocked() {
		hasBeenBlocked = true;
		return true;
	}
	
	// Other -------------------------------------------------------------------------------------
	
	public void setCommitChanges(boolean commitChanges) {
		this.commitChanges = commitChanges;
	}
	
	@Override
	public void run() {
		try {
			System.out.println("EXECUTING THE OPERATION: " + operationName);
			System.out.println("=============================================");
			System.out.println("ADDING THE STRUCTURAL EVENTS");
			logicDataController.addStructuralEvents(activityID, structuralEventsInstantiatedRules);
			
			if (commitChanges) {
				// Check and exception if there is a constraint violation
				System.out.println("CHECKING CONSTRAINT VIOLATIONS");
				List<Atom> violationQueryResult = logicDataController.executeQuery(activityID, logicQueriesCheckingViolations);
				boolean violationFound = !violationQueryResult.isEmpty();
				if (!violationFound) {
					System.out.println("CONFIRMING CHANGES");
					logicDataController.commitStructuralEvents(activityID, structuralEventsApplied);
					
					System.out.println("RETRIEVING RESULT QUERY");
					// The cast through the raw List lets the rule list be passed where a
					// LogicQuery list is expected; its elements are not checked here.
					result = logicDataController.executeQuery(activityID, (List<LogicQuery>) (List) resultQueryInstantiatedRules);
				}
				else { // Generate the corresponding violation exception
					ex = ViolationFoundExceptionFactory.getInstance().getViolationFoundException(violationQueryResult);
				}
			}
			else {
				System.out.println("RETRIEVING RESULT QUERY");
				result = logicDataController.executeQuery(activityID, (List<LogicQuery>) (List) resultQueryInstantiatedRules);
			}
		}
		catch (Exception e) {
			ex = e;
		}
		finally {
			// Revocation also runs after a commit, so whenever commitChanges is true the added
			// events are removed, including after failures.
			try {
				if (commitChanges) {
					System.out.println("DELETING THE STRUCTURAL EVENTS");
					logicDataController.revokeStructuralEvents(activityID, structuralEventsApplied);
				}
			}
			catch (Exception e) {
				ex = e;
			}
		}
	}
	
	public List<Atom> getResult() {
		return result;
	}
	
	public boolean hasException() {
		return getException() != null;
	}
	
	public int getActivityID() {
		return activityID;
	}
	
	// Hack for OperationExecutionThreadManager  -------------------------------------------------------------------------------------
	boolean pause = false;
	
	boolean getPause() {
		return pause;
	}
	
	void setPause(boolean b) {
		pause = b;
	}
	
	boolean hasCheckedForBlock = false;
	
	boolean hasCheckedForBlock() {
		return hasCheckedForBlock;
	}
	
	public void setCheckedForBlock() {
		this.hasCheckedForBlock = true;
	}
	
	public Set<EventPredicate> getEventsApplied() {
		// Returns a copy so callers cannot change the thread's own set.
		return new HashSet<EventPredicate>(this.structuralEventsApplied);
	}

}
