/*
 * Holds one foreign key from a column of a source table to a column of a target table, exposed
 * through getters only; the foreign-key rule compares its table names with mapped tables and turns
 * its column names into term positions.
 */
package domain.sql_translator.sql_translator_unsatisfiability;

public class SQLForeignKey
{
	private String sourceTableName;
	private String targetTableName;
	private String sourceColumnName;
	private String targetColumnName;
	
	/**
	 * Arguments come as source table, source column, target table, target column, which differs
	 * from the field order, so callers must pass them in this order.
	 */
	public SQLForeignKey(String sourceTable, String sourceColumn, String targetTable, String targetColumn)
	{
		sourceTableName = sourceTable;
		sourceColumnName = sourceColumn;
		targetColumnName = targetColumn;
		targetTableName = targetTable;
	}

	public String getSourceTableName()
	{
		return sourceTableName;
	}

	public String getTargetTableName()
	{
		return targetTableName;
	}

	public String getSourceColumnName()
	{
		return sourceColumnName;
	}

	public String getTargetColumnName()
	{
		return targetColumnName;
	}
}
