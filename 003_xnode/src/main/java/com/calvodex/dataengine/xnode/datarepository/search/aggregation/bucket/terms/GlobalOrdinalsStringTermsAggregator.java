/*
 * Counts documents per string term, storing counts in an array indexed by the term's global
 * ordinal. For each segment, getLeafCollector fetches the global-ordinal doc values and grows the
 * array to the term count. Its collector bumps the term's slot, or a separate null count, for each
 * document that passes the business-hour filter. buildAggregation ranks the non-empty ordinals and
 * the null bucket in a bounded priority queue by the requested sort order. It keeps the page from
 * offset to offset + size and only then looks up the terms of the page's buckets.
 */
package com.calvodex.dataengine.xnode.datarepository.search.aggregation.bucket.terms;

import com.calvodex.dataengine.xnode.datarepository.search.SearchContext;
import com.calvodex.dataengine.xnode.datarepository.search.aggregation.AggregationResult;
import com.calvodex.dataengine.xnode.datarepository.search.aggregation.Aggregator;
import com.calvodex.dataengine.xnode.datarepository.search.aggregation.ValuesSource;
import com.calvodex.dataengine.xnode.datarepository.search.aggregation.bucket.BucketPriorityQueue;
import com.calvodex.dataengine.xnode.datarepository.search.aggregation.bucket.LeafBucketCollector;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import org.apache.lucene.index.DocValues;
import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.index.SortedDocValues;
import org.apache.lucene.index.SortedNumericDocValues;
import org.apache.lucene.util.BytesRef;

/**
 * Counts documents per string term, using the term's global ordinal as bucket index; documents
 * without a term form a bucket with a null term, ranked like the others.
 */
public class GlobalOrdinalsStringTermsAggregator extends Aggregator {

    private final ValuesSource.Bytes.WithOrdinals valuesSource;
    /**
     * These are the last segment's global-ordinal values, which buildAggregation uses to turn
     * ordinals back into terms; null means no segment was collected.
     */
    private SortedDocValues globalOrds;
    /**
     * Holds one document count per global ordinal.
     */
    private long[] docCounts = new long[0];
    private long nullDocCount = 0;
    private long totalHitCount = 0;

    public GlobalOrdinalsStringTermsAggregator(ValuesSource.Bytes.WithOrdinals valuesSource, SearchContext context, Map<String, Object> metaData) {
        super(context, metaData);
        this.valuesSource = valuesSource;
    }

    @Override
    public LeafBucketCollector getLeafCollector(LeafReaderContext ctx) throws IOException {
        globalOrds = valuesSource.globalOrdinalsValues(ctx);
        final SortedDocValues segmentOrds = globalOrds;
        // Global ordinals run from 0 to getValueCount() - 1, so the array grows when a segment
        // reports more terms. copyOf keeps earlier counts and zero-fills the new slots.
        if (docCounts.length < segmentOrds.getValueCount()) {
            docCounts = Arrays.copyOf(docCounts, segmentOrds.getValueCount());
        }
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
                // advanceExact is false when the document has no term, and such documents go to
                // the null count. Every passing document counts as a hit either way.
                if (segmentOrds.advanceExact(doc)) {
                    docCounts[segmentOrds.ordValue()]++;
                } else {
                    nullDocCount++;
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
        if (globalOrds == null) {
            // No segment was collected, so the empty result carries only the hit count.
            return new StringTerms(id(), aggregationType(), 0, totalHitCount, 0, new ArrayList<>(), metaData());
        }
        // The queue is capped at offset + size, and never more than the term count plus the null
        // bucket. With 50 terms, offset 10 and size 20 it holds 30; with 5 terms it holds 6.
        final int size = (int) Math.min(docCounts.length + 1L, (long) offset() + size());
        final BucketPriorityQueue<OrdBucket> ordered = new BucketPriorityQueue<>(size, sortOrder().comparator(this));
        long totalGroupCount = 0;
        long otherDocCount = 0;
        OrdBucket spare = new OrdBucket();
        for (int globalTermOrd = 0; globalTermOrd < docCounts.length; globalTermOrd++) {
            // Ordinals that no collected document used get no bucket.
            if (docCounts[globalTermOrd] == 0) {
                continue;
            }
            spare.globalOrd = globalTermOrd;
            spare.bucketOrd = globalTermOrd;
            spare.docCount = docCounts[globalTermOrd];
            totalGroupCount++;
            // otherDocCount first sums every bucket's count; the page's counts are taken off
            // later.
            otherDocCount += spare.docCount;
            // A non-null return is a bucket the queue did not keep, reused as the next spare. Null
            // means the queue now owns the bucket, so a fresh spare is made.
            spare = ordered.insertWithOverflow(spare);
            if (spare == null) {
                spare = new OrdBucket();
            }
        }
        if (nullDocCount != 0) {
            spare = new OrdBucket();
            // Ordinal -1 marks the bucket without a term, which competes for the page like any
            // other.
            spare.globalOrd = -1;
            spare.bucketOrd = -1;
            spare.docCount = nullDocCount;
            ordered.insertWithOverflow(spare);
            totalGroupCount++;
            otherDocCount += nullDocCount;
        }

        // The worst buckets are popped first, so the page is filled from its end; the best offset
        // buckets stay in the queue.
        final int actualSize = Math.max(0, ordered.size() - offset());
        final StringTerms.Bucket[] list = new StringTerms.Bucket[actualSize];
        for (int i = actualSize - 1; i >= 0; i--) {
            final OrdBucket bucket = ordered.pop();
            BytesRef term = null;
            // Only buckets on the page get a term lookup. deepCopyOf is used because a BytesRef
            // from lookupOrd may be reused by the doc values.
            if (bucket.globalOrd != -1) {
                term = BytesRef.deepCopyOf(globalOrds.lookupOrd((int) bucket.globalOrd));
            }
            list[i] = new StringTerms.Bucket(term, bucket.docCount);
            list[i].bucketOrd = bucket.bucketOrd;
            // Once the page's counts are removed, the rest counts documents in buckets off the
            // page. For example, 100 collected with 70 on the page leaves 30.
            otherDocCount -= bucket.docCount;
        }
        // totalGroupCount covers every non-empty ordinal plus the null bucket, not only the page.
        return new StringTerms(id(), aggregationType(), totalGroupCount, totalHitCount, otherDocCount, Arrays.asList(list), metaData());
    }

    static class OrdBucket extends AggTerms.Bucket<OrdBucket> {
        /**
         * Holds the global ordinal of the term, or -1 for documents without one.
         */
        long globalOrd;

        @Override
        public int compare(OrdBucket other) {
            // Global ordinals follow term order; the null bucket (-1) comes first.
            return Long.compare(globalOrd, other.globalOrd);
        }
    }
}
