/*
 * Repairs violations returned as rows of an SQL query. For each row, arguments are built from
 * mapped columns or a random value, the repair operation runs, and all registered dependent RGDs
 * are re-executed.
 */
package edu.upc.mpi.operationexecutor.rgds;

import edu.upc.mpi.operationexecutor.dataservice.sql.SQLDataController;
import edu.upc.mpi.operationexecutor.logicoperationexecutor.DelayedProcessExecutor;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class SQLBasedRGD implements RGD {
	private DelayedProcessExecutor instance;
	private SQLDataController sqlDataController;
	private String sqlStatement;
	/**
	 * Entry i gives the JDBC column, counted from 1, for argument i, and null means a random value
	 * from statementForRandomValue. Example: [1, null] passes column 1 and then a random id.
	 */
	private List<Integer> parametersMap;
	private String operationName;
	
	private List<RGD> potentiallyViolatedRGDs;
	
	private String statementForRandomValue;
	
	public SQLBasedRGD(	DelayedProcessExecutor instance,
			            SQLDataController controller, 
			            String statement,
			            List<Integer> parametersMap, 
			            String operationName,
			            String statementForRandomValue) {
		this.instance = instance;
		this.sqlDataController = controller;
		this.sqlStatement = statement;
		this.parametersMap = parametersMap;
		this.operationName = operationName;
		
		this.potentiallyViolatedRGDs = new ArrayList<RGD>();
		
		this.statementForRandomValue = statementForRandomValue;
	}
	
	@Override
	public void addPotentialViolator(RGD potentiallyViolated) {
		this.potentiallyViolatedRGDs.add(potentiallyViolated);
	}

	@Override
	public void execute() throws SQLException, Exception {
		try (ResultSet rs = sqlDataController.executeStatement(sqlStatement)) {
			while (rs.next()) {
				String[] args = new String[parametersMap.size()];
				for (int i = 0; i < args.length; ++i) {
					Integer indexOfResultSet = parametersMap.get(i);
					if (indexOfResultSet != null) {
						args[i] = rs.getString(indexOfResultSet);
					}
					else {
						args[i] = this.getRandomValue();
					}
				}
				this.instance.executeOperation(this.operationName, args);
				// Dependents run while this result set is still open, before the next row is read.
				for (RGD rgd : this.potentiallyViolatedRGDs) {
					rgd.execute();
				}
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
		// Throws IllegalArgumentException if the random-value statement returns no rows, because
		// nextInt(0) is rejected.
		return ids.get((new Random()).nextInt(max));
	}
}
