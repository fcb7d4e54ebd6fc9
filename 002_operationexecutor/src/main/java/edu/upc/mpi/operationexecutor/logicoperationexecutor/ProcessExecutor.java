package edu.upc.mpi.operationexecutor.logicoperationexecutor;

import edu.upc.mpi.augmented_logicschema.EventPredicate;
import edu.upc.mpi.logicschema.Atom;
import edu.upc.mpi.logicschema.DerivationRule;
import edu.upc.mpi.logicschema.Literal;
import edu.upc.mpi.logicschema.LogicConstraint;
import edu.upc.mpi.logicschema.LogicSchema;
import edu.upc.mpi.logicschema.Predicate;
import edu.upc.mpi.logicschema.PredicateImpl;
import edu.upc.mpi.operationexecutor.dataservice.LogicDataController;
import edu.upc.mpi.operationexecutor.threads.OperationExecutionThread;
import edu.upc.mpi.operationexecutor.threads.OperationExecutionThreadManager;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Provides capabilities to execute logic operations for a single artifact
 * instance.
 */
public class ProcessExecutor {

	// The structural event queries to execute when a particular process should
	// be executed
	private Map<String, List<DerivationRule>> operationToStructuralEventQueries;
	// The result queries to execute when a particular process should be
	// executed
	private Map<String, List<DerivationRule>> operationToResultQueries;
	// The logic-queries to be executed to check for integrity constraint
	// violations when a particular process is executed.
	private Map<String, List<LogicConstraint>> operationToCheckViolationQueries;
	// The controller used to access the stored data.
	private final LogicDataController logicDataController;
	// Responsible for executing a process and any associated queries.
	private final OperationExecutionThreadManager manager;

	private final int artifactID;

	private static final String END_METHOD = "end";
	private static final String INIT_METHOD = "initialize";

	/**
	 * Constructor for ProcessExecutor. Initializes all of the rules we need to
	 * execute processes for this artifact.
	 * 
	 * @param artifactID
	 *            the id of the artifact
	 * @param augmentedSchema
	 *            the augmented logic schema
	 * @param logicDataController
	 *            the object to interact with the data storage
	 * @param manager
	 *            the object that handles the execution of processes
	 * @throws Exception
	 *             if executing the initialize operation fails
	 */
	public ProcessExecutor(int artifactID, LogicSchema augmentedSchema,
			LogicDataController logicDataController,
			OperationExecutionThreadManager manager) throws Exception {
		assert (logicDataController != null) : "The given logicDataController should not be null";
		this.logicDataController = logicDataController;
		operationToCheckViolationQueries = new HashMap<String, List<LogicConstraint>>();
		operationToStructuralEventQueries = new HashMap<String, List<DerivationRule>>();
		operationToResultQueries = new HashMap<String, List<DerivationRule>>();
		this.manager = manager;
		this.artifactID = artifactID;

		// Every known operation gets empty lists first, so the lookups in
		// getOperationExecutionThread do not return null for it.
		for (String operation : manager.getOperationNames()) {
			operationToStructuralEventQueries.put(operation,
					new LinkedList<DerivationRule>());
			operationToResultQueries.put(operation,
					new LinkedList<DerivationRule>());
			operationToCheckViolationQueries.put(operation,
					new LinkedList<LogicConstraint>());
			for (DerivationRule rule : manager.getCompleteSchema()
					.getAllDerivationRules()) {

				// A rule is linked to an operation when the operation appears anywhere in the
				// closure of predicates it uses.
				if (rule.getAllPredicatesNamesClosure().contains(operation)) {
					Predicate pred = rule.getPredicate();
					if (pred instanceof EventPredicate) {
						EventPredicate eventPred = (EventPredicate) pred;
						// Only events over base predicates count as structural events.
						if (eventPred.getPredicate().isBase()) {
							addInMap(operationToStructuralEventQueries,
									operation, rule);
						}
					} else if (pred.getName().toLowerCase()
							.startsWith("result_")) {
						addInMap(operationToResultQueries, operation, rule);
					}
				}
			}

			// Constraints are found in the complete schema, but the one stored is the augmented
			// constraint with the same id. It is skipped if the augmented schema has none.
			for (LogicConstraint lc : manager.getCompleteSchema()
					.getAllConstraints()) {
				if (lc.getAllPredicatesNamesClosure().contains(operation)) {
					LogicConstraint augmentedConstraint = getConstraint(augmentedSchema, lc);
					if (augmentedConstraint != null) {
						addInMap(operationToCheckViolationQueries, operation,
								augmentedConstraint);
					}
				}
			}
		}

		// Runs last, once all maps are filled. An overriding getOperationExecutionThread in a
		// subclass is called here, before that subclass's constructor body.
		if (this.manager.getOperationNames().contains(INIT_METHOD)) {
			executeOperation(INIT_METHOD, new String[] {});
		}
	}

	/**
	 * Looks up the constraint with the same id inside the augmented schema.
	 * 
	 * @param logicSchema the logic schema object containing the augmented schema.
	 * @param lc the constraint whose id we wish to have augmented
	 * @return the constraint after augmentation
	 */
	private LogicConstraint getConstraint(LogicSchema logicSchema,
			LogicConstraint lc) {
		return logicSchema.getConstraintByNumber(lc.getID());
	}

	/**
	 * Adds the specified pair in the given map. If the specified key already has
	 * values in the map, the value is added in the list of already existing
	 * values. If not, then a new list is created.
	 * 
	 * @param map
	 *            the map where to insert the specified pair
	 * @param key
	 *            the key of the specified pair
	 * @param value
	 *            the value of the specified pair
	 */
	private static <T> void addInMap(Map<String, List<T>> map, String key,
			T value) {
		// Checked only when assertions are enabled.
		assert (value != null);
		List<T> list = map.get(key);
		if (list == null) {
			list = new LinkedList<T>();
			map.put(key, list);
		}
		list.add(value);
	}

	protected LogicDataController getLogicDataController() {		
		return logicDataController;
	}

	/**
	 * Returns the operation execution thread for the specified operation and
	 * returns it. The operation execution thread can be later run as soon as
	 * its turn comes.
	 * 
	 * @param operationName
	 *            the name of the operation
	 * @param args
	 *            the arguments of the operation
	 * @return the operation execution thread for the specified operation
	 */
	public OperationExecutionThread getOperationExecutionThread(
			String operationName, Object[] args) {

		// operationName must be a known operation. executeOperation checks this before calling.
		List<InstantiatedDerivationRule> structuralEventsInstantiatedRules = new LinkedList<InstantiatedDerivationRule>();
		List<InstantiatedDerivationRule> resultQueryInstantiatedRules = new LinkedList<InstantiatedDerivationRule>();
		List<LogicQuery> logicQueriesCheckingViolations = new LinkedList<LogicQuery>();

		for (DerivationRule structuralEventRule : operationToStructuralEventQueries
				.get(operationName)) {
			structuralEventsInstantiatedRules
					.add(new InstantiatedDerivationRule(structuralEventRule,
							operationName, args, artifactID));
		}

		for (LogicConstraint logicConstraint : operationToCheckViolationQueries
				.get(operationName)) {
			// Each constraint becomes a zero-arity violationFound query tagged with its id, for
			// example "ViolationOf3".
			Predicate violationPred = new PredicateImpl("violationFound", 0);
			Atom violationAtom = new Atom(violationPred,
					new LinkedList<>());
			List<Literal> originalLiterals = logicConstraint.getLiteralsCopied();
			logicQueriesCheckingViolations.add(new LogicQuery(violationAtom,
					originalLiterals, "ViolationOf" + logicConstraint.getID()));
		}

		for (DerivationRule resultRule : operationToResultQueries
				.get(operationName)) {
			resultQueryInstantiatedRules.add(new InstantiatedDerivationRule(
					resultRule, operationName, args, artifactID));
		}

		return new OperationExecutionThread(logicDataController,
				structuralEventsInstantiatedRules,
				resultQueryInstantiatedRules, logicQueriesCheckingViolations,
				operationName);

	}

	/**
	 * Executes the specified operation using the specified arguments. Each
	 * argument is either a single value, a Java collection or an array; tuples
	 * and collections of tuples are given as collections or arrays.
	 * 
	 * An empty collection or array (for example <code>new Object[0]</code>) is
	 * recognized as an empty collection.
	 * 
	 * @param operationName
	 *            the name of the operation to execute
	 * @param args
	 *            the argument of the operation
	 * @return a list of all the positive result atoms obtained by applying the result rules
	 * to this operation.
	 * @throws Exception
	 *             if an error happens when executing this operation.
	 */
	public final List<Atom> executeOperation(String operationName, Object[] args)
			throws Exception {
		// Unknown names are rejected before any rule is instantiated.
		if (!manager.getOperationNames().contains(operationName)) {
			throw new UnrecognizedOperationException(operationName);
		}
		OperationExecutionThread operationExecThread = getOperationExecutionThread(
				operationName, args);

		return manager.execute(operationExecThread);
	}

	public void close() throws Exception {
		// end runs before the controller is closed, because running it uses the controller; the
		// controller is closed even when end fails.
		try {
			if (manager.getOperationNames().contains(END_METHOD)) {
				executeOperation(END_METHOD, new String[]{});
			}
		} finally {
			logicDataController.close();
		}
	}

	public int getArtifactID() {
		return artifactID;
	}
}
