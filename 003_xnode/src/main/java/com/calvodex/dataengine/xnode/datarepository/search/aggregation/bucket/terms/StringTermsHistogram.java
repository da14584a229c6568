package com.calvodex.dataengine.xnode.datarepository.search.aggregation.bucket.terms;

import com.calvodex.dataengine.xnode.datarepository.search.aggregation.AggregationType;
import com.calvodex.dataengine.xnode.datarepository.search.aggregation.bucket.histogram.DateHistogram;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.lucene.util.BytesRef;

/**
 * Terms date histogram result keyed by string terms, written as ObjectTermsHistogram is. The term is
 * copied out of the looked-up bytes when the bucket is made.
 */
public class StringTermsHistogram extends ObjectTermsHistogram {

    public static class Bucket extends ObjectTermsHistogram.Bucket {

        public Bucket(BytesRef term, long docCount, List<DateHistogram.Bucket> histogramBuckets) {
            // The term is decoded into a new String here, so the bucket keeps no reference to the
            // BytesRef buffer. A null term stays null, and the histogram buckets are passed on as
            // they are.
            super(term == null ? null : term.utf8ToString(), docCount, histogramBuckets);
        }
    }

    public StringTermsHistogram(long id, AggregationType aggregationType, long totalGroupCount, long totalHitCount, long otherDocCount, List<? extends ObjectTermsHistogram.Bucket> buckets, Map<String, Object> metaData) {
        // The buckets are copied into a new list, so later adds or removes on the caller's list do
        // not reach this result.
        super(id, aggregationType, totalGroupCount, totalHitCount, otherDocCount, new ArrayList<>(buckets), metaData);
    }
}
