/*
 * Turns the JSON parameters of a TransportRequest into a search description that callers read
 * through getters. build first requires query and dr_name_list, resolves each named repository
 * through DataRepositoryManager and gathers the blocks to search. It then copies the optional
 * paging, sorting, business-hour, time-zone and aggregation settings. Every field name taken from
 * the request goes through convertAliasToActualColName, which searches the already resolved
 * repositories, so repositories must be stored before any field list is converted. The aggr object
 * is routed to one build*Aggregation helper, and that helper fills the inner Aggregation owned by
 * the request.
 */
package com.calvodex.dataengine.xnode.datarepository.search;

import com.calvodex.dataengine.commons.datarepository.DRFieldDataType;
import com.calvodex.dataengine.commons.datarepository.DRIndexField;
import com.calvodex.dataengine.commons.utils.StatsType;
import com.calvodex.dataengine.xnode.connector.global.transport.TransportRequest;
import com.calvodex.dataengine.xnode.datarepository.DRBlock;
import com.calvodex.dataengine.xnode.datarepository.DataRepository;
import com.calvodex.dataengine.xnode.datarepository.DataRepositoryManager;
import com.calvodex.dataengine.xnode.datarepository.search.aggregation.AggregationSortOrder;
import com.calvodex.dataengine.xnode.datarepository.search.aggregation.AggregationType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.NoSuchElementException;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The private constructor means instances come only from build. The id and action type are fixed
 * at construction, and the remaining fields are filled while build runs.
 */
public class SearchRequest
{
    /**
     * Taken from TransportRequest.requestId() and actionType(). Both are final and set only by the
     * constructor.
     */
    private final long requestId;
    private final String actionType;

    /**
     * Each optional setting starts as null, and build assigns only those whose request keys are
     * present. For any of these fields, null therefore means the key was not sent.
     */
    private String query = null;
    private Long rangeFrom = null;
    private Long rangeTo = null;
    private Integer offset = null;
    private Integer size = null;
    private List<String> sortFields = null;
    private List<String> sortOrders = null;
    private List<DRBlock> refDRBlocks = null;
    private List<String> selectFields = null;
    private String searchAfter = null;
    private Integer businessHour = null;
    private Integer businessHourFrom = null;
    private Integer businessHourTo = null;
    private List<Integer> businessDays = null;
    private String timeZoneId = null;
    private List<DataRepository> dataRepositories = null;

    /**
     * Created with every SearchRequest, so aggregation() never starts out null. Its type stays
     * AggregationType.NONE unless the aggr object names one of the handled keys.
     */
    private Aggregation aggregation = new Aggregation();
    /**
     * build reads this with optInt, which yields 0 for an absent key, so after build it holds 0
     * rather than null when the key was not sent.
     */
    private Integer maxBooleanClauseCount = null;

    private SearchRequest(long requestId, String actionType)
    {
        this.requestId = requestId;
        this.actionType = actionType;
    }

    /**
     * The order of steps matters. Repositories are resolved and stored before the select, sort and
     * aggregation fields are converted, because every conversion searches dataRepositories(). The
     * plain Exception at the end is thrown only when query or dr_name_list is missing. The JSON
     * getters throw JSONException when a required nested key is absent or has the wrong type.
     */
    public static SearchRequest build(TransportRequest request) throws Exception
    {
        SearchRequest searchRequest = new SearchRequest(request.requestId(),request.actionType());
        if (request.has("query") && request.has("dr_name_list")) {
            searchRequest.query(request.getString("query"));
            // optInt returns 0 when max_boolean_clause_count is absent or not numeric, so this
            // setter never receives null from build.
            searchRequest.maxBooleanClauseCount(request.optInt("max_boolean_clause_count"));
            // The range is taken only when both ends are present. If one is missing, both stay
            // null.
            if (request.has("range_from") && request.has("range_to")) {
                searchRequest.rangeFrom(request.getLong("range_from"));
                searchRequest.rangeTo(request.getLong("range_to"));
            }
            // Repositories are resolved in dr_name_list order. That order later decides which
            // repository wins when an alias exists in more than one of them.
            JSONArray jDrInstanceList = request.getJSONArray("dr_name_list");
            int instanceCount = jDrInstanceList.length();
            List<DRBlock> refDRBlockList = new ArrayList<>();
            List<DataRepository> drList = new ArrayList<>();
            // A non-empty dr_block_name_list selects blocks by name in every listed repository,
            // and the time range plays no part in that choice. The range, if given, is still
            // stored on the request.
            if (request.has("dr_block_name_list") && request.getJSONArray("dr_block_name_list").length() > 0) {
                JSONArray jDrBlockInstanceList = request.getJSONArray("dr_block_name_list");
                for (int i=0;i<instanceCount;i++) {
                    DataRepository dataRepository = DataRepositoryManager.getDataRepository(jDrInstanceList.getString(i));
                    refDRBlockList.addAll(dataRepository.getBlocksFromList(jDrBlockInstanceList));
                    drList.add(dataRepository);
                }
            }
            else {
                // Without block names, blocks come from the time range. rangeFrom() and rangeTo()
                // are still null here when the range keys were not both sent.
                for (int i=0;i<instanceCount;i++) {
                    DataRepository dataRepository = DataRepositoryManager.getDataRepository(jDrInstanceList.getString(i));
                    refDRBlockList.addAll(dataRepository.getBlocksInRange(searchRequest.rangeFrom(),searchRequest.rangeTo()));
                    drList.add(dataRepository);
                }
            }
            searchRequest.refDRBlocks(refDRBlockList);
            searchRequest.dataRepositories(drList);
            // Select fields use the list converter, so a name that no repository knows is kept as
            // sent instead of failing the request.
            if (request.has("select_fields")) {
                JSONArray jSelectFieldList = request.getJSONArray("select_fields");
                List<String> selectFieldList = new ArrayList<>();
                for (int i = 0;i<jSelectFieldList.length();i++) {
                    selectFieldList.add(jSelectFieldList.getString(i));
                }
                searchRequest.selectFields(convertAliasToActualColName(selectFieldList,searchRequest.dataRepositories()));
            }
            else {
                // Without select_fields, every index field of the first repository in dr_name_list
                // is selected. An empty dr_name_list makes get(0) throw IndexOutOfBoundsException.
                DataRepository repo = drList.get(0);
                searchRequest.selectFields(convertAliasToActualColName(repo.schema().getIndexFieldNames(),searchRequest.dataRepositories()));
            }
            if (request.has("time_zone_id")) {
                searchRequest.timeZoneId(request.getString("time_zone_id"));
            }
            // Only the values 1 and 2 are accepted, and any other value leaves all business-hour
            // settings null. For 1 or 2, business_hour_from, business_hour_to and business_days
            // become required, and getInt or getJSONArray throws JSONException if one is missing.
            if (request.has("business_hour")) {
                int businessHour = request.getInt("business_hour");
                if (businessHour == 1 || businessHour == 2) {
                    searchRequest.businessHour(businessHour);
                    searchRequest.businessHourFrom(request.getInt("business_hour_from"));
                    searchRequest.businessHourTo(request.getInt("business_hour_to"));
                    JSONArray jDayList = request.getJSONArray("business_days");
                    List<Integer> dayList = new ArrayList<>();
                    for (int i = 0;i<jDayList.length();i++) {
                        dayList.add(jDayList.getInt(i));
                    }
                    searchRequest.businessDays(dayList);
                }
            }
            // Paging is taken only as a pair. An offset without a size, or a size without an
            // offset, is ignored.
            if (request.has("offset") && request.has("size")) {
                searchRequest.offset(request.getInt("offset"));
                searchRequest.size(request.getInt("size"));
            }
            // Once sort_fields is present, sort_orders is required. Field names are converted
            // while the order strings are kept as sent, and the two lists pair up by index.
            if (request.has("sort_fields")) {
                JSONArray jSortColList = request.getJSONArray("sort_fields");
                List<String> sortColList = new ArrayList<>();
                for (int i = 0;i<jSortColList.length();i++) {
                    sortColList.add(jSortColList.getString(i));
                }
                JSONArray jSortOrderList = request.getJSONArray("sort_orders");
                List<String> sortOrderList = new ArrayList<>();
                for (int i = 0;i<jSortOrderList.length();i++) {
                    sortOrderList.add(jSortOrderList.getString(i));
                }
                searchRequest.sortFields(convertAliasToActualColName(sortColList,searchRequest.dataRepositories()));
                searchRequest.sortOrders(sortOrderList);
            }
            // The search_after value is stored verbatim as a string.
            if (request.has("search_after")) {
                searchRequest.searchAfter(request.getString("search_after"));
            }
            // Only the key returned first by keys() is examined, so the aggr object is expected to
            // hold a single key. An empty object, or a key not handled below, leaves the
            // aggregation type NONE. For example, {"terms_count":{"fields":["host"]}} reaches
            // buildTermsAggregation with termKey "terms_count".
            if (request.has("aggr")) {
                JSONObject jAggr = request.getJSONObject("aggr");
                if (jAggr.length() > 0) {
                    String aggrKey = jAggr.keys().next();
                    if (aggrKey.equals("min")) {
                        buildMinAggregation(searchRequest,jAggr);
                    }
                    else if (aggrKey.equals("max")) {
                        buildMaxAggregation(searchRequest,jAggr);
                    }
                    else if (aggrKey.equals("sum")) {
                        buildSumAggregation(searchRequest,jAggr);
                    }
                    else if (aggrKey.equals("avg")) {
                        buildAvgAggregation(searchRequest,jAggr);
                    }
                    else if (aggrKey.equals("stats")) {
                        buildStatsAggregation(searchRequest,jAggr);
                    }
                    else if (aggrKey.equals("date_histogram")) {
                        buildDateHistogramAggregation(searchRequest,jAggr);
                    }
                    else if (aggrKey.equals("terms_count")) {
                        buildTermsAggregation(searchRequest,jAggr,"terms_count");
                    }
                    else if (aggrKey.equals("terms_stats")) {
                        buildTermsAggregation(searchRequest,jAggr,"terms_stats");
                    }
                    else if (aggrKey.equals("terms_date_histogram")) {
                        buildTermsAggregation(searchRequest,jAggr,"terms_date_histogram");
                    }
                    else if (aggrKey.equals("terms_summary")) {
                        buildTermsAggregation(searchRequest,jAggr,"terms_summary");
                    }
                    else if (aggrKey.equals("terms_summary_stats")) {
                        buildTermsAggregation(searchRequest,jAggr,"terms_summary_stats");
                    }
                }
            }
            return searchRequest;
        }
        // Reached only when query or dr_name_list is absent from the request.
        throw new Exception("Error while processing search-request, missing some mandatory request parameters(query|dr_name_list)");
    }

    /**
     * Reads aggr.min.field, which is required, and stores its converted name as a one-element
     * fields list through the varargs setter. The single-name converter throws
     * NoSuchElementException when no resolved repository knows the field, unlike the list
     * converter, which keeps unknown names.
     */
    private static void buildMinAggregation(SearchRequest searchRequest,JSONObject jAggr) throws Exception {
        JSONObject jMinAggr = jAggr.getJSONObject("min");
        if(!jMinAggr.has("field")) {
            throw new Exception("Error while processing search-request, missing some mandatory request parameters for aggregation(field)");
        }
        searchRequest.aggregation().aggregationType(AggregationType.MIN_AGGREGATION);
        searchRequest.aggregation().fields(convertAliasToActualColName(jMinAggr.getString("field"),searchRequest.dataRepositories()));
    }

    /**
     * Follows the same steps as buildMinAggregation, but reads aggr.max and sets MAX_AGGREGATION.
     */
    private static void buildMaxAggregation(SearchRequest searchRequest,JSONObject jAggr) throws Exception {
        JSONObject jMaxAggr = jAggr.getJSONObject("max");
        if(!jMaxAggr.has("field")) {
            throw new Exception("Error while processing search-request, missing some mandatory request parameters for aggregation(field)");
        }
        searchRequest.aggregation().aggregationType(AggregationType.MAX_AGGREGATION);
        searchRequest.aggregation().fields(convertAliasToActualColName(jMaxAggr.getString("field"),searchRequest.dataRepositories()));
    }

    /**
     * Follows the same steps as buildMinAggregation, but reads aggr.sum and sets SUM_AGGREGATION.
     */
    private static void buildSumAggregation(SearchRequest searchRequest,JSONObject jAggr) throws Exception {
        JSONObject jSumAggr = jAggr.getJSONObject("sum");
        if(!jSumAggr.has("field")) {
            throw new Exception("Error while processing search-request, missing some mandatory request parameters for aggregation(field)");
        }
        searchRequest.aggregation().aggregationType(AggregationType.SUM_AGGREGATION);
        searchRequest.aggregation().fields(convertAliasToActualColName(jSumAggr.getString("field"),searchRequest.dataRepositories()));
    }

    /**
     * Follows the same steps as buildMinAggregation, but reads aggr.avg and sets AVG_AGGREGATION.
     */
    private static void buildAvgAggregation(SearchRequest searchRequest,JSONObject jAggr) throws Exception {
        JSONObject jAvgAggr = jAggr.getJSONObject("avg");
        if(!jAvgAggr.has("field")) {
            throw new Exception("Error while processing search-request, missing some mandatory request parameters for aggregation(field)");
        }
        searchRequest.aggregation().aggregationType(AggregationType.AVG_AGGREGATION);
        searchRequest.aggregation().fields(convertAliasToActualColName(jAvgAggr.getString("field"),searchRequest.dataRepositories()));
    }

    /**
     * Requires stats_fields. stats_types must hold at least as many entries as stats_fields,
     * because index i of stats_types is read for each field. For example, stats_fields
     * ["bytes","latency"] with stats_types ["sum","avg"] yields statsFieldArr holding the two
     * converted names, statsTypeArr [SUM, AVG], and one looked-up data type per converted field.
     */
    private static void buildStatsAggregation(SearchRequest searchRequest,JSONObject jAggr) throws Exception {
        JSONObject jStatsAggr = jAggr.getJSONObject("stats");
        if(!jStatsAggr.has("stats_fields")) {
            throw new Exception("Error while processing search-request, missing some mandatory request parameters for aggregation(stats_fields)");
        }
        searchRequest.aggregation().aggregationType(AggregationType.STATS_AGGREGATION);
        List<String> statsFieldsList = new ArrayList<>();
        List<String> statsTypesStrList = new ArrayList<>();
        List<StatsType> statsTypesList = new ArrayList<>();
        ArrayList<DRFieldDataType> statsFieldsDataType = new ArrayList<>();
        int statsFieldsLen;
        if (jStatsAggr.has("stats_fields")) {
            JSONArray jstatsFields = jStatsAggr.getJSONArray("stats_fields");
            statsFieldsLen = jstatsFields.length();
            for(int i=0;i<statsFieldsLen;i++) {
                statsFieldsList.add(jstatsFields.getString(i));
            }
            JSONArray jstatsTypes = jStatsAggr.getJSONArray("stats_types");
            for (int i=0;i<statsFieldsLen;i++) {
                statsTypesStrList.add(jstatsTypes.getString(i));
            }
        }
        else {
            statsFieldsLen = 1;
            statsFieldsList.add(jStatsAggr.getString("stats_field"));
            statsTypesStrList.add(jStatsAggr.getString("stats_type"));
        }
        // Conversion happens before the loop because getFieldType below is given the converted
        // names read back from statsFieldArr, not the names as sent.
        searchRequest.aggregation().statsFieldArr(convertAliasToActualColName(statsFieldsList,searchRequest.dataRepositories()));
        // Only MIN, MAX, SUM and AVG are mapped, in any letter case. Any other string adds no
        // StatsType entry, but a data type is still added for its field.
        for (int i=0;i<statsFieldsLen;i++) {
            if (statsTypesStrList.get(i).equalsIgnoreCase("MIN")) {
                statsTypesList.add(StatsType.MIN);
            }
            else if (statsTypesStrList.get(i).equalsIgnoreCase("MAX")) {
                statsTypesList.add(StatsType.MAX);
            }
            else if (statsTypesStrList.get(i).equalsIgnoreCase("SUM")) {
                statsTypesList.add(StatsType.SUM);
            }
            else if (statsTypesStrList.get(i).equalsIgnoreCase("AVG")) {
                statsTypesList.add(StatsType.AVG);
            }
            statsFieldsDataType.add(DataRepositoryManager.getFieldType(searchRequest.aggregation().statsFieldArr.get(i),searchRequest.dataRepositories()));
        }
        searchRequest.aggregation().statsFieldsDataType(statsFieldsDataType);
        searchRequest.aggregation().statsTypeArr(statsTypesList);
    }

    /**
     * time_interval is required and stored as a raw string. time_field is optional and converted
     * with the throwing single-name form; when it is absent, timeField stays null.
     */
    private static void buildDateHistogramAggregation(SearchRequest searchRequest,JSONObject jAggr) throws Exception {
        JSONObject jDateAggr = jAggr.getJSONObject("date_histogram");
        if(!jDateAggr.has("time_interval")) {
            throw new Exception("Error while processing search-request, missing some mandatory request parameters for aggregation(time_interval)");
        }
        searchRequest.aggregation().aggregationType(AggregationType.DATE_HISTOGRAM_AGGREGATION);
        searchRequest.aggregation().timeInterval(jDateAggr.getString("time_interval"));
        if (jDateAggr.has("time_field")) {
            searchRequest.aggregation().timeField(convertAliasToActualColName(jDateAggr.getString("time_field"),searchRequest.dataRepositories()));
        }
    }

    /**
     * Fills the shared terms settings (fields, optional prime fields, sort order, paging and
     * bucket/doc filters) and then branches on termKey for the variant-specific keys. The branch
     * also picks the aggregation type from the number of fields and the data type of the first
     * field (or the first prime field).
     */
    private static void buildTermsAggregation(SearchRequest searchRequest,JSONObject jAggr,String termKey) throws Exception {
        JSONObject jTermsAggr = jAggr.getJSONObject(termKey);
        if(!jTermsAggr.has("fields") || jTermsAggr.getJSONArray("fields").length() == 0) {
            throw new Exception("Error while processing search-request, missing some mandatory request parameters for aggregation(fields)");
        }
        JSONArray jFields = jTermsAggr.getJSONArray("fields");
        int fieldsLen = jFields.length();
        // The first field's type is looked up by the name as sent, before alias conversion. When
        // only one field is given, this type decides whether the double, long or string variant is
        // used.
        DRFieldDataType firstFieldDataType = DataRepositoryManager.getFieldType(jFields.getString(0),searchRequest.dataRepositories());
        if (firstFieldDataType == null) {
            throw new Exception("Meta info for field '" + jFields.getString(0) + "' not found!");
        }
        boolean isFirstFieldNumeric = firstFieldDataType.isNumeric();
        boolean hasFirstFieldFloatingPoint = firstFieldDataType.hasFloatingPoint();
        // The prime-field flags stay false unless prime_fields holds at least one entry.
        // terms_summary then falls back to its string variant.
        boolean isFirstPrimeFieldNumeric = false;
        boolean hasFirstPrimeFieldFloatingPoint = false;
        List<String> fieldsList = new ArrayList<>();
        for (int i = 0;i<fieldsLen;i++) {
            fieldsList.add(jFields.getString(i));
        }
        // Uses the list converter, so an unknown field name is kept as sent.
        searchRequest.aggregation().fields(convertAliasToActualColName(fieldsList,searchRequest.dataRepositories()));
        // An empty prime_fields array leaves primFields() null, just like an absent key.
        if (jTermsAggr.has("prime_fields")) {
            JSONArray jPrimeFields = jTermsAggr.getJSONArray("prime_fields");
            List<String> primFieldsList = new ArrayList<>();
            int primFieldsLen = jPrimeFields.length();
            for (int i = 0;i<primFieldsLen;i++) {
                primFieldsList.add(jPrimeFields.getString(i));
            }
            if (primFieldsLen > 0) {
                searchRequest.aggregation().primFields(convertAliasToActualColName(primFieldsList,searchRequest.dataRepositories()));
                DRFieldDataType firstPrimeFieldDataType = DataRepositoryManager.getFieldType(jPrimeFields.getString(0),searchRequest.dataRepositories());
                if (firstPrimeFieldDataType == null) {
                    throw new Exception("Meta info for field '" + jPrimeFields.getString(0) + "' not found!");
                }
                isFirstPrimeFieldNumeric = firstPrimeFieldDataType.isNumeric();
                hasFirstPrimeFieldFloatingPoint = firstPrimeFieldDataType.hasFloatingPoint();
            }
        }
        // Both sort keys are needed; otherwise the Aggregation default COUNT_DESC stays. "_count"
        // selects COUNT_*, "_stat" selects STATS_*, and any other field name selects TERM_*. Only
        // "asc", in any case, gives ascending. For example, "_stat" with "ASC" gives STATS_ASC,
        // while "_stat" with "up" gives STATS_DESC.
        if (jTermsAggr.has("sort_field") && jTermsAggr.has("sort_order")) {
            String sortField = jTermsAggr.getString("sort_field");
            String sortOrder = jTermsAggr.getString("sort_order");
            if(sortField.equals("_count")) {
                if (sortOrder.equalsIgnoreCase("asc")) {
                    searchRequest.aggregation().sortOrder(AggregationSortOrder.COUNT_ASC);
                }
                else {
                    searchRequest.aggregation().sortOrder(AggregationSortOrder.COUNT_DESC);
                }
            }
            else if(sortField.equals("_stat")) {
                if (sortOrder.equalsIgnoreCase("asc")) {
                    searchRequest.aggregation().sortOrder(AggregationSortOrder.STATS_ASC);
                }
                else {
                    searchRequest.aggregation().sortOrder(AggregationSortOrder.STATS_DESC);
                }
            }
            else {
                if (sortOrder.equalsIgnoreCase("asc")) {
                    searchRequest.aggregation().sortOrder(AggregationSortOrder.TERM_ASC);
                }
                else {
                    searchRequest.aggregation().sortOrder(AggregationSortOrder.TERM_DESC);
                }
            }
        }
        // When these keys are absent, the Aggregation defaults of offset 0 and size 10 remain.
        if (jTermsAggr.has("offset")) {
            searchRequest.aggregation().offset(jTermsAggr.getInt("offset"));
        }
        if (jTermsAggr.has("size")) {
            searchRequest.aggregation().size(jTermsAggr.getInt("size"));
        }
        // Each filter count is stored as sent. A filter whose key is absent stays null.
        if (jTermsAggr.has("filter_bucket_count")) {
            searchRequest.aggregation().filterBucketCount(jTermsAggr.getInt("filter_bucket_count"));
        }
        if (jTermsAggr.has("filter_min_bucket_count")) {
            searchRequest.aggregation().filterMinBucketCount(jTermsAggr.getInt("filter_min_bucket_count"));
        }
        if (jTermsAggr.has("filter_max_bucket_count")) {
            searchRequest.aggregation().filterMaxBucketCount(jTermsAggr.getInt("filter_max_bucket_count"));
        }
        if (jTermsAggr.has("filter_doc_count")) {
            searchRequest.aggregation().filterDocCount(jTermsAggr.getInt("filter_doc_count"));
        }
        if (jTermsAggr.has("filter_min_doc_count")) {
            searchRequest.aggregation().filterMinDocCount(jTermsAggr.getInt("filter_min_doc_count"));
        }
        if (jTermsAggr.has("filter_max_doc_count")) {
            searchRequest.aggregation().filterMaxDocCount(jTermsAggr.getInt("filter_max_doc_count"));
        }
        // More than one field always gives MULTI_STRING_TERMS_AGGREGATION, whatever the field
        // types. With a single field, a numeric type with floating point gives DOUBLE, any other
        // numeric type gives LONG, and anything else gives STRING. For example, fields ["status"]
        // with an integer status gives LONG_TERMS_AGGREGATION.
        if (termKey.equalsIgnoreCase("terms_count")) {
            if (fieldsLen > 1) {
                searchRequest.aggregation().aggregationType(AggregationType.MULTI_STRING_TERMS_AGGREGATION);
            }
            else if (isFirstFieldNumeric && hasFirstFieldFloatingPoint) {
                searchRequest.aggregation().aggregationType(AggregationType.DOUBLE_TERMS_AGGREGATION);
            }
            else if (isFirstFieldNumeric) {
                searchRequest.aggregation().aggregationType(AggregationType.LONG_TERMS_AGGREGATION);
            }
            else {
                searchRequest.aggregation().aggregationType(AggregationType.STRING_TERMS_AGGREGATION);
            }
        }
        else if (termKey.equalsIgnoreCase("terms_stats")) {
            // Either the single pair stats_field/stats_type or the plural pair
            // stats_fields/stats_types is enough. When both pairs are complete, the plural pair is used.
            if((!jTermsAggr.has("stats_field") || !jTermsAggr.has("stats_type")) && (!jTermsAggr.has("stats_fields") || !jTermsAggr.has("stats_types"))) {
                throw new Exception("Error while processing search-request, missing some mandatory request parameters for aggregation(stats_field|stats_type)");
            }
            List<String> statsFieldsList = new ArrayList<>();
            List<String> statsTypesStrList = new ArrayList<>();
            List<StatsType> statsTypesList = new ArrayList<>();
            ArrayList<DRFieldDataType> statsFieldsDataType = new ArrayList<>();
            int statsFieldsLen;
            // The plural path is taken only when both plural keys exist. stats_types must then be
            // at least as long as stats_fields.
            if (jTermsAggr.has("stats_fields") && jTermsAggr.has("stats_types")) {
                JSONArray jstatsFields = jTermsAggr.getJSONArray("stats_fields");
                statsFieldsLen = jstatsFields.length();
                for(int i=0;i<statsFieldsLen;i++) {
                    statsFieldsList.add(jstatsFields.getString(i));
                }
                JSONArray jstatsTypes = jTermsAggr.getJSONArray("stats_types");
                for (int i=0;i<statsFieldsLen;i++) {
                    statsTypesStrList.add(jstatsTypes.getString(i));
                }
            }
            else {
                // The singular path always yields exactly one stats field and one type string.
                statsFieldsLen = 1;
                statsFieldsList.add(jTermsAggr.getString("stats_field"));
                statsTypesStrList.add(jTermsAggr.getString("stats_type"));
            }
            // Names are converted first so that the type lookup in the loop uses the converted
            // names from statsFieldArr.
            searchRequest.aggregation().statsFieldArr(convertAliasToActualColName(statsFieldsList,searchRequest.dataRepositories()));
            // Uses the same type mapping as buildStatsAggregation. A string other than MIN, MAX,
            // SUM or AVG adds no StatsType entry.
            for (int i=0;i<statsFieldsLen;i++) {
                if (statsTypesStrList.get(i).equalsIgnoreCase("MIN")) {
                    statsTypesList.add(StatsType.MIN);
                }
                else if (statsTypesStrList.get(i).equalsIgnoreCase("MAX")) {
                    statsTypesList.add(StatsType.MAX);
                }
                else if (statsTypesStrList.get(i).equalsIgnoreCase("SUM")) {
                    statsTypesList.add(StatsType.SUM);
                }
                else if (statsTypesStrList.get(i).equalsIgnoreCase("AVG")) {
                    statsTypesList.add(StatsType.AVG);
                }
                statsFieldsDataType.add(DataRepositoryManager.getFieldType(searchRequest.aggregation().statsFieldArr.get(i),searchRequest.dataRepositories()));
            }
            searchRequest.aggregation().statsFieldsDataType(statsFieldsDataType);
            searchRequest.aggregation().statsTypeArr(statsTypesList);
            // Uses the same selection rule as terms_count, but picks from the terms-stats
            // variants.
            if (fieldsLen > 1) {
                searchRequest.aggregation().aggregationType(AggregationType.MULTI_STRING_TERMS_STATS_AGGREGATION);
            }
            else if (isFirstFieldNumeric && hasFirstFieldFloatingPoint) {
                searchRequest.aggregation().aggregationType(AggregationType.DOUBLE_TERMS_STATS_AGGREGATION);
            }
            else if (isFirstFieldNumeric) {
                searchRequest.aggregation().aggregationType(AggregationType.LONG_TERMS_STATS_AGGREGATION);
            }
            else {
                searchRequest.aggregation().aggregationType(AggregationType.STRING_TERMS_STATS_AGGREGATION);
            }
        }
        else if (termKey.equalsIgnoreCase("terms_date_histogram")) {
            // time_interval is mandatory for this variant. time_field stays optional, and when
            // absent, timeField remains null.
            if(!jTermsAggr.has("time_interval")) {
                throw new Exception("Error while processing search-request, missing some mandatory request parameters for aggregation(time_interval)");
            }
            searchRequest.aggregation().timeInterval(jTermsAggr.getString("time_interval"));
            if (jTermsAggr.has("time_field")) {
                searchRequest.aggregation().timeField(convertAliasToActualColName(jTermsAggr.getString("time_field"),searchRequest.dataRepositories()));
            }
            // Uses the same selection rule as terms_count, but picks from the terms-date-histogram
            // variants.
            if (fieldsLen > 1) {
                searchRequest.aggregation().aggregationType(AggregationType.MULTI_STRING_TERMS_DATE_HISTOGRAM_AGGREGATION);
            }
            else if (isFirstFieldNumeric && hasFirstFieldFloatingPoint) {
                searchRequest.aggregation().aggregationType(AggregationType.DOUBLE_TERMS_DATE_HISTOGRAM_AGGREGATION);
            }
            else if (isFirstFieldNumeric) {
                searchRequest.aggregation().aggregationType(AggregationType.LONG_TERMS_DATE_HISTOGRAM_AGGREGATION);
            }
            else {
                searchRequest.aggregation().aggregationType(AggregationType.STRING_TERMS_DATE_HISTOGRAM_AGGREGATION);
            }
        }
        else if (termKey.equalsIgnoreCase("terms_summary")) {
            // This variant chooses by prime fields, and the number of grouping fields plays no
            // part. More than one prime field gives the MULTI variant; otherwise the first prime
            // field's type decides. Without prime fields, both flags are false and the result is
            // STRING_TERMS_SUMMARY_AGGREGATION.
            if (searchRequest.aggregation().primFields() != null && searchRequest.aggregation().primFields().size() > 1) {
                searchRequest.aggregation().aggregationType(AggregationType.MULTI_STRING_TERMS_SUMMARY_AGGREGATION);
            }
            else if (isFirstPrimeFieldNumeric && hasFirstPrimeFieldFloatingPoint) {
                searchRequest.aggregation().aggregationType(AggregationType.DOUBLE_TERMS_SUMMARY_AGGREGATION);
            }
            else if (isFirstPrimeFieldNumeric) {
                searchRequest.aggregation().aggregationType(AggregationType.LONG_TERMS_SUMMARY_AGGREGATION);
            }
            else {
                searchRequest.aggregation().aggregationType(AggregationType.STRING_TERMS_SUMMARY_AGGREGATION);
            }
        }
        else if (termKey.equalsIgnoreCase("terms_summary_stats")) {
            // Applies the same presence check as terms_stats: one complete pair, singular or
            // plural, is required.
            if((!jTermsAggr.has("stats_field") || !jTermsAggr.has("stats_type")) && (!jTermsAggr.has("stats_fields") || !jTermsAggr.has("stats_types"))) {
                throw new Exception("Error while processing search-request, missing some mandatory request parameters for aggregation(stats_field|stats_type)");
            }
            // The plural path is chosen as soon as stats_fields is present. It fills
            // statsFieldArr, statsTypeArr and statsFieldsDataType as lists that line up by index.
            if (jTermsAggr.has("stats_fields")) {
                JSONArray jstatsFields = jTermsAggr.getJSONArray("stats_fields");
                List<String> statsFieldsList = new ArrayList<>();
                List<StatsType> statsTypeList = new ArrayList<>();
                int statsFieldsLen = jstatsFields.length();
                for(int i=0;i<statsFieldsLen;i++) {
                    statsFieldsList.add(jstatsFields.getString(i));
                }
                searchRequest.aggregation().statsFieldArr(convertAliasToActualColName(statsFieldsList,searchRequest.dataRepositories()));
                JSONArray jstatsTypes = jTermsAggr.getJSONArray("stats_types");
                ArrayList<DRFieldDataType> statsFieldsDataType = new ArrayList<>();
                for (int i=0;i<statsFieldsLen;i++) {
                    if (jstatsTypes.getString(i).equalsIgnoreCase("MIN")) {
                        statsTypeList.add(StatsType.MIN);
                    }
                    else if (jstatsTypes.getString(i).equalsIgnoreCase("MAX")) {
                        statsTypeList.add(StatsType.MAX);
                    }
                    else if (jstatsTypes.getString(i).equalsIgnoreCase("SUM")) {
                        statsTypeList.add(StatsType.SUM);
                    }
                    else if (jstatsTypes.getString(i).equalsIgnoreCase("AVG")) {
                        statsTypeList.add(StatsType.AVG);
                    }
                    statsFieldsDataType.add(DataRepositoryManager.getFieldType(searchRequest.aggregation().statsFieldArr.get(i),searchRequest.dataRepositories()));
                }
                searchRequest.aggregation().statsTypeArr(statsTypeList);
                searchRequest.aggregation().statsFieldsDataType(statsFieldsDataType);
            }
            else {
                // The singular path fills different members: statsField, statsType and
                // statsFieldDataType. statsType keeps the raw string instead of a StatsType, so a
                // reader of this aggregation has to check both sets of members.
                searchRequest.aggregation().statsField(convertAliasToActualColName(jTermsAggr.getString("stats_field"),searchRequest.dataRepositories()));
                searchRequest.aggregation().statsType(jTermsAggr.getString("stats_type"));
                searchRequest.aggregation().statsFieldDataType(DataRepositoryManager.getFieldType(searchRequest.aggregation().statsField(),searchRequest.dataRepositories()));
            }
            // The type is set to the multi-string summary-stats variant whatever the field count
            // or field types.
            searchRequest.aggregation().aggregationType(AggregationType.MULTI_STRING_TERMS_SUMMARY_STATS_AGGREGATION);
        }
    }

    /**
     * Searches the repositories in list order, and the first one that returns an index field wins;
     * its getFieldName() is the result. For example, if the first repository has no field for an
     * alias but the second does, the second repository's actual name is returned. An empty list,
     * or an alias that no repository knows, throws NoSuchElementException.
     */
    public static String convertAliasToActualColName(String colName, List<DataRepository> drList)
    {
        DRIndexField drIndexField = null;
        for (DataRepository dataRepo : drList) {
            drIndexField = dataRepo.getIndexField(colName);
            if (drIndexField != null) {
                break;
            }
        }
        if (drIndexField == null) {
            throw new NoSuchElementException("IndexField for " + colName + " not found!");
        }
        return drIndexField.getFieldName();
    }

    /**
     * Catches any exception per element, keeps that element's original name and prints the stack
     * trace. The result therefore always has the same length and order as the input. For example,
     * ["a","zz"] where only "a" resolves gives [actual name of a, "zz"].
     */
    public static ArrayList<String> convertAliasToActualColName(List<String> colList,List<DataRepository> drList)
    {
        ArrayList<String> newCols = new ArrayList<>();
        for(String colName : colList) {
            try {
                newCols.add(convertAliasToActualColName(colName,drList));
            }
            catch (Exception e) {
                newCols.add(colName);
                e.printStackTrace();
            }
        }
        return newCols;
    }

    /**
     * Applies the same per-element rule as the List form, but reads from and writes to a
     * JSONArray.
     */
    public static JSONArray convertAliasToActualColName(JSONArray colList,List<DataRepository> drList) throws Exception
    {
        JSONArray newCols = new JSONArray();
        String colName = null;
        for(int i=0;i<colList.length();i++) {
            try {
                colName = colList.getString(i);
                newCols.put(convertAliasToActualColName(colName,drList));
            }
            catch (Exception e) {
                newCols.put(colName);
                e.printStackTrace();
            }
        }
        return newCols;
    }

    public long requestId()
    {
        return requestId;
    }

    public String actionType()
    {
        return actionType;
    }

    /**
     * Null unless both range_from and range_to were sent.
     */
    public Long rangeFrom()
    {
        return rangeFrom;
    }

    private void rangeFrom(Long rangeFrom)
    {
        this.rangeFrom = rangeFrom;
    }

    public Long rangeTo()
    {
        return rangeTo;
    }

    private void rangeTo(Long rangeTo)
    {
        this.rangeTo = rangeTo;
    }

    /**
     * Null unless both offset and size were sent. The same holds for size().
     */
    public Integer offset()
    {
        return offset;
    }

    private void offset(Integer offset)
    {
        this.offset = offset;
    }

    public Integer size()
    {
        return size;
    }

    private void size(Integer size)
    {
        this.size = size;
    }

    public String query()
    {
        return query;
    }

    private void query(String query)
    {
        this.query = query;
    }

    /**
     * Holds converted names that pair by index with sortOrders(). Null when sort_fields was not
     * sent.
     */
    public List<String> sortFields()
    {
        return sortFields;
    }

    private void sortFields(List<String> sortFields)
    {
        this.sortFields = sortFields;
    }

    /**
     * Holds the order strings exactly as sent, with no normalisation of case or value.
     */
    public List<String> sortOrders()
    {
        return sortOrders;
    }

    private void sortOrders(List<String> sortOrders)
    {
        this.sortOrders = sortOrders;
    }

    /**
     * build always sets this list, either from select_fields or from the first repository's index
     * fields.
     */
    public List<String> selectFields()
    {
        return selectFields;
    }

    private void selectFields(List<String> selectFields)
    {
        this.selectFields = selectFields;
    }

    /**
     * Blocks from all resolved repositories, concatenated in dr_name_list order.
     */
    public List<DRBlock> refDRBlocks()
    {
        return refDRBlocks;
    }

    /**
     * Arrays.asList returns a fixed-size list backed by the given array, so adding to or removing
     * from the result throws. build uses the List overload instead.
     */
    private void refDRBlocks(DRBlock... refDRBlockList)
    {
        refDRBlocks = Arrays.asList(refDRBlockList);
    }

    private void refDRBlocks(List<DRBlock> refDRBlockList)
    {
        refDRBlocks = refDRBlockList;
    }

    /**
     * In dr_name_list order. Every alias conversion searches this list front to back.
     */
    public List<DataRepository> dataRepositories()
    {
        return dataRepositories;
    }

    private void dataRepositories(List<DataRepository> dataRepositories)
    {
        this.dataRepositories = dataRepositories;
    }

    /**
     * Returns the same Aggregation object for the life of the request, unless the private setter
     * replaces it.
     */
    public Aggregation aggregation()
    {
        return aggregation;
    }

    private void aggregation(Aggregation aggregation)
    {
        this.aggregation = aggregation;
    }

    /**
     * Null unless search_after was sent. The value is passed through untouched.
     */
    public String searchAfter()
    {
        return searchAfter;
    }

    private void searchAfter(String searchAfter)
    {
        this.searchAfter = searchAfter;
    }

    /**
     * Either 1, 2 or null, since build drops any other value.
     */
    public Integer businessHour()
    {
        return businessHour;
    }

    private void businessHour(Integer businessHour)
    {
        this.businessHour = businessHour;
    }

    public Integer businessHourFrom()
    {
        return businessHourFrom;
    }

    private void businessHourFrom(Integer businessHourFrom)
    {
        this.businessHourFrom = businessHourFrom;
    }

    public Integer businessHourTo()
    {
        return businessHourTo;
    }

    private void businessHourTo(Integer businessHourTo)
    {
        this.businessHourTo = businessHourTo;
    }

    /**
     * Day numbers exactly as sent; build does not check their range.
     */
    public List<Integer> businessDays()
    {
        return businessDays;
    }

    private void businessDays(List<Integer> businessDays)
    {
        this.businessDays = businessDays;
    }

    /**
     * Stored as sent; build does not validate it as a zone id.
     */
    public String timeZoneId()
    {
        return timeZoneId;
    }

    private void timeZoneId(String timeZoneId)
    {
        this.timeZoneId = timeZoneId;
    }

    /**
     * The only public setter on the outer class, so the value can still be changed after build
     * returns.
     */
    public void maxBooleanClauseCount(Integer maxBooleanClauseCount)
    {
        this.maxBooleanClauseCount = maxBooleanClauseCount;
    }

    /**
     * Returns 0 rather than null when the request did not carry max_boolean_clause_count.
     */
    public Integer maxBooleanClauseCount()
    {
        return maxBooleanClauseCount;
    }

    /**
     * A non-static inner class, so each instance belongs to one SearchRequest. It starts with type
     * NONE, sort COUNT_DESC, offset 0 and size 10, and the build helpers overwrite only what the
     * request supplies.
     */
    public class Aggregation
    {
        /**
         * Stays NONE unless one of the build*Aggregation helpers sets it.
         */
        private AggregationType aggregationType = AggregationType.NONE;
        /**
         * Null for stats aggregations and date histograms; those use statsFieldArr or timeField
         * instead.
         */
        private List<String> fields;
        /**
         * Null unless a terms aggregation received a non-empty prime_fields array.
         */
        private List<String> primFields;
        private AggregationSortOrder sortOrder = AggregationSortOrder.COUNT_DESC;
        /**
         * statsField and statsType are set only by the singular path of terms_summary_stats.
         * statsType holds the raw string, not a StatsType.
         */
        private String statsField = null;
        /**
         * statsFieldArr, statsFieldsDataType and statsTypeArr are filled together and are read by
         * index.
         */
        private List<String> statsFieldArr = null;
        private DRFieldDataType statsFieldDataType = null;
        private List<DRFieldDataType> statsFieldsDataType = null;
        /**
         * Null unless time_field was sent. timeInterval is stored as a raw string.
         */
        private String timeField = null;
        private String statsType = null;
        private List<StatsType> statsTypeArr = null;
        private String timeInterval;
        /**
         * Defaults used when a terms request omits offset or size.
         */
        private Integer offset = 0;
        private Integer size = 10;
        /**
         * Each filter count stays null when its key was not sent.
         */
        private Integer filterBucketCount = null;
        private Integer filterMaxBucketCount = null;
        private Integer filterMinBucketCount = null;
        private Integer filterDocCount = null;
        private Integer filterMaxDocCount = null;
        private Integer filterMinDocCount = null;

        public AggregationType aggregationType()
        {
            return aggregationType;
        }

        public void aggregationType(AggregationType aggregationType)
        {
            this.aggregationType = aggregationType;
        }

        public List<String> fields()
        {
            return fields;
        }

        /**
         * Arrays.asList yields a fixed-size list. The single-field helpers pass one converted name
         * here.
         */
        public void fields(String... fields)
        {
            this.fields = Arrays.asList(fields);
        }

        public void fields(List<String> fields)
        {
            this.fields = fields;
        }

        public List<String> primFields()
        {
            return primFields;
        }

        public void primFields(List<String> primFields)
        {
            this.primFields = primFields;
        }

        public String statsField()
        {
            return statsField;
        }

        public void statsField(String statsField)
        {
            this.statsField = statsField;
        }

        public void statsFieldArr(List<String> statsFieldArr)
        {
            this.statsFieldArr = statsFieldArr;
        }

        public List<String> statsFieldArr()
        {
            return statsFieldArr;
        }

        public void statsTypeArr(List<StatsType> statsTypeArr)
        {
            this.statsTypeArr = statsTypeArr;
        }

        public List<StatsType> statsTypeArr()
        {
            return statsTypeArr;
        }

        public DRFieldDataType statsFieldDataType()
        {
            return statsFieldDataType;
        }

        public void statsFieldDataType(DRFieldDataType statsFieldDataType)
        {
            this.statsFieldDataType = statsFieldDataType;
        }

        public List<DRFieldDataType> statsFieldsDataType()
        {
            return statsFieldsDataType;
        }

        /**
         * Takes an ArrayList although the getter returns a List, so callers must pass an
         * ArrayList.
         */
        public void statsFieldsDataType(ArrayList<DRFieldDataType> statsFieldsDataType)
        {
            this.statsFieldsDataType = statsFieldsDataType;
        }

        public String timeField()
        {
            return timeField;
        }

        public void timeField(String timeField)
        {
            this.timeField = timeField;
        }

        public String statsType()
        {
            return statsType;
        }

        public void statsType(String statsType)
        {
            this.statsType = statsType;
        }

        public String timeInterval()
        {
            return timeInterval;
        }

        public void timeInterval(String timeInterval)
        {
            this.timeInterval = timeInterval;
        }

        public AggregationSortOrder sortOrder()
        {
            return sortOrder;
        }

        public void sortOrder(AggregationSortOrder sortOrder)
        {
            this.sortOrder = sortOrder;
        }

        public Integer offset()
        {
            return offset;
        }

        /**
         * A null argument is replaced by 0, so offset() never returns null.
         */
        public void offset(Integer offset)
        {
            if (offset == null) {
                offset = 0;
            }
            this.offset = offset;
        }

        public Integer size()
        {
            return size;
        }

        /**
         * A null argument is replaced by 10, so size() never returns null.
         */
        public void size(Integer size)
        {
            if (size == null) {
                size = 10;
            }
            this.size = size;
        }

        public Integer filterBucketCount()
        {
            return filterBucketCount;
        }

        public void filterBucketCount(Integer filterBucketCount)
        {
            this.filterBucketCount = filterBucketCount;
        }

        public Integer filterMinBucketCount() {
            return filterMinBucketCount;
        }

        public void filterMinBucketCount(Integer filterMinBucketCount) {
            this.filterMinBucketCount = filterMinBucketCount;
        }

        public Integer filterMaxBucketCount()
        {
            return filterMaxBucketCount;
        }

        public void filterMaxBucketCount(Integer filterMaxBucketCount)
        {
            this.filterMaxBucketCount = filterMaxBucketCount;
        }

        public Integer filterDocCount()
        {
            return filterDocCount;
        }

        public void filterDocCount(Integer filterDocCount)
        {
            this.filterDocCount = filterDocCount;
        }

        public Integer filterMinDocCount()
        {
            return filterMinDocCount;
        }

        public void filterMinDocCount(Integer filterMinDocCount)
        {
            this.filterMinDocCount = filterMinDocCount;
        }

        public Integer filterMaxDocCount()
        {
            return filterMaxDocCount;
        }

        public void filterMaxDocCount(Integer filterMaxDocCount)
        {
            this.filterMaxDocCount = filterMaxDocCount;
        }


    }
}
