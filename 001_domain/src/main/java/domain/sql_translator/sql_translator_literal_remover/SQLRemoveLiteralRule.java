/*
 * Base of the literal-removal rules. Each rule decides whether a literal is redundant given the
 * context literals, and shares the predicate-to-table lookups and satisfiability check built from
 * one LogicSchemaToSQLSchemaMap.
 */
package domain.sql_translator.sql_translator_literal_remover;

import domain.sql_translator.LogicSchemaToSQLSchemaMap;
import domain.sql_translator.sql_translator_unsatisfiability.SQLSatisfiabilityAnalyzer;

import edu.upc.mpi.logicschema.Literal;

import java.util.List;

/**
 * Rule that stablish in which conditions a predicate can be deleted in order to get a SQL consistent result
 */
public abstract class SQLRemoveLiteralRule {

	private final LogicSchemaToSQLSchemaMap map;
	/**
	 * Each rule instance builds its own SQLSatisfiabilityAnalyzer from the map.
	 */
	private final SQLSatisfiabilityAnalyzer satAnalyzer;

	public SQLRemoveLiteralRule(LogicSchemaToSQLSchemaMap map) {
		this.map = map;
		this.satAnalyzer = new SQLSatisfiabilityAnalyzer(map);
	}

	/**
	 * When called from SQLLiteralRemovingAnalyzer, contextLiterals holds the outer context and
	 * every other remaining literal, but never the literal itself.
	 */
	public abstract boolean canBeDeleted(List<Literal> contextLiterals,	Literal literal);

	protected String getSQLTable(String predicateName) {
		return map.getSQLTable(predicateName);
	}

	protected boolean getPredicateRepresentsPrimaryKey(String predicateName) {
		return map.getPredicateRepresentsPrimaryKey(predicateName);
	}

	protected boolean isSat(List<Literal> literals) {
		return satAnalyzer.isSatisfiable(literals);
	}
}
