package edu.upc.mpi.operationexecutor.logicoperationexecutor;

/**
 * Thrown when the given operation was not recognized by the engine.
 */
public class UnrecognizedOperationException extends UserVisibleException {
	
	private String operationName;

	/**
	 * Class constructor.
	 * 
	 * @param opName the name of the operation that was not recognized.
	 */
	public UnrecognizedOperationException(String opName) {
		// The message carries the name, for example "Unrecognized operation: foo".
		super("Unrecognized operation: " + opName);
		operationName = opName;
	}

}
