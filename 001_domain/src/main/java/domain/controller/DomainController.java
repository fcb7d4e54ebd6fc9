/*
 * Reads a PostgreSQL schema's tables, primary keys and foreign keys, and creates an events schema
 * with an ins_ and a del_ copy of each table. It parses a subset of CREATE ASSERTION text with a
 * small recursive-descent parser into logic constraints, where each nested NOT EXISTS becomes a
 * negated derived predicate. The augmented and normalized schema goes to SQLTranslator, and the
 * resulting views feed a plpgsql procedure that either raises an exception naming the violated
 * assertions or applies the events. Calls must come in the order connectToDB, createEventDB,
 * createSafeCommitProcedure, because the last reads tableColumns and map, which createEventDB
 * fills. The parser's private methods share the token and variable fields, which are reset for
 * each call and each assertion.
 */
package domain.controller;

import domain.sql_translator.LogicSchemaToSQLSchemaMap;
import domain.sql_translator.SQLTranslator;
import domain.sql_translator.SQLView;
import domain.sql_translator.SQLViewNameRewriter;
import domain.sql_translator.sql_translator_unsatisfiability.SQLForeignKey;

import edu.upc.mpi.augmented_logicschema.LogicSchemaAugmenter;
import edu.upc.mpi.logicschema.Atom;
import edu.upc.mpi.logicschema.BuiltInLiteral;
import edu.upc.mpi.logicschema.DerivationRule;
import edu.upc.mpi.logicschema.Literal;
import edu.upc.mpi.logicschema.LogicConstraint;
import edu.upc.mpi.logicschema.LogicSchema;
import edu.upc.mpi.logicschema.OrdinaryLiteral;
import edu.upc.mpi.logicschema.PredicateImpl;
import edu.upc.mpi.logicschema.Term;
import edu.upc.mpi.logicschema_normalizer.LogicSchemaNormalizer;
import edu.upc.mpi.operationexecutor.logicoperationexecutor.UserVisibleException;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Connects to a PostgreSQL database, creates its event tables and turns SQL assertions into views
 * and a safeCommit() procedure that applies the pending events only when no assertion is violated.
 */
public class DomainController {

    /**
     * The same name is used when the procedure is created and when getSafeCommitProcedureName
     * returns it, so the two always agree.
     */
    private static final String SAFE_COMMIT_PROCEDURE_NAME = "safeCommit";

    /**
     * Skips leading blanks and captures one token: a quoted string with '' inside it, an
     * identifier, a signed integer or decimal, a two-character comparison, or any single non-blank
     * character. Two-character operators are tried before \S so they stay whole; "o.quantity<=0"
     * gives o . quantity <= 0.
     */
    private static final Pattern TOKEN = Pattern.compile("\\s*('(?:[^']|'')*'|[A-Za-z_][A-Za-z0-9_]*|-?[0-9]+(?:\\.[0-9]+)?|<=|>=|<>|\\S)");

    /**
     * The only comparisons readQuery accepts between two operands; any other token in that place
     * raises UserVisibleException.
     */
    private static final String[] OPERATORS = {"=", "<>", "<", ">", "<=", ">="};

    /**
     * Created on the first getInstance call and reused, so the connection and the schema read
     * earlier stay in place for later callers.
     */
    private static DomainController instance;

    private Connection connection;
    private String databaseName;
    private String schemaName;

    /**
     * The columns of each table in term order (primary key first), parents before the tables whose
     * foreign keys point at them.
     */
    private Map<String, List<String>> tableColumns;
    /**
     * Filled by createEventDB in parent-first order; createSafeCommitProcedure passes it to
     * SQLTranslator and reads primary keys from it.
     */
    private LogicSchemaToSQLSchemaMap map;

    // The assertion being read: its tokens, and for each variable the depth of the query that owns
    // it and the variable it was made equal to.
    private List<String> tokens;
    /**
     * Index of the next unread token in tokens.
     */
    private int position;
    /**
     * Depth of the query whose FROM list created the variable, where 0 is the assertion's
     * outermost query; it holds every variable of the current assertion.
     */
    private Map<String, Integer> variableDepth;
    /**
     * Links a variable to the one it was unified with; find follows these links to the
     * representative.
     */
    private Map<String, String> equalVariable;
    private LogicSchema logicSchema;
    /**
     * Numbers the fresh variables V1, V2, ... and is reset once per createSafeCommitProcedure
     * call, so names stay unique across all assertions of that call.
     */
    private int variableCount;

    private DomainController() {
    }

    public static DomainController getInstance() {
        if (instance == null) {
            instance = new DomainController();
        }
        return instance;
    }

    /**
     * Connects to jdbc:postgresql://dataSource/name as the operating-system user, with the given
     * schema as the connection's schema.
     */
    public void connectToDB(String name, String schema, String dataSource) throws UserVisibleException, SQLException {
        // Closing any earlier connection first keeps a reconnect from leaving it open; if the new
        // connection fails, connection stays null.
        closeConnectionToDB();
        try {
            connection = DriverManager.getConnection("jdbc:postgresql://" + dataSource + "/" + name);
        } catch (SQLException ex) {
            throw new UserVisibleException("Cannot connect to database " + name + " at " + dataSource + ": " + ex.getMessage());
        }
        connection.setSchema(schema);
        databaseName = name;
        schemaName = schema;
    }

    /**
     * Reads the schema's tables into the logic-to-SQL map and creates the schema &lt;schema&gt;_events
     * with an ins_ and a del_ table of the same columns for each table.
     */
    public void createEventDB() throws UserVisibleException, SQLException {
        DatabaseMetaData metaData = connection.getMetaData();
        Map<String, List<String>> columns = new LinkedHashMap<>();
        Map<String, List<String>> primaryKeys = new HashMap<>();
        List<SQLForeignKey> foreignKeys = new LinkedList<>();
        // Only the type TABLE is listed, so views in the schema are never taken for tables,
        // including the assertion views this class creates.
        try (ResultSet tables = metaData.getTables(null, schemaName, "%", new String[]{"TABLE"})) {
            while (tables.next()) {
                columns.put(tables.getString("TABLE_NAME"), new LinkedList<String>());
            }
        }
        if (columns.isEmpty()) {
            throw new UserVisibleException("Schema " + schemaName + " of database " + databaseName + " has no tables");
        }
        for (String table : columns.keySet()) {
            // A TreeMap keyed by KEY_SEQ keeps a composite key in key order whatever order the
            // metadata rows arrive in; KEY_SEQ 1=b, 2=a gives b, a.
            Map<Integer, String> keyColumns = new TreeMap<>();
            try (ResultSet keys = metaData.getPrimaryKeys(null, schemaName, table)) {
                while (keys.next()) {
                    keyColumns.put(keys.getInt("KEY_SEQ"), keys.getString("COLUMN_NAME"));
                }
            }
            primaryKeys.put(table, new LinkedList<>(keyColumns.values()));
            // Key columns go first, then the remaining columns in metadata order; a table declared
            // (quantity, id PRIMARY KEY, customer) gets [id, quantity, customer].
            columns.get(table).addAll(keyColumns.values());
            try (ResultSet tableColumnsSet = metaData.getColumns(null, schemaName, table, "%")) {
                while (tableColumnsSet.next()) {
                    if (!keyColumns.containsValue(tableColumnsSet.getString("COLUMN_NAME"))) {
                        columns.get(table).add(tableColumnsSet.getString("COLUMN_NAME"));
                    }
                }
            }
            // Each imported-key row is one column pair, so a composite foreign key adds one
            // SQLForeignKey per column.
            try (ResultSet imported = metaData.getImportedKeys(null, schemaName, table)) {
                while (imported.next()) {
                    foreignKeys.add(new SQLForeignKey(table, imported.getString("FKCOLUMN_NAME"),
                            imported.getString("PKTABLE_NAME"), imported.getString("PKCOLUMN_NAME")));
                }
            }
        }
        // Parents first, so that the procedure inserts into them before their children.
        tableColumns = new LinkedHashMap<>();
        // Repeated passes place every table whose foreign keys do not point to another table of
        // this schema that is still unplaced, and stop after a pass that places nothing. With
        // orders referencing customer, pass 1 places customer (and orders if listed after it), the
        // next pass places whatever is left, and the last pass places nothing.
        boolean placed = true;
        while (placed) {
            placed = false;
            for (String table : columns.keySet()) {
                boolean parentsPlaced = true;
                for (SQLForeignKey foreignKey : foreignKeys) {
                    String parent = foreignKey.getTargetTableName();
                    // A key blocks the table only if it belongs to this table, targets a different
                    // table, and that table is in the schema but not yet placed; self-references
                    // and references outside the schema never block.
                    parentsPlaced = parentsPlaced && !(foreignKey.getSourceTableName().equals(table) && !parent.equals(table)
                            && columns.containsKey(parent) && !tableColumns.containsKey(parent));
                }
                if (parentsPlaced && !tableColumns.containsKey(table)) {
                    tableColumns.put(table, columns.get(table));
                    placed = true;
                }
            }
        }
        // Tables on a cycle of foreign keys keep the schema's order.
        for (String table : columns.keySet()) {
            tableColumns.putIfAbsent(table, columns.get(table));
        }
        // Tables are added before foreign keys because addForeignKey appends to the list that
        // addTable creates for the source table.
        map = new LogicSchemaToSQLSchemaMap();
        for (String table : tableColumns.keySet()) {
            map.addTable(table, tableColumns.get(table), primaryKeys.get(table));
        }
        for (SQLForeignKey foreignKey : foreignKeys) {
            map.addForeignKey(foreignKey);
        }
        try (Statement statement = connection.createStatement()) {
            // CASCADE also drops objects that depend on the old event tables, and any pending
            // event rows are lost.
            statement.execute("DROP SCHEMA IF EXISTS " + schemaName + "_events CASCADE");
            statement.execute("CREATE SCHEMA " + schemaName + "_events");
            for (String table : tableColumns.keySet()) {
                // LIKE copies the base table's columns in their declared order, which the
                // procedure's INSERT ... SELECT * relies on.
                statement.execute("CREATE TABLE " + schemaName + "_events.ins_" + table + " (LIKE " + schemaName + "." + table + ")");
                statement.execute("CREATE TABLE " + schemaName + "_events.del_" + table + " (LIKE " + schemaName + "." + table + ")");
            }
        }
    }

    /**
     * Turns the ;-ended CREATE ASSERTION statements into views and creates the safeCommit()
     * procedure. Text outside the supported subset, or an unknown table or column, is a
     * UserVisibleException.
     */
    public void createSafeCommitProcedure(String assertions) throws Exception {
        // A fresh schema for each call, with one predicate per table whose arity is its column
        // count, so terms line up with tableColumns; createEventDB must have run first.
        logicSchema = new LogicSchema();
        for (String table : tableColumns.keySet()) {
            logicSchema.addPredicate(new PredicateImpl(table, tableColumns.get(table).size()));
        }
        tokens = new LinkedList<>();
        Matcher matcher = TOKEN.matcher(assertions);
        // lookingAt matches from the region start, and the region then moves past the token; the
        // loop ends at the end of the text or when only blanks are left, since \S matches any
        // other character.
        while (matcher.lookingAt()) {
            // Unquoted names are folded to lower case, as PostgreSQL does.
            tokens.add(matcher.group(1).startsWith("'") ? matcher.group(1) : matcher.group(1).toLowerCase());
            matcher.region(matcher.end(), assertions.length());
        }
        position = 0;
        variableCount = 0;
        // Stray semicolons are skipped, and each assertion becomes one constraint whose body is
        // its outermost query's literals.
        while (position < tokens.size()) {
            if (!accept(";")) {
                logicSchema.addConstraint(new LogicConstraint(readAssertion()));
            }
        }

        LogicSchemaAugmenter augmenter = new LogicSchemaAugmenter(logicSchema);
        augmenter.augment();
        LogicSchemaNormalizer normalizer = new LogicSchemaNormalizer(augmenter.getAugmentedLogicSchema());
        normalizer.normalize();
        // The normalized schema, not the parsed one, is translated, with the database-qualified
        // names of the base and events schemas.
        SQLTranslator translator = new SQLTranslator(normalizer.getNormalizedLogicSchema(), map,
                databaseName + "." + schemaName, databaseName + "." + schemaName + "_events");
        translator.translate();
        List<SQLView> views = translator.getAllSQLViews();
        // The rewriter reads the assertion text from a file, so the text is written to a temporary
        // file that is deleted even when the rewriting throws.
        File assertionsFile = Files.createTempFile("assertions", ".sql").toFile();
        try {
            Files.writeString(assertionsFile.toPath(), assertions);
            new SQLViewNameRewriter(assertionsFile, views).rewriteNamesAndAddViolatedAssertionColumn();
        } finally {
            assertionsFile.delete();
        }

        String violations = "";
        try (Statement statement = connection.createStatement()) {
            for (SQLView view : views) {
                // Dropping first lets a repeated call replace an earlier view of the same name.
                statement.execute("DROP VIEW IF EXISTS " + schemaName + "." + view.getName());
                statement.execute(view.toString());
                // Every view contributes its ViolatedAssertion column to one UNION ALL query that
                // the procedure checks.
                violations += (violations.isEmpty() ? "" : " UNION ALL ") + "SELECT ViolatedAssertion FROM " + schemaName + "." + view.getName();
            }
            String body = "";
            // With no views the procedure only applies the events.
            if (!violations.isEmpty()) {
                // string_agg returns NULL when no view has a row, so the exception is raised only
                // on a violation, e.g. "Violated assertions: positiveQuantity". The RAISE aborts
                // the procedure before any change, and the event rows stay where they are.
                body += "SELECT string_agg(DISTINCT ViolatedAssertion, ', ') INTO violated FROM (" + violations + ") AS violations;\n"
                        + "IF violated IS NOT NULL THEN RAISE EXCEPTION 'Violated assertions: %', violated; END IF;\n";
            }
            List<String> tables = new LinkedList<>(tableColumns.keySet());
            // Walking the parent-first list backwards deletes children before the parents they
            // reference.
            for (int i = tables.size() - 1; i >= 0; i--) {
                // A table without a primary key is matched on all its columns; customer keyed on
                // id gives WHERE (id) IN (SELECT id FROM shop_events.del_customer).
                String key = String.join(", ", map.getPrimaryKeyColumns(tables.get(i)).isEmpty()
                        ? tableColumns.get(tables.get(i)) : map.getPrimaryKeyColumns(tables.get(i)));
                body += "DELETE FROM " + schemaName + "." + tables.get(i) + " WHERE (" + key + ") IN (SELECT " + key
                        + " FROM " + schemaName + "_events.del_" + tables.get(i) + ");\n";
            }
            // Parents are inserted before children, and each table's event tables are emptied once
            // its rows are applied.
            for (String table : tables) {
                body += "INSERT INTO " + schemaName + "." + table + " SELECT * FROM " + schemaName + "_events.ins_" + table + ";\n"
                        + "DELETE FROM " + schemaName + "_events.ins_" + table + ";\n"
                        + "DELETE FROM " + schemaName + "_events.del_" + table + ";\n";
            }
            // CREATE OR REPLACE lets a repeated call swap the body; violated is the TEXT variable
            // the check writes into.
            statement.execute("CREATE OR REPLACE PROCEDURE " + schemaName + "." + SAFE_COMMIT_PROCEDURE_NAME
                    + "() LANGUAGE plpgsql AS $$\nDECLARE violated TEXT;\nBEGIN\n" + body + "END\n$$");
        }
    }

    public String getSafeCommitProcedureName() {
        return SAFE_COMMIT_PROCEDURE_NAME;
    }

    public void closeConnectionToDB() throws SQLException {
        // Setting the field to null makes repeated calls, and the call at the start of
        // connectToDB, do nothing.
        if (connection != null) {
            connection.close();
            connection = null;
        }
    }

    /*
     * CREATE ASSERTION name CHECK (NOT EXISTS (query)), as the body of a logic constraint.
     */
    private List<Literal> readAssertion() throws UserVisibleException {
        expect("CREATE");
        expect("ASSERTION");
        // The assertion name token is skipped without being checked or recorded here.
        position++;
        expect("CHECK");
        expect("(");
        expect("NOT");
        expect("EXISTS");
        // Fresh maps for each assertion, so variables of different assertions are never unified.
        variableDepth = new HashMap<>();
        equalVariable = new HashMap<>();
        Query query = readQuery(null);
        expect(")");
        return query.toLiterals();
    }

    /*
     * ( SELECT ... FROM t [AS] a, ... [WHERE c AND c ...] ), where c compares two operands or is a
     * nested NOT EXISTS.
     */
    private Query readQuery(Query outer) throws UserVisibleException {
        Query query = new Query(outer);
        expect("(");
        expect("SELECT");
        // The select list is skipped token by token, because NOT EXISTS only tests whether rows
        // exist; without a FROM, next raises the end-of-text error.
        while (!peek("FROM")) {
            next();
        }
        expect("FROM");
        do {
            String table = next();
            if (!tableColumns.containsKey(table)) {
                throw new UserVisibleException("Unknown table: " + table);
            }
            accept("AS");
            // When no alias follows, the table name serves as the alias: "FROM orders o WHERE"
            // gives o, and "FROM orders WHERE" gives orders.
            String alias = peek(")") || peek(",") || peek("WHERE") ? table : next();
            Map<String, String> variables = new LinkedHashMap<>();
            List<Term> terms = new LinkedList<>();
            // One fresh variable per column in tableColumns order; for orders read first at depth
            // 0, id→V1, quantity→V2, customer→V3.
            for (String column : tableColumns.get(table)) {
                String variable = "V" + (++variableCount);
                variableDepth.put(variable, query.depth);
                variables.put(column, variable);
                terms.add(new Term(variable));
            }
            query.aliases.put(alias, variables);
            query.literals.add(new OrdinaryLiteral(new Atom(logicSchema.getPredicate(table), terms)));
        } while (accept(","));
        if (accept("WHERE")) {
            do {
                if (accept("NOT")) {
                    expect("EXISTS");
                    // The nested query gets this query as its outer scope and is kept apart from
                    // the literals; toLiterals turns it into a negated derived predicate.
                    query.subqueries.add(readQuery(query));
                } else {
                    String left = readOperand(query);
                    String operator = next();
                    if (!Arrays.asList(OPERATORS).contains(operator)) {
                        throw new UserVisibleException("Unsupported comparison: " + operator);
                    }
                    String right = readOperand(query);
                    // An equality folded by unify leaves no literal; all other comparisons stay as
                    // built-ins, e.g. o.quantity <= 0 becomes V2 <= 0.
                    if (!(operator.equals("=") && unify(left, right, query.depth))) {
                        query.literals.add(new BuiltInLiteral(new Term(left), new Term(right), operator));
                    }
                }
            } while (accept("AND"));
        }
        expect(")");
        return query;
    }

    /*
     * A column (alias.column, or a column of a table in scope) gives its variable; a number or a
     * quoted string is a constant.
     */
    private String readOperand(Query query) throws UserVisibleException {
        String token = next();
        // Quoted strings and tokens beginning with a digit or a minus sign and digit are
        // constants, returned as written with their quotes.
        if (token.startsWith("'") || token.matches("-?[0-9].*")) {
            return token;
        }
        String alias = accept(".") ? token : null;
        String column = alias == null ? token : next();
        // Scopes are searched innermost first and aliases in FROM order, and the first match wins,
        // so an inner column hides an outer one and an unqualified column of two tables resolves
        // to the earlier one.
        for (Query scope = query; scope != null; scope = scope.outer) {
            for (Map.Entry<String, Map<String, String>> entry : scope.aliases.entrySet()) {
                if ((alias == null || entry.getKey().equals(alias)) && entry.getValue().containsKey(column)) {
                    return entry.getValue().get(column);
                }
            }
        }
        throw new UserVisibleException("Unknown column: " + (alias == null ? "" : alias + ".") + column);
    }

    /*
     * column = column makes the two one variable when one of them belongs to the query being read;
     * the variable of the outer query is kept.
     */
    private boolean unify(String left, String right, int depth) {
        // Constants are not in variableDepth, so an equality with a constant is never folded.
        if (!variableDepth.containsKey(left) || !variableDepth.containsKey(right)) {
            return false;
        }
        left = find(left);
        right = find(right);
        // After the swap, left is the representative owned by the shallower query.
        if (variableDepth.get(left) > variableDepth.get(right)) {
            String swap = left;
            left = right;
            right = swap;
        }
        // When both representatives belong to enclosing queries, the equality is not folded and
        // stays a built-in of this query.
        if (!left.equals(right) && variableDepth.get(right) != depth) {
            return false;
        }
        if (!left.equals(right)) {
            // The deeper representative points to the shallower one. In orderHasCustomer, c.id
            // (V4, depth 1) = o.customer (V3, depth 0) links V4 to V3.
            equalVariable.put(right, left);
        }
        return true;
    }

    private String find(String variable) {
        // Links are added only between different representatives and always point to one no
        // deeper, so the walk ends.
        while (equalVariable.containsKey(variable)) {
            variable = equalVariable.get(variable);
        }
        return variable;
    }

    private String next() throws UserVisibleException {
        if (position >= tokens.size()) {
            throw new UserVisibleException("Unexpected end of the assertions");
        }
        return tokens.get(position++);
    }

    private boolean peek(String token) {
        // The comparison ignores case because the tokens are lower-cased while the keywords are
        // passed in upper case.
        return position < tokens.size() && tokens.get(position).equalsIgnoreCase(token);
    }

    private boolean accept(String token) {
        if (peek(token)) {
            position++;
            return true;
        }
        return false;
    }

    private void expect(String token) throws UserVisibleException {
        if (!accept(token)) {
            // The message names the token found, or "the end" once the tokens are used up.
            throw new UserVisibleException("Expected " + token + " but found: " + (position < tokens.size() ? tokens.get(position) : "the end"));
        }
    }

    /*
     * One SELECT of an assertion: a positive literal per table, built-ins and nested NOT EXISTS.
     */
    private class Query {

        /**
         * Enclosing query, used by readOperand to resolve outer columns; null for the outermost
         * one.
         */
        private final Query outer;
        private final int depth;
        /**
         * For each alias, its columns mapped to their variables.
         */
        private final Map<String, Map<String, String>> aliases = new LinkedHashMap<>();
        private final List<Literal> literals = new LinkedList<>();
        private final List<Query> subqueries = new LinkedList<>();

        private Query(Query outer) {
            this.outer = outer;
            // 0 for the outermost query, one more for each NOT EXISTS level.
            this.depth = outer == null ? 0 : outer.depth + 1;
        }

        /*
         * Its literals with equal variables made one; each nested NOT EXISTS becomes a negated
         * literal of a new derived predicate whose head holds the outer variables it uses.
         */
        private List<Literal> toLiterals() {
            Map<String, String> substitution = new HashMap<>();
            // variableDepth holds every variable of the assertion, so equalities found at any
            // depth apply to this query's literals.
            for (String variable : variableDepth.keySet()) {
                substitution.put(variable, find(variable));
            }
            List<Literal> result = new LinkedList<>();
            for (Literal literal : literals) {
                result.add(literal.getLiteralAfterSubstitution(substitution));
            }
            for (Query subquery : subqueries) {
                // The subquery is built first, so deeper NOT EXISTS predicates are named before
                // their enclosing ones.
                List<Literal> body = subquery.toLiterals();
                List<Term> head = new LinkedList<>();
                for (Literal literal : body) {
                    for (Term term : literal.getTerms()) {
                        // The head keeps the variables owned by an enclosing query, in first-seen
                        // order. In orderHasCustomer the body customer(V3, V5) gives head [V3], so
                        // the outer body becomes orders(V1, V2, V3), not notexists1(V3).
                        if (term.isVariable() && variableDepth.get(term.getName()) < subquery.depth && !head.contains(term)) {
                            head.add(term);
                        }
                    }
                }
                String name = "notexists1";
                // The first name notexistsN that is not yet a predicate is taken; logicSchema
                // keeps them across the assertions of one call, so the names stay unique.
                for (int i = 2; logicSchema.getPredicate(name) != null; i++) {
                    name = "notexists" + i;
                }
                PredicateImpl predicate = new PredicateImpl(name, head.size());
                predicate.addDerivationRule(new DerivationRule(new Atom(predicate, head), body));
                logicSchema.addPredicate(predicate);
                // The literal gets its own copy of the head list rather than sharing the rule
                // atom's list.
                result.add(new OrdinaryLiteral(new Atom(predicate, new LinkedList<>(head)), false));
            }
            return result;
        }
    }
}
