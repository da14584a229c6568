package com.calvodex.dataengine.xnode.datarepository.search.aggregation.bucket;

import java.io.IOException;

import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.search.LeafCollector;
import org.apache.lucene.search.Scorer;

/**
 * Collector of one segment for an aggregator; aggregations never use scores, so only collect is
 * left to implement.
 */
public abstract class LeafBucketCollector implements LeafCollector {

    protected final LeafReaderContext ctx;

    public LeafBucketCollector(LeafReaderContext ctx) {
        this.ctx = ctx;
    }

    /**
     * Scores are never read, so the scorer is ignored.
     */
    @Override
    public void setScorer(Scorer scorer) throws IOException {
    }
}
