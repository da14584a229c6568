/*
 * Groups documents by the global ordinal of a string field, computes one or more numeric
 * statistics per group and returns the top groups as StringTerms. For each segment,
 * getLeafCollector fetches global ordinals, grows one stats store per StatsType and opens a double
 * reader per stats field. The collector it returns calls collectStatsArray, gated by isValidTime
 * when businessHourType is 1 or 2. Index i of statsValuesSource is always paired with index i of
 * statsType. buildAggregation ranks the non-empty groups and a no-term group, applies offset() and
 * size(), and attaches each kept group's list of stat values to its result bucket.
 */
package com.calvodex.dataengine.xnode.datarepository.search.aggregation.bucket.terms;

import com.calvodex.dataengine.commons.utils.StatsType;
import com.calvodex.dataengine.xnode.datarepository.search.SearchContext;
import com.calvodex.dataengine.xnode.datarepository.search.aggregation.AggregationResult;
import com.calvodex.dataengine.xnode.datarepository.search.aggregation.ValuesSource;
import com.calvodex.dataengine.xnode.datarepository.search.aggregation.bucket.BucketPriorityQueue;
import com.calvodex.dataengine.xnode.datarepository.search.aggregation.bucket.BucketsStatsAggregator;
import com.calvodex.dataengine.xnode.datarepository.search.aggregation.bucket.LeafBucketCollector;
import com.calvodex.dataengine.xnode.datarepository.search.aggregation.fielddata.FieldDocValues;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.lucene.index.DocValues;
import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.index.SortedDocValues;
import org.apache.lucene.index.SortedNumericDocValues;
import org.apache.lucene.util.ArrayUtil;
import org.apache.lucene.util.BytesRef;

public class GlobalOrdinalsStringTermsStatsAggregator extends BucketsStatsAggregator {

	private final ValuesSource.Bytes.WithOrdinals valuesSource;
	private SortedDocValues globalOrds;
	/**
	 * Stat i reads its values from source i, in step with statsType.
	 */
	private List<ValuesSource.Numeric> statsValuesSource;
	private List<StatsType> statsType;

	/**
	 * Counts each collected document once, however many stats are computed for it.
	 */
	private long totalHitCount;
	private long totalGroupCount = 0;


	public GlobalOrdinalsStringTermsStatsAggregator(ValuesSource.Bytes.WithOrdinals valuesSource,List<ValuesSource.Numeric> statsValuesSource,List<StatsType> statsType, SearchContext context,
			Map<String, Object> metaData) throws IOException
	{
		// The base is told how many stat slots to keep per bucket.
		super(context, metaData, statsType.size());
		this.valuesSource = valuesSource;
		this.statsValuesSource = statsValuesSource;
		this.statsType = statsType;
		this.totalHitCount = 0;
		this.totalGroupCount = 0;
	}

	protected long getBucketOrd(long termOrd) {
		return termOrd;
	}

	@Override
	public LeafBucketCollector getLeafCollector(LeafReaderContext ctx) throws IOException {
		
		globalOrds = valuesSource.globalOrdinalsValues(ctx);

		for(int i=0;i<statsType.size();i++)
		{
			// Each stat index gets its own store sized to the distinct term count, so every
			// ordinal from this segment fits.
			growStatsBucket(i,globalOrds.getValueCount(), statsType.get(i));
		}
		
		final ArrayList<FieldDocValues> statDocValues = new ArrayList<>();
        
        for(int i = 0; i < statsValuesSource.size(); i++) {
            // One reader per stats field, kept in the same order as statsType.
            statDocValues.add(i,statsValuesSource.get(i).doubleValues(ctx));
        }

        // Types 1 and 2 add the filter-field check; a document it rejects adds to no stat and is
        // not counted in totalHitCount.
        if(businessHourType != null && (businessHourType == 1 || businessHourType == 2)) {
        	
        	final SortedNumericDocValues filterDocValues = DocValues.getSortedNumeric(ctx.reader(), filterField);
        	
			return new LeafBucketCollector(ctx)
			{

				@Override
				public void collect(int doc) throws IOException 
				{
					if(isValidTime(filterDocValues,doc))
						collectStatsArray(statDocValues,doc);
				}

				};

		}
		
		return new LeafBucketCollector(ctx) {
			@Override
			public void collect(int doc) throws IOException {

				collectStatsArray(statDocValues,doc);
			}

		};
	}
	/**
	 * For every stat index i, adds the document's value to stat i of its term's bucket, or to the
	 * no-term bucket when the doc has no ordinal; the ordinal comes from the shared globalOrds, so
	 * doc must belong to the segment those ordinals were last opened for.
	 */
	public void collectStatsArray(ArrayList<FieldDocValues> statDocValues,int doc) throws IOException
	{

            int ord = -1;

            for(int i = 0; i < statDocValues.size(); i++) {

                Double statFieldValue = (Double) statDocValues.get(i).get(doc);

                if(globalOrds.advanceExact(doc))
                    ord = globalOrds.ordValue();

                if(ord >= 0)
                    collectExistingStatsBucket(i,ord,statsType.get(i),statFieldValue);

                else
                    collectNullStatsBucket(i,statsType.get(i),statFieldValue);
            }

		// Incremented once per document, outside the per-stat loop.
		totalHitCount++;

	}
	protected static void copy(BytesRef from, BytesRef to) {
		if (to.bytes.length < from.length) {
			to.bytes = new byte[ArrayUtil.oversize(from.length, 1)];
		}
		to.offset = 0;
		to.length = from.length;
		System.arraycopy(from.bytes, from.offset, to.bytes, 0, from.length);
	}

	public boolean needsScores() { return false; }

	@Override
	public AggregationResult buildAggregation() throws IOException {
		final StringTerms.Bucket[] list;
		long otherDocCount = 0;
		// No segment was collected, so an empty result carrying the current totals is returned.
		if (globalOrds == null) { 
			return new StringTerms(id(),aggregationType(),totalGroupCount,totalHitCount, 0, new ArrayList<>(), metaData());
		}
		// Capacity covers the skipped offset plus one page, capped by the bucket count: 50
		// buckets, offset 10 and size 20 give 30.
		final int size = (int) Math.min(getBucketCount(), offset() + size());
		totalGroupCount = 0;
		final BucketPriorityQueue<OrdBucket> ordered = new BucketPriorityQueue<>(size, sortOrder().comparator(this));
		OrdBucket spare = new OrdBucket(-1, 0);
		Long bucketDocCount;
		double statsBucketValue;
		int statslen = statsType.size();
		
		for (long globalTermOrd = 0; globalTermOrd < globalOrds.getValueCount(); ++globalTermOrd) 
		{
			long bucketOrd = getBucketOrd(globalTermOrd);
			bucketDocCount = bucketOrd < 0 ? 0 : getBucketDocCount((int) bucketOrd);
			// Empty terms are skipped and not counted in totalGroupCount.
			if (bucketDocCount == 0) continue;

			spare.globalOrd = globalTermOrd;
			spare.bucketOrd = bucketOrd;
			// With 3 stats a stored count of 12 becomes a docCount of 4; integer division drops
			// any remainder.
			spare.docCount = bucketDocCount/statslen; //divided with stats count
			
			// Each candidate gets a new list, because an inserted spare is kept by the queue and
			// must not share its stats.
			spare.statsArr = new ArrayList<Double>();
			for(int istats = 0; istats<statslen; istats++)
			{
			    // A negative ordinal yields 0 instead of reading the store.
			    statsBucketValue = bucketOrd < 0 ? 0 : getStatsBucketValue(istats,(int)bucketOrd, statsType.get(istats));
			    spare.statsArr.add(statsBucketValue);
			}

			otherDocCount += spare.docCount;
			// insertWithOverflow returns null while the queue has room, otherwise the displaced
			// entry, which becomes the next spare.
			spare = ordered.insertWithOverflow(spare);
			if (spare == null) spare = new OrdBucket(-1, 0);
            totalGroupCount++;
		}

		// The no-term group competes with the terms like any other entry and takes its stats from
		// the null stats store.
		if (getNullBucketDocCount()!=0)
		{
			spare = new OrdBucket(-1, 0);
			spare.globalOrd = -1;
			spare.bucketOrd=-1;
			spare.docCount=getNullBucketDocCount()/statslen;//divided with stats count
			spare.statsArr=new ArrayList<Double>();
			for(int istats = 0; istats<statslen; istats++)
			{
				spare.statsArr.add(getNullStatsBucketValue(istats,statsType.get(istats)));
			}
			otherDocCount += spare.docCount;
			spare = ordered.insertWithOverflow(spare);
            totalGroupCount++;
		}

		// Get the top buckets
		final int actualSize = Math.min(size(), ordered.size()-offset() < 0?0:ordered.size()-offset());
		list = new StringTerms.Bucket[actualSize];
		int listIndex = actualSize - 1;
		// Pops ordered.size()-offset() entries and fills list from its last slot back to 0; the
		// offset() entries left in the queue are not emitted.
		for (int i = ordered.size() - 1; i >= offset(); --i) {
			final OrdBucket bucket = ordered.pop();
			BytesRef scratch = new BytesRef();
			if(bucket.globalOrd == -1 )
				scratch = null;
			else copy(globalOrds.lookupOrd((int) bucket.globalOrd), scratch);
			list[listIndex] = new StringTerms.Bucket(scratch, bucket.docCount);
			// The stats list travels with its entry, so the values stay aligned with the key.
			list[listIndex].statsArr=bucket.getStatsArr();
			list[listIndex].bucketOrd = bucket.bucketOrd;
			otherDocCount -= list[listIndex].docCount;
			listIndex--;
		}
		return new StringTerms(id(),aggregationType(), totalGroupCount,totalHitCount, otherDocCount, Arrays.asList(list), metaData());
	}


	/**
	 * Queue entry for one term: globalOrd keeps the ordinal for the key lookup, and compare orders
	 * entries by ordinal.
	 */
	static class OrdBucket extends AggTerms.Bucket<OrdBucket> {
		long globalOrd;

		OrdBucket(long globalOrd, long docCount) {
			this.globalOrd = globalOrd;
		}

		@Override
		public int compare(OrdBucket other) {
			return Long.compare(globalOrd, other.globalOrd);
		}
	}
}
