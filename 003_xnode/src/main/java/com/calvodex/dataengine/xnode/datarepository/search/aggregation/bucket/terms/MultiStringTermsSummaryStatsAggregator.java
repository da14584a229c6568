package com.calvodex.dataengine.xnode.datarepository.search.aggregation.bucket.terms;

import com.calvodex.dataengine.commons.utils.StatsType;
import com.calvodex.dataengine.xnode.datarepository.search.SearchContext;
import com.calvodex.dataengine.xnode.datarepository.search.aggregation.ValuesSource;
import com.calvodex.dataengine.xnode.datarepository.search.aggregation.fielddata.FieldDocValues;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.lucene.index.LeafReaderContext;

/**
 * Terms summary with stats, with the values of several prime fields, compared as strings, as the
 * prime term; entry i of statsValuesSource feeds the stat statsType entry i.
 */
public class MultiStringTermsSummaryStatsAggregator extends TermsSummaryAggregator {

    private final ValuesSource.Bytes.MultiFieldData primValuesSource;

    public MultiStringTermsSummaryStatsAggregator(ValuesSource.Bytes.MultiFieldData primValuesSource, ValuesSource.Bytes.MultiFieldData secValuesSource,
            List<ValuesSource.Numeric> statsValuesSource, List<StatsType> statsType, SearchContext context, Map<String, Object> metaData) {
        // Unlike the plain summary variants, the stats lists are passed on rather than null. The
        // prime source stays here for primeValues.
        super(secValuesSource, statsValuesSource, statsType, context, metaData);
        this.primValuesSource = primValuesSource;
    }

    @Override
    protected FieldDocValues primeValues(LeafReaderContext ctx) throws IOException {
        return primValuesSource.bytesValues(ctx);
    }
}
