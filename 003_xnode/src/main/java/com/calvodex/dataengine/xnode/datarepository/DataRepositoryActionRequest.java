/*
 * Turns an incoming TransportRequest into a typed parameter holder for one data-repository action.
 * The constructor is private, so each instance comes from one static build method. That method
 * checks the action's mandatory keys, throws an Exception naming any that are missing, and then
 * copies only the keys that action uses; every other field keeps its initial default. Where a
 * repository name is given, the builder resolves it through DataRepositoryManager after
 * validation, and the delete builder also parses its query text into a Lucene Query up front. The
 * accessors return the stored values unchanged.
 */
package com.calvodex.dataengine.xnode.datarepository;

import com.calvodex.dataengine.xnode.connector.global.transport.TransportRequest;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.apache.lucene.search.Query;
import org.json.JSONArray;
import org.json.JSONObject;

public class DataRepositoryActionRequest {

   /**
    * The column accessors return values set only by buildMetaColAddRequest and
    * buildMetaInfoUpdateRequest; for every other action they return null.
    */
   public String columnName(){
        return columnName;
    }

    public String columnType(){
        return columnType;
    }

    public String columnValue(){
        return columnValue;
    }

    public String defaultValue(){
        return defaultValue;
    }

    /**
     * requestId and actionType are copied from the transport request by every builder, and they
     * are the only fields an update request carries.
     */
    private final long requestId;

    private final String actionType;

    /**
     * Resolved from dr_name through DataRepositoryManager by the add, migration, delete and
     * archive load and unload builders; the other builders leave it null.
     */
    private DataRepository dataRepository;

    /**
     * Set only by buildBlocksMetaSyncRequest, which reads dr_list as a JSON object, while
     * buildDRSyncOrUpdateRequest reads the same key as an array into dataRepositoryList.
     */
    private JSONObject dataRepositoryListObj;

    /**
     * Filled under different keys: dr_list for DR sync or update, and dr_name_list for the meta,
     * count, disk size, to-delete, deleted and archive page fetches.
     */
    private JSONArray dataRepositoryList;

    /**
     * Set only by the schema sync builder, from dr_schema_list.
     */
    private JSONObject drSchemaListObj;

    private JSONArray archiveLocationList;

    /**
     * -1 marks "no time bound given"; the fetch builders pass -1 as the optLong default so an
     * absent from_time/to_time stays distinguishable from epoch zero.
     */
    private long fromTime = -1, toTime = -1, creationTime = -1;

    /**
     * Zero is kept when a fetch sends no paging; only the meta and deleted-meta fetch builders
     * read offset and size.
     */
    private int offset = 0, size = 0;

    private String sortField = null, sortOrder = null;

    private String searchText = null, dataFilePath = null;

    private JSONArray dataFilePathList = null;

    private Charset fileEncoding;

    /**
     * Holds only the first character of file_line_split_by, or a tab when that key is absent.
     */
    private char splitBy;

    private JSONArray bulkData = null;

    /**
     * isMain starts true and stays true for the deleted-meta fetch, which never reads dr_is_main;
     * the two meta-column builders default it to false instead.
     */
    private boolean isMain = true, clean = false, isCurrentPathUpdate = false;

    private String blockName;

    private String queryText;

    /**
     * Built from queryText inside buildDataDeleteRequest, so a query that fails to parse rejects
     * the request before any action runs.
     */
    private Query query;

    /**
     * canLoad and availableSpace are read only by buildArchiveBlocksLoadRequest; for every other
     * action they keep true and null.
     */
    private boolean canLoad = true;

    private String availableSpace = null;

    /**
     * Two is kept unless buildDRArchiveSchedulerSyncRequest overwrites it with
     * dr_archive_scheduler_interval.
     */
    private int archiveSchedulerInterval = 2;

    /**
     * Unlike fromTime and toTime, these start at zero and are set only by
     * buildToDeleteBlocksMetaFetchRequest, whose from_time defaults to 0 rather than -1.
     */
    private long startTime, endTime;

    private String columnName,columnValue,columnType,defaultValue;

    /**
     * Private, so instances come only from the build methods below; each sets the identifiers
     * first and then its own fields.
     */
    private DataRepositoryActionRequest (long requestId, String actionType) {
        this.requestId = requestId;
        this.actionType = actionType;
    }

    public String actionType(){
        return actionType;
    }

    public DataRepository dataRepository(){
        return dataRepository;
    }

    public JSONObject dataRepositoryListObj(){
        return dataRepositoryListObj;
    }

    public JSONArray dataRepositoryList(){
        return dataRepositoryList;
    }

    public JSONObject drSchemaListObj(){
        return drSchemaListObj;
    }

    public JSONArray archiveLocationList(){
        return archiveLocationList;
    }

    public long fromTime(){
        return fromTime;
    }

    public long toTime(){
        return toTime;
    }

    public long startTime(){
        return startTime;
    }

    public long endTime(){
        return endTime;
    }

    public long creationTime(){
        return creationTime;
    }

    public int offset(){
        return offset;
    }

    public int size(){
        return size;
    }

    public String sortField(){
        return sortField;
    }

    public String sortOrder(){
        return sortOrder;
    }

    public String searchText(){
        return searchText;
    }

    public String dataFilePath(){
        return dataFilePath;
    }

    public JSONArray dataFilePathList(){
        return dataFilePathList;
    }

    public Charset fileEncoding(){
        return fileEncoding;
    }

    public char splitBy(){
        return splitBy;
    }

    public JSONArray bulkData(){
        return bulkData;
    }

    public String blockName(){
        return blockName;
    }

    public boolean isMain(){
        return isMain;
    }

    public boolean clean(){
        return clean;
    }

    public boolean isCurrentPathUpdate(){
        return isCurrentPathUpdate;
    }

    public String queryText(){
        return queryText;
    }

    public Query query(){
        return query;
    }

    public boolean canLoad(){
        return canLoad;
    }

    public String availableSpace(){
        return availableSpace;
    }

    public int archiveSchedulerInterval(){
        return archiveSchedulerInterval;
    }

    /**
     * Requires dr_name and at least one data source. When both data_file_path and data_doc_list
     * are present the file path wins and bulkData stays null; otherwise bulkData holds the
     * document array and the file fields stay unset. Encoding defaults to UTF-8, and
     * Charset.forName throws for an unknown or unsupported name. The split character is the first
     * character of file_line_split_by, so "||" splits on "|", and an empty value makes charAt(0)
     * throw.
     */
    public static DataRepositoryActionRequest buildDataAddRequest (TransportRequest request) throws Exception {
        DataRepositoryActionRequest drRequest = new DataRepositoryActionRequest(request.requestId(), request.actionType());
        if (!request.has("dr_name")) {
            throw new Exception("EXCEPTION while processing data-add-request, missing some mandatory request parameters(dr_name)");
        }
        if (!request.has("data_file_path") && !request.has("data_doc_list")) {
            throw new Exception("EXCEPTION while processing index-request, request should have either data_file_path or data_doc_list parameter!");
        }
        if (request.has("data_file_path")) {
            drRequest.dataFilePath = request.getString("data_file_path");
            drRequest.fileEncoding = Charset.forName(request.optString("file_encoding", StandardCharsets.UTF_8.name()));
            drRequest.splitBy = request.optString("file_line_split_by","\t").charAt(0);
        }
        else {
            drRequest.bulkData = request.getJSONArray("data_doc_list");
        }
        // The repository is looked up only after both checks pass, so a request missing its keys
        // never reaches DataRepositoryManager.
        String repoName = request.getString("dr_name");
        drRequest.dataRepository = DataRepositoryManager.getDataRepository(repoName);
        return drRequest;
    }

    /**
     * Needs dr_name and data_file_path_list; creation_time is also read but is not checked
     * beforehand. Unlike the plain add, a missing or empty file_encoding leaves fileEncoding null
     * instead of UTF-8, and bulkData is never set.
     */
    public static DataRepositoryActionRequest buildMigrationDataAddRequest(TransportRequest request) throws Exception {
        DataRepositoryActionRequest drRequest = new DataRepositoryActionRequest(request.requestId(), request.actionType());
        if (request.has("dr_name") && request.has("data_file_path_list")) {
            drRequest.dataFilePathList = request.getJSONArray("data_file_path_list");
            drRequest.creationTime = request.getLong("creation_time");
            String encoding = request.optString("file_encoding", null);
            drRequest.fileEncoding = encoding != null && !encoding.isEmpty() ? Charset.forName(encoding) : null;
            drRequest.splitBy = request.optString("file_line_split_by","\t").charAt(0);
            String repoName = request.getString("dr_name");
            drRequest.dataRepository = DataRepositoryManager.getDataRepository(repoName);
        }
        else {
            throw new Exception("EXCEPTION while processing migration-data-add-request, missing some mandatory request parameters(dr_name|data_file_path_list)");
        }
        return drRequest;
    }

    /**
     * Carries only creation_time and the resolved repository, and both keys are checked before
     * either is read.
     */
    public static DataRepositoryActionRequest buildMigrationDataValidateRequest(TransportRequest request) throws Exception {
        DataRepositoryActionRequest drRequest = new DataRepositoryActionRequest(request.requestId(), request.actionType());
        if (request.has("dr_name") && request.has("creation_time")) {
            drRequest.creationTime = request.getLong("creation_time");
            String repoName = request.getString("dr_name");
            drRequest.dataRepository = DataRepositoryManager.getDataRepository(repoName);
        }
        else {
            throw new Exception("EXCEPTION while processing migration-data-validate-request, missing some mandatory request parameters(dr_name|creation_time)");
        }
        return drRequest;
    }

    /**
     * Carries nothing but requestId and actionType; any other keys in the request are ignored.
     */
    public static DataRepositoryActionRequest buildDataUpdateRequest (TransportRequest request) throws Exception {
        return new DataRepositoryActionRequest(request.requestId(), request.actionType());
    }

    /**
     * Parses the query for the single named repository: DRQueryParser and getAnalyzerWrapper both
     * receive a one-element list holding that repository. Because the parse runs here, a parse
     * failure propagates out of the builder instead of surfacing later in deleteData.
     */
    public static DataRepositoryActionRequest buildDataDeleteRequest (TransportRequest request) throws Exception {
        DataRepositoryActionRequest drRequest = new DataRepositoryActionRequest(request.requestId(), request.actionType());
        if (request.has("query") && request.has("dr_name")) {
            drRequest.queryText = request.getString("query");
            drRequest.dataRepository = DataRepositoryManager.getDataRepository(request.getString("dr_name"));
            List<DataRepository> dataRepositoryList = Arrays.asList(drRequest.dataRepository);
            DRQueryParser parser = new DRQueryParser(null, DataRepositoryManager.getAnalyzerWrapper(dataRepositoryList), dataRepositoryList);
            drRequest.query = parser.parse(drRequest.queryText);
        }
        else {
            throw new Exception("Error while processing data-delete-request, missing some mandatory request parameters(query|dr_name)");
        }
        return drRequest;
    }

    /**
     * Requires dr_name and dr_block_name; can_load and available_disk_space are then read with
     * getBoolean and getString without a prior has check.
     */
    public static DataRepositoryActionRequest buildArchiveBlocksLoadRequest (TransportRequest request) throws Exception {
        DataRepositoryActionRequest drRequest = new DataRepositoryActionRequest(request.requestId(), request.actionType());
        if (!request.has("dr_name")) {
            throw new Exception("Error while processing defrost-request, missing some mandatory request parameters(dr_name)");
        }
        if (!request.has("dr_block_name")) {
            throw new Exception("EXCEPTION while processing defrost-request, missing dr_block_name parameter!");
        }
        drRequest.blockName = request.getString("dr_block_name");
        String repoName = request.getString("dr_name");
        drRequest.canLoad = request.getBoolean("can_load");
        drRequest.availableSpace = request.getString("available_disk_space");
        drRequest.dataRepository = DataRepositoryManager.getDataRepository(repoName);
        return drRequest;
    }

    /**
     * Makes the same two checks as the load builder but carries only the block name and
     * repository, so canLoad and availableSpace keep true and null.
     */
    public static DataRepositoryActionRequest buildArchiveBlocksUnloadRequest (TransportRequest request) throws Exception {
        DataRepositoryActionRequest drRequest = new DataRepositoryActionRequest(request.requestId(), request.actionType());
        if (!request.has("dr_name")) {
            throw new Exception("Error while processing freeze-defrost-request, missing some mandatory request parameters(dr_name)");
        }
        if (!request.has("dr_block_name")) {
            throw new Exception("EXCEPTION while processing freeze-request, missing dr_block_name parameter!");
        }
        drRequest.blockName = request.getString("dr_block_name");
        String repoName = request.getString("dr_name");

        drRequest.dataRepository = DataRepositoryManager.getDataRepository(repoName);
        return drRequest;
    }

    /**
     * Reads dr_list as an object, whereas buildDRSyncOrUpdateRequest reads the same key as an
     * array, so the two actions expect different shapes under one key.
     */
    public static DataRepositoryActionRequest buildBlocksMetaSyncRequest (TransportRequest request) throws Exception {
        DataRepositoryActionRequest drRequest = new DataRepositoryActionRequest(request.requestId(), request.actionType());
        if (!request.has("dr_list")) {
            throw new Exception("Error while processing sync-blocks-meta-request, missing some mandatory request parameters(dr_list)");
        }
        drRequest.dataRepositoryListObj = request.getJSONObject("dr_list");
        return drRequest;
    }

    /**
     * Only dr_name_list is mandatory. The time bounds default to -1, offset and size to 0, and the
     * sort and search fields to null, so a request holding just the list yields the class defaults
     * for everything else.
     */
    public static DataRepositoryActionRequest buildBlocksMetaFetchRequest (TransportRequest request) throws Exception {
        DataRepositoryActionRequest drRequest = new DataRepositoryActionRequest(request.requestId(), request.actionType());
        if (!request.has("dr_name_list")) {
            throw new Exception("Error while processing blocks-meta-fetch-request, missing some mandatory request parameters(dr_name_list)");
        }
        drRequest.dataRepositoryList = request.getJSONArray("dr_name_list");
        drRequest.isMain = request.optBoolean("dr_is_main", true);
        drRequest.fromTime = request.optLong("from_time", -1);
        drRequest.toTime = request.optLong("to_time", -1);
        drRequest.offset = request.optInt("offset",0);
        drRequest.size = request.optInt("size",0);
        drRequest.sortField = request.optString("sort_field",null);
        drRequest.sortOrder = request.optString("sort_order",null);
        drRequest.searchText = request.optString("search_text",null);
        return drRequest;
    }

    /**
     * Takes the same filters as the meta fetch but no paging or sorting, so offset, size,
     * sortField and sortOrder keep 0 and null.
     */
    public static DataRepositoryActionRequest buildBlocksCountFetchRequest (TransportRequest request) throws Exception {
        DataRepositoryActionRequest drRequest = new DataRepositoryActionRequest(request.requestId(), request.actionType());
        if (!request.has("dr_name_list")) {
            throw new Exception("Error while processing blocks-meta-fetch-count-request, missing some mandatory request parameters(dr_name_list)");
        }
        drRequest.dataRepositoryList = request.getJSONArray("dr_name_list");
        drRequest.isMain = request.optBoolean("dr_is_main", true);
        drRequest.fromTime = request.optLong("from_time", -1);
        drRequest.toTime = request.optLong("to_time", -1);
        drRequest.searchText = request.optString("search_text",null);
        return drRequest;
    }

    /**
     * Carries only dr_list, read as an array of repositories.
     */
    public static DataRepositoryActionRequest buildDRSyncOrUpdateRequest (TransportRequest request) throws Exception {
        DataRepositoryActionRequest drRequest = new DataRepositoryActionRequest(request.requestId(), request.actionType());
        if (!request.has("dr_list")) {
            throw new Exception("Error while processing dr-request, missing some mandatory request parameters(dr_list)");
        }
        drRequest.dataRepositoryList = request.getJSONArray("dr_list");
        return drRequest;
    }

    /**
     * Carries the schema object alone; no repository is resolved here.
     */
    public static DataRepositoryActionRequest buildDRSchemaSyncRequest (TransportRequest request) throws Exception {
        DataRepositoryActionRequest drRequest = new DataRepositoryActionRequest(request.requestId(), request.actionType());
        if (!request.has("dr_schema_list")) {
            throw new Exception("Error while processing dr-schema-sync-request, missing some mandatory request parameters(dr_schema_list)");
        }
        drRequest.drSchemaListObj = request.getJSONObject("dr_schema_list");
        return drRequest;
    }

    /**
     * Carries only the repository names; none is resolved into a DataRepository here.
     */
    public static DataRepositoryActionRequest buildDRDiskSizeFetchRequest (TransportRequest request) throws Exception {
        DataRepositoryActionRequest drRequest = new DataRepositoryActionRequest(request.requestId(), request.actionType());
        if (!request.has("dr_name_list")) {
            throw new Exception("Error while processing dr-size-fetch-request, missing some mandatory request parameters(dr_name_list)");
        }
        drRequest.dataRepositoryList = request.getJSONArray("dr_name_list");
        return drRequest;
    }

    /**
     * Both flags default to false when absent.
     */
    public static DataRepositoryActionRequest buildArchiveLocationsSyncRequest (TransportRequest request) throws Exception {
        DataRepositoryActionRequest drRequest = new DataRepositoryActionRequest(request.requestId(), request.actionType());
        if (!request.has("archive_location_list")) {
            throw new Exception("Error while processing archive-locations-sync-request, missing some mandatory request parameters(archive_location_list)");
        }
        drRequest.archiveLocationList = request.getJSONArray("archive_location_list");
        drRequest.clean = request.optBoolean("archive_location_clean", false);
        drRequest.isCurrentPathUpdate = request.optBoolean("archive_location_current_path_update", false);
        return drRequest;
    }

    /**
     * Stores its window in startTime and endTime rather than fromTime and toTime. from_time
     * defaults to 0, so a request with only to_time 500 gives the window 0 to 500; to_time is read
     * with getLong without being checked first.
     */
    public static DataRepositoryActionRequest buildToDeleteBlocksMetaFetchRequest (TransportRequest request) throws Exception {
        DataRepositoryActionRequest drRequest = new DataRepositoryActionRequest(request.requestId(), request.actionType());
        if (!request.has("dr_name_list")) {
            throw new Exception("Error while processing to-delete-blocks-meta-fetch-request, missing some mandatory request parameters(dr_name_list)");
        }
        drRequest.startTime = request.optLong("from_time", 0);
        drRequest.endTime = request.getLong("to_time");
        drRequest.searchText = request.optString("search_text",null);
        drRequest.dataRepositoryList = request.getJSONArray("dr_name_list");
        return drRequest;
    }

    /**
     * Carries only dr_name_list.
     */
    public static DataRepositoryActionRequest buildArchivePageInfoFetchRequest (TransportRequest request) throws Exception {
        DataRepositoryActionRequest drRequest = new DataRepositoryActionRequest(request.requestId(), request.actionType());
        if (!request.has("dr_name_list")) {
            throw new Exception("Error while processing build-archive-page-info-fetch-request, missing some mandatory request parameters(dr_name_list)");
        }
        drRequest.dataRepositoryList = request.getJSONArray("dr_name_list");
        return drRequest;
    }

    /**
     * The interval is read as an int; the field's default of 2 applies only when this builder is
     * not used.
     */
    public static DataRepositoryActionRequest buildDRArchiveSchedulerSyncRequest (TransportRequest request) throws Exception {
        DataRepositoryActionRequest drRequest = new DataRepositoryActionRequest(request.requestId(), request.actionType());
        if (!request.has("dr_archive_scheduler_interval")) {
            throw new Exception("Error while processing archive-scheduler-sync-request, missing some mandatory request parameters(dr_archive_scheduler_interval)");
        }
        drRequest.archiveSchedulerInterval = request.getInt("dr_archive_scheduler_interval");
        return drRequest;
    }

    /**
     * Matches the meta fetch except that dr_is_main is not read, so isMain stays true.
     */
    public static DataRepositoryActionRequest buildDeletedBlocksMetaFetchRequest (TransportRequest request) throws Exception {
        DataRepositoryActionRequest drRequest = new DataRepositoryActionRequest(request.requestId(), request.actionType());
        if (!request.has("dr_name_list")) {
            throw new Exception("Error while processing deleted-blocks-meta-fetch-request, missing some mandatory request parameters(dr_name_list)");
        }
        drRequest.dataRepositoryList = request.getJSONArray("dr_name_list");
        drRequest.fromTime = request.optLong("from_time", -1);
        drRequest.toTime = request.optLong("to_time", -1);
        drRequest.offset = request.optInt("offset",0);
        drRequest.size = request.optInt("size",0);
        drRequest.sortField = request.optString("sort_field",null);
        drRequest.sortOrder = request.optString("sort_order",null);
        drRequest.searchText = request.optString("search_text",null);
        return drRequest;
    }
// dr meta column add and update requests
    public static DataRepositoryActionRequest buildMetaColAddRequest(TransportRequest request) throws Exception {
        // Needs column_name and column_type. default_value becomes "" when absent, and dr_is_main
        // defaults to false here, unlike the true used by the fetch builders; no repository is
        // resolved.
        DataRepositoryActionRequest drRequest = new DataRepositoryActionRequest(request.requestId(), request.actionType());
        if (!request.has("column_name") || !request.has("column_type")) {
            throw new Exception("Error while processing dr-meta-column-add-request, missing some mandatory request parameters(column_name|column_type");
        }
        drRequest.columnName = request.getString("column_name");
        drRequest.columnType = request.getString("column_type");
        drRequest.defaultValue = request.optString("default_value", "");
        drRequest.isMain = request.optBoolean("dr_is_main", false);

        return drRequest;
    }

    /**
     * Requires column_name and column_value, both read as strings; dr_is_main again defaults to
     * false, and columnType and defaultValue stay null.
     */
    public static DataRepositoryActionRequest buildMetaInfoUpdateRequest(TransportRequest request) throws Exception {
        DataRepositoryActionRequest drRequest = new DataRepositoryActionRequest(request.requestId(), request.actionType());
        if (!request.has("column_name") || !request.has("column_value")) {
            throw new Exception("Error while processing dr-meta-column-update-request, missing some mandatory request parameters (column_name|column_value");
        }
        drRequest.columnName = request.getString("column_name");
        drRequest.columnValue = request.getString("column_value");
        drRequest.isMain = request.optBoolean("dr_is_main", false);
        return drRequest;
    }

}
