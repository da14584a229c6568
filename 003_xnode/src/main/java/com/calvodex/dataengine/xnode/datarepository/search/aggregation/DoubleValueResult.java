package com.calvodex.dataengine.xnode.datarepository.search.aggregation;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Single value of a min, max, sum or avg aggregation, written as {"value": v}; a value that was never
 * set (an infinity, or NaN for an average of nothing) is written as "".
 */
public class DoubleValueResult extends AggregationResult {

    private final double value;

    public DoubleValueResult(long id, AggregationType aggregationType, double value) {
        // No meta data, so values are not formatted through putStats.
        super(id, aggregationType, null);
        this.value = value;
    }

    public double value() {
        return value;
    }

    @Override
    public JSONObject toJSON() throws JSONException {
        JSONObject jAggrResult = new JSONObject();
        // org.json refuses non-finite doubles with a JSONException, so these are written as "".
        if (Double.isInfinite(value) || Double.isNaN(value)) {
            jAggrResult.put("value", "");
        } else {
            jAggrResult.put("value", value);
        }
        return jAggrResult;
    }
}
