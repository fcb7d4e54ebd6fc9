package edu.upc.mpi.operationexecutorDEMO;

import edu.upc.mpi.operationexecutor.Controller;
import edu.upc.mpi.operationexecutor.DataInitializerFinalizer;
import edu.upc.mpi.operationexecutor.dataservice.sql.SQLDataController;
import edu.upc.mpi.operationexecutor.logicoperationexecutor.ProcessExecutor;

import java.io.File;

public class Main
{

   public static void main( String[] args ) throws Exception
   {

      /*************************************************************************
       * STEP 1: Define and initialize the following entities:
       * (a) The UML association diagram which contains the data structure,
       * (b) the UML behaviour diagram which contains the operations to be executed,
       * (c) the database settings,
       * (d) the file containing the mapping between UML schema and the data,
       * (e) the implementation for your DataInitializerFinalizer.
       ************************************************************************/
      File umlSchema                    = new File( "playlist.db" );                 // (a)
      File behaviourSchema              = new File( "playlist-behaviour.db" );       // (b)
      File dbConnection                 = new File( "connection.txt" );              // (c)
      File umlSchemaToDataMap           = new File( "map.txt" );                     // (d)
      DataInitializerFinalizer dataInitializer = new DataInitializerFinalizer(){     // (e)
         @Override
         public void initData() throws Exception
         {
            // The following SQL statement populates the playlist database.
            // At this point developers can save their own database inserts.
            // The following code is written with hardcoded data, but could follow any logic.

            String sqlStatement = "";
            // All inserts are joined into one string and run in a single executeStatement call, so
            // each must end with a semicolon to stay a separate statement.
            sqlStatement += "INSERT INTO `album` VALUES ('Jazz','2015-10-10','Queen'),('A Night At The Opera','2015-10-10','Queen');";
            sqlStatement += "INSERT INTO `artist` VALUES ('Queen',1);";
            sqlStatement += "INSERT INTO `track` VALUES (1,'Do not stop me now',2,'Jazz',NULL),(1,'Bohemian Rhapsody',2,'A Night At The Opera',NULL),(2,'Bicycle Race',2,'Jazz',NULL);";

            // The anonymous class reads dbConnection from main, which works only because that
            // variable is never reassigned.
            SQLDataController sqlDataController = new SQLDataController( dbConnection );
            sqlDataController.establishConnection();
            // The connection is closed even when executeStatement throws.
            try
            {
               sqlDataController.executeStatement( sqlStatement );
            }
            finally
            {
               sqlDataController.closeConnection();
            }

         }

         @Override
         public void finalizeData() throws Exception
         {
            // Nothing to undo: this demo never closes the controller.
         }
      };

      /*************************************************************************
       * STEP 2: initialize the Controller entity with the entities defined in STEP 1
       ************************************************************************/
      Controller controller = new Controller( umlSchema, behaviourSchema, dbConnection, umlSchemaToDataMap, dataInitializer );

      /*************************************************************************
       * STEP 3: execute an operation
       * The following code executes the ArtistSelected operation and after that the BuildPlaylist one.
       ************************************************************************/
      ProcessExecutor processExecutor = controller.createProcessExecutor();
      try
      {
         String opName = "artistselected";
         // The array is a String[] seen through an Object[] reference, so storing a non-String
         // element in it later would throw ArrayStoreException.
         Object[] arguments = new String[]{ "Queen" };
         processExecutor.executeOperation( opName, arguments );

         // This call runs after artistselected on the same executor, so it sees whatever state that
         // first operation left behind.
         opName      = "buildplaylist";
         // An empty array, not null, is passed when the operation takes no arguments.
         arguments   = new String[]{ };
         processExecutor.executeOperation( opName, arguments );
      }
      finally
      {
         // Close the executor only after the last operation, since both calls share it, and
         // also when one of them throws.
         processExecutor.close();
      }

   }
}
