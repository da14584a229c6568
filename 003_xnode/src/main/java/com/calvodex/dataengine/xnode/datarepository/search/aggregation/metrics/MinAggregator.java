/*
 * Computes the smallest numeric field value over the documents a search collects, one segment at a
 * time. getLeafCollector is called once per segment and returns a collector whose collect calls
 * fold each document's value into the shared minValue field, so the minimum builds up across all
 * segments. buildAggregation is then called to wrap that value in a DoubleValueResult.
 */
package com.calvodex.dataengine.xnode.datarepository.search.aggregation.metrics;

import com.calvodex.dataengine.xnode.datarepository.search.SearchContext;
import com.calvodex.dataengine.xnode.datarepository.search.aggregation.AggregationResult;
import com.calvodex.dataengine.xnode.datarepository.search.aggregation.Aggregator;
import com.calvodex.dataengine.xnode.datarepository.search.aggregation.DoubleValueResult;
import com.calvodex.dataengine.xnode.datarepository.search.aggregation.ValuesSource;
import com.calvodex.dataengine.xnode.datarepository.search.aggregation.bucket.LeafBucketCollector;
import com.calvodex.dataengine.xnode.datarepository.search.aggregation.fielddata.FieldDocValues;

import java.io.IOException;
import java.util.Map;

import org.apache.lucene.index.DocValues;
import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.index.SortedNumericDocValues;
import org.apache.lucene.search.LeafCollector;

public class MinAggregator extends Aggregator {
    private ValuesSource.Numeric valuesSource;
    /**
     * Running minimum across every segment. It starts at positive infinity so the first real value
     * replaces it, and it stays at positive infinity when no document has a value.
     */
    private double minValue;

    public MinAggregator(ValuesSource.Numeric valuesSource, SearchContext context, Map<String, Object> metaData) throws IOException {
        super(context, metaData);
        this.valuesSource = valuesSource;
        this.minValue = Double.POSITIVE_INFINITY;
    }

    @Override
    public LeafCollector getLeafCollector(LeafReaderContext ctx) throws IOException {
        FieldDocValues docValues = valuesSource.doubleValues(ctx);
        // When the inherited businessHourType is 1 or 2, a document must also pass isValidTime
        // against the filterField doc values before its value counts. Any other value, including
        // null, collects every document.
        if (businessHourType != null && (businessHourType == 1 || businessHourType == 2)) {
            // DocValues.getSortedNumeric returns an empty instance rather than null when the
            // segment lacks the field.
            SortedNumericDocValues filterDocValues = DocValues.getSortedNumeric(ctx.reader(), filterField);
            return new LeafBucketCollector(ctx) {
                @Override
                public void collect(int doc) throws IOException {
                    if (isValidTime(filterDocValues, doc)) {
                        Double value = (Double) docValues.get(doc);

                        // A document without a value returns null and is skipped, so it cannot
                        // pull the minimum up. For example, the values 3.0, none and 7.5 give 3.0.
                        if (value != null) {
                            minValue = Math.min(value, minValue);
                        }
                    }
                }
            };
        } else {
            return new LeafBucketCollector(ctx) {
                @Override
                public void collect(int doc) throws IOException {
                    Double value = (Double) docValues.get(doc);

                    if (value != null) {
                        minValue = Math.min(value, minValue);
                    }
                }
            };
        }
    }

    public boolean needsScores() {
        return false;
    }

    @Override
    public AggregationResult buildAggregation() {
        // With no values source the result is positive infinity, the same value reported when
        // nothing was collected.
        if (valuesSource == null) {
            return new DoubleValueResult(id(), aggregationType(), Double.POSITIVE_INFINITY);
        }
        return new DoubleValueResult(id(), aggregationType(), minValue);
    }
}
