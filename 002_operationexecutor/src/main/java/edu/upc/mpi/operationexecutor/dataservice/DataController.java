/*
 * Abstract base for a data store reached through a connection file, where T is the raw result type
 * returned when a statement text is executed; subclasses define opening, closing and execution.
 */
package edu.upc.mpi.operationexecutor.dataservice;

import java.io.File;

public abstract class  DataController<T> {

    private final File dbConnection;

    public DataController(File dbConnection) {
        this.dbConnection = dbConnection;
    }
    
    public abstract void establishConnection() throws Exception;

    public abstract void closeConnection() throws Exception;

    public abstract T executeStatement(String statement) throws Exception;
}
