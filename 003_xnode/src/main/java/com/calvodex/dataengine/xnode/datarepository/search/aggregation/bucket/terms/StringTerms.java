package com.calvodex.dataengine.xnode.datarepository.search.aggregation.bucket.terms;

import com.calvodex.dataengine.xnode.datarepository.search.aggregation.AggregationType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.lucene.util.BytesRef;

/**
 * Terms result keyed by string terms, written as ObjectTerms is; the bucket of documents without a
 * term has a null term. The term is copied out of the looked-up bytes when the bucket is made.
 */
public class StringTerms extends ObjectTerms {

    public static class Bucket extends ObjectTerms.Bucket {

        public Bucket(BytesRef term, long docCount) {
            // The term is decoded into a new String here, so the bucket keeps no reference to the
            // BytesRef buffer. A null term stays null for the bucket of documents without a term.
            super(term == null ? null : term.utf8ToString(), docCount);
        }
    }

    public StringTerms(long id, AggregationType aggregationType, long totalGroupCount, long totalHitCount, long otherDocCount, List<? extends ObjectTerms.Bucket> buckets, Map<String, Object> metaData) {
        // The buckets are copied into a new list, so later adds or removes on the caller's list do
        // not reach this result.
        super(id, aggregationType, totalGroupCount, totalHitCount, otherDocCount, new ArrayList<>(buckets), metaData);
    }
}
