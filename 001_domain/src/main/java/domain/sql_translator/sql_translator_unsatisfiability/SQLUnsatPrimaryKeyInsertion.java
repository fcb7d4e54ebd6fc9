/*
 * Flags a query as unsatisfiable when an insertion event, on a predicate the schema marks as
 * representing a primary key, shares its first term with a plain literal of the same SQL table.
 * Each pair of positive literals that report isBase is checked in list order, and the sat flag
 * stops both loops at the first conflict.
 */
package domain.sql_translator.sql_translator_unsatisfiability;

import domain.sql_translator.LogicSchemaToSQLSchemaMap;

import edu.upc.mpi.augmented_logicschema.EventPredicate;
import edu.upc.mpi.logicschema.Literal;
import edu.upc.mpi.logicschema.OrdinaryLiteral;
import edu.upc.mpi.logicschema.Predicate;

import java.util.List;

public class SQLUnsatPrimaryKeyInsertion extends SQLUnsatisfiabilityRule
{
	public SQLUnsatPrimaryKeyInsertion(LogicSchemaToSQLSchemaMap map)
	{
		super(map);
	}
	
	@Override
	public boolean isUnsat(List<Literal> literals)
	{
		// sat starts true and turns false on the first conflicting pair. Both loop conditions test
		// it, so the search ends there and its negation is returned.
		boolean sat = true;
		
		for(int i = 0; i < literals.size() && sat; i++)
		{
			Literal litI = literals.get(i);
			
			if(litI instanceof OrdinaryLiteral && isPositiveAndBase((OrdinaryLiteral) litI))
			{
				OrdinaryLiteral olitI = (OrdinaryLiteral)litI;
				
				for(int j = i + 1; j < literals.size() && sat; j++)
				{
					Literal litJ = literals.get(j);
					
					if(litJ instanceof OrdinaryLiteral && isPositiveAndBase((OrdinaryLiteral) litJ))
					{
						OrdinaryLiteral olitJ = (OrdinaryLiteral) litJ;
						
						// All three checks run for every pair even when one has already failed;
						// the table check goes through the schema map each time.
						boolean sameTable = checkRefersToSameRealTable(olitI, olitJ);
						boolean onePrimaryKeyEvent = checkOnePrimaryKeyEvent(olitI, olitJ);
						boolean joinsPrimaryKey = checkJoinsPrimaryKey(olitI, olitJ);
						
						boolean unsat = sameTable && onePrimaryKeyEvent && joinsPrimaryKey;
						 
						sat = sat && !unsat;
					}
				}
			}
		}
		
		return !sat;
	}
	
	private String getUnderlyingTable(OrdinaryLiteral olit)
	{
		Predicate pred = olit.getPredicate();
		
		if(pred instanceof EventPredicate)
		{
			EventPredicate eventPred = (EventPredicate)pred;
			pred = eventPred.getPredicate();
		}
		
		return getSQLTable(pred.getName());
	}
	
	private boolean checkRefersToSameRealTable(OrdinaryLiteral olitI, OrdinaryLiteral olitJ)
	{
		String tableI = getUnderlyingTable(olitI);
		String tableJ = getUnderlyingTable(olitJ);
		
		return tableI.equals(tableJ);
	}
	
	/**
	 * True only for an insertion event whose underlying predicate the schema map marks as
	 * representing a primary key; deletions and plain literals give false.
	 */
	private boolean isPrimaryKeyInsertion(OrdinaryLiteral olit)
	{
		if(olit.getPredicate() instanceof EventPredicate)
		{
			EventPredicate eventPred = (EventPredicate)olit.getPredicate();
			
			return eventPred.getIsInsertion() && getPredicateRepresentsPrimaryKey(eventPred.getPredicate().getName());
		}
		
		return false;
	}
	
	/**
	 * Exactly one side must be such an insertion and the other a non-event literal; two insertion
	 * events never count.
	 */
	private boolean checkOnePrimaryKeyEvent(OrdinaryLiteral olitI, OrdinaryLiteral olitJ)
	{
		return (isPrimaryKeyInsertion(olitI) && !(olitJ.getPredicate() instanceof EventPredicate))
				|| (isPrimaryKeyInsertion(olitJ) && !(olitI.getPredicate() instanceof EventPredicate));
	}
	
	/**
	 * Compares position 0 only, through the terms' equals; unlike the foreign-key rule, no
	 * equality literals are followed.
	 */
	private boolean checkJoinsPrimaryKey(OrdinaryLiteral olitI, OrdinaryLiteral olitJ)
	{
		return olitI.getTerm(0).equals(olitJ.getTerm(0));
	}
	
	private boolean isPositiveAndBase(OrdinaryLiteral ordinaryLiteral)
	{
		return ordinaryLiteral.isPositive() && ordinaryLiteral.isBase();
	}
}
