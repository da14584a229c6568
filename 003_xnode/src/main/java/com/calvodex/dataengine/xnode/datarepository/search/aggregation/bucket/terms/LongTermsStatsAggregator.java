/*
 * Supplies long term values to the per-term stats collection. The stats sources and types pass
 * unchanged to the parent, and termValues reads each segment's long values. newBucket wraps terms
 * as LongTerms buckets, and newResult packs the page with the group and hit totals into LongTerms.
 */
package com.calvodex.dataengine.xnode.datarepository.search.aggregation.bucket.terms;

import com.calvodex.dataengine.commons.utils.StatsType;
import com.calvodex.dataengine.xnode.datarepository.search.SearchContext;
import com.calvodex.dataengine.xnode.datarepository.search.aggregation.AggregationResult;
import com.calvodex.dataengine.xnode.datarepository.search.aggregation.ValuesSource;
import com.calvodex.dataengine.xnode.datarepository.search.aggregation.fielddata.FieldDocValues;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.lucene.index.LeafReaderContext;

/**
 * Stats per long term value.
 */
public class LongTermsStatsAggregator extends HashTermsStatsAggregator<LongTerms.Bucket> {

    private final ValuesSource.Numeric valuesSource;

    public LongTermsStatsAggregator(ValuesSource.Numeric valuesSource, List<ValuesSource.Numeric> statsValuesSource, List<StatsType> statsType, SearchContext context, Map<String, Object> metaData) {
        super(statsValuesSource, statsType, context, metaData);
        this.valuesSource = valuesSource;
    }

    @Override
    protected FieldDocValues termValues(LeafReaderContext ctx) throws IOException {
        return valuesSource.longValues(ctx);
    }

    @Override
    protected LongTerms.Bucket newBucket(Object term, long docCount) {
        // Terms from longValues are Long, and the null bucket passes null, which the cast keeps.
        return new LongTerms.Bucket((Long) term, docCount);
    }

    @Override
    protected AggregationResult newResult(long totalGroupCount, long totalHitCount, long otherDocCount, List<LongTerms.Bucket> buckets) {
        // The result takes the group total and hit total as computed by the parent's
        // buildAggregation.
        return new LongTerms(id(), aggregationType(), totalGroupCount, totalHitCount, buckets, metaData());
    }
}
