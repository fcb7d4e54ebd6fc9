// This project's replacement for the logic-schema library, written for this project.
package edu.upc.mpi.logicschema;

import java.util.Objects;

/**
 * A term of a literal. A term is a constant when its name is a number or starts with a quote;
 * every other name is a variable.
 */
public class Term {

    private String name;

    public Term(String name) {
        this.name = name;
    }

    public Term(int value) {
        this(String.valueOf(value));
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * True for numbers such as 12, -3 or 2.5 and for names that start with a single or double quote.
     */
    public boolean isConstant() {
        return name != null && (name.startsWith("'") || name.startsWith("\"") || name.matches("-?[0-9]+(\\.[0-9]+)?"));
    }

    public boolean isVariable() {
        return !isConstant();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Term && Objects.equals(name, ((Term) o).name);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(name);
    }

    @Override
    public String toString() {
        return name;
    }
}
