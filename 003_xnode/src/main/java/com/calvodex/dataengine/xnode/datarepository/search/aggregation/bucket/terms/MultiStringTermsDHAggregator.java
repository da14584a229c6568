/*
 * Supplies multi-field string terms to the per-term date histogram. The date source, time unit and
 * zone go unchanged to the parent, and termValues reads each segment's bytes values from
 * valuesSource, so each distinct field combination gets its own interval counts.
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
 * Date histogram per combination of the values of several fields, compared as strings.
 */
public class MultiStringTermsDHAggregator extends HashTermsHistogramAggregator {

    /**
     * Source of the term; the dates come from the separate source given to the parent.
     */
    private final ValuesSource.Bytes.MultiFieldData valuesSource;

    public MultiStringTermsDHAggregator(ValuesSource.Bytes.MultiFieldData valuesSource, ValuesSource.Numeric dateValuesSource, SearchContext context, DateTimeUnit unit, DateTimeZone timeZone,
            Map<String, Object> metaData) {
        super(dateValuesSource, context, unit, timeZone, metaData);
        this.valuesSource = valuesSource;
    }

    @Override
    protected FieldDocValues termValues(LeafReaderContext ctx) throws IOException {
        return valuesSource.bytesValues(ctx);
    }
}
