/*
 * Computes one total over all matching documents. Each leaf collector adds into the sum field this
 * aggregator shares across segments, and buildAggregation reports it once collection is done.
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

/**
 * Adds up the values of the field over every segment this aggregator is handed; documents without a value are skipped, so nothing collected gives 0.
 */
public class SumAggregator extends Aggregator {
    private ValuesSource.Numeric valuesSource;
    /**
     * Running total for all leaves; only the constructor sets it to 0, so one instance serves one
     * collection run.
     */
    private double sum;

    public SumAggregator(ValuesSource.Numeric valuesSource, SearchContext context, Map<String, Object> metaData) {
        super(context, metaData);
        this.valuesSource = valuesSource;
        this.sum = 0;
    }

    @Override
    public LeafCollector getLeafCollector(LeafReaderContext ctx) throws IOException {
        // Fetched again per segment, since doc values belong to the segment being collected.
        FieldDocValues docValues = valuesSource.doubleValues(ctx);
        // Only business-hour types 1 and 2 add the time filter.
        SortedNumericDocValues filterDocValues = businessHourType != null && (businessHourType == 1 || businessHourType == 2)
            ? DocValues.getSortedNumeric(ctx.reader(), filterField) : null;
        return new LeafBucketCollector(ctx) {
            @Override
            public void collect(int doc) throws IOException {
                // A document adds to the sum only when there is no filter or isValidTime accepts
                // it.
                if (filterDocValues == null || isValidTime(filterDocValues, doc)) {
                    Double value = (Double) docValues.get(doc);
                    if (value != null) {
                        // Missing values add nothing: values 4 and 8 plus a document lacking the
                        // field give 12.
                        sum += value;
                    }
                }
            }
        };
    }

    /**
     * The collector reads only doc values, never scores.
     */
    public boolean needsScores() {
        return false;
    }

    @Override
    public AggregationResult buildAggregation() {
        // Reported as a double once every segment is collected.
        return new DoubleValueResult(id(), aggregationType(), sum);
    }
}
