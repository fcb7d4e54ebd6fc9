/*
 * Flags a query as unsatisfiable when a positive plain base literal or a deletion event points,
 * through a foreign key of its SQL table, at the row added by an insertion event in the same
 * query. The literals are first sorted into plain, insertion, deletion and '=' built-in buckets.
 * Each source literal is then paired with each foreign key of its table and with each insertion. A
 * pair matches when the key's tables fit both literals and the terms at the key's column positions
 * are equal, either directly or through a chain of the query's equalities.
 */
package domain.sql_translator.sql_translator_unsatisfiability;

import domain.sql_translator.LogicSchemaToSQLSchemaMap;

import edu.upc.mpi.augmented_logicschema.EventPredicate;
import edu.upc.mpi.logicschema.BuiltInLiteral;
import edu.upc.mpi.logicschema.Literal;
import edu.upc.mpi.logicschema.OrdinaryLiteral;
import edu.upc.mpi.logicschema.Predicate;

import java.util.LinkedList;
import java.util.List;

public class SQLUnsatForeignKeyInsertion extends SQLUnsatisfiabilityRule
{
	public SQLUnsatForeignKeyInsertion(LogicSchemaToSQLSchemaMap map)
	{
		super(map);
	}
	
	@Override
	public boolean isUnsat(List<Literal> literals)
	{
		// Negative literals and positive non-base, non-event literals land in no bucket and are
		// ignored.
		List<OrdinaryLiteral> positiveExistLiterals = new LinkedList<OrdinaryLiteral>();
		List<OrdinaryLiteral> positiveDeleteLiterals = new LinkedList<OrdinaryLiteral>();
		List<OrdinaryLiteral> positiveInsertLiterals = new LinkedList<OrdinaryLiteral>();
		List<BuiltInLiteral> equalityLiterals = new LinkedList<BuiltInLiteral>();
		
		//Separate the literals in the query depending on their nature
		for(Literal literal : literals)
		{
			if(literal instanceof OrdinaryLiteral)
			{
				OrdinaryLiteral oLiteral = (OrdinaryLiteral)literal;
				
				if(oLiteral.isPositive())
				{
					Predicate pred = oLiteral.getPredicate();
					
					if((!(pred instanceof EventPredicate)) && pred.isBase())
						positiveExistLiterals.add(oLiteral);
					else if(pred instanceof EventPredicate)
					{	
						if(((EventPredicate)pred).getIsInsertion())
							positiveInsertLiterals.add(oLiteral);
						else
							positiveDeleteLiterals.add(oLiteral);
					}
					
				}
				
			}
			else if(literal instanceof BuiltInLiteral)
			{
				BuiltInLiteral bil = (BuiltInLiteral)literal;
				
				// Only '=' comparisons are kept; they later let two differently named terms count
				// as the same value.
				if(bil.getOperator().equals("="))
					equalityLiterals.add(bil);
			}
		}
		
		//First search the unsatisfiability between existential literals and events
		// (if there is an existential literal referencing an insertion)
		for(OrdinaryLiteral existLiteral : positiveExistLiterals)
		{
			for(SQLForeignKey sfk : getForeignKeys(existLiteral.getPredicateName()))
			{
				for(OrdinaryLiteral insertionLiteral : positiveInsertLiterals)
				{
					if(matches(existLiteral, insertionLiteral, sfk, equalityLiterals))
						return true;
				}
			}
		}
		
		//Then search the unsatisfiability between deletion literals and events
		for(OrdinaryLiteral deleteLiteral : positiveDeleteLiterals)
		{
			// Foreign keys are looked up through the table of the predicate that the deletion
			// refers to, not through the event predicate itself.
			String predicateName = ((EventPredicate)deleteLiteral.getPredicate()).getPredicate().getName();
			
			for(SQLForeignKey sfk : getForeignKeys(predicateName))
			{
				for(OrdinaryLiteral insertionLiteral : positiveInsertLiterals)
				{
					if(matches(deleteLiteral, insertionLiteral, sfk, equalityLiterals))
						return true;
				}
			}
		}
		
		return false;
	}
	
	/**
	 * Both literals are resolved to their underlying predicates and tables, and the method gives
	 * false when either table differs from the key's or either column has no position (-1).
	 * Example: take a key from Orders.cust to Customers.id, a plain Orders literal with cust at
	 * position 1, and an insertion into Customers with id at position 0. They match when term 1 of
	 * the first equals term 0 of the second.
	 */
	public boolean matches(OrdinaryLiteral sourceLiteral, OrdinaryLiteral targetLiteral, SQLForeignKey sfk, List<BuiltInLiteral> equalityLiterals)
	{
		String targetPredicateName = targetLiteral.getPredicateName();
		
		if(targetLiteral.getPredicate() instanceof EventPredicate)
			targetPredicateName = ((EventPredicate)targetLiteral.getPredicate()).getPredicate().getName();
		
		String sourcePredicateName = sourceLiteral.getPredicateName();
		
		if(sourceLiteral.getPredicate() instanceof EventPredicate)
			sourcePredicateName = ((EventPredicate)sourceLiteral.getPredicate()).getPredicate().getName();
		
		String sourceTable = getSQLTable(sourcePredicateName);
		String targetTable = getSQLTable(targetPredicateName);
		
		//If the foreign key does not apply, returns false
		if(!sfk.getSourceTableName().equals(sourceTable) || !sfk.getTargetTableName().equals(targetTable))
			return false;
		
		int indexOfSourceAttribute = getIndexFor(sourcePredicateName, sfk.getSourceColumnName());
		int indexOfTargetAttribute = getIndexFor(targetPredicateName, sfk.getTargetColumnName());
		
		if(indexOfTargetAttribute != -1 && indexOfSourceAttribute != -1)
		{
			String sourceTerm = sourceLiteral.getTerm(indexOfSourceAttribute).getName();
			String targetTerm = targetLiteral.getTerm(indexOfTargetAttribute).getName();
			
			if(matches(sourceTerm, targetTerm, equalityLiterals))
				return true;
		}
		
		return false;
	}
	
	/**
	 * Searches the equalities depth first from sourceTerm toward targetTerm. Each equality used is
	 * removed from a fresh copy before recursing, so cycles such as x=y, y=x end and the caller's
	 * list is left unchanged. Example: for x and z with x=y and y=z, x moves to y through the
	 * first equality, then y to z through the second, giving true.
	 */
	private boolean matches(String sourceTerm, String targetTerm, List<BuiltInLiteral> equalityLiterals)
	{
		if(sourceTerm.equals(targetTerm))
			return true;
		else
		{
			for(BuiltInLiteral bil : getEqualitiesWithTerm(equalityLiterals, sourceTerm))
			{
				String newSourceTerm = "";
				
				if(sourceTerm.equals(bil.getLeftTermName()))
					newSourceTerm = bil.getRightTermName();
				else
					newSourceTerm = bil.getLeftTermName();
				
				List<BuiltInLiteral> equalityLiteralsCopy = new LinkedList<BuiltInLiteral>(equalityLiterals);
				equalityLiteralsCopy.remove(bil);
				
				if(matches(newSourceTerm, targetTerm, equalityLiteralsCopy))
					return true;
			}
			
			return false;
		}
	}
	
	/**
	 * Returns every equality that has the term on either side, each only once even when both sides
	 * name it.
	 */
	private List<BuiltInLiteral> getEqualitiesWithTerm(List<BuiltInLiteral> equalityLiterals, String term)
	{
		List<BuiltInLiteral> result = new LinkedList<BuiltInLiteral>();
		
		for(BuiltInLiteral bil : equalityLiterals)
		{
			if(bil.getLeftTermName().equals(term))
				result.add(bil);
			else if(bil.getRightTermName().equals(term))
				result.add(bil);
		}
		
		return result;
	}
	
	/**
	 * Same lookup as getForeignKeys, but an event literal is first unwrapped to its underlying
	 * predicate.
	 */
	public List<SQLForeignKey> getForeignkKeys(OrdinaryLiteral sourceLiteral)
	{
		String predicateName = sourceLiteral.getPredicateName();
		
		if(sourceLiteral.getPredicate() instanceof EventPredicate)
			predicateName = ((EventPredicate)sourceLiteral.getPredicate()).getPredicate().getName();
		
		return getForeignKeys(predicateName);
	}
}
