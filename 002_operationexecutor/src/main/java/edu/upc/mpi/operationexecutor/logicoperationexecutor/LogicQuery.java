package edu.upc.mpi.operationexecutor.logicoperationexecutor;

import edu.upc.mpi.logicschema.Atom;
import edu.upc.mpi.logicschema.BuiltInLiteral;
import edu.upc.mpi.logicschema.Literal;

import java.util.LinkedList;
import java.util.List;

/**
 * This class represents an abstract data logicQuery to the database,
 * consisting of a list of {@link Literal}'s. The logicQuery retrieves all
 * tuples that can be obtained applying a parameter substitution over terms in
 * the given literals.
 */
public class LogicQuery {
	
	private final List<Literal> literals;
	private final Atom head;
	private final String provenanceInfo;
	
	/**
	 * Class constructor.
	 * 
	 * @param head
	 *            <code>Atom</code> to retrieve in the query.
	 * @param literals
	 *            <code>Literal</code>s describing the tuples to be retrieved by
	 *            the query.
	 * @param provenanceInfo
	 * 			  A string identifying the provenance of this query.
	 */
	public LogicQuery(Atom head, List<Literal> literals, String provenanceInfo) {
		this.head = head;
		// Stored without copying. addLiterals appends to this same list, so it must accept
		// additions.
		this.literals = literals;
		this.provenanceInfo = provenanceInfo;
	}
	
	/**
	 * Class constructor. It sets the provenance of this query to null.
	 * 
	 * @param head
	 *            <code>Atom</code> to retrieve in the query.
	 * @param literals
	 *            <code>List</code> of <code>Literal</code>s describing the tuples to be retrieved by
	 *            the query.
	 */
	public LogicQuery(Atom head, List<Literal> literals) {
		this(head, literals, null);
	}

	/**
	 * 
	 * Returns the list of <code>Literal</code>s of this query.
	 * 
	 * @return the list of literals representing the body of this rule.
	 */
	public List<Literal> getLiterals() {
		// Returns a copy, so changes to it do not reach the query.
		return new LinkedList<Literal>(literals);
	}

	public Atom getHead() {
		return head;
	}

	public String getProvenanceInfo() {
		return provenanceInfo;
	}
	
	protected void addLiterals(List<Literal> lits) {
		literals.addAll(lits);
	}
	
	protected List<BuiltInLiteral> getBuiltInLiterals() {
		List<BuiltInLiteral> bils = new LinkedList<BuiltInLiteral>();
		for (Literal lit : literals) {
			if (lit instanceof BuiltInLiteral) {
				bils.add((BuiltInLiteral) lit);
			}
		}
		return bils;
	}
	
	/**
	 * A plain query has no substitutions, so it gives one list with its literals unchanged.
	 * Subclasses give one list per substitution.
	 */
	public List<List<Literal>> getInstantiatedLiterals() {
		List<List<Literal>> result = new LinkedList<List<Literal>>();
		result.add(getLiterals());
		return result;
	}

}
