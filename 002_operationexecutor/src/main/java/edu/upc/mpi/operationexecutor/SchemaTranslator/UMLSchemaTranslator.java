/*
 * Template for turning a UML schema file into a logic schema: getLogicSchema records the file,
 * checks it with assertions, then delegates to getLogicSchemaSpecific.
 */
package edu.upc.mpi.operationexecutor.SchemaTranslator;

import edu.upc.mpi.logicschema.LogicSchema;

import java.io.File;

public abstract class UMLSchemaTranslator {

    public LogicSchema getLogicSchema(File umlFile) {
        // Recorded before the checks, so getLastUMLSchemaFileTranslated reports the file even if
        // parsing fails.
        this.umlSchemaFile = umlFile;
        assert umlFile != null : "UML File is null";
        assert umlFile.exists() : "UML File does not exists: " + umlFile.getAbsolutePath();

        return getLogicSchemaSpecific(umlFile);
    }

    protected abstract LogicSchema getLogicSchemaSpecific(File umlFile);

    public File getLastUMLSchemaFileTranslated() {
        return umlSchemaFile;
    }

    private File umlSchemaFile;
}
