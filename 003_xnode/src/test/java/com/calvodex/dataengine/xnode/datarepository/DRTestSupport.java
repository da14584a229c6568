package com.calvodex.dataengine.xnode.datarepository;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.dataengine.xnode.XNodeTestSupport;
import com.calvodex.dataengine.xnode.XNodeTestSupport.Session;

import org.json.JSONArray;
import org.json.JSONObject;

/** Schemas and repository beans sent as the controller sends them, and a call that must succeed. */
final class DRTestSupport {

    /** Audit-log schema: column 0 time (s), 1 user, 2 action. */
    static final JSONObject EVENTS_SCHEMA = new JSONObject("{\"mappings\":{\"range_field\":\"TIME_GENERATED\",\"field_list\":["
            + "{\"TIME_GENERATED\":{\"type\":\"Long\",\"docs_val\":true}},{\"USER_NAME\":{\"type\":\"String\",\"docs_val\":true}},"
            + "{\"ACTION\":{\"type\":\"String\"}}]}}");

    /** Generic schema: column 0 time (s), 1 item, 2 quantity. */
    static final JSONObject STOCK_SCHEMA = new JSONObject("{\"mappings\":{\"range_field\":\"TIME_GENERATED\",\"field_list\":["
            + "{\"TIME_GENERATED\":{\"type\":\"Long\",\"docs_val\":true}},{\"ITEM\":{\"type\":\"String\",\"docs_val\":true}},"
            + "{\"QTY\":{\"type\":\"Long\",\"docs_val\":true}}]}}");

    private DRTestSupport() {
    }

    /**
     * block_prefix equals the name, so blocks are named name_creationTime.
     */
    static JSONObject repo(String name, String type, String schema, int rotationSize) {
        return new JSONObject().put("repository_name", name).put("repository_state", "enabled").put("repository_type", type)
                .put("container_name", "default-container").put("schema_name", schema).put("block_prefix", name)
                .put("block_main_hot_rotation_size", rotationSize).put("xnodes", new JSONArray().put("localhost"));
    }

    /** Sends the request and checks the node answered without error; returns the response. */
    static JSONObject ok(Session session, JSONObject request) throws Exception {
        JSONObject response = session.call(request);
        // A response without error_code counts as success.
        assertEquals(0, response.optInt("error_code", 0), response.toString());
        return response;
    }

    /** Starts the node and creates the given repositories over TCP (both schemas synced first). */
    static Session startWith(JSONObject... repos) throws Exception {
        XNodeTestSupport.startNode();
        Session session = XNodeTestSupport.session();
        // Schemas go first, because repository beans name them as "events" or "stock", without the
        // .json key suffix.
        ok(session, new JSONObject().put("action", "dr:/dr_schema_sync")
                .put("dr_schema_list", new JSONObject().put("events.json", EVENTS_SCHEMA).put("stock.json", STOCK_SCHEMA)));
        ok(session, new JSONObject().put("action", "dr:/dr_sync").put("dr_list", new JSONArray(repos)));
        return session;
    }

    static JSONArray rows(String... tsvRows) {
        JSONArray rows = new JSONArray();
        for (String row : tsvRows) {
            // The -1 limit keeps trailing empty cells, so "a\t" gives two cells; a cell is missing
            // only when its tab is missing.
            rows.put(new JSONArray(row.split("\t", -1)));
        }
        return rows;
    }
}
