package com.calvodex.dataengine.xnode.datarepository.search.aggregation.bucket;

import com.calvodex.dataengine.xnode.datarepository.search.SearchContext;
import com.calvodex.dataengine.xnode.datarepository.search.aggregation.Aggregator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.lucene.util.ArrayUtil;
import org.joda.time.DateTimeField;

/**
 * Buckets indexed by bucket ordinal, plus one bucket for documents without a term, each holding a
 * document count and a date histogram: the start of the date's interval (the time unit field's
 * roundFloor, in the aggregation's time zone) mapped to a document count. Dates and interval starts
 * are epoch seconds, as the time fields hold them. A document without a date counts in its bucket
 * but in no histogram entry.
 */
public abstract class BucketsHistogramAggregator extends Aggregator {

    private long[] docCounts = new long[0];
    private final ArrayList<HashMap<Long, Long>> histograms = new ArrayList<>();
    private long nullDocCount = 0;
    private final HashMap<Long, Long> nullHistogram = new HashMap<>();
    /**
     * This is the highest size asked for; the docCounts array may be longer because of oversize.
     */
    private int bucketCount = 0;

    public BucketsHistogramAggregator(SearchContext context, Map<String, Object> metaData) {
        super(context, metaData);
    }

    /**
     * Makes room for bucket ordinals up to size - 1.
     */
    protected void growHistogramBucket(int size) {
        bucketCount = Math.max(bucketCount, size);
        if (docCounts.length < size) {
            // Growing past the need keeps bucket-by-bucket growth cheap. Slots beyond bucketCount
            // stay zero.
            docCounts = Arrays.copyOf(docCounts, ArrayUtil.oversize(size, Long.BYTES));
        }
        while (histograms.size() < size) {
            // These are placeholders; a bucket gets its map only at its first dated document.
            histograms.add(null);
        }
    }

    private static long intervalStart(DateTimeField field, long dateValue) {
        // Interval starts are whole seconds, so the division is exact. 90061 with an hour field in
        // UTC gives 90000.
        return field.roundFloor(dateValue * 1000L) / 1000L;
    }

    protected void collectExistingHistogramBucket(int bucketOrd, DateTimeField field, Long dateValue) {
        // bucketOrd must be below a size passed to growHistogramBucket, or this throws
        // ArrayIndexOutOfBoundsException.
        docCounts[bucketOrd]++;
        if (dateValue != null) {
            HashMap<Long, Long> histogram = histograms.get(bucketOrd);
            if (histogram == null) {
                histogram = new HashMap<>();
                histograms.set(bucketOrd, histogram);
            }
            histogram.merge(intervalStart(field, dateValue), 1L, Long::sum);
        }
    }

    protected void collectNullHistogramBucket(DateTimeField field, Long dateValue) {
        nullDocCount++;
        if (dateValue != null) {
            nullHistogram.merge(intervalStart(field, dateValue), 1L, Long::sum);
        }
    }

    /**
     * The number of buckets that can be filled: every ordinal plus the bucket without a term.
     */
    public long getBucketCount() {
        // For example, growing to 5 gives ordinals 0 through 4 plus the termless bucket, so 6.
        return bucketCount + 1L;
    }

    public long getBucketDocCount(int bucketOrd) {
        // An ordinal past the grown range counts as 0 rather than throwing.
        return bucketOrd < docCounts.length ? docCounts[bucketOrd] : 0;
    }

    public long getNullBucketDocCount() {
        return nullDocCount;
    }

    /**
     * Interval start to document count for the bucket; ordinal -1 is the bucket without a term.
     */
    public HashMap<Long, Long> getHistogramBucket(int bucketOrd) {
        if (bucketOrd < 0) {
            // Any negative ordinal is taken as the bucket without a term.
            return nullHistogram;
        }
        HashMap<Long, Long> histogram = bucketOrd < histograms.size() ? histograms.get(bucketOrd) : null;
        // An empty bucket gets a fresh map on each call, and changes to it are not kept. An
        // existing map is the live one.
        return histogram == null ? new HashMap<>() : histogram;
    }
}
