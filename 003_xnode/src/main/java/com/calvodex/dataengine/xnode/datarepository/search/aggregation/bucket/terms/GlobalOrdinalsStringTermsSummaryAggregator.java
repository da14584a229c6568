package com.calvodex.dataengine.xnode.datarepository.search.aggregation.bucket.terms;

import com.calvodex.dataengine.xnode.datarepository.search.SearchContext;
import com.calvodex.dataengine.xnode.datarepository.search.aggregation.ValuesSource;
import com.calvodex.dataengine.xnode.datarepository.search.aggregation.fielddata.FieldDocValues;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Map;

import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.index.SortedDocValues;

/**
 * Terms summary with a string prime term, grouped by its global ordinal; the ordinal is turned
 * back into the term only for the groups built.
 */
public class GlobalOrdinalsStringTermsSummaryAggregator extends TermsSummaryAggregator {

    private final ValuesSource.Bytes.WithOrdinals primValuesSource;
    /**
     * Set by primeValues for each segment; primeTerm uses the last one set.
     */
    private SortedDocValues globalOrds;

    public GlobalOrdinalsStringTermsSummaryAggregator(ValuesSource.Bytes.WithOrdinals primValuesSource, ValuesSource.Bytes.MultiFieldData secValuesSource,
            SearchContext context, Map<String, Object> metaData) {
        super(secValuesSource, null, null, context, metaData);
        this.primValuesSource = primValuesSource;
    }

    @Override
    protected FieldDocValues primeValues(LeafReaderContext ctx) throws IOException {
        // Global ordinals share one term space across segments, so the last segment's values can
        // look up every ordinal.
        final SortedDocValues segmentOrds = primValuesSource.globalOrdinalsValues(ctx);
        globalOrds = segmentOrds;
        return new FieldDocValues() {
            @Override
            public Object get(int doc) {
                try {
                    // The prime value is the global ordinal as a Long, or null for a document
                    // without a term.
                    return segmentOrds.advanceExact(doc) ? Long.valueOf(segmentOrds.ordValue()) : null;
                } catch (IOException e) {
                    // get cannot throw IOException, so the exception is rethrown unchecked.
                    throw new UncheckedIOException(e);
                }
            }
        };
    }

    @Override
    protected Object primeTerm(Object primeValue) throws IOException {
        // Needs primeValues to have run for at least one segment, so that globalOrds is set.
        return primeValue == null ? null : globalOrds.lookupOrd(((Long) primeValue).intValue()).utf8ToString();
    }
}
