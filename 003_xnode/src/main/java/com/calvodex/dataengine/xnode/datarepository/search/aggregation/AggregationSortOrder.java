package com.calvodex.dataengine.xnode.datarepository.search.aggregation;

import com.calvodex.dataengine.xnode.datarepository.search.aggregation.bucket.terms.AggTerms;

import java.util.Comparator;
import java.util.List;

/**
 * Order of the buckets of a terms aggregation: by document count, by the first stats value, or by
 * term, each ascending or descending. The comparator puts the bucket to return first first; ties on
 * count or stats are broken by ascending term so the order is stable.
 */
public enum AggregationSortOrder {
    COUNT_ASC,
    COUNT_DESC,
    STATS_ASC,
    STATS_DESC,
    TERM_ASC,
    TERM_DESC;

    public <B extends AggTerms.Bucket<B>> Comparator<B> comparator(Aggregator aggregator) {
        switch (this) {
            case COUNT_ASC:
                return (a, b) -> {
                    // Long.compare avoids the overflow that subtracting counts could cause.
                    int cmp = Long.compare(a.docCount, b.docCount);
                    // Ties fall back to ascending term, whatever the direction of the count.
                    return cmp != 0 ? cmp : a.compare(b);
                };
            case COUNT_DESC:
                return (a, b) -> {
                    int cmp = Long.compare(b.docCount, a.docCount);
                    return cmp != 0 ? cmp : a.compare(b);
                };
            case STATS_ASC:
                return (a, b) -> {
                    // Double.compare ranks NaN above every number, so a NaN stat comes last
                    // ascending and first descending.
                    int cmp = Double.compare(statsValue(a), statsValue(b));
                    return cmp != 0 ? cmp : a.compare(b);
                };
            case STATS_DESC:
                return (a, b) -> {
                    int cmp = Double.compare(statsValue(b), statsValue(a));
                    return cmp != 0 ? cmp : a.compare(b);
                };
            case TERM_DESC:
                return (a, b) -> b.compare(a);
            case TERM_ASC:
            // The default only gives the compiler a return on every path; TERM_ASC is also the
            // fallback.
            default:
                return (a, b) -> a.compare(b);
        }
    }

    /**
     * The stats sort uses the first stats value (the first stats field of the request); a bucket
     * without stats is ranked by its document count.
     */
    private static double statsValue(AggTerms.Bucket<?> bucket) {
        List<Double> stats = bucket.getStatsArr();
        if (stats == null || stats.isEmpty() || stats.get(0) == null) {
            // A bucket with 7 documents and no stats ranks as the stats value 7.0, mixed in with
            // real stats values.
            return bucket.docCount;
        }
        return stats.get(0);
    }
}
