/*
 * Drives a running node end to end with dr:/dr_search requests against one repository built once
 * in createRepositoryAndAddRows. That setup syncs the schema and the repository, then adds the
 * cold rows first so the 20-document size rotation moves exactly them into a cold block, then adds
 * the hot rows. The tests share the static session and the cold block name, and none adds or
 * removes rows, so their expected counts do not depend on the order they run in. request, search,
 * aggr and terms build the JSON bodies; rows and cell turn result arrays into pipe-joined strings
 * so pages compare as plain lists.
 */
package com.calvodex.dataengine.xnode;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.dataengine.xnode.XNodeTestSupport.Session;

import java.io.IOException;
import java.math.BigDecimal;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * dr:/dr_search jobs as the controller's XNodeTcpDRNetCalls sends them, over one audit-log repository
 * whose hot block rotates at 20 documents: the first 20 rows end in a COLD block (1-3 Jan 2024 UTC),
 * the other 16 stay in the HOT block (30 Dec 2023 - 5 Nov 2024). Every expected value below was
 * worked out by hand from these rows.
 */
class XNodeSearchTest {

    /**
     * Used both as the repository name and as its block prefix.
     */
    private static final String REPO = "srch";
    /** 1 Dec 2023 .. 31 Dec 2024 UTC: every row. */
    private static final long ALL_FROM = 1701388800L;
    private static final long ALL_TO = 1735603200L;

    // TIME_GENERATED, USER_NAME, HOST, PORT, BYTES, LATENCY, MESSAGE
    private static final String[][] COLD_ROWS = {
        {"1704075000", "alice", "h1", "22", "120", "0.5", "login ok"},
        {"1704080400", "bob", "h2", "80", "300", "1.25", "login failed"},
        {"1704081600", "carol", "h1", "443", "450", "2.5", "file read"},
        {"1704096900", "alice", "h2", "80", "800", "0.5", "file write"},
        {"1704108600", "dave", "h3", "22", "210", "4.0", "login ok"},
        {"1704114300", "bob", "h1", "443", "990", "1.25", "file read"},
        {"1704138300", "alice", "h1", "22", "150", "0.5", "login failed"},
        {"1704157200", "carol", "h2", "80", "610", "2.5", "login ok"},
        {"1704165600", "bob", "h3", "443", "70", "4.0", "file write"},
        {"1704174900", "alice", "h1", "80", "330", "1.25", "login ok"},
        {"1704186600", "dave", "h2", "22", "480", "0.5", "file read"},
        {"1704196800", "carol", "h1", "443", "260", "2.5", "login failed"},
        {"1704205800", "bob", "h2", "80", "720", "1.25", "login ok"},
        {"1704235800", "alice", "h3", "443", "540", "4.0", "file read"},
        {"1704241800", "dave", "h1", "80", "90", "0.5", "login ok"},
        {"1704257100", "alice", "h2", "22", "400", "2.5", "file write"},
        {"1704265200", "bob", "h1", "80", "350", "1.25", "login failed"},
        {"1704277200", "carol", "h3", "22", "880", "4.0", "login ok"},
        {"1704300000", "alice", "h1", "443", "230", "0.5", "file read"},
        {"1704323700", "dave", "h2", "80", "670", "2.5", "login ok"}
    };
    /**
     * Added after the 20 cold rows, so they stay in the hot block; the first two are older than
     * every cold row, so the blocks split by arrival order, not by time.
     */
    private static final String[][] HOT_ROWS = {
        {"1703930400", "alice", "h2", "80", "500", "1.25", "login ok"},
        {"1704047400", "bob", "h3", "22", "260", "0.5", "file read"},
        {"1704333600", "carol", "h1", "80", "410", "2.5", "login ok"},
        {"1704349800", "alice", "h1", "443", "190", "4.0", "login failed"},
        {"1704361500", "dave", "h3", "80", "560", "1.25", "file write"},
        {"1704380400", "bob", "h2", "22", "330", "0.5", "login ok"},
        {"1704424500", "alice", "h3", "80", "720", "2.5", "file read"},
        {"1704441600", "carol", "h2", "443", "150", "1.25", "login ok"},
        {"1704486000", "bob", "h1", "80", "610", "4.0", "login failed"},
        {"1704517200", "dave", "h1", "22", "240", "0.5", "login ok"},
        {"1704625200", "alice", "h2", "443", "880", "2.5", "file write"},
        {"1707883200", "carol", "h3", "80", "300", "1.25", "login ok"},
        {"1713166200", "bob", "h1", "443", "450", "0.5", "file read"},
        {"1719788400", "dave", "h2", "80", "120", "4.0", "login ok"},
        {"1721476800", "alice", "h1", "22", "980", "2.5", "login failed"},
        {"1730786400", "bob", "h3", "443", "700", "1.25", "file read"}
    };


    /**
     * Opened in createRepositoryAndAddRows and closed in closeSession; every test except the
     * malformed-query check sends through it.
     */
    private static Session session;
    /**
     * Read from the block metadata because the generated name is not known in advance;
     * rangeAndBlockListChooseTheBlocksSearched searches by it.
     */
    private static String coldBlockName;

    /**
     * Runs once before any test; each later assertion rests on the rows and blocks built here.
     */
    @BeforeAll
    static void createRepositoryAndAddRows() throws Exception {
        XNodeTestSupport.startNode();
        session = XNodeTestSupport.session();
        // Fields are listed in the column order of the row arrays, since dr_data_add takes each
        // row as a positional array; MESSAGE, the only one with docs_val false, is used by the
        // tests only in queries, never in select, sort or aggregation fields.
        JSONArray fieldList = new JSONArray()
                .put(field("TIME_GENERATED", "Long", true)).put(field("USER_NAME", "String", true))
                .put(field("HOST", "String", true)).put(field("PORT", "Long", true))
                .put(field("BYTES", "Long", true)).put(field("LATENCY", "Double", true))
                .put(field("MESSAGE", "String", false));
        JSONObject mappings = new JSONObject().put("range_field", "TIME_GENERATED").put("field_list", fieldList);
        // The schema goes in under the key srch_schema.json while the repository refers to it as
        // srch_schema, and it is synced before the repository that names it.
        ok(session.call(new JSONObject().put("action", "dr:/dr_schema_sync")
                .put("dr_schema_list", new JSONObject().put("srch_schema.json", new JSONObject().put("mappings", mappings)))));
        // One hot block rotated by SIZE at 20 documents: the 20 cold rows fill it, and the 16
        // added next end up in a new hot block while the first turns cold.
        JSONObject repo = new JSONObject().put("repository_name", REPO).put("repository_state", "enabled")
                .put("repository_type", "audit-log").put("container_name", "default-container").put("schema_name", "srch_schema")
                .put("block_prefix", REPO).put("xnodes", new JSONArray().put("localhost")).put("block_main_hot_count", 1)
                .put("block_main_hot_refresh_interval", 0).put("block_main_hot_rotation_type", "SIZE")
                .put("block_main_hot_rotation_size", 20);
        ok(session.call(new JSONObject().put("action", "dr:/dr_sync").put("dr_list", new JSONArray().put(repo))));
        // Both counts are checked so a partial index fails here rather than as a wrong total in a
        // later test.
        assertEquals(20, addRows(COLD_ROWS));
        assertEquals(16, addRows(HOT_ROWS));

        JSONObject meta = session.call(new JSONObject().put("action", "dr:/dr_blocks_meta_fetch")
                .put("dr_name_list", new JSONArray().put(REPO)).put("dr_is_main", true));
        for (Object block : ok(meta).getJSONArray("dr_blocks_meta")) {
            // The state is matched by prefix after upper-casing, so any state beginning with cold
            // counts; if several matched, the last one listed would be kept.
            if (((JSONObject) block).getString("state").toUpperCase().startsWith("COLD")) {
                coldBlockName = ((JSONObject) block).getString("block_name");
            }
        }
        // Setup fails with the whole metadata printed if rotation never produced a cold block.
        assertNotNull(coldBlockName, meta.toString());
    }

    @AfterAll
    static void closeSession() throws IOException {
        // Null when setup failed before a session was opened.
        if (session != null) {
            session.close();
        }
    }

    /**
     * One schema entry in the form {name: {type, docs_val}}.
     */
    private static JSONObject field(String name, String type, boolean docsVal) {
        return new JSONObject().put(name, new JSONObject().put("type", type).put("docs_val", docsVal));
    }

    /**
     * Sends all rows in one dr_data_add call, each row an array of strings whose types come from
     * the schema; asserts no row failed and returns how many were indexed.
     */
    private static int addRows(String[][] rows) throws IOException {
        JSONArray docs = new JSONArray();
        for (String[] row : rows) {
            docs.put(new JSONArray(Arrays.asList(row)));
        }
        JSONObject response = ok(session.call(new JSONObject().put("action", "dr:/dr_data_add").put("dr_name", REPO).put("data_doc_list", docs)));
        assertEquals(0, response.getInt("error_count"), response.toString());
        return response.getInt("indexed_doc_count");
    }

    /**
     * optInt defaults to 0, so a response with no error_code passes; the response is returned so
     * calls chain as ok(session.call(...)).
     */
    private static JSONObject ok(JSONObject response) {
        assertEquals(0, response.optInt("error_code", 0), response.toString());
        return response;
    }

    /** The keys every controller search sends; range over all rows and UTC unless the test changes them. */
    private static JSONObject request(String query) {
        // Tests change the range, zone or repository list by putting a new value over these keys,
        // or remove them.
        return new JSONObject().put("action", "dr:/dr_search").put("query", query).put("dr_name_list", new JSONArray().put(REPO))
                .put("range_from", ALL_FROM).put("range_to", ALL_TO).put("time_zone_id", "UTC");
    }

    /**
     * sort_fields and sort_orders pair by position; offset counts the hits skipped before a page
     * of size rows.
     */
    private static JSONObject search(String query, String[] selectFields, String[] sortFields, String[] sortOrders, int offset, int size) {
        return request(query).put("select_fields", new JSONArray(selectFields)).put("sort_fields", new JSONArray(sortFields))
                .put("sort_orders", new JSONArray(sortOrders)).put("offset", offset).put("size", size);
    }

    /** One aggregation as getGroupQueryResultType / getAggrQueryResultType nest it. */
    private static JSONObject aggr(String query, String key, JSONObject body) {
        // The key names the aggregation type, such as terms_count, and body holds its options,
        // while keys like time_zone_id stay at the top level of the request.
        return request(query).put("aggr", new JSONObject().put(key, body));
    }

    /**
     * total_groups in the answer counts every group while offset and size only cut the page, so
     * paging changes the rows but not that total.
     */
    private static JSONObject terms(String sortField, String sortOrder, int offset, int size, String... fields) {
        return new JSONObject().put("fields", new JSONArray(fields)).put("count_col_alias", "count")
                .put("sort_field", sortField).put("sort_order", sortOrder).put("offset", offset).put("size", size);
    }

    /**
     * A missing aggr_result fails with the whole response printed.
     */
    private static JSONObject aggrResult(JSONObject request) throws IOException {
        JSONObject response = ok(session.call(request));
        assertNotNull(response.optJSONObject("aggr_result"), response.toString());
        return response.getJSONObject("aggr_result");
    }

    /** Rows as "cell|cell|…": numbers without trailing zeros, nested arrays as [a,b]. */
    private static List<String> rows(JSONArray array) {
        List<String> rows = new ArrayList<>();
        for (Object row : array) {
            StringBuilder sb = new StringBuilder();
            for (Object cell : (JSONArray) row) {
                sb.append(sb.length() == 0 ? "" : "|").append(cell(cell));
            }
            rows.add(sb.toString());
        }
        return rows;
    }

    private static String cell(Object cell) {
        if (cell instanceof JSONArray) {
            List<String> cells = new ArrayList<>();
            for (Object inner : (JSONArray) cell) {
                cells.add(cell(inner));
            }
            return "[" + String.join(",", cells) + "]";
        }
        if (cell instanceof Number) {
            // stripTrailingZeros then toPlainString: 800.0 becomes 8E+2 and prints as 800, and
            // 1.250 prints as 1.25; an expected value such as 4.0 therefore means the cell arrived
            // as text, not as a number.
            return new BigDecimal(cell.toString()).stripTrailingZeros().toPlainString();
        }
        // JSON null prints as null; strings and any other value print by toString.
        return cell == JSONObject.NULL ? "null" : cell.toString();
    }

    /**
     * total_groups is checked apart from the rows because it counts all groups, not only the page
     * returned.
     */
    private static void assertTerms(JSONObject result, int totalGroups, String... expectedRows) {
        assertEquals(totalGroups, result.getInt("total_groups"), result.toString());
        assertEquals(Arrays.asList(expectedRows), rows(result.getJSONArray("terms")));
    }

    // ---- 1. search ----------------------------------------------------------------------------

    @Test
    void searchSelectsSortsAndPagesTheMatchingRows() throws Exception {
        // Alice has 8 rows with PORT of 80 or more, 4 in each block; by BYTES descending they run
        // 880, 800, 720, 540 and so on, and offset 1 with size 3 skips 880 to give 800, 720, 540.
        JSONObject response = ok(session.call(search("USER_NAME:alice AND PORT:>=80", new String[] {"TIME_GENERATED", "USER_NAME", "BYTES", "LATENCY"},
                new String[] {"BYTES"}, new String[] {"desc"}, 1, 3)));
        // total_hits counts every match, not just the 3 rows returned.
        assertEquals(8, response.getInt("total_hits"));
        assertEquals(Arrays.asList("1704096900|alice|800|0.5", "1704424500|alice|720|2.5", "1704235800|alice|540|4.0"),
                rows(response.getJSONArray("search_result")));

        // 22 rows have a message starting with login, 12 cold and 10 hot; the first sort key puts
        // h1 first and the second orders its rows newest first.
        response = ok(session.call(search("MESSAGE:login*", new String[] {"HOST", "TIME_GENERATED"},
                new String[] {"HOST", "TIME_GENERATED"}, new String[] {"asc", "desc"}, 0, 4)));
        assertEquals(22, response.getInt("total_hits"));
        assertEquals(Arrays.asList("h1|1721476800", "h1|1704517200", "h1|1704486000", "h1|1704349800"), rows(response.getJSONArray("search_result")));
    }

    @Test
    void searchAfterGoesOnFromTheLastHitOfThePreviousPage() throws Exception {
        String[] select = {"USER_NAME", "TIME_GENERATED"};
        String[] sort = {"USER_NAME", "TIME_GENERATED"};
        // Sorted by user then time, alice's 12 rows come first, so row 10 is her tenth oldest,
        // 1704424500.
        JSONObject first = ok(session.call(search("*:*", select, sort, new String[] {"asc", "asc"}, 0, 10)));
        List<String> firstRows = rows(first.getJSONArray("search_result"));
        assertEquals(10, firstRows.size());
        assertEquals("alice|1704424500", firstRows.get(9));

        // Pages over 3000 rows go on from search_after instead of the offset.
        JSONObject rest = ok(session.call(search("*:*", select, sort, new String[] {"asc", "asc"}, 0, 5000)
                .put("search_after", first.getString("search_after"))));
        // The 26 remaining rows of 36 start at alice's eleventh row and end at dave's newest,
        // 1719788400.
        List<String> restRows = rows(rest.getJSONArray("search_result"));
        assertEquals(26, restRows.size());
        assertEquals("alice|1704625200", restRows.get(0));
        assertEquals("dave|1719788400", restRows.get(25));
        // The cursor row from the first page is not repeated.
        assertFalse(restRows.contains("alice|1704424500"));
    }

    @Test
    void rangeAndBlockListChooseTheBlocksSearched() throws Exception {
        String[] select = {"TIME_GENERATED"};
        String[] sort = {"TIME_GENERATED"};
        String[] asc = {"asc"};
        // No range: only the hot block.
        JSONObject noRange = search("*:*", select, sort, asc, 0, 100);
        // Without range_from and range_to only the hot block is searched: 16 hits from one index.
        noRange.remove("range_from");
        noRange.remove("range_to");
        JSONObject response = ok(session.call(noRange));
        assertEquals(16, response.getInt("total_hits"));
        assertEquals(1, response.getInt("index_count"));

        // A range touching 2 Jan adds the cold block; the hot block is always searched.
        response = ok(session.call(search("*:*", select, sort, asc, 0, 100).put("range_from", 1704153600L).put("range_to", 1704236400L)));
        // The 2 Jan window still returns all 36 rows, so the range picks the blocks searched and
        // does not filter the rows inside them.
        assertEquals(36, response.getInt("total_hits"));
        assertEquals(2, response.getInt("index_count"));

        // A 2025 window touches no cold row, yet the hot block still returns all 16 rows.
        response = ok(session.call(search("*:*", select, sort, asc, 0, 100).put("range_from", 1735689600L).put("range_to", 1738368000L)));
        assertEquals(16, response.getInt("total_hits"));

        // A block list replaces the range.
        response = ok(session.call(search("*:*", select, sort, asc, 0, 100).put("dr_block_name_list", new JSONArray().put(coldBlockName))));
        // Searching the cold block by name gives its 20 rows, oldest 1704075000 to newest
        // 1704323700.
        assertEquals(20, response.getInt("total_hits"));
        assertEquals(1, response.getInt("index_count"));
        assertEquals("1704075000", rows(response.getJSONArray("search_result")).get(0));
        assertEquals("1704323700", rows(response.getJSONArray("search_result")).get(19));
    }

    @Test
    void businessHoursKeepTheRowsInsideOrOutsideInTheRequestTimeZone() throws Exception {
        String[] select = {"TIME_GENERATED"};
        // Asia/Kolkata is UTC+5:30, so 1704080400, 03:40 UTC on 1 Jan, is 09:10 local and is kept,
        // while 1704075000 is 07:40 local and is dropped.
        JSONObject inside = search("*:*", select, select, new String[] {"asc"}, 0, 100).put("time_zone_id", "Asia/Kolkata")
                .put("business_hour", 1).put("business_hour_from", 9).put("business_hour_to", 18)
                .put("business_days", new JSONArray(Arrays.asList(1, 2, 3, 4, 5)));
        JSONObject response = ok(session.call(inside));
        assertEquals(16, response.getInt("total_hits"));
        assertEquals(Arrays.asList("1704080400", "1704081600", "1704096900", "1704108600", "1704174900", "1704186600", "1704196800",
                "1704257100", "1704265200", "1704277200", "1704349800", "1704361500", "1704441600", "1707883200", "1713166200", "1730786400"),
                rows(response.getJSONArray("search_result")));

        // 22:00 to 06:00 wraps past midnight; type 2 drops the two weekend rows inside it.
        JSONObject outside = search("*:*", select, select, new String[] {"asc"}, 0, 100)
                .put("business_hour", 2).put("business_hour_from", 22).put("business_hour_to", 6)
                .put("business_days", new JSONArray(Arrays.asList(6, 7)));
        // The two rows dropped are 1704517200, 05:00 UTC on Saturday 6 Jan, and 1719788400, 23:00
        // UTC on Sunday 30 Jun, both inside the wrapped 22 to 06 window; the other 34 of 36 stay.
        response = ok(session.call(outside));
        assertEquals(34, response.getInt("total_hits"));
        List<String> kept = rows(response.getJSONArray("search_result"));
        assertFalse(kept.contains("1704517200"));
        assertFalse(kept.contains("1719788400"));
    }

    @Test
    void maxBooleanClauseCountAndAMalformedQueryAnswerErrors() throws Exception {
        // alice, bob and carol have 12, 10 and 7 rows, 29 in all.
        String threeClauses = "USER_NAME:alice OR USER_NAME:bob OR USER_NAME:carol";
        JSONObject limited = search(threeClauses, new String[] {"USER_NAME"}, new String[0], new String[0], 0, 100);
        // Each call gets its own copy of limited, so the key put here never reaches the third
        // call, which shows the limit is not kept.
        assertEquals(1, session.call(new JSONObject(limited.toString()).put("max_boolean_clause_count", 2)).getInt("error_code"));
        assertEquals(29, ok(session.call(new JSONObject(limited.toString()).put("max_boolean_clause_count", 3))).getInt("total_hits"));
        // The limit of one request is not kept for the next.
        assertEquals(29, ok(session.call(limited)).getInt("total_hits"));

        // A second session under a 30 second preemptive timeout, so a node that never answers the
        // unbalanced parenthesis fails this test instead of hanging it, and the shared session is
        // left out of it.
        try (Session other = XNodeTestSupport.session()) {
            JSONObject response = assertTimeoutPreemptively(Duration.ofSeconds(30),
                    () -> other.call(search("USER_NAME:(alice", new String[] {"USER_NAME"}, new String[0], new String[0], 0, 10)));
            assertEquals(1, response.getInt("error_code"));
            assertFalse(response.getString("error_msg").isEmpty());
        }
    }

    @Test
    void requestsMissingMandatoryKeysOrNamingAnUnknownRepositoryAnswerErrors() throws Exception {
        JSONObject noQuery = request("*:*");
        noQuery.remove("query");
        // The message names both mandatory keys joined by a bar.
        assertTrue(session.call(noQuery).getString("error_msg").contains("query|dr_name_list"));
        JSONObject unknown = request("*:*").put("dr_name_list", new JSONArray().put("nosuch"));
        assertTrue(session.call(unknown).getString("error_msg").contains("DataRepository for 'nosuch' not found"));
        // A terms_date_histogram without time_interval is refused with a message naming that key.
        JSONObject noInterval = aggr("*:*", "terms_date_histogram", terms("_count", "DESC", 0, 10, "USER_NAME"));
        assertTrue(session.call(noInterval).getString("error_msg").contains("time_interval"));
    }

    // ---- 2. metric aggregations ---------------------------------------------------------------

    @Test
    void metricAggregationsGiveMinMaxSumAvgAndStats() throws Exception {
        // 70 is the smallest BYTES, bob's cold row 1704165600; this body carries stats_field and
        // stats_type as well as field.
        assertEquals(70, aggrResult(aggr("*:*", "min", new JSONObject().put("field", "BYTES").put("stats_field", "BYTES").put("stats_type", "min"))).getDouble("value"));
        assertEquals(4.0, aggrResult(aggr("*:*", "max", new JSONObject().put("field", "LATENCY"))).getDouble("value"));
        // 16050 is the BYTES total of all 36 rows, 8650 cold and 7400 hot.
        assertEquals(16050, aggrResult(aggr("*:*", "sum", new JSONObject().put("field", "BYTES"))).getDouble("value"));
        // Bob's 10 rows total 4780 bytes and 15.75 latency, so the averages are 478 and 1.575.
        assertEquals(478, aggrResult(aggr("USER_NAME:bob", "avg", new JSONObject().put("field", "BYTES"))).getDouble("value"));
        assertEquals(1.575, aggrResult(aggr("USER_NAME:bob", "avg", new JSONObject().put("field", "LATENCY"))).getDouble("value"), 1e-9);

        // stats_fields and stats_types pair by position and a field may repeat; h2's 12 rows give
        // sum 5960, average 5960/12, minimum latency 0.5 and maximum 880, returned as strings in
        // that order.
        JSONObject stats = aggrResult(aggr("HOST:h2", "stats", new JSONObject()
                .put("stats_fields", new JSONArray(new String[] {"BYTES", "BYTES", "LATENCY", "BYTES"}))
                .put("stats_types", new JSONArray(new String[] {"sum", "avg", "min", "max"}))));
        assertEquals(12, stats.getInt("total_hits"));
        assertEquals(Arrays.asList("5960", "496.6666666666667", "0.5", "880"), stats.getJSONArray("stats").toList());
    }

    // ---- 3. date histogram --------------------------------------------------------------------

    private static List<String> histogram(String query, String interval, String timeZone) throws IOException {
        // The body asks for size 10, yet the DAY case below gets 13 buckets back, so size does not
        // cap a plain date histogram; total_groups must equal the bucket count.
        JSONObject result = aggrResult(aggr(query, "date_histogram", new JSONObject().put("time_field", "TIME_GENERATED")
                .put("time_interval", interval).put("count_col_alias", "count").put("offset", 0).put("size", 10)).put("time_zone_id", timeZone));
        List<String> buckets = rows(result.getJSONArray("terms"));
        assertEquals(buckets.size(), result.getInt("total_groups"));
        return buckets;
    }

    @Test
    void dateHistogramCountsPerIntervalInTheRequestTimeZone() throws Exception {
        // Each bucket starts at the interval floor in the zone: bob's 1704047400 falls in the hour
        // starting 1704045600, and his 10 rows land in 10 different hours.
        assertEquals(Arrays.asList("1704045600|1", "1704078000|1", "1704114000|1", "1704164400|1", "1704204000|1", "1704265200|1",
                "1704380400|1", "1704484800|1", "1713164400|1", "1730786400|1"), histogram("USER_NAME:bob", "HOUR", "UTC"));
        // Kolkata days start at 18:30 UTC, so the bucket 1704047400 is midnight of 1 Jan local
        // time.
        assertEquals(Arrays.asList("1703874600|1", "1704047400|7", "1704133800|7", "1704220200|6", "1704306600|5", "1704393000|2",
                "1704479400|2", "1704565800|1", "1707849000|1", "1713119400|1", "1719772200|1", "1721413800|1", "1730745000|1"),
                histogram("*:*", "DAY", "Asia/Kolkata"));
        // The 2 December rows are the two hot rows older than every cold row.
        assertEquals(Arrays.asList("1701388800|2", "1704067200|29", "1706745600|1", "1711929600|1", "1717200000|1", "1719792000|1",
                "1730419200|1"), histogram("*:*", "MONTH", "UTC"));
        assertEquals(Arrays.asList("1696118400|2", "1704067200|30", "1711929600|2", "1719792000|1", "1727740800|1"),
                histogram("*:*", "QUARTERLY", "UTC"));
        assertEquals(Arrays.asList("1688169600|2", "1704067200|32", "1719792000|2"), histogram("*:*", "HALFYEARLY", "UTC"));
        // Three rows of 1 Jan UTC still fall in 2023 in New York.
        assertEquals(Arrays.asList("1672549200|5", "1704085200|31"), histogram("*:*", "YEAR", "America/New_York"));
    }

    // ---- 4. terms aggregations ----------------------------------------------------------------

    @Test
    void termsCountOnStringLongDoubleAndSeveralFields() throws Exception {
        // carol and dave tie at 7, and the expected order puts carol first.
        assertTerms(aggrResult(aggr("*:*", "terms_count", terms("_count", "DESC", 0, 10, "USER_NAME"))), 4,
                "alice|12", "bob|10", "carol|7", "dave|7");
        // PORT is a Long, and _term ASC gives 22, 80, 443, a numeric order that text order would
        // not give.
        assertTerms(aggrResult(aggr("*:*", "terms_count", terms("_term", "ASC", 0, 10, "PORT"))), 3, "22|10", "80|15", "443|11");
        // Counts ascending are 4.0 with 7, 2.5 with 9, then 0.5 and 1.25 with 10 each; offset 1
        // skips 4.0, size 2 keeps 2.5 and 0.5, and total_groups stays 4.
        assertTerms(aggrResult(aggr("*:*", "terms_count", terms("_count", "ASC", 1, 2, "LATENCY"))), 4, "2.5|9", "0.5|10");
        // Two fields group by their pair, 12 pairs over 4 users and 3 hosts; _term DESC orders by
        // user, then host, both descending.
        assertTerms(aggrResult(aggr("*:*", "terms_count", terms("_term", "DESC", 0, 5, "USER_NAME", "HOST"))), 12,
                "dave|h3|2", "dave|h2|3", "dave|h1|2", "carol|h3|2", "carol|h2|2");

        JSONObject businessHours = aggr("*:*", "terms_count", terms("_count", "DESC", 0, 10, "HOST")).put("time_zone_id", "Asia/Kolkata")
                .put("business_hour", 1).put("business_hour_from", 9).put("business_hour_to", 18)
                .put("business_days", new JSONArray(Arrays.asList(1, 2, 3, 4, 5)));
        // Per-host counts of the same 16 rows the search test keeps with this window.
        assertTerms(aggrResult(businessHours), 3, "h1|6", "h2|5", "h3|5");
        // put changes businessHours itself; type 2 with the same hours and days gives 9+7+4, the
        // 20 rows of 36 that type 1 drops.
        assertTerms(aggrResult(businessHours.put("business_hour", 2)), 3, "h1|9", "h2|7", "h3|4");
    }

    @Test
    void termsStatsSortsByStatTermOrCount() throws Exception {
        // Each row is term, count, then one value per stats field; _stat sorts by the first stat,
        // the BYTES sums 5840, 4780, 3060, 2370.
        assertTerms(aggrResult(aggr("*:*", "terms_stats", terms("_stat", "DESC", 0, 10, "USER_NAME")
                .put("stats_fields", new JSONArray(new String[] {"BYTES", "LATENCY"})).put("stats_types", new JSONArray(new String[] {"sum", "max"})))),
                4, "alice|12|5840|4.0", "bob|10|4780|4.0", "carol|7|3060|4.0", "dave|7|2370|4.0");
        // The controller's single max/min form.
        assertTerms(aggrResult(aggr("*:*", "terms_stats", terms("_stat", "ASC", 0, 10, "PORT").put("stats_field", "BYTES").put("stats_type", "max"))),
                3, "80|15|800", "22|10|980", "443|11|990");
        // Port 22's 10 rows total 4050 bytes, so their average is 405.
        assertTerms(aggrResult(aggr("*:*", "terms_stats", terms("_term", "ASC", 0, 10, "PORT")
                .put("stats_fields", new JSONArray(new String[] {"BYTES", "LATENCY"})).put("stats_types", new JSONArray(new String[] {"avg", "avg"})))),
                3, "22|10|405|1.6", "80|15|472.6666666666667|1.85", "443|11|446.3636363636364|2.2045454545454546");
        // Latency terms descending with the smallest BYTES of each; 70 is bob's row again.
        assertTerms(aggrResult(aggr("*:*", "terms_stats", terms("_term", "DESC", 0, 10, "LATENCY").put("stats_field", "BYTES").put("stats_type", "min"))),
                4, "4|7|70", "2.5|9|260", "1.25|10|150", "0.5|10|90");
        // offset 2 skips the first two of the 9 host and port pairs, and size 3 keeps the next
        // three.
        assertTerms(aggrResult(aggr("*:*", "terms_stats", terms("_term", "ASC", 2, 3, "HOST", "PORT")
                .put("stats_fields", new JSONArray(new String[] {"BYTES"})).put("stats_types", new JSONArray(new String[] {"sum"})))),
                9, "h1|80|5|1790", "h2|22|3|1210", "h2|443|2|1030");
    }

    @Test
    void termsDateHistogramNestsAHistogramPerTerm() throws Exception {
        // Each row carries term, count and its own bucket list; alice's 12 rows split 1, 10 and 1
        // over December, January and July.
        assertTerms(aggrResult(aggr("*:*", "terms_date_histogram", terms("_count", "DESC", 0, 2, "USER_NAME")
                .put("time_field", "TIME_GENERATED").put("time_interval", "MONTH"))), 4,
                "alice|12|[[1701388800,1],[1704067200,10],[1719792000,1]]", "bob|10|[[1701388800,1],[1704067200,7],[1711929600,1],[1730419200,1]]");
        assertTerms(aggrResult(aggr("*:*", "terms_date_histogram", terms("_term", "DESC", 0, 10, "PORT")
                .put("time_field", "TIME_GENERATED").put("time_interval", "QUARTERLY"))), 3,
                "443|11|[[1704067200,9],[1711929600,1],[1727740800,1]]", "80|15|[[1696118400,1],[1704067200,13],[1711929600,1]]",
                "22|10|[[1696118400,1],[1704067200,8],[1719792000,1]]");
        // In New York one of the nine rows with LATENCY 2.5, 1704081600, still falls in 2023.
        assertTerms(aggrResult(aggr("*:*", "terms_date_histogram", terms("_count", "ASC", 0, 2, "LATENCY")
                .put("time_field", "TIME_GENERATED").put("time_interval", "YEAR")).put("time_zone_id", "America/New_York")), 4,
                "4|7|[[1704085200,7]]", "2.5|9|[[1672549200,1],[1704085200,8]]");
        assertTerms(aggrResult(aggr("MESSAGE:file*", "terms_date_histogram", terms("_term", "ASC", 1, 3, "USER_NAME", "HOST")
                .put("time_field", "TIME_GENERATED").put("time_interval", "DAY")).put("time_zone_id", "Asia/Kolkata")), 8,
                "alice|h2|3|[[1704047400,1],[1704220200,1],[1704565800,1]]", "alice|h3|2|[[1704220200,1],[1704393000,1]]",
                "bob|h1|2|[[1704047400,1],[1713119400,1]]");
    }

    /**
     * Summary rows hold prime term, its document count and its group count, followed by stats when
     * asked.
     */
    private static void assertSummary(JSONObject result, int totalGroups, List<String> terms, List<String> summary) {
        assertEquals(totalGroups, result.getInt("total_groups"), result.toString());
        assertEquals(terms, rows(result.getJSONArray("terms")));
        assertEquals(summary, rows(result.getJSONArray("summary")));
    }

    @Test
    void termsSummaryGroupsRowsUnderTheirPrimeTerm() throws Exception {
        // Rows stay grouped under their prime user, users ordered by total count and each user's
        // hosts by count; alice|12|3 means 12 rows in 3 host groups, and only primes with rows on
        // the page are summarised.
        assertSummary(aggrResult(aggr("*:*", "terms_summary", terms("_count", "DESC", 0, 5, "USER_NAME", "HOST")
                .put("prime_fields", new JSONArray().put("USER_NAME")))), 12,
                Arrays.asList("alice|h1|6", "alice|h2|4", "alice|h3|2", "bob|h1|4", "bob|h2|3"), Arrays.asList("alice|12|3", "bob|10|3"));
        // Of the 9 port and host pairs, offset 2 starts at 22|h3, so the page spans ports 22 and
        // 80 and the summary lists both.
        assertSummary(aggrResult(aggr("*:*", "terms_summary", terms("_term", "ASC", 2, 4, "PORT", "HOST")
                .put("prime_fields", new JSONArray().put("PORT")))), 9,
                Arrays.asList("22|h3|3", "80|h1|5", "80|h2|7", "80|h3|3"), Arrays.asList("22|10|3", "80|15|3"));
        assertSummary(aggrResult(aggr("*:*", "terms_summary", terms("_term", "DESC", 0, 4, "LATENCY", "PORT")
                .put("prime_fields", new JSONArray().put("LATENCY")))), 11,
                Arrays.asList("4.0|80|2", "4.0|443|3", "4.0|22|2", "2.5|80|4"), Arrays.asList("4|7|3", "2.5|9|3"));
        assertSummary(aggrResult(aggr("MESSAGE:file*", "terms_summary", terms("_count", "ASC", 0, 4, "HOST", "PORT", "USER_NAME")
                .put("prime_fields", new JSONArray().put("HOST").put("PORT")))), 12,
                Arrays.asList("h2|443|alice|1", "h2|80|alice|1", "h3|22|bob|1", "h2|22|alice|1"),
                Arrays.asList("h2|443|1|1", "h2|80|1|1", "h3|22|1|1", "h2|22|2|2"));
    }

    @Test
    void termsSummaryWithoutPrimeFieldsGroupsUnderTheFirstField() throws Exception {
        // The same terms and summary are expected with prime_fields absent and with it empty, both
        // falling back to USER_NAME.
        List<String> terms = Arrays.asList("alice|h1|6", "alice|h2|4", "alice|h3|2", "bob|h1|4", "bob|h2|3");
        List<String> summary = Arrays.asList("alice|12|3", "bob|10|3");
        assertSummary(aggrResult(aggr("*:*", "terms_summary", terms("_count", "DESC", 0, 5, "USER_NAME", "HOST"))), 12, terms, summary);
        assertSummary(aggrResult(aggr("*:*", "terms_summary", terms("_count", "DESC", 0, 5, "USER_NAME", "HOST")
                .put("prime_fields", new JSONArray()))), 12, terms, summary);
    }

    @Test
    void termsSummaryStatsFiltersPrimeGroupsByBucketAndDocCounts() throws Exception {
        JSONObject sumMax = terms("_stat", "DESC", 0, 4, "USER_NAME", "HOST").put("prime_fields", new JSONArray().put("USER_NAME"))
                .put("stats_fields", new JSONArray(new String[] {"BYTES", "LATENCY"})).put("stats_types", new JSONArray(new String[] {"sum", "max"}));
        // filter_min_doc_count 8 keeps alice (12) and bob (10); total_groups 6 is their three host
        // groups each, size 4 cuts bob to one row while the summary still lists him, and alice's
        // hosts sort by BYTES sum 2580, 2000, 1260.
        assertSummary(aggrResult(aggr("*:*", "terms_summary_stats", new JSONObject(sumMax.toString()).put("filter_min_doc_count", 8))), 6,
                Arrays.asList("alice|h2|4|2580|2.5", "alice|h1|6|2000|4.0", "alice|h3|2|1260|4.0", "bob|h1|4|2400|4.0"),
                Arrays.asList("alice|12|3|5840|4.0", "bob|10|3|4780|4.0"));
        // Exactly 7 documents and 3 host groups keep carol and dave; ascending _stat puts dave's
        // 2370 before carol's 3060 and orders each one's hosts by sum.
        assertSummary(aggrResult(aggr("*:*", "terms_summary_stats", new JSONObject(sumMax.toString()).put("sort_order", "ASC").put("size", 10)
                .put("filter_doc_count", 7).put("filter_max_doc_count", 7).put("filter_min_bucket_count", 3).put("filter_max_bucket_count", 3))), 6,
                Arrays.asList("dave|h1|2|330|0.5", "dave|h3|2|770|4.0", "dave|h2|3|1270|4.0", "carol|h2|2|760|2.5", "carol|h1|3|1120|2.5", "carol|h3|2|1180|4.0"),
                Arrays.asList("dave|7|3|2370|4.0", "carol|7|3|3060|4.0"));
        // Among login rows h3 has only ports 22 and 80, 2 groups, so filter_bucket_count 3 drops
        // it; h1 with 11 rows and h2 with 8 stay for 6 groups, and offset 1 skips the first.
        assertSummary(aggrResult(aggr("MESSAGE:login*", "terms_summary_stats", terms("_count", "DESC", 1, 3, "HOST", "PORT")
                .put("prime_fields", new JSONArray().put("HOST")).put("filter_bucket_count", 3)
                .put("stats_fields", new JSONArray(new String[] {"BYTES", "LATENCY"})).put("stats_types", new JSONArray(new String[] {"avg", "min"})))), 6,
                Arrays.asList("h1|22|4|372.5|0.5", "h1|443|2|225|2.5", "h2|80|6|486.6666666666667|1.25"),
                Arrays.asList("h1|11|3|339.09090909090907|0.5", "h2|8|3|425|0.5"));
    }
}
