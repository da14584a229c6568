package com.calvodex.dataengine.xnode.archive;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.dataengine.xnode.XNodeTestSupport.Session;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Audit-log repositories for the archive tests, made over TCP as the controller does. A hot block
 * turns COLD once it holds two rows; rows of 2017 (TIME_GENERATED in epoch seconds) are far older
 * than the one-day main retention, so the block they fill is archived by the next run.
 */
final class ArchiveRepo {

    /** dr_sync replaces the whole repository list, so every repository made so far is sent again. */
    private static final JSONArray REPOSITORIES = new JSONArray();

    /**
     * S1 retention in days: S1 copies expire counted from range_to, so those of 2017 rows must be
     * kept for more than the years since then, or the next archive run deletes them.
     */
    static final int KEEP_S1 = 99999;

    /**
     * Two rows equal block_main_hot_rotation_size, so one add turns the hot block COLD.
     */
    static final String[][] OLD_ROWS = {{"1500000000", "alice", "login ok"}, {"1500000100", "bob", "login failed"}};

    private ArchiveRepo() {
    }

    /** Creates the repository; s1Days > 0 also keeps the index as an S1 7z when freezing. */
    static void create(Session session, String name, int s1Days) throws Exception {
        // TIME_GENERATED as range_field is what block range_from/range_to and search ranges are
        // measured on.
        JSONObject schema = new JSONObject().put("mappings", new JSONObject().put("range_field", "TIME_GENERATED")
                .put("field_list", new JSONArray()
                        .put(new JSONObject().put("TIME_GENERATED", new JSONObject().put("type", "Long").put("docs_val", true)))
                        .put(new JSONObject().put("USER_NAME", new JSONObject().put("type", "String").put("docs_val", true)))
                        .put(new JSONObject().put("MESSAGE", new JSONObject().put("type", "String")))));
        // The schema is sent as "archive_schema.json" and the repository names it
        // "archive_schema".
        ok(session.call(new JSONObject().put("action", "dr:/dr_schema_sync")
                .put("dr_schema_list", new JSONObject().put("archive_schema.json", schema))));
        JSONObject repo = new JSONObject().put("repository_name", name).put("repository_state", "enabled")
                .put("repository_type", "audit-log").put("container_name", "default-container")
                .put("schema_name", "archive_schema").put("block_prefix", name).put("block_main_hot_count", 1)
                .put("block_main_hot_refresh_interval", 0).put("block_main_hot_rotation_size", 2)
                .put("block_main_retention_days", 1).put("block_frozen_s1_retention_days", s1Days)
                .put("xnodes", new JSONArray().put("localhost"));
        // Static and never cleared: repositories from earlier tests in the JVM are resent, so each
        // test needs a distinct name.
        REPOSITORIES.put(repo);
        ok(session.call(new JSONObject().put("action", "dr:/dr_sync").put("dr_list", REPOSITORIES)));
    }

    /** Adds the rows in one request; all must be indexed. */
    static void add(Session session, String name, String[][] rows) throws Exception {
        JSONObject response = session.call(new JSONObject().put("action", "dr:/dr_data_add").put("dr_name", name)
                .put("data_doc_list", new JSONArray(rows)));
        assertEquals(0, response.getInt("error_count"), response.toString());
        assertEquals(rows.length, response.getInt("indexed_doc_count"), response.toString());
    }

    /** Hits of a search over 2017-07-13 .. 2017-07-15, the range of OLD_ROWS. */
    static long oldHits(Session session, String name) throws Exception {
        JSONObject response = session.call(new JSONObject().put("action", "dr:/dr_search").put("query", "*:*")
                .put("dr_name_list", new JSONArray().put(name)).put("range_from", 1499900000L).put("range_to", 1500100000L)
                .put("offset", 0).put("size", 10));
        return response.getLong("total_hits");
    }

    /** The meta rows of the main (true) or archive (false) table. */
    static JSONArray meta(Session session, String name, boolean main) throws Exception {
        return session.call(new JSONObject().put("action", "dr:/dr_blocks_meta_fetch")
                .put("dr_name_list", new JSONArray().put(name)).put("dr_is_main", main)).getJSONArray("dr_blocks_meta");
    }

    /** The name of the one COLD block in the main table. */
    static String coldBlock(Session session, String name) throws Exception {
        JSONArray main = meta(session, name, true);
        for (int i = 0; i < main.length(); i++) {
            if (main.getJSONObject(i).getString("state").equals("COLD")) {
                return main.getJSONObject(i).getString("block_name");
            }
        }
        // Fails when the rows have not yet rotated the hot block into COLD.
        throw new AssertionError("no COLD block in " + main);
    }

    static void ok(JSONObject response) {
        // A reply without error_code counts as success.
        assertEquals(0, response.optInt("error_code", 0), response.toString());
    }
}
