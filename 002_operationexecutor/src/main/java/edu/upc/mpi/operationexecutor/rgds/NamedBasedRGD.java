/*
 * Repairs violations found by running a named operation: each returned atom is turned into
 * arguments for a repair operation, which is executed, and then every registered dependent RGD is
 * re-run because the repair may have violated it. Arguments come from the atom's terms or, where
 * no index is mapped, from a random row of a second SQL statement.
 */
package edu.upc.mpi.operationexecutor.rgds;

import edu.upc.mpi.logicschema.Atom;
import edu.upc.mpi.operationexecutor.dataservice.sql.SQLDataController;
import edu.upc.mpi.operationexecutor.logicoperationexecutor.DelayedProcessExecutor;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class NamedBasedRGD implements RGD {
	private DelayedProcessExecutor instance;
	
	private SQLDataController sqlDataController;
	private String rgdName;
	/**
	 * One entry per repair argument: a term index into the violation atom, or null to draw a
	 * random value.
	 */
	private List<Integer> parametersMap;
	private String repairOperationName;
	
	private List<RGD> potentiallyViolatedRGDs;
	
	private String statementForRandomValue;
	
	public NamedBasedRGD(	DelayedProcessExecutor instance,
							SQLDataController controller,
							String rgdName,
							List<Integer> parametersMap, 
							String operationName,
							String statementForRandomValue) {
		this.instance = instance;
		this.sqlDataController = controller;
		this.rgdName = rgdName;
		this.parametersMap = parametersMap;
		this.repairOperationName = operationName;
		
		this.potentiallyViolatedRGDs = new ArrayList<RGD>();
		
		this.statementForRandomValue = statementForRandomValue;
	}
	
	@Override
	public void addPotentialViolator(RGD potentiallyViolated) {
		this.potentiallyViolatedRGDs.add(potentiallyViolated);
	}
	
	@Override
	public void execute() throws SQLException, Exception {
		List<Atom> violations = instance.executeOperation(rgdName, new String[0]);
		for (Atom violation : violations) {
			String[] args = new String[parametersMap.size()];
			for (int i = 0; i < args.length; ++i) {
				Integer indexOfResultSet = parametersMap.get(i);
				if (indexOfResultSet != null) {
					args[i] = violation.getTerm(indexOfResultSet).getName();
				}
				else {
					args[i] = this.getRandomValue();
				}
			}
			this.instance.executeOperation(this.repairOperationName, args);
			// Dependents run synchronously, once per repaired violation, before the next violation
			// is handled.
			for (RGD rgd : this.potentiallyViolatedRGDs) {
				rgd.execute();
			}
		} 
	}
	
	private String getRandomValue() throws Exception {
		List<String> ids = new ArrayList<String>();
		try (ResultSet rs = sqlDataController.executeStatement(statementForRandomValue)) {
			while(rs.next()) {
				ids.add(rs.getString(1));
			}
		}
		int max = ids.size();
		// Picks uniformly among the first-column values; with no rows, nextInt(0) throws
		// IllegalArgumentException.
		return ids.get((new Random()).nextInt(max));
	}

}
