/*
 * Loads a text file that maps logic predicates to SQL tables and columns, then answers lookups
 * that turn predicates and term positions into table names, qualified columns and key information.
 * Each non-empty line has the form "Pred -> table(att1,att2)". Every predicate also gets ins_ and
 * del_ counterparts, whose tables are named after the counterpart itself and which reuse the base
 * attributes. A table's key attributes are those of the predicate whose name matches the table
 * name ignoring case, and each predicate then gets a per-term flag saying whether that term's
 * attribute is in its table's key.
 */
package edu.upc.mpi.operationexecutor.dataservice.sql;

import edu.upc.mpi.augmented_logicschema.EventPredicate;
import edu.upc.mpi.logicschema.OrdinaryLiteral;
import edu.upc.mpi.logicschema.Predicate;
import edu.upc.mpi.logicschema.Term;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

public class LogicSchemaToSQLMap {

    private final File mapFile;

    /**
     * Predicate name to table name, including the derived ins_ and del_ entries.
     */
    private final Map<String, String> predicateToTable;

    /**
     * Predicate name to its attribute names in term order, as written between the parentheses.
     */
    private final Map<String, String[]> predicateToAtribute;

    /**
     * For each predicate, one flag per term, true where that attribute is part of its table's key.
     */
    private final Map<String, Boolean[]> predicateToTermKeys;
    
    /**
     * Table name to its key attributes, taken from the predicate named like the table.
     */
    private final Map<String, String[]> tablePrimaryKeys;

    public LogicSchemaToSQLMap(File file) throws IOException {
        assert file != null : "File cannot be null";
        assert file.exists() : "File does not exist " + file.getAbsolutePath();

        mapFile = file;
        this.predicateToAtribute = new HashMap();
        this.predicateToTable = new HashMap();
        // Everything below depends on the maps parseFile fills. The ins_/del_ loop then walks a
        // copy of the entries, so it can add keys to the same map it reads.
        parseFile();
        
        //adding ins_ and del_ predicates. Each one maps to its own table and has the attributes of its base predicate.
        for(Entry<String, String[]> predAtts:new HashSet<>(predicateToAtribute.entrySet())){
            String predicate = predAtts.getKey();
            String[] atts = predAtts.getValue();
            predicateToTable.put("ins_"+predicate, "ins_"+predicate);
            predicateToTable.put("del_"+predicate, "del_"+predicate);
            predicateToAtribute.put("ins_"+predicate, atts);
            predicateToAtribute.put("del_"+predicate, atts);
        }
        
        
        tablePrimaryKeys = new HashMap();
        
        // Example: with lines "Person -> person(id)" and "PersonName -> person(id,name)", "Person"
        // matches "person" ignoring case, so table person's key is [id]. ins_Person and del_Person
        // map to tables of their own name, so all their attributes form the key.
        for(Entry<String, String> predTab : predicateToTable.entrySet()){
            if(predTab.getKey().toLowerCase().equals(predTab.getValue().toLowerCase())){
                tablePrimaryKeys.put(predTab.getValue(),predicateToAtribute.get(predTab.getKey()));
            }
        }

        predicateToTermKeys = new HashMap();
        // This loop needs every mapped table to have an entry from the step above, that is some
        // predicate named like it. In the example PersonName gets [true, false] and Person gets
        // [true].
        for(Entry<String, String> predTab : predicateToTable.entrySet()){
            Boolean[] bitMap = new Boolean[predicateToAtribute.get(predTab.getKey()).length];
            for(int i=0; i<bitMap.length; i++){
                String atribute = predicateToAtribute.get(predTab.getKey())[i];
                boolean found = false;
                for(String primKeyAtt : tablePrimaryKeys.get(predTab.getValue())){
                    found = found || primKeyAtt.equals(atribute);
                }
                bitMap[i] = found;
            }
            predicateToTermKeys.put(predTab.getKey(), bitMap);
        }
    }

    protected String getSQLTableFromPredicate(Predicate predicate) {
        assert predicate.isBase() || predicate instanceof EventPredicate : "Cannot map derived predicate : " + predicate.getName();
        return getSQLTableFromPredicate(predicate.getName());
    }
    /**
     * With assertions disabled an unknown name returns null.
     */
    protected String getSQLTableFromPredicate(String predicateName) {
        String table = predicateToTable.get(predicateName);
        assert table!=null:"Inexisting mapping for predicate: "+predicateName;
        return table;
    }

    /**
     * Lines are split on the exact text " -> ", and attribute names are split on commas without
     * trimming, so "person(id, name)" yields " name" with a leading space. A later line for the
     * same predicate replaces the earlier one.
     */
    private void parseFile() throws IOException {
        List<String> linesOfTheFile = Files.readAllLines(mapFile.toPath());
        for (String line : linesOfTheFile) {
            if (!line.isEmpty()) {
                String predicateName = line.split(" -> ")[0];
                String tableNameWithAttributes = line.split(" -> ")[1];

                String tableName = tableNameWithAttributes.split("\\(")[0];
                predicateToTable.put(predicateName, tableName);

                int indexOfInitPar = tableNameWithAttributes.indexOf("(");
                int indexOfEndPar = tableNameWithAttributes.indexOf(")");
                String attributesString = tableNameWithAttributes.substring(indexOfInitPar + 1, indexOfEndPar);
                predicateToAtribute.put(predicateName, attributesString.split("\\,"));
            }
        }
    }

   /**
    * Keeps the literal's terms at key positions, in order; in the example, PersonName(x, y) yields
    * [x]. The literal must have as many terms as its predicate has attributes.
    */
   protected List<Term> getTupleIdentificationTerms(OrdinaryLiteral olit) {
        String predicateName = olit.getPredicateName();
        List<Term> result = new LinkedList();
        Boolean[] keyTermsBitmap = predicateToTermKeys.get(predicateName);
        assert keyTermsBitmap.length == olit.getTerms().size() : "Mismatch between the size of the keyTermsBitMap: "+keyTermsBitmap+" and the literal "+olit;
        for(int i = 0; i<keyTermsBitmap.length; i++){
            if(keyTermsBitmap[i]){
                result.add(olit.getTerm(i));
            }
        }
        assert !result.isEmpty() : "No identification terms for "+olit + ". The keyTermsBitMap is: "+keyTermsBitmap;
        return result;
    }

    public String getSQLAttribute(Predicate pred, String alias, int i) {
        return getSQLAttribute(pred.getName(), alias, i);
    }
    
    /**
     * A non-empty alias qualifies the column in place of the table name. For example
     * ("PersonName", "p", 1) gives "p.name", and with a null alias it gives "person.name".
     */
    public String getSQLAttribute(String predName, String alias, int i) {
        String table = "";
            if (alias != null && !alias.isEmpty()) {
                table += alias;
            }else{
                table = getSQLTableFromPredicate(predName);
            }
            return table + "." +predicateToAtribute.get(predName)[i];
    }

    public boolean isIdentifier(Predicate pred) {
        return isIdentifier(pred.getName());
    }
    
    /**
     * True only when every term of the predicate is a key attribute: Person is an identifier,
     * PersonName is not.
     */
    public boolean isIdentifier(String predName){
        for (boolean termIsKey : predicateToTermKeys.get(predName)) {
            if (termIsKey == false) {
                return false;
            }
        }
        return true;
    }

    public boolean isIdentifier(Predicate pred, int i) {
        return isIdentifier(pred.getName(),i);
    }
    
    public boolean isIdentifier(String predName, int i){
        return predicateToTermKeys.get(predName)[i];
    }

    /**
     * Looks for a predicate on the event predicate's base table whose terms are all key
     * attributes, and names its ins_ counterpart; an event on PersonName gives "ins_Person". If
     * several qualify, HashMap iteration order decides which one is returned. Null means none was
     * found.
     */
    public String getInsTupleTablePredicateName(EventPredicate event) {
        Predicate pred = event.getPredicate();
        String baseTable = getSQLTableFromPredicate(pred);
        for(Map.Entry<String,String> entry:predicateToTable.entrySet()){
            if(entry.getValue().equals(baseTable) && isIdentifier(entry.getKey()) ){
                return "ins_"+entry.getKey();      
            }
        }
        return null;
    }

    
    //maps each primary key attribute of tableName to the corresponding SQL attribute of eventPred
    public Map<String,String> getMapOfIdTerms(String tableName, String eventPred, String alias) {
        // "ins_" and "del_" have the same length, so the substring below strips either prefix.
        assert eventPred.startsWith("ins_") || eventPred.startsWith("del_"):"EventPred is not event: " + eventPred;
        
        Map<String,String> result = new HashMap<>();
        
        String pred = eventPred.substring("ins_".length());
        
        int index =0;
        // Each base attribute in tableName's key maps to the event predicate's qualified column at
        // the same position, e.g. ("person", "ins_PersonName", "e") gives {id=e.id}.
        for(String attribute:predicateToAtribute.get(pred)){
                boolean found = false;
                for(String primKeyAtt : tablePrimaryKeys.get(tableName)){
                    found = found || primKeyAtt.equals(attribute);
                }
                
                if(found){
                    String attributeForEventPred = getSQLAttribute(eventPred, alias, index);
                    result.put(attribute,attributeForEventPred);
                }
                index++;
        }
        return result;
    }

    /**
     * Collects the union of the attributes of all predicates mapped to the table, without
     * duplicates, in HashMap iteration order; person gives id and name.
     */
    public List<String> getAttributesOfTable(String tableName) {
        List<String> result = new LinkedList();
        for(Entry<String, String> entry : predicateToTable.entrySet()){
            String pred = entry.getKey();
            String tab = entry.getValue();
            if(tab.equals(tableName)){
                String[] attsOfPred = predicateToAtribute.get(pred);
                for(String att:attsOfPred ){
                    if(!result.contains(att)){
                        result.add(att);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Prefixes the table name itself, so "person" gives "ins_person".
     */
    public String getInsTable(String tableName) {
        return "ins_"+tableName;
    }

    /**
     * Finds a predicate on tableName that has sqlAtt and returns the table of its ins_
     * counterpart, e.g. ("person", "name") gives "ins_PersonName". When several predicates match,
     * HashMap order decides.
     */
    public String getInsTableForSQLAtt(String tableName, String sqlAtt) {
        
            //recuperlo el predicado correspondiente a este tableName y attName.
            String predName = null;
            for(Entry<String, String> predTab : this.predicateToTable.entrySet()){
                String tab = predTab.getValue();
                if(tab.equals(tableName)){
                    String pred = predTab.getKey();
                    boolean found = false;
                    for(String attOfPred: this.predicateToAtribute.get(pred)){
                        if(attOfPred.equals(sqlAtt)){
                            predName  = pred;
                            found = true;
                            break;
                        }
                    }
                    if(found){
                        break;
                    }
                }
            }
            assert predName != null : "Could not find "+tableName+":"+sqlAtt;
            String ins_pred = "ins_"+predName;
            return predicateToTable.get(ins_pred);
    }

    

    public String getInsAttForSQLAtt(String tableName, String sqlAtt) {
        // el att de ins es el mismo que de la tab predName
        return sqlAtt;
    }

    /**
     * Number of key attributes of the table; the table must be a key of tablePrimaryKeys.
     */
    public int getIdSize(String table) {
        return tablePrimaryKeys.get(table).length;
    }
}
