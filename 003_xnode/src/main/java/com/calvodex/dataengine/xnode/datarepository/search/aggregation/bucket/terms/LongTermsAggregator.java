/*
 * Plugs long term values into the shared hashed-terms counting. termValues supplies the
 * per-segment long reader, newBucket wraps each term and count in a LongTerms bucket, and
 * newResult packs the paged buckets with the group and hit totals into a LongTerms result.
 */
package com.calvodex.dataengine.xnode.datarepository.search.aggregation.bucket.terms;

import com.calvodex.dataengine.xnode.datarepository.search.SearchContext;
import com.calvodex.dataengine.xnode.datarepository.search.aggregation.AggregationResult;
import com.calvodex.dataengine.xnode.datarepository.search.aggregation.ValuesSource;
import com.calvodex.dataengine.xnode.datarepository.search.aggregation.fielddata.FieldDocValues;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.lucene.index.LeafReaderContext;

/**
 * Counts documents per long term value.
 */
public class LongTermsAggregator extends HashTermsAggregator<LongTerms.Bucket> {

    private final ValuesSource.Numeric valuesSource;

    public LongTermsAggregator(ValuesSource.Numeric valuesSource, SearchContext context, Map<String, Object> metaData) {
        super(context, metaData);
        this.valuesSource = valuesSource;
    }

    @Override
    protected FieldDocValues termValues(LeafReaderContext ctx) throws IOException {
        return valuesSource.longValues(ctx);
    }

    @Override
    protected LongTerms.Bucket newBucket(Object term, long docCount) {
        // The cast holds for terms read from longValues, and a null term for the no-term bucket
        // casts to null.
        return new LongTerms.Bucket((Long) term, docCount);
    }

    @Override
    protected AggregationResult newResult(long totalGroupCount, long totalHitCount, long otherDocCount, List<LongTerms.Bucket> buckets) {
        return new LongTerms(id(), aggregationType(), totalGroupCount, totalHitCount, buckets, metaData());
    }
}
