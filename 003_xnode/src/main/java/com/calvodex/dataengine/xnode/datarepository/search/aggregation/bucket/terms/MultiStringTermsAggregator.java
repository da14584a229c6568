/*
 * Plugs multi-field string values into the shared hashed-terms counting. termValues returns each
 * segment's bytes values, and newBucket wraps a term and count in an ObjectTerms bucket. newResult
 * builds an ObjectTerms result carrying the group, hit and other-document totals.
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
 * Counts documents per combination of the values of several fields, compared as strings, so it also serves one string field searched over several indexes.
 */
public class MultiStringTermsAggregator extends HashTermsAggregator<ObjectTerms.Bucket> {

    private final ValuesSource.Bytes.MultiFieldData valuesSource;

    public MultiStringTermsAggregator(ValuesSource.Bytes.MultiFieldData valuesSource, SearchContext context, Map<String, Object> metaData) {
        super(context, metaData);
        this.valuesSource = valuesSource;
    }

    @Override
    protected FieldDocValues termValues(LeafReaderContext ctx) throws IOException {
        return valuesSource.bytesValues(ctx);
    }

    @Override
    protected ObjectTerms.Bucket newBucket(Object term, long docCount) {
        // The term is kept as given, so one object stands for the whole combination of field
        // values.
        return new ObjectTerms.Bucket(term, docCount);
    }

    @Override
    protected AggregationResult newResult(long totalGroupCount, long totalHitCount, long otherDocCount, List<ObjectTerms.Bucket> buckets) {
        // Unlike the LongTerms result, this one keeps the count of documents outside the page.
        return new ObjectTerms(id(), aggregationType(), totalGroupCount, totalHitCount, otherDocCount, buckets, metaData());
    }
}
