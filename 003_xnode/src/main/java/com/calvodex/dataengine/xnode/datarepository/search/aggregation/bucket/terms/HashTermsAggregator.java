/*
 * Counts documents per term value for any term type a subclass can read. For each segment, the
 * subclass's termValues supplies each document's term. After the business-hour filter, the
 * collector adds the term to a map shared by all segments, or to a separate null count.
 * buildAggregation makes one candidate per term through newBucket, picks the requested page with
 * BucketsPage and the sort order, and has newResult wrap it.
 */
package com.calvodex.dataengine.xnode.datarepository.search.aggregation.bucket.terms;

import com.calvodex.dataengine.xnode.datarepository.search.SearchContext;
import com.calvodex.dataengine.xnode.datarepository.search.aggregation.AggregationResult;
import com.calvodex.dataengine.xnode.datarepository.search.aggregation.Aggregator;
import com.calvodex.dataengine.xnode.datarepository.search.aggregation.bucket.LeafBucketCollector;
import com.calvodex.dataengine.xnode.datarepository.search.aggregation.fielddata.FieldDocValues;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.lucene.index.DocValues;
import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.index.SortedNumericDocValues;

/**
 * Counts documents per term value, keeping the terms in a hash map, so the terms of every segment
 * and every searcher fall into the same buckets. Documents without a term form a bucket with a null
 * term, ranked like the others.
 */
abstract class HashTermsAggregator<B extends AggTerms.Bucket<B>> extends Aggregator {

    /**
     * Each term maps to a one-element array, so each document increments it in place instead of
     * boxing a new Long.
     */
    private final HashMap<Object, long[]> docCounts = new HashMap<>();
    private long nullDocCount = 0;
    private long totalHitCount = 0;

    HashTermsAggregator(SearchContext context, Map<String, Object> metaData) {
        super(context, metaData);
    }

    /**
     * The term of each document of the segment, null for none.
     */
    protected abstract FieldDocValues termValues(LeafReaderContext ctx) throws IOException;

    /**
     * Builds the bucket for a term; the term is null for the bucket of documents without one.
     */
    protected abstract B newBucket(Object term, long docCount);

    protected abstract AggregationResult newResult(long totalGroupCount, long totalHitCount, long otherDocCount, List<B> buckets);

    @Override
    public LeafBucketCollector getLeafCollector(LeafReaderContext ctx) throws IOException {
        final FieldDocValues termDocValues = termValues(ctx);
        // The filter field is read only when businessHourType is 1 or 2; otherwise every document
        // passes.
        final SortedNumericDocValues filterDocValues = businessHourType != null && (businessHourType == 1 || businessHourType == 2)
            ? DocValues.getSortedNumeric(ctx.reader(), filterField) : null;
        return new LeafBucketCollector(ctx) {
            @Override
            public void collect(int doc) throws IOException {
                if (filterDocValues != null && !isValidTime(filterDocValues, doc)) {
                    return;
                }
                Object term = termDocValues.get(doc);
                if (term == null) {
                    nullDocCount++;
                } else {
                    // Terms are matched by equals and hashCode, so a term seen in two segments
                    // shares one count.
                    docCounts.computeIfAbsent(term, key -> new long[1])[0]++;
                }
                totalHitCount++;
            }
        };
    }

    public boolean needsScores() {
        return false;
    }

    @Override
    public AggregationResult buildAggregation() throws IOException {
        // There is room for one bucket per term plus the null bucket.
        List<B> candidates = new ArrayList<>(docCounts.size() + 1);
        long otherDocCount = 0;
        for (Map.Entry<Object, long[]> entry : docCounts.entrySet()) {
            candidates.add(newBucket(entry.getKey(), entry.getValue()[0]));
            otherDocCount += entry.getValue()[0];
        }
        // The null bucket exists only if some collected document had no term.
        if (nullDocCount != 0) {
            candidates.add(newBucket(null, nullDocCount));
            otherDocCount += nullDocCount;
        }
        List<B> page = BucketsPage.select(candidates, sortOrder().comparator(this), offset(), size());
        for (B bucket : page) {
            // otherDocCount ends as the total over all buckets minus the page's counts. With
            // buckets of 5, 3 and 2 and a page of the top two, it ends at 2.
            otherDocCount -= bucket.docCount;
        }
        // The group count covers every candidate, including the null bucket, not only the page.
        return newResult(candidates.size(), totalHitCount, otherDocCount, page);
    }
}
