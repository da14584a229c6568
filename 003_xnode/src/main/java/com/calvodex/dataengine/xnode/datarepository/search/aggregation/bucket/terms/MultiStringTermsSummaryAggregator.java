/*
 * Feeds the values of several prime fields, read as bytes, into the terms summary as its prime
 * term. The secondary multi-field source goes to the parent with no stats sources or types, and
 * primeValues returns the prime source's bytes values per segment.
 */
package com.calvodex.dataengine.xnode.datarepository.search.aggregation.bucket.terms;

import com.calvodex.dataengine.xnode.datarepository.search.SearchContext;
import com.calvodex.dataengine.xnode.datarepository.search.aggregation.ValuesSource;
import com.calvodex.dataengine.xnode.datarepository.search.aggregation.fielddata.FieldDocValues;

import java.io.IOException;
import java.util.Map;

import org.apache.lucene.index.LeafReaderContext;

/**
 * Terms summary with the values of several prime fields, compared as strings, as the prime term.
 */
public class MultiStringTermsSummaryAggregator extends TermsSummaryAggregator {

    private final ValuesSource.Bytes.MultiFieldData primValuesSource;

    public MultiStringTermsSummaryAggregator(ValuesSource.Bytes.MultiFieldData primValuesSource, ValuesSource.Bytes.MultiFieldData secValuesSource, SearchContext context, Map<String, Object> metaData) {
        super(secValuesSource, null, null, context, metaData);
        this.primValuesSource = primValuesSource;
    }

    @Override
    protected FieldDocValues primeValues(LeafReaderContext ctx) throws IOException {
        return primValuesSource.bytesValues(ctx);
    }
}
