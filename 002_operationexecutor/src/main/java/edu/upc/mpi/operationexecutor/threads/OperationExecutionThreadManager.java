package edu.upc.mpi.operationexecutor.threads;

import edu.upc.mpi.logicschema.Atom;
import edu.upc.mpi.logicschema.LogicSchema;
import edu.upc.mpi.operationexecutor.opconflictsanalyzer.OperationConflictAnalyzer;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Serializes operations that share a conflicting constraint, letting each wait for
 * earlier-registered conflicting threads to finish.
 */
public class OperationExecutionThreadManager {
	
	private final OperationConflictAnalyzer opConflictAnalyzer;
	private final Map<String, Set<OperationExecutionThread>> currentExecutingThreads;
	
	// Constructor -----------------------------------------------------------------------------------------
	
	public OperationExecutionThreadManager(LogicSchema completeSchema, Set<String> opNames) {
		opConflictAnalyzer = new OperationConflictAnalyzer(completeSchema, opNames);
		// Conflicts are computed once here; operations outside opNames make the map lookups below
		// return null and fail.
		opConflictAnalyzer.analyzeConflicts();
		currentExecutingThreads = new HashMap<String, Set<OperationExecutionThread>>();
		for (String op : opNames) {
			currentExecutingThreads.put(op, new HashSet<OperationExecutionThread>());
		}
	}
	
	// Methods ---------------------------------------------------------------------------------------------
	
	public List<Atom> execute(OperationExecutionThread operationExecThread) throws Exception {
		String opName = operationExecThread.getOperationName();
		// Registered before looking for blockers so later-arriving conflicting threads can see and
		// wait for this one.
		synchronized(currentExecutingThreads.get(opName)) { currentExecutingThreads.get(opName).add(operationExecThread); }
		
		// At the initialiazation, we have to check if the current operation may have
		// to wait for some before operation in order to be executed
		OperationExecutionThread opThreadBlockingThis = getBlockingThread(operationExecThread);
		operationExecThread.setCheckedForBlock();

		// If opThreadBlockingThis is not null, it is guaranteed that operationExecThread.hasBeenBlocked == true since it is
		// never restablish to false when set to true
		while (opThreadBlockingThis != null) {
			operationExecThread.setHasBeenBlocked();
			opThreadBlockingThis.join();
			// Checked again after each join because another earlier conflicting thread may still
			// be registered.
			opThreadBlockingThis = getBlockingThread(operationExecThread);
		}
		operationExecThread.start();
		// The caller blocks until the operation ends, so execute is synchronous.
		operationExecThread.join();
		// Removed only after join, so later threads keep waiting until this one has fully
		// finished, revocation included.
		synchronized(currentExecutingThreads.get(opName)) { currentExecutingThreads.get(opName).remove(operationExecThread); }
		
		List<Atom> result = operationExecThread.getResult();
		if (operationExecThread.hasException()) {
			// A thrown exception hides the result, which is null for a violation.
			throw operationExecThread.getException();
		}
		return result;
	}
	
	private OperationExecutionThread getBlockingThread(OperationExecutionThread operationExecThread) {
		String opName = operationExecThread.getOperationName();
		// Iterate for all operations from which we have potential conflicts
		// operationExecThread may be blocked by one of these earlier operations
		for (String opWithConflict : opConflictAnalyzer.getConflicts(opName).keySet()) {
			synchronized(currentExecutingThreads.get(opWithConflict)) {
				for (OperationExecutionThread o : currentExecutingThreads.get(opWithConflict)) {
					// operations registered in currentExecutingThreads have two properties:
					// * currentExecutingThreads cannot contain a duplicate of operationExecThread (identified by ID)
					// * if operation is in currentExecutingThreads it is either waiting for some before threads with conflicts
					//	 or it will be run inmediatly
					if (o.getActivityID() < operationExecThread.getActivityID()) {
						return o;
					}
				}
			}
		}
		return null;
	}
	
	// Other -----------------------------------------------------------------------------------------------
	
	public Set<String> getOperationNames() {
		return currentExecutingThreads.keySet();
	}
	
	public LogicSchema getCompleteSchema() {
		return opConflictAnalyzer.getCompleteSchema();
	}

}
