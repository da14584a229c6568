package com.calvodex.dataengine.xnode.datarepository.search.aggregation.bucket;

import java.util.Comparator;

import org.apache.lucene.util.PriorityQueue;

/**
 * Keeps the best size buckets in the comparator's order (the bucket the comparator puts first is
 * the best); the head, and so the first one popped, is the worst kept bucket.
 */
public class BucketPriorityQueue<B> extends PriorityQueue<B> {

    private final Comparator<? super B> comparator;

    public BucketPriorityQueue(int size, Comparator<? super B> comparator) {
        super(size);
        this.comparator = comparator;
    }

    @Override
    protected boolean lessThan(B a, B b) {
        // The order is inverted so Lucene's least element is the worst bucket. It sits at the head
        // and is evicted first when the queue overflows.
        return comparator.compare(a, b) > 0;
    }
}
