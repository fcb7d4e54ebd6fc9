package edu.upc.mpi.operationexecutor.logicoperationexecutor;

import edu.upc.mpi.logicschema.Atom;

import java.util.List;

/**
 * Thrown when a constraint was violated during the execution of an operation. 
 */
public class ViolationFoundException extends Exception {
	
	/**
	 * The list is kept as given. The factory uses the same list to build the message.
	 */
	private List<Atom> atoms;

	/**
	 * Class constructor.
	 * 
	 * @param message the exception message.
	 * @param atoms the list of atoms representing some of the constraint violations found.
	 */
	public ViolationFoundException(String message, List<Atom> atoms) {
		super(message);
		this.atoms = atoms;
	}

}
