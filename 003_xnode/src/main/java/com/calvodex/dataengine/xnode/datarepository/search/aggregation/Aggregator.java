package com.calvodex.dataengine.xnode.datarepository.search.aggregation;

import com.calvodex.dataengine.xnode.datarepository.search.SearchContext;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.lucene.index.SortedNumericDocValues;
import org.apache.lucene.search.Collector;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Base of all aggregators: a Lucene collector installed as the query collector of the search
 * context, which collects every matching document and then builds one AggregationResult.
 * The type, paging and sort order are read from the context's aggregation settings when asked,
 * because the search service stores the type only after the aggregator is built.
 */
public abstract class Aggregator implements Collector {

    private final SearchContext context;
    private final Map<String, Object> metaData;

    /**
     * Business hour filter of the request: 1 keeps documents whose time falls inside the business
     * hours and days, 2 keeps those outside them; null (or any other value) keeps every document.
     */
    protected Integer businessHourType;
    /**
     * The time field the business hour filter reads.
     */
    protected String filterField;

    private final Integer businessHourFrom;
    private final Integer businessHourTo;
    private final List<Integer> businessDays;
    private final DateTimeZone timeZone;

    public Aggregator(SearchContext context, Map<String, Object> metaData) {
        this.context = context;
        this.metaData = metaData;
        this.businessHourType = context.businessHour();
        this.filterField = context.timeField();
        this.businessHourFrom = context.businessHourFrom();
        this.businessHourTo = context.businessHourTo();
        this.businessDays = context.businessDays();
        // An unknown zone id fails here with IllegalArgumentException; a null id gives the default
        // zone.
        this.timeZone = DateTimeZone.forID(context.timeZoneId());
    }

    public long id() {
        return context.id();
    }

    public AggregationType aggregationType() {
        // Read on each call rather than in the constructor, since the type is stored after the
        // aggregator is built.
        return context.aggregations().aggregationType();
    }

    public Map<String, Object> metaData() {
        return metaData;
    }

    public int offset() {
        return context.aggregations().offset();
    }

    public int size() {
        return context.aggregations().size();
    }

    public AggregationSortOrder sortOrder() {
        return context.aggregations().sortOrder();
    }

    /**
     * Whether the document's time (the first value of the filter field, in epoch seconds, taken in
     * the request's time zone) passes the business hour filter. Business hours run from the from hour up to, not including,
     * the to hour (a from hour after the to hour spans midnight); business days are ISO days of the
     * week, 1 for Monday to 7 for Sunday. A document without a time never passes.
     */
    protected boolean isValidTime(SortedNumericDocValues filterDocValues, int doc) throws IOException {
        // Within a segment, documents must be asked in non-decreasing order, since doc values
        // iterators cannot move back.
        if (!filterDocValues.advanceExact(doc)) {
            return false;
        }
        // Only the first, smallest value counts; seconds are turned into milliseconds for Joda.
        DateTime time = new DateTime(filterDocValues.nextValue() * 1000L, timeZone);
        int hour = time.getHourOfDay();
        boolean inHours;
        // Unboxing here means a null from or to hour throws NullPointerException at the first
        // document that has a time.
        if (businessHourFrom <= businessHourTo) {
            inHours = hour >= businessHourFrom && hour < businessHourTo;
        } else {
            // For example, from 22 to 6 keeps 22, 23 and 0 through 5. Equal hours match no hour.
            inHours = hour >= businessHourFrom || hour < businessHourTo;
        }
        // getDayOfWeek is ISO, so a Saturday document needs 6 in businessDays.
        boolean inBusinessHours = inHours && businessDays.contains(time.getDayOfWeek());
        return businessHourType == 1 ? inBusinessHours : !inBusinessHours;
    }

    /**
     * Called once after collection, while the index readers are still open.
     */
    public abstract AggregationResult buildAggregation() throws IOException;
}
