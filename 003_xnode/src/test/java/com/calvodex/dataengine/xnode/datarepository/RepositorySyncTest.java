/*
 * Drives a started node through its dr: actions over a client session and checks what each action
 * leaves on disk and in DataRepositoryManager. The first test syncs an audit-log and a generic
 * repository, then checks the schema files, the config sections, the store meta files and one hot
 * block per repository. It then updates one setting and sends a sync list that names a schema
 * which does not exist. The second test sends schema syncs that are refused and checks that the
 * schemas stored earlier stay loaded and can still be reloaded.
 */
package com.calvodex.dataengine.xnode.datarepository;

import static com.calvodex.dataengine.xnode.datarepository.DRTestSupport.ok;
import static com.calvodex.dataengine.xnode.datarepository.DRTestSupport.repo;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.dataengine.xnode.XNodeTestSupport;
import com.calvodex.dataengine.xnode.XNodeTestSupport.Session;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.NoSuchElementException;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class RepositorySyncTest {

    @Test
    void schemaSyncAndSyncCreateBothRepositoryTypesAndUpdateChangesOneSetting() throws Exception {
        JSONObject audit = repo("audit", "audit-log", "events", 100);
        JSONObject stock = repo("stock", "generic", "stock", 100);
        Path home;
        try (Session session = DRTestSupport.startWith(audit, stock)) {
            home = XNodeTestSupport.home;
            Path conf = home.resolve("conf/datarepository");
            assertTrue(Files.exists(conf.resolve("schema/events.json")) && Files.exists(conf.resolve("schema/stock.json")));
            String ini = new String(Files.readAllBytes(conf.resolve("datarepositories.conf")), StandardCharsets.UTF_8);
            assertTrue(ini.contains("[audit]") && ini.contains("[stock]"), ini);
            Path store = home.resolve("db/store");
            // The audit-log repository is expected to get both a main and an archive store, while
            // the generic one gets only a main store.
            assertTrue(Files.exists(store.resolve("audit_main.meta")) && Files.exists(store.resolve("audit_archive.meta")));
            assertTrue(Files.exists(store.resolve("stock_main.meta")));
            for (String name : new String[] {"audit", "stock"}) {
                // Each repository's folder must hold exactly one block directory carrying the
                // repository's name as a prefix, and that block must be in the hot state.
                File[] blocks = home.resolve("data/main/default-container/" + name).toFile().listFiles(f -> f.isDirectory() && f.getName().startsWith(name + "_"));
                assertEquals(1, blocks.length, name);
                assertTrue(new File(blocks[0], "block.state.hot").exists(), blocks[0].toString());
            }

            ok(session, new JSONObject().put("action", "dr:/dr_update")
                    .put("dr_list", new JSONArray().put(new JSONObject().put("repository_name", "audit").put("block_main_retention_days", 7))));
            assertEquals(7, DataRepositoryManager.getDataRepository("audit").mainBlockRetentionDays());
            // Only audit was named in the update, so stock is expected to keep its own value of
            // 150.
            assertEquals(150, DataRepositoryManager.getDataRepository("stock").mainBlockRetentionDays());
            ini = new String(Files.readAllBytes(conf.resolve("datarepositories.conf")), StandardCharsets.UTF_8);
            // (?s) lets .* run across lines, and [^\[]* keeps the match inside the [audit]
            // section, so a value of 7 under a later section would not pass.
            assertTrue(ini.matches("(?s).*\\[audit\\][^\\[]*block_main_retention_days = 7\\s.*"), ini);

            JSONObject unknown = session.call(new JSONObject().put("action", "dr:/dr_sync")
                    .put("dr_list", new JSONArray().put(audit).put(stock).put(repo("ghost", "generic", "nosuchschema", 100))));
            // A single unknown schema makes the whole sync answer error code 1, and the ghost
            // repository is never registered.
            assertEquals(1, unknown.getInt("error_code"));
            assertTrue(unknown.getString("error_msg").contains("Schema 'nosuchschema' not found!"), unknown.toString());
            assertThrows(NoSuchElementException.class, () -> DataRepositoryManager.getDataRepository("ghost"));
        }
    }

    @Test
    void aRefusedSchemaSyncLeavesTheStoredSchemasInUseAlsoForTheNextLoad() throws Exception {
        // The node starts with no repositories, so this test depends only on the schema syncs
        // below.
        XNodeTestSupport.startNode();
        try (Session session = XNodeTestSupport.session()) {
            JSONObject schemas = new JSONObject().put("events.json", DRTestSupport.EVENTS_SCHEMA).put("stock.json", DRTestSupport.STOCK_SCHEMA);
            ok(session, new JSONObject().put("action", "dr:/dr_schema_sync").put("dr_schema_list", schemas));

            // A key that is not a .json file name must make the sync be refused, and the events
            // schema from the first sync must stay loaded.
            JSONObject badKey = session.call(new JSONObject().put("action", "dr:/dr_schema_sync")
                    .put("dr_schema_list", new JSONObject(schemas.toString()).put("notes.txt", DRTestSupport.STOCK_SCHEMA)));
            assertEquals(1, badKey.getInt("error_code"), badKey.toString());
            assertEquals("events", DataRepositoryManager.getDRSchema("events").getSchemaName());

            // The orders schema declares QTY as a String, and the test expects this sync to be
            // refused as well, so no orders schema gets loaded.
            JSONObject qtyAsText = new JSONObject("{\"mappings\":{\"range_field\":\"TIME_GENERATED\",\"field_list\":["
                    + "{\"TIME_GENERATED\":{\"type\":\"Long\",\"docs_val\":true}},{\"QTY\":{\"type\":\"String\"}}]}}");
            JSONObject twoTypes = session.call(new JSONObject().put("action", "dr:/dr_schema_sync")
                    .put("dr_schema_list", new JSONObject(schemas.toString()).put("orders.json", qtyAsText)));
            assertEquals(1, twoTypes.getInt("error_code"), twoTypes.toString());
            assertThrows(NoSuchElementException.class, () -> DataRepositoryManager.getDRSchema("orders"));
            // Reloading from disk shows that neither refused sync replaced the stored schema
            // files.
            DataRepositoryManager.loadDRSchemas();
            assertEquals("stock", DataRepositoryManager.getDRSchema("stock").getSchemaName());
        }
    }
}
