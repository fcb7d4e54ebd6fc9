/*
 * Runs a scripted demo by building a controller from four files under playlistDEMO, plus an
 * anonymous initializer/finalizer that fills and empties the album, artist and track tables over
 * SQL. It then gets a process executor from the controller and calls three named operations in a
 * fixed order. The finally block closes both objects even if an operation throws.
 */
package edu.upc.mpi.operationexecutorDEMO;

import edu.upc.mpi.operationexecutor.Controller;
import edu.upc.mpi.operationexecutor.DataInitializerFinalizer;
import edu.upc.mpi.operationexecutor.dataservice.sql.SQLDataController;
import edu.upc.mpi.operationexecutor.logicoperationexecutor.ProcessExecutor;

import java.io.File;

public class Main {

	public static void main(String[] args) throws Exception {

		// Relative paths, so they resolve against the working directory the demo is started from.
		File umlSchema = new File("playlistDEMO/playlist.db");
		File behaviourSchema = new File("playlistDEMO/playlist-behaviour.db");                 
		File dbConnection = new File("playlistDEMO/playlist-db-connection.txt");               
		File umlSchemaToDataMap = new File("playlistDEMO/playlist-map.txt");                   

    DataInitializerFinalizer dataInitializer = new DataInitializerFinalizer() {	
  // Built when the anonymous object is created and shared by initData and finalizeData, each of
  // which opens and closes its own connection.
  SQLDataController sqlDataController = new SQLDataController(dbConnection);
  public void initData() throws Exception {
	  String sqlStatement="";
	  sqlStatement = sqlStatement + "INSERT INTO `album` VALUES ('Jazz','2015-10-10','Queen'),('A Night At The Opera','2015-10-10','Queen');";
	  sqlStatement = sqlStatement + "INSERT INTO `artist` VALUES ('Queen',1);";
	  // The album names in the track rows match the two album rows inserted above.
	  sqlStatement = sqlStatement + "INSERT INTO `track` VALUES (1,'Do not stop me now',2,'Jazz',NULL),(1,'Bohemian Rhapsody',2,'A Night At The Opera',NULL),(2,'Bicycle Race',2,'Jazz',NULL);";
	  sqlDataController.establishConnection();
	  // All INSERTs go in one string as a single statement call, so the controller must accept
	  // several semicolon-separated statements. The connection is closed even when it throws.
	  try {
	    sqlDataController.executeStatement(sqlStatement);
	  } finally {
	    sqlDataController.closeConnection();
	  }
}     
  public void finalizeData() throws Exception {
	  String sqlStatement="";
	  // Truncation is batched into one string, as with the inserts, so it also relies on
	  // multi-statement execution.
	  sqlStatement = sqlStatement + "truncate table `album`;";
	  sqlStatement = sqlStatement + "truncate table `artist`;";
	  sqlStatement = sqlStatement + "truncate table `track`;";
	  sqlDataController.establishConnection();
	  try {
	    sqlDataController.executeStatement(sqlStatement);
	  } finally {
	    sqlDataController.closeConnection();
	  }
}
  };
  
  Controller controller = new Controller(umlSchema, behaviourSchema, dbConnection, umlSchemaToDataMap, dataInitializer); 
  ProcessExecutor processExecutor = controller.createProcessExecutor();
  try {
  	String opName;
  	Object[] arguments;
      
    opName = "artistselected";
    arguments = new String[] {"Queen"};
    processExecutor.executeOperation(opName, arguments);
      
    opName = "tracksandplnameselected";
  	// One String followed by a nested empty Object array, which is why this is Object[] rather
  	// than String[].
  	arguments = new Object[2];
		arguments[0] = "MyPlaylist";
		arguments[1] = new Object[0];
    processExecutor.executeOperation(opName, arguments);
      
    opName = "buildplaylist";
    // An empty array passes zero arguments.
    arguments = new String[0];
    processExecutor.executeOperation(opName, arguments);
      
  } finally {
  	// The executor is closed before the controller that created it.
  	processExecutor.close();
  	controller.close();
  }
	}
}
