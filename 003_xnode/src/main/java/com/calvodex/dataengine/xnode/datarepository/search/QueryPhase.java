package com.calvodex.dataengine.xnode.datarepository.search;

import com.calvodex.dataengine.xnode.datarepository.search.aggregation.AggregationPhase;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.lucene.document.Document;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.search.TopFieldDocs;

/**
 * Runs the document search for a request, then always runs aggregation over the same context.
 */
public class QueryPhase implements SearchPhase
{
    private final AggregationPhase aggregationPhase = new AggregationPhase();

    private static final Logger LOGGER = LogManager.getLogger("ActionTrace");

    @Override
    public void preProcess(SearchContext context)
    {
    }

    @Override
    public void execute(SearchContext searchContext) throws IOException
    {
        executeSearch(searchContext);
        aggregationPhase.execute(searchContext);
    }

    public void executeSearch(SearchContext searchContext) throws IOException
    {
        // With no searchers, the search is skipped and the result is left untouched; aggregation
        // still runs afterwards.
        if (searchContext.indexSearcherList() == null || searchContext.indexSearcherList().size() == 0) {
            LOGGER.warn("WARNING : No IndexReader found for this query request!");
            return;
        }

        if (searchContext.aggregations().aggregator() == null) {	//No aggregation
            if (!searchContext.useMultiReader()) {	//Search each index-reader to offset + size then merge the resultants
                searchAndMerge(searchContext);
            }
            else {	//Single searcher over a multi-reader
                // Requests over 3000 hits use cursor paging only when a searchAfter ScoreDoc is
                // supplied; without one they fall back to batched manual paging.
                if (searchContext.size() > 3000 && searchContext.searchAfterScoreDoc() != null) {	//Search-After will not be null for automatic paging!
                    searchAfter(searchContext);
                }
                else {	//Manual paging
                    if (searchContext.size() > 3000) {
                        LOGGER.error("EXCEPTION : Query has resultCount > 3000 but searchAfter is set to null! "
                            + "Querying using normal method!!");
                    }
                    search(searchContext);
                }
            }
        }
        else {	//Execute search with customized collector
            LOGGER.info("Going to search using customized collector");
            List<IndexSearcher> searcherList = searchContext.indexSearcherList();
            // A custom collector accumulates hits across every searcher, so it must tolerate being
            // fed by several searchers in turn.
            for (IndexSearcher searcher : searcherList) {
                searcher.search(searchContext.query(), searchContext.queryCollector());
            }
        }
    }

    /**
     * For manual paging
     *
     * @param searchContext
     * @throws IOException
     */
    private void search(SearchContext searchContext) throws IOException
    {
        IndexSearcher searcher = searchContext.indexSearcherList().get(0);	//With multi-reader, only 1 indexSearcher will be appended!
        int batchSize = 1000000;	//SearchBatchSize for manual paging
        TopDocs topDocs = null;
        ScoreDoc afterScore = null;
        ScoreDoc[] scoreHits = null;
        int scoreLen = 0;
        int resultCount = batchSize;

        int resultFromIndex = searchContext.offset();
        int resultToIndex = searchContext.offset() + searchContext.size() - 1;

        QuerySearchResult searchResult = searchContext.queryResult();

        boolean lastBatch = false;
        // Batches are walked with searchAfter so only batchSize hits are held at a time. Example:
        // offset 2500000 and size 10 searches batches at 0 and 1000000, then the batch at 2000000
        // asks for 2500009 - 2000000 + 1 = 500010 hits and stops.
        for (int index = 0; index <= resultToIndex && lastBatch == false; index += batchSize) {
            //Future-batch shouldn't be searched if its already beyond the resultToIndex!
            if (index <= resultFromIndex && resultFromIndex < (index + batchSize)) {	//Batch containing resultFromIndex is the last one searched
                // The last batch is cut to end at resultToIndex, so fewer hits are collected than
                // a full batch.
                resultCount = resultToIndex - index + 1;
                lastBatch = true;
            }
            else {
                resultCount = batchSize;
            }

            // businessHour values 1 and 2 route hits through the time filter; any other value, or
            // null, searches unfiltered.
            if (searchContext.businessHour() != null
                && (searchContext.businessHour() == 1 || searchContext.businessHour() == 2)) {
                TimeFilteredCollector collector = new TimeFilteredCollector(searchContext.timeField(),
                    searchContext.businessHourFrom(), searchContext.businessHourTo(),
                    searchContext.businessDays(), searchContext.businessHour(), searchContext.timeZoneId(),
                    searchContext.sortBy(), resultCount, afterScore);
                searcher.search(searchContext.query(), collector);
                topDocs = collector.collector().topDocs();
            }
            else if (searchContext.sortBy() == null) {
                // A null afterScore on the first batch starts from the top of the results.
                topDocs = searcher.searchAfter(afterScore, searchContext.query(), resultCount);
            }
            else {
                topDocs = searcher.searchAfter(afterScore, searchContext.query(), resultCount, searchContext.sortBy());
            }

            if (topDocs != null) {
                scoreHits = topDocs.scoreDocs;
                scoreLen = scoreHits.length;
                if (scoreLen > 0) {
                    //Last search result is used for searchAfter for subsequent batches!
                    afterScore = scoreHits[scoreLen - 1];
                    // The cursor of the last hit is exposed so the caller can page onward.
                    searchResult.searchAfter(afterScore.toString());
                }
            }
        }
        if (topDocs != null) {
            List<Document> topDocList = new ArrayList<>();
            int start = resultFromIndex % batchSize;	//For Manual paginating from last index of previous batch. (e.g. 0th result in 2nd batch if resultFromIndex is 1000000)
            int end = resultCount - 1;	//resultCount-1 => (resultToIndex % batchSize)!
            // If the batch returned fewer hits than requested, end is clamped so the array is not
            // overrun; when start exceeds end, no documents are returned.
            if ((scoreLen - 1) < end) {	//Current-batch total hits will be < resultCount if resulToIndex is out-of-range 
                end = scoreLen - 1;
            }
            for (int i = start; i <= end; i++) {
                topDocList.add(searcher.doc(scoreHits[i].doc));	//Doc is the document number (an internal sequential number, monotonically increasing) from the DocsEnum
            }
            searchResult.topDocs(topDocList);
            searchResult.totalHits(topDocs.totalHits);
            searchResult.indexCount(searchContext.indexCount());
        }
    }

    /**
     * Only for automatic paging. Use searchAfter ScoreDocs.
     *
     * @param searchContext
     * @throws IOException
     */
    private void searchAfter(SearchContext searchContext) throws IOException
    {
        IndexSearcher searcher = searchContext.indexSearcherList().get(0);	//With multi-reader, only 1 indexSearcher will be appended!
        TopDocs topDocs = null;
        ScoreDoc[] scoreHits = null;
        int scoreLen = 0;
        // The page is the next size hits after the given ScoreDoc, so offset is ignored here.
        int resultCount = searchContext.size();	//If searchAfterScoreDoc isn't null and searchSize > 3000, automatic paging applied

        if (searchContext.businessHour() != null
            && (searchContext.businessHour() == 1 || searchContext.businessHour() == 2)) {
            TimeFilteredCollector collector = new TimeFilteredCollector(searchContext.timeField(),
                searchContext.businessHourFrom(), searchContext.businessHourTo(),
                searchContext.businessDays(), searchContext.businessHour(), searchContext.timeZoneId(),
                searchContext.sortBy(), resultCount, searchContext.searchAfterScoreDoc());
            searcher.search(searchContext.query(), collector);
            topDocs = collector.collector().topDocs();
        }
        else if (searchContext.sortBy() == null) {
            topDocs = searcher.searchAfter(searchContext.searchAfterScoreDoc(), searchContext.query(), resultCount);
        }
        else {
            topDocs = searcher.searchAfter(searchContext.searchAfterScoreDoc(), searchContext.query(), resultCount, searchContext.sortBy());
        }

        QuerySearchResult searchResult = searchContext.queryResult();
        if (topDocs != null) {
            scoreHits = topDocs.scoreDocs;
            scoreLen = scoreHits.length;
            if (scoreLen > 0) {
                ScoreDoc afterScore = scoreHits[scoreLen - 1];
                searchResult.searchAfter(afterScore.toString());
            }
            List<Document> topDocList = new ArrayList<>();
            int start = 0;	//Automatic paging. Not required to paginate/filter documents in each batch.
            // Takes min(scoreLen, resultCount) hits; with zero hits end is -1 and the list is
            // empty.
            int end = scoreLen < resultCount ? scoreLen - 1 : resultCount - 1;
            for (int i = start; i <= end; i++) {
                topDocList.add(searcher.doc(scoreHits[i].doc));
            }
            searchResult.topDocs(topDocList);
            searchResult.totalHits(topDocs.totalHits);
            searchResult.indexCount(searchContext.indexCount());
        }
    }

    /**
     * Search each index-reader to offset + size then merge the resultants using TopDocs.merge() and lastly take the slice!
     *
     * @param searchContext
     * @throws IOException
     */
    private void searchAndMerge(SearchContext searchContext) throws IOException
    {
        LOGGER.info("Search using TopDocs.merge, index count : " + searchContext.indexCount());
        TopDocs topDocs = null;
        ScoreDoc[] scoreHits = null;
        int scoreLen = 0;
        int index = 0;
        int resultOffset = searchContext.offset();
        int resultCount = searchContext.size();
        int indexCount = searchContext.indexCount();
        long startTime = System.currentTimeMillis();

        QuerySearchResult searchResult = searchContext.queryResult();
        List<IndexSearcher> indexSearcherList = searchContext.indexSearcherList();

        // TopFieldDocs is needed so the cast in the sorted merge below holds; an array is sized by
        // indexCount, which must be at least the number of searchers.
        TopDocs[] topDocsList = null;
        if (searchContext.sortBy() == null) {
            topDocsList = new TopDocs[indexCount];	//For relevance/score sorted
        }
        else {
            topDocsList = new TopFieldDocs[indexCount];	//For time-field sorted
        }
        //Search using each of the index-searcher(searchSize = resultOffset + resultCount)
        for (IndexSearcher indexSearcher : indexSearcherList) {
            if (searchContext.sortBy() == null) {
                // Each shard must return offset + size hits, since any of them could fill the
                // whole requested page after merging.
                topDocsList[index] = indexSearcher.search(searchContext.query(), resultOffset + resultCount);	//For relevance/score sorted
            }
            else {
                topDocsList[index] = indexSearcher.search(searchContext.query(), resultOffset + resultCount, searchContext.sortBy());	//For time-field sorted
            }
            index++;
        }

        long endTime = System.currentTimeMillis();
        LOGGER.info("Total search time : " + (endTime - startTime));
        startTime = System.currentTimeMillis();

        //Merge the topHits of each index-reader
        if (searchContext.sortBy() == null) {
            // The setShardIndex flag stamps each hit with its position in topDocsList, which is
            // the index into indexSearcherList used to load the document.
            topDocs = TopDocs.merge(resultOffset, resultCount, topDocsList, true);	//For relevance/score sorted
        }
        else {
            topDocs = TopDocs.merge(searchContext.sortBy(), resultOffset, resultCount, (TopFieldDocs[]) topDocsList, true);	//For time-field sorted
        }

        endTime = System.currentTimeMillis();
        LOGGER.info("Total merge time : " + (endTime - startTime));
        startTime = System.currentTimeMillis();

        if (topDocs != null) {
            scoreHits = topDocs.scoreDocs;
            scoreLen = scoreHits.length;

            List<Document> topDocList = new ArrayList<>();
            int start = 0;
            //Begin and end values are the relative indexes in this collected set
            int end = scoreLen < resultCount ? scoreLen - 1 : resultCount - 1;
            for (int i = start; i <= end; i++) {
                // doc ids are local to each shard's searcher, so the document is loaded through
                // the searcher it came from.
                topDocList.add(indexSearcherList.get(scoreHits[i].shardIndex).doc(scoreHits[i].doc));
            }
            searchResult.topDocs(topDocList);
            searchResult.totalHits(topDocs.totalHits);

            searchResult.indexCount(searchContext.indexCount());
        }

        endTime = System.currentTimeMillis();
        LOGGER.info("Total result preparation time : " + (endTime - startTime));
    }
}
