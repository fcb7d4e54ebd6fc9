/*
 * Runs SQL text over JDBC, using the first line of the connection file as the URL passed to
 * DriverManager. establishConnection must be called before executeStatement, since the connection
 * field is only set there. Text starting with SELECT runs as a single query. Any other text is
 * split on semicolons and sent as one batch.
 */
package edu.upc.mpi.operationexecutor.dataservice.sql;

import edu.upc.mpi.operationexecutor.dataservice.DataController;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.sql.BatchUpdateException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;

public class SQLDataController extends DataController<ResultSet> {

    private Connection connection;

    private final String connectionString;

    public SQLDataController(File dbConnection) throws IOException {
        super(dbConnection);
        List<String> lines = Files.readAllLines(dbConnection.toPath());
        connectionString = lines.get(0);
    }
    
    @Override
    public void establishConnection() throws Exception {
        connection = DriverManager.getConnection(connectionString);
    }

    @Override
    public void closeConnection() throws Exception {
        connection.close();
    }

    @Override
    public ResultSet executeStatement(String statement) throws Exception {
        // Empty text returns null without touching the connection, so a translator may produce ""
        // when there is nothing to do.
        if(statement.isEmpty()){
            return null;
        }
        
        Statement s = connection.createStatement();
        System.out.println("SQL statements: ");
        System.out.println(statement);

        // The check is case-sensitive and allows no leading spaces, so "select ..." or " SELECT
        // ..." takes the batch route.
        if(isQuery(statement)){
            // Closing the result set closes the statement too.
            s.closeOnCompletion();
            return s.executeQuery(statement);
        }
        
        // A semicolon inside a quoted value does not end a statement.
        for(String batchStatement: statement.split(";(?=(?:[^\"']++|\"[^\"]*+\"|'[^']*+')*+$)")){
            // Skips pieces with no letter, such as the newline left after a final semicolon in
            // "DELETE FROM t;\n".
            if(containsSomeCharacther(batchStatement)){
                s.addBatch(batchStatement);
            }
        }
        try{
        s.executeBatch();
        return s.getResultSet();
        }catch(BatchUpdateException bue){
            System.out.println("Problems with the following statement: ");
            System.out.println(statement);
            throw bue;
        } finally {
            s.close();
        }
         
    }

    private boolean isQuery(String statement) {
        return statement.startsWith("SELECT");
    }

    /**
     * True when the text holds at least one ASCII letter a to z after lowercasing; null counts as
     * none.
     */
    private boolean containsSomeCharacther(String s) {
        if (s == null) {
            return false;
        }
        String lowerS = s.toLowerCase();
        String[] abc = {"a", "b", "c", "d", "e", "f", "g", "h", "i", "j", "k", "l", "m", "n", "o", "p", "q", "r", "s", "t", "u", "v", "w", "x", "y", "z"};
        for (int i = 0; i < abc.length; i++) {
            if (lowerS.contains(abc[i])) {
                return true;
            }
        }
        return false;

    }

}
