package com.calvodex.dataengine.xnode.datarepository.search.aggregation;

import com.calvodex.dataengine.commons.datarepository.DRFieldDataType;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The built result of one aggregator; toJSON gives the "aggr_result" object of the search response.
 */
public abstract class AggregationResult {

    private final long id;
    private final AggregationType aggregationType;
    private final Map<String, Object> metaData;

    protected AggregationResult(long id, AggregationType aggregationType, Map<String, Object> metaData) {
        this.id = id;
        this.aggregationType = aggregationType;
        this.metaData = metaData;
    }

    public long id() {
        return id;
    }

    public AggregationType aggregationType() {
        return aggregationType;
    }

    public Map<String, Object> metaData() {
        return metaData;
    }

    public abstract JSONObject toJSON() throws JSONException;

    /**
     * Appends stats values in the format LongTerms uses: a plain number string, without a fraction
     * for integral fields (unless the value has one, as an average can), and "" for a stat that
     * saw no value (an infinity, or NaN for an average of nothing). The field types come from the
     * "stats_field_data_type" meta data, in stats order.
     */
    @SuppressWarnings("unchecked")
    protected void putStats(JSONArray row, List<Double> stats) {
        // The meta data value must be a list of DRFieldDataType. A different element type fails
        // with ClassCastException when read below.
        List<DRFieldDataType> statFieldsDataType = metaData == null ? null : (List<DRFieldDataType>) metaData.get("stats_field_data_type");
        for (int i = 0; i < stats.size(); i++) {
            Double value = stats.get(i);
            // Null also writes "", so the row always gets exactly one entry per stat.
            if (value == null || value.isInfinite() || value.isNaN()) {
                row.put("");
                continue;
            }
            // valueOf goes through Double.toString, so 0.1 stays "0.1" rather than its long binary
            // expansion.
            BigDecimal decimal = BigDecimal.valueOf(value.doubleValue());
            // A missing or too short type list leaves the stat unformatted, as for a floating
            // field.
            DRFieldDataType dataType = statFieldsDataType != null && i < statFieldsDataType.size() ? statFieldsDataType.get(i) : null;
            // On an integral field 42.0 gives "42" while 42.5 keeps "42.5". On a floating field
            // 42.0 stays "42.0".
            if (dataType != null && !dataType.hasFloatingPoint() && decimal.stripTrailingZeros().scale() <= 0) {
                row.put(decimal.setScale(0).toPlainString());
            } else {
                row.put(decimal.toPlainString());
            }
        }
    }
}
