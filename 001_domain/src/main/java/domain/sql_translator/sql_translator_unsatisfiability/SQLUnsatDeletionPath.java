/*
 * Flags a query as unsatisfiable when a positive deletion event directly follows a positive plain
 * base literal that maps to the same SQL table. Only adjacent literals are compared, and any other
 * literal between them resets the tracked predecessor.
 */
package domain.sql_translator.sql_translator_unsatisfiability;

import domain.sql_translator.LogicSchemaToSQLSchemaMap;

import edu.upc.mpi.augmented_logicschema.EventPredicate;
import edu.upc.mpi.logicschema.Literal;
import edu.upc.mpi.logicschema.OrdinaryLiteral;
import edu.upc.mpi.logicschema.Predicate;

import java.util.List;

public class SQLUnsatDeletionPath extends SQLUnsatisfiabilityRule
{
	public SQLUnsatDeletionPath(LogicSchemaToSQLSchemaMap map)
	{
		super(map);
	}
	
	@Override
	public boolean isUnsat(List<Literal> literals)
	{
		OrdinaryLiteral previousExistentialLiteral = null;
		
		for(Literal lit: literals)
		{
			if(lit instanceof OrdinaryLiteral)
			{
				OrdinaryLiteral currentOLiteral = (OrdinaryLiteral)lit;
				
				// Both literals must be positive, and the current one must be a deletion event
				// whose table equals the predecessor's table.
				if(previousExistentialLiteral != null && currentOLiteral.isPositive() && previousExistentialLiteral.isPositive() &&
						isDeletion(currentOLiteral) && areMappedToSameTable(currentOLiteral,previousExistentialLiteral))
					return true;
				
				// Only a base, non-event literal becomes the predecessor; events, non-base and
				// built-in literals clear it, so the order of the list decides the result.
				if(currentOLiteral.isBase() && !(currentOLiteral.getPredicate() instanceof EventPredicate))
					previousExistentialLiteral = currentOLiteral;
				else
					previousExistentialLiteral = null;
			}
			else
				previousExistentialLiteral = null;
		}
		
		return false;
	}
	
	private boolean isDeletion(OrdinaryLiteral oLiteral)
	{
		Predicate pred = oLiteral.getPredicate();
		
		if(pred instanceof EventPredicate)
			return !((EventPredicate)pred).getIsInsertion();
		else
			return false;
	}
	
	/**
	 * Casts without a check, so it may only run after isDeletion has confirmed an event predicate;
	 * the short-circuit && in the caller ensures this.
	 */
	private boolean areMappedToSameTable(OrdinaryLiteral delLiteral, OrdinaryLiteral existsLiteral)
	{
		Predicate pred = ((EventPredicate)delLiteral.getPredicate()).getPredicate();
		
		return getSQLTable(pred.getName()).equals(getSQLTable(existsLiteral.getPredicateName()));
	}
}
