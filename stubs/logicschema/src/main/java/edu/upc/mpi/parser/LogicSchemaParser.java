// This project's replacement for the logic-schema library, written for this project.
package edu.upc.mpi.parser;

import edu.upc.mpi.augmented_logicschema.EventPredicate;
import edu.upc.mpi.logicschema.Atom;
import edu.upc.mpi.logicschema.BuiltInLiteral;
import edu.upc.mpi.logicschema.DerivationRule;
import edu.upc.mpi.logicschema.Literal;
import edu.upc.mpi.logicschema.LogicConstraint;
import edu.upc.mpi.logicschema.LogicSchema;
import edu.upc.mpi.logicschema.OrdinaryLiteral;
import edu.upc.mpi.logicschema.Predicate;
import edu.upc.mpi.logicschema.PredicateImpl;
import edu.upc.mpi.logicschema.Term;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Reads a logic schema from a text file, one item a line: "p(A, B)" declares a base predicate,
 * "h(X) :- l1, l2" is a derivation rule, ":- l1, l2" a constraint numbered by its place and
 * "@N :- l1, l2" a constraint with id N. A body literal is "p(T1, T2)", "not(p(T1, T2))" or
 * "T1 op T2". Blank lines and lines starting with % are skipped.
 */
public class LogicSchemaParser {

    private static final String[] OPERATORS = {"<=", ">=", "<>", "=", "<", ">"};

    private final File file;
    private LogicSchema logicSchema;
    private Map<String, Integer> arities;
    private Map<String, Predicate> predicates;

    public LogicSchemaParser(File file) {
        this.file = file;
    }

    public void parse() {
        List<String> lines;
        try {
            lines = Files.readAllLines(file.toPath());
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
        List<String> items = new LinkedList<String>();
        for (String line : lines) {
            line = line.trim();
            if (!line.isEmpty() && !line.startsWith("%")) {
                items.add(line);
            }
        }
        // First every predicate name with its arity, so that ins_X and del_X find X wherever it
        // is declared.
        arities = new LinkedHashMap<String, Integer>();
        for (String item : items) {
            int separator = indexOutsideQuotes(item, ":-");
            if (separator < 0) {
                addArity(item);
            } else {
                if (!item.substring(0, separator).trim().isEmpty() && !item.startsWith("@")) {
                    addArity(item.substring(0, separator));
                }
                for (String literal : split(item.substring(separator + 2))) {
                    if (isOrdinary(literal)) {
                        addArity(atomText(literal));
                    }
                }
            }
        }
        predicates = new LinkedHashMap<String, Predicate>();
        logicSchema = new LogicSchema();
        for (String name : arities.keySet()) {
            logicSchema.addPredicate(getPredicate(name));
        }
        int constraintCount = 0;
        for (String item : items) {
            int separator = indexOutsideQuotes(item, ":-");
            if (separator >= 0) {
                String head = item.substring(0, separator).trim();
                List<Literal> body = new LinkedList<Literal>();
                for (String literal : split(item.substring(separator + 2))) {
                    body.add(parseLiteral(literal));
                }
                if (head.isEmpty() || head.startsWith("@")) {
                    constraintCount++;
                    int id = head.isEmpty() ? constraintCount : Integer.parseInt(head.substring(1).trim());
                    logicSchema.addConstraint(new LogicConstraint(id, body));
                } else {
                    Atom atom = parseAtom(head);
                    ((PredicateImpl) atom.getPredicate()).addDerivationRule(new DerivationRule(atom, body));
                }
            }
        }
    }

    public LogicSchema getLogicSchema() {
        return logicSchema;
    }

    /*
     * ins_X and del_X are events over X when X is another predicate of the file.
     */
    private Predicate getPredicate(String name) {
        Predicate predicate = predicates.get(name);
        if (predicate == null) {
            String rest = name.length() > 4 ? name.substring(4) : "";
            if ((name.startsWith("ins_") || name.startsWith("del_")) && arities.containsKey(rest)) {
                predicate = new EventPredicate(getPredicate(rest), name.startsWith("ins_")
                        ? EventPredicate.EventType.INSERT : EventPredicate.EventType.DELETE);
            } else {
                predicate = new PredicateImpl(name, arities.get(name));
            }
            predicates.put(name, predicate);
        }
        return predicate;
    }

    private void addArity(String atomText) {
        String name = atomName(atomText);
        if (!arities.containsKey(name)) {
            arities.put(name, atomArguments(atomText).size());
        }
    }

    private Literal parseLiteral(String text) {
        if (!isOrdinary(text)) {
            for (int i = 0; i < text.length(); i++) {
                for (String operator : OPERATORS) {
                    if (text.startsWith(operator, i) && indexOutsideQuotes(text, operator) == i) {
                        return new BuiltInLiteral(new Term(text.substring(0, i).trim()),
                                new Term(text.substring(i + operator.length()).trim()), operator);
                    }
                }
            }
            throw new IllegalArgumentException("Cannot read literal " + text + " in " + file);
        }
        return new OrdinaryLiteral(parseAtom(atomText(text)), !text.startsWith("not("));
    }

    private Atom parseAtom(String text) {
        List<Term> terms = new LinkedList<Term>();
        for (String argument : atomArguments(text)) {
            terms.add(new Term(argument));
        }
        return new Atom(predicates.get(atomName(text)), terms);
    }

    private static boolean isOrdinary(String literal) {
        return atomText(literal).matches("[A-Za-z_][A-Za-z0-9_]*\\s*(\\(.*\\))?");
    }

    /*
     * The atom of a literal, without its not( ... ).
     */
    private static String atomText(String literal) {
        literal = literal.trim();
        if (literal.startsWith("not(") && literal.endsWith(")")) {
            return literal.substring("not(".length(), literal.length() - 1).trim();
        }
        return literal;
    }

    private static String atomName(String atom) {
        int parenthesis = atom.indexOf('(');
        return (parenthesis < 0 ? atom : atom.substring(0, parenthesis)).trim();
    }

    private static List<String> atomArguments(String atom) {
        int parenthesis = atom.indexOf('(');
        if (parenthesis < 0) {
            return new LinkedList<String>();
        }
        return split(atom.substring(parenthesis + 1, atom.lastIndexOf(')')));
    }

    /*
     * Splits at the commas that are outside parentheses and quotes; blank parts are left out.
     */
    private static List<String> split(String text) {
        List<String> result = new LinkedList<String>();
        int depth = 0;
        char quote = 0;
        int start = 0;
        for (int i = 0; i <= text.length(); i++) {
            char c = i < text.length() ? text.charAt(i) : ',';
            if (quote != 0) {
                if (c == quote) {
                    quote = 0;
                }
            } else if (c == '\'' || c == '"') {
                quote = c;
            } else if (c == '(') {
                depth++;
            } else if (c == ')') {
                depth--;
            } else if (c == ',' && depth == 0) {
                if (!text.substring(start, i).trim().isEmpty()) {
                    result.add(text.substring(start, i).trim());
                }
                start = i + 1;
            }
        }
        return result;
    }

    private static int indexOutsideQuotes(String text, String searched) {
        char quote = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (quote != 0) {
                if (c == quote) {
                    quote = 0;
                }
            } else if (c == '\'' || c == '"') {
                quote = c;
            } else if (text.startsWith(searched, i)) {
                return i;
            }
        }
        return -1;
    }
}
