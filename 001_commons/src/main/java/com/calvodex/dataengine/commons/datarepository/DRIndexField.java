/*
 * Describes one indexed field of a document repository schema: its name, optional alias, position,
 * data type, not-null and doc-value flags, a faceting flag and the Lucene analyzer used for its
 * text. Both constructors send the name and type through the validating setters, so an instance
 * can't be created with a null name or with a data type that DRFieldDataType.get doesn't
 * recognise. DRSchema keeps these objects in its field map and reads their analyzer and data type
 * to build per-field analyzers and index sort fields.
 */
package com.calvodex.dataengine.commons.datarepository;

import com.calvodex.dataengine.commons.lucene.LuceneAnalyzer;

public class DRIndexField {

    private String fieldName;
    private String fieldAliasName;
    private int index;
    private String dataType;
    private boolean isNotNull;
    private boolean hasDocValue;
    private boolean isFacetEnabled;
    private LuceneAnalyzer analyzer;


    // ----- Constructors -----

    public DRIndexField(String fieldName, int index, String dataType, boolean isNotNull, boolean hasDocValue, LuceneAnalyzer analyzer) {
        // The setters are used here rather than direct assignment so the null-name and
        // unsupported-type checks apply at construction; the name is checked first, so a null name
        // is reported before a bad type.
        setFieldName(fieldName);
        setDataType(dataType);
        this.index = index;
        this.isNotNull = isNotNull;
        this.hasDocValue = hasDocValue;
        this.isFacetEnabled = false; // faceting is false by default
        this.analyzer = analyzer;
    }

    public DRIndexField(String fieldName, int index, String dataType, boolean isNotNull, boolean hasDocValue) {
        // Defaults to KEYWORD_LOWERCASE, which DRSchema.getFieldVsAnalyzer leaves out of its
        // per-field map, so such fields use the wrapper's default analyzer.
        this(fieldName, index, dataType, isNotNull, hasDocValue, LuceneAnalyzer.KEYWORD_LOWERCASE);
    }


    // ----- All Getters -----

    public String getFieldName() {
        return this.fieldName;
    }

    public String getFieldAliasName() {
        return this.fieldAliasName;
    }

    public int getFieldIndex() {
        return this.index;
    }


    public void setFieldName(String fieldName) {

        if (fieldName == null) {
            throw new IllegalArgumentException("IndexField.fieldName can't be null!");
        }

        this.fieldName = fieldName;
    }

    /**
     * The alias may stay null; DRSchema's alias lookups skip null aliases and compare the others
     * ignoring case.
     */
    public void setFieldAliasName(String fieldAliasName) {
        this.fieldAliasName = fieldAliasName;
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        if (DRFieldDataType.get(dataType) == null) {
            throw new IllegalArgumentException("IndexField.dataType '" + dataType + "' not supported!");
        }
        this.dataType = dataType;
    }

    public boolean hasDocValue() {
        return this.hasDocValue;
    }

    public void setHasDocValue(boolean hasDocValue) {
        this.hasDocValue = hasDocValue;
    }

    public boolean isFacetEnabled() {
        return this.isFacetEnabled;
    }

    public boolean isNotNull() {
        return isNotNull;
    }

    public void setFacetEnabled(boolean facetEnabled) {
        isFacetEnabled = facetEnabled;
    }

    public LuceneAnalyzer getAnalyzer() {
        return analyzer;
    }


    public static final String DOC_SUFFIX = "_DOC";
}
