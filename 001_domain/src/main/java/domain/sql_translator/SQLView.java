/*
 * Holds a view name and its query: toString renders CREATE VIEW name AS plus the query, getQuery
 * returns only the query, and setName and addColumnInSelect change the view in place.
 */
package domain.sql_translator;

import edu.upc.mpi.operationexecutor.dataservice.sql.SQLQuery;

public class SQLView 
{
	private String name;
	private SQLQuery query;
	
	
	public SQLView(String viewName, SQLQuery query)
	{
		this.name = viewName;
		this.query = query;	
	}
	
	public String getName()
	{
		return this.name;
	}
	
	public String getQuery()
	{
		return this.query.toString();
	}
	
	@Override
	public String toString()
	{
		return "CREATE VIEW " + this.name + " AS \n" + query;
	}

	public void setName(String viewName) 
	{
		this.name = viewName;
	}

	public void addColumnInSelect(String selectClause, String alias) 
	{
		this.query.addColumnInSelect(selectClause, alias);
	}
}
