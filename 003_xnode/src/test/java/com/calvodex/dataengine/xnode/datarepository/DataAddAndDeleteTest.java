/*
 * Checks data adds from a row list and from a file, with error counting and rotation, deletes that
 * a generic repository accepts and an audit-log one refuses, and commits made when a repository is
 * closed. One node and one TCP session are shared by all tests through BeforeAll and AfterAll.
 * Each test writes only to its own repositories, so the tests do not depend on their order. hits()
 * counts search results, with or without an explicit time range.
 */
package com.calvodex.dataengine.xnode.datarepository;

import static com.calvodex.dataengine.xnode.datarepository.DRTestSupport.ok;
import static com.calvodex.dataengine.xnode.datarepository.DRTestSupport.repo;
import static com.calvodex.dataengine.xnode.datarepository.DRTestSupport.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.dataengine.xnode.XNodeTestSupport.Session;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DataAddAndDeleteTest {

    private static Session session;

    @BeforeAll
    static void createRepositories() throws Exception {
        // alog and glog rotate after 3 rows, gdel serves the delete test, and ahot and ghot each
        // have two hot blocks.
        session = DRTestSupport.startWith(repo("alog", "audit-log", "events", 3), repo("glog", "generic", "stock", 3),
                repo("gdel", "generic", "stock", 3), twoHotBlocks(repo("ahot", "audit-log", "events", 100)),
                twoHotBlocks(repo("ghot", "generic", "stock", 100)));
    }

    @AfterAll
    static void close() throws Exception {
        session.close();
    }

    /** Two hot blocks, committed hourly, so rows stay uncommitted until the repository closes. */
    private static JSONObject twoHotBlocks(JSONObject repo) {
        return repo.put("block_main_hot_count", 2).put("block_main_hot_refresh_interval", 3600);
    }

    static JSONObject addRows(String repo, JSONArray rows) throws Exception {
        // The encoding and separator are sent even for row lists, as for file adds.
        return ok(session, new JSONObject().put("action", "dr:/dr_data_add").put("dr_name", repo).put("data_doc_list", rows)
                .put("file_encoding", "UTF-8").put("file_line_split_by", "\t"));
    }

    /**
     * total_hits counts every match; size 10 only limits the rows returned.
     */
    static long hits(String repo, String query, boolean withRange) throws Exception {
        JSONObject search = new JSONObject().put("action", "dr:/dr_search").put("query", query).put("dr_name_list", new JSONArray().put(repo))
                .put("offset", 0).put("size", 10);
        // The range 0..2000000000 covers every timestamp used here. In the rotation test, a search
        // without it counts only the hot block's rows, 2, while with it the result is 5.
        if (withRange) {
            search.put("range_from", 0).put("range_to", 2000000000L);
        }
        return ok(session, search).getLong("total_hits");
    }

    /**
     * Requires exactly one error. errorLine is the position of the bad line counted from 0, so the
     * second row or line is 1.
     */
    private static void assertAdded(JSONObject response, int indexed, int errorLine) {
        assertEquals(indexed, response.getInt("indexed_doc_count"), response.toString());
        assertEquals(1, response.getInt("error_count"));
        assertEquals(errorLine, response.getJSONArray("error_line_list").getInt(0));
    }

    @Test
    void dataAddByListAndFileCountsErrorsAndRotatesTheFullHotBlockToCold() throws Exception {
        Path dir = Files.createTempDirectory("tsv");
        // Per repository: its name, four rows for the list add, then a three-line file whose
        // middle line is bad.
        String[][] data = {
            {"alog", "1700000000\tu1\tlogin", "1700000100\tu2", "1700000200\tu3\tlogout", "1700000300\tu1\tlogin",
                "1700000400\tu2\tlogin\noops\tu3\tlogin\n1700000500\tu4\tlogin\n"},
            {"glog", "1700000000\tapple\t5", "1700000100\tpear", "1700000200\tplum\t7", "1700000300\tfig\t1",
                "1700000400\tkiwi\t2\n1700000500\tlime\tx\n1700000600\tpear\t3\n"}};
        for (String[] repo : data) {
            // four rows, the second one short: three indexed, which fills the block (rotation size 3)
            assertAdded(addRows(repo[0], rows(repo[1], repo[2], repo[3], repo[4])), 3, 1);
            Path file = dir.resolve(repo[0] + ".tsv");
            Files.write(file, repo[5].getBytes(StandardCharsets.UTF_8));
            // a line whose number cell is not a number is the error; the two others go to the new hot block
            assertAdded(ok(session, new JSONObject().put("action", "dr:/dr_data_add").put("dr_name", repo[0]).put("data_file_path", file.toString())
                    .put("file_encoding", "UTF-8").put("file_line_split_by", "\t")), 2, 1);

            // Sorting by block name puts the cold block before the hot one in these assertions.
            JSONArray blocks = ok(session, new JSONObject().put("action", "dr:/dr_blocks_meta_fetch").put("dr_name_list", new JSONArray().put(repo[0]))
                    .put("sort_field", "block_name").put("sort_order", "ASC")).getJSONArray("dr_blocks_meta");
            assertEquals(2, blocks.length(), blocks.toString());
            assertEquals("HOT", blocks.getJSONObject(1).getString("state"));
            JSONObject cold = blocks.getJSONObject(0);
            assertEquals("COLD", cold.getString("state"));
            // The cold block holds rows 1700000000, 1700000200 and 1700000300. The short row was
            // not indexed, so the range is 1700000000..1700000300.
            assertEquals(3, cold.getInt("doc_count"));
            assertEquals(1700000000L, cold.getLong("range_from"));
            assertEquals(1700000300L, cold.getLong("range_to"));
            assertEquals(2, hits(repo[0], "*:*", false), repo[0]);
            assertEquals(5, hits(repo[0], "*:*", true), repo[0]);
        }
    }

    @Test
    void dataDeleteRemovesOnlyMatchingRowsOfAGenericRepositoryAndIsRefusedByAnAuditLogOne() throws Exception {
        // Five rows are added, three of them apple, with timestamps spread over two adds.
        addRows("gdel", rows("1700000000\tapple\t1", "1700000100\tpear\t2", "1700000200\tapple\t3"));
        addRows("gdel", rows("1700000300\tapple\t4", "1700000400\tplum\t5"));
        JSONObject deleted = ok(session, new JSONObject().put("action", "dr:/dr_data_delete").put("dr_name", "gdel").put("query", "ITEM:apple"));
        assertEquals(0, deleted.getInt("error_count"));
        // All three apple rows are gone and pear and plum remain.
        assertEquals(0, hits("gdel", "ITEM:apple", true));
        assertEquals(2, hits("gdel", "*:*", true));

        // Called without ok() because an error answer is expected here.
        JSONObject refused = session.call(new JSONObject().put("action", "dr:/dr_data_delete").put("dr_name", "alog").put("query", "USER_NAME:u1"));
        assertEquals(1, refused.getInt("error_code"));
        assertEquals("java.lang.UnsupportedOperationException: Index-Delete not supported for Audit-Log Repository 'alog'!", refused.getString("error_msg"));
    }

    @Test
    void closingARepositoryCommitsTheRowsOfEveryHotBlock() throws Exception {
        for (String repo : new String[] {"ahot", "ghot"}) {
            // each add takes the next hot block from the queue, so both blocks get two rows
            for (int i = 0; i < 4; i++) {
                // Timestamps 1700000000 to 1700000003, one row per add.
                addRows(repo, rows((1700000000 + i) + "\tx\t1"));
            }
            // Closes the repository through the in-process manager, since the node runs in this
            // JVM; doClose must report success.
            assertTrue(DataRepositoryManager.getDataRepository(repo).doClose(), repo);
            // a search opens the blocks' last commits, as a restarted node does
            assertEquals(4, hits(repo, "*:*", true), repo);
        }
    }
}
