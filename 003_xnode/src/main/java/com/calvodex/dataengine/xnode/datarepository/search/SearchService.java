/*
 * Runs searches and aggregations over the Lucene indexes of data repository blocks, and offers
 * static helpers that read one block or a group of blocks. executeSearch parses the request query,
 * copies sort, paging, search-after cursor, time zone and business-hour settings into a
 * SearchContext, and attaches searchers. It attaches one combined searcher when the summed block
 * document count fits under a cap, and one searcher per block otherwise. It then builds at most
 * one aggregator chosen by aggregation type and hands the context to a QueryPhase. Every helper
 * takes its searcher from LuceneIndexHandler and releases it in a finally block. The process-wide
 * Boolean clause limit may be raised for one search and is restored afterwards.
 */
package com.calvodex.dataengine.xnode.datarepository.search;

import com.calvodex.dataengine.commons.datarepository.DRFieldDataType;
import com.calvodex.dataengine.commons.datarepository.DRIndexField;
import com.calvodex.dataengine.commons.file.GzipUtil;
import com.calvodex.dataengine.commons.file.GzipUtil.GzipCsvWriteHandle;
import com.calvodex.dataengine.commons.utils.DateTimeUnit;
import com.calvodex.dataengine.xnode.bootstrap.XNodeManager;
import com.calvodex.dataengine.xnode.connector.global.transport.TransportResponse;
import com.calvodex.dataengine.xnode.datarepository.DRBlock;
import com.calvodex.dataengine.xnode.datarepository.DRQueryParser;
import com.calvodex.dataengine.xnode.datarepository.DataRepository;
import com.calvodex.dataengine.xnode.datarepository.DataRepositoryManager;
import com.calvodex.dataengine.xnode.datarepository.LuceneIndexHandler;
import com.calvodex.dataengine.xnode.datarepository.search.SearchRequest.Aggregation;
import com.calvodex.dataengine.xnode.datarepository.search.aggregation.AggregationType;
import com.calvodex.dataengine.xnode.datarepository.search.aggregation.Aggregator;
import com.calvodex.dataengine.xnode.datarepository.search.aggregation.ValuesSource;
import com.calvodex.dataengine.xnode.datarepository.search.aggregation.ValuesSource.Bytes.MultiFieldData;
import com.calvodex.dataengine.xnode.datarepository.search.aggregation.bucket.histogram.DateHistogramAggregator;
import com.calvodex.dataengine.xnode.datarepository.search.aggregation.bucket.terms.DoubleTermsAggregator;
import com.calvodex.dataengine.xnode.datarepository.search.aggregation.bucket.terms.DoubleTermsHistogramAggregator;
import com.calvodex.dataengine.xnode.datarepository.search.aggregation.bucket.terms.DoubleTermsStatsAggregator;
import com.calvodex.dataengine.xnode.datarepository.search.aggregation.bucket.terms.DoubleTermsSummaryAggregator;
import com.calvodex.dataengine.xnode.datarepository.search.aggregation.bucket.terms.GlobalOrdinalsStringTermsAggregator;
import com.calvodex.dataengine.xnode.datarepository.search.aggregation.bucket.terms.GlobalOrdinalsStringTermsDHAggregator;
import com.calvodex.dataengine.xnode.datarepository.search.aggregation.bucket.terms.GlobalOrdinalsStringTermsStatsAggregator;
import com.calvodex.dataengine.xnode.datarepository.search.aggregation.bucket.terms.GlobalOrdinalsStringTermsSummaryAggregator;
import com.calvodex.dataengine.xnode.datarepository.search.aggregation.bucket.terms.LongTermsAggregator;
import com.calvodex.dataengine.xnode.datarepository.search.aggregation.bucket.terms.LongTermsHistogramAggregator;
import com.calvodex.dataengine.xnode.datarepository.search.aggregation.bucket.terms.LongTermsStatsAggregator;
import com.calvodex.dataengine.xnode.datarepository.search.aggregation.bucket.terms.LongTermsSummaryAggregator;
import com.calvodex.dataengine.xnode.datarepository.search.aggregation.bucket.terms.MultiStringTermsAggregator;
import com.calvodex.dataengine.xnode.datarepository.search.aggregation.bucket.terms.MultiStringTermsDHAggregator;
import com.calvodex.dataengine.xnode.datarepository.search.aggregation.bucket.terms.MultiStringTermsStatsAggregator;
import com.calvodex.dataengine.xnode.datarepository.search.aggregation.bucket.terms.MultiStringTermsSummaryAggregator;
import com.calvodex.dataengine.xnode.datarepository.search.aggregation.bucket.terms.MultiStringTermsSummaryStatsAggregator;
import com.calvodex.dataengine.xnode.datarepository.search.aggregation.fielddata.SortedDVOrdinalsFieldData;
import com.calvodex.dataengine.xnode.datarepository.search.aggregation.metrics.AvgAggregator;
import com.calvodex.dataengine.xnode.datarepository.search.aggregation.metrics.MaxAggregator;
import com.calvodex.dataengine.xnode.datarepository.search.aggregation.metrics.MinAggregator;
import com.calvodex.dataengine.xnode.datarepository.search.aggregation.metrics.StatsAggregator;
import com.calvodex.dataengine.xnode.datarepository.search.aggregation.metrics.SumAggregator;

import java.io.File;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.lucene.document.Document;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.FieldDoc;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.SortField;
import org.apache.lucene.search.SortedNumericSortField;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.search.TopFieldDocs;
import org.apache.lucene.util.BytesRef;
import org.joda.time.DateTimeZone;
import org.json.JSONObject;

/**
 * Only executeSearch and its private builders use instance state. The static helpers share nothing
 * with an instance and can be called without one.
 */
public class SearchService {
	/**
	 * Each executeSearch call replaces this with a new QueryPhase, so it only ever holds the phase
	 * of the most recent search run on this instance.
	 */
	private SearchPhase searchPhase;
	
	/**
	 * Stored in every search context as the time field. The date-histogram builders also fall back
	 * to it when the request names no time field of its own.
	 */
	public static final String TIME_FIELD = "TIME_GENERATED";
	/**
	 * Upper bound on the summed document count for one combined searcher. canUseMultiReader
	 * subtracts a further margin before comparing, and this stays under the roughly 2.147 billion
	 * documents Lucene allows in one reader.
	 */
	public static final int MAX_MULTIREADER_DOC_COUNT = 2000000000;
	
	/**
	 * Captured once, at class initialisation, before any request has changed the static limit.
	 * executeSearch restores the limit to this value after a search that raised it.
	 */
	private static final int DEFAULT_MAX_BOOLEAN_CLAUSE_COUNT = BooleanQuery.getMaxClauseCount();

	private final static Logger LOGGER = LogManager.getLogger( "ActionTrace" );
	private final static Logger XNODE_LOGGER = LogManager.getLogger( "Xnode" );
	
	/**
	 * Steps run in a fixed order: adjust the clause limit, build the context from the request,
	 * fill it and attach searchers, then run the query phase. A RuntimeException is printed and
	 * rethrown, while checked exceptions propagate unprinted. The result is read only after the
	 * finally block has released the searchers, because the query phase has already stored it in
	 * the context by then.
	 */
	public TransportResponse executeSearch(SearchRequest searchRequest) throws Exception {
		SearchContext searchContext = null;
		try {
			// A value of 0 means the request keeps whatever limit is currently in force.
			if(searchRequest.maxBooleanClauseCount() != 0) {
				BooleanQuery.setMaxClauseCount(searchRequest.maxBooleanClauseCount());
			}
			
			searchContext = SearchContext.build(searchRequest);
			buildSearchContext(searchContext, searchRequest);
			searchPhase = new QueryPhase();
			searchPhase.execute(searchContext);
		} catch (RuntimeException re) {
			re.printStackTrace();
			throw re;
		} finally {
			// setMaxClauseCount is static for the whole JVM. Without this reset, a raised limit
			// would stay in force for every later query parse in the process, including those of
			// other requests.
			if(searchRequest.maxBooleanClauseCount() != 0) {
				BooleanQuery.setMaxClauseCount(DEFAULT_MAX_BOOLEAN_CLAUSE_COUNT);
			}
			// Searchers are released only if any were attached. The release passes null for the
			// searcher with the full block list, so LuceneIndexHandler works from the blocks
			// alone. Clearing the list afterwards stops the context from pointing at searchers
			// that are already released.
			if(searchContext != null && searchContext.indexSearcherList() != null) {
				LuceneIndexHandler.releaseIndexSearcher(null, searchRequest.refDRBlocks());
				searchContext.indexSearcherList(null);
			}
		}
		return searchContext.queryResult();
	}
		
    /**
     * Fills the context in an order that matters. useMultiReader must be set before
     * changeAggregateTypeForMergeSearch reads it, and the searchers must be attached before the
     * aggregator builders run. The aggregation type is written last, after it may have been
     * rewritten.
     */
    private void buildSearchContext(SearchContext searchContext, SearchRequest searchRequest) throws Exception{
    	// The parser receives an analyzer wrapper built over all repositories in the request, so
    	// field analysis follows those repositories' definitions when the query text is parsed.
    	DRQueryParser parser = new DRQueryParser(null, DataRepositoryManager.getAnalyzerWrapper(searchRequest.dataRepositories()), searchRequest.dataRepositories());
    	Query searchQuery = parser.parse(searchRequest.query());
    	LOGGER.info("Search Query : " + searchQuery);
    	searchContext.query(searchQuery);
    	searchContext.selectFields(searchRequest.selectFields());
    	// getSortBy returns null when no sort fields are given, and that null is stored in the
    	// context.
    	searchContext.sortBy(getSortBy(searchRequest.sortFields(), searchRequest.sortOrders(), searchRequest.dataRepositories()));
    	searchContext.offset(searchRequest.offset());
    	searchContext.size(searchRequest.size());
    	// Always the number of referenced blocks, even when one combined searcher covers all of
    	// them.
    	searchContext.indexCount(searchRequest.refDRBlocks().size());
    	
    	// Read by changeAggregateTypeForMergeSearch below, so this must be set before the
    	// aggregation is built.
    	searchContext.useMultiReader(canUseMultiReader(searchRequest.refDRBlocks()));
    	// The cursor is parsed against the same sort field list as the sort itself, so its field
    	// values must match those fields in number and in type.
    	searchContext.searchAfterScoreDoc(getSearchAfterScoreDoc(searchRequest.searchAfter(), searchRequest.sortFields(), searchRequest.dataRepositories()));
		searchContext.timeZoneId(searchRequest.timeZoneId());
		searchContext.businessHour(searchRequest.businessHour());
		searchContext.businessHourFrom(searchRequest.businessHourFrom());
		searchContext.businessHourTo(searchRequest.businessHourTo());
		searchContext.businessDays(searchRequest.businessDays());
		searchContext.timeField(TIME_FIELD);
		
		// A combined searcher over all blocks is used when the cap allows it. If
		// LuceneIndexHandler returns null, no list is attached, and executeSearch then skips the
		// release.
		if(searchContext.useMultiReader()) {
			IndexSearcher indexSearcher = LuceneIndexHandler.getIndexSearcher(searchRequest.refDRBlocks());
			if(indexSearcher != null) {
				searchContext.indexSearcherList(Collections.singletonList(indexSearcher));
			}
		} else {
			// One searcher per block, added in the order of the request's block list.
			List<IndexSearcher> indexSearcherList = new ArrayList<IndexSearcher>();
			for(DRBlock drBlock : searchRequest.refDRBlocks()) {
				indexSearcherList.add(LuceneIndexHandler.getIndexSearcher(drBlock));
			}
			searchContext.indexSearcherList(indexSearcherList);
		}
		
		Aggregation aggregationReq = searchRequest.aggregation();
		// May rewrite the request's aggregation type in place, so the dispatch below compares
		// against the rewritten value.
		changeAggregateTypeForMergeSearch(searchContext, aggregationReq);
		// Dispatch by aggregation type. NONE, and any type not listed here, matches no branch, so
		// no aggregator or collector is set.
		if(aggregationReq.aggregationType() == AggregationType.MIN_AGGREGATION || aggregationReq.aggregationType() == AggregationType.MAX_AGGREGATION || 
				aggregationReq.aggregationType()==AggregationType.SUM_AGGREGATION || aggregationReq.aggregationType()==AggregationType.AVG_AGGREGATION ||
				aggregationReq.aggregationType()==AggregationType.STATS_AGGREGATION) {
			buildStatsAggregationContext(searchContext, aggregationReq);
		} else if(aggregationReq.aggregationType() == AggregationType.DATE_HISTOGRAM_AGGREGATION) {
			buildDateHistogramAggregationContext(searchContext, aggregationReq, searchRequest.timeZoneId());
		} else if(aggregationReq.aggregationType()==AggregationType.STRING_TERMS_AGGREGATION || aggregationReq.aggregationType()==AggregationType.STRING_TERMS_STATS_AGGREGATION ||
				aggregationReq.aggregationType()==AggregationType.LONG_TERMS_AGGREGATION || aggregationReq.aggregationType()==AggregationType.LONG_TERMS_STATS_AGGREGATION ||
				aggregationReq.aggregationType()==AggregationType.DOUBLE_TERMS_AGGREGATION || aggregationReq.aggregationType()==AggregationType.DOUBLE_TERMS_STATS_AGGREGATION ||
				aggregationReq.aggregationType()==AggregationType.MULTI_STRING_TERMS_AGGREGATION || aggregationReq.aggregationType()==AggregationType.MULTI_STRING_TERMS_STATS_AGGREGATION){
			buildTermsAggregationContext(searchContext, aggregationReq);
		} else if(aggregationReq.aggregationType() == AggregationType.STRING_TERMS_DATE_HISTOGRAM_AGGREGATION || aggregationReq.aggregationType() == AggregationType.LONG_TERMS_DATE_HISTOGRAM_AGGREGATION ||
				aggregationReq.aggregationType() == AggregationType.DOUBLE_TERMS_DATE_HISTOGRAM_AGGREGATION ||
				aggregationReq.aggregationType() == AggregationType.MULTI_STRING_TERMS_DATE_HISTOGRAM_AGGREGATION) {
			buildTermsDateHistogramAggregationContext(searchContext, aggregationReq, searchRequest.timeZoneId());
		} else if(aggregationReq.aggregationType() == AggregationType.STRING_TERMS_SUMMARY_AGGREGATION || aggregationReq.aggregationType() == AggregationType.LONG_TERMS_SUMMARY_AGGREGATION ||
				aggregationReq.aggregationType() == AggregationType.DOUBLE_TERMS_SUMMARY_AGGREGATION ||
				aggregationReq.aggregationType() == AggregationType.MULTI_STRING_TERMS_SUMMARY_AGGREGATION) {
			buildTermsSummaryAggregationContext(searchContext, aggregationReq);
		} else if(aggregationReq.aggregationType() == AggregationType.MULTI_STRING_TERMS_SUMMARY_STATS_AGGREGATION) {
			buildTermsSummaryStatsAggregationContext(searchContext, aggregationReq);
		}
		
		// Records the final type, after any rewrite, even when no aggregator was built.
		searchContext.aggregations().aggregationType(aggregationReq.aggregationType());
	}
    
	/**
	 * Varargs convenience that wraps the blocks in a list and delegates.
	 */
	public static JSONObject getMinMaxLongField(String field, DRBlock... refDRBlockList) throws Exception {
		return getMinMaxLongField(field, Arrays.asList(refDRBlockList));
	}
	
	/**
	 * Finds the largest and smallest value of a long field with two match-all searches that keep
	 * only the top hit. The first search sorts descending and the second ascending, so the single
	 * hit is the maximum and then the minimum. Each value is read from the stored document, so the
	 * field must be stored as well as having sorted numeric doc values.
	 */
	public static JSONObject getMinMaxLongField(String field, List<DRBlock> refDRBlockList) throws Exception {
		
		IndexSearcher searcher = null;
		
		JSONObject jsonResult = new JSONObject();
		Sort sortBy = null;
		TopDocs topDocs = null;
		ScoreDoc[] hits =  null;
		// -1 marks a side that could not be read. It stays -1 when no searcher is available or
		// when no hit carries the stored field.
		jsonResult.put("max", -1);
		jsonResult.put("min", -1);
		
		try {
			searcher = LuceneIndexHandler.getIndexSearcher(refDRBlockList);
			if(searcher != null) {
				// Only for max
				sortBy = new Sort();
				// The reverse flag set to true sorts descending, so hits[0] is the document
				// holding the largest value.
				sortBy.setSort(new SortedNumericSortField(field, SortField.Type.LONG, true));
				TopFieldDocs maxDocs = searcher.search(new MatchAllDocsQuery(), 1, sortBy);
				if (maxDocs != null) {
					topDocs = maxDocs;
					hits = topDocs.scoreDocs;
					if(hits.length > 0) {
						// Document.get returns the stored value as a string. That string is placed
						// in the JSON, and getLong below parses it back to a long.
						Object maxVal = searcher.doc(hits[0].doc).get(field);
						if(maxVal != null) {
							jsonResult.put("max", maxVal);
						}
					}
				}
				// Only for min
				sortBy = new Sort();
				sortBy.setSort(new SortedNumericSortField(field, SortField.Type.LONG, false));
				TopFieldDocs minDocs = searcher.search(new MatchAllDocsQuery(), 1, sortBy);
				if (minDocs != null) {
					topDocs = minDocs;
					hits = topDocs.scoreDocs;
					if(hits.length > 0) {
						Object minVal = searcher.doc(hits[0].doc).get(field);
						if(minVal != null) {
							jsonResult.put("min", minVal);
						}
					}
				}
				// Check and Log
				if(jsonResult.getLong("max") == -1 || jsonResult.getLong("min") == -1) {
					XNODE_LOGGER.warn("MinMax -1 : IndexPath : " + searcher.getIndexReader().toString() + " :: field : " + field + " :: searcher : " + searcher);
				}
			}
		} finally {
			if(searcher != null) {
				LuceneIndexHandler.releaseIndexSearcher(searcher, refDRBlockList);
				searcher = null;
			}
		}
		return jsonResult;
	}
	
	/**
	 * Counts every document in the blocks by reading totalHits of a match-all search that fetches
	 * only one hit. It returns -1 when no searcher could be obtained, and logs each block path, so
	 * callers can tell that case apart from an empty index, which returns 0.
	 */
	public static long getDocCount(DRBlock... refDRBlockList) throws Exception {
		long totalRecords = 0;
		IndexSearcher searcher = null;
		try {
			searcher = LuceneIndexHandler.getIndexSearcher(refDRBlockList);
			if(searcher == null) {
				for(DRBlock drBlock : refDRBlockList) {
					XNODE_LOGGER.warn("Trying to access null index! : IndexPath : " + drBlock.blockPath());
				}
				totalRecords = -1;
			} else {
				TopDocs topDocs = searcher.search(new MatchAllDocsQuery(), 1);
				if (topDocs != null) {
					totalRecords = topDocs.totalHits;
				}
			}
		} finally {
			if(searcher != null) {
				LuceneIndexHandler.releaseIndexSearcher(searcher, refDRBlockList);
				searcher = null;
			}
		}
		return totalRecords;
	}
	
	/**
	 * The number of leaf readers under the searcher's reader, which is the block's segment count.
	 */
	public static int getSegmentCount(DRBlock drBlock) throws Exception {
		int totalSegments = 0;
		IndexSearcher searcher = null;
		try {
			searcher = LuceneIndexHandler.getIndexSearcher(drBlock);
			totalSegments = searcher.getIndexReader().leaves().size();
		} finally {
			if(searcher != null) {
				LuceneIndexHandler.releaseIndexSearcher(searcher, drBlock);
				searcher = null;
			}
		}
		return totalSegments;
	}
	
	/**
	 * Exports every document of one block to a gzip file of tab-separated UTF-8 rows. Columns
	 * follow the order of the repository's index fields, and rows are sorted ascending by the
	 * schema's range field. Documents are fetched 10,000 at a time with searchAfter, using the
	 * last hit of each batch as the next cursor. An existing destination file is deleted first, so
	 * each export writes a new file.
	 */
	public static void writeIndexToRawFile(DRBlock drBlock, String destRawFile) throws Exception {
		long totalRecords = 0;
		IndexSearcher indexSearcher = null;
		TopDocs topDocs = null;
		Document doc = null;
		GzipCsvWriteHandle gzipCsvWriteHandle = null;
		
		// Makes sure the repository's frozen-blocks directory exists before writing.
		File archiveDir = new File(drBlock.dataRepository().currentFrozenBlocksLocation());
		if(!archiveDir.exists()) {
			archiveDir.mkdirs();
		}
		if(new File(destRawFile).exists()) {
			new File(destRawFile).delete();
		}
		
		try {
			ArrayList<DRIndexField> fieldList = drBlock.dataRepository().getIndexFields();
			
			gzipCsvWriteHandle = new GzipUtil().getGzipCsvWriteHandle(destRawFile, "UTF-8", '\t');
			indexSearcher = LuceneIndexHandler.getIndexSearcher(drBlock);
			
			Sort sortBy = new Sort();
			// Ascending order on the range field gives searchAfter a fixed order, so each batch
			// starts right after the last document of the previous batch.
			SortField sortField = new SortedNumericSortField(drBlock.dataRepository().schema().getRangeField(), SortField.Type.LONG, false);
			sortBy.setSort(sortField);
			
			int batchCount = 10000;
			int batchNo = 1;
			boolean hasMore = true;
			ScoreDoc afterScoreDoc = null;
			ScoreDoc[] scoreHits = null;
			
			while (hasMore) {
				// Checked once per batch, so a shutdown stops the export within one batch. The
				// finally block still closes the writer and releases the searcher, and rows
				// already written stay in the file.
				if(XNodeManager.isShutdownInitialized()) throw new Exception("Interrupting Operation!!  - ShutDown Request Received");
				
				// On the first pass afterScoreDoc is null, so the search starts from the first
				// document in sort order.
				topDocs = indexSearcher.searchAfter(afterScoreDoc, new MatchAllDocsQuery(), batchCount, sortBy);
				if (topDocs != null) {
					scoreHits = topDocs.scoreDocs;
					totalRecords = topDocs.totalHits;
					int currentfetchCount = scoreHits.length;
					for(int i=0; i<currentfetchCount; i++) {
						doc = indexSearcher.doc(scoreHits[i].doc);
						// One slot per index field. A field missing from a document gives null
						// from doc.get, and that null goes into its slot.
						String[] lineData = new String[fieldList.size()];
						int index = 0;
						for (DRIndexField indexField : fieldList) {
							lineData[index++] = doc.get(indexField.getFieldName());
						}
						gzipCsvWriteHandle.writeNext(lineData);
					}
					if(scoreHits.length > 0) {
						// The last hit becomes the cursor, so the next call continues after it.
						afterScoreDoc = scoreHits[scoreHits.length - 1];
					}
				}
				// The loop stops once the batches cover totalHits. Example with 25,000 documents:
				// 25,000 > 10,000 gives batch 2, 25,000 > 20,000 gives batch 3, and 25,000 ≤
				// 30,000 stops after the third batch.
				if(totalRecords <= batchNo*batchCount) {
					hasMore = false;
				}  else {
					batchNo++;
				}
			}
		} finally {
			if(gzipCsvWriteHandle != null) {
				gzipCsvWriteHandle.close();
			}
			if(indexSearcher != null) {
				LuceneIndexHandler.releaseIndexSearcher(indexSearcher, drBlock);
				indexSearcher = null;
			}
		}
	}
	
	/**
	 * Returns totalHits of a match-all search over the given blocks, fetching a single hit.
	 */
	public static long query(Query query, Sort sortBy, DRBlock... refDRBlockList) throws Exception {
		long totalRecords = 0;
		IndexSearcher searcher = null;
		// The query and sortBy arguments are not used: every document is counted.
		try {
			searcher = LuceneIndexHandler.getIndexSearcher(refDRBlockList);
			TopDocs topDocs = searcher.search(new MatchAllDocsQuery(), 1);
			if (topDocs != null) {
				totalRecords = topDocs.totalHits;
			}
		} finally {
			if(searcher != null) {
				LuceneIndexHandler.releaseIndexSearcher(searcher, refDRBlockList);
				searcher = null;
			}
		}
		return totalRecords;
	}
	
	/**
	 * Builds a Lucene Sort with one SortField per requested field, in the request's order. It
	 * returns null when either list is null or the field list is empty. sortOrderList is read by
	 * the same index as sortFieldList, so it needs at least as many entries.
	 */
	private Sort getSortBy(List<String> sortFieldList, List<String> sortOrderList, List<DataRepository> drList) {
		Sort sortBy = null;
		if(sortFieldList != null && sortOrderList != null && sortFieldList.size() > 0) {
			sortBy = new Sort();
			int i = 0;

			SortField[] sortFields = new SortField[sortFieldList.size()];
			for(String sortField : sortFieldList) {
				// The data type is looked up in the first repository only, so every repository in
				// the search is expected to define the sort field with the same type.
				DRFieldDataType drFieldDataType = DRFieldDataType.get(drList.get(0).getIndexField(sortField).getDataType());
                // "desc" in any letter case sets reverse to true. Any other order string sorts
                // ascending.
                sortFields[i] = drFieldDataType.sortField(sortField, (sortOrderList.get(i).equalsIgnoreCase("desc") ? true:false));
				i++;
			}
			
			sortBy.setSort(sortFields);
		}
		return sortBy;
	}
	
	/**
	 * Rebuilds a search-after cursor from its text form. It returns null for a null or empty
	 * string. Without sort fields it returns a plain ScoreDoc; with sort fields it returns a
	 * FieldDoc whose values are typed per field. A value count that does not match the sort field
	 * count raises IllegalStateException.
	 */
	private ScoreDoc getSearchAfterScoreDoc(String searchAfterStr, List<String> sortFieldList, List<DataRepository> drList) throws ParseException{
		boolean searchAfterRequest = (searchAfterStr != null && !searchAfterStr.isEmpty()) ? true : false;
		if(searchAfterRequest) {
			ScoreDoc afterScoreDoc = null;
			// The first three space-separated tokens must be key=value pairs for doc id, score and
			// shard index, in that order, for example "doc=12 score=NaN shardIndex=0 fields=[1500,
			// 42]". Only the text after each "=" is parsed.
			String[] searchAfterStrArr = searchAfterStr.split(" ");
			int afterScoreDocId = Integer.parseInt(searchAfterStrArr[0].split("=")[1]);
			Float afterScoreValue = Float.parseFloat(searchAfterStrArr[1].split("=")[1]);
			int afterScoreShardIndex = Integer.parseInt(searchAfterStrArr[2].split("=")[1]);
			if(sortFieldList != null && sortFieldList.size() > 0) {
				// Keeps the text after the last "fields=" and strips its first and last characters
				// as the brackets. The example gives "1500, 42", which splits on commas into
				// "1500" and " 42"; the values are trimmed below.
				String afterScoreFieldsStr = searchAfterStr.replaceAll(".*fields=", "");
				afterScoreFieldsStr = afterScoreFieldsStr.substring(1,afterScoreFieldsStr.length()-1);
				String[] afterScoreFieldsStrArr = afterScoreFieldsStr.split(",");

				Object[] afterScoreFieldsArr = new Object[afterScoreFieldsStrArr.length];
				
				// Values are matched to sort fields by position, so the counts must be equal.
				if(sortFieldList.size() == afterScoreFieldsStrArr.length) {
					int i = 0;
					for(String sortField : sortFieldList) {
						DRFieldDataType drFieldDataType = DRFieldDataType.get(drList.get(0).getIndexField(sortField).getDataType());
						// The literal text "null" and a null entry both leave the slot null.
						if(afterScoreFieldsStrArr[i] != null && !afterScoreFieldsStrArr[i].trim().equals("null")) {
							if(drFieldDataType == DRFieldDataType.KEYWORD || drFieldDataType == DRFieldDataType.TEXT) {
								// Keyword and text fields take the bracketed hex form read by
								// toBytesRef. Numeric, boolean and byte fields are parsed to their
								// Java types. Any other type keeps the trimmed string.
								afterScoreFieldsArr[i] = toBytesRef(afterScoreFieldsStrArr[i].trim());
							} else if(drFieldDataType == DRFieldDataType.INTEGER) {
								afterScoreFieldsArr[i] = Integer.parseInt(afterScoreFieldsStrArr[i].trim());
							} else if(drFieldDataType == DRFieldDataType.LONG) {
								afterScoreFieldsArr[i] = Long.parseLong(afterScoreFieldsStrArr[i].trim());
							} else if(drFieldDataType == DRFieldDataType.FLOAT) {
								afterScoreFieldsArr[i] = Float.parseFloat(afterScoreFieldsStrArr[i].trim());
							} else if(drFieldDataType == DRFieldDataType.DOUBLE) {
								afterScoreFieldsArr[i] = Double.parseDouble(afterScoreFieldsStrArr[i].trim());
							} else if(drFieldDataType == DRFieldDataType.BOOLEAN) {
								afterScoreFieldsArr[i] = Boolean.parseBoolean(afterScoreFieldsStrArr[i].trim());
							} else if(drFieldDataType == DRFieldDataType.BYTE) {
								afterScoreFieldsArr[i] = Byte.parseByte(afterScoreFieldsStrArr[i].trim());
							} else {
								afterScoreFieldsArr[i] = afterScoreFieldsStrArr[i].trim();
							}
						} else {
							afterScoreFieldsArr[i] = null;
						}
						i++;
					}					
					// The score and shard index parsed above are placed on the FieldDoc together
					// with the typed sort values.
					afterScoreDoc = new FieldDoc(afterScoreDocId, afterScoreValue, afterScoreFieldsArr, afterScoreShardIndex);
				} else {
					throw new java.lang.IllegalStateException("EXCEPTION while parsing AfterScoreDoc! sort fields length and no of values in after score sort fields doesn't match");
				}
			} else {		
				// With no sort fields only doc id, score and shard index are kept, and any fields
				// part of the string is ignored.
				afterScoreDoc = new ScoreDoc(afterScoreDocId, afterScoreValue, afterScoreShardIndex);
			}
			return afterScoreDoc;
		}
		return null;
	}
	
    /**
     * Applies only when searchers are kept per block, that is, when useMultiReader is false. In
     * that case each single-field STRING_TERMS type is swapped for its MULTI_STRING counterpart,
     * so the GlobalOrdinals aggregators are only built when one combined searcher is in use. Long,
     * double and other types keep their type.
     */
    private void changeAggregateTypeForMergeSearch(SearchContext searchContext, Aggregation aggregationReq) {
    	if (!searchContext.useMultiReader()) {
			AggregationType oldType = aggregationReq.aggregationType();
			if (oldType != null && oldType != AggregationType.NONE) {
				if (oldType == AggregationType.STRING_TERMS_AGGREGATION) {
					aggregationReq.aggregationType(AggregationType.MULTI_STRING_TERMS_AGGREGATION);
				} else if (oldType == AggregationType.STRING_TERMS_STATS_AGGREGATION) {
					aggregationReq.aggregationType(AggregationType.MULTI_STRING_TERMS_STATS_AGGREGATION);
				} else if (oldType == AggregationType.STRING_TERMS_DATE_HISTOGRAM_AGGREGATION) {
					aggregationReq.aggregationType(AggregationType.MULTI_STRING_TERMS_DATE_HISTOGRAM_AGGREGATION);
				} else if (oldType == AggregationType.STRING_TERMS_SUMMARY_AGGREGATION) {
					aggregationReq.aggregationType(AggregationType.MULTI_STRING_TERMS_SUMMARY_AGGREGATION);
				}
				
				// Logged for any non-null type other than NONE, including types that were left
				// unchanged.
				LOGGER.info("Changing aggregate type from " + oldType + " to " + aggregationReq.aggregationType());
			}
		}
    }

    /**
     * The STATS type builds one aggregator over every field in statsFieldArr, with the requested
     * stats types. MIN, MAX, SUM and AVG read only the first entry of fields(). The aggregator is
     * stored in the context and also used as the query collector, so it sees each matching
     * document.
     */
    private void buildStatsAggregationContext(SearchContext searchContext, Aggregation aggregationReq) throws Exception {
    	Map<String, Object> metaData = new HashMap<>();
    	Aggregator aggr = null;
    	if(aggregationReq.aggregationType() == AggregationType.STATS_AGGREGATION) {
    		List<ValuesSource.Numeric> statsValuesSource = new ArrayList<>();
			List<String> statsFields = aggregationReq.statsFieldArr();
			for(int i=0; i<statsFields.size(); i++) {
				statsValuesSource.add(new ValuesSource.Numeric.FieldData(statsFields.get(i)));
			}
			
			// The aggregator receives the stats fields' data types through this metaData key.
			metaData.put("stats_field_data_type", aggregationReq.statsFieldsDataType());
			
			aggr = new StatsAggregator(statsValuesSource, aggregationReq.statsTypeArr(), searchContext, metaData);
    	} else {
    		ValuesSource.Numeric.FieldData valuesSource = new ValuesSource.Numeric.FieldData(aggregationReq.fields().get(0));
			if(aggregationReq.aggregationType() == AggregationType.MIN_AGGREGATION) {
				aggr = new MinAggregator(valuesSource, searchContext, metaData);
			} else if(aggregationReq.aggregationType() == AggregationType.MAX_AGGREGATION) {
				aggr = new MaxAggregator(valuesSource, searchContext, metaData);
			} else if(aggregationReq.aggregationType() == AggregationType.SUM_AGGREGATION) {
				aggr = new SumAggregator(valuesSource, searchContext, metaData);
			} else if(aggregationReq.aggregationType() == AggregationType.AVG_AGGREGATION) {
				aggr = new AvgAggregator(valuesSource, searchContext, metaData);
			}
    	}
    	searchContext.aggregations().aggregator(aggr);
    	searchContext.queryCollector(aggr);
    }
    
    /**
     * Buckets the request's time field, or TIME_FIELD when none is given, by the request's
     * interval in the given zone. DateTimeZone.forID throws IllegalArgumentException for an
     * unknown zone id.
     */
    private void buildDateHistogramAggregationContext(SearchContext searchContext, Aggregation aggregationReq, String timeZoneId) throws Exception {
    	Map<String, Object> metaData = new HashMap<>();
    	ValuesSource.Numeric.FieldData valuesSource;
    	if(aggregationReq.timeField()!=null && !aggregationReq.timeField().isEmpty()) {
    		valuesSource = new ValuesSource.Numeric.FieldData(aggregationReq.timeField());
    	} else {
    		valuesSource = new ValuesSource.Numeric.FieldData(TIME_FIELD);
    	}
    	Aggregator aggr = new DateHistogramAggregator(valuesSource, searchContext, DateTimeUnit.get(aggregationReq.timeInterval()), DateTimeZone.forID(timeZoneId), metaData);
    	searchContext.aggregations().aggregator(aggr);
    	searchContext.queryCollector(aggr);
    }
    
    /**
     * Sets bucket offset, size and sort order on the context, then builds a terms aggregator of
     * the requested type over the first field, or over all fields for the multi-string types. A
     * stats variant is built only when statsType() is null. Otherwise no branch assigns it, and
     * null is stored as the aggregator and collector.
     */
    private void buildTermsAggregationContext(SearchContext searchContext, Aggregation aggregationReq) throws Exception {
    	searchContext.aggregations().offset(aggregationReq.offset());
    	searchContext.aggregations().size(aggregationReq.size());
    	searchContext.aggregations().sortOrder(aggregationReq.sortOrder());
    	
    	Map<String, Object> metaData = new HashMap<>();
    	Aggregator aggr = null;
    	if(aggregationReq.aggregationType() == AggregationType.STRING_TERMS_AGGREGATION || aggregationReq.aggregationType() == AggregationType.STRING_TERMS_STATS_AGGREGATION) {
			// String terms use ordinals from sorted doc values on the first field. These branches
			// are reached only with a combined searcher, since per-block searches rewrite the
			// string types to multi-string ones.
			SortedDVOrdinalsFieldData fieldData = new SortedDVOrdinalsFieldData("", aggregationReq.fields().get(0));
			ValuesSource.Bytes.WithOrdinals valuesSource = new ValuesSource.Bytes.WithOrdinals.FieldData(fieldData);
			if(aggregationReq.aggregationType() == AggregationType.STRING_TERMS_AGGREGATION) {
				aggr = new GlobalOrdinalsStringTermsAggregator(valuesSource, searchContext, metaData);
			} else if(aggregationReq.aggregationType() == AggregationType.STRING_TERMS_STATS_AGGREGATION && aggregationReq.statsType() == null) {
				List<ValuesSource.Numeric> statsValuesSource = new ArrayList<>();
				List<String> statsFields = aggregationReq.statsFieldArr();
				for(int i=0; i<statsFields.size(); i++) {
					statsValuesSource.add(new ValuesSource.Numeric.FieldData(statsFields.get(i)));
				}
				
				metaData.put("stats_field_data_type", aggregationReq.statsFieldsDataType());
				
				aggr = new GlobalOrdinalsStringTermsStatsAggregator(valuesSource, statsValuesSource, aggregationReq.statsTypeArr(), searchContext, metaData);
			}
		} else if(aggregationReq.aggregationType() == AggregationType.LONG_TERMS_AGGREGATION || aggregationReq.aggregationType() == AggregationType.LONG_TERMS_STATS_AGGREGATION) {
			ValuesSource.Numeric.FieldData valuesSource = new ValuesSource.Numeric.FieldData(aggregationReq.fields().get(0));
			if(aggregationReq.aggregationType() == AggregationType.LONG_TERMS_AGGREGATION) {
				aggr = new LongTermsAggregator(valuesSource, searchContext, metaData);
			} else if(aggregationReq.aggregationType() == AggregationType.LONG_TERMS_STATS_AGGREGATION && aggregationReq.statsType() == null) {
				List<ValuesSource.Numeric> statsValuesSource = new ArrayList<>();
				List<String> statsFields = aggregationReq.statsFieldArr();
				for(int i=0; i<statsFields.size(); i++) {
					statsValuesSource.add(new ValuesSource.Numeric.FieldData(statsFields.get(i)));
				}
				
				metaData.put("stats_field_data_type", aggregationReq.statsFieldsDataType());
				
				aggr = new LongTermsStatsAggregator(valuesSource, statsValuesSource, aggregationReq.statsTypeArr(), searchContext, metaData);
			}
		} else if(aggregationReq.aggregationType() == AggregationType.DOUBLE_TERMS_AGGREGATION || aggregationReq.aggregationType() == AggregationType.DOUBLE_TERMS_STATS_AGGREGATION) {
			ValuesSource.Numeric.FieldData valuesSource = new ValuesSource.Numeric.FieldData(aggregationReq.fields().get(0));
			if(aggregationReq.aggregationType() == AggregationType.DOUBLE_TERMS_AGGREGATION) {
				aggr = new DoubleTermsAggregator(valuesSource, searchContext, metaData);
			} else if(aggregationReq.aggregationType() == AggregationType.DOUBLE_TERMS_STATS_AGGREGATION && aggregationReq.statsType() == null) {
				List<ValuesSource.Numeric> statsValuesSource = new ArrayList<>();
				List<String> statsFields = aggregationReq.statsFieldArr();
				for(int i=0; i<statsFields.size(); i++) {
					statsValuesSource.add(new ValuesSource.Numeric.FieldData(statsFields.get(i)));
				}
				
				metaData.put("stats_field_data_type", aggregationReq.statsFieldsDataType());
				
				aggr = new DoubleTermsStatsAggregator(valuesSource, statsValuesSource, aggregationReq.statsTypeArr(), searchContext, metaData);
			}
		} else if(aggregationReq.aggregationType() == AggregationType.MULTI_STRING_TERMS_AGGREGATION || aggregationReq.aggregationType() == AggregationType.MULTI_STRING_TERMS_STATS_AGGREGATION) {
			//for multifield string bucket aggregator
			ValuesSource.Bytes.MultiFieldData valuesSource = new ValuesSource.Bytes.MultiFieldData(aggregationReq.fields());
			if(aggregationReq.aggregationType() == AggregationType.MULTI_STRING_TERMS_AGGREGATION) {
				aggr = new MultiStringTermsAggregator(valuesSource, searchContext, metaData);
			}
			else if(aggregationReq.aggregationType() == AggregationType.MULTI_STRING_TERMS_STATS_AGGREGATION && aggregationReq.statsType() == null) {
				List<ValuesSource.Numeric> statsValuesSource = new ArrayList<>();
				List<String> statsFields = aggregationReq.statsFieldArr();
				for(int i=0; i<statsFields.size(); i++) {
					statsValuesSource.add(new ValuesSource.Numeric.FieldData(statsFields.get(i)));
				}
				
				metaData.put("stats_field_data_type", aggregationReq.statsFieldsDataType());
				
				aggr = new MultiStringTermsStatsAggregator(valuesSource, statsValuesSource, aggregationReq.statsTypeArr(), searchContext, metaData);
			}
		} else {
			// Any other type is rejected here instead of leaving the aggregator unset.
			throw new Exception("Aggregation type not handled!  : " + aggregationReq.aggregationType());
		}
		searchContext.aggregations().aggregator(aggr);
    	searchContext.queryCollector(aggr);
    }
    
    /**
     * Builds a terms aggregator that also buckets by date. Terms come from the first field, or
     * from all fields for the multi-string type. Times come from the request's time field, or
     * TIME_FIELD when none is given, using the request's interval and zone. Bucket offset, size
     * and sort order are set on the context first.
     */
    private void buildTermsDateHistogramAggregationContext(SearchContext searchContext, Aggregation aggregationReq, String timeZoneId) throws Exception {
    	Map<String, Object> metaData = new HashMap<>();
    	ValuesSource.Numeric.FieldData timeValuesSource;
    	if(aggregationReq.timeField()!=null && !aggregationReq.timeField().isEmpty()) {
    		timeValuesSource = new ValuesSource.Numeric.FieldData(aggregationReq.timeField());
    	} else {
    		timeValuesSource = new ValuesSource.Numeric.FieldData(TIME_FIELD);
    	}
    	searchContext.aggregations().offset(aggregationReq.offset());
    	searchContext.aggregations().size(aggregationReq.size());
    	searchContext.aggregations().sortOrder(aggregationReq.sortOrder());
    	
    	Aggregator aggr = null;
    	if(aggregationReq.aggregationType() == AggregationType.STRING_TERMS_DATE_HISTOGRAM_AGGREGATION) {
			SortedDVOrdinalsFieldData fieldData = new SortedDVOrdinalsFieldData("", aggregationReq.fields().get(0));
			ValuesSource.Bytes.WithOrdinals valuesSource = new ValuesSource.Bytes.WithOrdinals.FieldData(fieldData);
			aggr = new GlobalOrdinalsStringTermsDHAggregator(valuesSource, timeValuesSource, searchContext, DateTimeUnit.get(aggregationReq.timeInterval()), DateTimeZone.forID(timeZoneId), metaData);
		} else if(aggregationReq.aggregationType() == AggregationType.LONG_TERMS_DATE_HISTOGRAM_AGGREGATION) {
			ValuesSource.Numeric.FieldData valuesSource = new ValuesSource.Numeric.FieldData(aggregationReq.fields().get(0));
			aggr = new LongTermsHistogramAggregator(valuesSource, timeValuesSource, searchContext, DateTimeUnit.get(aggregationReq.timeInterval()), DateTimeZone.forID(timeZoneId), metaData);			
		} else if(aggregationReq.aggregationType() == AggregationType.DOUBLE_TERMS_DATE_HISTOGRAM_AGGREGATION) {
			ValuesSource.Numeric.FieldData valuesSource = new ValuesSource.Numeric.FieldData(aggregationReq.fields().get(0));
			aggr = new DoubleTermsHistogramAggregator(valuesSource, timeValuesSource, searchContext, DateTimeUnit.get(aggregationReq.timeInterval()), DateTimeZone.forID(timeZoneId), metaData);			
		} else if(aggregationReq.aggregationType() == AggregationType.MULTI_STRING_TERMS_DATE_HISTOGRAM_AGGREGATION) {
			ValuesSource.Bytes.MultiFieldData valuesSource = new ValuesSource.Bytes.MultiFieldData(aggregationReq.fields());
			aggr = new MultiStringTermsDHAggregator(valuesSource, timeValuesSource, searchContext, DateTimeUnit.get(aggregationReq.timeInterval()), DateTimeZone.forID(timeZoneId), metaData);			
		} else {
			throw new Exception("Aggregation type not handled!  : " + aggregationReq.aggregationType());
		}
		searchContext.aggregations().aggregator(aggr);
    	searchContext.queryCollector(aggr);
    }
    
    /**
     * Handles only MULTI_STRING_TERMS_SUMMARY_STATS. primFields give the outer buckets, fields()
     * the inner ones, and statsFieldArr the numeric fields to summarise. For any other type it
     * sets paging only and attaches no aggregator.
     */
    private void buildTermsSummaryStatsAggregationContext(SearchContext searchContext, Aggregation aggregationReq) throws Exception {
    	MultiFieldData primValuesSource;
		MultiFieldData secValuesSource = new ValuesSource.Bytes.MultiFieldData(aggregationReq.fields());
    	searchContext.aggregations().offset(aggregationReq.offset());
    	searchContext.aggregations().size(aggregationReq.size());
    	searchContext.aggregations().sortOrder(aggregationReq.sortOrder());
		
		Map<String, Object> metaData = new HashMap<>();
    	Aggregator aggr = null;
    	
    	if(aggregationReq.aggregationType() == AggregationType.MULTI_STRING_TERMS_SUMMARY_STATS_AGGREGATION) {
			List<String> primFields = aggregationReq.primFields();
			primValuesSource = new ValuesSource.Bytes.MultiFieldData(primFields);
			
			secValuesSource = new ValuesSource.Bytes.MultiFieldData(aggregationReq.fields());
			
			List<ValuesSource.Numeric> statsValuesSource = new ArrayList<>();
			List<String> statsFields = aggregationReq.statsFieldArr();
			for(int i=0; i<statsFields.size(); i++) {
				statsValuesSource.add(new ValuesSource.Numeric.FieldData(statsFields.get(i)));
			}
			
			metaData.put("stats_field_data_type", aggregationReq.statsFieldsDataType());
			
			// Each filter bound goes into metaData only when the request sets it, so the
			// aggregator finds no key at all for a filter that was not given.
			if(aggregationReq.filterBucketCount() != null)
				metaData.put("filter_bucket_count",  aggregationReq.filterBucketCount());
			
			if(aggregationReq.filterMinBucketCount() != null)
				metaData.put("filter_min_bucket_count",  aggregationReq.filterMinBucketCount());
			
			if(aggregationReq.filterMaxBucketCount() != null)
				metaData.put("filter_max_bucket_count",  aggregationReq.filterMaxBucketCount());
			
			if(aggregationReq.filterDocCount() != null)
				metaData.put("filter_doc_count",  aggregationReq.filterDocCount());
			
			if(aggregationReq.filterMinDocCount() != null)
				metaData.put("filter_min_doc_count",  aggregationReq.filterMinDocCount());
			
			if(aggregationReq.filterMaxDocCount() != null)
				metaData.put("filter_max_doc_count",  aggregationReq.filterMaxDocCount());
			
			aggr = new MultiStringTermsSummaryStatsAggregator(primValuesSource, secValuesSource, statsValuesSource, aggregationReq.statsTypeArr(), searchContext, metaData);
			searchContext.aggregations().aggregator(aggr);
			searchContext.queryCollector(aggr);
		}
    }
    
    /**
     * Builds a summary aggregator whose inner values always come from all of fields(). The outer
     * values come from primFields for the multi-string type, and from the first entry of fields()
     * for the single-field string, long and double types. Any other type throws.
     */
    private void buildTermsSummaryAggregationContext(SearchContext searchContext, Aggregation aggregationReq) throws Exception {
    	MultiFieldData primValuesSource;
		MultiFieldData secValuesSource = new ValuesSource.Bytes.MultiFieldData(aggregationReq.fields());
    	searchContext.aggregations().offset(aggregationReq.offset());
    	searchContext.aggregations().size(aggregationReq.size());
    	searchContext.aggregations().sortOrder(aggregationReq.sortOrder());
		
		Map<String, Object> metaData = new HashMap<>();
    	Aggregator aggr = null;
    	
    	if(aggregationReq.aggregationType() == AggregationType.MULTI_STRING_TERMS_SUMMARY_AGGREGATION) {
			//for multifield string bucket aggregator
			List<String> primFields = aggregationReq.primFields();
			primValuesSource = new ValuesSource.Bytes.MultiFieldData(primFields);
			
			secValuesSource = new ValuesSource.Bytes.MultiFieldData(aggregationReq.fields());
			
			aggr = new MultiStringTermsSummaryAggregator(primValuesSource, secValuesSource, searchContext, metaData);
		} else if(aggregationReq.aggregationType() == AggregationType.STRING_TERMS_SUMMARY_AGGREGATION) {
			SortedDVOrdinalsFieldData fieldData = new SortedDVOrdinalsFieldData("", aggregationReq.fields().get(0));
			ValuesSource.Bytes.WithOrdinals firstFieldValuesSource = new ValuesSource.Bytes.WithOrdinals.FieldData(fieldData);
			
			aggr = new GlobalOrdinalsStringTermsSummaryAggregator(firstFieldValuesSource, secValuesSource, searchContext, metaData);
		} else if(aggregationReq.aggregationType() == AggregationType.LONG_TERMS_SUMMARY_AGGREGATION) {
			ValuesSource.Numeric.FieldData firstFieldValuesSource = new ValuesSource.Numeric.FieldData(aggregationReq.fields().get(0));
			
			aggr = new LongTermsSummaryAggregator(firstFieldValuesSource, secValuesSource, searchContext, metaData);
		} else if(aggregationReq.aggregationType() == AggregationType.DOUBLE_TERMS_SUMMARY_AGGREGATION) {
			ValuesSource.Numeric.FieldData firstFieldValuesSource = new ValuesSource.Numeric.FieldData(aggregationReq.fields().get(0));
			
			aggr = new DoubleTermsSummaryAggregator(firstFieldValuesSource, secValuesSource, searchContext, metaData);
		} else {
			throw new Exception("Aggregation type not handled!  : " + aggregationReq.aggregationType());
		}
		
		searchContext.aggregations().aggregator(aggr);
		searchContext.queryCollector(aggr);
    }

    /**
     * Parses a bracketed list of space-separated hex bytes into a BytesRef. For example, "[0a ff]"
     * gives the two bytes 0x0a and 0xff. Masking with 0xff and casting keeps the low eight bits of
     * each parsed value. Input that does not start with "[" raises ParseException at offset 0.
     */
    private BytesRef toBytesRef(String str) throws ParseException {
		if(str.startsWith("[")) {
			str = str.substring(1, str.length()-1);
			String[] arr = str.split(" ");
			byte[] byt = new byte[arr.length];
			for(int i=0; i<arr.length; i++) {
				byt[i] =(byte) (Integer.parseInt(arr[i], 16) & 0xff);
			}
			return new BytesRef(byt);
		} else {
			throw new ParseException("Cannot convert " + str + " to BytesRef!", 0);
		}
	}

    /**
     * Adds up each block's docCount and returns false as soon as the running total reaches the
     * cap. For example, blocks of 1,200,000,000 and 800,000,000 reach 2,000,000,000 at the second
     * block, which is at or above 1,990,000,000, so the result is false. An empty list returns
     * true with a total of 0.
     */
    private boolean canUseMultiReader(List<DRBlock> drBlocks) {
		// Leaves a margin of 10,000,000 under the limit, so the cap checked is 1,990,000,000. The
		// sum is a long, so a large block cannot wrap it below the cap.
		int maxSize = MAX_MULTIREADER_DOC_COUNT - 10000000;
		long totalDocCount = 0;
		for(DRBlock drBlock : drBlocks) {
			totalDocCount += drBlock.docCount();

			if(totalDocCount >= maxSize) {
				LOGGER.info("Approx total DocCount(" + totalDocCount + ") for search exceeds max size(" + maxSize + ")");
				return false;
			}
		}
		LOGGER.info("Total DocCount for search : " +  totalDocCount );
		return true;
	}
}
