/*
 * Holds the result of a date histogram: buckets each carrying an interval-start key and a document
 * count. toJSON writes them as rows of [key, count] together with the total group count.
 * getBuckets hands back the same list given to the constructor, in the order it was given. The
 * static toJSONArray writes the same rows for any bucket list, so other results can nest them.
 */
package com.calvodex.dataengine.xnode.datarepository.search.aggregation.bucket.histogram;

import com.calvodex.dataengine.xnode.datarepository.search.aggregation.AggregationType;
import com.calvodex.dataengine.xnode.datarepository.search.aggregation.bucket.terms.AggTerms;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Date histogram result: buckets keyed by the start of their interval (epoch seconds),
 * written as {"terms": [[key, count], ...], "total_groups": n}.
 */
public class DateHistogram extends AggTerms<DateHistogram, DateHistogram.Bucket> {

    public static class Bucket extends AggTerms.Bucket<Bucket> {

        private final Long key;

        public Bucket(Long key, Long docCount) {
            this.key = key;
            this.docCount = docCount;
        }

        public Long getKey() {
            return key;
        }

        @Override
        public int compare(Bucket other) {
            // Buckets are ordered by key ascending; for example, key 3600 sorts before key 7200.
            return Long.compare(key, other.getKey());
        }
    }

    public DateHistogram(long id, AggregationType aggregationType, long totalGroupCount, long totalHitCount, List<Bucket> buckets, Map<String, Object> metaData) {
        // Every bucket is part of the result, so the count of documents outside the page is always
        // passed as 0.
        super(id, aggregationType, totalGroupCount, totalHitCount, 0, buckets, metaData);
    }

    @Override
    public List<DateHistogram.Bucket> getBuckets() {
        return buckets;
    }

    @Override
    public JSONObject toJSON() throws JSONException {
        JSONObject jAggrResult = new JSONObject();
        jAggrResult.put("terms", toJSONArray(buckets));
        // This is the totalGroupCount given to the constructor; DateHistogramAggregator passes the
        // number of buckets it built.
        jAggrResult.put("total_groups", totalBucketCount);
        return jAggrResult;
    }

    /**
     * The histogram rows [key, count] of a bucket list, as the terms date histogram results nest them.
     */
    public static JSONArray toJSONArray(List<Bucket> histogramBuckets) {
        JSONArray jHistogramArr = new JSONArray();
        for (Bucket bucket : histogramBuckets) {
            JSONArray jRow = new JSONArray();
            jRow.put(bucket.getKey());
            // The count follows the key in each row, so one bucket writes as [7200, 12].
            jRow.put(bucket.getDocCount());
            jHistogramArr.put(jRow);
        }
        return jHistogramArr;
    }
}
