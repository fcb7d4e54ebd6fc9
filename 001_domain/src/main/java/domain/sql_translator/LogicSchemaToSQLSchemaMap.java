package domain.sql_translator;

import domain.sql_translator.sql_translator_unsatisfiability.SQLForeignKey;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Maps the predicates of the logic schema to SQL tables: each predicate holds the columns of its
 * table in term order, primary-key columns first.
 */
public class LogicSchemaToSQLSchemaMap
{
	private final Map<String, String> predicateToTable;
	private final Map<String, List<String>> predicateToColumns;
	private final Map<String, List<String>> tableToPrimaryKey;
	private final Map<String, List<SQLForeignKey>> tableToForeignKeys;

	public LogicSchemaToSQLSchemaMap()
	{
		predicateToTable = new HashMap<>();
		predicateToColumns = new HashMap<>();
		tableToPrimaryKey = new HashMap<>();
		tableToForeignKeys = new HashMap<>();
	}

	/**
	 * Maps the predicate named as the table, and its ins_ and del_ events, to the table and its event
	 * tables, all with the given columns and primary key.
	 */
	public void addTable(String table, List<String> columns, List<String> primaryKeyColumns)
	{
		for(String prefix : new String[]{"", "ins_", "del_"})
		{
			predicateToTable.put(prefix + table, prefix + table);
			predicateToColumns.put(prefix + table, columns);
			tableToPrimaryKey.put(prefix + table, primaryKeyColumns);
		}
		tableToForeignKeys.put(table, new LinkedList<SQLForeignKey>());
	}

	public void addForeignKey(SQLForeignKey foreignKey)
	{
		tableToForeignKeys.get(foreignKey.getSourceTableName()).add(foreignKey);
	}

	public String getSQLTable(String predicateName)
	{
		return predicateToTable.get(predicateName);
	}

	public String getSQLAttribute(String predicateName, String alias, int i)
	{
		return alias + "." + predicateToColumns.get(predicateName).get(i);
	}

	public List<String> getPrimaryKeyColumns(String table)
	{
		return tableToPrimaryKey.get(table);
	}

	/**
	 * The position of the column among the predicate's terms, or -1.
	 */
	public int getIndexFor(String predicateName, String column)
	{
		List<String> columns = predicateToColumns.get(predicateName);
		return columns == null ? -1 : columns.indexOf(column);
	}

	/**
	 * Each predicate holds its whole table, so it represents the primary key when the table has one.
	 */
	public boolean getPredicateRepresentsPrimaryKey(String predicateName)
	{
		List<String> primaryKey = tableToPrimaryKey.get(getSQLTable(predicateName));
		return primaryKey != null && !primaryKey.isEmpty();
	}

	public List<SQLForeignKey> getForeingKeysFor(String table)
	{
		List<SQLForeignKey> foreignKeys = tableToForeignKeys.get(table);
		return foreignKeys == null ? new LinkedList<SQLForeignKey>() : foreignKeys;
	}
}
