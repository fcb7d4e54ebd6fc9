package edu.upc.mpi.operationexecutor.dataservice.sql;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Builds the text of a SELECT DISTINCT ... FROM ... WHERE query. Each subquery that has a FROM
 * part becomes a NOT EXISTS condition ANDed to the WHERE conditions.
 */
public class SQLQuery {

	private final List<String> selectClause;
	private final List<String> fromClause;
	private final List<String> whereClause;
	private final List<SQLQuery> subQueries;

	public SQLQuery() {
		selectClause = new LinkedList<String>();
		fromClause = new LinkedList<String>();
		whereClause = new LinkedList<String>();
		subQueries = new LinkedList<SQLQuery>();
	}

	public void addSelectClause(String clause) {
		selectClause.add(clause);
	}

	public void addColumnInSelect(String clause, String alias) {
		// Aliased columns go to the front, so they come before all columns added with
		// addSelectClause.
		selectClause.add(0, clause +  " AS " + alias);
	}

	public void addFromClause(String clause) {
		fromClause.add(clause);
	}

	public void addWhereClause(String clause) {
		whereClause.add(clause);
	}

	public void addAllWhereClause(List<String> clauses) {
		whereClause.addAll(clauses);
	}
	
	public void addSubquery(SQLQuery subquery) {
		subQueries.add(subquery);
	}

	@Override
	public String toString() {

		String select = "SELECT DISTINCT ";

		if (selectClause.isEmpty()) {
			select += "*";
		} else {
			
			// Take care of duplicates in column names
			Set<String> columnsNamesUsed = new HashSet<String>();
			List<String> aliasedSelectClause = new LinkedList<String>();
			for (int i = 0; i < selectClause.size(); i++) {
				// Entries starting with a quote are literals. They are copied unchanged and are
				// not counted as column names.
				if (selectClause.get(i).startsWith("'")) {
					aliasedSelectClause.add(selectClause.get(i));
					continue;
				}			
				
				//TODO Be careful when dealing with this alias stuff...
				String[] selectClauseSplitted = selectClause.get(i).split("\\.");
				int selectClauseSplittedLengh = selectClauseSplitted.length;
				String columnName = selectClauseSplitted[selectClauseSplittedLengh - 1];
				String aliasedColumnName = selectClause.get(i);
				// A repeated column name gets the part before it as a prefix: "t1.name" then
				// "t2.name" gives "t1.name, t2.name AS t2name"; an unqualified one gets its
				// position as a suffix instead: "name AS name1".
				if (columnsNamesUsed.contains(columnName)) {
					aliasedColumnName += " AS " + (selectClauseSplittedLengh > 1 ? selectClauseSplitted[selectClauseSplittedLengh - 2] + columnName : columnName + i);
				} else {
					columnsNamesUsed.add(columnName);
				}
				aliasedSelectClause.add(aliasedColumnName);
			}
			
			select += getListSeparatedBy(aliasedSelectClause, ", ");
		}

		String from = "FROM " + getListSeparatedBy(fromClause, " ");
		
		// Work on a copy so repeated calls do not accumulate subquery conditions
		List<String> conditions = new LinkedList<String>(whereClause);
		for (SQLQuery subquery : subQueries) {
			// A subquery with an empty FROM part adds no condition.
			if (!subquery.fromClause.isEmpty()) {
				conditions.add("NOT EXISTS(" + subquery.toString() + ")");
			}
		}

		String where = "";
		// With no conditions the WHERE keyword is left out and the text ends with a space.
		if (!conditions.isEmpty()) {
			where += "WHERE ";
			where += getListSeparatedBy(conditions, " AND ");
		}

		return select + " " + from + " " + where;
	}

	/**
	 * Joins the toString of each element with the separator. An empty list gives "".
	 */
	public static String getListSeparatedBy(List list, String separator) {
		String result = "";
		for (int i = 0; i < list.size(); i++) {
			if (i > 0) {
				result += separator;
			}
			result += list.get(i).toString();
		}
		return result;
	}
}
