/*
 * Turns each constraint of a logic schema that the satisfiability analyzer accepts into a SQL
 * CREATE VIEW. translate drops subsumed literals and passes the rest to getSQLView, which starts
 * the recursive createSQLCreateViewStatement with empty maps and alias counter 0. That recursion
 * makes positive base literals FROM/JOIN items aliased T0, T1, and so on, makes negated literals
 * nested subqueries over copies of the current bindings, and makes built-in literals WHERE
 * conditions. Views pile up in sqlViews, so the getters return nothing until translate has run.
 */
package domain.sql_translator;

import domain.sql_translator.sql_translator_literal_remover.SQLLiteralRemovingAnalyzer;
import domain.sql_translator.sql_translator_unsatisfiability.SQLSatisfiabilityAnalyzer;

import edu.upc.mpi.augmented_logicschema.EventPredicate;
import edu.upc.mpi.logicschema.BuiltInLiteral;
import edu.upc.mpi.logicschema.Literal;
import edu.upc.mpi.logicschema.LogicConstraint;
import edu.upc.mpi.logicschema.LogicSchema;
import edu.upc.mpi.logicschema.OrdinaryLiteral;
import edu.upc.mpi.logicschema.Term;
import edu.upc.mpi.operationexecutor.dataservice.sql.SQLQuery;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SQLTranslator
{
	private final LogicSchema schema;
	private final List<SQLView> sqlViews;
	private final LogicSchemaToSQLSchemaMap logicToSQLMap;
	private final String dbNameAndSchema;
	private final String augmentedDBNameAndSchema;
	private final SQLSatisfiabilityAnalyzer satAnalyzer;

	public SQLTranslator(LogicSchema schema, LogicSchemaToSQLSchemaMap logicToSQLMap, String dbNameAndSchema, String augmentedDBNameAndSchema)
	{
		this.schema = schema;
		this.sqlViews = new LinkedList<SQLView>();
		this.logicToSQLMap = logicToSQLMap;
		this.dbNameAndSchema = dbNameAndSchema;
		this.augmentedDBNameAndSchema = augmentedDBNameAndSchema;
		this.satAnalyzer = new SQLSatisfiabilityAnalyzer(logicToSQLMap);
	}

	public String getAllSQLViewsCreationStatement()
	{
		// Empty when translate has not run or accepted no constraint; each view's toString is a
		// full CREATE VIEW statement.
		String result = "";
		for(SQLView sqlView : this.sqlViews) {
			result += sqlView + "\n\n";
		}
		return result;
	}
	
	public void translate()
	{	
		// Each call appends to sqlViews, so calling translate twice yields every view twice.
		for(LogicConstraint lc : this.schema.getAllConstraints())
		{
			if (this.satAnalyzer.isSatisfiable(lc.getLiterals()))
			{
				// SQLViewNameRewriter later parses the digits after Constraint back into an
				// integer.
				String constraintViewName = "Constraint" + lc.getID();
				List<String> termsToReturn = new LinkedList<>();
				// Collects distinct variable names of positive literals in first-seen order, from
				// term position 1 on: for p(X,Y), q(Y,Z) the view selects Y then Z, and X is not
				// selected.
				for(OrdinaryLiteral posLit : lc.getPositiveOrdinaryLiterals())
				{
					for(int i = 1; i < posLit.getPredicateArity(); i++)
					{
						Term term = posLit.getTerm(i);
						if(term.isVariable() && !termsToReturn.contains(term.getName()))
						{
							termsToReturn.add(term.getName());
						}
					}
				}

				SQLLiteralRemovingAnalyzer literalAnalyzer = new SQLLiteralRemovingAnalyzer(logicToSQLMap);
				List<Literal> literalToTranslate = literalAnalyzer.getNotSubsumedLiteralsList(lc.getLiterals());

				sqlViews.add(this.getSQLView(constraintViewName, termsToReturn, literalToTranslate));
			}
		}
	}

	public SQLView getSQLView(String viewName, List<String> termNamesToReturn, List<Literal> literals) 
	{
		SQLQuery query = new SQLQuery();
		// Top-level call: nothing bound, aliased or negated yet, so the first positive literal
		// opens FROM as T0.
		this.createSQLCreateViewStatement(query, termNamesToReturn, literals, new HashMap<String, String>(), new HashMap<OrdinaryLiteral, String>(), 
				new HashSet<OrdinaryLiteral>(), 0);

		return new SQLView(viewName, query);
	}

	/**
	 * Translates literals in list order, so a variable can be used only after a positive literal
	 * has bound it. varsToSQLAttributes, positiveOLiteralToAliase and translatedNegatedLiterals
	 * are updated in place. aliaseIndex is passed by value, so a subquery continues numbering from
	 * the caller's current count.
	 */
	private void createSQLCreateViewStatement(SQLQuery query, List<String> termNamesToReturn, List<Literal> literalsToTranslate, 
			Map<String, String> varsToSQLAttributes, Map<OrdinaryLiteral, String> positiveOLiteralToAliase, 
			Set<OrdinaryLiteral> translatedNegatedLiterals, int aliaseIndex)
	{
		assert !literalsToTranslate.isEmpty() : "literals argument cannot be empty!";
		// Equalities are gathered first because every negated subquery below uses them, with the
		// aliased positive literals, as context for dropping subsumed literals.
		List<BuiltInLiteral> equalityLiterals = new LinkedList<>();
		for(Literal lit : literalsToTranslate)
		{
			if(lit instanceof BuiltInLiteral)
			{
				BuiltInLiteral bil = (BuiltInLiteral)lit;
				if(bil.getOperator().equals("=")) {
					equalityLiterals.add(bil);
				}
			}
		}
		// Cleared after each literal not skipped by the continue below, so only a positive literal
		// met first opens FROM without a JOIN keyword.
		boolean firstLiteral = true;
		for(Literal literal : literalsToTranslate)
		{
			if(literal instanceof OrdinaryLiteral)
			{
				OrdinaryLiteral oLiteral = (OrdinaryLiteral)literal;
				if(translatedNegatedLiterals.contains(oLiteral) || positiveOLiteralToAliase.containsKey(oLiteral)) {
					continue;
				}
				// Non-null when an earlier aliased base literal maps to the same SQL table with
				// the same first term; this literal then reuses that alias instead of adding a
				// table.
				String autoJoinedTable = this.getSQLTableAutoJoin(oLiteral, positiveOLiteralToAliase);
				if(autoJoinedTable != null) {
					// Such a literal stands for a row already joined, so a negated one never holds,
					// and neither does this query.
					if(!oLiteral.isPositive()) {
						query.addWhereClause("1 = 0");
					}
					for(int i = 0; i < oLiteral.getPredicateArity(); i++)
					{
						Term term = oLiteral.getTerm(i);
						if(term.isVariable())
						{
							String varName = term.getName();
							if(!varsToSQLAttributes.containsKey(varName))
							{
								String sqlAttributeName = this.logicToSQLMap.getSQLAttribute(oLiteral.getPredicateName(), autoJoinedTable, i);
								if(sqlAttributeName != null) {
									varsToSQLAttributes.put(varName, sqlAttributeName);	
								}
								
							}
						}
					}
				}
				else if(oLiteral.isPositive())
				{
					assert oLiteral.isBase() : "Ordinary Literal " + oLiteral + " is derived!";
					// Post-increment: the next positive literal at this level gets the following
					// number.
					String aliase = "T" + aliaseIndex++;
					String prefix = "";
					if(oLiteral.getPredicate() instanceof EventPredicate)
					{
						prefix = this.augmentedDBNameAndSchema;
					}
					else
					{
						prefix = this.dbNameAndSchema;
					}
					String sqlTable = prefix + "." + this.logicToSQLMap.getSQLTable(oLiteral.getPredicateName());
					List<String> joinOnClauses = this.getJoinOnClauses(oLiteral, aliase, positiveOLiteralToAliase, varsToSQLAttributes);			
					
					String fromClause = "";
					// With no earlier FROM item there is nothing to join against, so conditions go
					// to WHERE; in a subquery they can refer to outer aliases from the copied
					// maps.
					if(firstLiteral)
					{
						fromClause = sqlTable + " AS " + aliase;
						query.addAllWhereClause(joinOnClauses);
					}
					else
					{	
						// No shared first term or bound variable means no condition, hence a CROSS
						// JOIN.
						String joinType = joinOnClauses.isEmpty() ? "CROSS" : "INNER";
						fromClause = joinType + " JOIN "  + sqlTable + " AS " + aliase;
						if(!joinOnClauses.isEmpty()) {
							fromClause += " ON (" + SQLQuery.getListSeparatedBy(joinOnClauses, " AND ") + ")";
						}
					}
					query.addFromClause(fromClause);
						
					List<String> whereClauseConditions = this.getWhereClauses(oLiteral, aliase);
					query.addAllWhereClause(whereClauseConditions);
					// Only a variable's first occurrence binds it; later literals compare against
					// this column.
					for(int i = 0; i < oLiteral.getPredicateArity(); i++)
					{
						Term term = oLiteral.getTerm(i);
						if(term.isVariable())
						{
							String varName = term.getName();
							if(!varsToSQLAttributes.containsKey(varName))
							{
								String sqlAttributeName = this.logicToSQLMap.getSQLAttribute(oLiteral.getPredicateName(), aliase, i);
								if(sqlAttributeName != null) {
									varsToSQLAttributes.put(varName, sqlAttributeName);	
								}
								
							}
						}
					}
					
					positiveOLiteralToAliase.put(oLiteral, aliase);
				}
				else
				{
					List<Literal> literalsList = new LinkedList<>();
					if(oLiteral.isBase())
					{
						literalsList.add(new OrdinaryLiteral(oLiteral,true));
					}
					else
					{
						// A derived literal must have exactly one rule, whose body is taken with
						// the variables bound so far.
						assert oLiteral.getNumberOfDerivationRules() == 1 : "Oliteral " + oLiteral + " has " + oLiteral.getNumberOfDerivationRules() + " derivation rules";
						literalsList = oLiteral.getDefinitionRulesWhenCalled(varsToSQLAttributes.keySet()).get(0);
					}
					// A base literal matching an earlier negated literal on table and first term
					// gets no subquery of its own.
					if(!oLiteral.isBase() || this.getBaseLiteralAutoJoin(oLiteral, translatedNegatedLiterals) == null)
					{
						SQLQuery subquery = new SQLQuery();
						SQLLiteralRemovingAnalyzer literalAnalyzer = new SQLLiteralRemovingAnalyzer(logicToSQLMap);
						List<Literal> contextLiterals = new LinkedList<Literal>(positiveOLiteralToAliase.keySet());
						contextLiterals.addAll(equalityLiterals);
						literalsList = literalAnalyzer.getNotSubsumedLiteralsList(contextLiterals, literalsList);
						// Copies keep the subquery's bindings and aliases out of the outer query
						// while it still sees the outer ones; it selects no columns.
						this.createSQLCreateViewStatement(subquery, new LinkedList<String>(), literalsList, new HashMap<String, String>(varsToSQLAttributes), 
								new HashMap<OrdinaryLiteral, String>(positiveOLiteralToAliase), new HashSet<OrdinaryLiteral>(translatedNegatedLiterals), 
								aliaseIndex);
						query.addSubquery(subquery);
						// Recorded only once a subquery exists, so a later duplicate of this
						// literal is skipped.
						translatedNegatedLiterals.add(oLiteral);
					}
				}
			}
			else if((literal instanceof BuiltInLiteral))
			{
				BuiltInLiteral builtInLiteral = (BuiltInLiteral)literal;
				// A variable side must already be bound by an earlier positive literal; a constant
				// side is written as itself.
				String leftAttributeReference = builtInLiteral.isLeftTermVariable() ? varsToSQLAttributes.get(builtInLiteral.getLeftTermName()) : builtInLiteral.getLeftTermName();
				String rightAttributeReference = builtInLiteral.isRightTermVariable() ? varsToSQLAttributes.get(builtInLiteral.getRightTermName()) : builtInLiteral.getRightTermName();
				query.addWhereClause(leftAttributeReference + " " + builtInLiteral.getOperator() + " " + rightAttributeReference);
			}
			firstLiteral = false;
		}	

		// Select columns follow termNamesToReturn order; an unbound name fails the assertion.
		for(String var : termNamesToReturn)
		{
			String columnName = varsToSQLAttributes.get(var);
			assert columnName != null : "Column name for " + var + " is null!";
			query.addSelectClause(columnName);
		}
	}

	/**
	 * If an aliased literal shares the first term, equates the new alias with the first such
	 * literal in map iteration order on each primary key column of the new literal's table.
	 * Otherwise each bound variable is equated with its bound column: with X bound to T0.a, q(Z,X)
	 * aliased T1 yields T1's position-1 column = T0.a.
	 */
	private List<String> getJoinOnClauses(OrdinaryLiteral oLiteral, String aliase, Map<OrdinaryLiteral, String> positiveOLiteralToAliase,
											Map<String, String> varsToSQLAttributes)
	{
		List<String> result = new LinkedList<>();

		for(Map.Entry<OrdinaryLiteral,String> entry : positiveOLiteralToAliase.entrySet())
		{
			if(oLiteral.getTerm(0).equals(entry.getKey().getTerm(0)))
			{		
				for(String  column : this.logicToSQLMap.getPrimaryKeyColumns(this.logicToSQLMap.getSQLTable(oLiteral.getPredicateName())))
				{
					result.add(aliase + "." + column + " = " + entry.getValue() + "." + column);
				}
				break;
			}
		}
		if(result.isEmpty() )
		{
			for(int i = 0; i < oLiteral.getPredicateArity(); i++)
			{
				Term term = oLiteral.getTerm(i);
				if(term.isVariable())
				{
					String variableName = term.getName();
					String sqlAttribute = varsToSQLAttributes.get(variableName);
					if(sqlAttribute != null)
					{
						String att = this.logicToSQLMap.getSQLAttribute(oLiteral.getPredicateName(), aliase, i);
						assert !att.endsWith(".null")  : "Att null for " + oLiteral + " " + i + "-th term"; 
						result.add(att + " = " + sqlAttribute);
					}
				}
			}
		}
		return result;
	}

	/**
	 * Constants compare their column to the constant's name as written; each variable is equated
	 * with its next repeat, so r(X,X,X) gives positions 0=1 and 1=2.
	 */
	private List<String> getWhereClauses(OrdinaryLiteral oLiteral, String aliase)
	{
		List<String> result = new LinkedList<>();

		// Constants and repeats are checked from position 0, so a constant or repeated key term
		// filters the rows too.
		for(int i = 0;  i < oLiteral.getPredicateArity(); i++)
		{
			Term term = oLiteral.getTerm(i);
			if(term.isConstant())
			{
				result.add(this.logicToSQLMap.getSQLAttribute(oLiteral.getPredicateName(), aliase, i) + " = " + term.getName());
			}
		}
		for(int i = 0; i < oLiteral.getPredicateArity(); i++)
		{
			Term termI = oLiteral.getTerm(i);
			if(termI.isVariable())
			{
				boolean equalityFound = false;		
				// Stops at the first later repeat; further repeats are covered when i reaches that
				// position.
				for(int j = i + 1; j < oLiteral.getPredicateArity() && !equalityFound; j++)
				{
					Term termJ = oLiteral.getTerm(j);
					if(termI.equals(termJ))
					{
						equalityFound = true;
						result.add(this.logicToSQLMap.getSQLAttribute(oLiteral.getPredicateName(), aliase, i) + " = " + 
									this.logicToSQLMap.getSQLAttribute(oLiteral.getPredicateName(), aliase, j));
					}
				}
			}
		}
		return result;
	}


	private String getSQLTableAutoJoin(OrdinaryLiteral oLiteral, Map<OrdinaryLiteral, String> literalsToAliase)
	{
		OrdinaryLiteral joinedLiteral = this.getBaseLiteralAutoJoin(oLiteral, literalsToAliase.keySet());
		if(joinedLiteral != null) {
			return literalsToAliase.get(joinedLiteral);
		}
		return null;
	}

	/**
	 * Different predicates mapped to one table also match; derived literals never do, and among
	 * several matches the first in set iteration order wins.
	 */
	private OrdinaryLiteral getBaseLiteralAutoJoin(OrdinaryLiteral oLiteral, Set<OrdinaryLiteral> translatedLiterals)
	{
		if(oLiteral.isBase()) 
		{
			for(OrdinaryLiteral visitedOLiteral : translatedLiterals)
			{
				if(visitedOLiteral.isBase())
				{
					if(this.logicToSQLMap.getSQLTable(oLiteral.getPredicateName()).equals(this.logicToSQLMap.getSQLTable(visitedOLiteral.getPredicateName()))
						&& oLiteral.getTerm(0).equals(visitedOLiteral.getTerm(0)))
					{
						return visitedOLiteral;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Maps each primary key column to the string form of the term at that column's position.
	 */
	private Map<String, String> getOLiteralPrimaryKey(OrdinaryLiteral oLiteral)
	{
		String sqlTable = this.logicToSQLMap.getSQLTable(oLiteral.getPredicateName());
		List<String> primaryKeyColumns = logicToSQLMap.getPrimaryKeyColumns(sqlTable);
		Map<String, String> keyToTerms = new HashMap<>();
		for(String column : primaryKeyColumns) {
			int index = logicToSQLMap.getIndexFor(oLiteral.getPredicateName(), column);
			keyToTerms.put(column, oLiteral.getTerm(index).toString());
		}
		return keyToTerms;
	}

	/**
	 * A new list, but the same SQLView objects, so renaming them changes the views held here.
	 */
	public List<SQLView> getAllSQLViews()
	{
		return new LinkedList<SQLView>(this.sqlViews);
	}
}
