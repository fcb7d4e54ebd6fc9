package edu.upc.mpi.operationexecutor.logicoperationexecutor;

/**
 * Base class for exceptions that carry only a message, such as UnrecognizedOperationException.
 */
public class UserVisibleException extends Exception {
/**
 * Creates a <code>UserVisibleException</code>.
 * 
 * @param message the message representing the exception.
 */
	public UserVisibleException(String message) {
		super(message);
	}
}
