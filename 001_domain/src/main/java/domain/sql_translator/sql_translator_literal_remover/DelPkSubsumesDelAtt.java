/*
 * Decides when a deletion-event literal is redundant in the presence of another deletion on the
 * same SQL table that shares its first term. A positive deletion is dropped when the context also
 * holds a positive deletion of a primary-key predicate of that table. A negated primary-key
 * deletion is dropped when the context holds any negated deletion on that table. The private
 * helpers classify literals by sign, event kind and table. They reach the predicate-to-table
 * mapping only through the inherited getSQLTable and getPredicateRepresentsPrimaryKey.
 */
package domain.sql_translator.sql_translator_literal_remover;

import domain.sql_translator.LogicSchemaToSQLSchemaMap;

import edu.upc.mpi.augmented_logicschema.EventPredicate;
import edu.upc.mpi.logicschema.Literal;
import edu.upc.mpi.logicschema.OrdinaryLiteral;
import edu.upc.mpi.logicschema.Predicate;

import java.util.List;

/**
 * I_i = -dA_P1(...TK...)
 * J_j = dA_P2(...TKm..)
 * _______________
 *     -I_i subsumes -J_j
 * 
 * Example:
 * 
 *  I_i  = -dA_prod1(m,...)
 *  J_j  = dA_prod(m, ...)
 *---------
 *  -I_i subsumes -J_j
 *
 */
public class DelPkSubsumesDelAtt extends SQLRemoveLiteralRule {

	public DelPkSubsumesDelAtt(LogicSchemaToSQLSchemaMap map) {
		super(map);
	}

	/**
	 * Non-base literals are never deletable here. The two branches are exclusive, because the
	 * first requires a positive literal and the second a negated one.
	 */
	@Override
	public boolean canBeDeleted(List<Literal> contextLiterals, Literal literal) {
		boolean canBeDeletedFlag = false;
		if (literal instanceof OrdinaryLiteral && ((OrdinaryLiteral) literal).isBase()) {
			// Both event and plain literals resolve to the table of their underlying predicate, so
			// context literals on sibling predicates of the same table can match.
			String tableName = getUnderlyingTable((OrdinaryLiteral) literal);
			
			// Example: literal dA_prod(m, x) with context dA_prod1(m, y), where prod1 maps to the
			// same table and represents its key. Both first terms are m, so the loop finds a match
			// and the literal is removed.
			if (isPositiveDeletion(literal)) {
				for (Literal contextLiteral : contextLiterals) {
					// The cast of contextLiteral holds because isPositivePrimaryKeyDeletionOf
					// returns true only for an OrdinaryLiteral.
					if  (isPositivePrimaryKeyDeletionOf(contextLiteral, tableName) &&
							checkJoinsPrimaryKey((OrdinaryLiteral) literal, (OrdinaryLiteral) contextLiteral)) {
						canBeDeletedFlag = true;
						break;
					}
				}
			} else if (isNegatedPKDeletion(literal)) {
				// Here the literal itself is the primary-key deletion, and any negated deletion of
				// the same table in the context makes it redundant.
				for (Literal contextLiteral : contextLiterals) {
					if  (isNegatedDeletionOf(contextLiteral, tableName) &&
							checkJoinsPrimaryKey((OrdinaryLiteral) literal, (OrdinaryLiteral) contextLiteral) ){
						canBeDeletedFlag = true;
						break;
					}
				}
			}
		}
		
		return canBeDeletedFlag;
	}
	
	/**
	 * Only position 0 is compared, treated as the key column. Literals whose key lies elsewhere or
	 * spans several terms are judged by their first term alone.
	 */
	private boolean checkJoinsPrimaryKey(OrdinaryLiteral olitI, OrdinaryLiteral olitJ) {
		return olitI.getTerm(0).equals(olitJ.getTerm(0));
	}

	/**
	 * Unwrapping the event predicate makes dA_p and p map to the same SQL table name.
	 */
	private String getUnderlyingTable(OrdinaryLiteral literal) {
		Predicate pred = literal.getPredicate();
		if (pred instanceof EventPredicate) {
			pred = ((EventPredicate) pred).getPredicate();
		}

		return getSQLTable(pred.getName());
	}

	/**
	 * Plain (non-event) literals and insertion events return false whatever their sign.
	 */
	private boolean isPositiveDeletion(Literal literal) {
		if (literal instanceof OrdinaryLiteral) {
			OrdinaryLiteral oLiteral = (OrdinaryLiteral) literal;
			if (oLiteral.getPredicate() instanceof EventPredicate) {
				EventPredicate eventPred = (EventPredicate) oLiteral.getPredicate();
				return oLiteral.isPositive() && !eventPred.getIsInsertion();
			}
		}
		return false;
	}

	/**
	 * All three conditions must hold: the literal is negated, it is a deletion event, and its
	 * underlying predicate maps to sqlTable.
	 */
	private boolean isNegatedDeletionOf(Literal literal, String sqlTable) {
		if (literal instanceof OrdinaryLiteral) {
			OrdinaryLiteral oLiteral = (OrdinaryLiteral) literal;
			if (oLiteral.getPredicate() instanceof EventPredicate) {
				EventPredicate eventPred = (EventPredicate) oLiteral.getPredicate();
				return !oLiteral.isPositive() && !eventPred.getIsInsertion() && getUnderlyingTable(oLiteral).equals(sqlTable);
			}
		}
		return false;
	}
	
	/**
	 * Only a positive deletion on a primary-key predicate matches.
	 */
	private boolean isPositivePrimaryKeyDeletionOf(Literal literal, String underlyingTable) {
		if (literal instanceof OrdinaryLiteral) {
			OrdinaryLiteral oLiteral = (OrdinaryLiteral) literal;
			Predicate pred = oLiteral.getPredicate();
			if (pred instanceof EventPredicate) {
				EventPredicate eventPred = (EventPredicate) pred;
				Predicate underlyingPred = eventPred.getPredicate();
				if (oLiteral.isPositive() && !eventPred.getIsInsertion() && getSQLTable(underlyingPred.getName()).equals(underlyingTable)) {
					return getPredicateRepresentsPrimaryKey(underlyingPred.getName());
				}
			}
		}
		return false;
	}

	/**
	 * Checks a negated deletion, but not the table; the table match is left to the context
	 * literal.
	 */
	private boolean isNegatedPKDeletion(Literal literal) {
		if (literal instanceof OrdinaryLiteral) {
			OrdinaryLiteral oLiteral = (OrdinaryLiteral) literal;
			Predicate pred = oLiteral.getPredicate();
			if (pred instanceof EventPredicate) {
				EventPredicate eventPred = (EventPredicate) pred;
				Predicate underlyingPred = eventPred.getPredicate();
				if (oLiteral.isNegated() && !eventPred.getIsInsertion()) {
					return getPredicateRepresentsPrimaryKey(underlyingPred.getName());
				}
			}
		}
		return false;
	}
}
