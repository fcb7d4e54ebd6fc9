/*
 * Builds a ViolationFoundException whose message is a fixed prefix followed by each atom's text,
 * separated by commas; it is used through one shared instance.
 */
package edu.upc.mpi.operationexecutor.logicoperationexecutor;

import edu.upc.mpi.logicschema.Atom;

import java.util.List;

public class ViolationFoundExceptionFactory {
	
	private static ViolationFoundExceptionFactory instance = new ViolationFoundExceptionFactory();
	
	public static ViolationFoundExceptionFactory getInstance() {
		return instance;
	}
	
	public ViolationFoundException getViolationFoundException(List<Atom> atoms) {
		String message = "Integrity Constraint Violation Found: ";
		// Puts a separator before every atom but the first; an empty list leaves just the prefix.
		boolean commaReq = false;
		for (Atom atom : atoms) {
			if (commaReq) {
				message += ", ";
			}
			message += atom.toString();
			commaReq = true;
		}
		return new ViolationFoundException(message, atoms);
	}

}
