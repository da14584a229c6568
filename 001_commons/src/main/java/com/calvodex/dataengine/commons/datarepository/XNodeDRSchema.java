/*
 * Builds a DRSchema from a JSON template whose "mappings" object lists the fields with their
 * types, analyzers and flags, plus optional unique-field and index-sort lists. The constructor
 * hands the schema name to the superclass and then calls loadSchema. loadSchema sets the range
 * field and default analyzer first, then fills the index field map. The unique and sort fields are
 * looked up by name in that map, so it must be complete before they are resolved.
 */
package com.calvodex.dataengine.commons.datarepository;

import com.calvodex.dataengine.commons.lucene.LuceneAnalyzer;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class XNodeDRSchema extends DRSchema {
	/**
	 "mappings": {
		"unique_fields": ["TIME_GENERATED", "COMPUTER", "NODE"],
		"index_sort_fields": [
			{
				"field": "TIME_GENERATED",
				"order": "desc"
			},
			{
				"field": "NODE",
				"order": "asc"
			}
		],
		"range_field": "TIME_GENERATED",
		"default_analyzer": "KEYWORD_LOWERCASE",
		"field_list": [
			{
				"TIME_GENERATED": {
					"type": "Long",
					"not_null": true,
					"analyzer": "KEYWORD_LOWERCASE"
				}
			},
			{
				"TIME_GENERATED_IST": {
					"type": "String",
					"not_null": false,
					"analyzer": "KEYWORD_LOWERCASE"
				}
			},
			{
				"PROC_FILE": {
					"type": "String",
					"not_null": false,
					"analyzer": "KEYWORD_LOWERCASE"
				}
			}
		]
	}
	 */
	private static final String MAPPINGS_KEY = "mappings";
	private static final String UNIQUE_FIELDS_KEY = "unique_fields";
	private static final String INDEX_SORT_FIELDS_KEY = "index_sort_fields";
	private static final String INDEX_SORT_FIELD_NAME_KEY = "field";
	private static final String INDEX_SORT_FIELD_ORDER_KEY = "order";
	private static final String RANGE_FIELD_KEY = "range_field";
	private static final String FIELD_LIST_KEY = "field_list";
	private static final String DEFAULT_ANALYZER_KEY = "default_analyzer";
	private static final String FIELD_ALIAS_NAME_KEY = "alias_name";
	private static final String TYPE_KEY = "type";
	private static final String NOT_NULL_KEY = "not_null";
	/**
	 * The keys for docs_val, facet and alias_name are optional in each field entry; when absent,
	 * the first two default to false and the alias to null.
	 */
	private static final String DOCS_VAL_KEY = "docs_val";
	private static final String FACET_KEY = "facet";
	private static final String ANALYZER_KEY = "analyzer";

	
	public XNodeDRSchema(String schemaName, JSONObject jsonObj) throws JSONException {
		super(schemaName);
		loadSchema(jsonObj);
	}
	
	@Override
	public void loadSchema(JSONObject jsonObj) throws JSONException {
		// A template without "mappings" is rejected by the else branch with a JSONException naming
		// the schema.
		if(jsonObj.has(MAPPINGS_KEY)) {
			JSONObject mappingsObj = jsonObj.getJSONObject(MAPPINGS_KEY);
			JSONArray uniqueFieldArr = mappingsObj.optJSONArray(UNIQUE_FIELDS_KEY);
			JSONArray indexSortFieldArr = mappingsObj.optJSONArray(INDEX_SORT_FIELDS_KEY);
			// The range field defaults to TIME_GENERATED and must be set before the field loop,
			// which compares every field name against it.
			setRangeField(mappingsObj.optString(RANGE_FIELD_KEY, "TIME_GENERATED"));
			setDefaultAnalyzer(LuceneAnalyzer.get(mappingsObj.optString(DEFAULT_ANALYZER_KEY, "KEYWORD_LOWERCASE")));
			// Unlike the optional keys above, field_list is required: getJSONArray throws a
			// JSONException when it is missing.
			JSONArray fieldArr = mappingsObj.getJSONArray(FIELD_LIST_KEY);
			
			int arrLen = fieldArr.length();
			
			// LinkedHashMap keeps the fields in template order, matching the position i handed to
			// each DRIndexField.
			LinkedHashMap<String, DRIndexField> indexFieldMap = new LinkedHashMap<String, DRIndexField>();
			
			for(int i = 0; i < arrLen; i++) {
				JSONObject fieldObj = fieldArr.optJSONObject(i);
				// Each list entry is an object with a single key, the field name; only the first
				// key the iterator yields is used, e.g. {"PROC_FILE": {...}} gives "PROC_FILE".
				String fieldName = fieldObj.keys().next();
				
				JSONObject fieldDataObj = fieldObj.getJSONObject(fieldName);
				
				boolean isNotNull = fieldDataObj.optBoolean(NOT_NULL_KEY, false);
				
				// The range field is forced to not-null whatever the template says, and the match
				// ignores case, so range "TIME_GENERATED" also matches a field named
				// "time_generated".
				if(getRangeField().equalsIgnoreCase(fieldName)) {
					isNotNull = true;
				}
				
				// The field's position in field_list becomes its index. "type" is required
				// (getString throws when it is absent), while the analyzer falls back to
				// KEYWORD_LOWERCASE.
				DRIndexField indexField = new DRIndexField(
						fieldName, 
						i, 
						fieldDataObj.getString(TYPE_KEY), 
						isNotNull, 
						fieldDataObj.optBoolean(DOCS_VAL_KEY, false), 
						LuceneAnalyzer.get(fieldDataObj.optString(ANALYZER_KEY, "KEYWORD_LOWERCASE"))
						);
				indexField.setFacetEnabled(fieldDataObj.optBoolean(FACET_KEY, false));
				indexField.setFieldAliasName(fieldDataObj.optString(FIELD_ALIAS_NAME_KEY, null));
				// A repeated field name replaces the earlier entry's value but keeps the earlier
				// entry's slot in iteration order.
				indexFieldMap.put(fieldName, indexField);
			}
			
			setIndexFieldMap(indexFieldMap);
			
			if(uniqueFieldArr != null && uniqueFieldArr.length() != 0) {
				ArrayList<DRIndexField> uniqueFields = new ArrayList<DRIndexField>();
				for(int i = 0; i < uniqueFieldArr.length(); i++){
					// Names are resolved against the map just built; a name absent from field_list
					// adds null to the list.
					uniqueFields.add(indexFieldMap.get(uniqueFieldArr.getString(i)));
				}
				
				setUniqueFields(uniqueFields);
			}
			
			
			
			// Each sort entry needs both "field" and "order". The order is lowercased, so "DESC"
			// is accepted, and anything other than asc or desc throws IllegalArgumentException.
			// The two lists stay parallel: order k belongs to field k.
			if(indexSortFieldArr != null && indexSortFieldArr.length() != 0) {
				ArrayList<DRIndexField> indexSortFields = new ArrayList<DRIndexField>();
				ArrayList<String> indexSortFieldOrders = new ArrayList<String>();
				for(int i= 0; i < indexSortFieldArr.length(); i++) {
					JSONObject fieldObj = indexSortFieldArr.getJSONObject(i);
					indexSortFields.add(indexFieldMap.get(fieldObj.getString(INDEX_SORT_FIELD_NAME_KEY)));
					String sortOrder = fieldObj.getString(INDEX_SORT_FIELD_ORDER_KEY).toLowerCase();
					if(sortOrder.equals("asc") || sortOrder.equals("desc")) {
						indexSortFieldOrders.add(sortOrder);
					}
					else {
						throw new IllegalArgumentException("Unrecognized index sort order!! [Schema : "+getSchemaName()+"]");
					}
				}
				setIndexSortFields(indexSortFields, indexSortFieldOrders);
			}
		}
		else {
			throw new JSONException(MAPPINGS_KEY+" key not found in "+getSchemaName()+ " template!");
		}
	}
	
	
	@Override
	public JSONObject getElasticFieldMappingObj() {
		return null;
	}
	
	@Override
	public JSONObject getElasticIndexSettingsObj() {
		return null;
	}
	
	@Override
	public JSONObject getElasticAliasesObj() {
		return null;
	}

	@Override
	public String getElasticIndexAlias() {
		return null;
	}

}
