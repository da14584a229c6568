/*
 * Counts documents per time interval for a date histogram. For each segment, getLeafCollector
 * returns a collector that rounds each document's date down to its interval start and adds one to
 * that key in a map. Documents the business-hour filter rejects are skipped. The map and the hit
 * total live on the aggregator and are shared by the collectors of every segment, so
 * buildAggregation, which turns the map into sorted buckets wrapped in a DateHistogram, is meant
 * to run after all segments are collected.
 */
package com.calvodex.dataengine.xnode.datarepository.search.aggregation.bucket.histogram;

import com.calvodex.dataengine.commons.utils.DateTimeUnit;
import com.calvodex.dataengine.xnode.datarepository.search.SearchContext;
import com.calvodex.dataengine.xnode.datarepository.search.aggregation.AggregationResult;
import com.calvodex.dataengine.xnode.datarepository.search.aggregation.AggregationSortOrder;
import com.calvodex.dataengine.xnode.datarepository.search.aggregation.Aggregator;
import com.calvodex.dataengine.xnode.datarepository.search.aggregation.ValuesSource;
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
import org.apache.lucene.util.CollectionUtil;
import org.joda.time.DateTimeField;
import org.joda.time.DateTimeZone;

/**
 * Counts documents per interval of the time unit: a date falls in the bucket keyed by its
 * interval's start, the unit field's roundFloor in the time zone (dates and keys in epoch seconds,
 * as the time fields hold them). Documents without a date are not counted. Every non-empty
 * interval is returned, in time order.
 */
public class DateHistogramAggregator extends Aggregator {

    private final ValuesSource.Numeric valuesSource;
    private final DateTimeField field;
    /**
     * Maps an interval start, in epoch seconds, to its document count, summed over every segment.
     */
    private final HashMap<Long, Long> docCounts = new HashMap<>();
    private long totalHitCount = 0;

    public DateHistogramAggregator(ValuesSource.Numeric valuesSource, SearchContext context, DateTimeUnit unit, DateTimeZone timeZone, Map<String, Object> metaData) {
        super(context, metaData);
        this.valuesSource = valuesSource;
        // The unit's date-time field in the requested zone; its roundFloor gives the start of the
        // interval holding a date.
        this.field = unit.field(timeZone);
    }

    @Override
    public LeafBucketCollector getLeafCollector(LeafReaderContext ctx) throws IOException {
        final FieldDocValues dateDocValues = valuesSource.longValues(ctx);
        // The filter field's doc values are read only when businessHourType is 1 or 2; otherwise
        // filterDocValues stays null and every document passes.
        final SortedNumericDocValues filterDocValues = businessHourType != null && (businessHourType == 1 || businessHourType == 2)
            ? DocValues.getSortedNumeric(ctx.reader(), filterField) : null;
        return new LeafBucketCollector(ctx) {
            @Override
            public void collect(int doc) throws IOException {
                if (filterDocValues != null && !isValidTime(filterDocValues, doc)) {
                    return;
                }
                Long dateValue = (Long) dateDocValues.get(doc);
                if (dateValue != null) {
                    // roundFloor works in milliseconds while dates are in seconds, so the value is
                    // scaled up and the start scaled back down. With an hour unit in UTC, 7265
                    // becomes 7265000 ms, which floors to 7200000 and gives key 7200. merge starts
                    // a new key at 1 and adds 1 to an existing one.
                    docCounts.merge(field.roundFloor(dateValue * 1000L) / 1000L, 1L, Long::sum);
                    // Only documents with a date count as hits, so totalHitCount equals the sum of
                    // all bucket counts.
                    totalHitCount++;
                }
            }
        };
    }

    public boolean needsScores() {
        return false;
    }

    @Override
    public AggregationResult buildAggregation() throws IOException {
        List<DateHistogram.Bucket> buckets = new ArrayList<>(docCounts.size());
        for (Map.Entry<Long, Long> entry : docCounts.entrySet()) {
            buckets.add(new DateHistogram.Bucket(entry.getKey(), entry.getValue()));
        }
        // HashMap iteration order is unspecified, so the buckets are put in order with the
        // TERM_ASC comparator before being returned.
        CollectionUtil.introSort(buckets, AggregationSortOrder.TERM_ASC.comparator(this));
        // Every interval is returned, so the group count is simply the number of buckets.
        return new DateHistogram(id(), aggregationType(), buckets.size(), totalHitCount, buckets, metaData());
    }
}
