/*
 * Result of a terms aggregation over long values, holding one bucket per term with its document
 * count and, for the stats variant, a list of statistics. toJSON writes each bucket as an array of
 * term and count, then one string per statistic when the type is LONG_TERMS_STATS_AGGREGATION, and
 * puts these arrays under terms next to total_groups.
 */
package com.calvodex.dataengine.xnode.datarepository.search.aggregation.bucket.terms;

import com.calvodex.dataengine.commons.datarepository.DRFieldDataType;
import com.calvodex.dataengine.xnode.datarepository.search.aggregation.AggregationType;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LongTerms extends AggTerms<LongTerms, LongTerms.Bucket>
{
	/**
	 * Bucket object to store field values.
	 */
	public static class Bucket extends AggTerms.Bucket<Bucket>
	{
		Long term;

        public Bucket(Long term)
        {
            this.term = term;
        }
        public Bucket(Long term, Long count)
        {
            this.term = term;
			this.docCount = count;
        }

        public Long getTerm()
        {
            return term;
        }

		@Override
		public int compare(Bucket other) 
		{
			// Null terms sort before any value: a null term against 5 gives -1, two nulls are
			// equal, and otherwise the order is numeric.
			return this.term == null && other.getTerm() == null ? 0 : this.term == null ? -1 : other.getTerm() == null ? 1 : Long.compare(this.term, other.getTerm());
		}
	}

	public LongTerms(long id, AggregationType aggregationType, long totalGroupCount, long totalHitCount, List<Bucket> buckets, Map<String, Object> metaData)
	{
		// The other-documents count is passed as 0 for this result.
		super(id, aggregationType, totalGroupCount, totalHitCount, 0, buckets, metaData);
	}

	@Override
	public List<LongTerms.Bucket> getBuckets()
	{
		return buckets;
	}

	@Override
	public JSONObject toJSON() throws JSONException
	{
		JSONArray jResultArr = new JSONArray();
		JSONArray jColValueArr = null;
		boolean statsFieldHasFloatingPoint = false;
		for(LongTerms.Bucket buck: getBuckets()){
			jColValueArr = new JSONArray();
			jColValueArr.put(buck.getTerm());
			jColValueArr.put(buck.getDocCount());
			if(aggregationType() == AggregationType.LONG_TERMS_STATS_AGGREGATION){
				ArrayList<Double> stats = buck.getStatsArr();
				// metaData supplies one data type per statistic, read at the same index as stats.
				ArrayList<DRFieldDataType> statFieldsDataType = (ArrayList<DRFieldDataType>) metaData().get("stats_field_data_type");

				for(int i=0;i<stats.size();i++) {
				    // Infinite statistics are written as an empty string.
				    if(stats.get(i) == Double.NEGATIVE_INFINITY || stats.get(i) == Double.POSITIVE_INFINITY){
                        jColValueArr.put("");
                    } else {
                        // An integral field with 5.0 writes 5 and with 2.5 writes 2.5, while a
                        // floating-point field with 5.0 writes 5.0; the fraction check matters
                        // because setScale(0) without a rounding mode throws on 2.5.
                        statsFieldHasFloatingPoint = statFieldsDataType.get(i).hasFloatingPoint() || stats.get(i) % 1 != 0;

                        // Plain string without scientific notation; whole values of integral fields are written without a fraction
                        jColValueArr.put(statsFieldHasFloatingPoint ?
                                BigDecimal.valueOf(stats.get(i).doubleValue()).toPlainString() :
                                BigDecimal.valueOf(stats.get(i).doubleValue()).setScale(0).toPlainString());
                    }
				}
			}
			jResultArr.put(jColValueArr);
		}
		JSONObject jAggrResult = new JSONObject();
		jAggrResult.put("terms", jResultArr);
		// total_groups reports totalBucketCount from the parent, not the number of buckets written
		// above.
		jAggrResult.put("total_groups", totalBucketCount);
		return jAggrResult;

	}
}
