/*
 * Groups documents into a two-level map, prime term to row key to Row, as the leaf collectors walk
 * each segment; the map and the hit counter are shared by all segments this aggregator is handed.
 * buildAggregation runs once collection is done. It turns each prime group into row buckets plus
 * one prime bucket whose stats are folded from its rows, and drops groups that fail the meta-data
 * filters. It then sorts groups and their rows and cuts the page of rows, along with the prime
 * groups those rows come from.
 */
package com.calvodex.dataengine.xnode.datarepository.search.aggregation.bucket.terms;

import com.calvodex.dataengine.commons.utils.StatsType;
import com.calvodex.dataengine.xnode.datarepository.search.SearchContext;
import com.calvodex.dataengine.xnode.datarepository.search.aggregation.AggregationResult;
import com.calvodex.dataengine.xnode.datarepository.search.aggregation.Aggregator;
import com.calvodex.dataengine.xnode.datarepository.search.aggregation.ValuesSource;
import com.calvodex.dataengine.xnode.datarepository.search.aggregation.bucket.LeafBucketCollector;
import com.calvodex.dataengine.xnode.datarepository.search.aggregation.fielddata.FieldDocValues;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.lucene.index.DocValues;
import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.index.SortedNumericDocValues;
import org.apache.lucene.util.CollectionUtil;

/**
 * Terms summary: documents are grouped by the prime term and, inside a prime group, into row
 * buckets by the values of all grouped fields (secValuesSource), optionally with stats per row.
 * The filters in the meta data apply to prime groups: filter_bucket_count / filter_min_bucket_count
 * / filter_max_bucket_count to the number of row buckets of the group, filter_doc_count /
 * filter_min_doc_count / filter_max_doc_count to its document count (bounds inclusive). Prime
 * groups are ordered by the sort order, rows inside a group likewise; offset and size then page
 * the rows in that order.
 */
abstract class TermsSummaryAggregator extends Aggregator {

    private final ValuesSource.Bytes.MultiFieldData secValuesSource;
    private final List<ValuesSource.Numeric> statsValuesSource;
    private final List<StatsType> statsType;
    /**
     * Keyed first by the value primeValues gives, then by the list of grouped-field values.
     * HashMap takes null keys, so documents without a prime term or without row values still get a
     * group or row of their own. Iteration order here is arbitrary; buildAggregation sorts.
     */
    private final HashMap<Object, HashMap<List<String>, Row>> primeGroups = new HashMap<>();
    /**
     * Counts every collected document that passed the business-hour filter, including those whose
     * group is later dropped by the meta-data filters.
     */
    private long totalHitCount = 0;

    /**
     * One row bucket: its document count and one running value per stats slot (sum for AVG).
     */
    private static class Row {
        long docCount;
        final double[] stats;

        Row(List<StatsType> statsType) {
            // Sized from statsType, so a summary without stats gets an empty array and every stats
            // loop does nothing.
            stats = new double[statsType.size()];
            for (int i = 0; i < stats.length; i++) {
                stats[i] = initialValue(statsType.get(i));
            }
        }
    }

    /**
     * statsValuesSource and statsType are null when the summary has no stats.
     */
    TermsSummaryAggregator(ValuesSource.Bytes.MultiFieldData secValuesSource, List<ValuesSource.Numeric> statsValuesSource, List<StatsType> statsType,
                           SearchContext context, Map<String, Object> metaData) {
        super(context, metaData);
        this.secValuesSource = secValuesSource;
        // Null lists become empty ones so the collect and build loops run without null checks.
        // collect reads statsType by the same position as each stats source, so statsType needs an
        // entry for each source.
        this.statsValuesSource = statsValuesSource == null ? new ArrayList<>() : statsValuesSource;
        this.statsType = statsType == null ? new ArrayList<>() : statsType;
    }

    /**
     * The prime term of each document of the segment, null for none.
     */
    protected abstract FieldDocValues primeValues(LeafReaderContext ctx) throws IOException;

    /**
     * The prime term as returned, from the value primeValues gave.
     */
    protected Object primeTerm(Object primeValue) throws IOException {
        // Identity by default; a subclass can map the grouped value to the term that is returned.
        // It is called only in buildAggregation, and only for groups that pass the filters.
        return primeValue;
    }

    /**
     * Starting values let the first collected value win: MIN starts at +infinity, MAX at -infinity
     * and every other type at 0. A MIN or MAX slot where no document had a value stays infinite.
     */
    private static double initialValue(StatsType statsType) {
        if (statsType == StatsType.MIN) {
            return Double.POSITIVE_INFINITY;
        } else if (statsType == StatsType.MAX) {
            return Double.NEGATIVE_INFINITY;
        }
        return 0D;
    }

    /**
     * Folds one value into a slot: min or max for those types, addition for every other type,
     * which is how AVG keeps its sum. It is used per document and again to fold row slots into a
     * group's slots.
     */
    private static double collect(StatsType statsType, double current, double value) {
        if (statsType == StatsType.MIN) {
            return Math.min(current, value);
        } else if (statsType == StatsType.MAX) {
            return Math.max(current, value);
        }
        return current + value;
    }

    @Override
    @SuppressWarnings("unchecked")
    public LeafBucketCollector getLeafCollector(LeafReaderContext ctx) throws IOException {
        // Doc values belong to one segment, so they are fetched again for each leaf, while the
        // grouped maps they feed live across leaves.
        final FieldDocValues primeDocValues = primeValues(ctx);
        final FieldDocValues secDocValues = secValuesSource.bytesValues(ctx);
        final List<FieldDocValues> statDocValues = new ArrayList<>();
        for (int i = 0; i < statsValuesSource.size(); i++) {
            statDocValues.add(statsValuesSource.get(i).doubleValues(ctx));
        }
        // Only business-hour types 1 and 2 read the filter field; with any other type every
        // document is collected.
        final SortedNumericDocValues filterDocValues = businessHourType != null && (businessHourType == 1 || businessHourType == 2)
            ? DocValues.getSortedNumeric(ctx.reader(), filterField) : null;
        return new LeafBucketCollector(ctx) {
            @Override
            public void collect(int doc) throws IOException {
                if (filterDocValues != null && !isValidTime(filterDocValues, doc)) {
                    return;
                }
                HashMap<List<String>, Row> rows = primeGroups.computeIfAbsent(primeDocValues.get(doc), key -> new HashMap<>());
                // The unchecked cast relies on the multi-field source yielding a List<String> or
                // null for each document.
                Row row = rows.computeIfAbsent((List<String>) secDocValues.get(doc), key -> new Row(statsType));
                row.docCount++;
                for (int i = 0; i < statDocValues.size(); i++) {
                    Double statFieldValue = (Double) statDocValues.get(i).get(doc);
                    // A missing value leaves the stat as it is; the document still counts.
                    if (statFieldValue != null) {
                        row.stats[i] = TermsSummaryAggregator.collect(statsType.get(i), row.stats[i], statFieldValue);
                    }
                }
                totalHitCount++;
            }
        };
    }

    public boolean needsScores() {
        return false;
    }

    /**
     * Each bound applies only when its key is set in the meta data, and all set bounds must hold
     * together. For example, a min of 2 and a max of 5 keep a group with 3 rows and drop one with
     * 1 or 6. The casts expect Integer values.
     */
    private boolean passesFilter(String minKey, String maxKey, String exactKey, long value) {
        Integer exact = (Integer) metaData().get(exactKey);
        Integer min = (Integer) metaData().get(minKey);
        Integer max = (Integer) metaData().get(maxKey);
        return (exact == null || value == exact) && (min == null || value >= min) && (max == null || value <= max);
    }

    /**
     * Gives null when there are no stats, so no stats columns are written. AVG divides the sum by
     * the full docCount, which also counts documents that had no value for that field: a sum of 30
     * over 4 documents gives 7.5.
     */
    private ArrayList<Double> statsArr(double[] stats, long docCount) {
        if (statsType.isEmpty()) {
            return null;
        }
        ArrayList<Double> statsArr = new ArrayList<>(stats.length);
        for (int i = 0; i < stats.length; i++) {
            statsArr.add(statsType.get(i) == StatsType.AVG ? stats[i] / docCount : stats[i]);
        }
        return statsArr;
    }

    @Override
    public AggregationResult buildAggregation() throws IOException {
        List<TermsSummary.PrimeBucket> primeBuckets = new ArrayList<>();
        long otherDocCount = 0;
        for (Map.Entry<Object, HashMap<List<String>, Row>> group : primeGroups.entrySet()) {
            long docCount = 0;
            // A fresh Row is used only for its initial stats values.
            double[] primeStats = new Row(statsType).stats;
            List<TermsSummary.Bucket> rows = new ArrayList<>(group.getValue().size());
            for (Map.Entry<List<String>, Row> entry : group.getValue().entrySet()) {
                Row row = entry.getValue();
                TermsSummary.Bucket bucket = new TermsSummary.Bucket(entry.getKey(), row.docCount);
                bucket.statsArr = statsArr(row.stats, row.docCount);
                rows.add(bucket);
                docCount += row.docCount;
                for (int i = 0; i < primeStats.length; i++) {
                    // Folding row slots gives the group's min, max or sum directly. For AVG the
                    // row sums add up and statsArr divides by the group's docCount: rows with sums
                    // 10 and 20 and counts 1 and 3 give 30 / 4 = 7.5.
                    primeStats[i] = collect(statsType.get(i), primeStats[i], row.stats[i]);
                }
            }
            // Filters run after the group is fully built, since its row count and doc count are
            // known only then. A dropped group counts toward no total except totalHitCount.
            if (!passesFilter("filter_min_bucket_count", "filter_max_bucket_count", "filter_bucket_count", rows.size())
                || !passesFilter("filter_min_doc_count", "filter_max_doc_count", "filter_doc_count", docCount)) {
                continue;
            }
            TermsSummary.PrimeBucket primeBucket = new TermsSummary.PrimeBucket(primeTerm(group.getKey()), docCount, rows.size(), rows);
            primeBucket.statsArr = statsArr(primeStats, docCount);
            primeBuckets.add(primeBucket);
            // Starts as the documents of every kept group; rows taken into the page are subtracted
            // below, leaving the documents of kept rows outside the page.
            otherDocCount += docCount;
        }

        // One sort order orders both prime buckets and rows, and the groups must be sorted before
        // paging, because paging walks them in this order.
        CollectionUtil.timSort(primeBuckets, sortOrder().comparator(this));
        Comparator<TermsSummary.Bucket> rowComparator = sortOrder().comparator(this);
        // Reported as total_groups: the number of rows across the kept groups, not the number of
        // groups.
        long totalRowCount = 0;
        for (TermsSummary.PrimeBucket primeBucket : primeBuckets) {
            CollectionUtil.timSort(primeBucket.rows, rowComparator);
            totalRowCount += primeBucket.rows.size();
        }

        // Rows offset to offset + size - 1 of the ordered groups, and the groups they come from.
        List<TermsSummary.Bucket> page = new ArrayList<>();
        List<TermsSummary.PrimeBucket> pagePrimeBuckets = new ArrayList<>();
        long rowIndex = 0;
        // Computed as a long so that a large offset plus size cannot overflow int. With offset 2
        // and size 3 the page holds rows 2 to 4: if group A has 2 rows and group B has 4, A's rows
        // are indexes 0 and 1 and are skipped, B's first three rows fill the page, and only B
        // enters pagePrimeBuckets.
        long pageEnd = (long) offset() + size();
        for (TermsSummary.PrimeBucket primeBucket : primeBuckets) {
            // Once the page is full, later groups are left out, though they are already counted in
            // totalRowCount and otherDocCount.
            if (rowIndex >= pageEnd) {
                break;
            }
            boolean inPage = false;
            for (TermsSummary.Bucket row : primeBucket.rows) {
                if (rowIndex >= offset() && rowIndex < pageEnd) {
                    page.add(row);
                    otherDocCount -= row.docCount;
                    inPage = true;
                }
                // Counts every row walked, in the page or not, so rowIndex is the row's position
                // in the overall ordering.
                rowIndex++;
            }
            // A group enters the summary when any of its rows is in the page; its counts and stats
            // still cover all its rows.
            if (inPage) {
                pagePrimeBuckets.add(primeBucket);
            }
        }
        return new TermsSummary(id(), aggregationType(), totalRowCount, totalHitCount, otherDocCount, page, pagePrimeBuckets, metaData());
    }
}
