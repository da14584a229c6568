package com.calvodex.dataengine.xnode.datarepository.search.aggregation.bucket.terms;

import com.calvodex.dataengine.xnode.datarepository.search.aggregation.AggregationType;

import java.util.List;
import java.util.Map;

import org.apache.lucene.util.BytesRef;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Terms result keyed by string terms, written as {"terms": [[term, count, stats...], ...],
 * "total_groups": n}; the bucket of documents without a term has a null term.
 */
public class StringTerms extends AggTerms<StringTerms, StringTerms.Bucket> {

    public static class Bucket extends AggTerms.Bucket<Bucket> {

        BytesRef term;

        public Bucket(BytesRef term, long docCount) {
            this.term = term;
            this.docCount = docCount;
        }

        public BytesRef getTerm() {
            return term;
        }

        @Override
        public int compare(Bucket other) {
            // Null terms sort before every other term; BytesRef order is the terms' sorted order.
            return term == null && other.getTerm() == null ? 0 : term == null ? -1 : other.getTerm() == null ? 1 : term.compareTo(other.getTerm());
        }
    }

    public StringTerms(long id, AggregationType aggregationType, long totalGroupCount, long totalHitCount, long otherDocCount, List<Bucket> buckets, Map<String, Object> metaData) {
        super(id, aggregationType, totalGroupCount, totalHitCount, otherDocCount, buckets, metaData);
    }

    @Override
    public List<StringTerms.Bucket> getBuckets() {
        return buckets;
    }

    @Override
    public JSONObject toJSON() throws JSONException {
        JSONArray jResultArr = new JSONArray();
        for (StringTerms.Bucket buck : getBuckets()) {
            JSONArray jColValueArr = new JSONArray();
            putTerm(jColValueArr, buck.getTerm() == null ? null : buck.getTerm().utf8ToString());
            jColValueArr.put(buck.getDocCount());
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
