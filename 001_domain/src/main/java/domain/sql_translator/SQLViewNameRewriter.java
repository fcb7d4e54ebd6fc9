/*
 * Renames translated constraint views after the SQL assertions they come from and tags each one
 * with its assertion's name. The constructor reads the assertions file, splits it into statements
 * and extracts their names in file order. rewriteNamesAndAddViolatedAssertionColumn then maps each
 * view's Constraint<id> name to an assertion and renames the SQLView objects in place.
 */
package domain.sql_translator;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class SQLViewNameRewriter 
{
	private final List<String> assertionsNames;
	private final List<SQLView> views;
	
	public SQLViewNameRewriter(File assertionsFile, List<SQLView> views) throws IOException
	{
		this.views = views;
		assert assertionsFile.exists();
				
		List<String> fileLines = Files.readAllLines(assertionsFile.toPath());
		List<String> assertions = getAssertions(fileLines);
		this.assertionsNames = getAssertionsNames(assertions);
	}
	
	protected static List<String> getAssertions(List<String> fileLines) 
	{
		List<String> assertions = new LinkedList<>();
		String allLinesInSingleLine = "";
		for(String line : fileLines)
		{
			// A space goes between lines unless the text so far ends a statement; the first line
			// also gets one, removed by trim.
			if(!allLinesInSingleLine.endsWith(";")) {
				allLinesInSingleLine += " ";
			}
			allLinesInSingleLine += line;
		}
		allLinesInSingleLine = allLinesInSingleLine.replaceAll("\t", " ");
		while(allLinesInSingleLine.contains("  ")) {
			allLinesInSingleLine = allLinesInSingleLine.replaceAll("  ", " ");
		}
		allLinesInSingleLine = allLinesInSingleLine.trim();
		
		// Assertions come back in file order, so assertion number n sits at index n-1. Each is
		// trimmed, so a space after a ';' does not reach the next assertion's name.
		for(String assertion : allLinesInSingleLine.split(";"))
		{
			// String.split drops trailing empty strings, so a file ending in ';' adds no empty
			// assertion.
			assertions.add(assertion.trim());
		}
		return assertions;
	}

	protected static List<String> getAssertionsNames(List<String> assertions) 
	{
		List<String> result = new LinkedList<>();
		for(String assertion : assertions)
		{
			// Each statement must start with CREATE ASSERTION and a space; without " CHECK"
			// indexOf gives -1 and substring throws. CREATE ASSERTION a1 CHECK (...) yields a1.
			final int startNameIndex = "CREATE ASSERTION ".length();
			final int finishNameIndex = assertion.indexOf(" CHECK");
			String name = assertion.substring(startNameIndex, finishNameIndex);
			result.add(name);
		}
		return result;
	}
	
	public void rewriteNamesAndAddViolatedAssertionColumn()
	{
		Map<Integer, List<SQLView>> intToViews = new HashMap<>();
		for(SQLView view : views)
		{
			String viewName = view.getName();
			int number = Integer.parseInt(viewName.substring("Constraint".length()));
			// the constraint id divided by 100000 gives the 1-based assertion number
			number /= 100000;
			List<SQLView> viewsWithSameNumber = intToViews.get(number);
			if(viewsWithSameNumber == null) 
			{
				viewsWithSameNumber = new LinkedList<>();
				intToViews.put(number, viewsWithSameNumber);
			}
			viewsWithSameNumber.add(view);
		}
		for(int number : intToViews.keySet())
		{
			// An assertion number above the count of assertions makes get throw.
			String assertionName = this.assertionsNames.get(number - 1);
			int numberSuffix = 0;
			// Suffix width is the digit count of the largest suffix: 12 views give 11, so suffixes
			// 00 to 11; a single view gets 0.
			int digitsRequired = ("" + (intToViews.get(number).size() - 1)).length();
			for(SQLView view : intToViews.get(number))
			{
				String viewName = view.getName();
				String numberSuffixString = "" + numberSuffix;
				while(numberSuffixString.length() < digitsRequired) {
					numberSuffixString = "0" + numberSuffixString;
				}
				viewName = assertionName + numberSuffixString;
				view.setName(viewName);
				// Each row of the view also carries the assertion name as a quoted constant in
				// column ViolatedAssertion.
				view.addColumnInSelect("'" + assertionName + "'", "ViolatedAssertion");
				numberSuffix++;
			}
		}
	}
}
