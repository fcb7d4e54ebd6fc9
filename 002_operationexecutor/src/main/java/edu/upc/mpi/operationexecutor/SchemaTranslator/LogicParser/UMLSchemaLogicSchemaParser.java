/*
 * Reads the UML file directly as logic-schema text: the parser is applied to it with no conversion
 * step first.
 */
package edu.upc.mpi.operationexecutor.SchemaTranslator.LogicParser;

import edu.upc.mpi.logicschema.LogicSchema;
import edu.upc.mpi.operationexecutor.SchemaTranslator.UMLSchemaTranslator;
import edu.upc.mpi.parser.LogicSchemaParser;

import java.io.File;

class UMLSchemaLogicSchemaParser extends UMLSchemaTranslator {

    @Override
    protected LogicSchema getLogicSchemaSpecific(File umlFile) {
        LogicSchemaParser parser = new LogicSchemaParser(umlFile);
        parser.parse();
        return parser.getLogicSchema();
    }

}
