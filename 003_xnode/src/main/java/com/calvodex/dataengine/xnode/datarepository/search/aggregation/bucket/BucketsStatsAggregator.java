package com.calvodex.dataengine.xnode.datarepository.search.aggregation.bucket;

import com.calvodex.dataengine.commons.utils.StatsType;
import com.calvodex.dataengine.xnode.datarepository.search.SearchContext;
import com.calvodex.dataengine.xnode.datarepository.search.aggregation.Aggregator;

import java.util.Arrays;
import java.util.Map;

import org.apache.lucene.util.ArrayUtil;

/**
 * Buckets indexed by bucket ordinal, plus one bucket for documents without a term, each holding
 * one running value per stats slot: the minimum for MIN, the maximum for MAX and the sum for SUM
 * and AVG (the average is taken when the value is read). A missing value leaves the slot as it is
 * but the document still counts. The document count goes up once per slot collected, so it is the
 * stats count times the number of documents.
 */
public abstract class BucketsStatsAggregator extends Aggregator {

    private final int statsCount;
    private final double[][] statsValues;
    private final Double[] nullStatsValues;
    /**
     * Indexed by bucket ordinal and shared by every slot, so a document collected in n slots adds
     * n here.
     */
    private long[] docCounts = new long[0];
    private long nullDocCount = 0;
    private int bucketCount = 0;

    public BucketsStatsAggregator(SearchContext context, Map<String, Object> metaData, int statsCount) {
        super(context, metaData);
        this.statsCount = statsCount;
        this.statsValues = new double[statsCount][];
        // Boxed so that null marks a slot the null bucket has not collected yet. Reads of such a
        // slot fall back to its initial value.
        this.nullStatsValues = new Double[statsCount];
        for (int i = 0; i < statsCount; i++) {
            statsValues[i] = new double[0];
        }
    }

    /**
     * The start value of a slot. The infinities are always replaced by the first value for MIN and
     * MAX, and sums start at zero.
     */
    private static double initialValue(StatsType statsType) {
        if (statsType == StatsType.MIN) {
            return Double.POSITIVE_INFINITY;
        } else if (statsType == StatsType.MAX) {
            return Double.NEGATIVE_INFINITY;
        }
        return 0D;
    }

    private static double collect(StatsType statsType, double current, Double value) {
        if (value == null) {
            return current;
        }
        if (statsType == StatsType.MIN) {
            return Math.min(current, value);
        } else if (statsType == StatsType.MAX) {
            return Math.max(current, value);
        }
        return current + value;
    }

    /**
     * Makes room for bucket ordinals up to size - 1 in the given slot; new buckets start at the
     * slot's initial value.
     */
    protected void growStatsBucket(int statsIndex, int size, StatsType statsType) {
        // Keeps the largest size asked for by any slot, so getBucketCount covers the ordinals of
        // every slot.
        bucketCount = Math.max(bucketCount, size);
        if (docCounts.length < size) {
            docCounts = Arrays.copyOf(docCounts, ArrayUtil.oversize(size, Long.BYTES));
        }
        int oldSize = statsValues[statsIndex].length;
        if (oldSize < size) {
            // Oversized so that growing one ordinal at a time does not copy each time. The whole
            // new tail is filled, so ordinals past size also read as the initial value.
            statsValues[statsIndex] = Arrays.copyOf(statsValues[statsIndex], ArrayUtil.oversize(size, Double.BYTES));
            Arrays.fill(statsValues[statsIndex], oldSize, statsValues[statsIndex].length, initialValue(statsType));
        }
    }

    protected void collectExistingStatsBucket(int statsIndex, int bucketOrd, StatsType statsType, Double value) {
        // The ordinal must be below the size last passed to growStatsBucket for this slot; nothing
        // grows here.
        docCounts[bucketOrd]++;
        statsValues[statsIndex][bucketOrd] = collect(statsType, statsValues[statsIndex][bucketOrd], value);
    }

    protected void collectNullStatsBucket(int statsIndex, StatsType statsType, Double value) {
        nullDocCount++;
        double current = nullStatsValues[statsIndex] == null ? initialValue(statsType) : nullStatsValues[statsIndex];
        nullStatsValues[statsIndex] = collect(statsType, current, value);
    }

    /**
     * The number of buckets that can be filled: every ordinal plus the bucket without a term.
     */
    public long getBucketCount() {
        return bucketCount + 1L;
    }

    public long getBucketDocCount(int bucketOrd) {
        return bucketOrd < docCounts.length ? docCounts[bucketOrd] : 0;
    }

    public long getNullBucketDocCount() {
        return nullDocCount;
    }

    public double getStatsBucketValue(int statsIndex, int bucketOrd, StatsType statsType) {
        double value = bucketOrd < statsValues[statsIndex].length ? statsValues[statsIndex][bucketOrd] : initialValue(statsType);
        if (statsType == StatsType.AVG) {
            // The count holds one entry per slot per document, so dividing by statsCount gives the
            // documents. For example, 6 counts over 3 slots with a sum of 10 give 10 / 2 = 5.
            return value / (getBucketDocCount(bucketOrd) / statsCount);
        }
        return value;
    }

    public double getNullStatsBucketValue(int statsIndex, StatsType statsType) {
        double value = nullStatsValues[statsIndex] == null ? initialValue(statsType) : nullStatsValues[statsIndex];
        if (statsType == StatsType.AVG) {
            return value / (nullDocCount / statsCount);
        }
        return value;
    }
}
