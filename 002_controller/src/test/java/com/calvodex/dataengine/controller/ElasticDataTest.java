/*
 * Adds, searches and deletes rows of the Logs repository on an ElasticsearchStandIn.
 * buildAndCreateTemplates first builds the controller and creates the node's index templates,
 * which both tests need before adding data. Rows go in from a TSV file or as JSON arrays of cells.
 * Searches run through executeSearchQuery, with a DEParams giving the window, sort, columns and
 * page, and through executeQuery, with a query JSON. The second test checks that refused rows are
 * counted in the reply instead of failing the call.
 */
package com.calvodex.dataengine.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.dataengine.controller.datarepository.CtlrDataRepository;
import com.calvodex.dataengine.controller.datarepository.DRQuery;
import com.calvodex.dataengine.controller.engine.node.ElasticNode;
import com.calvodex.dataengine.controller.view.DEParams;
import com.calvodex.dataengine.stubs.elasticsearch.ElasticsearchStandIn;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Adding, searching and deleting data of an Elastic repository, after the node's index
 * templates and first hot block were made as the controller's start makes them.
 */
class ElasticDataTest {

    @TempDir
    Path home;

    private ElasticsearchStandIn standIn;
    private CtlrDataRepository logs;

    @BeforeEach
    void buildAndCreateTemplates() throws Exception {
        int port = ElasticTestHome.freePort();
        standIn = ElasticTestHome.startStandIn(port);
        ElasticTestHome.build(home, "1.elastic.host=localhost\n1.elastic.connector.rest.port=" + port + "\n");
        ((ElasticNode) DE.deNode("localhost")).createIndexTemplates();
        logs = DE.DR().getDataRepository("Logs");
    }

    @AfterEach
    void stopStandIn() {
        standIn.stop();
    }

    private static JSONArray row(String... cells) {
        // One row as an array of cells in column order: time, user name, message.
        return new JSONArray(Arrays.asList(cells));
    }

    @Test
    void addSearchAndDeleteData() throws Exception {
        Path file = home.resolve("rows.tsv");
        // Three tab-separated rows: time, user name, message.
        Files.write(file, "1000\talice\tlogin failed\n2000\tbob\tlogin ok\n3000\talice\tfile deleted\n".getBytes(StandardCharsets.UTF_8));
        assertEquals(3, DE.DR().nodeActions().addData(logs, file.toString()).getInt("indexed_doc_count"));
        JSONArray rows = new JSONArray().put(row("4000", "carol", "login failed")).put(row("5000", "alice", "logout"));
        assertEquals(2, DE.DR().nodeActions().addData(logs, rows).getInt("indexed_doc_count"));

        // alice's rows in 1500..6000, newest first, two columns, pages of one row
        DEParams params = new DEParams();
        // Alice's rows are at 1000, 3000 and 5000. The 1500..6000 window below drops 1000, leaving
        // 2 hits.
        params.viw.query.obj = DRQuery.build("USER_NAME:alice", null, "Logs");
        params.viw.from_time = 1500;
        params.viw.to_time = 6000;
        params.viw.query.sort_col_list.add("TIME_GENERATED");
        params.viw.query.sort_col_order.add("DESC");
        params.viw.rtable.select_cols.addAll(Arrays.asList("TIME_GENERATED", "USER_NAME"));
        params.viw.rtable.row_from = 1;
        // row_from is 1-based: the first page, up to 10 rows.
        params.viw.rtable.page_size = 10;
        HashMap<String, Object> result = DE.DR().nodeActions().executeSearchQuery(params);
        assertEquals(2, result.get("totalHits"));
        assertEquals("[{\"TIME_GENERATED\":\"5000\",\"USER_NAME\":\"alice\"},{\"TIME_GENERATED\":\"3000\",\"USER_NAME\":\"alice\"}]",
                new JSONArray(((JSONArray) result.get("hitsArr")).toList()).toString());
        // The query object records how many indices the search touched: one.
        assertEquals(1, params.viw.query.obj.getTotalIndices().get());
        params.viw.rtable.row_from = 2;
        // Row 2 with a page size of 1 gives the second row in DESC order, 3000.
        params.viw.rtable.page_size = 1;
        JSONArray secondPage = (JSONArray) DE.DR().nodeActions().executeSearchQuery(params).get("hitsArr");
        assertEquals("3000", secondPage.getJSONObject(0).getString("TIME_GENERATED"));
        assertEquals(1, secondPage.length());

        JSONObject login = DE.DR().nodeActions().executeQuery(new JSONObject().put("dr_name", "Logs").put("query", "MESSAGE:login"));
        // MESSAGE:login matches "login failed" twice (1000, 4000) and "login ok" once (2000): 3
        // hits.
        assertEquals(3, login.getJSONObject("hits").getInt("total"));

        // Deleting alice's rows at 1000, 3000 and 5000 leaves bob's and carol's rows. executeQuery
        // accepts dr_name_list as well as dr_name.
        assertEquals(3, DE.DR().nodeActions().deleteData(logs, "USER_NAME:alice").getInt("deleted"));
        JSONObject rest = DE.DR().nodeActions().executeQuery(new JSONObject().put("dr_name_list", new JSONArray().put("Logs")).put("query", "*:*"));
        assertEquals(2, rest.getJSONObject("hits").getInt("total"));
    }

    @Test
    void rowsTheNodeRefusesAreCountedAsErrors() throws Exception {
        // The second row has a non-numeric time and the third lacks its message cell. The reply
        // reports 2 rows indexed and 1 error, so the call returns counts rather than throwing.
        JSONArray rows = new JSONArray().put(row("1000", "alice", "ok")).put(row("late", "bob", "bad time")).put(row("3000", "carol"));
        JSONObject reply = DE.DR().nodeActions().addData(logs, rows);
        assertEquals(2, reply.getInt("indexed_doc_count"));
        assertEquals(1, reply.getInt("error_count"));
    }
}
