/*
 * Runs an interactive loop that reads operation calls from standard input and executes them
 * against a process executor. The executor is built from four files given as command-line
 * arguments, in the order UML schema, behaviour schema, database connection and schema-to-data
 * map. Each line is parsed by CommandParser into a name and arguments and passed to the executor,
 * and any returned tuples are printed. A line whose operation name is "exit" ends the loop and
 * closes the executor.
 */
package edu.upc.mpi.operationexecutor.TextualAPI;

import edu.upc.mpi.logicschema.Atom;
import edu.upc.mpi.operationexecutor.Controller;
import edu.upc.mpi.operationexecutor.logicoperationexecutor.ProcessExecutor;
import edu.upc.mpi.operationexecutor.logicoperationexecutor.UserVisibleException;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;

public class Main {
    
    private static String EXIT = "exit";

   

    public static void main(String[] args) throws IOException, Exception {
        File umlSchema = new File(args[0]);
        File behaviourSchema = new File(args[1]);
        File dbConnection = new File(args[2]);
        File umlSchemaToDataMap = new File(args[3]);
        // These checks run only when the JVM has assertions enabled; otherwise they are skipped.
        assert umlSchema.exists();
        assert behaviourSchema.exists();
        assert dbConnection.exists();
        assert umlSchemaToDataMap.exists();

        Controller controller = new Controller(umlSchema, behaviourSchema, dbConnection, umlSchemaToDataMap);
        ProcessExecutor pExecutor = controller.createProcessExecutor();
        
        System.out.println("Available operations: ");
        for(String opName : controller.getOperationNames()){
            System.out.println(" " + opName);
        }


        BufferedReader br = new BufferedReader(new InputStreamReader(System.in));
        String opName = "";
        while (!opName.equals(EXIT)) {
            System.out.println("\n\nWrite one of the operations or "+EXIT);
            String command = br.readLine();
            CommandParser commandParser = new CommandParser(command);
            opName = commandParser.getOperationName();
            if(opName.equals(EXIT)){
                break;
            }
            Object[] arguments = commandParser.getArguments();
            // Errors meant for the user print just their message, and any other exception prints a
            // stack trace. In both cases the loop goes on to the next command.
            try {
                List<Atom> result = pExecutor.executeOperation(opName, arguments);
                printResult(result);
            } catch (UserVisibleException uve) {
                System.out.println(uve.getMessage());
            } catch (Exception ex){
                System.out.println("UNEXPECTED ERROR");
                ex.printStackTrace();
            }
            
        }
        // Reached after "exit" breaks the loop, so the executor is closed once at the end of the
        // session.
        pExecutor.close();
    }

     /**
      * Prints nothing for a null or empty result, otherwise one line per atom.
      */
     private static void printResult(List<Atom> result) {
         if(result != null && !result.isEmpty()){
             for(Atom a:result){
                 System.out.println("Returned tuple: " +a);
             }
         }
    }
    


 
   
}
