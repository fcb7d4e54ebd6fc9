/*
 * Binds the factory to SQL. The connection file becomes an SQLDataController and the map file an
 * SQLLogicDataTranslator, both working with JDBC ResultSet values. Reading errors surface as
 * IOException, which the base class logs before returning null.
 */
package edu.upc.mpi.operationexecutor.dataservice.sql;

import edu.upc.mpi.operationexecutor.dataservice.DataController;
import edu.upc.mpi.operationexecutor.dataservice.LogicDataControllerFactory;
import edu.upc.mpi.operationexecutor.dataservice.LogicDataTranslator;

import java.io.File;
import java.io.IOException;
import java.sql.ResultSet;

public class SQLDataControllerFactory extends LogicDataControllerFactory<ResultSet>{    


    public SQLDataControllerFactory(File dbConnectionFile, File schemaToDataMap) {
        super(dbConnectionFile,schemaToDataMap);
    }

    @Override
    protected DataController<ResultSet> getDataController(File dbConnectionFile) throws IOException {
        return new SQLDataController(dbConnectionFile);
    }

    @Override
    protected LogicDataTranslator<ResultSet> getLogicDataTranslator(File schemaToDataMap) throws IOException {
        return new SQLLogicDataTranslator(schemaToDataMap);
    }
}
