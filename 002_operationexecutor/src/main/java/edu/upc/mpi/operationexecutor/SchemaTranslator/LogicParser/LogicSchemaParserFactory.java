/*
 * Supplies translators that read both the UML and the behaviour files with the logic-schema
 * parser; each getter returns a new instance.
 */
package edu.upc.mpi.operationexecutor.SchemaTranslator.LogicParser;

import edu.upc.mpi.operationexecutor.SchemaTranslator.BehaviourSchemaTranslator;
import edu.upc.mpi.operationexecutor.SchemaTranslator.SchemaTranslatorFactory;
import edu.upc.mpi.operationexecutor.SchemaTranslator.UMLSchemaTranslator;

public class LogicSchemaParserFactory extends SchemaTranslatorFactory{

    @Override
    public UMLSchemaTranslator getUMLSchemaTranslator() {
        return new UMLSchemaLogicSchemaParser();
    }

    @Override
    public BehaviourSchemaTranslator getBehaviourSchemaTranslator() {
        return new BehaviourSchemaLogicSchemaParser();
    }
    
}
