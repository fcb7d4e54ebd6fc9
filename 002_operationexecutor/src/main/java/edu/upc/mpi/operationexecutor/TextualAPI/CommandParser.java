/*
 * Parses one typed command of the form name(arg,arg,...) into an operation name and an argument
 * array, where an argument wrapped in braces becomes a nested array. The name is the text before
 * the first '('. The argument text is whatever lies between that '(' and the next '(', with its
 * last character dropped. For example "add(a,{b,c})" yields name "add" and arguments ["a",
 * ["b","c"]].
 */
package edu.upc.mpi.operationexecutor.TextualAPI;

import java.util.LinkedList;
import java.util.List;

public class CommandParser {

    private String opName;
    /**
     * Stays null when the command has no '(', e.g. "exit"; "op()" gives an empty array instead.
     */
    private Object[] arguments;

    public CommandParser(String command) {
        opName = command.split("\\(")[0];
        if(command.split("\\(").length >1){
            String argumentsStr = command.split("\\(")[1];
            argumentsStr = argumentsStr.substring(0, argumentsStr.length()-1);
            arguments = splitArguments(argumentsStr);
        }
    }
    
    public String getOperationName(){
        return opName;
    }
    
    public Object[] getArguments(){
        return arguments;
    }

    /**
     * Scans character by character and tracks brace depth, so commas inside braces do not split.
     * Spaces are kept, so "a, b" gives "a" and " b". An argument that contains a '{' is taken to
     * start with it and end with its matching '}', and its inner text is split recursively.
     */
    private Object[] splitArguments(String arguments) {
        if (arguments.isEmpty()) {
            return new Object[0];
        }
        List<Object> result = new LinkedList();
        int claudatorCounter = 0;
        boolean currentNeedsSplitting = false;
        String currentArgument = "";
        for (int i = 0; i < arguments.length(); i++) {
            char c = arguments.charAt(i);
            currentArgument += c;
            if (c == '{') {
                claudatorCounter++;
                currentNeedsSplitting = true;
            } else if (c == '}') {
                claudatorCounter--;
            } else if (c == ',') {
                if (claudatorCounter == 0) {
                    if (currentNeedsSplitting) {
                        // The accumulated text still ends with the comma, so two characters are
                        // cut from the end: "{b,c}," becomes "b,c".
                        String currentArgumentWithoutClaudators = currentArgument.substring(1, currentArgument.length()-2);
                        Object[] innerArguments = splitArguments(currentArgumentWithoutClaudators);
                         result.add(innerArguments);
                    } else {
                        currentArgument = currentArgument.substring(0, currentArgument.length()-1);
                        result.add(currentArgument);
                    }
                    currentNeedsSplitting = false;
                    currentArgument = "";
                }
            }
        }
        // The last argument has no trailing comma, so only the closing brace is cut here.
        if (currentNeedsSplitting) {
        String currentArgumentWithoutClaudators = currentArgument.substring(1, currentArgument.length()-1);
            Object[] innerArguments = splitArguments(currentArgumentWithoutClaudators);
                        result.add(innerArguments);
        } else {
            result.add(currentArgument);
        }
        return result.toArray();
    }

   
}
