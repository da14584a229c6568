package com.calvodex.dataengine.xnode.datarepository.search.aggregation.bucket.terms;

import com.calvodex.dataengine.xnode.datarepository.search.aggregation.bucket.BucketPriorityQueue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Picks the page of buckets offset to offset + size - 1 in the comparator's order, keeping no more
 * than offset + size buckets in the queue.
 */
final class BucketsPage {

    private BucketsPage() {
    }

    static <B> List<B> select(List<B> candidates, Comparator<? super B> comparator, int offset, int size) {
        // Never more than the candidates. The sum is taken in long so offset + size cannot
        // overflow int.
        final int queueSize = (int) Math.min(candidates.size(), (long) offset + size);
        final BucketPriorityQueue<B> ordered = new BucketPriorityQueue<>(queueSize, comparator);
        for (B bucket : candidates) {
            ordered.insertWithOverflow(bucket);
        }
        // The worst buckets are popped first, so the page is filled from its end; the best offset
        // buckets stay in the queue.
        final int pageSize = Math.max(0, ordered.size() - offset);
        // Prefilled with nulls so that set can place buckets from the end. An offset at or past
        // the queue size gives an empty page.
        final List<B> page = new ArrayList<>(Collections.nCopies(pageSize, (B) null));
        for (int i = pageSize - 1; i >= 0; i--) {
            page.set(i, ordered.pop());
        }
        return page;
    }
}
