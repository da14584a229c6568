/*
 * Supplies the double-valued parts of HashTermsAggregator. Term values for each segment are read
 * as doubles from the numeric values source. Each term and its count become an ObjectTerms bucket,
 * and the selected page is wrapped in an ObjectTerms result.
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
 * Counts documents per double term value.
 */
public class DoubleTermsAggregator extends HashTermsAggregator<ObjectTerms.Bucket> {

    private final ValuesSource.Numeric valuesSource;

    public DoubleTermsAggregator(ValuesSource.Numeric valuesSource, SearchContext context, Map<String, Object> metaData) {
        super(context, metaData);
        this.valuesSource = valuesSource;
    }

    @Override
    protected FieldDocValues termValues(LeafReaderContext ctx) throws IOException {
        return valuesSource.doubleValues(ctx);
    }

    @Override
    protected ObjectTerms.Bucket newBucket(Object term, long docCount) {
        // The term is null for the bucket of documents that have no value.
        return new ObjectTerms.Bucket(term, docCount);
    }

    @Override
    protected AggregationResult newResult(long totalGroupCount, long totalHitCount, long otherDocCount, List<ObjectTerms.Bucket> buckets) {
        // The counts and page computed by HashTermsAggregator pass through unchanged, joined with
        // this aggregator's id, type and metadata.
        return new ObjectTerms(id(), aggregationType(), totalGroupCount, totalHitCount, otherDocCount, buckets, metaData());
    }
}
