/*
 * Turns the values passed to an operation into term substitutions for the argument literals of a
 * rule body. A predicate is an argument predicate when the part of its name before the first
 * underscore matches "arg" followed by optional digits. getArgumentMaps reads those digits as an
 * index into the argument array, flattens that argument into string tuples with getTuples, and
 * binds each literal term to the tuple value in the same position. The "arg_artifact" literal
 * instead binds its first term to the artifact id.
 */
package edu.upc.mpi.operationexecutor.logicoperationexecutor;

import edu.upc.mpi.logicschema.OrdinaryLiteral;
import edu.upc.mpi.logicschema.Term;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class ArgumentLiteralProcessor {

	private static final ArgumentLiteralProcessor instance = new ArgumentLiteralProcessor();

	public static ArgumentLiteralProcessor getInstance() {
		return instance;
	}

	public boolean isArgumentLiteral(OrdinaryLiteral oLit) {
		return isArgumentPredicate(oLit.getPredicateName());
	}

	public boolean isArgumentPredicate(String name) {
		// For example "arg2_customer" gives the prefix "arg2", which matches; a name with no
		// underscore goes to the exact-name check below.
		int indexOf_ = name.indexOf("_");
		if (indexOf_ != -1) {
			String arg_ = name.substring(0, indexOf_);
			return arg_.matches("arg[0-9]*");
		} else {
			return isArtifactArgumentPredicate(name);
		}
	}

	public boolean isArtifactArgumentPredicate(String name) {
		return name.equals("arg_artifact");
	}

	/**
	 * Reads the digits between "arg" and the first underscore, so "arg2_customer" gives 2.
	 */
	private int getArgumentIndex(String name) {
		int indexOf_ = name.indexOf("_");
		if (indexOf_ != -1) {
			String result = name.substring("arg".length(), indexOf_);
			return Integer.parseInt(result);
		} else {
			assert false;
			return -1;
		}

	}

	public List<Map<Term, Term>> getArgumentMaps(OrdinaryLiteral oLit,
			Object[] args, int artifactID) {
		assert (isArgumentLiteral(oLit));

		List<Map<Term, Term>> result = new LinkedList<Map<Term, Term>>();

		// Checked first because "arg_artifact" has no digits, so getArgumentIndex would fail to
		// parse it.
		if (isArtifactArgumentPredicate(oLit.getPredicateName())) {
			Map<Term, Term> map = new HashMap<Term, Term>();
			Term variable = oLit.getTerm(0);
			Term constant = new Term(artifactID);
			map.put(variable, constant);
			result.add(map);
		} else {
			int argument = getArgumentIndex(oLit.getPredicateName());
			Object userGivenArgument = args[argument];
			// One map per tuple: an empty collection argument yields no maps, and a single value
			// yields one map that binds the literal's only term.
			for (String[] tuple : getTuples(userGivenArgument)) {
				Map<Term, Term> map = new HashMap<Term, Term>();
				assert (tuple.length == oLit.getPredicateArity()) : "Mismatch in argument "
						+ argument
						+ "(tuple has lenght "
						+ tuple.length
						+ " but we expected "
						+ oLit.getPredicateArity() + ")";

				for (int i = 0; i < tuple.length; i++) {
					Term variable = oLit.getTerm(i);
					Term constant = new Term(tuple[i]);
					// If the Term built from the value reports itself as a variable, its name is
					// wrapped in double quotes before it is bound.
					if (constant.isVariable()) {
						constant.setName("\"" + constant.getName() + "\"");
					}

					map.put(variable, constant);
				}
				result.add(map);
			}
		}

		return result;
	}

	/**
	 * Flattens an argument into tuples: "x" gives [[x]], ["a","b"] gives [[a,b]],
	 * [["a","b"],["c","d"]] gives [[a,b],[c,d]], and an empty collection gives no tuple.
	 */
	private List<String[]> getTuples(Object argument) {
		List<String[]> result = new LinkedList<String[]>();

		if (isSingleValue(argument)) {
			// This is how we represent a single value.
			String[] singletonArray = new String[1];
			singletonArray[0] = argument.toString();
			result.add(singletonArray);
		} else if (!isEmpty(argument)) {
			if (isTuple(argument)) {
				String[] tuple = null;
				int index = 0;
				// this is a collection with multiple values,
				// so we also represent this as a single tuple
				for (Object element : getCollection(argument)) {
					if (tuple == null) {
						tuple = new String[getCollection(argument).size()];
					}
					tuple[index++] = element.toString();
				}
				if (tuple == null) {
					tuple = new String[0];
				}
				result.add(tuple);
			} else {
				// this is a collection of collection, so we represent the
				// collection iteratively
				for (Object element : getCollection(argument)) {
					List<String[]> tupleList = getTuples(element);
					result.add(tupleList.get(0));
				}
			}
		}
		// else
		// what we got is an empty collection or set, so we return the empty
		// list

		return result;
	}

	/**
	 * Anything that is not a Collection or an object array is a single value; a primitive array
	 * such as int[] is not an Object[] and so counts as one value.
	 */
	private boolean isSingleValue(Object argument) {
		return getCollection(argument) == null;
	}

	private boolean isTuple(Object argument) {
		Collection<Object> col = getCollection(argument);
		if (col != null) {
			if (col.isEmpty()) {
				return true;
			} else
				return isSingleValue(col.iterator().next());
		}
		return false;
	}

	private boolean isEmpty(Object argument) {
		Collection<Object> col = getCollection(argument);
		return col != null && col.isEmpty();
	}

	@SuppressWarnings("unchecked")
	private Collection<Object> getCollection(Object object) {
		Collection<Object> result = new LinkedList<Object>();
		if (object instanceof Collection) {
			result.addAll((Collection) object);
		} else if (object instanceof Object[]) {
			addArrayToCollection((Object[]) object, result);
		} else if (object instanceof String[]) {
			addArrayToCollection((String[]) object, result);
		} else {
			result = null;
		}
		return result;
	}

	private <T> void addArrayToCollection(T[] array, Collection<Object> collection) {
		for (T t : array) {
			collection.add(t);
		}
	}
}
