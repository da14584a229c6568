package com.calvodex.dataengine.controller.view;

import com.calvodex.dataengine.controller.datarepository.DRQuery;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Parameters of one view request, filled by the host and read by the search calls as
 * deParams.viw.*. The nested objects, lists and map start empty, so only the values a request
 * needs have to be set.
 */
public class DEParams {

    public View viw = new View();

    /**
     * The view: its time window, optional explicit range, time zone, business-hour filter, the
     * query and the result table.
     */
    public static class View {

        public Query query = new Query();

        public RTable rtable = new RTable();

        // Time window of the view; used when range_from/range_to are not set
        public long from_time;

        /**
         * In the rows' own time unit: a window of 1500 to 6000 keeps rows timed 3000 and 5000 and
         * drops the row at 1000.
         */
        public long to_time;

        // Explicit range, overrides from_time/to_time when not null
        public Long range_from;

        public Long range_to;

        public String time_zone_id;

        // 1 or 2 sends the business-hour filter below; any other value sends none of it
        public int business_hour;

        public Integer business_hour_from;

        public Integer business_hour_to;

        public List<Integer> business_days = new ArrayList<>();

        // Extra request options, e.g. "max_boolean_clause_count"
        public Map<String, Object> extra_params = new HashMap<>();
    }

    /**
     * The query of the view and its sort columns; sort_col_order holds "asc"/"desc" by position.
     */
    public static class Query {

        /**
         * Made with DRQuery.build(query, null, repository name). After a search its
         * getTotalIndices() is read.
         */
        public DRQuery obj;

        public List<String> sort_col_list = new ArrayList<>();

        /**
         * Matched to sort_col_list by index, e.g. TIME_GENERATED with DESC gives newest first.
         */
        public List<String> sort_col_order = new ArrayList<>();

        public String search_after;
    }

    /**
     * The result table: selected columns and the page, row_from being 1-based.
     */
    public static class RTable {

        public List<String> select_cols = new ArrayList<>();

        /**
         * A row_from of 2 with a page_size of 1 returns only the second row.
         */
        public Integer row_from;

        public Integer page_size;
    }
}
