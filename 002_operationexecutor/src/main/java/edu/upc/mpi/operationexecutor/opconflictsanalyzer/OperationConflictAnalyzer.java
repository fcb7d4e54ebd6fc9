/*
 * Finds, for every ordered pair of operation names, the schema constraints in which both
 * operations occur as positive predicates in separate literals, reading through derived predicates
 * by unfolding them. analyzeConflicts fills the result map once, and getConflicts then answers
 * lookups from it, so getConflicts must only be called after analyzeConflicts. Each pair is tested
 * against every constraint by isConflict. It walks the constraint's literals recursively and
 * reports what it finds through three mutable BooleanOutput flags shared along the walk.
 */
package edu.upc.mpi.operationexecutor.opconflictsanalyzer;

import edu.upc.mpi.logicschema.BuiltInLiteral;
import edu.upc.mpi.logicschema.Literal;
import edu.upc.mpi.logicschema.LogicConstraint;
import edu.upc.mpi.logicschema.LogicSchema;
import edu.upc.mpi.logicschema.OrdinaryLiteral;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class OperationConflictAnalyzer {
	
	private final LogicSchema completeSchema;
	private final List<String> opNames;
	
	// Result[op1][op2] = {i, j, k} where {i, j ,k} are the ids of the constraint which a conflict between ops
	// op1 and op2 is detected 
	private Map<String, Map<String, List<Integer>>> result;
	
	
	// Constructor -----------------------------------------------------------------------------------------
	
	public OperationConflictAnalyzer(LogicSchema completeSchema, Set<String> opNames) {
		this.completeSchema = completeSchema;
		// Copied to a list so the nested loops can index it; the order follows the iteration order
		// of the given set.
		this.opNames = new LinkedList<String>(opNames);
	}
	
	// Methods ---------------------------------------------------------------------------------------------
	
	public void analyzeConflicts() {
		result = new HashMap<String, Map<String, List<Integer>>>();
		// Both loops cover every name, so each ordered pair is tested, including an operation
		// paired with itself.
		for (int i = 0; i < opNames.size(); ++i) {
			String opNameI = opNames.get(i);
			for (int j = 0; j < opNames.size(); ++j) {
				String opNameJ = opNames.get(j);
				List<Integer> constraintConflicts = getOpConflicts(opNameI, opNameJ);
				if (constraintConflicts != null && !constraintConflicts.isEmpty()) {
					Map<String, List<Integer>> opToConflicts = result.get(opNameI);
					if (opToConflicts == null) {
						opToConflicts = new HashMap<String, List<Integer>>();
						result.put(opNameI, opToConflicts);
					}
					opToConflicts.put(opNameJ, constraintConflicts);
				}
			}
		}
	}
	
	private List<Integer> getOpConflicts(String opNameI, String opNameJ) {
		List<Integer> result = new LinkedList<Integer>();
		for (LogicConstraint lc : completeSchema.getAllConstraints()) {
			if (isConflict(lc, opNameI, opNameJ)) {
				result.add(lc.getID());
			}
		}
		return result;
	}
	
	/**
	 * Example with literals [a(x), b(y)], I = a and J = b: a sets iFound; at b, iFound is already
	 * true, so foundInDifLiterals becomes true and jFound is set, giving true. With I = J = a and
	 * only a(x), foundInDifLiterals stays false, so there is no conflict.
	 */
	private boolean isConflict(LogicConstraint lc, String opNameI, String opNameJ) {
		BooleanOutput iFound = new BooleanOutput(false);
		BooleanOutput jFound = new BooleanOutput(false);
		BooleanOutput foundInDifLiterals = new BooleanOutput(false);
		isConflictRecursive(lc.getLiterals(), 0, opNameI, iFound, opNameJ, jFound, foundInDifLiterals, false);
		return iFound.b && (jFound.b || opNameI.equals(opNameJ)) && foundInDifLiterals.b;
	}
	
	private void isConflictRecursive(List<Literal> literals, int index, String opNameI, BooleanOutput iFound,
			String opNameJ, BooleanOutput jFound, BooleanOutput foundInDifLiterals, boolean negativeContext) {
		if (index < literals.size()) {
			Literal lit = literals.get(index);
			if (lit instanceof BuiltInLiteral) {
				isConflictRecursive(literals, index+1, opNameI, iFound, opNameJ, jFound, foundInDifLiterals, negativeContext);
			}
			else {
				OrdinaryLiteral oLit = (OrdinaryLiteral)literals.get(index);
				// The i branch is tested first, so when opNameI equals opNameJ only iFound is set;
				// the self pair then depends on iFound and foundInDifLiterals alone.
				if (oLit.isPositive() && oLit.getPredicateName().equals(opNameI) && !negativeContext) {
					// Becomes true when an operation was already seen in an earlier literal, which
					// means there are two separate occurrences.
					foundInDifLiterals.b = foundInDifLiterals.b || iFound.b || jFound.b;
					iFound.b = true;
				}
				else if (oLit.isPositive() && oLit.getPredicateName().equals(opNameJ) && !negativeContext) {
					foundInDifLiterals.b = foundInDifLiterals.b || iFound.b || jFound.b;
					jFound.b = true;
				}
				if (oLit.isBase()) {
					isConflictRecursive(literals, index+1, opNameI, iFound, opNameJ, jFound, foundInDifLiterals, negativeContext);
				}
				else {
					// A negated derived literal flips the context, and two negations cancel;
					// matches inside a negative context are not counted.
					boolean innerNegativeContext = oLit.isNegated() ^ negativeContext;
					OrdinaryLiteral positiveOLit = new OrdinaryLiteral(oLit);
					positiveOLit.setPositive();
					List<List<Literal>> innerLiteralsList = positiveOLit.getUnfoldedLiteral(new HashSet<OrdinaryLiteral>());
					// Each unfolded alternative starts from the flags as they were before this
					// literal, and its findings are ORed back, so an occurrence in one alternative
					// never pairs with one in another alternative.
					boolean copyIFound = iFound.b;
					boolean copyJFound = jFound.b;
					boolean copyDifFound  = foundInDifLiterals.b;
					for (List<Literal> innerLiterals : innerLiteralsList) {
						BooleanOutput iFi = new BooleanOutput(copyIFound);
						BooleanOutput jFi = new BooleanOutput(copyJFound);
						BooleanOutput difFi = new BooleanOutput(copyDifFound);
						isConflictRecursive(innerLiterals, 0, opNameI, iFi, opNameJ, jFi, difFi, innerNegativeContext);
						iFound.b = iFound.b || iFi.b;
						jFound.b = jFound.b || jFi.b;
						foundInDifLiterals.b = foundInDifLiterals.b || difFi.b;
					}
					isConflictRecursive(literals, index+1, opNameI, iFound, opNameJ, jFound, foundInDifLiterals, negativeContext);
				}
			}
		}
	}
	
	// Class to simulate the output of a boolean variable
	public class BooleanOutput {
		public boolean b;
		
		public BooleanOutput(boolean b) {
			this.b = b;
		}
	}
	
	// Other -----------------------------------------------------------------------------------------------
	
	public LogicSchema getCompleteSchema() {
		return completeSchema;
	}
	
	public Map<String, List<Integer>> getConflicts(String opName) {
		Map<String, List<Integer>> r = result.get(opName);
		// An operation without conflicts gets a new empty map; otherwise the stored inner map
		// itself is returned. Throws NullPointerException if analyzeConflicts has not run.
		if (r == null) r = new HashMap<String, List<Integer>>();
		return r;
	}

}
