package com.calvodex.dataengine.commons.concurrent;

import java.util.concurrent.ConcurrentMap;

/**
 * A concurrent map keyed by long ids.
 */
public interface ConcurrentMapLong<V> extends ConcurrentMap<Long, V> {
}
