/*
 * Base for the unsatisfiability rules: subclasses implement isUnsat over a list of literals and
 * reach the schema only through these helpers, which forward to the shared logic-to-SQL schema
 * map.
 */
package domain.sql_translator.sql_translator_unsatisfiability;

import domain.sql_translator.LogicSchemaToSQLSchemaMap;

import edu.upc.mpi.logicschema.Literal;

import java.util.List;

public abstract class SQLUnsatisfiabilityRule
{
	private LogicSchemaToSQLSchemaMap schemaMap;
	
	public SQLUnsatisfiabilityRule(LogicSchemaToSQLSchemaMap map)
	{
		schemaMap = map;
	}
	
	/**
	 * True means the literals cannot all hold together; false only means this rule found no
	 * conflict.
	 */
	public abstract boolean isUnsat(List<Literal> literals);
	
	protected String getSQLTable(String predicateName)
	{
		return schemaMap.getSQLTable(predicateName);
	}
	
	protected boolean getPredicateRepresentsPrimaryKey(String predicateName)
	{
		return schemaMap.getPredicateRepresentsPrimaryKey(predicateName);
	}
	
	/**
	 * Maps the predicate to its table first, then asks the map for that table's foreign keys.
	 */
	protected List<SQLForeignKey> getForeignKeys(String predicateName)
	{
		return schemaMap.getForeingKeysFor(getSQLTable(predicateName));
	}
	
	/**
	 * Gives the term position of the column within the predicate; callers treat -1 as not found.
	 */
	protected int getIndexFor(String predicateName, String attributeName)
	{
		return schemaMap.getIndexFor(predicateName,attributeName);
	}
}
