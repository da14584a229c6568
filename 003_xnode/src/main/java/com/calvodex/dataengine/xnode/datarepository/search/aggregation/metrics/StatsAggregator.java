/*
 * Computes several metrics in one pass, one per numeric values source, together with a count of
 * the collected documents. The values sources and statsType are parallel lists: entry i of
 * statsType decides whether slot i of statsArrBucket keeps a minimum, a maximum or a running sum.
 * For each segment, getLeafCollector opens doc values for every source, and each collected
 * document goes through collectStats, which updates every slot and the count. buildAggregation
 * then hands the slots, the types and the count to MultiStatsResult.
 */
package com.calvodex.dataengine.xnode.datarepository.search.aggregation.metrics;

import com.calvodex.dataengine.commons.utils.StatsType;
import com.calvodex.dataengine.xnode.datarepository.search.SearchContext;
import com.calvodex.dataengine.xnode.datarepository.search.aggregation.AggregationResult;
import com.calvodex.dataengine.xnode.datarepository.search.aggregation.Aggregator;
import com.calvodex.dataengine.xnode.datarepository.search.aggregation.MultiStatsResult;
import com.calvodex.dataengine.xnode.datarepository.search.aggregation.ValuesSource;
import com.calvodex.dataengine.xnode.datarepository.search.aggregation.bucket.LeafBucketCollector;
import com.calvodex.dataengine.xnode.datarepository.search.aggregation.fielddata.FieldDocValues;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.lucene.index.DocValues;
import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.index.SortedNumericDocValues;
import org.apache.lucene.search.LeafCollector;

public class StatsAggregator extends Aggregator {
    private List<ValuesSource.Numeric> statsValuesSource;
    private List<StatsType> statsType;
    private long totalHitCount = 0L;
    /**
     * Holds one accumulator per statsType entry, seeded in the constructor. Its length comes from
     * statsType, so statsType needs at least as many entries as there are values sources, or
     * collectStats reads past its end.
     */
    private ArrayList<Double> statsArrBucket = new ArrayList<>();
    private int statsFieldCount = 0;

    public StatsAggregator(List<ValuesSource.Numeric> statsValuesSource, List<StatsType> statsType, SearchContext context, Map<String, Object> metaData) throws IOException {
        super(context, metaData);
        this.statsValuesSource = statsValuesSource;
        this.statsType = statsType;

        // Seeds each slot with the identity value for its type, so the first collected value takes
        // over: positive infinity for MIN, negative infinity for MAX and zero for every other
        // type.
        for (int i = 0; i < statsType.size(); i++) {
            if (statsType.get(i) == StatsType.MIN) {
                statsArrBucket.add(Double.POSITIVE_INFINITY);
            } else if (statsType.get(i) == StatsType.MAX) {
                statsArrBucket.add(Double.NEGATIVE_INFINITY);
            } else {
                statsArrBucket.add(0D);
            }
        }
        this.totalHitCount = 0;
    }

    @Override
    public LeafCollector getLeafCollector(LeafReaderContext ctx) throws IOException {
        // Built fresh for each segment because doc values belong to one leaf reader. Index i lines
        // up with statsValuesSource, statsType and statsArrBucket.
        ArrayList<FieldDocValues> statDocValues = new ArrayList<>();

        //Multi Stats
        for (int i = 0; i < statsValuesSource.size(); i++) {
            statDocValues.add(i, statsValuesSource.get(i).doubleValues(ctx));
        }

        // This is the same gate the single-metric aggregators use. With businessHourType 1 or 2,
        // only documents that pass isValidTime update the slots or the count.
        if (businessHourType != null && (businessHourType == 1 || businessHourType == 2)) {
            SortedNumericDocValues filterDocValues = DocValues.getSortedNumeric(ctx.reader(), filterField);

            return new LeafBucketCollector(ctx) {
                @Override
                public void collect(int doc) throws IOException {
                    if (isValidTime(filterDocValues, doc)) {
                        collectStats(statDocValues, doc);
                    }
                }
            };
        } else {
            return new LeafBucketCollector(ctx) {
                @Override
                public void collect(int doc) throws IOException {
                    collectStats(statDocValues, doc);
                }
            };
        }
    }

    /**
     * Updates every slot for one document, then counts that document once.
     */
    public void collectStats(ArrayList<FieldDocValues> statDocValues, int doc) {
        for (int i = 0; i < statDocValues.size(); i++) {
            Double statFieldValue = (Double) statDocValues.get(i).get(doc);
            // A missing value is replaced by the identity value for the slot's type, so that slot
            // stays unchanged, yet the document is still added to totalHitCount. For example, with
            // types [MIN, other] and the documents (4, 2) and (missing, 5), the slots end at 4 and
            // 7 and the count is 2.
            if (statFieldValue == null) {
                if (statsType.get(i) == StatsType.MIN) {
                    statFieldValue = Double.POSITIVE_INFINITY;
                } else if (statsType.get(i) == StatsType.MAX) {
                    statFieldValue = Double.NEGATIVE_INFINITY;
                } else {
                    statFieldValue = 0D;
                }
            }
            if (statsType.get(i) == StatsType.MIN) {
                statsArrBucket.set(i, Math.min(statsArrBucket.get(i), statFieldValue));
            } else if (statsType.get(i) == StatsType.MAX) {
                statsArrBucket.set(i, Math.max(statsArrBucket.get(i), statFieldValue));
            } else {
                statsArrBucket.set(i, statsArrBucket.get(i) + statFieldValue);
            }
        }
        totalHitCount = totalHitCount + 1;

    }

    public boolean needsScores() {
        return false;
    }

    @Override
    public AggregationResult buildAggregation() {
        return new MultiStatsResult(id(), aggregationType(), statsArrBucket, statsType, totalHitCount, metaData());
    }
}
