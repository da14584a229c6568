/*
 * Holds the paged per-term date histogram buckets and writes them as JSON. The aggregator fills
 * each Bucket's histogramBuckets after paging, and compare uses the shared term comparison. toJSON
 * writes one row per bucket in page order, holding the term columns, the count and the interval
 * list, plus the group total.
 */
package com.calvodex.dataengine.xnode.datarepository.search.aggregation.bucket.terms;

import com.calvodex.dataengine.xnode.datarepository.search.aggregation.AggregationType;
import com.calvodex.dataengine.xnode.datarepository.search.aggregation.bucket.histogram.DateHistogram;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Terms date histogram result (String, Long, Double or multi-field List terms),
 * written as {"terms": [[term..., count, [[key, count], ...]], ...], "total_groups": n}.
 */
public class ObjectTermsHistogram extends AggTerms<ObjectTermsHistogram, ObjectTermsHistogram.Bucket> {

    public static class Bucket extends AggTerms.Bucket<Bucket> {

        Object term;
        /**
         * Null when built; HashTermsHistogramAggregator sets it only for buckets kept in the page,
         * which are the only ones written.
         */
        List<DateHistogram.Bucket> histogramBuckets;

        public Bucket(Object term, long docCount, List<DateHistogram.Bucket> histogramBuckets) {
            this.term = term;
            this.docCount = docCount;
            this.histogramBuckets = histogramBuckets;
        }

        public Object getTerm() {
            return term;
        }

        public List<DateHistogram.Bucket> getHistogramBuckets() {
            return histogramBuckets;
        }

        @Override
        public int compare(Bucket other) {
            // Orders buckets by term through the shared comparison; the null bucket passes a null
            // term.
            return compareTerms(term, other.getTerm());
        }
    }

    /**
     * totalGroupCount receives the candidate count from the aggregator, which can exceed the
     * number of buckets in the page.
     */
    public ObjectTermsHistogram(long id, AggregationType aggregationType, long totalGroupCount, long totalHitCount, long otherDocCount, List<Bucket> buckets, Map<String, Object> metaData) {
        super(id, aggregationType, totalGroupCount, totalHitCount, otherDocCount, buckets, metaData);
    }

    @Override
    public List<ObjectTermsHistogram.Bucket> getBuckets() {
        return buckets;
    }

    @Override
    public JSONObject toJSON() throws JSONException {
        JSONArray jResultArr = new JSONArray();
        for (ObjectTermsHistogram.Bucket buck : getBuckets()) {
            JSONArray jColValueArr = new JSONArray();
            putTerm(jColValueArr, buck.getTerm());
            jColValueArr.put(buck.getDocCount());
            // The interval list is nested as one array in the row, after the count.
            jColValueArr.put(DateHistogram.toJSONArray(buck.getHistogramBuckets()));
            jResultArr.put(jColValueArr);
        }
        JSONObject jAggrResult = new JSONObject();
        jAggrResult.put("terms", jResultArr);
        jAggrResult.put("total_groups", totalBucketCount);
        return jAggrResult;
    }
}
