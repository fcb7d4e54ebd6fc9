/*
 * Flags a query as unsatisfiable when it pairs an insertion event with a plain positive literal
 * that maps to the same SQL table and has the same first term. Each unordered pair of positive
 * ordinary literals is tested once, and the first match ends the search.
 */
package domain.sql_translator.sql_translator_unsatisfiability;

import domain.sql_translator.LogicSchemaToSQLSchemaMap;

import edu.upc.mpi.augmented_logicschema.EventPredicate;
import edu.upc.mpi.logicschema.Literal;
import edu.upc.mpi.logicschema.OrdinaryLiteral;
import edu.upc.mpi.logicschema.Predicate;

import java.util.List;

public class SQLUnsatAttModification extends SQLUnsatisfiabilityRule
{
	public SQLUnsatAttModification(LogicSchemaToSQLSchemaMap map)
	{
		super(map);
	}
	
	@Override
	public boolean isUnsat(List<Literal> literals)
	{
		for(int i = 0; i < literals.size(); i++)
		{
			Literal litI = literals.get(i);
			
			if(litI instanceof OrdinaryLiteral)
			{
				OrdinaryLiteral oLitI = (OrdinaryLiteral)litI;
				
				if(oLitI.isPositive())
				{
					for(int j = i + 1; j < literals.size(); j++)
					{
						Literal litJ = literals.get(j);
						
						if(litJ instanceof OrdinaryLiteral)
						{
							OrdinaryLiteral oLitJ = (OrdinaryLiteral)litJ;
								
							// All four conditions must hold. For example, an insertion event over
							// p with terms (x, y) and a plain literal q with terms (x, z), where p
							// and q both map to table T, match.
							if(oLitJ.isPositive() && oneIsInsertionEvent(oLitI,oLitJ) && refersSameTable(oLitI,oLitJ) && joinPrimaryKeys(oLitI,oLitJ))
								return true;
						}
					}
				}
			}
		}
		
		return false;
	}
	
	/**
	 * True only when exactly one literal uses an insertion event and the other is not an event at
	 * all; two events, or a deletion event, never qualify.
	 */
	private boolean oneIsInsertionEvent(OrdinaryLiteral oLitI, OrdinaryLiteral oLitJ)
	{
		return ((oLitI.getPredicate() instanceof EventPredicate && ((EventPredicate)oLitI.getPredicate()).getIsInsertion() && (!(oLitJ.getPredicate() instanceof EventPredicate)))
				||(oLitJ.getPredicate() instanceof EventPredicate && ((EventPredicate)oLitJ.getPredicate()).getIsInsertion() &&
						(!(oLitI.getPredicate() instanceof EventPredicate))));
	}
	
	/**
	 * Unwraps an event predicate to the predicate it refers to, so events and plain literals go
	 * through the same table lookup.
	 */
	private Predicate getUnderlyingPredicate(OrdinaryLiteral lit)
	{
		Predicate pred = lit.getPredicate();
		
		if(lit.getPredicate() instanceof EventPredicate)
			pred = ((EventPredicate)lit.getPredicate()).getPredicate();
		
		return pred;
	}
	
	private boolean refersSameTable(OrdinaryLiteral oLitI, OrdinaryLiteral oLitJ)
	{
		Predicate predI = getUnderlyingPredicate(oLitI);
		Predicate predJ = getUnderlyingPredicate(oLitJ);
		
		return getSQLTable(predI.getName()).equals(getSQLTable(predJ.getName()));
	}
	
	/**
	 * Compares only the terms at position 0, using the terms' own equals; equalities stated
	 * elsewhere in the query are not followed here.
	 */
	private boolean joinPrimaryKeys(OrdinaryLiteral oLitI, OrdinaryLiteral oLitJ)
	{
		return oLitI.getTerm(0).equals(oLitJ.getTerm(0));
	}
}
