/*
 * Template for building a LogicDataController. Subclasses supply the DataController and the
 * LogicDataTranslator from the connection and map files, and getLogicDataController wires them
 * together.
 */
package edu.upc.mpi.operationexecutor.dataservice;

import edu.upc.mpi.operationexecutor.dataservice.sql.SQLDataControllerFactory;

import java.io.File;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class LogicDataControllerFactory<T> {

    private File dbConnectionFile;
    private File schemaToDataMap;

    public LogicDataControllerFactory(File dbConnectionFile, File schemaToDataMap) {
        this.dbConnectionFile = dbConnectionFile;
        this.schemaToDataMap = schemaToDataMap;
    }

    /**
     * Returns null instead of throwing when either part cannot be built or the connection cannot
     * be opened, after logging the exception, so callers must check for null.
     */
    public LogicDataController<T> getLogicDataController() {
        try {
            DataController dataController = getDataController(dbConnectionFile);
            LogicDataTranslator logicTranslator = getLogicDataTranslator(schemaToDataMap);
            return new LogicDataController<>(dataController, logicTranslator);
        } catch (IOException ex) {
            Logger.getLogger(SQLDataControllerFactory.class.getName()).log(Level.SEVERE, null, ex);
        } catch (Exception ex) {
            ex.printStackTrace();
            Logger.getLogger(SQLDataControllerFactory.class.getName()).log(Level.SEVERE, null, ex);
        }
        // Only reached after an exception was logged.
        return null;
    }

    protected abstract DataController<T> getDataController(File dbConnectionFile) throws Exception;

    protected abstract LogicDataTranslator<T> getLogicDataTranslator(File schemaToDataMap) throws Exception;
}
