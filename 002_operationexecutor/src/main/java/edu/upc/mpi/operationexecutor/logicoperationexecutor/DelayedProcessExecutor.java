package edu.upc.mpi.operationexecutor.logicoperationexecutor;

import edu.upc.mpi.augmented_logicschema.EventPredicate;
import edu.upc.mpi.logicschema.LogicSchema;
import edu.upc.mpi.operationexecutor.dataservice.LogicDataController;
import edu.upc.mpi.operationexecutor.threads.OperationExecutionThread;
import edu.upc.mpi.operationexecutor.threads.OperationExecutionThreadManager;

import java.util.HashSet;
import java.util.Set;

/**
 * Provides capabilities to execute logic operations for a single artifact
 * instance, delaying the commit of the applied events until
 * {@link #commitChanges()} is called.
 */
public class DelayedProcessExecutor extends ProcessExecutor {

	// Not initialized at declaration: the super constructor may already
	// run operations that collect events here.
	private Set<EventPredicate> eventsToCommit;

	public DelayedProcessExecutor(int artifactID, LogicSchema augmentedSchema,
			LogicDataController logicDataController,
			OperationExecutionThreadManager manager) throws Exception {
		super(artifactID, augmentedSchema, logicDataController, manager);
		// Keeps events that initialize collected while the super constructor ran; this field has
		// no initializer that could reset them.
		if (eventsToCommit == null) {
			eventsToCommit = new HashSet<EventPredicate>();
		}
	}

	@Override
	public OperationExecutionThread getOperationExecutionThread(
			String operationName, Object[] args) {
		OperationExecutionThread thread = super.getOperationExecutionThread(
				operationName, args);
		if (eventsToCommit == null) {
			eventsToCommit = new HashSet<EventPredicate>();
		}
		eventsToCommit.addAll(thread.getEventsApplied());
		// Commit is turned off, so the events stay pending until commitChanges.
		thread.setCommitChanges(false);
		return thread;
	}

	/**
	 * Commits all pending events
	 */
	public void commitChanges() throws Exception {
		getLogicDataController().commitStructuralEvents(getArtifactID(),
				eventsToCommit);
		// Pending events are cleared only after the commit returns. If it throws, they stay
		// pending.
		getLogicDataController().revokeStructuralEvents(getArtifactID(), eventsToCommit);
		eventsToCommit = new HashSet<EventPredicate>();
	}
}
