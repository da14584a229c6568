package com.calvodex.dataengine.xnode.datarepository.search;

import java.io.IOException;
import java.util.List;

import org.apache.lucene.index.DocValues;
import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.index.ReaderUtil;
import org.apache.lucene.index.SortedNumericDocValues;
import org.apache.lucene.search.Collector;
import org.apache.lucene.search.FieldDoc;
import org.apache.lucene.search.FilterLeafCollector;
import org.apache.lucene.search.LeafCollector;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.TopDocsCollector;
import org.apache.lucene.search.TopFieldCollector;
import org.apache.lucene.search.TopScoreDocCollector;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Top hits of a query restricted by business hours. A hit is inside business hours when its time
 * field (epoch seconds), taken in the request's time zone, falls on one of businessDays
 * (1 = Monday .. 7 = Sunday) at an hour of day from businessHourFrom up to, not including,
 * businessHourTo (a from hour after the to hour spans midnight), as Aggregator.isValidTime
 * reads it. Type 1 keeps the hits inside business hours, type 2 the ones outside; hits with
 * no time value are dropped. The kept hits go to a TopFieldCollector when sortBy is set, else to a
 * TopScoreDocCollector, both starting after the given ScoreDoc, as IndexSearcher.searchAfter
 * builds them.
 */
public class TimeFilteredCollector implements Collector
{
    private final String timeField;
    private final int businessHourFrom;
    private final int businessHourTo;
    private final List<Integer> businessDays;
    private final int businessHour;
    private final DateTimeZone timeZone;
    private final Sort sortBy;
    private final int numHits;
    private final ScoreDoc after;
    private TopDocsCollector<?> collector = null;

    public TimeFilteredCollector(String timeField, Integer businessHourFrom, Integer businessHourTo, List<Integer> businessDays,
        Integer businessHour, String timeZoneId, Sort sortBy, int numHits, ScoreDoc after)
    {
        // Checked up front because createCollector casts after to FieldDoc when sortBy is set;
        // otherwise the ClassCastException would surface only at the first segment.
        if (sortBy != null && after != null && !(after instanceof FieldDoc)) {
            throw new IllegalArgumentException("after must be a FieldDoc; got " + after);
        }
        this.timeField = timeField;
        // These assignments unbox, so a null from hour, to hour or business hour type fails here
        // with NullPointerException.
        this.businessHourFrom = businessHourFrom;
        this.businessHourTo = businessHourTo;
        this.businessDays = businessDays;
        this.businessHour = businessHour;
        // An unknown zone id throws IllegalArgumentException here; a null id gives the default
        // zone.
        this.timeZone = DateTimeZone.forID(timeZoneId);
        this.sortBy = sortBy;
        this.numHits = numHits;
        this.after = after;
    }

    /**
     * The collector holding the kept hits. When no segment was searched it is empty.
     */
    public TopDocsCollector<?> collector()
    {
        if (collector == null) {
            // With zero documents the queue is capped to one slot, so the returned collector is
            // simply empty.
            collector = createCollector(0);
        }
        return collector;
    }

    @Override
    public LeafCollector getLeafCollector(LeafReaderContext context) throws IOException
    {
        if (collector == null) {
            // Created at the first segment because only a reader context gives the top-level
            // maxDoc. All segments share this one queue, so hits compete across segments.
            collector = createCollector(ReaderUtil.getTopLevelContext(context).reader().maxDoc());
        }
        // A segment without the field gives empty values, so every document in it is dropped.
        final SortedNumericDocValues timeValues = DocValues.getSortedNumeric(context.reader(), timeField);
        return new FilterLeafCollector(collector.getLeafCollector(context))
        {
            @Override
            public void collect(int doc) throws IOException
            {
                if (isValidTime(timeValues, doc)) {
                    super.collect(doc);
                }
            }
        };
    }

    @Override
    public boolean needsScores()
    {
        // Scores rank the hits only without a sort, or when a sort field is the score itself.
        return sortBy == null || sortBy.needsScores();
    }

    /**
     * The queue is capped at the reader's size, as IndexSearcher does, so a large page does not
     * allocate more slots than there are documents.
     */
    private TopDocsCollector<?> createCollector(int maxDoc)
    {
        // For example, numHits 100 with maxDoc 40 gives 40 slots; maxDoc 0 still gives 1, since
        // the queue needs at least one slot.
        int cappedNumHits = Math.min(numHits, Math.max(1, maxDoc));
        if (sortBy == null) {
            return TopScoreDocCollector.create(cappedNumHits, after);
        }
        // Sort values are filled into each FieldDoc, which the next page's after needs. No scores
        // are tracked, but total hits are counted.
        return TopFieldCollector.create(sortBy, cappedNumHits, (FieldDoc) after, true, false, false, true);
    }

    private boolean isValidTime(SortedNumericDocValues timeValues, int doc) throws IOException
    {
        // advanceExact requires documents in non-decreasing order within a segment, which Lucene's
        // collect calls follow.
        if (!timeValues.advanceExact(doc)) {
            return false;
        }
        // The values are epoch seconds, so 1,700,000,000 becomes 1,700,000,000,000 ms.
        DateTime time = new DateTime(timeValues.nextValue() * 1000L, timeZone);
        int hourOfDay = time.getHourOfDay();
        boolean inHours;
        // From 9 to 18 keeps hours 9 through 17; from 22 to 6 keeps 22, 23 and 0 through 5. Equal
        // hours match no hour at all.
        if (businessHourFrom <= businessHourTo) {
            inHours = hourOfDay >= businessHourFrom && hourOfDay < businessHourTo;
        }
        else {
            inHours = hourOfDay >= businessHourFrom || hourOfDay < businessHourTo;
        }
        boolean inBusinessHours = inHours && businessDays.contains(time.getDayOfWeek());
        // Any type other than 1 keeps the documents outside business hours.
        return businessHour == 1 ? inBusinessHours : !inBusinessHours;
    }
}
