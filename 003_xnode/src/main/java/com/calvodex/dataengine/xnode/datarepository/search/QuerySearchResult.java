package com.calvodex.dataengine.xnode.datarepository.search;

import com.calvodex.dataengine.xnode.connector.global.transport.TransportResponse;
import com.calvodex.dataengine.xnode.datarepository.search.aggregation.AggregationResult;

import java.util.List;

import org.apache.lucene.document.Document;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The dr_search response. search_result holds one array per hit with the stored values of the
 * context's select fields in their order ("" when a hit has no value), next to total_hits;
 * index_count, search_after and, when the context has an aggregator, its built result as
 * aggr_result follow.
 */
public class QuerySearchResult extends TransportResponse
{
    private final SearchContext context;
    private List<Document> topDocs = null;
    private long totalHits = 0;
    private Integer indexCount = null;
    private String searchAfter = null;
    private AggregationResult aggregationResult = null;

    public QuerySearchResult(long requestId, String actionType, SearchContext context)
    {
        super(requestId, actionType);
        this.context = context;
    }

    public void topDocs(List<Document> topDocs)
    {
        this.topDocs = topDocs;
    }

    public void totalHits(long totalHits)
    {
        this.totalHits = totalHits;
    }

    public void indexCount(Integer indexCount)
    {
        this.indexCount = indexCount;
    }

    /**
     * The last hit as ScoreDoc.toString(), which SearchService parses back for the next page.
     */
    public void searchAfter(String searchAfter)
    {
        this.searchAfter = searchAfter;
    }

    /**
     * Built by the aggregation phase, before the searchers are released.
     */
    public void aggregationResult(AggregationResult aggregationResult)
    {
        this.aggregationResult = aggregationResult;
    }

    @Override
    public JSONObject castToJSON() throws JSONException
    {
        JSONObject jResult = new JSONObject();
        // Without top docs neither search_result nor total_hits is written, not even as an empty
        // array.
        if (topDocs != null) {
            JSONArray jSearchResult = new JSONArray();
            List<String> selectFields = context.selectFields();
            for (Document doc : topDocs) {
                JSONArray jRow = new JSONArray();
                for (String field : selectFields) {
                    // Document.get gives only the first stored value, so a field stored several
                    // times shows just that one.
                    String value = doc.get(field);
                    // A missing value becomes "" so every row has exactly one entry per select
                    // field and columns line up by position.
                    jRow.put(value == null ? "" : value);
                }
                jSearchResult.put(jRow);
            }
            jResult.put("search_result", jSearchResult);
            // Written only next to search_result, so a response without hits carries no total_hits
            // either.
            jResult.put("total_hits", totalHits);
        }
        // When no phase set the count, as when no searcher was found, the context's block count is used.
        jResult.put("index_count", indexCount == null ? context.indexCount() : indexCount);
        if (searchAfter != null) {
            jResult.put("search_after", searchAfter);
        }
        if (aggregationResult != null) {
            // A JSONException from the aggregation's toJSON propagates out of castToJSON.
            jResult.put("aggr_result", aggregationResult.toJSON());
        }
        return jResult;
    }
}
