package com.calvodex.dataengine.xnode.datarepository.search.aggregation.bucket.terms;

import com.calvodex.dataengine.xnode.datarepository.search.aggregation.AggregationType;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Terms summary result. The buckets are the rows of the page: one per value combination of all
 * the grouped fields (prime fields first), written like terms rows [values..., count, stats...].
 * The prime buckets summarise the prime groups those rows belong to, in row order, as
 * [prime values..., count, bucket count, stats...]. total_groups counts every row that passed the
 * filters. Written as {"terms": [...], "summary": [...], "total_groups": n}.
 */
public class TermsSummary extends AggTerms<TermsSummary, TermsSummary.Bucket> {

    /**
     * One row: term holds the values of every grouped field, prime field first, in the order they
     * are written.
     */
    public static class Bucket extends AggTerms.Bucket<Bucket> {

        List<String> term;

        public Bucket(List<String> term, long docCount) {
            this.term = term;
            this.docCount = docCount;
        }

        public List<String> getTerm() {
            return term;
        }

        @Override
        public int compare(Bucket other) {
            return compareTerms(term, other.getTerm());
        }
    }

    /**
     * One prime group: its prime term, document count, number of row buckets and stats over all its
     * rows, and its rows.
     */
    public static class PrimeBucket extends AggTerms.Bucket<PrimeBucket> {

        /**
         * The prime value as primeTerm returned it; may be null for the group of documents without
         * a prime term.
         */
        Object term;
        /**
         * The group's full row count, even when only some of its rows are on the page.
         */
        long bucketCount;
        /**
         * Every row of the group, sorted, not only the rows that made the page.
         */
        List<Bucket> rows;

        public PrimeBucket(Object term, long docCount, long bucketCount, List<Bucket> rows) {
            this.term = term;
            this.docCount = docCount;
            this.bucketCount = bucketCount;
            this.rows = rows;
        }

        public Object getTerm() {
            return term;
        }

        public long getBucketCount() {
            return bucketCount;
        }

        public List<Bucket> getRows() {
            return rows;
        }

        @Override
        public int compare(PrimeBucket other) {
            return compareTerms(term, other.getTerm());
        }
    }

    private final List<PrimeBucket> primeBuckets;

    public TermsSummary(long id, AggregationType aggregationType, long totalGroupCount, long totalHitCount, long otherDocCount, List<Bucket> buckets, List<PrimeBucket> primeBuckets, Map<String, Object> metaData) {
        super(id, aggregationType, totalGroupCount, totalHitCount, otherDocCount, buckets, metaData);
        this.primeBuckets = primeBuckets;
    }

    @Override
    public List<TermsSummary.Bucket> getBuckets() {
        return buckets;
    }

    public List<PrimeBucket> getPrimeBuckets() {
        return primeBuckets;
    }

    @Override
    public JSONObject toJSON() throws JSONException {
        JSONArray jResultArr = new JSONArray();
        for (TermsSummary.Bucket buck : getBuckets()) {
            JSONArray jColValueArr = new JSONArray();
            putTerm(jColValueArr, buck.getTerm());
            jColValueArr.put(buck.getDocCount());
            // Without stats a row is written as [values..., count] only.
            if (buck.getStatsArr() != null) {
                putStats(jColValueArr, buck.getStatsArr());
            }
            jResultArr.put(jColValueArr);
        }
        JSONArray jSummaryArr = new JSONArray();
        // Only groups with at least one row on the page are listed, in the order their rows
        // appear.
        for (PrimeBucket prime : primeBuckets) {
            JSONArray jColValueArr = new JSONArray();
            putTerm(jColValueArr, prime.getTerm());
            jColValueArr.put(prime.getDocCount());
            // The bucket count sits between count and stats, so a summary entry has one column
            // more than a terms row.
            jColValueArr.put(prime.getBucketCount());
            if (prime.getStatsArr() != null) {
                putStats(jColValueArr, prime.getStatsArr());
            }
            jSummaryArr.put(jColValueArr);
        }
        JSONObject jAggrResult = new JSONObject();
        jAggrResult.put("terms", jResultArr);
        jAggrResult.put("summary", jSummaryArr);
        jAggrResult.put("total_groups", totalBucketCount);
        return jAggrResult;
    }
}
