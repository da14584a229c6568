package com.calvodex.dataengine.controller.connector.netcalls;

import com.csvreader.CsvReader;
import com.calvodex.dataengine.controller.DE;
import com.calvodex.dataengine.controller.datarepository.CtlrDataRepository;
import com.calvodex.dataengine.controller.datarepository.DRQuery;
import com.calvodex.dataengine.controller.datarepository.ElasticCtlrDataRepository;
import com.calvodex.dataengine.controller.engine.node.ElasticNode;
import com.calvodex.dataengine.controller.view.DEParams;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Logger;

import org.apache.http.entity.ContentType;
import org.apache.http.nio.entity.NStringEntity;
import org.apache.http.util.EntityUtils;
import org.elasticsearch.client.Request;
import org.elasticsearch.client.Response;
import org.elasticsearch.client.RestClient;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Data repository calls to an Elasticsearch cluster over the node's REST client: index templates,
 * index creation, bulk adds, query_string searches and delete-by-query. The XNode calls that have
 * no Elastic counterpart (migration, repository/schema/blocks sync, blocks meta info, archive,
 * meta columns) do nothing, as ElasticRestAdminNetCalls does for such calls: they return null,
 * false or 0.
 */
public class ElasticRestDRNetCalls implements DRNetCalls{

	// Mapping type of every repository index, as ElasticDRSchema names it
	private static final String ES_DOC_TYPE = "DefaultInstance";

	/**
	 * Cells of files read by addData(dataRepo, fileAbsName) are split on tabs.
	 */
	private static final char DE_SPLIT_BY = '\t';
	private static final String DE_ENCODING = "UTF-8";

	private final ElasticNode node;
	private final RestClient client;

	private static final Logger LOGGER = Logger.getLogger("DataEngineLogger");

	public ElasticRestDRNetCalls(ElasticNode elasticNode) {
		this.node = elasticNode;
		// The REST client is taken once here; every call of this instance goes through it.
		this.client = elasticNode.getRestClient();
	}

	/**
	 * GET /_template : the node's index templates, keyed by template name.
	 */
	public JSONObject getIndexTemplateList() throws Exception {
		LOGGER.info("ES :: Fetching index templates from " + node.getNodeHost() + "...");
		// No body is sent with this GET.
		return performRequest("GET", "/_template", null, ContentType.APPLICATION_JSON);
	}

	/**
	 * PUT /_template/{name}
	 */
	public void createIndexTemplate(String templateName, JSONObject templateContent) throws Exception {
		LOGGER.info("ES :: Going to create index template '" + templateName + "'");
		// PUT replaces a template already stored under this name. The name goes into the path as
		// is, so it must be a plain path segment.
		performRequest("PUT", "/_template/" + templateName, templateContent.toString(), ContentType.APPLICATION_JSON);
		LOGGER.info("ES :: Index template '" + templateName + "' created successfully!");
	}

	/**
	 * PUT /{index} : the index takes its settings, mappings and aliases from the matching template.
	 */
	public void createIndex(String indexName) throws Exception {
		LOGGER.info("ES :: Going to create index '" + indexName + "'");
		// Creating an index that already exists gets an error status, which surfaces as the
		// exception rethrown by performRequest.
		performRequest("PUT", "/" + indexName, null, ContentType.APPLICATION_JSON);
		LOGGER.info("ES :: Index '" + indexName + "' created successfully!");
	}

	/**
	 * Adds the rows of a tab-separated UTF-8 file, as XNodeTcpDRNetCalls reads it for a remote
	 * node.
	 */
	@Override
	public JSONObject addData(CtlrDataRepository dataRepo, String fileAbsName) throws Exception {
		// The whole file is read into memory and sent as a single bulk request.
		return addData(dataRepo, convertFileContentToArray(fileAbsName));
	}

	/**
	 * POST /_bulk : each row is an array of cell values, mapped by position to the repository's
	 * field names; empty cells are left out of the document. The documents are written through the
	 * repository's index alias. Returns {"indexed_doc_count":n,"error_count":m}.
	 */
	@Override
	public JSONObject addData(CtlrDataRepository dataRepo, JSONArray dataArr) throws Exception {
		// Cell j goes to field j: cells past the field list are dropped, and a short row leaves
		// the remaining fields out.
		final ArrayList<String> fieldList = dataRepo.getIndexFieldNameList();
		// The action line is the same for every row, so it is built once.
		final String action = new JSONObject().put("index", new JSONObject()
				.put("_index", ((ElasticCtlrDataRepository) dataRepo).getIndexAlias())
				.put("_type", ES_DOC_TYPE)).toString();

		StringBuilder bulkBody = new StringBuilder();
		for (int i = 0; i < dataArr.length(); i++) {
			JSONArray row = dataArr.getJSONArray(i);
			JSONObject doc = new JSONObject();
			for (int j = 0; j < row.length() && j < fieldList.size(); j++) {
				String value = row.optString(j, "");
				// Empty cells leave the field out of the document instead of indexing "".
				if (!value.isEmpty()) {
					doc.put(fieldList.get(j), value);
				}
			}
			// Two NDJSON lines per row, each ending in '\n' as _bulk requires, the last one
			// included; 3 rows give 6 lines. A row with no non-empty cell still adds an empty "{}"
			// document.
			bulkBody.append(action).append('\n').append(doc.toString()).append('\n');
		}

		JSONObject jResp = new JSONObject().put("indexed_doc_count", 0).put("error_count", 0);
		// Every row adds lines, so the body is empty only for an empty array, and then no request
		// is sent.
		if (bulkBody.length() == 0) {
			return jResp;
		}

		long startTime = System.currentTimeMillis();
		// _bulk takes newline-delimited JSON, hence application/x-ndjson.
		JSONObject bulkResp = performRequest("POST", "/_bulk", bulkBody.toString(), ContentType.create("application/x-ndjson", StandardCharsets.UTF_8));
		int indexedCount = 0;
		int errorCount = 0;
		// _bulk answers with a success status even when some items fail, so those failures show up
		// only as per-item "error" entries, counted here rather than thrown.
		JSONArray items = bulkResp.optJSONArray("items");
		if (items != null) {
			for (int i = 0; i < items.length(); i++) {
				// Each item is keyed by its action name, "index" for every line built above.
				if (items.getJSONObject(i).getJSONObject("index").has("error")) {
					errorCount++;
				} else {
					indexedCount++;
				}
			}
		}
		// Milliseconds over 1000.0, e.g. 1234 ms logs as 1.234 secs.
		LOGGER.info("ES Total Add Time : " + ((System.currentTimeMillis() - startTime) / 1000.0) + " secs, Count : " + indexedCount + ", Errors : " + errorCount);
		return jResp.put("indexed_doc_count", indexedCount).put("error_count", errorCount);
	}

	@Override
	public JSONObject addMigrationData(CtlrDataRepository dataRepo, JSONArray fileList, long creationTime, String encoding, Character splitBy) throws Exception {
		return null;
	}

	@Override
	public JSONObject validateMigrationData(CtlrDataRepository dataRepo, long creationTime) throws Exception {
		return null;
	}

	/**
	 * POST /{alias}/_delete_by_query with the given query_string.
	 */
	@Override
	public JSONObject deleteData(CtlrDataRepository dataRepo, String queryText) throws Exception {
		// queryText uses query_string syntax; a query matching everything, such as "*:*", deletes
		// every document behind the alias.
		JSONObject body = new JSONObject().put("query", queryStringQuery(queryText));
		return performRequest("POST", "/" + ((ElasticCtlrDataRepository) dataRepo).getIndexAlias() + "/_delete_by_query", body.toString(), ContentType.APPLICATION_JSON);
	}

	/**
	 * GET /{aliases}/_search with the request's query as a query_string; see search().
	 */
	@Override
	public JSONObject executeQuery(JSONObject jsonObject) throws Exception {
		return search("GET", jsonObject);
	}

	/**
	 * POST /{aliases}/_search with the request's query as a query_string; see search().
	 */
	@Override
	public JSONObject executeSearchQuery(JSONObject jsonObject) throws Exception {
		return search("POST", jsonObject);
	}

	/**
	 * Runs a SEARCH_ONLY query of the view on the aliases of its repositories, and returns
	 * {hitsArr, totalHits, searchAfter} as XNodeTcpDRNetCalls does. The query string restricts the
	 * indices to the repositories' blocks of the view's time window; the range (or the time window)
	 * filters the repository type's range field. Aggregation queries are not handled by this engine.
	 */
	@Override
	public HashMap<String, Object> executeSearchQuery(DEParams deParams) throws Exception {
		// null is returned when the view has no query.
		HashMap<String, Object> retMap = null;
		final DRQuery drQuery = deParams.viw.query.obj;
		if (drQuery == null) {
			return retMap;
		}
		switch (drQuery.getQueryType()) {
		case SEARCH_ONLY:
			break;
		default:
			throw new Exception("Query type not handled!");
		}

		StringBuilder indices = new StringBuilder();
		// Aliases joined by commas, e.g. "a,b", search several repositories in one request.
		for (CtlrDataRepository dataRepo : drQuery.getRefDataRepositoryList()) {
			if (indices.length() > 0) {
				indices.append(',');
			}
			indices.append(((ElasticCtlrDataRepository) dataRepo).getIndexAlias());
		}
		// The range field comes from the first repository's type only; the list must not be empty,
		// as get(0) would throw.
		String rangeField = drQuery.getRefDataRepositoryList().get(0).getRepositoryType().getDefaultRangeField();

		// range_from and range_to each override their own end of the time window; both bounds are
		// inclusive.
		JSONObject range = new JSONObject()
				.put("gte", deParams.viw.range_from == null ? deParams.viw.from_time : deParams.viw.range_from)
				.put("lte", deParams.viw.range_to == null ? deParams.viw.to_time : deParams.viw.range_to);
		// The range goes in filter, which Elasticsearch applies without affecting the score.
		JSONObject boolQuery = new JSONObject()
				.put("must", queryStringQuery(drQuery.getParsedElasticQueryStr(deParams, null)))
				.put("filter", new JSONObject().put("range", new JSONObject().put(rangeField, range)));

		JSONArray sort = new JSONArray();
		// sort_col_list and sort_col_order are parallel lists, so sort_col_order needs an entry
		// for every sort column; "DESC" is sent as "desc".
		for (int i = 0; i < deParams.viw.query.sort_col_list.size(); i++) {
			sort.put(new JSONObject().put(deParams.viw.query.sort_col_list.get(i), new JSONObject().put("order", deParams.viw.query.sort_col_order.get(i).toLowerCase())));
		}

		JSONObject body = new JSONObject();
		body.put("query", new JSONObject().put("bool", boolQuery));
		// row_from is 1-based, from is 0-based
		body.put("from", deParams.viw.rtable.row_from.intValue() - 1);
		body.put("size", deParams.viw.rtable.page_size);
		body.put("sort", sort);
		// An empty select list sets no _source filter, so whole documents come back.
		if (!deParams.viw.rtable.select_cols.isEmpty()) {
			body.put("_source", deParams.viw.rtable.select_cols);
		}

		LOGGER.info("ES REQUEST : search");
		long startTime = System.currentTimeMillis();
		// Always POST, whatever the view.
		JSONObject jResp = performRequest("POST", "/" + indices + "/_search", body.toString(), ContentType.APPLICATION_JSON);
		long endTime = System.currentTimeMillis();

		JSONArray hitsArr = new JSONArray();
		JSONObject hits = jResp.getJSONObject("hits");
		JSONArray hitList = hits.getJSONArray("hits");
		for (int i = 0; i < hitList.length(); i++) {
			hitsArr.put(hitList.getJSONObject(i).getJSONObject("_source"));
		}
		// getInt requires "total" to be a plain number.
		int totalHits = hits.getInt("total");
		LOGGER.info("QUERY TIME : [Hits : " + totalHits + "] [Total Indices : " + drQuery.getTotalIndices() + "] [Total Time : " + ((endTime - startTime) / 1000.0) + " secs]");

		retMap = new HashMap<String, Object>();
		retMap.put("hitsArr", hitsArr);
		retMap.put("totalHits", totalHits);
		// Paging is by from and size only; no search_after cursor is returned.
		retMap.put("searchAfter", "");
		return retMap;
	}

	@Override
	public JSONObject syncDR(JSONArray drList) throws Exception {
		return null;
	}

	@Override
	public JSONObject updateDR(JSONArray drList) throws Exception {
		return null;
	}

	@Override
	public JSONObject syncDRSchema(JSONObject drSchemaList) throws Exception {
		return null;
	}

	@Override
	public JSONObject syncDRBlocksMetaInfo(JSONObject drBlocksList) throws Exception {
		return null;
	}

	@Override
	public JSONObject fetchDRBlocksMetaInfo(JSONArray drList, Long startDate, Long endDate, int from, int range, String sortColumn, String sortOrder, String searchText, boolean isMain) throws Exception {
		return null;
	}

	@Override
	public int fetchDRBlocksCount(JSONArray drList, Long startDate, Long endDate, boolean isMain, String searchText) throws Exception {
		return 0;
	}

	@Override
	public JSONObject fetchMainDRBlocksDiskSize(JSONArray drList) throws Exception {
		return null;
	}

	@Override
	public JSONObject fetchMainDRBlocksDiskSizeOlderThan(JSONArray drList) throws Exception {
		return null;
	}

	@Override
	public JSONObject fetchToBeDeletedBlocksMetaInfo(JSONArray drList, long fromTime, long toTime, String searchText) throws Exception {
		return null;
	}

	@Override
	public boolean archiveOldBlocks() throws Exception {
		return false;
	}

	@Override
	public boolean loadArchiveBlocks(CtlrDataRepository dataRepo, String blockName, boolean canLoad, String availableSize) throws Exception {
		return false;
	}

	@Override
	public boolean unloadArchiveBlocks(CtlrDataRepository dataRepo, String blockName) throws Exception {
		return false;
	}

	@Override
	public boolean updateArchiveLocation(JSONArray locationList, boolean clean, boolean isCurrentPathUpdate) throws Exception {
		return false;
	}

	@Override
	public JSONObject fetchArchivePageInfo(JSONArray drList) throws Exception {
		return null;
	}

	@Override
	public boolean updateSchedulerInterval(int hourOfTheDay) throws Exception {
		return false;
	}

	@Override
	public JSONObject fetchDeletedBlocksMetaInfo(JSONArray drList, Long startDate, Long endDate, int from, int range, String sortColumn, String sortOrder, String searchText) throws Exception {
		return null;
	}

	@Override
	public boolean addColumn(String columnName, String columnType, String defaultValue, boolean isMain) throws Exception {
		return false;
	}

	@Override
	public boolean updateColumn(String columnName, String value, boolean isMain) throws Exception {
		return false;
	}

	/**
	 * Searches the aliases of the repositories named in "dr_name_list" (or "dr_name") with the
	 * request's "query" as a query_string; "offset" and "size" page the hits when present. Returns
	 * the Elasticsearch response.
	 */
	private JSONObject search(String method, JSONObject jsonObject) throws Exception {
		// dr_name_list takes precedence over dr_name; without either, getString throws
		// JSONException.
		JSONArray drNames = jsonObject.has("dr_name_list") ? jsonObject.getJSONArray("dr_name_list") : new JSONArray().put(jsonObject.getString("dr_name"));
		StringBuilder indices = new StringBuilder();
		for (int i = 0; i < drNames.length(); i++) {
			if (indices.length() > 0) {
				indices.append(',');
			}
			indices.append(((ElasticCtlrDataRepository) DE.DR().getDataRepository(drNames.getString(i))).getIndexAlias());
		}

		// "query" is required, and its text uses query_string syntax.
		JSONObject body = new JSONObject().put("query", queryStringQuery(jsonObject.getString("query")));
		// Without offset and size, Elasticsearch's own defaults apply (from 0, size 10).
		if (jsonObject.has("offset")) {
			body.put("from", jsonObject.getInt("offset"));
		}
		if (jsonObject.has("size")) {
			body.put("size", jsonObject.getInt("size"));
		}

		long startTime = System.currentTimeMillis();
		// Full request and response bodies are logged only at FINE level.
		LOGGER.fine("ES REQUEST : " + body);
		JSONObject jResp = performRequest(method, "/" + indices + "/_search", body.toString(), ContentType.APPLICATION_JSON);
		LOGGER.fine("ES RESPONSE : " + jResp);
		LOGGER.info("ES Total Time : " + ((System.currentTimeMillis() - startTime) / 1000.0) + " secs");
		return jResp;
	}

	private JSONObject queryStringQuery(String query) {
		return new JSONObject().put("query_string", new JSONObject().put("query", query));
	}

	/**
	 * Sends one request and returns the response body as JSON. An error status makes the client
	 * throw a ResponseException, which is logged and rethrown.
	 */
	private JSONObject performRequest(String method, String endpoint, String body, ContentType contentType) throws Exception {
		try {
			Request request = new Request(method, endpoint);
			// Requests without a body, such as the GETs and the index PUT, send no entity.
			if (body != null) {
				request.setEntity(new NStringEntity(body, contentType));
			}
			Response response = client.performRequest(request);
			// The body must be a JSON object; anything else throws JSONException, logged and
			// rethrown below like request errors.
			return new JSONObject(EntityUtils.toString(response.getEntity()));
		} catch (Exception e) {
			LOGGER.severe("EXCEPTION while performing ES request [" + method + " " + endpoint + "] on " + node.getNodeHost() + " :: " + e.getMessage());
			// The same exception is rethrown, so callers see the client's own exception type.
			throw e;
		}
	}

	/**
	 * Reads a tab-separated UTF-8 file into a JSON array of rows of cell values.
	 */
	private JSONArray convertFileContentToArray(String fileAbsName) throws Exception {
		JSONArray retArr = new JSONArray();
		BufferedReader br = null;
		CsvReader csvReader = null;
		try {
			br = new BufferedReader(new InputStreamReader(new FileInputStream(fileAbsName), Charset.forName(DE_ENCODING)));
			csvReader = new CsvReader(br, DE_SPLIT_BY);
			// Accepts very long records and rows with many columns, as XNodeTcpDRNetCalls does
			csvReader.setSafetySwitch(false);
			while (csvReader.readRecord()) {
				// getValues returns the record's cells as strings, so rows can differ in length.
				retArr.put(new JSONArray(csvReader.getValues()));
			}
		} finally {
			if (csvReader != null) {
				csvReader.close();
			}
			// Closing br after the CsvReader has no effect if it is already closed.
			if (br != null) {
				br.close();
			}
		}
		return retArr;
	}
}
