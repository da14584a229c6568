/*
 * Holds the state of one search request: the query, offset and size for paging, the sort, the
 * business-hour filter settings, the searchers to run on and the result object that QueryPhase
 * fills in. build creates the context from a SearchRequest and ties a new QuerySearchResult to
 * this context and to the request id. Callers then set the other values through setters that share
 * the getters' names, before a search phase reads them. Setting offset or size to null falls back
 * to 0 or 10, and the inner Aggregation applies the same defaults to its own paging.
 */
package com.calvodex.dataengine.xnode.datarepository.search;

import com.calvodex.dataengine.xnode.datarepository.search.aggregation.AggregationSortOrder;
import com.calvodex.dataengine.xnode.datarepository.search.aggregation.AggregationType;
import com.calvodex.dataengine.xnode.datarepository.search.aggregation.Aggregator;

import java.util.List;

import org.apache.lucene.search.Collector;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.Sort;

public class SearchContext
{
    private final long id;
    /**
     * Created in the constructor with a reference back to this context.
     */
    private QuerySearchResult queryResult = null;
    private Integer offset = 0;
    private Integer size = 10;
    private Query query;
    private Sort sortBy;	//For time-based sorting
    /**
     * The last hit of the previous page. QueryPhase uses it only when useMultiReader is true and
     * size is above 3000.
     */
    private ScoreDoc searchAfterScoreDoc = null;
    private List<String> selectFields = null;
    /**
     * QueryPhase applies its TimeFilteredCollector only when this is 1 or 2, passing it the hours,
     * days, time zone and time field below; null or any other value means no time filtering.
     */
    private Integer businessHour = null;
    private Integer businessHourFrom = null;
    private Integer businessHourTo = null;
    private List<Integer> businessDays = null;
    private String timeZoneId = null;
    private String timeField = null;
    /**
     * QueryPhase runs this collector on every searcher, instead of a top-docs search, whenever
     * aggregations().aggregator() is non-null.
     */
    private Collector queryCollector;

    /**
     * These are volatile, so a value written by one thread is visible to other threads;
     * lastAccessTime stays -1 until it is set.
     */
    private volatile long keepAlive;
    /**
     * Taken when the context is built; a nanoTime value only means something when compared with
     * other nanoTime readings.
     */
    private final long originNanoTime = System.nanoTime();
    private volatile long lastAccessTime = -1;
    /**
     * searchAndMerge sizes its per-searcher TopDocs array by this value and fills one slot per
     * searcher, so it must be at least the size of indexSearcherList.
     */
    private Integer indexCount = 0;
    /**
     * When true, QueryPhase reads only the first searcher, expected to cover all indexes through
     * one reader; when false, it searches each searcher and merges the hits.
     */
    private boolean useMultiReader;
    private List<IndexSearcher> indexSearcherList = null;

    private Aggregation aggregations = new Aggregation();

    /**
     * build is the only way to create a context, so every context has a result object tied to it.
     */
    private SearchContext(SearchRequest request)
    {
        this.id = request.requestId();
        this.queryResult = new QuerySearchResult(request.requestId(), request.actionType(), this);
    }

    public static SearchContext build(SearchRequest request)
    {
        return new SearchContext(request);
    }

    public List<IndexSearcher> indexSearcherList()
    {
        return indexSearcherList;
    }

    public void indexSearcherList(List<IndexSearcher> indexSearcherList)
    {
        this.indexSearcherList = indexSearcherList;
    }

    public long id()
    {
        return id;
    }

    public QuerySearchResult queryResult()
    {
        return queryResult;
    }

    public void queryResult(QuerySearchResult queryResult)
    {
        this.queryResult = queryResult;
    }

    public Integer offset()
    {
        return offset;
    }

    public void offset(Integer offset)
    {
        // A null offset becomes 0, so offset() never returns null; QueryPhase unboxes it in
        // arithmetic.
        if (offset == null) {
            offset = 0;
        }
        this.offset = offset;
    }

    public Integer indexCount()
    {
        return indexCount;
    }

    public void indexCount(Integer indexCount)
    {
        this.indexCount = indexCount;
    }

    public boolean useMultiReader()
    {
        return useMultiReader;
    }

    public void useMultiReader(boolean useMultiReader)
    {
        this.useMultiReader = useMultiReader;
    }

    public Integer size()
    {
        return size;
    }

    public void size(Integer size)
    {
        // A null size becomes the default of 10.
        if (size == null) {
            size = 10;
        }
        this.size = size;
    }

    public Query query()
    {
        return query;
    }

    public void query(Query query)
    {
        this.query = query;
    }

    public Sort sortBy()
    {
        return sortBy;
    }

    public void sortBy(Sort sortBy)
    {
        this.sortBy = sortBy;
    }

    public List<String> selectFields()
    {
        return selectFields;
    }

    public void selectFields(List<String> selectFields)
    {
        this.selectFields = selectFields;
    }

    public Integer businessHour()
    {
        return businessHour;
    }

    public void businessHour(Integer businessHour)
    {
        this.businessHour = businessHour;
    }

    public Integer businessHourFrom()
    {
        return businessHourFrom;
    }

    public void businessHourFrom(Integer businessHourFrom)
    {
        this.businessHourFrom = businessHourFrom;
    }

    public Integer businessHourTo()
    {
        return businessHourTo;
    }

    public void businessHourTo(Integer businessHourTo)
    {
        this.businessHourTo = businessHourTo;
    }

    public List<Integer> businessDays()
    {
        return businessDays;
    }

    public void businessDays(List<Integer> businessDays)
    {
        this.businessDays = businessDays;
    }

    public String timeZoneId()
    {
        return timeZoneId;
    }

    public void timeZoneId(String timeZoneId)
    {
        this.timeZoneId = timeZoneId;
    }

    public String timeField()
    {
        return timeField;
    }

    public void timeField(String timeField)
    {
        this.timeField = timeField;
    }

    public Collector queryCollector()
    {
        return queryCollector;
    }

    public void queryCollector(Collector queryCollector)
    {
        this.queryCollector = queryCollector;
    }

    public long keepAlive()
    {
        return keepAlive;
    }

    public void keepAlive(long keepAlive)
    {
        this.keepAlive = keepAlive;
    }

    public long lastAccessTime()
    {
        return lastAccessTime;
    }

    public void lastAccessTime(long lastAccessTime)
    {
        this.lastAccessTime = lastAccessTime;
    }

    public Aggregation aggregations()
    {
        return aggregations;
    }

    public void aggregations(Aggregation aggregations)
    {
        this.aggregations = aggregations;
    }

    public long originNanoTime()
    {
        return originNanoTime;
    }

    public ScoreDoc searchAfterScoreDoc()
    {
        return searchAfterScoreDoc;
    }

    public void searchAfterScoreDoc(ScoreDoc searchAfterScoreDoc)
    {
        this.searchAfterScoreDoc = searchAfterScoreDoc;
    }

    /**
     * A non-static inner class, so each instance belongs to one SearchContext. A null aggregator
     * means no aggregation, and QueryPhase then takes its top-docs paths.
     */
    public class Aggregation
    {
        private Aggregator aggregator = null;
        private AggregationType aggregationType = AggregationType.NONE;
        private AggregationSortOrder sortOrder = AggregationSortOrder.COUNT_DESC;
        private Integer offset = 0;
        private Integer size = 10;

        public AggregationType aggregationType()
        {
            return aggregationType;
        }

        public void aggregationType(AggregationType aggregationType)
        {
            this.aggregationType = aggregationType;
        }

        public Aggregator aggregator()
        {
            return aggregator;
        }

        public void aggregator(Aggregator aggregator)
        {
            this.aggregator = aggregator;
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

        public void offset(Integer offset)
        {
            // The aggregation's own paging falls back to offset 0 and size 10 when given null,
            // like the outer context's paging.
            if (offset == null) {
                offset = 0;
            }
            this.offset = offset;
        }

        public Integer size()
        {
            return size;
        }

        public void size(Integer size)
        {
            if (size == null) {
                size = 10;
            }
            this.size = size;
        }
    }
}
