package com.calvodex.dataengine.xnode.datarepository.search.aggregation.bucket.terms;

import com.calvodex.dataengine.xnode.datarepository.search.aggregation.AggregationResult;
import com.calvodex.dataengine.xnode.datarepository.search.aggregation.AggregationType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Result of a bucket aggregation: the page of buckets returned, the number of buckets found in all
 * (totalBucketCount, written as "total_groups"), the documents collected and the documents in
 * buckets outside the page.
 */
public abstract class AggTerms<A extends AggTerms<A, B>, B extends AggTerms.Bucket<B>> extends AggregationResult {

    protected List<B> buckets;
    protected long totalBucketCount;
    protected long totalHitCount;
    /**
     * Documents in buckets that were found but left off the page. The page counts plus this give
     * the documents over all buckets.
     */
    protected long otherDocCount;

    protected AggTerms(long id, AggregationType aggregationType, long totalGroupCount, long totalHitCount, long otherDocCount, List<B> buckets, Map<String, Object> metaData) {
        super(id, aggregationType, metaData);
        this.totalBucketCount = totalGroupCount;
        this.totalHitCount = totalHitCount;
        this.otherDocCount = otherDocCount;
        this.buckets = buckets;
    }

    public abstract List<B> getBuckets();

    /**
     * Order of terms: null (no value) first, lists element by element, otherwise the natural order
     * of the value (Long, Double, String).
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static int compareTerms(Object a, Object b) {
        if (a == null || b == null) {
            // Null sorts before any value, and two nulls are equal.
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof List && b instanceof List) {
            List<?> listA = (List<?>) a;
            List<?> listB = (List<?>) b;
            for (int i = 0; i < Math.min(listA.size(), listB.size()); i++) {
                int cmp = compareTerms(listA.get(i), listB.get(i));
                if (cmp != 0) {
                    return cmp;
                }
            }
            // When the lists are equal up to the shorter length, the shorter comes first, so [1]
            // sorts before [1, 2].
            return Integer.compare(listA.size(), listB.size());
        }
        // Both terms must be of one mutually comparable type; for example, a Long against a Double
        // throws ClassCastException.
        return ((Comparable) a).compareTo(b);
    }

    /**
     * Writes a term into a result row: a list term gives one column per field, a missing value null.
     */
    static void putTerm(JSONArray row, Object term) {
        if (term instanceof List) {
            for (Object value : (List<?>) term) {
                // Missing values are written as JSONObject.NULL so each field keeps its column.
                row.put(value == null ? JSONObject.NULL : value);
            }
        } else {
            row.put(term == null ? JSONObject.NULL : term);
        }
    }

    /**
     * A bucket: its document count, its bucket ordinal in the aggregator, and its stats values in
     * stats order (null when the aggregation has no stats).
     */
    public abstract static class Bucket<B extends Bucket<B>> {

        public long docCount;
        /**
         * -1 for the bucket of documents without a term in GlobalOrdinalsStringTermsAggregator.
         */
        public long bucketOrd;
        public ArrayList<Double> statsArr;

        protected Bucket() {
        }

        public long getDocCount() {
            return docCount;
        }

        public ArrayList<Double> getStatsArr() {
            return statsArr;
        }

        /**
         * Term order of this bucket against another.
         */
        public abstract int compare(B other);
    }
}
