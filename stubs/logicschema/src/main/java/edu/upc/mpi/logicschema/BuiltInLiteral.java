// This project's replacement for the logic-schema library, written for this project.
package edu.upc.mpi.logicschema;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * A comparison between two terms with one of =, &lt;&gt;, &lt;, &gt;, &lt;= and &gt;=.
 */
public class BuiltInLiteral extends Literal {

    private final Term leftTerm;
    private final Term rightTerm;
    private final String operator;

    public BuiltInLiteral(Term left, Term right, String operator) {
        this.leftTerm = left;
        this.rightTerm = right;
        this.operator = operator;
    }

    public Term getLeftTerm() {
        return leftTerm;
    }

    public Term getRightTerm() {
        return rightTerm;
    }

    public String getLeftTermName() {
        return leftTerm.getName();
    }

    public String getRightTermName() {
        return rightTerm.getName();
    }

    public boolean isLeftTermVariable() {
        return leftTerm.isVariable();
    }

    public boolean isRightTermVariable() {
        return rightTerm.isVariable();
    }

    public String getOperator() {
        return operator;
    }

    @Override
    public List<Term> getTerms() {
        List<Term> terms = new LinkedList<Term>();
        terms.add(leftTerm);
        terms.add(rightTerm);
        return terms;
    }

    @Override
    public Literal getLiteralAfterSubstitution(Map<String, String> substitution) {
        return new BuiltInLiteral(substitute(leftTerm, substitution), substitute(rightTerm, substitution), operator);
    }

    @Override
    public String toString() {
        return leftTerm + " " + operator + " " + rightTerm;
    }
}
