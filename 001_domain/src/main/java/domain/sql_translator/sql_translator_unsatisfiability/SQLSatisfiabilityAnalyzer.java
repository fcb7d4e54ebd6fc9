/*
 * Decides whether a conjunction of literals can hold under the SQL schema by running four
 * unsatisfiability rules, all built over the same schema map. The query counts as satisfiable only
 * when none of the rules reports a conflict.
 */
package domain.sql_translator.sql_translator_unsatisfiability;

import domain.sql_translator.LogicSchemaToSQLSchemaMap;

import edu.upc.mpi.logicschema.Literal;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class SQLSatisfiabilityAnalyzer
{
	private List<SQLUnsatisfiabilityRule> unsatisfiabilityRules;
	
	public SQLSatisfiabilityAnalyzer(LogicSchemaToSQLSchemaMap map)
	{
		unsatisfiabilityRules = new LinkedList<SQLUnsatisfiabilityRule>();
		
		unsatisfiabilityRules.add(new SQLUnsatPrimaryKeyInsertion(map));
		unsatisfiabilityRules.add(new SQLUnsatAttModification(map));
		unsatisfiabilityRules.add(new SQLUnsatForeignKeyInsertion(map));
		unsatisfiabilityRules.add(new SQLUnsatDeletionPath(map));
	}
	
	public boolean isSatisfiable(List<Literal> literals)
	{
		boolean satisfiable = true;

		// The loop condition stops at the first rule that finds a conflict, so later rules are
		// never evaluated; an empty literal list passes every rule and yields true.
		for (Iterator<SQLUnsatisfiabilityRule> it = unsatisfiabilityRules.iterator(); satisfiable && it.hasNext();)
		{
			SQLUnsatisfiabilityRule rule = it.next();
			
			satisfiable = satisfiable && !rule.isUnsat(literals);
		}

		return satisfiable;
	}
}
