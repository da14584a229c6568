package com.calvodex.dataengine.xnode.datarepository.search.aggregation;

import com.calvodex.dataengine.xnode.datarepository.search.SearchContext;

import java.io.IOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Runs after the query phase. Without an aggregator there is nothing to do. With one, the query
 * phase has fed every matching document to it but left the result's index count unset, so it is
 * set here, and the aggregation is built now, while the index readers are still open (string
 * terms are looked up through them).
 */
public class AggregationPhase {

    private static final Logger LOGGER = LogManager.getLogger("ActionTrace");

    public void execute(SearchContext context) throws IOException {
        Aggregator aggregator = context.aggregations().aggregator();
        if (aggregator == null) {
            return;
        }
        LOGGER.info("Aggregation collected : " + context.aggregations().aggregationType() + ", index count : " + context.indexCount());
        // Set explicitly, so the response reports this context's count for the aggregation.
        context.queryResult().indexCount(context.indexCount());
        // If building throws IOException, the index count is already set but no aggr_result is
        // attached.
        context.queryResult().aggregationResult(aggregator.buildAggregation());
    }
}
