/*
 * Marks a negated base literal as removable when a foreign key of it, as reported by
 * SQLUnsatForeignKeyInsertion, is matched by another context literal. The matching literal is
 * either an insertion event or a negated plain base literal. The equality built-ins of the context
 * are gathered first and passed to every match, so term equalities stated elsewhere in the body
 * count toward the key correspondence.
 */
package domain.sql_translator.sql_translator_literal_remover;

import domain.sql_translator.LogicSchemaToSQLSchemaMap;
import domain.sql_translator.sql_translator_unsatisfiability.SQLForeignKey;
import domain.sql_translator.sql_translator_unsatisfiability.SQLUnsatForeignKeyInsertion;

import edu.upc.mpi.augmented_logicschema.EventPredicate;
import edu.upc.mpi.logicschema.BuiltInLiteral;
import edu.upc.mpi.logicschema.Literal;
import edu.upc.mpi.logicschema.OrdinaryLiteral;

import java.util.LinkedList;
import java.util.List;

/**
 * - dp(T1,k1,a1)
 * - p(T2, k2, a2)
 * Constraints: k2=k1 or a2 = a1 (where a2=a1 is considered as sugar syntax
 * for all fk attribute having a related literal)
 */
@Deprecated
public class ForeignKeySubsumptionRule extends SQLRemoveLiteralRule {

	/**
	 * Supplies both the foreign keys of a literal and the test that a target literal fits one of
	 * them; it is built from the same map as the base class.
	 */
	private final SQLUnsatForeignKeyInsertion sufki;

	public ForeignKeySubsumptionRule(LogicSchemaToSQLSchemaMap map) {
		super(map);
		sufki = new SQLUnsatForeignKeyInsertion(map);
	}

	@Override
	public boolean canBeDeleted(List<Literal> contextLiterals,
			Literal literal) {
		if (literal instanceof OrdinaryLiteral) {
			OrdinaryLiteral sourceLiteral = (OrdinaryLiteral) literal;
			if (sourceLiteral.isNegated() && sourceLiteral.isBase()) {
				// Only "=" built-ins are kept; other comparison operators play no part in
				// matching.
				List<BuiltInLiteral> equalityLiterals = new LinkedList<BuiltInLiteral>();
				for (Literal lit : contextLiterals) {
					if (lit instanceof BuiltInLiteral) {
						BuiltInLiteral bil = (BuiltInLiteral) lit;
						if (bil.getOperator().equals("=")) {
							equalityLiterals.add(bil);
						}
					}
				}
				// Returns at the first key and target pair that matches, so the order of keys and
				// literals affects only speed, not the result.
				for (SQLForeignKey sfk : sufki.getForeignkKeys(sourceLiteral)) {
					for (Literal lit : contextLiterals) {
						if (lit instanceof OrdinaryLiteral) {
							OrdinaryLiteral targetLiteral = (OrdinaryLiteral) lit;
							// Deletion events match nothing here, since the else branch covers
							// only literals whose predicate is not an event.
							if (targetLiteral.getPredicate() instanceof EventPredicate) {
								EventPredicate eventPred = (EventPredicate) targetLiteral.getPredicate();
								if (eventPred.getIsInsertion() && sufki.matches(sourceLiteral, targetLiteral, sfk, equalityLiterals)) {
									return true;
								}
							} else if (targetLiteral.isNegated()
									&& targetLiteral.isBase()
									&& sufki.matches(sourceLiteral,
											targetLiteral, sfk,
											equalityLiterals)) {
								return true;
							}
						}
					}
				}
			}
		}
		return false;
	}

}
