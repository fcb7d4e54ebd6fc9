/*
 * Minimises a literal list by repeatedly dropping one literal that some registered rule deems
 * redundant. Each literal is judged against the outer context plus all other literals still
 * present, until a full pass removes nothing.
 */
package domain.sql_translator.sql_translator_literal_remover;

import domain.sql_translator.LogicSchemaToSQLSchemaMap;

import edu.upc.mpi.logicschema.Literal;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Utility in order to detect redundancies in a set of literals
 */
public class SQLLiteralRemovingAnalyzer {


	/**
	 * Order matters, because getIsSubsumed stops at the first rule that accepts a literal.
	 */
	private List<SQLRemoveLiteralRule> subsumedLiteralRules;

	public SQLLiteralRemovingAnalyzer(LogicSchemaToSQLSchemaMap map) {
		subsumedLiteralRules = new LinkedList<SQLRemoveLiteralRule>();
		subsumedLiteralRules.add(new DelPkSubsumesDelAtt(map));
		subsumedLiteralRules.add(new NegatedUnsatDerivedRule(map));
	}

	public List<Literal> getNotSubsumedLiteralsList(List<Literal> literals) {
		// With an empty outer context, literals are judged only against each other.
		return getNotSubsumedLiteralsList(new LinkedList<Literal>(), literals);
	}

	private boolean getIsSubsumed(List<Literal> contextLiterals, Literal lit) {
		boolean isSubsumed = false;
		for (Iterator<SQLRemoveLiteralRule> it = subsumedLiteralRules.iterator(); !isSubsumed && it.hasNext();) {
			SQLRemoveLiteralRule rule = it.next();
			isSubsumed = isSubsumed || rule.canBeDeleted(contextLiterals, lit);
		}
		return isSubsumed;
	}


	/**
	 * Each removal restarts the scan from index 0 on the shortened list, so the loop ends after at
	 * most one pass more than there are removals. Example: given [a, b] where each makes the other
	 * redundant, a is dropped first; b then has no partner and stays, so one of the pair always
	 * survives.
	 */
	public List<Literal> getNotSubsumedLiteralsList(List<Literal> contextLiterals, List<Literal> literals) {
		List<Literal> result = new LinkedList<Literal>(literals);
		boolean irreducibleResultFound = false;

		// Remove one subsumed literal at a time until no more reductions apply
		while (!irreducibleResultFound) {
			boolean reductionFound = false;
			for (int i = 0; i < result.size() && !reductionFound; i++) {
				Literal literalSelected = result.get(i);
				List<Literal> subList = new LinkedList<Literal>();
				subList.addAll(result.subList(0, i));
				// The selected literal is left out of its own context, so no rule can use a
				// literal to justify deleting itself.
				subList.addAll(result.subList(i+1, result.size()));
				List<Literal> contextLiteralsWithSubList = new LinkedList<Literal>(contextLiterals);
				contextLiteralsWithSubList.addAll(subList);
				if (getIsSubsumed(contextLiteralsWithSubList, literalSelected)) {
					result = subList;
					reductionFound = true;
				}
			}
			irreducibleResultFound = !reductionFound;
		}
		return result;
	}
}
