/*
 * Holds the paged terms buckets and writes them as JSON. Each Bucket carries its term and count,
 * and the aggregators attach stats. compare delegates to the shared term comparison, and toJSON
 * emits one row per bucket in page order plus the group total.
 */
package com.calvodex.dataengine.xnode.datarepository.search.aggregation.bucket.terms;

import com.calvodex.dataengine.xnode.datarepository.search.aggregation.AggregationType;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Terms result: a String or Double term, or a List of field values for
 * multi-field terms (one column per field). Written as {"terms": [[term..., count, stats...], ...],
 * "total_groups": n}.
 */
public class ObjectTerms extends AggTerms<ObjectTerms, ObjectTerms.Bucket> {

    public static class Bucket extends AggTerms.Bucket<Bucket> {

        /**
         * Package-visible so aggregators in this package can read it; null stands for the no-term
         * bucket.
         */
        Object term;

        public Bucket(Object term, long docCount) {
            this.term = term;
            this.docCount = docCount;
        }

        public Object getTerm() {
            return term;
        }

        @Override
        public int compare(Bucket other) {
            // Orders buckets by term through the shared comparison, which also receives the null
            // term of the no-term bucket.
            return compareTerms(term, other.getTerm());
        }
    }

    public ObjectTerms(long id, AggregationType aggregationType, long totalGroupCount, long totalHitCount, long otherDocCount, List<Bucket> buckets, Map<String, Object> metaData) {
        super(id, aggregationType, totalGroupCount, totalHitCount, otherDocCount, buckets, metaData);
    }

    @Override
    public List<ObjectTerms.Bucket> getBuckets() {
        return buckets;
    }

    @Override
    public JSONObject toJSON() throws JSONException {
        JSONArray jResultArr = new JSONArray();
        for (ObjectTerms.Bucket buck : getBuckets()) {
            JSONArray jColValueArr = new JSONArray();
            // putTerm writes the term's columns first, so the count and stats follow them in each
            // row.
            putTerm(jColValueArr, buck.getTerm());
            jColValueArr.put(buck.getDocCount());
            // Stats columns are added only when an aggregator set statsArr, so count-only rows end
            // at the count.
            if (buck.getStatsArr() != null) {
                putStats(jColValueArr, buck.getStatsArr());
            }
            jResultArr.put(jColValueArr);
        }
        JSONObject jAggrResult = new JSONObject();
        jAggrResult.put("terms", jResultArr);
        jAggrResult.put("total_groups", totalBucketCount);
        return jAggrResult;
    }
}
