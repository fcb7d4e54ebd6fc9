/*
 * Parses the behaviour file with the logic-schema parser and merges it with the augmented schema
 * into one complete schema. While merging, it records as operations the behaviour base predicates
 * that the augmented schema lacks and that are not argument predicates. getOperationNames returns
 * null until getCompleteSchemaSpecific has run.
 */
package edu.upc.mpi.operationexecutor.SchemaTranslator.LogicParser;

import edu.upc.mpi.logicschema.LogicConstraint;
import edu.upc.mpi.logicschema.LogicSchema;
import edu.upc.mpi.logicschema.Predicate;
import edu.upc.mpi.operationexecutor.SchemaTranslator.BehaviourSchemaTranslator;
import edu.upc.mpi.operationexecutor.logicoperationexecutor.ArgumentLiteralProcessor;
import edu.upc.mpi.parser.LogicSchemaParser;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class BehaviourSchemaLogicSchemaParser extends BehaviourSchemaTranslator {

    @Override
    protected LogicSchema getCompleteSchemaSpecific(LogicSchema augmentedSchema, File behaviourFile) {

        LogicSchemaParser parser = new LogicSchemaParser(behaviourFile);
        parser.parse();
        LogicSchema behaviourSchema = parser.getLogicSchema();

        LogicSchema temporalCompleteSchema = new LogicSchema();
        // Loaded first, so on a predicate name clash loadInto keeps the behaviour file's
        // predicate.
        loadInto(behaviourSchema, temporalCompleteSchema);
        
        // Replaced on each call, so the names come only from the most recently parsed behaviour
        // file.
        operationNames = new HashSet<String>();
        for (Predicate pred : temporalCompleteSchema.getAllBasePredicates()) {
            String predicateName = pred.getName();
            // Tested before the augmented schema is merged in, so only names the augmented schema
            // does not define are counted as operations.
            if(augmentedSchema.getPredicate(predicateName) == null && !isArgumentPredicate(pred.getName())) {
                operationNames.add(pred.getName());
            }
        }
        
        loadInto(augmentedSchema, temporalCompleteSchema);

        try {
            // Re-parsing the printed schema yields one consistent schema object instead of two
            // predicate sets linked together. The temporary file is deleted once parsed.
            Path p = Files.createTempFile("completeSchema", ".txt");
            temporalCompleteSchema.printSchema(p.toFile());

            parser = new LogicSchemaParser(p.toFile());
            parser.parse();
            Files.delete(p);
            return parser.getLogicSchema();
        } catch (Exception ex) {
            Logger.getLogger(BehaviourSchemaLogicSchemaParser.class.getName()).log(Level.SEVERE, null, ex);
            throw new IllegalStateException(ex);
        }
    }

    /**
     * Adds only predicates whose name the target lacks, so the first schema loaded wins on
     * duplicates; every constraint is passed to addConstraint.
     */
    private void loadInto(LogicSchema sourceSchema, LogicSchema targetSchema) {

        for (Predicate pred : sourceSchema.getAllPredicates()) {
            if (targetSchema.getPredicate(pred.getName()) == null) {
                targetSchema.addPredicate(pred);
            }
        }
        
        for(LogicConstraint constr : sourceSchema.getAllConstraints()) {
            targetSchema.addConstraint(constr);
        }

    }

    @Override
    public Set<String> getOperationNames() {
        return operationNames;
    }
    
    private boolean isArgumentPredicate(String name) {
        return ArgumentLiteralProcessor.getInstance().isArgumentPredicate(name);
    }

    private Set<String> operationNames;
}
