/*
 * Supplies long term values to the per-term date histogram. The date source, time unit and zone go
 * straight to the parent, and termValues reads each document's term from the long values of
 * valuesSource in every segment.
 */
package com.calvodex.dataengine.xnode.datarepository.search.aggregation.bucket.terms;

import com.calvodex.dataengine.commons.utils.DateTimeUnit;
import com.calvodex.dataengine.xnode.datarepository.search.SearchContext;
import com.calvodex.dataengine.xnode.datarepository.search.aggregation.ValuesSource;
import com.calvodex.dataengine.xnode.datarepository.search.aggregation.fielddata.FieldDocValues;

import java.io.IOException;
import java.util.Map;

import org.apache.lucene.index.LeafReaderContext;
import org.joda.time.DateTimeZone;

/**
 * Date histogram per long term value.
 */
public class LongTermsHistogramAggregator extends HashTermsHistogramAggregator {

    /**
     * Source of the term, kept apart from the date source given to the parent.
     */
    private final ValuesSource.Numeric valuesSource;

    public LongTermsHistogramAggregator(ValuesSource.Numeric valuesSource, ValuesSource.Numeric dateValuesSource, SearchContext context, DateTimeUnit unit, DateTimeZone timeZone,
            Map<String, Object> metaData) {
        super(dateValuesSource, context, unit, timeZone, metaData);
        this.valuesSource = valuesSource;
    }

    @Override
    protected FieldDocValues termValues(LeafReaderContext ctx) throws IOException {
        return valuesSource.longValues(ctx);
    }
}
