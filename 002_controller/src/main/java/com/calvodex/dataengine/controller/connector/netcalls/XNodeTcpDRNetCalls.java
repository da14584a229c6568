/*
 * Builds JSON requests for an XNode, each tagged with an "action" string, sends them over TCP, and
 * returns the node's inner "response" object once its error code has been checked. Administrative
 * calls on repositories, blocks, archives, schemas and metadata columns go through executeQuery,
 * which opens a new client for each request and disconnects it in a finally block. Data adds reuse
 * one long-lived index client and searches reuse one long-lived query client; both connect on
 * first use. executeSearchQuery(DEParams) picks a request builder by query type, and each builder
 * copies the view's time range, repository and block lists, business-hour settings and paging into
 * the request. Every reply passes through checkForError before the inner object is read, and two
 * static counters track add requests and indexed documents across all instances.
 */
package com.calvodex.dataengine.controller.connector.netcalls;

import com.csvreader.CsvReader;
import com.calvodex.dataengine.controller.connector.client.transport.XNodeTcpClient;
import com.calvodex.dataengine.controller.datarepository.CtlrDataRepository;
import com.calvodex.dataengine.controller.engine.node.XNode;
import com.calvodex.dataengine.controller.view.DEParams;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * <code>XNodeTcpDRNetCalls</code> provides functions to build, alter and destroy indexes, and also
 * provide search functions using XNode Json API (uses XNodeTcpClient).
 */
public class XNodeTcpDRNetCalls implements DRNetCalls{

	/**
	 * Node that every call targets. executeQuery and archive load/unload create a new client from
	 * it on each call, and addData checks isLocal on it to choose between sending a file path and
	 * sending file contents.
	 */
	private XNode xnode;
	/**
	 * Long-lived client used only by the private addData, so consecutive adds share one
	 * connection. It connects on first use and stays open between calls.
	 */
	private XNodeTcpClient xnodeIndexLiveClient;
	/**
	 * Long-lived client shared by executeSearchQuery(JSONObject) and all four request builders
	 * behind executeSearchQuery(DEParams). Like the index client, it connects on first use and
	 * stays open between calls.
	 */
	private XNodeTcpClient xnodeQueryLiveClient;

	private static final Logger LOGGER = Logger.getLogger("DataEngineLogger");

	/**
	 * Running count of add requests since class load, pooled across every instance and logged by
	 * printMetrics.
	 */
	public static volatile int totalReq=0;
	/**
	 * Running sum of indexed_doc_count over adds that passed checkForError; a reply without that
	 * field adds 0.
	 */
	public static volatile int totalRecords=0;

	/**
	 * Tab separates columns when this class parses a data file itself, and the same character is
	 * sent as file_line_split_by so the node parses with it too.
	 */
	public static final char DE_SPLIT_BY = '\t';
	/**
	 * Charset used to read data files here, and the value sent as file_encoding on every regular
	 * add request.
	 */
	public static final String DE_ENCODING = "UTF-8";
	
	
	/**
	 * Constructs the net calls with separate index and query clients for the given XNode
	 * @param xnode the XNode to talk to
	 */
	public XNodeTcpDRNetCalls(XNode xnode) {
		this.xnode = xnode;
		// Adds and searches get separate clients so each keeps its own connection. Neither
		// connects here; the first add or the first search does.
		xnodeIndexLiveClient = new XNodeTcpClient(xnode);
		xnodeQueryLiveClient = new XNodeTcpClient(xnode);
	}

	@Override
	public JSONObject syncDR(JSONArray drList) throws Exception {
		JSONObject drSyncObject = new JSONObject();
		// The whole list goes under dr_list, and the returned object is the node's inner response,
		// already error-checked by executeQuery.
		drSyncObject.put("dr_list", drList);
		drSyncObject.put("action", "dr:/dr_sync");
		return executeQuery(drSyncObject);
	}

	@Override
	public JSONObject updateDR(JSONArray drList) throws Exception {
		JSONObject drSyncObject = new JSONObject();
		drSyncObject.put("dr_list", drList);
		// Same payload shape as syncDR; only the action string differs.
		drSyncObject.put("action", "dr:/dr_update");
		return executeQuery(drSyncObject);
	}
	
	@Override
	public JSONObject syncDRSchema(JSONObject drSchemaList) throws Exception {
		JSONObject schemaSyncObject = new JSONObject();
		// Unlike the other sync calls, the schema payload is a JSONObject rather than an array.
		schemaSyncObject.put("dr_schema_list", drSchemaList);
		schemaSyncObject.put("action", "dr:/dr_schema_sync");
		
		return executeQuery(schemaSyncObject);
	}

	@Override
	public JSONObject syncDRBlocksMetaInfo(JSONObject drBlocksList) throws Exception {
		JSONObject blockSyncObject = new JSONObject();
		// The blocks object travels under dr_list, the same key syncDR uses for its array.
		blockSyncObject.put("dr_list", drBlocksList);
		blockSyncObject.put("action", "dr:/dr_blocks_meta_sync");
		return executeQuery(blockSyncObject);
	}

	@Override
	public JSONObject fetchDRBlocksMetaInfo(JSONArray drList, Long startDate, Long endDate, int from, int range, String sortColumn, String sortOrder, String searchText, boolean isMain) throws Exception {
		// from and range pass through unchanged as offset and size, with no 1-based adjustment,
		// unlike the view-driven search builders. search_text is left out of the request entirely
		// when it is null or empty.
		JSONObject fetchObj = new JSONObject();
		fetchObj.put("dr_is_main", isMain);
		fetchObj.put("from_time", startDate);
		fetchObj.put("to_time", endDate);
		fetchObj.put("sort_field", sortColumn);
		fetchObj.put("sort_order", sortOrder);
		fetchObj.put("size", range);
		fetchObj.put("offset", from);
		fetchObj.put("dr_name_list", drList);
		if (searchText != null && !searchText.isEmpty()) {
			fetchObj.put("search_text", searchText);
		}
		fetchObj.put("action", "dr:/dr_blocks_meta_fetch");
		return executeQuery(fetchObj);
	}
	
	@Override
	public int fetchDRBlocksCount(JSONArray drList, Long startDate, Long endDate, boolean isMain, String searchText) throws Exception {
		JSONObject fetchObj = new JSONObject();
		fetchObj.put("dr_is_main", isMain);
		fetchObj.put("from_time", startDate);
		fetchObj.put("to_time", endDate);
		fetchObj.put("dr_name_list", drList);
		if (searchText != null && !searchText.isEmpty()) {
			fetchObj.put("search_text", searchText);
		}
		fetchObj.put("action", "dr:/dr_blocks_count_fetch");
		// getInt throws if the inner response lacks dr_blocks_count, so a missing count surfaces
		// as an exception rather than as 0.
		return executeQuery(fetchObj).getInt("dr_blocks_count");
	}

	@Override
	public JSONObject fetchMainDRBlocksDiskSize(JSONArray drList) throws Exception {
		JSONObject fetchObj = new JSONObject();
		fetchObj.put("dr_name_list", drList);
		fetchObj.put("action", "dr:/dr_main_blocks_disk_size_fetch");
		return executeQuery(fetchObj);
	}

	@Override
	public JSONObject fetchMainDRBlocksDiskSizeOlderThan(JSONArray drList) throws Exception {
		JSONObject fetchObj = new JSONObject();
		fetchObj.put("dr_name_list", drList);
		fetchObj.put("action", "dr:/dr_main_blocks_disk_size_older_than_fetch");
		return executeQuery(fetchObj);
	}
	
	
	@Override
	public boolean archiveOldBlocks() throws Exception {
		JSONObject reqJobj = new JSONObject();
		reqJobj.put("action", "dr:/dr_archive_old_blocks");
		// The reply is discarded. The method returns true, and any node-side error reaches the
		// caller as the exception thrown by executeQuery.
		executeQuery(reqJobj);
		return true;
	}

	@Override
	public boolean loadArchiveBlocks(CtlrDataRepository dataRepo, String fileName, boolean canLoad, String availableSpace) throws Exception {
		// canLoad and availableSpace are only sent for loads.
		return loadUnloadArchiveBlocks(dataRepo, fileName, true, canLoad, availableSpace);
	}

	@Override
	public boolean unloadArchiveBlocks(CtlrDataRepository dataRepo, String fileName) throws Exception {
		// Unload passes placeholder values for canLoad and availableSpace; loadUnloadArchiveBlocks
		// does not put them into the request when isLoad is false.
		return loadUnloadArchiveBlocks(dataRepo, fileName, false, false, "");
	}

	/**
	 * Uses its own short-lived client, opened after the request is built and disconnected in
	 * finally. Node errors still throw via checkForError. A nonzero error_count only logs a
	 * warning and makes the method return false: for example, error_count 3 gives false and a
	 * warning naming the file and the count 3.
	 */
	private boolean loadUnloadArchiveBlocks(CtlrDataRepository dataRepo, String fileName, boolean isLoad, boolean canLoad, String availableSpace) throws Exception {
		XNodeTcpClient client = null;
		boolean isSuccess = true;

		try {
			JSONObject jobj = new JSONObject();
			jobj.put("action", isLoad ? "dr:/dr_archive_blocks_load" : "dr:/dr_archive_blocks_unload");
			jobj.put("dr_name", dataRepo.getRepositoryName());
			jobj.put("dr_block_name", fileName);
			if (isLoad) {
				jobj.put("can_load", canLoad);
				jobj.put("available_disk_space", availableSpace);
			}
			client = new XNodeTcpClient(xnode);
			client.connect();

			JSONObject jResp = client.sendMessage(jobj);
			checkForError(jResp);
			jResp = jResp.getJSONObject("response");
			// A missing error_count counts as success, just like an explicit 0.
			if (jResp.has("error_count") && jResp.getInt("error_count") != 0) {
				isSuccess = false;
				LOGGER.warning("WARNING : Parsing exception while defrosting file : " + fileName + ", error line count : " + jResp.getInt("error_count"));
			}
		}
		finally {
			if (client != null) {
				client.disConnect();	
			}	
		}
		return isSuccess;
	}

	@Override
	public boolean updateArchiveLocation(JSONArray locationList, boolean clean, boolean isCurrentPathUpdate) throws Exception {
		// isSuccess stays true when the inner response carries no error_code.
		boolean isSuccess = true;
		JSONObject locationObj = new JSONObject();
		locationObj.put("archive_location_list", locationList);
		locationObj.put("action", "dr:/dr_archive_locations_sync");
		locationObj.put("archive_location_clean", clean);
		locationObj.put("archive_location_current_path_update", isCurrentPathUpdate);
		JSONObject jResp = executeQuery(locationObj);
		if (jResp.has("error_code")) {
			isSuccess = jResp.getInt("error_code") == 0;
		}
		return isSuccess;
	}

	@Override
	public JSONObject fetchToBeDeletedBlocksMetaInfo(JSONArray drList, long startTime, long endTime, String searchText) throws Exception {
		JSONObject fetchObj = new JSONObject();
		fetchObj.put("dr_name_list", drList);
		fetchObj.put("from_time", startTime);
		fetchObj.put("to_time", endTime);
		// search_text is put here unconditionally, unlike the paged block fetches, which skip null
		// or empty text.
		fetchObj.put("search_text", searchText);
		fetchObj.put("action", "dr:/dr_to_delete_blocks_meta_fetch");
		return executeQuery(fetchObj);
	}

	@Override
	public boolean updateSchedulerInterval(int hourOfTheDay) throws Exception {
		JSONObject jObj = new JSONObject();
		// The hour value is sent as given; no range check happens on this side.
		jObj.put("dr_archive_scheduler_interval", hourOfTheDay);
		jObj.put("action", "dr:/dr_archive_scheduler_sync");
		executeQuery(jObj);
		// Always reports true; failures arrive as exceptions from executeQuery.
		return true;
	}

	@Override
	public JSONObject fetchArchivePageInfo(JSONArray drList) throws Exception {
		JSONObject jObj = new JSONObject();
		jObj.put("dr_name_list", drList);
		jObj.put("action", "dr:/dr_archive_page_info_fetch");
		return executeQuery(jObj);
	}

	@Override
	public JSONObject addData(CtlrDataRepository dataRepo, String fileAbsName) throws Exception {
		JSONObject jobj = new JSONObject();
		jobj.put("action", "dr:/dr_data_add");
		// A local node can read the file from disk, so only its path is sent. For a remote node,
		// the file is parsed here into rows of column values and shipped inline.
		if(xnode.isLocal()) {
			jobj.put("data_file_path", fileAbsName);
		}
		else {
			jobj.put("data_doc_list", convertFileContentToArray(dataRepo, fileAbsName));
		}
		jobj.put("dr_name", dataRepo.getRepositoryName());
		jobj.put("file_encoding", DE_ENCODING);
		// Concatenating with "" turns the char into a one-character string, because the request
		// carries the separator as text.
		jobj.put("file_line_split_by", DE_SPLIT_BY+"");
		return addData(dataRepo, jobj);
	}

	@Override
	public JSONObject addData(CtlrDataRepository dataRepo, JSONArray dataArr) throws Exception {
		JSONObject jobj = new JSONObject();
		jobj.put("action", "dr:/dr_data_add");
		// Rows are sent as given. No padding to the repository's field count happens on this path,
		// unlike file-based adds for remote nodes.
		jobj.put("data_doc_list", dataArr);
		jobj.put("dr_name", dataRepo.getRepositoryName());
		jobj.put("file_encoding", DE_ENCODING);
		jobj.put("file_line_split_by", DE_SPLIT_BY+"");
		return addData(dataRepo, jobj);
	}

	@Override
	public JSONObject addMigrationData(CtlrDataRepository dataRepo, JSONArray fileList, long creationTime, String encoding, Character splitBy) throws Exception {
		// Migration adds use executeQuery on a new connection rather than the index client, and do
		// not touch the add counters. The caller supplies encoding and separator instead of the
		// class defaults.
		JSONObject jobj = new JSONObject();
		jobj.put("action", "dr:/dr_migration_data_add");
		jobj.put("data_file_path_list", fileList);
		jobj.put("dr_name", dataRepo.getRepositoryName());
		jobj.put("creation_time", creationTime);
		jobj.put("file_encoding", encoding);
		jobj.put("file_line_split_by", splitBy+"");
		return executeQuery(jobj);
	}

	@Override
	public JSONObject validateMigrationData(CtlrDataRepository dataRepo, long creationTime) throws Exception {
		// Identifies the migration batch by repository name plus the same creationTime that was
		// passed to addMigrationData.
		JSONObject jobj = new JSONObject();
		jobj.put("action", "dr:/dr_migration_data_validate");
		jobj.put("dr_name", dataRepo.getRepositoryName());
		jobj.put("creation_time", creationTime);
		return executeQuery(jobj);
	}

	/**
	 * Shared by both public addData overloads. The index client connects only when not already
	 * connected, so repeated adds reuse one socket. This method never disconnects it, including
	 * when checkForError throws.
	 */
	private JSONObject addData(CtlrDataRepository dataRepo, JSONObject jobj) throws Exception {
		if(!xnodeIndexLiveClient.isConnected()){
			xnodeIndexLiveClient.connect();
		}
		long startTime = System.currentTimeMillis();
		JSONObject jResp = xnodeIndexLiveClient.sendMessage(jobj);
		// Elapsed time is logged in seconds with millisecond precision, so 2350 ms logs as 2.35
		// secs; a missing count logs as 0.
		LOGGER.info("XNode Total Add Time : "+((System.currentTimeMillis() - startTime)/1000.0)+" secs, Count : "+jResp.getJSONObject("response").optInt("indexed_doc_count",0));
		// totalReq counts every request sent, including failed ones. totalRecords grows only after
		// checkForError passes. Both are static and shared by all instances, so they are updated
		// under the class lock to keep concurrent adds from losing increments.
		synchronized (XNodeTcpDRNetCalls.class) {
			totalReq++;
		}
		checkForError(jResp);
		jResp = jResp.getJSONObject("response");
		synchronized (XNodeTcpDRNetCalls.class) {
			totalRecords	+= jResp.optInt("indexed_doc_count",0);
		}
		return jResp;
	}

	@Override
	public JSONObject deleteData(CtlrDataRepository dataRepo, String queryText) throws Exception {
		JSONObject jobj = new JSONObject();
		jobj.put("action", "dr:/dr_data_delete");
		jobj.put("dr_name", dataRepo.getRepositoryName());
		// queryText goes to the node verbatim; nothing parses it on this side.
		jobj.put("query",queryText);
		return executeQuery(jobj);
	}

	@Override
	public JSONObject executeQuery(JSONObject jsonObject) throws Exception {
		XNodeTcpClient client = null;
		JSONObject jResp = null;
		try {
			client = new XNodeTcpClient(xnode);
			client.connect();
			long startTime = System.currentTimeMillis();
			LOGGER.fine("XNode REQUEST : " + jsonObject);
			jResp = client.sendMessage(jsonObject);
			LOGGER.fine("XNode RESPONSE : " + jResp);
			LOGGER.info("XNode Total Time : "+((System.currentTimeMillis() - startTime)/1000.0)+" secs");
			checkForError(jResp);
			jResp = jResp.getJSONObject("response");
		}
		finally {
			if (client != null) {
				client.disConnect();	
			}	
		}
		return jResp;
	}

	@Override
	public JSONObject executeSearchQuery(JSONObject jsonObject) throws Exception {
		JSONObject jResp = null;
		try {

			if(!xnodeQueryLiveClient.isConnected()) {
				xnodeQueryLiveClient.connect();
			}
			long startTime = System.currentTimeMillis();
			LOGGER.fine("XNode REQUEST : " + jsonObject);
			jResp = xnodeQueryLiveClient.sendMessage(jsonObject);
			LOGGER.fine("XNode RESPONSE : " + jResp);
			LOGGER.info("XNode Total Time : "+((System.currentTimeMillis() - startTime)/1000.0)+" secs");
			checkForError(jResp);
			return jResp.getJSONObject("response");
		}
		catch (Throwable e) {
			throw e;
		}
	}

	/**
	 * calls XNode using Tcp executes the query and returns the result
	 * @param deParams the view paramters
	 * @return the result set
	 * @throws Exception
	 */
	@Override
	public HashMap<String, Object> executeSearchQuery(DEParams deParams) throws Exception {
		// Returns null when the view has no query object or the type reaches the default branch.
		// COUNT and UNIQUE_COUNT are rejected with an exception instead of being sent.
		HashMap<String, Object> queryResult = null;

		if(deParams.viw.query.obj!=null) {
			switch(deParams.viw.query.obj.getQueryType()) {

			case SEARCH_ONLY:
				queryResult = getSearchOnlyQueryResultType(deParams);
				break;
			// All five terms-based types share one builder, which chooses its aggregation key from
			// the columns the query object sets rather than from the enum value.
			case AGGR_TERMS_COUNT:
			case AGGR_TERMS_STATS:
			case AGGR_TERMS_SUMMARY:
			case AGGR_TERMS_DATE_HISTOGRAM:
			case AGGR_TERMS_SUMMARY_STATS:
				queryResult = getGroupQueryResultType(deParams);
				break;
			case AGGR_STATS:
				queryResult = getAggrQueryResultType(deParams);
				break;
			case AGGR_DATE_HISTOGRAM:
				queryResult = getAggrDateHistogramQueryResultType(deParams);
				break;
			case COUNT:
			case UNIQUE_COUNT:
				throw new Exception("Query type not handled!");
			default:
				break;
			}
		}
		return queryResult;
	}

	/**
	 * Returns the result for a search only query
	 * @param deParams the view details
	 * @return A Hashmap that contains the result object from Xnode
	 * @throws Exception
	 */
	private HashMap<String, Object> getSearchOnlyQueryResultType(DEParams deParams) throws Exception {
		// The returned map holds hitsArr, totalHits and searchAfter. Without search_result and
		// total_hits in the reply, the first two stay an empty array and 0.
		HashMap<String, Object> retMap = new HashMap<String, Object>();

		JSONArray hitsArr = new JSONArray();
		int totalHits = 0;

		try {
			// Sort columns and sort orders are sent as two separate arrays, each in the order the
			// view lists them.
			JSONArray jSortCols = new JSONArray();
			for(String col : deParams.viw.query.sort_col_list) {
				jSortCols.put(col);
			}
			JSONArray jSortOrders = new JSONArray();
			for(String order : deParams.viw.query.sort_col_order) {
				jSortOrders.put(order);
			}
			//Add the instances to the request
			JSONArray jInstances = new JSONArray();
			for(String dataRepositoryName	: deParams.viw.query.obj.getRefDataRepositoryNameList()) {
				jInstances.put(dataRepositoryName);
			}
			
			JSONArray jBlockInstances = new JSONArray();
			// Block names are optional; dr_block_name_list is added to the request only when the
			// list is non-null and non-empty.
			if(deParams.viw.query.obj.getRefDataRepositoryBlockNameList()!=null) {
				for(String dataRepositoryBlockName : deParams.viw.query.obj.getRefDataRepositoryBlockNameList()) {
					jBlockInstances.put(dataRepositoryBlockName);
				}
			}

			JSONObject jReq = new JSONObject();
			jReq.put("action", "dr:/dr_search");
			jReq.put("query", deParams.viw.query.obj.getParsedQueryStr(deParams));
			jReq.put("select_fields", deParams.viw.rtable.select_cols);
			// An explicit range_from or range_to on the view overrides from_time or to_time, and
			// each end falls back independently.
			jReq.put("range_from", deParams.viw.range_from==null?deParams.viw.from_time:deParams.viw.range_from);
			jReq.put("range_to", deParams.viw.range_to==null?deParams.viw.to_time:deParams.viw.range_to);
			// row_from is decremented by one to form the offset, so row 1 maps to offset 0 and row
			// 51 to offset 50. There is no -1 check here, unlike the aggregation builders.
			jReq.put("offset", deParams.viw.rtable.row_from.intValue()-1);
			jReq.put("size", deParams.viw.rtable.page_size);
			jReq.put("sort_fields", jSortCols);
			jReq.put("sort_orders", jSortOrders);
			jReq.put("dr_name_list", jInstances);
			jReq.put("time_zone_id", deParams.viw.time_zone_id);
			if(deParams.viw.extra_params.containsKey("max_boolean_clause_count")) {
				jReq.put("max_boolean_clause_count", deParams.viw.extra_params.get("max_boolean_clause_count"));
			}
			if(jBlockInstances.length()>0) {
				jReq.put("dr_block_name_list", jBlockInstances);
			}

			// search_after is forwarded only when the view carries one; the value the node returns
			// goes back to the caller as searchAfter.
			if(deParams.viw.query.search_after!=null) {
				jReq.put("search_after", deParams.viw.query.search_after);
			}
			// Business-hour fields are sent only for modes 1 and 2. Any other value, such as 0,
			// leaves all four fields out.
			if(deParams.viw.business_hour==1 || deParams.viw.business_hour==2) {
				jReq.put("business_hour", deParams.viw.business_hour);
				jReq.put("business_hour_from", deParams.viw.business_hour_from);
				jReq.put("business_hour_to", deParams.viw.business_hour_to);
				jReq.put("business_days", deParams.viw.business_days);
			}


			LOGGER.info("XNode REQUEST : search");
			if(!xnodeQueryLiveClient.isConnected()) {
				xnodeQueryLiveClient.connect();
			}
			long startTime = System.currentTimeMillis();
			JSONObject jResp = xnodeQueryLiveClient.sendMessage(jReq);
			long endTime = System.currentTimeMillis();
			LOGGER.info("XNode RESPONSE received, Total Time : "+((endTime - startTime)/1000.0)+" secs");
			checkForError(jResp);
			jResp = jResp.getJSONObject("response");
			// Hits are read only when both keys are present; otherwise the empty array and 0 set
			// at the top are returned.
			if(jResp.has("search_result") && jResp.has("total_hits")) 	{
				hitsArr = jResp.getJSONArray("search_result");
				totalHits = jResp.getInt("total_hits");
				LOGGER.info("QUERY TIME : [Hits : "+totalHits+"] [Total Indices : "+jResp.getInt("index_count")+"] [Total Time : "+((endTime - startTime)/1000.0)+" secs]");
			}
			else {
				LOGGER.info("QUERY : No results for the query! [Total Time : "+((endTime - startTime)/1000.0)+" secs]");
			}

			retMap.put("hitsArr", hitsArr);
			retMap.put("totalHits", totalHits);
			// optString yields an empty string when the reply has no search_after.
			retMap.put("searchAfter", jResp.optString("search_after"));
		}
		catch (Throwable e) {
			throw e;
		}
		return retMap;
	}

	/**
	 * Returns the result for a group by query
	 * @param deParams the view details
	 * @return A Hashmap that contains the result object from Xnode
	 * @throws Exception
	 */
	private HashMap<String, Object> getGroupQueryResultType(DEParams deParams) throws Exception {
		HashMap<String, Object> retMap = new HashMap<String, Object>();

		try {

			JSONObject jReq = new JSONObject();
			// termKey tells the node which terms variant to run, and the first matching case below
			// wins. Stats columns and types give terms_stats, or terms_summary_stats when primary
			// group-by columns also exist. Failing that, a min, max or sum column gives
			// terms_stats with that single type; then a time interval gives terms_date_histogram;
			// then primary columns alone give terms_summary. With none of these, the key stays
			// terms_count.
			String termKey = "terms_count";
			//Add the instances to the request
			JSONArray jInstances = new JSONArray();
			for(String dataRepositoryName	: deParams.viw.query.obj.getRefDataRepositoryNameList()) {
				jInstances.put(dataRepositoryName);
			}
			
			JSONArray jBlockInstances = new JSONArray();
			if(deParams.viw.query.obj.getRefDataRepositoryBlockNameList()!=null) {
				for(String dataRepositoryBlockName : deParams.viw.query.obj.getRefDataRepositoryBlockNameList()) {
					jBlockInstances.put(dataRepositoryBlockName);
				}
			}

			jReq.put("action", "dr:/dr_search");
			jReq.put("query", deParams.viw.query.obj.getParsedQueryStr(deParams));
			jReq.put("range_from", deParams.viw.range_from == null?deParams.viw.from_time:deParams.viw.range_from);
			jReq.put("range_to", deParams.viw.range_to==null?deParams.viw.to_time:deParams.viw.range_to);
			jReq.put("dr_name_list", jInstances);
			jReq.put("time_zone_id", deParams.viw.time_zone_id);
			if(jBlockInstances.length()>0) {
				jReq.put("dr_block_name_list", jBlockInstances);
			}
			if(deParams.viw.business_hour ==1 || deParams.viw.business_hour ==2) {
				jReq.put("business_hour", deParams.viw.business_hour);
				jReq.put("business_hour_from", deParams.viw.business_hour_from);
				jReq.put("business_hour_to", deParams.viw.business_hour_to);
				jReq.put("business_days", deParams.viw.business_days);
			}

			JSONObject jAggr = new JSONObject();
			JSONObject jTermsAggr = new JSONObject();
			JSONArray jGroupBy = new JSONArray();
			for(String colName : deParams.viw.query.obj.getGroupByColList()) { 
				// Group-by names are upper-cased before sending, while the sort check further down
				// compares case-insensitively against the original names.
				jGroupBy.put(colName.toUpperCase());
			}
			jTermsAggr.put("fields",jGroupBy);
			jTermsAggr.put("count_col_alias", deParams.viw.query.obj.getCountColAlias());

			// Both lists must be non-null for the multi-stat form; if only one is set, the checks
			// fall through to the single min, max and sum columns.
			if(deParams.viw.query.obj.getStatsColList() != null && deParams.viw.query.obj.getStatsTypeList() != null) {
				JSONArray jstats = new JSONArray();
				for(String stats : deParams.viw.query.obj.getStatsColList()) { 
					jstats.put(stats);
				}
				jTermsAggr.put("stats_fields", jstats);

				jstats = new JSONArray();
				for(String stats : deParams.viw.query.obj.getStatsTypeList()) { 
					jstats.put(stats);
				}
				jTermsAggr.put("stats_types", jstats);
				termKey = "terms_stats";

				if(deParams.viw.query.obj.getPrimGroupByCol() != null && deParams.viw.query.obj.getPrimGroupByCol().size()>0) {

					JSONArray jPrimeCol = new JSONArray();
					for(String primCol : deParams.viw.query.obj.getPrimGroupByCol()) { 
						jPrimeCol.put(primCol);
					}
					jTermsAggr.put("prime_fields", jPrimeCol);

					termKey = "terms_summary_stats";
				}
			}
			else if(deParams.viw.query.obj.getMinCol() != null) {
				jTermsAggr.put("stats_field", deParams.viw.query.obj.getMinCol());
				jTermsAggr.put("stats_type", "min");
				termKey = "terms_stats";
			}
			else if(deParams.viw.query.obj.getMaxCol() != null) {
				jTermsAggr.put("stats_field", deParams.viw.query.obj.getMaxCol());
				jTermsAggr.put("stats_type", "max");
				termKey = "terms_stats";
			}
			else if(deParams.viw.query.obj.getSumCol() != null) {
				jTermsAggr.put("stats_field", deParams.viw.query.obj.getSumCol());
				jTermsAggr.put("stats_type", "sum");
				termKey = "terms_stats";
			}
			else if(deParams.viw.query.obj.getTimeInterval() != null) {
				jTermsAggr.put("time_field", deParams.viw.query.obj.getTimeCol());
				jTermsAggr.put("time_interval", deParams.viw.query.obj.getTimeInterval());
				termKey = "terms_date_histogram";
			}
			else if(deParams.viw.query.obj.getPrimGroupByCol() != null && deParams.viw.query.obj.getPrimGroupByCol().size()>0) {
				termKey = "terms_summary";
				JSONArray jPrimeCol = new JSONArray();
				for(String primCol : deParams.viw.query.obj.getPrimGroupByCol()) { 
					jPrimeCol.put(primCol);
				}
				jTermsAggr.put("prime_fields", jPrimeCol);
			}


			//Default the sort field to count
			jTermsAggr.put("sort_field", "_count");
			// Only the first sort column matters. If it equals the first group-by column ignoring
			// case (sort "HOST" against group-by "host"), buckets sort by _term. If it equals the
			// first stats alias, they sort by _stat. Anything else keeps _count.
			if(deParams.viw.query.sort_col_list.size()>0) {
				String sortCol = deParams.viw.query.sort_col_list.get(0);
				if(deParams.viw.query.obj.getGroupByColList()!=null && sortCol.equalsIgnoreCase(deParams.viw.query.obj.getGroupByColList().get(0))) {
					jTermsAggr.put("sort_field", "_term");

				}
				else if(deParams.viw.query.obj.getStatsColAliasList() !=null){
					if(sortCol.equalsIgnoreCase(deParams.viw.query.obj.getStatsColAliasList().get(0))) {
						jTermsAggr.put("sort_field", "_stat");
					}
				}
			}

			// Order is ASC only when the first order entry is asc in any case; an empty order list
			// or any other value gives DESC.
			if(deParams.viw.query.sort_col_order.size()>0 && deParams.viw.query.sort_col_order.get(0).equalsIgnoreCase("asc")) {
				jTermsAggr.put("sort_order", "ASC");
			}
			else {
				jTermsAggr.put("sort_order", "DESC");
			}

			if(deParams.viw.extra_params.containsKey("max_boolean_clause_count")) {
				jReq.put("max_boolean_clause_count", deParams.viw.extra_params.get("max_boolean_clause_count"));
			}
			// row_from -1 means offset 0; otherwise the 1-based row is decremented, so row 21
			// gives 20. page_size -1 becomes 10 buckets.
			jTermsAggr.put("offset", deParams.viw.rtable.row_from.intValue()==-1?0:deParams.viw.rtable.row_from.intValue()-1);
			jTermsAggr.put("size", deParams.viw.rtable.page_size.intValue()==-1?10:deParams.viw.rtable.page_size.intValue());

			// Each bucket filter uses -1 to mean unset and is sent only when it holds any other
			// value, so 0 is still sent as a real bound.
			if(deParams.viw.query.obj.getFilterBucketCount() != -1) {
				jTermsAggr.put("filter_bucket_count", deParams.viw.query.obj.getFilterBucketCount());
			}
			if(deParams.viw.query.obj.getFilterMinBucketCount() != -1) {
				jTermsAggr.put("filter_min_bucket_count", deParams.viw.query.obj.getFilterMinBucketCount());
			}
			if(deParams.viw.query.obj.getFilterMaxBucketCount() != -1) {
				jTermsAggr.put("filter_max_bucket_count", deParams.viw.query.obj.getFilterMaxBucketCount());
			}
			if(deParams.viw.query.obj.getFilterDocCount() != -1) {
				jTermsAggr.put("filter_doc_count", deParams.viw.query.obj.getFilterDocCount());
			}
			if(deParams.viw.query.obj.getFilterMinDocCount() != -1) {
				jTermsAggr.put("filter_min_doc_count", deParams.viw.query.obj.getFilterMinDocCount());
			}
			if(deParams.viw.query.obj.getFilterMaxDocCount() != -1) {
				jTermsAggr.put("filter_max_doc_count", deParams.viw.query.obj.getFilterMaxDocCount());
			}

			// The aggregation is wrapped under its variant key inside aggr, giving for example
			// {"terms_stats": {...}}.
			jAggr.put(termKey, jTermsAggr);
			jReq.put("aggr", jAggr);

			if(!xnodeQueryLiveClient.isConnected()) {
				xnodeQueryLiveClient.connect();
			}

			LOGGER.info("XNode REQUEST : search-group");
			long startTime = System.currentTimeMillis();
			JSONObject jResp = xnodeQueryLiveClient.sendMessage(jReq);
			long endTime = System.currentTimeMillis();
			checkForError(jResp);
			jResp = jResp.getJSONObject("response");
			// aggrResult goes into the map only when the node reports total_groups; otherwise the
			// returned map is empty.
			if(jResp.has("aggr_result") && jResp.getJSONObject("aggr_result").has("total_groups")) 	{
				LOGGER.info("QUERY(aggr) TIME : [Hits : "+jResp.getJSONObject("aggr_result").getInt("total_groups")+"] [Total Indices : "+jResp.getInt("index_count")+"] [Total Time : "+((endTime - startTime)/1000.0)+" secs]");
				retMap.put("aggrResult", jResp.getJSONObject("aggr_result"));
			}
			else {
				LOGGER.info("QUERY(aggr) TIME : No results for the query! [Total Time : "+((endTime - startTime)/1000.0)+" secs]");
			}
		}
		catch (Throwable e) {
			throw e;
		}
		return retMap;
	}

	/**
	 * Returns the result for a time based group by query
	 * @param deParams the view details
	 * @return A Hashmap that contains the result object from Xnode
	 * @throws Exception
	 */
	private HashMap<String, Object> getAggrDateHistogramQueryResultType(DEParams deParams) throws Exception {

		HashMap<String, Object> retMap = new HashMap<String, Object>();
		try {

			JSONObject jReq = new JSONObject();
			// Same request frame as the group builder, but with a single date_histogram
			// aggregation over the time column and interval: no group-by fields, no sorting and no
			// bucket filters.
			String termKey = "date_histogram";
			//Add the instances to the request
			JSONArray jInstances = new JSONArray();
			for(String dataRepositoryName	: deParams.viw.query.obj.getRefDataRepositoryNameList()) {
				jInstances.put(dataRepositoryName);
			}
			
			JSONArray jBlockInstances = new JSONArray();
			if(deParams.viw.query.obj.getRefDataRepositoryBlockNameList()!=null) {
				for(String dataRepositoryBlockName : deParams.viw.query.obj.getRefDataRepositoryBlockNameList()) {
					jBlockInstances.put(dataRepositoryBlockName);
				}
			}

			jReq.put("action", "dr:/dr_search");
			jReq.put("query", deParams.viw.query.obj.getParsedQueryStr(deParams));
			jReq.put("range_from", deParams.viw.range_from == null?deParams.viw.from_time:deParams.viw.range_from);
			jReq.put("range_to", deParams.viw.range_to==null?deParams.viw.to_time:deParams.viw.range_to);
			jReq.put("dr_name_list", jInstances);
			jReq.put("time_zone_id", deParams.viw.time_zone_id);
			if(jBlockInstances.length()>0) {
				jReq.put("dr_block_name_list", jBlockInstances);
			}
			if(deParams.viw.business_hour ==1 || deParams.viw.business_hour ==2) {
				jReq.put("business_hour", deParams.viw.business_hour);
				jReq.put("business_hour_from", deParams.viw.business_hour_from);
				jReq.put("business_hour_to", deParams.viw.business_hour_to);
				jReq.put("business_days", deParams.viw.business_days);
			}
			if(deParams.viw.extra_params.containsKey("max_boolean_clause_count")) {
				jReq.put("max_boolean_clause_count", deParams.viw.extra_params.get("max_boolean_clause_count"));
			}

			JSONObject jAggr = new JSONObject();
			JSONObject jTermsAggr = new JSONObject();
			jTermsAggr.put("time_field", deParams.viw.query.obj.getTimeCol());
			jTermsAggr.put("time_interval", deParams.viw.query.obj.getTimeInterval());
			jTermsAggr.put("count_col_alias", deParams.viw.query.obj.getCountColAlias());

			// Same paging rules as the group builder: row_from -1 gives offset 0 and page_size -1
			// gives 10.
			jTermsAggr.put("offset", deParams.viw.rtable.row_from.intValue()==-1?0:deParams.viw.rtable.row_from.intValue()-1);
			jTermsAggr.put("size", deParams.viw.rtable.page_size.intValue()==-1?10:deParams.viw.rtable.page_size.intValue());

			jAggr.put(termKey, jTermsAggr);
			jReq.put("aggr", jAggr);

			if(!xnodeQueryLiveClient.isConnected()) {
				xnodeQueryLiveClient.connect();
			}

			LOGGER.info("XNode REQUEST : search-group");
			long startTime = System.currentTimeMillis();
			JSONObject jResp = xnodeQueryLiveClient.sendMessage(jReq);
			long endTime = System.currentTimeMillis();
			checkForError(jResp);
			jResp = jResp.getJSONObject("response");
			// As in the group builder, an empty map means the reply had no total_groups.
			if(jResp.has("aggr_result") && jResp.getJSONObject("aggr_result").has("total_groups")) 	{
				LOGGER.info("QUERY(aggr) TIME : [Hits : "+jResp.getJSONObject("aggr_result").getInt("total_groups")+"] [Total Indices : "+jResp.getInt("index_count")+"] [Total Time : "+((endTime - startTime)/1000.0)+" secs]");
				retMap.put("aggrResult", jResp.getJSONObject("aggr_result"));
			}
			else {
				LOGGER.info("QUERY(aggr) TIME : No results for the query! [Total Time : "+((endTime - startTime)/1000.0)+" secs]");
			}
		}
		catch (Throwable e) {
			throw e;
		}

		return retMap;
	}

	/**
	 * Returns the result for a statistics query
	 * @param deParams the view details
	 * @return A Hashmap that contains the result object from Xnode
	 * @throws Exception
	 */
	private HashMap<String, Object> getAggrQueryResultType(DEParams deParams) throws Exception {
		HashMap<String, Object> retMap = new HashMap<String, Object>();
		try {

			JSONObject jReq = new JSONObject();
			// termKey stays aggr if none of the stats, min, max or sum branches match, and the
			// aggregation then carries only offset and size.
			String termKey = "aggr";
			//Add the instances to the request
			JSONArray jInstances = new JSONArray();
			for(String dataRepositoryName	: deParams.viw.query.obj.getRefDataRepositoryNameList()) {
				jInstances.put(dataRepositoryName);
			}
			
			JSONArray jBlockInstances = new JSONArray();
			if(deParams.viw.query.obj.getRefDataRepositoryBlockNameList()!=null) {
				for(String dataRepositoryBlockName : deParams.viw.query.obj.getRefDataRepositoryBlockNameList()) {
					jBlockInstances.put(dataRepositoryBlockName);
				}
			}

			jReq.put("action", "dr:/dr_search");
			jReq.put("query", deParams.viw.query.obj.getParsedQueryStr(deParams));
			jReq.put("range_from", deParams.viw.range_from == null?deParams.viw.from_time:deParams.viw.range_from);
			jReq.put("range_to", deParams.viw.range_to==null?deParams.viw.to_time:deParams.viw.range_to);
			jReq.put("dr_name_list", jInstances);
			jReq.put("time_zone_id", deParams.viw.time_zone_id);
			if(jBlockInstances.length()>0) {
				jReq.put("dr_block_name_list", jBlockInstances);
			}
			if(deParams.viw.business_hour ==1 || deParams.viw.business_hour ==2) {
				jReq.put("business_hour", deParams.viw.business_hour);
				jReq.put("business_hour_from", deParams.viw.business_hour_from);
				jReq.put("business_hour_to", deParams.viw.business_hour_to);
				jReq.put("business_days", deParams.viw.business_days);
			}


			JSONObject jAggr = new JSONObject();
			JSONObject jTermsAggr = new JSONObject();

			// The multi-stat form sends stats_fields and stats_types in list order under the key
			// stats.
			if(deParams.viw.query.obj.getStatsColList() != null && deParams.viw.query.obj.getStatsTypeList() != null) {
				JSONArray jstats = new JSONArray();
				for(String stats : deParams.viw.query.obj.getStatsColList()) { 
					jstats.put(stats);
				}
				jTermsAggr.put("stats_fields", jstats);

				jstats = new JSONArray();
				for(String stats : deParams.viw.query.obj.getStatsTypeList()) { 
					jstats.put(stats);
				}
				jTermsAggr.put("stats_types", jstats);
				termKey = "stats";

			}
			else if(deParams.viw.query.obj.getMinCol() != null) {
				// The single-stat forms send the column twice, as stats_field and as field, and
				// use the stat name as the key. A sum column c, for example, yields {"sum":
				// {"stats_field": c, "stats_type": "sum", "field": c, ...}}.
				jTermsAggr.put("stats_field", deParams.viw.query.obj.getMinCol());
				jTermsAggr.put("stats_type", "min");
				termKey = "min";

				jTermsAggr.put("field", deParams.viw.query.obj.getMinCol());
			}
			else if(deParams.viw.query.obj.getMaxCol() != null) {
				jTermsAggr.put("stats_field", deParams.viw.query.obj.getMaxCol());
				jTermsAggr.put("stats_type", "max");
				termKey = "max";
				jTermsAggr.put("field", deParams.viw.query.obj.getMaxCol());
			}
			else if(deParams.viw.query.obj.getSumCol() != null) {
				jTermsAggr.put("stats_field", deParams.viw.query.obj.getSumCol());
				jTermsAggr.put("stats_type", "sum");
				termKey = "sum";
				jTermsAggr.put("field", deParams.viw.query.obj.getSumCol());
			}
			if(deParams.viw.extra_params.containsKey("max_boolean_clause_count")) {
				jReq.put("max_boolean_clause_count", deParams.viw.extra_params.get("max_boolean_clause_count"));
			}
			jTermsAggr.put("offset", deParams.viw.rtable.row_from.intValue()==-1?0:deParams.viw.rtable.row_from.intValue()-1);
			jTermsAggr.put("size", deParams.viw.rtable.page_size.intValue()==-1?10:deParams.viw.rtable.page_size.intValue());

			jAggr.put(termKey, jTermsAggr);
			jReq.put("aggr", jAggr);
			if(!xnodeQueryLiveClient.isConnected()) {
				xnodeQueryLiveClient.connect();
			}

			LOGGER.info("XNode REQUEST : search-group");
			long startTime = System.currentTimeMillis();
			JSONObject jResp = xnodeQueryLiveClient.sendMessage(jReq);
			long endTime = System.currentTimeMillis();
			checkForError(jResp);
			jResp = jResp.getJSONObject("response");
			// Three reply shapes are handled: total_groups for grouped results; stats for plain
			// statistics, whose log line reads total_hits instead; and anything else. Unlike the
			// other builders, the last case still copies aggr_result into the map.
			if(jResp.has("aggr_result") && jResp.getJSONObject("aggr_result").has("total_groups")) 	{
				LOGGER.info("QUERY(aggr) TIME : [Hits : "+jResp.getJSONObject("aggr_result").getInt("total_groups")+"] [Total Indices : "+jResp.getInt("index_count")+"] [Total Time : "+((endTime - startTime)/1000.0)+" secs]");
				retMap.put("aggrResult", jResp.getJSONObject("aggr_result"));
			}
			else if(jResp.has("aggr_result") && jResp.getJSONObject("aggr_result").has("stats")) {
				LOGGER.info("QUERY(aggr) TIME : [Hits : "+jResp.getJSONObject("aggr_result").getInt("total_hits")+"] [Total Indices : "+jResp.getInt("index_count")+"] [Total Time : "+((endTime - startTime)/1000.0)+" secs]");
				retMap.put("aggrResult", jResp.getJSONObject("aggr_result"));
			}
			else {
				LOGGER.info("QUERY(aggr) TIME : No results for the query! [Total Time : "+((endTime - startTime)/1000.0)+" secs]");
				retMap.put("aggrResult", jResp.getJSONObject("aggr_result"));
			}
		}
		catch (Throwable e) {
			throw e;
		}
		return retMap;
	}
	
	/**
	 * Logs both static counters. Nothing in this class resets them, so the values cover every add
	 * since class load.
	 */
	public static void printMetrics() {
		LOGGER.info("INDEX Metrics : totalReq : "+totalReq+" :: totalRecords : "+totalRecords);
	}

	/**
	 * Checks whether an exception has occurred while processing the requst on the server end
	 * @param jResp the response from the server
	 * @return false if the response carries a zero error code, true otherwise
	 * @throws Exception if the response is missing or carries a non-zero error code
	 */
	private boolean checkForError(JSONObject jResp) throws Exception {
		// Looks only at the inner response object. A null reply, or one without response, throws.
		// An error_code of 0 returns false. A nonzero code throws, using error_msg when present;
		// {"response":{"error_code":5}} gives a message ending in Error Code : 5. With no
		// error_code at all, it returns true without throwing. Callers ignore the returned flag
		// and rely on the exception.
		boolean errStatus = true;
		if(jResp != null && jResp.has("response")) {
			if (jResp.has("response")) {
				jResp = jResp.getJSONObject("response");
				if(jResp.has("error_code")) {
					int errorCode = jResp.getInt("error_code");
					if(errorCode != 0) {
						if(jResp.has("error_msg")) {
							throw new Exception("EXCEPTION while processing request on XNode, Msg : "+jResp.getString("error_msg"));
						}
						else {
							throw new Exception("EXCEPTION while processing request on XNode, Error Code : "+errorCode);
						}
					}
					else {
						errStatus = false;
					}
				}
			}
		}
		else{
			throw new Exception("EXCEPTION while processing request on XNode null/no response received!!");
		}
		return errStatus;
	}
	
	/**
	 * Reads the whole file into memory as one JSON array of rows, each row an array of strings in
	 * file order. An empty file yields an empty array. Both readers are closed in finally, even
	 * when parsing fails.
	 */
	private JSONArray convertFileContentToArray(CtlrDataRepository dataRepo, String fileAbsName) throws Exception {
		JSONArray retArr = new JSONArray();
		
		Charset encoding = Charset.forName(DE_ENCODING);
		final int READ_BUF_SIZE = 4056;
		
		BufferedReader br = null;
		CsvReader csvReader = null;
		String line = null;
	
		try {
			ArrayList<String>fieldList = dataRepo.getIndexFieldNameList();
				
			br = new BufferedReader(new InputStreamReader(new FileInputStream(fileAbsName), encoding), READ_BUF_SIZE);
			csvReader = new CsvReader(br, DE_SPLIT_BY);
			// Turns off the reader's built-in size limits on columns and records, so very long
			// values are read instead of rejected.
			csvReader.setSafetySwitch(false);
			String[] colVals;
	     
			while(csvReader.readRecord()) {
				colVals = csvReader.getValues();
					// A record whose column count differs from the repository's index field list
					// is padded or cut to that length; records that already match are copied as
					// read.
					if(colVals.length != fieldList.size()) {
						colVals = fillMissingCols(colVals, fieldList.size());
					}
					JSONArray jArr = new JSONArray(Arrays.asList(colVals));
					retArr.put(jArr);
				}
		} 
		finally {
			if (csvReader != null) {
				csvReader.close();
			}
			if(br != null) {
				br.close();
			}
		}
		return retArr;
	}

	@Override
	public JSONObject fetchDeletedBlocksMetaInfo(JSONArray drList, Long startDate, Long endDate, int from, int range, String sortColumn, String sortOrder, String searchText) throws Exception {

		// Same paging and optional search_text as fetchDRBlocksMetaInfo, without the dr_is_main
		// flag.
		JSONObject fetchObj = new JSONObject();
		fetchObj.put("from_time", startDate);
		fetchObj.put("to_time", endDate);
		fetchObj.put("sort_field", sortColumn);
		fetchObj.put("sort_order", sortOrder);
		fetchObj.put("size", range);
		fetchObj.put("offset", from);
		fetchObj.put("dr_name_list", drList);
		if (searchText != null && !searchText.isEmpty()) {
			fetchObj.put("search_text", searchText);
		}
		fetchObj.put("action", "dr:/dr_deleted_blocks_meta_fetch");
		return executeQuery(fetchObj);
	}

	@Override
	public boolean addColumn(String columnName, String columnType, String defaultValue, boolean isMain) throws Exception {
		
		JSONObject colObj = new JSONObject();
		colObj.put("column_name", columnName);
		colObj.put("column_type", columnType);
		colObj.put("default_value", defaultValue);
		colObj.put("dr_is_main", isMain);
		colObj.put("action", "dr:/dr_meta_col_add");
		JSONObject resp =  executeQuery(colObj);
		// Reports false when the reply lacks add_success, not only when the node returns false.
		return resp.optBoolean("add_success", Boolean.FALSE);
	
	}

	@Override
	public boolean updateColumn(String columnName, String value, boolean isMain) throws Exception {
		
		JSONObject updateObj = new JSONObject();
		updateObj.put("column_name", columnName);
		updateObj.put("column_value", value);
		updateObj.put("dr_is_main", isMain);
		updateObj.put("action", "dr:/dr_meta_info_update");
		JSONObject resp =  executeQuery(updateObj);
		// Likewise, a reply without update_success counts as failure.
		return resp.optBoolean("update_success", Boolean.FALSE);
		
	}
	
	/**
	 * Returns a new array of exactly totalCols entries. Values present in lineVals are copied,
	 * with null or empty ones turned into empty strings. Positions past the end of lineVals get
	 * empty strings, and extra trailing values are dropped. For example, [a, null, c] with
	 * totalCols 5 gives [a, "", c, "", ""], and [a, b, c, d] with totalCols 2 gives [a, b].
	 */
	private String[] fillMissingCols(String[] lineVals, int totalCols) {
		String[] rColStr = new String[totalCols];
		int actualColLen = lineVals.length;
		int indexLen = totalCols;
		
		if (actualColLen < totalCols) {
			indexLen = actualColLen;
		}
		
		for (int i = 0; i < indexLen; i++) {
			if (lineVals[i] != null && !lineVals[i].isEmpty()) {
				rColStr[i] = lineVals[i];
			}
			else {
				rColStr[i] = "";
			}
		}
		
		// Starts where the input ended, so when the input is at least totalCols long this loop
		// does not run.
		for (int i = actualColLen; i < totalCols; i++) {
			rColStr[i] = "";
		}
		return rColStr;
	}

}
