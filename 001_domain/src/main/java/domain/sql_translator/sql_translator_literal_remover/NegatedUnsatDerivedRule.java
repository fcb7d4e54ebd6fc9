/*
 * Removes a negated literal with exactly one derivation rule when its positive form cannot hold
 * together with the context. For a base literal, the positive copy is added to the context. For a
 * derived one, the body of its single rule, instantiated for this call, is added instead.
 * Unsatisfiability means the negation always holds.
 */
package domain.sql_translator.sql_translator_literal_remover;

import domain.sql_translator.LogicSchemaToSQLSchemaMap;

import edu.upc.mpi.logicschema.Literal;
import edu.upc.mpi.logicschema.OrdinaryLiteral;

import java.util.LinkedList;
import java.util.List;

public class NegatedUnsatDerivedRule extends SQLRemoveLiteralRule {

	public NegatedUnsatDerivedRule(LogicSchemaToSQLSchemaMap map) {
		super(map);
	}

	@Override
	public boolean canBeDeleted(List<Literal> contextLiterals, Literal literal) {
		if (literal instanceof OrdinaryLiteral) {
			OrdinaryLiteral oLiteral = (OrdinaryLiteral) literal;
			// Literals with zero or several derivation rules are kept, because a single body
			// cannot stand for them.
			if (oLiteral.isNegated() && oLiteral.getNumberOfDerivationRules() == 1) {
				List<Literal> literals = new LinkedList<Literal>(contextLiterals);
				if (oLiteral.isBase()) {
					// The literal is copied before setPositive so the caller's literal keeps its
					// negation.
					OrdinaryLiteral oLiteralPositive = new OrdinaryLiteral(oLiteral);
					oLiteralPositive.setPositive();
					literals.add(oLiteralPositive);
				} else {
					literals.addAll(oLiteral.getDefinitionRulesWhenCalled(contextLiterals).get(0));
				}

				return !isSat(literals);
			}
		}
		return false;
	}
}
