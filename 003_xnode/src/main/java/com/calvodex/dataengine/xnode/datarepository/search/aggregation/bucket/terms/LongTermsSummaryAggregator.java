/*
 * Feeds a long prime term into the terms summary. The secondary multi-field source goes to the
 * parent with no stats sources or types, and primeValues returns each segment's long values for
 * the prime term.
 */
package com.calvodex.dataengine.xnode.datarepository.search.aggregation.bucket.terms;

import com.calvodex.dataengine.xnode.datarepository.search.SearchContext;
import com.calvodex.dataengine.xnode.datarepository.search.aggregation.ValuesSource;
import com.calvodex.dataengine.xnode.datarepository.search.aggregation.fielddata.FieldDocValues;

import java.io.IOException;
import java.util.Map;

import org.apache.lucene.index.LeafReaderContext;

/**
 * Terms summary with a long prime term.
 */
public class LongTermsSummaryAggregator extends TermsSummaryAggregator {

    /**
     * Read only through primeValues; the parent holds the secondary source.
     */
    private final ValuesSource.Numeric primValuesSource;

    public LongTermsSummaryAggregator(ValuesSource.Numeric primValuesSource, ValuesSource.Bytes.MultiFieldData secValuesSource, SearchContext context, Map<String, Object> metaData) {
        super(secValuesSource, null, null, context, metaData);
        this.primValuesSource = primValuesSource;
    }

    @Override
    protected FieldDocValues primeValues(LeafReaderContext ctx) throws IOException {
        return primValuesSource.longValues(ctx);
    }
}
