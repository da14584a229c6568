/*
 * Computes per-term statistics. getLeafCollector opens the term reader and one double reader per
 * stats source for a segment. Each collected document is routed to its term's ordinal, where a new
 * term takes the next ordinal and grows every stat slot, or to the null bucket when it has no
 * term. statsValuesSource, statsType and the stat slots are paired by index, so the two lists must
 * line up. bucketOrds and terms persist across segments, keeping ordinals stable. buildAggregation
 * then reads counts and stat values per ordinal, pages the candidates and reports the documents
 * outside the page.
 */
package com.calvodex.dataengine.xnode.datarepository.search.aggregation.bucket.terms;

import com.calvodex.dataengine.commons.utils.StatsType;
import com.calvodex.dataengine.xnode.datarepository.search.SearchContext;
import com.calvodex.dataengine.xnode.datarepository.search.aggregation.AggregationResult;
import com.calvodex.dataengine.xnode.datarepository.search.aggregation.ValuesSource;
import com.calvodex.dataengine.xnode.datarepository.search.aggregation.bucket.BucketsStatsAggregator;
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
 * Terms stats over hashed term values: each new term gets the next bucket ordinal, and one stats
 * slot per entry in statsType is fed by the matching entry in statsValuesSource. Documents without
 * a term go to the null bucket.
 */
abstract class HashTermsStatsAggregator<B extends AggTerms.Bucket<B>> extends BucketsStatsAggregator {

    /**
     * One source per stat, read as doubles in each segment.
     */
    private final List<ValuesSource.Numeric> statsValuesSource;
    /**
     * Its size sets the number of stat slots passed to the base constructor.
     */
    private final List<StatsType> statsType;
    private final HashMap<Object, Integer> bucketOrds = new HashMap<>();
    private final ArrayList<Object> terms = new ArrayList<>();
    /**
     * Incremented once per document that passes the filter, not once per stat.
     */
    private long totalHitCount = 0;

    HashTermsStatsAggregator(List<ValuesSource.Numeric> statsValuesSource, List<StatsType> statsType, SearchContext context, Map<String, Object> metaData) {
        super(context, metaData, statsType.size());
        this.statsValuesSource = statsValuesSource;
        this.statsType = statsType;
    }

    protected abstract FieldDocValues termValues(LeafReaderContext ctx) throws IOException;

    /**
     * Builds a subclass result bucket for a term; the term is null for the no-term bucket.
     */
    protected abstract B newBucket(Object term, long docCount);

    /**
     * Wraps the paged buckets into the subclass result type.
     */
    protected abstract AggregationResult newResult(long totalGroupCount, long totalHitCount, long otherDocCount, List<B> buckets);

    @Override
    public LeafBucketCollector getLeafCollector(LeafReaderContext ctx) throws IOException {
        final FieldDocValues termDocValues = termValues(ctx);
        final List<FieldDocValues> statDocValues = new ArrayList<>();
        for (int i = 0; i < statsValuesSource.size(); i++) {
            statDocValues.add(statsValuesSource.get(i).doubleValues(ctx));
        }
        // Reader for the time filter, opened only when businessHourType is 1 or 2.
        final SortedNumericDocValues filterDocValues = businessHourType != null && (businessHourType == 1 || businessHourType == 2)
            ? DocValues.getSortedNumeric(ctx.reader(), filterField) : null;
        return new LeafBucketCollector(ctx) {
            @Override
            public void collect(int doc) throws IOException {
                if (filterDocValues != null && !isValidTime(filterDocValues, doc)) {
                    return;
                }
                // -1 means the document has no term, so its values go to the null stats slots.
                int ord = -1;
                Object term = termDocValues.get(doc);
                if (term != null) {
                    Integer bucketOrd = bucketOrds.get(term);
                    if (bucketOrd == null) {
                        bucketOrd = terms.size();
                        bucketOrds.put(term, bucketOrd);
                        terms.add(term);
                        // Every stat slot is grown to the new term count before any value is
                        // collected into the new ordinal.
                        for (int i = 0; i < statsType.size(); i++) {
                            growStatsBucket(i, terms.size(), statsType.get(i));
                        }
                    }
                    ord = bucketOrd;
                }
                for (int i = 0; i < statDocValues.size(); i++) {
                    // Each stat source is read and collected separately, so one document adds to
                    // every stat slot of its bucket.
                    Double statFieldValue = (Double) statDocValues.get(i).get(doc);
                    if (ord >= 0) {
                        collectExistingStatsBucket(i, ord, statsType.get(i), statFieldValue);
                    } else {
                        collectNullStatsBucket(i, statsType.get(i), statFieldValue);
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
     * Gathers the bucket's stat values in statsType order; a negative ordinal reads the
     * null-bucket slots.
     */
    private ArrayList<Double> statsArr(int bucketOrd) {
        ArrayList<Double> statsArr = new ArrayList<>();
        for (int i = 0; i < statsType.size(); i++) {
            statsArr.add(bucketOrd < 0 ? getNullStatsBucketValue(i, statsType.get(i)) : getStatsBucketValue(i, bucketOrd, statsType.get(i)));
        }
        return statsArr;
    }

    @Override
    public AggregationResult buildAggregation() throws IOException {
        final int statslen = statsType.size();
        List<B> candidates = new ArrayList<>(terms.size() + 1);
        long otherDocCount = 0;
        for (int ord = 0; ord < terms.size(); ord++) {
            // The stored count grows once per stat for each document.
            B bucket = newBucket(terms.get(ord), getBucketDocCount(ord) / statslen);
            bucket.bucketOrd = ord;
            bucket.statsArr = statsArr(ord);
            candidates.add(bucket);
            otherDocCount += bucket.docCount;
        }
        // The null bucket is added only when documents without a term were collected, and it is
        // marked with ord -1.
        if (getNullBucketDocCount() != 0) {
            B bucket = newBucket(null, getNullBucketDocCount() / statslen);
            bucket.bucketOrd = -1;
            bucket.statsArr = statsArr(-1);
            candidates.add(bucket);
            otherDocCount += bucket.docCount;
        }
        // Subtracting the page counts leaves the documents in buckets not returned.
        List<B> page = BucketsPage.select(candidates, sortOrder().comparator(this), offset(), size());
        for (B bucket : page) {
            otherDocCount -= bucket.docCount;
        }
        return newResult(candidates.size(), totalHitCount, otherDocCount, page);
    }
}
