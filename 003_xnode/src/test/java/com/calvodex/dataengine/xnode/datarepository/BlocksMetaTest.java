/*
 * Checks the node's block-metadata actions on an audit-log repository "meta", next to a generic
 * "gstock" used for disk sizes. The setup makes cold and hot blocks through data adds and writes
 * archive rows through a sync. The assertions then cover sorting, paging, search text, time
 * filters, main versus archive tables, counts, disk sizes compared with the real directory sizes,
 * archive page totals, due-for-deletion times and deleted rows. The helpers build archive rows,
 * run fetches restricted to "meta" and join the returned block names.
 */
package com.calvodex.dataengine.xnode.datarepository;

import static com.calvodex.dataengine.xnode.datarepository.DRTestSupport.ok;
import static com.calvodex.dataengine.xnode.datarepository.DRTestSupport.repo;
import static com.calvodex.dataengine.xnode.datarepository.DRTestSupport.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.dataengine.commons.crypto.CryptoUtil;
import com.calvodex.dataengine.xnode.XNodeTestSupport;
import com.calvodex.dataengine.xnode.XNodeTestSupport.Session;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * Repository "meta" (audit-log, rotation 2, main retention 30 days, S2 retention 10 days) gets two cold blocks
 * A (1700000000..1700000100) and B (1700100000..1700100200) plus its hot block C (0..0); the archive table gets
 * two FROZEN rows F1, F2 and one DELETED row D1 through dr_blocks_meta_sync.
 */
class BlocksMetaTest {

    /**
     * range_to is always range_from + 1000 and creation_time is range_from in milliseconds; for
     * example 1650000000 gives range_to 1650001000 and creation_time 1650000000000.
     */
    private static JSONObject archiveRow(String name, String state, long rangeFrom, long size, long coldSize, long rawSize) {
        return new JSONObject().put("block_name", name).put("state", state).put("status", "-").put("range_from", rangeFrom)
                .put("range_to", rangeFrom + 1000).put("creation_time", rangeFrom * 1000).put("size", size).put("cold_size", coldSize)
                .put("raw_size", rawSize);
    }

    private static JSONArray fetch(Session session, String action, String key, JSONObject params) throws Exception {
        // Adds the action and the repository list into the caller's params object itself, so a
        // template that is reused must be copied first.
        return ok(session, params.put("action", action).put("dr_name_list", new JSONArray().put("meta"))).getJSONArray(key);
    }

    /**
     * Space-separated block names in response order; an empty array gives "".
     */
    private static String names(JSONArray blocks) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < blocks.length(); i++) {
            sb.append(blocks.getJSONObject(i).getString("block_name")).append(' ');
        }
        return sb.toString().trim();
    }

    @Test
    void blockMetadataFetchesCountsSizesAndSync() throws Exception {
        JSONObject meta = repo("meta", "audit-log", "events", 2).put("block_main_retention_days", 30).put("block_frozen_s2_retention_days", 10);
        try (Session session = DRTestSupport.startWith(meta, repo("gstock", "generic", "stock", 100))) {
            // Each batch holds two rows and the rotation size is 2, so each batch fills the hot
            // block and rotates it to cold. That yields A from the first batch, B from the second,
            // and an empty hot block C.
            for (String[] batch : new String[][] {{"1700000000\tu1\tlogin", "1700000100\tu2\tlogin"}, {"1700100000\tu1\tx", "1700100200\tu3\tx"}}) {
                ok(session, new JSONObject().put("action", "dr:/dr_data_add").put("dr_name", "meta").put("data_doc_list", rows(batch)));
            }
            // The FROZEN row F1 carries a zip password, and D1 is DELETED; the later sums use
            // these sizes: size 100/10/1, cold_size 300/30/70, raw_size 200/20/50.
            ok(session, new JSONObject().put("action", "dr:/dr_blocks_meta_sync").put("dr_list", new JSONObject().put("meta", new JSONArray()
                    .put(archiveRow("meta_1600000000000", "FROZEN", 1600000000L, 100, 300, 200).put("zip_password", "pw"))
                    .put(archiveRow("meta_1650000000000", "FROZEN", 1650000000L, 10, 30, 20))
                    .put(archiveRow("meta_1500000000000", "DELETED", 1500000000L, 1, 70, 50)))));

            JSONObject byRangeTo = new JSONObject().put("sort_field", "range_to").put("sort_order", "DESC");
            JSONArray main = fetch(session, "dr:/dr_blocks_meta_fetch", "dr_blocks_meta", byRangeTo);
            // Sorted by range_to descending, B (1700100200) comes first, A (1700000100) second and
            // hot C (0) last.
            String[] abc = names(main).split(" ");
            assertEquals(3, abc.length);
            assertEquals("COLD COLD HOT", main.getJSONObject(0).getString("state") + " " + main.getJSONObject(1).getString("state") + " "
                    + main.getJSONObject(2).getString("state"));
            String a = abc[1];
            String b = abc[0];
            assertEquals(1700100200L, main.getJSONObject(0).getLong("range_to"));
            // Copies the template because fetch mutates its argument. Offset 1 with size 1 gives
            // the second row, A.
            assertEquals(a, names(fetch(session, "dr:/dr_blocks_meta_fetch", "dr_blocks_meta", new JSONObject(byRangeTo.toString()).put("offset", 1).put("size", 1))));
            assertEquals(b + " " + a, names(fetch(session, "dr:/dr_blocks_meta_fetch", "dr_blocks_meta", new JSONObject(byRangeTo.toString()).put("search_text", "state like COLD"))));
            // The window 1700050000..1700200000 contains B's range, while A ends at 1700000100,
            // before it.
            assertEquals(b, names(fetch(session, "dr:/dr_blocks_meta_fetch", "dr_blocks_meta", new JSONObject().put("from_time", 1700050000L).put("to_time", 1700200000L))));
            // dr_is_main false reads the archive table. Only the two FROZEN rows come back, not
            // the DELETED one.
            JSONArray archive = fetch(session, "dr:/dr_blocks_meta_fetch", "dr_blocks_meta", new JSONObject().put("dr_is_main", false).put("sort_field", "block_name").put("sort_order", "ASC"));
            assertEquals("meta_1600000000000 meta_1650000000000", names(archive));
            // The password is returned encrypted and only decrypts back to "pw" with
            // CryptoUtil.decrypt(…, 2).
            assertEquals("pw", CryptoUtil.decrypt(archive.getJSONObject(0).getString("zip_password"), 2));
            assertEquals("meta_1650000000000", names(fetch(session, "dr:/dr_blocks_meta_fetch", "dr_blocks_meta",
                    new JSONObject().put("dr_is_main", false).put("search_text", "block_name like %165%"))));

            // Three main blocks, one of them HOT, and two archive blocks; the DELETED row is not
            // counted.
            assertEquals(3, ok(session, new JSONObject().put("action", "dr:/dr_blocks_count_fetch").put("dr_name_list", new JSONArray().put("meta"))).getInt("dr_blocks_count"));
            assertEquals(1, ok(session, new JSONObject().put("action", "dr:/dr_blocks_count_fetch").put("dr_name_list", new JSONArray().put("meta"))
                    .put("search_text", "state like HOT")).getInt("dr_blocks_count"));
            assertEquals(2, ok(session, new JSONObject().put("action", "dr:/dr_blocks_count_fetch").put("dr_name_list", new JSONArray().put("meta"))
                    .put("dr_is_main", false)).getInt("dr_blocks_count"));

            // Expected sizes are measured straight from the repository directories under
            // data/main/default-container.
            Path data = XNodeTestSupport.home.resolve("data/main");
            long metaSize = FileUtils.sizeOf(data.resolve("default-container/meta").toFile());
            long stockSize = FileUtils.sizeOf(data.resolve("default-container/gstock").toFile());
            JSONObject sizes = ok(session, new JSONObject().put("action", "dr:/dr_main_blocks_disk_size_fetch")
                    .put("dr_name_list", new JSONArray().put("meta").put("gstock"))).getJSONObject("dr_disk_size");
            assertEquals(metaSize, sizes.getLong("meta"));
            assertEquals(metaSize + stockSize, sizes.getLong("total_size"));
            JSONObject all = ok(session, new JSONObject().put("action", "dr:/dr_main_blocks_disk_size_fetch")
                    .put("dr_name_list", new JSONArray().put("all"))).getJSONObject("dr_disk_size");
            // With "all", the response holds only total_size, equal to the whole data/main tree.
            assertEquals(FileUtils.sizeOf(data.toFile()), all.getLong("total_size"));
            assertEquals(1, all.length());

            // A and B ended in 2023, so both are older than 30 days, and neither is older than 100000 days.
            long coldSize = main.getJSONObject(0).getLong("size") + main.getJSONObject(1).getLong("size");
            // Only A's and B's directories count as older than 30 days for meta. The gstock entry
            // overrides the retention with 100000 days, so it reports 0.
            long blockDirs = FileUtils.sizeOf(data.resolve("default-container/meta/" + a).toFile()) + FileUtils.sizeOf(data.resolve("default-container/meta/" + b).toFile());
            JSONObject older = ok(session, new JSONObject().put("action", "dr:/dr_main_blocks_disk_size_older_than_fetch").put("dr_name_list", new JSONArray()
                    .put(new JSONObject().put("dr_name", "meta")).put(new JSONObject().put("dr_name", "gstock").put("retention_days", 100000)))).getJSONObject("dr_disk_size");
            assertEquals(blockDirs, older.getLong("meta"));
            assertEquals(0, older.getLong("gstock"));
            assertEquals(blockDirs, older.getLong("total_size"));

            JSONObject page = ok(session, new JSONObject().put("action", "dr:/dr_archive_page_info_fetch").put("dr_name_list", new JSONArray().put("meta")))
                    .getJSONObject("dr_archive_page_info").getJSONObject("meta");
            // Live size is the sum of the three main blocks' sizes as reported by the fetch.
            assertEquals(coldSize + main.getJSONObject(2).getLong("size"), page.getLong("dr_live_disk_size"));
            // Cold size sums the archive rows' cold_size, 300 + 30 = 330, and frozen size sums
            // their raw_size, 200 + 20 = 220; the DELETED row is left out of both.
            assertEquals(330, page.getLong("dr_cold_disk_size"));
            assertEquals(220, page.getLong("dr_frozen_disk_size"));
            assertEquals(blockDirs, page.getLong("dr_disk_size"));

            // main and S2 retention together are 40 days (3456000 s): A is due at 1700000100 + 3456000 = 1703456100 (the window's end),
            // B one day later is outside; F2 is due at 1653457000; F1 was due at 1603457000, before the window, so it is reported at its start.
            JSONArray toDelete = ok(session, new JSONObject().put("action", "dr:/dr_to_delete_blocks_meta_fetch").put("dr_name_list", new JSONArray().put("all"))
                    .put("from_time", 1610000000L).put("to_time", 1703456100L)).getJSONArray("dr_to_delete_blocks_meta");
            // Keys are block names. B and D1 are missing from the expected map, so the action must
            // not return them.
            Map<String, Long> due = new HashMap<>();
            for (int i = 0; i < toDelete.length(); i++) {
                due.put(toDelete.getJSONObject(i).getString("block_name"), toDelete.getJSONObject(i).getLong("deleted_time"));
            }
            assertEquals(Map.of(a, 1703456100L, "meta_1650000000000", 1653457000L, "meta_1600000000000", 1610000000L), due);
            // Without from_time and with a FROZEN filter, both frozen rows are due by 1703456100.
            assertEquals(2, ok(session, new JSONObject().put("action", "dr:/dr_to_delete_blocks_meta_fetch").put("dr_name_list", new JSONArray().put("meta"))
                    .put("to_time", 1703456100L).put("search_text", "state like FROZEN")).getJSONArray("dr_to_delete_blocks_meta").length());

            JSONArray deleted = fetch(session, "dr:/dr_deleted_blocks_meta_fetch", "dr_deleted_blocks_meta", new JSONObject());
            assertEquals("meta_1500000000000", names(deleted));
            // an archive row reports raw_size as its cold_size plus raw_size
            assertEquals(120, deleted.getJSONObject(0).getLong("raw_size"));
            // The deleted rows are all in DELETED state, so a COLD filter leaves nothing and names
            // gives "".
            assertEquals("", names(fetch(session, "dr:/dr_deleted_blocks_meta_fetch", "dr_deleted_blocks_meta", new JSONObject().put("search_text", "state like COLD"))));
        }
    }
}
