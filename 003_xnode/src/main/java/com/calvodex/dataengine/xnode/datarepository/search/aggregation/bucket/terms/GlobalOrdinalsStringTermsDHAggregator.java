/*
 * Groups documents by the global ordinal of a string field and, within each group, counts date
 * values into histogram keys, then returns the top groups as a StringTermsHistogram.
 * getLeafCollector runs once per segment. It fetches global ordinals, grows the per-ordinal
 * histogram storage and returns a collector that sends each document to its term's bucket or to a
 * no-term bucket; when businessHourType is 1 or 2, isValidTime gates the document first.
 * buildAggregation then ranks the non-empty term buckets and the no-term bucket in a
 * BucketPriorityQueue, applies offset() and size(), and turns each kept bucket's key-to-count map
 * into DateHistogram buckets. The hit and bucket totals pass between the two phases through
 * fields.
 */
package com.calvodex.dataengine.xnode.datarepository.search.aggregation.bucket.terms;

import com.calvodex.dataengine.commons.utils.DateTimeUnit;
import com.calvodex.dataengine.xnode.datarepository.search.SearchContext;
import com.calvodex.dataengine.xnode.datarepository.search.aggregation.AggregationResult;
import com.calvodex.dataengine.xnode.datarepository.search.aggregation.AggregationSortOrder;
import com.calvodex.dataengine.xnode.datarepository.search.aggregation.ValuesSource;
import com.calvodex.dataengine.xnode.datarepository.search.aggregation.bucket.BucketPriorityQueue;
import com.calvodex.dataengine.xnode.datarepository.search.aggregation.bucket.BucketsHistogramAggregator;
import com.calvodex.dataengine.xnode.datarepository.search.aggregation.bucket.LeafBucketCollector;
import com.calvodex.dataengine.xnode.datarepository.search.aggregation.bucket.histogram.DateHistogram;
import com.calvodex.dataengine.xnode.datarepository.search.aggregation.fielddata.FieldDocValues;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.lucene.index.DocValues;
import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.index.SortedDocValues;
import org.apache.lucene.index.SortedNumericDocValues;
import org.apache.lucene.util.ArrayUtil;
import org.apache.lucene.util.BytesRef;
import org.apache.lucene.util.CollectionUtil;
import org.joda.time.DateTimeField;
import org.joda.time.DateTimeZone;

public class GlobalOrdinalsStringTermsDHAggregator extends BucketsHistogramAggregator {

    protected final ValuesSource.Bytes.WithOrdinals valuesSource;
    private ValuesSource.Numeric dateValuesSource;
    protected SortedDocValues globalOrds;
    private DateTimeUnit unit;
    private DateTimeField field;
	private DateTimeZone timeZone;
	
	private long totalBucketCount = 0;
	private long totalHitCount = 0;

    public GlobalOrdinalsStringTermsDHAggregator(ValuesSource.Bytes.WithOrdinals valuesSource,ValuesSource.Numeric dateValuesSource, SearchContext context, DateTimeUnit  unit,DateTimeZone timeZone,
                                               Map<String, Object> metaData) throws IOException {

        super(context, metaData);
        this.valuesSource = valuesSource;

        this.dateValuesSource = dateValuesSource;
        
        this.unit = unit;
    	// Computed once from unit and the time zone; it is handed to the base together with every
    	// collected date value.
    	field = unit.field(timeZone);
    	this.timeZone = timeZone;
    	
    	// totalHitCount grows by one per collected document across all segments, while
    	// totalBucketCount is recomputed from scratch in buildAggregation.
    	totalHitCount = 0;
    	totalBucketCount = 0;
    }

    /**
     * Maps a global term ordinal to a bucket slot, one to one here; buildAggregation treats a
     * negative result from an override as an empty bucket.
     */
    protected long getBucketOrd(long termOrd) {
        return termOrd;
    }

	@Override
    public LeafBucketCollector getLeafCollector(LeafReaderContext ctx) throws IOException {
        // Replaces the previous segment's ordinals, and the collectors below read this field, so
        // buildAggregation uses whichever ordinals were set last for lookups and the ordinal
        // count.
        globalOrds = valuesSource.globalOrdinalsValues(ctx);
        // Sizes histogram storage to the distinct term count so every ordinal from this segment
        // has a slot.
        growHistogramBucket(globalOrds.getValueCount());
        
        FieldDocValues dateDocValues = dateValuesSource.longValues(ctx);
        
    	// Types 1 and 2 add the filter-field check; a document it rejects is neither bucketed nor
    	// counted in totalHitCount.
    	if(businessHourType != null && (businessHourType == 1 || businessHourType == 2)) {
    		
    		final SortedNumericDocValues filterDocValues = DocValues.getSortedNumeric(ctx.reader(), filterField);
    		
			return new LeafBucketCollector(ctx)
			{
				@Override
				public void collect(int doc) throws IOException 
				{
					if(isValidTime(filterDocValues,doc))
					{
						// -1 marks a document with no value for the term field; advanceExact
						// reports whether the doc has one.
						int ord = -1;
				       	if(globalOrds.advanceExact(doc))
					 	ord = globalOrds.ordValue();
				       	
				       // The date is read even for no-term documents, so they still land under a
				       // histogram key in the null bucket.
				       Long dateValue = (Long)dateDocValues.get(doc);
				       
				       if (ord >= 0) 
				       {
				           collectExistingHistogramBucket(ord,field,dateValue);
				       }
				       else
				       {
				       	collectNullHistogramBucket(field,dateValue);
				       }
					   
					   totalHitCount++;					}
					  }
					 };
		}
    	
        return new LeafBucketCollector(ctx) {
            @Override
            public void collect(int doc) throws IOException {
               
               int ord = -1;
              	if(globalOrds.advanceExact(doc))
			 	ord = globalOrds.ordValue();
              	
              Long dateValue = (Long)dateDocValues.get(doc);
              
              if (ord >= 0) 
              {
                  collectExistingHistogramBucket(ord,field,dateValue);
              }
              else
              {
              	collectNullHistogramBucket(field,dateValue);
              }
              
              totalHitCount++;
            }
        };
    }
	
	/**
	 * Copies from's bytes into to at offset 0 and reallocates to.bytes with Lucene's oversize
	 * growth only when it is too small; a new BytesRef starts with an empty array, so its first
	 * copy allocates.
	 */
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
    public 	AggregationResult buildAggregation() throws IOException {
        final StringTermsHistogram.Bucket[] list;
        long otherDocCount = 0;
        // No segment was collected, so an empty result carrying the current totals is returned.
        if (globalOrds == null) { 
            return new StringTermsHistogram(id(),aggregationType(),totalBucketCount,totalHitCount, 0, new ArrayList<>(), metaData());
        }
        // Queue capacity covers the skipped offset plus one page, capped by the bucket count: with
        // 50 buckets, offset 10 and size 20 it is 30.
        final int size = (int) Math.min(getBucketCount(), offset() + size());

    	totalBucketCount = 0;
        final BucketPriorityQueue<OrdBucket> ordered = new BucketPriorityQueue<>(size, sortOrder().comparator(this));
        OrdBucket spare = new OrdBucket(-1, 0);
        
        for (long globalTermOrd = 0; globalTermOrd < globalOrds.getValueCount(); ++globalTermOrd) {
            long bucketOrd = getBucketOrd(globalTermOrd);
            long bucketDocCount = bucketOrd < 0 ? 0 : getBucketDocCount((int) bucketOrd);
            // Terms with no collected documents are neither ranked nor counted in
            // totalBucketCount.
            if (bucketDocCount == 0) continue;

            spare.globalOrd = globalTermOrd;
            spare.bucketOrd = bucketOrd;
            spare.docCount = bucketDocCount;
            totalBucketCount++;
            // otherDocCount first sums every non-empty bucket; the counts of emitted buckets are
            // subtracted later, leaving the documents of buckets that were cut.
            otherDocCount += spare.docCount;
            // insertWithOverflow returns null while the queue has room, and otherwise the entry
            // that dropped out, which is reused as the next spare.
            spare = ordered.insertWithOverflow(spare);
            if (spare == null) spare = new OrdBucket(-1, 0);
        }
        
		// The no-term bucket uses ordinal -1 and competes for a place like any term; its count is
		// added to otherDocCount like a term's.
		if (getNullBucketDocCount() != 0) 
		{
	    	spare = new OrdBucket(-1, 0);
	        spare.globalOrd = -1;
	        spare.bucketOrd = -1;
	        spare.docCount=getNullBucketDocCount();
	        otherDocCount += spare.docCount;
	        spare = ordered.insertWithOverflow(spare);
	        totalBucketCount++;
	    }

        // Entries past the offset, capped at size() and never negative: 30 queued with offset 10
        // and size 20 gives 20, while 3 queued with offset 5 gives 0 and the loop below does not
        // run.
        final int actualSize = Math.min(size(), ordered.size()-offset() < 0?0:ordered.size()-offset());
        list = new StringTermsHistogram.Bucket[actualSize];
        
        int listIndex = actualSize - 1;
        // Pops ordered.size()-offset() entries and fills list from its last slot back to 0; the
        // offset() entries left in the queue are not emitted.
        for (int i = ordered.size() - 1; i >= offset(); --i) { 
            final OrdBucket bucket = ordered.pop();
            BytesRef scratch = new BytesRef();
            // The no-term bucket gets a null key instead of copied bytes.
            if(bucket.globalOrd == -1)
            	scratch = null;
            else copy(globalOrds.lookupOrd((int) bucket.globalOrd), scratch);
            
            // For the no-term bucket the cast passes -1 as the ordinal.
            HashMap<Long, Long> histogramBucketMap = getHistogramBucket((int) bucket.globalOrd);
            
            final long totalHistogramBucketCount = histogramBucketMap.size();
            final List<DateHistogram.Bucket> histogramBuckets = new ArrayList<>((int)totalHistogramBucketCount);
            final Iterator<Long> it = histogramBucketMap.keySet().iterator();
            Long key;
            while(it.hasNext())
            {
            	key = it.next();
            	histogramBuckets.add(new DateHistogram.Bucket(key,histogramBucketMap.get(key)));
            }
            
            // Hash map keys come in no set order, so the histogram buckets are sorted with the
            // TERM_ASC comparator before they are attached.
            CollectionUtil.introSort(histogramBuckets,AggregationSortOrder.TERM_ASC.comparator(this));
            list[listIndex] = new StringTermsHistogram.Bucket(scratch, bucket.docCount, histogramBuckets);
            list[listIndex].bucketOrd = bucket.bucketOrd;
            otherDocCount -= list[listIndex].docCount;
            listIndex--;
        }

        return new StringTermsHistogram(id(),aggregationType(), totalBucketCount, totalHitCount, otherDocCount, Arrays.asList(list), metaData());
     }


    /**
     * Queue entry for one term: globalOrd keeps the ordinal for the later key lookup, bucketOrd
     * and docCount come from the parent bucket type, and compare orders entries by ordinal.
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
