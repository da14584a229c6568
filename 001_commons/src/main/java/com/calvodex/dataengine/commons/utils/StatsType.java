/*
 * Names four statistic kinds: minimum, maximum, sum and average.
 */
package com.calvodex.dataengine.commons.utils;

public enum StatsType {
    MIN,
    MAX,
    SUM,
    AVG;
}
