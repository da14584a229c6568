package com.calvodex.dataengine.xnode.datarepository.search.aggregation;

import com.calvodex.dataengine.commons.utils.StatsType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Result of a stats aggregation: one value per stats type, written as {"stats": [...], "total_hits": n}.
 * The collector sums for AVG, so the average is taken here over the collected hits.
 */
public class MultiStatsResult extends AggregationResult {

    private final ArrayList<Double> statsValues;
    private final List<StatsType> statsType;
    private final long totalHitCount;

    public MultiStatsResult(long id, AggregationType aggregationType, ArrayList<Double> statsValues, List<StatsType> statsType, long totalHitCount, Map<String, Object> metaData) {
        super(id, aggregationType, metaData);
        this.statsValues = statsValues;
        this.statsType = statsType;
        this.totalHitCount = totalHitCount;
    }

    @Override
    public JSONObject toJSON() throws JSONException {
        // The averages go into a copy, so statsValues stays a sum and repeated toJSON calls do not
        // divide twice.
        List<Double> stats = new ArrayList<>(statsValues.size());
        for (int i = 0; i < statsValues.size(); i++) {
            // statsType must have an entry for each value; a shorter list throws
            // IndexOutOfBoundsException.
            if (statsType.get(i) == StatsType.AVG) {
                // No hit gives NaN, which is written as "".
                stats.add(statsValues.get(i) / totalHitCount);
            } else {
                stats.add(statsValues.get(i));
            }
        }
        JSONArray jStatsArr = new JSONArray();
        putStats(jStatsArr, stats);
        JSONObject jAggrResult = new JSONObject();
        jAggrResult.put("stats", jStatsArr);
        jAggrResult.put("total_hits", totalHitCount);
        return jAggrResult;
    }
}
