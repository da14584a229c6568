/*
 * Loads the four shared TSV rows into a live node and runs one query of each DRQueryType against
 * them, checking the exact shape of each result. search builds the query with DRQuery.build and
 * fills a DEParams with a time window, one page of rows, two selected columns and a newest-first
 * sort. It runs that through executeSearchQuery(DEParams), and aggr takes the aggrResult entry
 * from the returned map. The clause text alone decides the query type. A second test checks how
 * contains values are escaped and needs no node.
 */
package com.calvodex.dataengine.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.dataengine.commons.datarepository.DRQueryType;
import com.calvodex.dataengine.controller.datarepository.DRQuery;
import com.calvodex.dataengine.controller.view.DEParams;

import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** DRQuery text with its secondary clause, run through executeSearchQuery(DEParams); the JSON forms. */
class SearchTest {

    /**
     * Asserting the type first makes a clause that parses to the wrong type fail here, not later
     * as an odd result shape.
     */
    private static HashMap<String, Object> search(String query, String clause, DRQueryType type) throws Exception {
        DEParams params = new DEParams();
        params.viw.query.obj = DRQuery.build(query, clause, LiveNode.REPO);
        assertEquals(type, params.viw.query.obj.getQueryType());
        // The window is in epoch seconds; 1690000000 to 1800000000 covers all four rows, which lie
        // between 1700000000 and 1700090000.
        params.viw.from_time = 1690000000L;
        params.viw.to_time = 1800000000L;
        params.viw.time_zone_id = "UTC";
        // With row_from 1 and page_size 10, all four rows fit in a single page.
        params.viw.rtable.row_from = 1;
        params.viw.rtable.page_size = 10;
        // Only these columns come back in hitsArr, in this order, with values as strings.
        params.viw.rtable.select_cols = List.of("USER_NAME", "SIZE");
        params.viw.query.sort_col_list = List.of("TIME_GENERATED");
        params.viw.query.sort_col_order = List.of("desc");
        return DE.DR().nodeActions().executeSearchQuery(params);
    }

    private static JSONObject aggr(String query, String clause, DRQueryType type) throws Exception {
        return (JSONObject) search(query, clause, type).get("aggrResult");
    }

    @Test
    void queriesOfEachTypeComeBackFromTheNode() throws Exception {
        LiveNode.startAll();
        // Passing a path string makes the local node read the file itself.
        DE.DR().nodeActions().addData(DE.DR().getDataRepository(LiveNode.REPO), LiveNode.tsv(LiveNode.ROWS).toString());

        // SEARCH_ONLY: the selected columns of alice's rows, newest first
        HashMap<String, Object> hits = search("USER_NAME:alice", null, DRQueryType.SEARCH_ONLY);
        assertEquals(2, hits.get("totalHits"));
        // Sorting TIME_GENERATED descending puts the row at 1700003600 (SIZE 30) before the row at
        // 1700000000 (SIZE 10).
        assertEquals("[[\"alice\",\"30\"],[\"alice\",\"10\"]]", hits.get("hitsArr").toString());

        // The group counts 2, 1 and 1 add up to the four rows, and total_groups counts the
        // distinct users.
        assertEquals("{\"terms\":[[\"alice\",2],[\"bob\",1],[\"carol\",1]],\"total_groups\":3}",
                aggr("*:*", "GROUP(USER_NAME)", DRQueryType.AGGR_TERMS_COUNT).toString());
        // Each entry holds the user, the row count and the SIZE sum as a string; the first user
        // sums 10 + 30 = 40, and the other two have one row each.
        assertEquals("[[\"alice\",2,\"40\"],[\"bob\",1,\"20\"],[\"carol\",1,\"40\"]]",
                aggr("*:*", "GROUP(USER_NAME) STATS_COL(SIZE) STATS_TYPE(sum) STATS_COL_ALIAS(TOTAL_SIZE)", DRQueryType.AGGR_TERMS_STATS).get("terms").toString());
        // GROUP_PRIME groups first by ACTION: summary has one entry per action, and terms has one
        // entry per action and user pair.
        JSONObject summary = aggr("*:*", "GROUP_PRIME(ACTION) GROUP(USER_NAME)", DRQueryType.AGGR_TERMS_SUMMARY);
        assertEquals("[[\"logon\",3,3],[\"logoff\",1,1]]", summary.get("summary").toString());
        assertEquals("[[\"logon\",\"alice\",1],[\"logon\",\"bob\",1],[\"logon\",\"carol\",1],[\"logoff\",\"alice\",1]]", summary.get("terms").toString());
        // days in UTC: 2023-11-14 (1699920000) holds three rows, 2023-11-15 (1700006400) one
        assertEquals("[[1699920000,3],[1700006400,1]]", aggr("*:*", "DAY_SERIES(TIME_GENERATED)", DRQueryType.AGGR_DATE_HISTOGRAM).get("terms").toString());
        // Each user carries its own day buckets, and the user with two rows has both rows in the
        // day starting at 1699920000.
        assertEquals("[[\"alice\",2,[[1699920000,2]]],[\"bob\",1,[[1699920000,1]]],[\"carol\",1,[[1700006400,1]]]]",
                aggr("*:*", "GROUP(USER_NAME) DAY_SERIES(TIME_GENERATED)", DRQueryType.AGGR_TERMS_DATE_HISTOGRAM).get("terms").toString());
        // STATS_COL/STATS_TYPE/STATS_COL_ALIAS without GROUP; MIN, MAX, SUM
        assertEquals("[\"25\"]", aggr("*:*", "STATS_COL(SIZE) STATS_TYPE(avg) STATS_COL_ALIAS(AVG_SIZE)", DRQueryType.AGGR_STATS).get("stats").toString());
        // MIN, MAX and SUM return a single value field rather than the stats array that the
        // STATS_COL form returns.
        assertEquals(10, aggr("*:*", "MIN(SIZE)", DRQueryType.AGGR_STATS).getInt("value"));
        // The query narrows the rows to one user, so MAX sees only 10 and 30.
        assertEquals(30, aggr("USER_NAME:alice", "MAX(SIZE)", DRQueryType.AGGR_STATS).getInt("value"));
        // The sum is 10 + 20 + 30 + 40 = 100.
        assertEquals(100, aggr("*:*", "SUM(SIZE)", DRQueryType.AGGR_STATS).getInt("value"));

        // the JSON forms: the request as the node reads it, on the live query client and on a client of its own
        JSONObject raw = new JSONObject().put("action", "dr:/dr_search").put("query", "ACTION:logoff").put("dr_name_list", new JSONArray().put(LiveNode.REPO));
        // With no columns selected, search_result rows hold all four fields in schema order.
        assertEquals("[[\"1700003600\",\"alice\",\"logoff\",\"30\"]]", DE.DR().nodeActions().executeSearchQuery(raw).get("search_result").toString());
        // The same raw object sent through executeQuery comes back as a hit count instead of rows.
        assertEquals(1, DE.DR().nodeActions().executeQuery(raw).getInt("total_hits"));
    }

    @Test
    void containsValuesAreEscapedOnceAndKeepTheirWildcards() throws Exception {
        // With true, a ':' is escaped once as '\:' and a '*' is added on any side that lacks one;
        // existing wildcards are kept and never doubled.
        assertEquals("*a\\:b*", DRQuery.buildContainsStr("a:b", true));
        assertEquals("a\\:b*", DRQuery.buildContainsStr("a:b*", true));
        assertEquals("*a\\:b", DRQuery.buildContainsStr("*a:b", true));
        assertEquals("*a\\:b*", DRQuery.buildContainsStr("*a:b*", true));
        // a lone * matches anything
        assertEquals("*", DRQuery.buildContainsStr("*", false));
        // For a lone '*', the flag makes no difference.
        assertEquals("*", DRQuery.buildContainsStr("*", true));
    }
}
