package edu.upc.mpi.operationexecutor.dataservice.sql;

import edu.upc.mpi.augmented_logicschema.EventPredicate;
import edu.upc.mpi.logicschema.Atom;
import edu.upc.mpi.logicschema.BuiltInLiteral;
import edu.upc.mpi.logicschema.Literal;
import edu.upc.mpi.logicschema.OrdinaryLiteral;
import edu.upc.mpi.logicschema.Predicate;
import edu.upc.mpi.logicschema.PredicateImpl;
import edu.upc.mpi.logicschema.Term;
import edu.upc.mpi.operationexecutor.dataservice.LogicDataTranslator;
import edu.upc.mpi.operationexecutor.logicoperationexecutor.InstantiatedDerivationRule;
import edu.upc.mpi.operationexecutor.logicoperationexecutor.LogicQuery;

import java.io.File;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Makes data manipulation statements for a SQL Database.
 * 
 * @see LogicSchemaToSQLMap
 */
public class SQLLogicDataTranslator extends LogicDataTranslator<ResultSet> {

    private final LogicSchemaToSQLMap mapper;

    public SQLLogicDataTranslator(File schema2map) throws IOException {
        mapper = new LogicSchemaToSQLMap(schema2map);
    }

    @Override
    public String getAddStructuralEventsStatement(int activityInstanceID, List<InstantiatedDerivationRule> rules) {
        String result = "";
        for (InstantiatedDerivationRule rule : rules) {
            Atom structuralEvent = rule.getHead();
            Predicate pred = structuralEvent.getPredicate();
            assert (pred instanceof EventPredicate) : "Derivation rule is not for a structural event: " + rule.toString();
            EventPredicate eventPred = (EventPredicate) pred;
            // The terms to return
            List<String> termNamesToReturn = new LinkedList<>();
            for (Term term : structuralEvent.getTerms()) {
                termNamesToReturn.add(term.toString());
            }

            String insertStatement = "INSERT INTO " + eventPred.getName() + " ";

            if (rule.hasOneOrdinaryLiteral()) {
                boolean outUnionReq = false;
                for (List<BuiltInLiteral> bils : rule.getSubstitutionsAsBuiltInLiterals()) {
                    if (outUnionReq) {
                        insertStatement += "\n UNION ALL ";
                    }
                    // Create the query
                    List<Literal> literals = new LinkedList<>(rule.getLiterals());
                    literals.addAll(bils);
                    SQLQuery query = getSQLQuery(termNamesToReturn, literals);
                    insertStatement += query.toString();
                    outUnionReq = true;
                }
                if (!outUnionReq) {
                    insertStatement = ""; // An argument with no tuples selects nothing
                }
            } else {
                // Now we use a values statement
                insertStatement += "VALUES";
                boolean outCommaReq = false;
                boolean oneValueFound = false;
                for (Map<Term, Term> substitution : rule.getSubstitutions()) {
                    if (outCommaReq) insertStatement += ",";
                    insertStatement += "(";
                    boolean commaReq = false;

                    for (Term term : structuralEvent.getTerms()) {
                        if (commaReq) insertStatement += ",";
                        insertStatement += substitution.get(term);
                        commaReq = true;
                        oneValueFound = true;
                    }
                    insertStatement += ")";
                    outCommaReq = true;
                }

                if (!oneValueFound) {
                    insertStatement = ""; // Non need to add empty statement
                }
            }
            result += (!insertStatement.isEmpty()) ? insertStatement + ";\n" : "";
        }
        return result;
    }

    @Override
    public String getQueryStatement(int activityInstanceID, List<LogicQuery> rules) {
        String result = "";
        boolean unionReq = false;
        for (LogicQuery rule : rules) {
            Atom queryHead = rule.getHead();
            // The terms to return
            List<String> termNamesToReturn = new LinkedList<>();
            for (Term term : queryHead.getTerms()) {
                termNamesToReturn.add(term.toString());
            }
            for (List<Literal> literals : rule.getInstantiatedLiterals()) {
                // Create the query
                SQLQuery query = getSQLQuery(termNamesToReturn, literals, rule.getProvenanceInfo());
                // Add the union if required
                if (unionReq) {
                    result += "UNION ALL ";
                }
                // Add to the result
                result += query.toString() + "\n";
                // Next time we will have union all
                unionReq = true;
            }
        }
        return result;
    }

    @Override
    public List<Atom> parseResult(ResultSet sqlResult) {
        List<Atom> result = new LinkedList<>();
        try {
            if (sqlResult != null) {
                int columntCount = sqlResult.getMetaData().getColumnCount();
                Predicate resultPred = new PredicateImpl("Result", columntCount);
                while (sqlResult.next()) {
                    List<Term> terms = new LinkedList<>();
                    for (int i = 1; i <= columntCount; i++) {
                        String value = sqlResult.getString(i);
                        Term term = new Term(value);
                        if (term.isVariable()) {
                            term.setName("\"" + term.getName() + "\"");
                        }
                        terms.add(term);
                    }
                    result.add(new Atom(resultPred, terms));
                }
                sqlResult.close();
            }
        } catch (SQLException ex) {
            Logger.getLogger(SQLLogicDataTranslator.class.getName()).log(Level.SEVERE, null, ex);
            throw new IllegalStateException(ex);
        }
        return result;
    }

    /**
     * Builds the statements that apply the given structural events to the tables: updates the attributes of
     * existing tuples, inserts the new tuples and deletes the removed ones.
     */
    @Override
    public String getCommitStructuralEvents(int activityInstanceID, Set<EventPredicate> structuralEventsApplied) {
        String result = "";
        for (EventPredicate insAttPred : structuralEventsApplied) {
            Predicate attPred = insAttPred.getPredicate();
            if (insAttPred.getIsInsertion() && !mapper.isIdentifier(attPred)) {
                String aliasOfTableToChange = "TableToUpdate";
                String aliasOfInsAtributeTable = "NewValues";
                String aliasOfInsTupleTable = "NewTuple";
                result += "UPDATE " + mapper.getSQLTableFromPredicate(attPred) + " AS " + aliasOfTableToChange;
                //Join Some selected values
                result += " JOIN " + getJoinIdentifier(attPred, aliasOfTableToChange, insAttPred.getName(), aliasOfInsAtributeTable);
                // Left join with ins_tuple
                result += " LEFT JOIN " + getJoinIdentifier(attPred, aliasOfTableToChange, mapper.getInsTupleTablePredicateName(insAttPred), aliasOfInsTupleTable);
                // The set clause
                String set = " SET ";
                boolean commaReq = false;
                for (int i = 0; i < attPred.getArity(); i++) {
                    if (!mapper.isIdentifier(attPred, i)) {

                        if (commaReq) {
                            set += ",\n";
                        }
                        set += mapper.getSQLAttribute(attPred, aliasOfTableToChange, i);
                        set += " = " + mapper.getSQLAttribute(insAttPred, aliasOfInsAtributeTable, i);
                        commaReq = true;
                    }
                }
                result += set;
                // The Where clause
                result += "\nWHERE ";
                result += mapper.getSQLAttribute(mapper.getInsTupleTablePredicateName(insAttPred), aliasOfInsTupleTable, 0) + " IS NULL";
                result += ";\n";
            }

        }
        // INSERT TUPLES
        for (EventPredicate event : structuralEventsApplied) {
            Predicate pred = event.getPredicate();
            if (event.getIsInsertion() && mapper.isIdentifier(pred)) {
                result += getInsertIntoFor(mapper.getSQLTableFromPredicate(pred));
            }
        }

        // DELETE TUPLES
        for (EventPredicate event : structuralEventsApplied) {
            Predicate pred = event.getPredicate();
            if (!event.getIsInsertion() && mapper.isIdentifier(pred)) {
                result += getDeleteFrom(mapper.getSQLTableFromPredicate(pred));
            }
        }
        return result;
    }

    private String getDeleteFrom(String tableName) {
        String result = "";
        result += "DELETE FROM " + tableName + " WHERE EXISTS (SELECT * FROM del_" + tableName + " WHERE ";
        int idSize = mapper.getIdSize(tableName);
        for (int i = 0; i < idSize; i++) {
            if (i > 0) {
                result += " AND ";
            }
            result += mapper.getSQLAttribute(tableName, null, i);
            result += " = ";
            result += mapper.getSQLAttribute("del_" + tableName, null, i);
        }

        result += ");";
        return result;
    }

    private String getInsertIntoFor(String tableName) {
        /*
         * INSERT INTO table (select attributes, unionDis all relevant in att ins tables)
         * JOIN ins_table ON ALL ids of table.
         * LEFT OUTER JOIN each ins_att
         */

        Map<String, String> attTablesToAlias = new HashMap<>();
        List<String> attsInTable = new LinkedList<>();
        List<String> attsInInsTables = new LinkedList<>();
        // Get the ins_att tables
        attTablesToAlias = new HashMap<>();
        int aliasCount = 1;
        String ins_tableName = mapper.getInsTable(tableName);
        String ins_tableNameAlias = "T0";

        for (String sqlAtt : mapper.getAttributesOfTable(tableName)) {
            attsInTable.add(sqlAtt);
            String sqlAttOfInsAttTable = mapper.getInsAttForSQLAtt(tableName, sqlAtt);
            String ins_attTable = mapper.getInsTableForSQLAtt(tableName, sqlAtt);
            String alias = attTablesToAlias.get(ins_attTable);
            if (alias == null && !ins_attTable.equals(ins_tableName)) {
                alias = "T" + aliasCount++;
                attTablesToAlias.put(ins_attTable, alias);
            } else if (ins_attTable.equals(ins_tableName)) {
                alias = ins_tableNameAlias;
            }
            attsInInsTables.add(alias + "." + sqlAttOfInsAttTable);
        }
        String result = "";
        result += "INSERT INTO " + tableName + "(" + printListSeparatedBy(attsInTable,", ") + ")";
        result += " SELECT " + printListSeparatedBy(attsInInsTables,", ");
        result += " FROM " + ins_tableName + " AS " + ins_tableNameAlias + " ";
        int idSize = mapper.getIdSize(ins_tableName);
        for (Map.Entry<String, String> tableAlias : attTablesToAlias.entrySet()) {
            String table = tableAlias.getKey();
            String alias = tableAlias.getValue();
            result += "LEFT JOIN " + table + " AS " + alias + " ON (";
            for (int i = 0; i < idSize; i++) {
                if (i > 0) {
                    result += " AND ";
                }
                result += mapper.getSQLAttribute(ins_tableName, ins_tableNameAlias, i);
                result += " = ";
                result += mapper.getSQLAttribute(table, alias, i);
            }
            result += ")";
        }
        result += ";";

        return result;
    }

    @Override
    public String getRevokeStructuralEvents(int activityInstanceID, Set<EventPredicate> structuralEventsApplied) {
        String result = "";
        // For each new structural event added to event predicate
        for (Predicate pred : structuralEventsApplied) {
            result += "truncate table " + pred.getName() + ";\n";
        }
        return result;
    }

    public SQLQuery getSQLQuery(List<String> termNamesToReturn, List<Literal> literals) {
        return getSQLQuery(termNamesToReturn, literals, null);
    }

    private String printListSeparatedBy(List list, String sep) {
        String result = "";
        boolean sepReq = false;
        for (Object o : list) {
            if (sepReq) {
                result += sep;
            }
            result += o.toString();
            sepReq = true;
        }
        return result;
    }

    private void getSQLQueryStatement(SQLQuery query, List<String> termNamesToReturn, List<Literal> literalsToTranslate,
            Map<String, String> varsToSQLAttributes, Map<OrdinaryLiteral, String> positiveOLiteralToAliase,
            Set<OrdinaryLiteral> translatedNegatedLiterals, int aliaseIndex, String provenanceInfo) {
        // Check if there is any literal.
        assert !literalsToTranslate.isEmpty() : "literals argument cannot be empty!";

        // Collect the equality built-in literals
        List<BuiltInLiteral> equalityLiterals = new LinkedList<>();
        for (Literal lit : literalsToTranslate) {
            if (lit instanceof BuiltInLiteral) {
                BuiltInLiteral bil = (BuiltInLiteral) lit;
                if (bil.getOperator().equals("=")) {
                    equalityLiterals.add(bil);
                }
            }
        }

        boolean firstLiteral = true;
        // Now we deal with each of the literals that take part in the query
        for (Literal literal : literalsToTranslate) {
            if (literal instanceof OrdinaryLiteral) {
                OrdinaryLiteral oLiteral = (OrdinaryLiteral) literal;
                // Skip the literal if it has already been translated
                if (translatedNegatedLiterals.contains(oLiteral) || positiveOLiteralToAliase.containsKey(oLiteral)) {
                    continue; // nothing else to do
                }
                String autoJoinedTable = getSQLTableAliasAutoJoin(oLiteral, positiveOLiteralToAliase);
                // check if there is an equalivalent positive literal en another Select statement
                if (autoJoinedTable != null) {
                    for (int i = 0; i < oLiteral.getPredicateArity(); i++) {
                        Term term = oLiteral.getTerm(i);
                        // If the head term is a variable
                        if (term.isVariable()) {
                            String varName = term.getName();
                            if (!varsToSQLAttributes.containsKey(varName)) {
                                // get the column name where to extract the value of the variable
                                String sqlAttributeName = mapper.getSQLAttribute(oLiteral.getPredicate(), autoJoinedTable, i);
                                if (sqlAttributeName != null) {
                                    // assign the column name to be used in the select statement
                                    varsToSQLAttributes.put(varName, sqlAttributeName);
                                }
                            }
                        }
                    }
                }   // Check if the ordinary literal is positive, otherwise it is translated as a subquery
                else if (oLiteral.isPositive()) {
                    // If the positive literal is a derivation it should have been flattened
                    assert oLiteral.isBase() || oLiteral.getPredicate() instanceof EventPredicate : "Ordinary Literal " + oLiteral + " is derived!";
                    // get the aliase of the table
                    String aliase = "T" + (aliaseIndex++);
                    // get the table representing the predicate of this literal
                    String sqlTable = mapper.getSQLTableFromPredicate(oLiteral.getPredicate());
                    // add the constraints for the existential variables
                    for (int i = 0; i < (oLiteral.getPredicateArity()); i++) {
                        if (!mapper.isIdentifier(oLiteral.getPredicateName(), i)) {
                            // get the column refering to this attribute of the literal
                            String attName = mapper.getSQLAttribute(oLiteral.getPredicate(), aliase, i);
                            // check if this term appears in other literals
                            if (isExistentialVariable(i, oLiteral, literalsToTranslate)) {
                                // if it is an existential var
                                query.addWhereClause(attName + " IS NOT NULL");
                            }
                        }
                    }
                    // In order to compose the FROM clause of the select statement ...
                    List<String> joinOnClauses = this.getJoinOnClauses(oLiteral, aliase, positiveOLiteralToAliase, varsToSQLAttributes);
                    // Update the from clauses
                    String fromClause = "";
                    if (firstLiteral) {
                        fromClause = sqlTable + " AS " + aliase;
                        query.addAllWhereClause(joinOnClauses);
                    } else {
                        // If there are no join conditions, this is a cross join, otherwise its an inner join
                        String joinType = (joinOnClauses.isEmpty()) ? "CROSS" : "INNER";
                        fromClause = joinType + " JOIN " + sqlTable + " AS " + aliase;
                        // If there is another correlation set the on conditions for the query
                        if (!joinOnClauses.isEmpty()) {
                            fromClause += " ON (" + SQLQuery.getListSeparatedBy(joinOnClauses, " AND ") + ")";
                        }
                    }

                    query.addFromClause(fromClause);
                    // In order to compose the WHERE clause of the select statement
                    List<String> whereClauseConditions = this.getWhereClauses(oLiteral, aliase);
                    query.addAllWhereClause(whereClauseConditions);
                    // for all terms of the head literal
                    for (int i = 0; i < oLiteral.getPredicateArity(); i++) {
                        Term term = oLiteral.getTerm(i);
                        // If the head term is a variable
                        if (term.isVariable()) {
                            String varName = term.getName();
                            if (!varsToSQLAttributes.containsKey(varName)) {
                                // get the column name where to extract the value of the variable
                                String sqlAttributeName = mapper.getSQLAttribute(oLiteral.getPredicate(), aliase, i);
                                if (sqlAttributeName != null) {
                                    // assign the column name to be used in the select statement
                                    varsToSQLAttributes.put(varName, sqlAttributeName);
                                }
                            }
                        }
                    }
                    positiveOLiteralToAliase.put(oLiteral, aliase);
                } else {
                    List<Literal> literalsList = new LinkedList<>();
                    if (oLiteral.isBase() || oLiteral.getPredicate() instanceof EventPredicate) {
                        literalsList.add(new OrdinaryLiteral(oLiteral, true));
                    } else {
                        assert oLiteral.getNumberOfDerivationRules() == 1 : "Oliteral " + oLiteral + " has " + oLiteral.getNumberOfDerivationRules() + " derivation rules";
                        literalsList = oLiteral.getDefinitionRulesWhenCalled(varsToSQLAttributes.keySet()).get(0);
                    }

                    // Otherwise we make it another subquery and connect it to our current query

                    // If we find that there is no object to join this literal we cannot base the query into this literal as a base query and we are forced to do a nuked select
                    if (!oLiteral.isBase() || getBaseLiteralAutoJoin(oLiteral, translatedNegatedLiterals) == null) {
                        // Recursive call to the function with the new predicate
                        SQLQuery subquery = new SQLQuery();

                        this.getSQLQueryStatement(subquery, new LinkedList<>(), literalsList,
                                (new HashMap<>(varsToSQLAttributes)), (new HashMap<>(positiveOLiteralToAliase)),
                                new HashSet<>(translatedNegatedLiterals), aliaseIndex, "Subquery");
                        query.addSubquery(subquery);
                        translatedNegatedLiterals.add(oLiteral);
                    }
                }
            } else if (literal instanceof BuiltInLiteral) {
                BuiltInLiteral builtInLiteral = (BuiltInLiteral) literal;
                String leftAttributeReference;
                if (builtInLiteral.isLeftTermVariable()) {
                    leftAttributeReference = varsToSQLAttributes.get(builtInLiteral.getLeftTermName());
                } else {
                    leftAttributeReference = builtInLiteral.getLeftTermName();
                }
                String rightAttributeReference;
                if (builtInLiteral.isRightTermVariable()) {
                    rightAttributeReference = varsToSQLAttributes.get(builtInLiteral.getRightTermName());
                } else {
                    rightAttributeReference = builtInLiteral.getRightTermName();
                }
                query.addWhereClause(leftAttributeReference + " " + builtInLiteral.getOperator() + " " + rightAttributeReference);
            }
            firstLiteral = false;
        }

        // Add the identifier of each of the returned variables.
        for (String var : termNamesToReturn) {
            String columnName = varsToSQLAttributes.get(var);
            assert (columnName != null) : "Column name for " + var + " is null!";
            query.addSelectClause(columnName);
        }
        // If there is any provenance info add it
        if (provenanceInfo != null) {
            query.addSelectClause("'" + provenanceInfo + "'");
        }
    }

    private List<String> getJoinOnClauses(OrdinaryLiteral oLiteral, String aliase, Map<OrdinaryLiteral, String> positiveOLiteralToAliase,
            Map<String, String> varsToSQLAttributes) {
        List<String> result = new LinkedList<>();
        for (int i = 0; i < oLiteral.getPredicateArity(); i++) {
            Term term = oLiteral.getTerm(i);
            if (term.isVariable()) {
                String variableName = term.getName();
                // If the term is a variable, check if it has been instantiated
                String sqlAttribute = varsToSQLAttributes.get(variableName);
                if (sqlAttribute != null) {
                    // get the column refering to this attribute of the literal
                    String att = mapper.getSQLAttribute(oLiteral.getPredicate(), aliase, i);
                    assert !(att.endsWith(".null")) : "Att null for " + oLiteral + " " + i + "-th term";
                    result.add(att + " = " + sqlAttribute);
                }
            }
        }
        return result;
    }

    /**
     * Given a list of conditions for an {@link OrdinaryLiteral} creates a list of where clauses depending on
     * the values of its attributes.
     *
     * @param oLiteral the query whose where clauses we want to generate.
     * @param aliase the table alias we have for the query,
     * @return a list of string to be added as where clauses.
     */
    private List<String> getWhereClauses(OrdinaryLiteral oLiteral, String aliase) {
        List<String> result = new LinkedList<>();
        // The identifier is included too, so a constant key filters the rows
        for (int i = 0; i < oLiteral.getPredicateArity(); i++) {
            Term term = oLiteral.getTerm(i);
            if (term.isConstant()) {
                result.add(mapper.getSQLAttribute(oLiteral.getPredicate(), aliase, i) + " = " + term.getName());
            }
        }
        // The equality of terms
        for (int i = 0; i < oLiteral.getPredicateArity(); i++) {
            Term termI = oLiteral.getTerm(i);
            if (termI.isVariable()) {
                boolean equalityFound = false;
                for (int j = i + 1; j < oLiteral.getPredicateArity() && !equalityFound; j++) {
                    Term termJ = oLiteral.getTerm(j);
                    if (termI.equals(termJ)) {
                        equalityFound = true;
                        result.add(mapper.getSQLAttribute(oLiteral.getPredicate(), aliase, i)
                                + " = " + mapper.getSQLAttribute(oLiteral.getPredicate(), aliase, j));
                    }
                }
            }
        }

        return result;
    }

    private String getSQLTableAliasAutoJoin(OrdinaryLiteral oLiteral, Map<OrdinaryLiteral, String> literalsToAliase) {
        OrdinaryLiteral joinedLiteral = getBaseLiteralAutoJoin(oLiteral, literalsToAliase.keySet());
        if (joinedLiteral != null) {
            return literalsToAliase.get(joinedLiteral);
        }
        return null;
    }

    /**
     * If the essential (not existential) terms of the olit are the same as any other of the translatedLiterals we can make an autojoin.
     *
     * @param oLiteral the literals we want to see if is equivalent to any other
     * @param translatedLiterals the base literals already translated.
     * @return the equivalent literal if exists.
     */
    private OrdinaryLiteral getBaseLiteralAutoJoin(OrdinaryLiteral oLiteral, Set<OrdinaryLiteral> translatedLiterals) {
        if (oLiteral.isBase()) {
            // for all translated literals found
            for (OrdinaryLiteral visitedOLiteral : translatedLiterals) {
                // if the literal is in the same table and has the same identification attributes
                if (visitedOLiteral.isBase() && refersSameTuple(oLiteral, visitedOLiteral)) {
                    // we will make an autojoin with this literal
                    return visitedOLiteral;
                }
            }
        }
        // no such literal found
        return null;
    }

    /**
     * Returns true if the given literals are refering the same tuple where all variables are conjunctive
     *
     * @param olit1
     * @param olit2
     * @return true if the literals are refering to the same tuple.
     */
    private boolean refersSameTuple(OrdinaryLiteral olit1, OrdinaryLiteral olit2) {
        // if the predicates are the same (also their arity is the same);
        if (mapper.getSQLTableFromPredicate(olit1.getPredicate()).equals(mapper.getSQLTableFromPredicate(olit2.getPredicate()))) {
            // Get the terms that define the identifier.
            List<Term> terms1 = mapper.getTupleIdentificationTerms(olit1);
            List<Term> terms2 = mapper.getTupleIdentificationTerms(olit2);
            return terms1.equals(terms2);
        } else {
            return false;
        }
    }

    private String getJoinIdentifier(Predicate pred, String alias, String eventPredName, String eventAlias) {
    	assert eventPredName.startsWith("ins_") || eventPredName.startsWith("del_") : "EventPred is not event: " + eventPredName;
        String tableName = mapper.getSQLTableFromPredicate(pred);
        String result = mapper.getSQLTableFromPredicate(eventPredName) + " AS " + eventAlias;
        result += " ON (";
        boolean andReq = false;
        for (Map.Entry<String, String> termMap : mapper.getMapOfIdTerms(tableName, eventPredName, eventAlias).entrySet()) {
            if (andReq) {
                result += " AND ";
            }
            result += alias + "." + termMap.getKey() + " = " + termMap.getValue();
            andReq = true;
        }
        result += ")";
        return result;
    }

    private SQLQuery getSQLQuery(List<String> termNamesToReturn, List<Literal> literals, String provenanceInfo) {
        // Create an empty query and fill it from the literals
        SQLQuery query = new SQLQuery();
        this.getSQLQueryStatement(query, termNamesToReturn, literals, new HashMap<>(), new HashMap<>(), new HashSet<>(), 0, provenanceInfo);
        return query;
    }

    /**
     * Checks if the i-th of term of the olit is an existential var with respect to the other literals.
     * For a var to be existential the following must hold:
     * <ul>
     * <li>The term is a var:</li>
     * <li>The var does not appear in other literals of the translatedLiterals.</li>
     * </ul>
     *
     * @param termIndex the index of the term to check.
     * @param olit the literal wiht the term
     * @param translatedLiterals the other literals we may have to compare against the var.
     * @return true if the term in the position termIndex on olit is an existential variable.
     */
    private boolean isExistentialVariable(int termIndex, OrdinaryLiteral olit, List<Literal> translatedLiterals) {
        Term term = olit.getTerm(termIndex);
        if (term.isConstant()) {
            return false;
        }
        // for each of the other literal
        for (Literal l : translatedLiterals) {
            if (l instanceof OrdinaryLiteral) {
                OrdinaryLiteral olit2 = (OrdinaryLiteral) l;
                // if it is another positive literal
                if (olit2 != olit && olit2.isPositive()) {
                    // check that every literal does not contain THE TERM
                    if (olit2.getTerms().contains(term)) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

}
