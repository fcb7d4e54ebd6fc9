/*
 * Abstract factory that pairs a UML schema translator with a behaviour schema translator.
 */
package edu.upc.mpi.operationexecutor.SchemaTranslator;

public abstract class SchemaTranslatorFactory {

    public abstract UMLSchemaTranslator getUMLSchemaTranslator();

    public abstract BehaviourSchemaTranslator getBehaviourSchemaTranslator();

}
