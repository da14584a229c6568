/*
 * Builds long-keyed ConcurrentHashMaps whose concurrency level scales with the processor count.
 */
package com.calvodex.dataengine.commons.concurrent;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Factories for the concurrent collections the connectors share between their threads.
 */
public class ConcurrentCollections {

    /**
     * At least 16, otherwise four per available processor: 2 processors give 16, and 8 give 32.
     */
    private static final int AGGRESSIVE_CONCURRENCY_LEVEL = Math.max(16, Runtime.getRuntime().availableProcessors() * 4);

    private ConcurrentCollections() {
    }

    public static <V> ConcurrentMapLong<V> newConcurrentMapLongWithAggressiveConcurrency() {
        return new ConcurrentHashMapLong<>(AGGRESSIVE_CONCURRENCY_LEVEL);
    }

    private static class ConcurrentHashMapLong<V> extends ConcurrentHashMap<Long, V> implements ConcurrentMapLong<V> {
        private static final long serialVersionUID = 1L;

        ConcurrentHashMapLong(int concurrencyLevel) {
            // Initial capacity 16 and load factor 0.75 are the ConcurrentHashMap defaults; only
            // the concurrency level differs.
            super(16, 0.75f, concurrencyLevel);
        }
    }
}
