/*
 * Builds everything needed to run operations in its constructor. It parses the UML schema file
 * into a logic schema, augments and normalizes it, and merges that with the behaviour file into a
 * complete schema. From the complete schema and the behaviour file's operation names it creates a
 * shared thread manager and a conflict analyzer, then runs the data initializer. The factory
 * methods then hand out executors that share the normalized schema and the manager, each with its
 * own data controller and a process-wide ID.
 */
package edu.upc.mpi.operationexecutor;

import edu.upc.mpi.augmented_logicschema.LogicSchemaAugmenter;
import edu.upc.mpi.logicschema.LogicSchema;
import edu.upc.mpi.logicschema_normalizer.LogicSchemaNormalizer;
import edu.upc.mpi.operationexecutor.SchemaTranslator.BehaviourSchemaTranslator;
import edu.upc.mpi.operationexecutor.SchemaTranslator.LogicParser.LogicSchemaParserFactory;
import edu.upc.mpi.operationexecutor.SchemaTranslator.SchemaTranslatorFactory;
import edu.upc.mpi.operationexecutor.SchemaTranslator.UMLSchemaTranslator;
import edu.upc.mpi.operationexecutor.dataservice.LogicDataController;
import edu.upc.mpi.operationexecutor.dataservice.LogicDataControllerFactory;
import edu.upc.mpi.operationexecutor.dataservice.sql.SQLDataControllerFactory;
import edu.upc.mpi.operationexecutor.logicoperationexecutor.DelayedProcessExecutor;
import edu.upc.mpi.operationexecutor.logicoperationexecutor.ProcessExecutor;
import edu.upc.mpi.operationexecutor.opconflictsanalyzer.OperationConflictAnalyzer;
import edu.upc.mpi.operationexecutor.threads.OperationExecutionThreadManager;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public class Controller {

    private LogicSchema augmentedSchema;

    private LogicSchema completeSchema;

    private OperationExecutionThreadManager manager;

    private OperationConflictAnalyzer opConflictAnalyzer;

    private final LogicDataControllerFactory dataControllerFactory;

    private final DataInitializerFinalizer dataInitFin;

    /**
     * Static, so executor IDs are unique across every Controller in the process, starting at 1.
     */
    private static final AtomicInteger artifactIDcount = new AtomicInteger();

    public Controller(File umlSchema, File behaviourSchema, File dbConnection, File umlSchemaToDataMap) throws Exception {
        // Uses the no-op initializer, so construction leaves the stored data untouched.
        this(umlSchema, behaviourSchema, dbConnection, umlSchemaToDataMap, new EmptyDataInitializerFinalizer());
    }

    public Controller(File umlSchema, File behaviourSchema, File dbConnection, File umlSchemaToDataMap, DataInitializerFinalizer dataInit) throws Exception {
        // These checks are assert statements, so they run only when the JVM has assertions
        // enabled.
        checkExists(umlSchema);
        checkExists(behaviourSchema);
        checkExists(dbConnection);
        checkExists(umlSchemaToDataMap);

        SchemaTranslatorFactory schemaTranslatorFactory = new LogicSchemaParserFactory();

        UMLSchemaTranslator umlSchemaTranslator = schemaTranslatorFactory.getUMLSchemaTranslator();
        LogicSchema logicSchema = umlSchemaTranslator.getLogicSchema(umlSchema);

        LogicSchemaAugmenter augmenter = new LogicSchemaAugmenter(logicSchema);
        augmenter.augment();
        // The augmenter returns a new schema object rather than changing logicSchema in place.
        augmentedSchema = augmenter.getAugmentedLogicSchema();

        LogicSchemaNormalizer normalizer = new LogicSchemaNormalizer(augmentedSchema);
        normalizer.normalize();
        // Overwrites augmentedSchema with the normalized result, so getAugmentedSchema and every
        // executor see the normalized schema, not the raw augmented one.
        augmentedSchema = normalizer.getNormalizedLogicSchema();

        BehaviourSchemaTranslator behaviourSchemaTranslator = schemaTranslatorFactory.getBehaviourSchemaTranslator();
        // Must run before getOperationNames is called on this translator, because the operation
        // names are collected while the behaviour file is parsed.
        completeSchema = behaviourSchemaTranslator.getCompleteSchema(augmentedSchema, behaviourSchema);

        // Each executor later asks this factory for a fresh LogicDataController, so executors do
        // not share a data controller.
        dataControllerFactory = new SQLDataControllerFactory(dbConnection, umlSchemaToDataMap);

        manager = new OperationExecutionThreadManager(completeSchema, behaviourSchemaTranslator.getOperationNames());

        opConflictAnalyzer = new OperationConflictAnalyzer(completeSchema, behaviourSchemaTranslator.getOperationNames());
        // Conflicts are computed once here, and getConflicts only reads the stored result.
        opConflictAnalyzer.analyzeConflicts();

        dataInitFin = dataInit;
        // Runs last, so initData is never called if any schema step above throws.
        dataInitFin.initData();
    }

    public ProcessExecutor createProcessExecutor() throws Exception {
        LogicDataController logicDataController = dataControllerFactory.getLogicDataController();
        // The counter is shared with createDelayedProcessExecutor; for example, a normal executor
        // created after one delayed executor gets ID 2.
        return new ProcessExecutor(artifactIDcount.incrementAndGet(), augmentedSchema, logicDataController, manager);
    }

    public DelayedProcessExecutor createDelayedProcessExecutor() throws Exception {
        LogicDataController logicDataController = dataControllerFactory.getLogicDataController();
        return new DelayedProcessExecutor(artifactIDcount.incrementAndGet(), augmentedSchema, logicDataController, manager);
    }

    public Set<String> getOperationNames() {
        return manager.getOperationNames();
    }

    public LogicSchema getCompleteSchema() {
        return completeSchema;
    }

    public LogicSchema getAugmentedSchema() {
        return augmentedSchema;
    }

    /**
     * Returns the analyzer's answer for opName unchanged.
     */
    public Map<String, List<Integer>> getConflicts(String opName) {
        return opConflictAnalyzer.getConflicts(opName);
    }

    private void checkExists(File file) {
        assert file != null : "File should not be null";
        assert file.exists() : "File does not exist: " + file.getAbsolutePath();
    }
    
    /**
     * Delegates to the data finalizer passed at construction.
     */
    public void close() throws Exception {
        dataInitFin.finalizeData();
    }

}
