/*
 * Builds an index schema from a JSON template. The mappings part becomes per-field DRIndexField
 * entries, the unique fields and the range field on the DRSchema base, plus a generated mapping
 * object; the settings and aliases parts are kept as given. The constructor parses everything at
 * once through loadSchema, and the getters only return what it stored.
 */
package com.calvodex.dataengine.commons.datarepository;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ElasticDRSchema extends DRSchema {
    
    private JSONObject fieldMappingObj = null;
    private JSONObject indexSettingsObj = null;
    private JSONObject aliasesObj = null;
    private String indexAlias = null;

    private static final String MAPPINGS_KEY = "mappings";

    private static final String SETTINGS_KEY = "settings";

    private static final String ALIASES_KEY = "aliases";

    private static final String UNIQUE_FIELDS_KEY = "unique_fields";

    private static final String TIME_FIELD_KEY = "time_field";

    private static final String FIELD_LIST_KEY = "field_list";

    private static final String FIELD_ALIAS_NAME_KEY = "alias_name";

    private static final String TYPE_KEY = "type";

    private static final String NOT_NULL_KEY = "not_null";

    private static final String DOCS_VAL_KEY = "docs_val";

    private static final String FACET_KEY = "facet";

    public ElasticDRSchema(String schemaName, JSONObject fileContentObj) throws Exception {
        super(schemaName);

        loadSchema(fileContentObj);
    }

    @Override
    public void loadSchema(JSONObject fileContentObj) throws JSONException 
    {
        // A template without mappings throws. settings and aliases are required too, since
        // getJSONObject throws when either is missing, but by that point the range field and the
        // field map have already been set.
        if (fileContentObj.has(MAPPINGS_KEY)) 
        {
            JSONObject mappingsObj = fileContentObj.getJSONObject(MAPPINGS_KEY);
            JSONArray uniqueFieldArr = mappingsObj.optJSONArray(UNIQUE_FIELDS_KEY);
            // The range field defaults to TIME_GENERATED when time_field is absent.
            setRangeField(mappingsObj.optString(TIME_FIELD_KEY, "TIME_GENERATED"));

            // Processing Fields
            JSONArray propertiesArr = mappingsObj.getJSONArray(FIELD_LIST_KEY);
            int arrLen = propertiesArr.length();
            JSONObject defaultObj = new JSONObject();
            JSONObject propertiesObj = new JSONObject();
            LinkedHashMap<String, DRIndexField> indexFieldMap = new LinkedHashMap<>();

            for (int i = 0; i < arrLen; i++) 
            {
                JSONObject fieldObj = propertiesArr.optJSONObject(i);
                // Each field_list entry is an object whose first key is taken as the field name,
                // and an empty object makes next() throw. The list position i becomes the field's
                // index, so the order of field_list matters.
                String fieldName = fieldObj.keys().next();
                JSONObject fieldDataObj = fieldObj.getJSONObject(fieldName);

                // The whole field object, including extra keys such as not_null and alias_name,
                // goes into the mapping unchanged.
                propertiesObj.put(fieldName, fieldDataObj);
                DRIndexField indexField = new DRIndexField(fieldName, i, fieldDataObj.getString(TYPE_KEY), fieldDataObj.optBoolean(NOT_NULL_KEY, false), fieldDataObj.optBoolean(DOCS_VAL_KEY, false));
                indexField.setFacetEnabled(false);
                indexField.setFieldAliasName(fieldDataObj.optString(FIELD_ALIAS_NAME_KEY, null));
                indexFieldMap.put(fieldName, indexField);
            }

            setIndexFieldMap(indexFieldMap);

            // Processing Unique Fields
            if (uniqueFieldArr != null && uniqueFieldArr.length() != 0) 
            {
                ArrayList<DRIndexField> uniqueFields = new ArrayList<DRIndexField>();
                for (int i = 0; i < uniqueFieldArr.length(); i++) 
                {
                    // A name that is not in field_list adds a null entry, because the map lookup
                    // returns null.
                    uniqueFields.add(indexFieldMap.get(uniqueFieldArr.getString(i)));
                }

                setUniqueFields(uniqueFields);
            }

            // Processing Mapping Object
            defaultObj.put("DefaultInstance", (new JSONObject()).put("properties", propertiesObj));
            this.fieldMappingObj = defaultObj;

            // Processing Settings Object
            this.indexSettingsObj = fileContentObj.getJSONObject(SETTINGS_KEY);

            // Processing Aliases Object
            this.aliasesObj = fileContentObj.getJSONObject(ALIASES_KEY);
            // The first key of aliases is taken as the index alias; an empty aliases object makes
            // next() throw.
            this.indexAlias = this.aliasesObj.keys().next();
        } else 
        {
            throw new JSONException(MAPPINGS_KEY + " key not found in " + getSchemaName() + " template!");
        }
    }

    @Override
	public JSONObject getElasticFieldMappingObj() {
        return this.fieldMappingObj;
    }
    
    @Override
    public JSONObject getElasticIndexSettingsObj() {
        return this.indexSettingsObj;
    }
    
    @Override
    public JSONObject getElasticAliasesObj() {
        return this.aliasesObj;
    }

    @Override
    public String getElasticIndexAlias() {
        return this.indexAlias;
    }

}
