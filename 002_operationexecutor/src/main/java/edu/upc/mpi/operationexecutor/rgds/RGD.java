/*
 * Contract shared by repair rules that execute and chain to dependents.
 */
package edu.upc.mpi.operationexecutor.rgds;

public interface RGD {
	public void addPotentialViolator(RGD potentiallyViolated);
	public void execute() throws Exception;
}
