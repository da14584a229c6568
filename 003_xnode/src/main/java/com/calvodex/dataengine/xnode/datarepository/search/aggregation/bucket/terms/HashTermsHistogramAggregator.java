/*
 * Builds a date histogram per term. getLeafCollector returns a collector that skips documents
 * rejected by the optional time filter. For each remaining document it looks up the term in
 * bucketOrds, gives a new term the next ordinal, and records the document's date into that
 * ordinal's histogram, or into the null histogram when the term is missing. bucketOrds and terms
 * are shared by every leaf collector of this instance, so ordinals stay stable across segments and
 * terms.get(ord) returns the term of ordinal ord. buildAggregation runs after collection: it turns
 * ordinals into candidate buckets, picks the page, and only then builds interval lists for the
 * kept buckets.
 */
package com.calvodex.dataengine.xnode.datarepository.search.aggregation.bucket.terms;

import com.calvodex.dataengine.commons.utils.DateTimeUnit;
import com.calvodex.dataengine.xnode.datarepository.search.SearchContext;
import com.calvodex.dataengine.xnode.datarepository.search.aggregation.AggregationResult;
import com.calvodex.dataengine.xnode.datarepository.search.aggregation.AggregationSortOrder;
import com.calvodex.dataengine.xnode.datarepository.search.aggregation.ValuesSource;
import com.calvodex.dataengine.xnode.datarepository.search.aggregation.bucket.BucketsHistogramAggregator;
import com.calvodex.dataengine.xnode.datarepository.search.aggregation.bucket.LeafBucketCollector;
import com.calvodex.dataengine.xnode.datarepository.search.aggregation.bucket.histogram.DateHistogram;
import com.calvodex.dataengine.xnode.datarepository.search.aggregation.fielddata.FieldDocValues;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.lucene.index.DocValues;
import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.index.SortedNumericDocValues;
import org.apache.lucene.util.CollectionUtil;
import org.joda.time.DateTimeField;
import org.joda.time.DateTimeZone;

/**
 * Terms date histogram over hashed term values: each new term gets the next bucket ordinal and,
 * inside it, the documents are counted per interval of the time unit in the time zone. Documents
 * without a term go to the null bucket.
 */
abstract class HashTermsHistogramAggregator extends BucketsHistogramAggregator {

    /**
     * Read per segment for the date of each document; collect casts each value to Long.
     */
    private final ValuesSource.Numeric dateValuesSource;
    /**
     * Resolved once from the unit and time zone, then handed to every histogram collect call.
     */
    private final DateTimeField field;
    /**
     * Term to ordinal; together with terms it maps both ways. For example, the first term seen
     * gets 0, the next new one gets 1, and a repeat of the first reuses 0.
     */
    private final HashMap<Object, Integer> bucketOrds = new HashMap<>();
    private final ArrayList<Object> terms = new ArrayList<>();
    /**
     * Counts every document that passes the filter, with or without a term; it is reported as the
     * hit total.
     */
    private long totalHitCount = 0;

    HashTermsHistogramAggregator(ValuesSource.Numeric dateValuesSource, SearchContext context, DateTimeUnit unit, DateTimeZone timeZone, Map<String, Object> metaData) {
        super(context, metaData);
        this.dateValuesSource = dateValuesSource;
        this.field = unit.field(timeZone);
    }

    /**
     * Supplies the per-segment term reader; a null term from it sends the document to the null
     * bucket.
     */
    protected abstract FieldDocValues termValues(LeafReaderContext ctx) throws IOException;

    @Override
    public LeafBucketCollector getLeafCollector(LeafReaderContext ctx) throws IOException {
        final FieldDocValues termDocValues = termValues(ctx);
        final FieldDocValues dateDocValues = dateValuesSource.longValues(ctx);
        // A filter reader is opened only when businessHourType is 1 or 2; otherwise every document
        // is collected.
        final SortedNumericDocValues filterDocValues = businessHourType != null && (businessHourType == 1 || businessHourType == 2)
            ? DocValues.getSortedNumeric(ctx.reader(), filterField) : null;
        return new LeafBucketCollector(ctx) {
            @Override
            public void collect(int doc) throws IOException {
                if (filterDocValues != null && !isValidTime(filterDocValues, doc)) {
                    return;
                }
                Object term = termDocValues.get(doc);
                Long dateValue = (Long) dateDocValues.get(doc);
                if (term != null) {
                    Integer bucketOrd = bucketOrds.get(term);
                    if (bucketOrd == null) {
                        // The ordinal is the list size before adding, so ordinals are dense from
                        // 0.
                        bucketOrd = terms.size();
                        bucketOrds.put(term, bucketOrd);
                        terms.add(term);
                        // Storage is grown to the new term count before the first collect into
                        // this ordinal.
                        growHistogramBucket(terms.size());
                    }
                    collectExistingHistogramBucket(bucketOrd, field, dateValue);
                } else {
                    collectNullHistogramBucket(field, dateValue);
                }
                totalHitCount++;
            }
        };
    }

    /**
     * The collectors read only doc values, so scoring is not requested.
     */
    public boolean needsScores() {
        return false;
    }

    private List<DateHistogram.Bucket> histogramBuckets(int bucketOrd) {
        HashMap<Long, Long> histogramBucketMap = getHistogramBucket(bucketOrd);
        List<DateHistogram.Bucket> histogramBuckets = new ArrayList<>(histogramBucketMap.size());
        for (Map.Entry<Long, Long> entry : histogramBucketMap.entrySet()) {
            histogramBuckets.add(new DateHistogram.Bucket(entry.getKey(), entry.getValue()));
        }
        // Intervals are returned in time order.
        CollectionUtil.introSort(histogramBuckets, AggregationSortOrder.TERM_ASC.comparator(this));
        return histogramBuckets;
    }

    @Override
    public AggregationResult buildAggregation() throws IOException {
        // Room for every term plus the optional null bucket.
        List<ObjectTermsHistogram.Bucket> candidates = new ArrayList<>(terms.size() + 1);
        long otherDocCount = 0;
        for (int ord = 0; ord < terms.size(); ord++) {
            ObjectTermsHistogram.Bucket bucket = new ObjectTermsHistogram.Bucket(terms.get(ord), getBucketDocCount(ord), null);
            bucket.bucketOrd = ord;
            candidates.add(bucket);
            otherDocCount += bucket.docCount;
        }
        // The null bucket is offered only if some document lacked a term; ord -1 marks it and is
        // passed unchanged to getHistogramBucket.
        if (getNullBucketDocCount() != 0) {
            ObjectTermsHistogram.Bucket bucket = new ObjectTermsHistogram.Bucket(null, getNullBucketDocCount(), null);
            bucket.bucketOrd = -1;
            candidates.add(bucket);
            otherDocCount += bucket.docCount;
        }
        // otherDocCount now holds all counted documents, and subtracting the page counts below
        // leaves the documents in buckets left out. For example, counts 5, 3 and 2 with a page
        // keeping 5 and 3 leave 2.
        List<ObjectTermsHistogram.Bucket> page = BucketsPage.select(candidates, sortOrder().comparator(this), offset(), size());
        // Histograms are built only for the buckets returned.
        for (ObjectTermsHistogram.Bucket bucket : page) {
            bucket.histogramBuckets = histogramBuckets((int) bucket.bucketOrd);
            otherDocCount -= bucket.docCount;
        }
        // candidates.size() is the group total, which includes the null bucket when present.
        return new ObjectTermsHistogram(id(), aggregationType(), candidates.size(), totalHitCount, otherDocCount, page, metaData());
    }
}
