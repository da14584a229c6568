/*
 * Checks migration data adds, which build one COLD block from several files and take the block's
 * name and creation time from the request, and validation, which accepts a finished block and
 * deletes a half-made block directory. It also checks that meta-column add and update change only
 * the main tables of repositories in container "audit-log". The tests share one node and session.
 * They inspect the node's data and db/store directories directly, and read column values through
 * the node's own store connection.
 */
package com.calvodex.dataengine.xnode.datarepository;

import static com.calvodex.dataengine.xnode.datarepository.DRTestSupport.ok;
import static com.calvodex.dataengine.xnode.datarepository.DRTestSupport.repo;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.dataengine.xnode.XNodeTestSupport;
import com.calvodex.dataengine.xnode.XNodeTestSupport.Session;

import com.calvodex.dataengine.xnode.database.DBManager;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class MigrationAndMetaColumnsTest {

    private static Session session;

    @BeforeAll
    static void createRepositories() throws Exception {
        // mcol has rotation size 1 and is the only repository in container "audit-log". mig and
        // mother stay in default-container.
        session = DRTestSupport.startWith(repo("mig", "audit-log", "events", 100), repo("mcol", "audit-log", "events", 1).put("container_name", "audit-log"),
                repo("mother", "audit-log", "events", 100));
    }

    @AfterAll
    static void close() throws Exception {
        session.close();
    }

    @Test
    void migrationBuildsOneColdBlockFromTheFilesAndValidationKeepsItOrClearsAHalfMadeOne() throws Exception {
        Path dir = Files.createTempDirectory("migration");
        Path first = dir.resolve("part1.tsv");
        Path second = dir.resolve("part2.tsv");
        // \N is an empty cell: on the time column of the second line it breaks NOT NULL; a short line is padded
        Files.write(first, "1700000000\tu1\tlogin\n\\N\tu2\tlogin\n1700000200\tu3\tlogout\n".getBytes(StandardCharsets.UTF_8));
        // The second file's \N sits in the user column, not the range field, so that line is
        // accepted. The last line is short and is padded.
        Files.write(second, "1700000300\t\\N\tlogin\n1700000400\tu4\n".getBytes(StandardCharsets.UTF_8));
        JSONObject added = ok(session, new JSONObject().put("action", "dr:/dr_migration_data_add").put("dr_name", "mig")
                .put("data_file_path_list", new JSONArray().put(first.toString()).put(second.toString())).put("creation_time", 1690000000000L)
                .put("file_encoding", "UTF-8").put("file_line_split_by", "\t"));
        // Five lines in all, one rejected, four indexed.
        assertEquals(4, added.getInt("indexed_doc_count"));
        assertEquals(4, added.getInt("actual_doc_count"));
        assertEquals(5, added.getInt("line_count"));
        assertEquals(1, added.getInt("error_count"));
        assertEquals("[[2],[]]", added.getJSONArray("error_line_list").toString());

        JSONArray blocks = ok(session, new JSONObject().put("action", "dr:/dr_blocks_meta_fetch").put("dr_name_list", new JSONArray().put("mig"))
                .put("search_text", "state like COLD")).getJSONArray("dr_blocks_meta");
        assertEquals(1, blocks.length());
        JSONObject block = blocks.getJSONObject(0);
        // The block name is the repository name, an underscore and the creation_time from the
        // request.
        assertEquals("mig_1690000000000", block.getString("block_name"));
        assertEquals(1690000000000L, block.getLong("creation_time"));
        assertEquals(1700000000L, block.getLong("range_from"));
        // The range spans both files, from part1's first line to part2's last.
        assertEquals(1700000400L, block.getLong("range_to"));
        assertEquals(4, block.getInt("doc_count"));

        // The same request object is reused; each put replaces creation_time.
        JSONObject validate = new JSONObject().put("action", "dr:/dr_migration_data_validate").put("dr_name", "mig");
        assertEquals(0, ok(session, validate.put("creation_time", 1690000000000L)).getInt("migration_status"));
        // A raw-data directory for a block that the migration never created stands in for an
        // interrupted migration.
        Path halfMade = XNodeTestSupport.home.resolve("data/main/default-container/mig/mig_1690000009999/raw-data");
        Files.createDirectories(halfMade);
        // Status 1, and the whole block directory, the parent of raw-data, is deleted.
        assertEquals(1, ok(session, validate.put("creation_time", 1690000009999L)).getInt("migration_status"));
        assertFalse(Files.exists(halfMade.getParent()));
    }

    @Test
    void metaColumnAddAndUpdateChangeTheMainTablesOfTheRepositoriesInContainerAuditLog() throws Exception {
        // The default is given as an SQL literal, with its quotes, and the change applies to main
        // tables.
        JSONObject addColumn = new JSONObject().put("action", "dr:/dr_meta_col_add").put("column_name", "notes").put("column_type", "VARCHAR(20)")
                .put("default_value", "'none'").put("dr_is_main", true);
        assertTrue(ok(session, addColumn).getBoolean("add_success"));
        Path store = XNodeTestSupport.home.resolve("db/store");
        // The first line of mcol_main.meta now ends with the new column's name.
        assertTrue(new String(Files.readAllBytes(store.resolve("mcol_main.meta")), StandardCharsets.UTF_8).split("\\R")[0].endsWith("\tnotes"));
        // mother lives in default-container, so its main table is left unchanged.
        assertFalse(new String(Files.readAllBytes(store.resolve("mother_main.meta")), StandardCharsets.UTF_8).contains("notes"));
        // rows written before the column keep no value; the default goes to the row of the hot block the next rotation creates
        ok(session, new JSONObject().put("action", "dr:/dr_data_add").put("dr_name", "mcol").put("data_doc_list", DRTestSupport.rows("1700000000\tu1\tlogin")));
        // With rotation size 1, this single row fills the hot block and a rotation follows, hence
        // two rows in block order.
        assertEquals("[null, none]", notes("mcol_main"));

        // The update gives every row of the main table the new value, old rows included.
        assertTrue(ok(session, new JSONObject().put("action", "dr:/dr_meta_info_update").put("column_name", "notes").put("column_value", "'checked'")
                .put("dr_is_main", true)).getBoolean("update_success"));
        assertEquals("[checked, checked]", notes("mcol_main"));
    }

    /** The notes column of every row in block order, read through the node's own store connection. */
    private static String notes(String table) throws Exception {
        List<String> values = new ArrayList<>();
        try (Connection connection = DBManager.getStoreConnection();
                ResultSet rs = connection.createStatement().executeQuery("SELECT notes FROM " + table + " ORDER BY block_id")) {
            while (rs.next()) {
                values.add(rs.getString(1));
            }
        }
        return values.toString();
    }
}
