/*
 * Abstract base for a document repository schema: it holds the repository name, range field,
 * unique and index-sort fields, a default analyzer and an insertion-ordered map of fields keyed by
 * name. Subclasses fill this state through the protected setters and implement loadSchema and the
 * Elasticsearch mapping, settings and alias builders. From the field map it derives Lucene
 * objects, a Sort for index sorting and a per-field analyzer wrapper, and it resolves fields by
 * name or alias. The map starts as null, so setIndexFieldMap must be called before any method that
 * reads it.
 */
package com.calvodex.dataengine.commons.datarepository;

import com.calvodex.dataengine.commons.lucene.LuceneAnalyzer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.miscellaneous.PerFieldAnalyzerWrapper;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.SortField;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * DRSchema contains the information used to describe a Document Repository.
 */

public abstract class DRSchema {

    private String schemaName; // Document Repository name
    private String rangeField;
    private ArrayList<DRIndexField> uniqueFields;
    private ArrayList<DRIndexField> indexSortFields;
    private ArrayList<String> indexSortFieldOrders;
    private LuceneAnalyzer defaultAnalyzer;
    /**
     * Because this is a LinkedHashMap, getIndexFields and the name lists return fields in the
     * order they were inserted.
     */
    private LinkedHashMap<String, DRIndexField> indexFieldMap = null; // all the field map


    // ----- Constructors -----

    public DRSchema(String schemaName) throws JSONException {

        this.schemaName = schemaName;
    }


    public String getSchemaName() {
        return this.schemaName;
    }

    protected void setSchemaName(String schemaName) {
        this.schemaName = schemaName;
    }

    public String getRangeField() {
        return this.rangeField;
    }

    protected void setRangeField(String rangeField) {
        this.rangeField = rangeField;
    }

    public ArrayList<DRIndexField> getUniqueFields() {
        return this.uniqueFields;
    }

    protected void setUniqueFields(ArrayList<DRIndexField> uniqueFields) {
        this.uniqueFields = uniqueFields;
    }

    public ArrayList<DRIndexField> getIndexSortFields() {
        return this.indexSortFields;
    }

    public ArrayList<String> getIndexSortFieldOrders() {
        return this.indexSortFieldOrders;
    }

    public Sort getIndexSortObj() {
        Sort sortBy = null;
        // Returns null when either list is unset or there are no sort fields; the orders list is
        // read by the same position as the fields, so it needs at least as many entries.
        if (indexSortFields != null && indexSortFieldOrders != null && indexSortFields.size() > 0) {
            sortBy = new Sort();
            int i = 0;
            SortField[] sortFields = new SortField[indexSortFields.size()];
            for (DRIndexField sortField : indexSortFields) {
                // setDataType rejects any type that DRFieldDataType.get can't resolve, so the
                // lookup here finds a type for every stored field.
                DRFieldDataType drFieldDataType = DRFieldDataType.get(sortField.getDataType());
                // Only "desc" in any case reverses the order; any other value sorts ascending,
                // e.g. fields [A, B] with orders ["DESC", "asc"] sort A descending and then B
                // ascending.
                sortFields[i] = drFieldDataType.sortField(sortField.getFieldName(), indexSortFieldOrders.get(i).equalsIgnoreCase("desc"));
                ++i;
            }
            sortBy.setSort(sortFields);
        }

        return sortBy;
    }

    /**
     * The two lists are paired by position, and getIndexSortObj relies on that pairing.
     */
    protected void setIndexSortFields(ArrayList<DRIndexField> indexSortFields, ArrayList<String> indexSortFieldOrders) {
        this.indexSortFields = indexSortFields;
        this.indexSortFieldOrders = indexSortFieldOrders;
    }

    public LuceneAnalyzer getDefaultAnalyzer() {
        return defaultAnalyzer;
    }

    protected void setDefaultAnalyzer(LuceneAnalyzer defaultAnalyzer) {
        this.defaultAnalyzer = defaultAnalyzer;
    }

    public Analyzer getAnalyzerWrapper() throws IOException {
        // A new wrapper is built on each call; any field without an entry, including a name not in
        // the schema, falls back to KEYWORD_LOWERCASE.
        return new PerFieldAnalyzerWrapper(LuceneAnalyzer.KEYWORD_LOWERCASE.analyzer(), getFieldVsAnalyzer());
    }

    public Map<String, Analyzer> getFieldVsAnalyzer() throws IOException {
        Map<String, Analyzer> fieldVsAnalyzer = new HashMap<>();
        for (DRIndexField field : indexFieldMap.values()) {
            // Fields that use the wrapper's default analyzer are left out, and entries are keyed
            // by the real field name, never by the alias.
            if (field.getAnalyzer() != LuceneAnalyzer.KEYWORD_LOWERCASE) {
                fieldVsAnalyzer.put(field.getFieldName(), field.getAnalyzer().analyzer());
            }
        }
        return fieldVsAnalyzer;
    }


    // ----- Field Map --------

    public boolean hasIndexField(String fieldName) {
        return indexFieldMap.containsKey(fieldName);
    }

    public DRIndexField getIndexField(String fieldName) {
        DRIndexField retDRIndexField = indexFieldMap.get(fieldName);
        // An exact, case-sensitive name match wins; otherwise the first field in map order whose
        // alias equals the name ignoring case is returned.
        if (!"*".equals(fieldName) && retDRIndexField == null) { // wild card * skips the alias lookup
            for (DRIndexField drIndexField : indexFieldMap.values()) {
                if (drIndexField.getFieldAliasName() != null && fieldName.equalsIgnoreCase(drIndexField.getFieldAliasName())) {
                    retDRIndexField = drIndexField;
                    break;
                }
            }
        }

        return retDRIndexField;
    }

    /**
     * Only aliases are checked, ignoring case; a field with no alias never matches, even if its
     * name does.
     */
    public DRIndexField getIndexFieldByAliasName(String fieldAliasName) {
        for (DRIndexField indexField : indexFieldMap.values()) {
            if (indexField.getFieldAliasName() != null && fieldAliasName.equalsIgnoreCase(indexField.getFieldAliasName())) {
                return indexField;
            }
        }
        return null;
    }

    public ArrayList<DRIndexField> getIndexFields() {
        // Returns a new list, so changing it leaves the map unchanged, but the field objects in it
        // are shared.
        return new ArrayList<>(indexFieldMap.values());
    }

    public ArrayList<String> getIndexFieldNames() {
        ArrayList<String> indexNames = new ArrayList<>();
        for (DRIndexField indexField : indexFieldMap.values()) {
            indexNames.add(indexField.getFieldName());
        }

        return indexNames;
    }

    public ArrayList<String> getIndexFieldAliasNames() {
        ArrayList<String> indexNames = new ArrayList<>();
        for (DRIndexField indexField : indexFieldMap.values()) {
            if (indexField.getFieldAliasName() != null) {
                indexNames.add(indexField.getFieldAliasName());
            }else{
                indexNames.add(indexField.getFieldName());
            }
        }

        return indexNames;
    }

    protected void setIndexFieldMap(LinkedHashMap<String, DRIndexField> indexFieldMap) {
        this.indexFieldMap = indexFieldMap;
    }


    // ----- Abstract Methods -----

    public abstract void loadSchema(JSONObject schemaJson) throws JSONException;
    public abstract JSONObject getElasticFieldMappingObj();
    public abstract JSONObject getElasticIndexSettingsObj();
    public abstract JSONObject getElasticAliasesObj();
    public abstract String getElasticIndexAlias();
}
