/*
 * Instantiates a derivation rule for one operation call. The constructor drops the invoked
 * operation's literal, sets argument literals aside, and turns built-in literals that equate a
 * head term with a non-variable into bindings; every other literal stays in the query body. Each
 * argument literal expands into one binding map per argument tuple, and the maps are combined by
 * cartesian product into the substitution list that the getters turn into one body per
 * substitution.
 */
package edu.upc.mpi.operationexecutor.logicoperationexecutor;

import edu.upc.mpi.logicschema.BuiltInLiteral;
import edu.upc.mpi.logicschema.DerivationRule;
import edu.upc.mpi.logicschema.Literal;
import edu.upc.mpi.logicschema.OrdinaryLiteral;
import edu.upc.mpi.logicschema.Term;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Represents a {@link DerivationRule} after a
 * process call has been made. This are {@link LogicQuery}s with their parameters
 * instatiated.
 */
public class InstantiatedDerivationRule extends LogicQuery {
	
	private List<Map<Term, Term>> mapsList;
	
	/**
	 * Constructor that creates an instantiation of the rule for a process call.
	 * 
	 * @param rule <code>DerivationRule</code> being instantiated
	 * @param literalName name of the process invoked
	 * @param args arguments provided in the process invocation
	 * @param artifactID id of the artifact processed
	 */
	public InstantiatedDerivationRule(DerivationRule rule , String literalName, Object[] args, int artifactID) {
		// The body starts as an empty list that addLiterals appends to once the kept literals are
		// known.
		super(rule.getHead(), new LinkedList<Literal>());
		mapsList = new LinkedList<Map<Term, Term>>();
		ArgumentLiteralProcessor argProcessor = ArgumentLiteralProcessor.getInstance();
		
		List<Literal> literals = new LinkedList<Literal>();
		List<OrdinaryLiteral> argumentLiterals = new LinkedList<OrdinaryLiteral>();
		List<Map<Term, Term>> listOfParameterMaps = new LinkedList<Map<Term,Term>>();
		// Starting from one empty map makes the first product return the argument maps unchanged;
		// with no argument literals there is still one substitution, holding only the built-in
		// bindings.
		listOfParameterMaps.add(new HashMap<Term, Term>());
		for (Literal lit : rule.getLiteralsCopied()) {
			if (lit instanceof OrdinaryLiteral) {
				OrdinaryLiteral oLit = (OrdinaryLiteral) lit;
				if (!oLit.getPredicateName().equals(literalName)) {
					if (!argProcessor.isArgumentPredicate(oLit.getPredicateName())) {
						literals.add(oLit);
					} else {
						argumentLiterals.add(oLit);
					}
				}
			} else {
				// Every non-ordinary literal is treated as built-in; a head binding from it goes
				// into the initial map, so every substitution carries it.
				Map<Term, Term> newEntry = getValueInstantiation(rule.getHead().getTerms(), (BuiltInLiteral)lit);
				if (newEntry != null) {
					listOfParameterMaps.get(0).putAll(newEntry);
				} else {
					literals.add(lit);
				}
			}

		}
				
		addLiterals(literals);
		
		for (OrdinaryLiteral oLit : argumentLiterals) {
			List<Map<Term, Term>> mapForLiteral = argProcessor.getArgumentMaps(oLit, args, artifactID);
			// Sizes multiply: arg0 with 2 tuples and arg1 with 3 gives 6 substitutions, while an
			// argument with no tuples leaves none.
			listOfParameterMaps = getCartesianProduct(listOfParameterMaps, mapForLiteral);
		}
		
		mapsList.addAll(listOfParameterMaps);
	}
	
	/**
	 * For X in the head, "X = 5" or "5 = X" gives {X→5}. The left side is checked first. A null
	 * result keeps the literal in the body, and it occurs when neither side is a head term or the
	 * other side is a variable.
	 */
	private Map<Term, Term> getValueInstantiation(List<Term> headTerms, BuiltInLiteral bil) {
		Map<Term, Term> result = null;
		
		if (headTerms.contains(bil.getLeftTerm())) {
			if (!bil.isRightTermVariable()) {
				result = new HashMap<Term, Term>();
				result.put(bil.getLeftTerm(), bil.getRightTerm());
			}
		} else if (headTerms.contains(bil.getRightTerm())) {
			if (!bil.isLeftTermVariable()) {
				result = new HashMap<Term, Term>();
				result.put(bil.getRightTerm(), bil.getLeftTerm());
			}			
		}
		return result;
	}
	
	private <T,S> List<Map<T, S>> getCartesianProduct(List<Map<T, S>> mapList1, List<Map<T, S>> mapList2) {
		List<Map<T, S>> result = new LinkedList<Map<T,S>>();
		
		for (Map<T, S> map1 : mapList1) {
			for (Map<T, S> map2 : mapList2) {
				// Each pair gets a fresh copy of the first map, and entries of the second map
				// override it on a shared key.
				Map<T, S> resultMap = new HashMap<T, S>(map1);
				resultMap.putAll(map2);
				result.add(resultMap);
			}
		}
		
		return result;
	}
	
	public boolean hasOneOrdinaryLiteral() {
		for (Literal lit : getLiterals()) {
			if (lit instanceof OrdinaryLiteral) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Returns the value associated with the given <code>term</code> in the rules built in literals, if any.
	 * 
	 * @param term term whose value we want
	 * @return the term value, or null if no value found in the built in literals
	 */
	public String getValueForTerm(Term term) {
		// Only built-in literals left in the body are searched, so equalities already turned into
		// bindings are not found; the first literal naming the term wins.
		for (BuiltInLiteral bil : getBuiltInLiterals()) {
			if (bil.getLeftTerm().equals(term)) {
				return bil.getRightTermName();
			} else if (bil.getRightTerm().equals(term)) {
				return bil.getLeftTermName();
			}
		}
		
		return null;
	}
	
	public List<Map<Term, Term>> getSubstitutions() {
		return new LinkedList<Map<Term,Term>>(mapsList);
	}
	
	public List<List<BuiltInLiteral>> getSubstitutionsAsBuiltInLiterals() {
		List<List<BuiltInLiteral>> result = new LinkedList<List<BuiltInLiteral>>();
		for (Map<Term, Term> map : mapsList) {
			List<BuiltInLiteral> mapAsBils = new LinkedList<BuiltInLiteral>();
			for (Map.Entry<Term, Term> mapEntry : map.entrySet()) {
				Term left = mapEntry.getKey();
				Term right = mapEntry.getValue();
				mapAsBils.add(new BuiltInLiteral(left, right, "="));
			}
			result.add(mapAsBils);
		}
		return result;
	}

	@Override
	public List<List<Literal>> getInstantiatedLiterals() {
		List<List<Literal>> result = new LinkedList<List<Literal>>();
		List<Literal> literals = getLiterals();
		// Unlike LogicQuery, which returns the body once, this gives one body per substitution and
		// an empty list when there are none.
		for (Map<Term, Term> map : mapsList) {
			Map<String, String> stringsMap = new HashMap<String, String>();
			for (Map.Entry<Term, Term> termEntry : map.entrySet()) {
				// Substitution goes by term name, so terms with equal names are replaced alike.
				stringsMap.put(termEntry.getKey().getName(), termEntry.getValue().getName());
			}						
			result.add(getInstantiatdLiterals(literals, stringsMap));
		}
		return result;
	}
	
	private List<Literal> getInstantiatdLiterals(List<Literal> literals, Map<String, String> map) {
		List<Literal> result = new LinkedList<Literal>();
		for (Literal l : literals) {			
			result.add(l.getLiteralAfterSubstitution(map));
		}
		return result;
	}	 

}
