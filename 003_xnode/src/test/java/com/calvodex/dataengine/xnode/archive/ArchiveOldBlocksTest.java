/*
 * Runs one archive pass over a repository kept with KEEP_S1 and checks the result on disk and in
 * both meta tables. The COLD block must be written to the current archive location as an S2 gzip
 * of its rows and as a non-empty S1 7z. Its folder under data/main must be gone. The archive table
 * must gain one FROZEN row with the block's counts, range and size. Only a HOT block may remain in
 * the main table, and the old rows must no longer match a search.
 */
package com.calvodex.dataengine.xnode.archive;

import static com.calvodex.dataengine.xnode.archive.ArchiveRepo.OLD_ROWS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.dataengine.xnode.XNodeTestSupport;
import com.calvodex.dataengine.xnode.XNodeTestSupport.Session;

import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class ArchiveOldBlocksTest {

    @Test
    void freezesColdBlocksPastRetentionIntoTheCurrentArchiveLocation() throws Exception {
        XNodeTestSupport.startNode();
        try (Session session = XNodeTestSupport.session()) {
            ArchiveRepo.create(session, "freezer", ArchiveRepo.KEEP_S1);
            ArchiveRepo.add(session, "freezer", OLD_ROWS);
            // Before archiving, both rows are searchable from the COLD block in the main table.
            assertEquals(2, ArchiveRepo.oldHits(session, "freezer"));
            String block = ArchiveRepo.coldBlock(session, "freezer");

            ArchiveRepo.ok(session.call(new JSONObject().put("action", "dr:/dr_archive_old_blocks")));

            Path frozen = XNodeTestSupport.home.resolve("data/archive/default-container/freezer/frozen");
            try (GZIPInputStream in = new GZIPInputStream(new FileInputStream(frozen.resolve(block + "_S2.gz").toFile()))) {
                // The S2 copy holds one line per row, with fields in schema order separated by
                // tabs and each line ending in a newline.
                assertEquals("1500000000\talice\tlogin ok\n1500000100\tbob\tlogin failed\n", new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
            assertTrue(Files.size(frozen.resolve(block + "_S1.7z")) > 0);
            assertFalse(Files.exists(XNodeTestSupport.home.resolve("data/main/default-container/freezer/" + block)));

            JSONArray archive = ArchiveRepo.meta(session, "freezer", false);
            assertEquals(1, archive.length());
            JSONObject row = archive.getJSONObject(0);
            assertEquals(block, row.getString("block_name"));
            assertEquals("FROZEN", row.getString("state"));
            assertEquals(11, row.getInt("version"));
            assertEquals(2, row.getInt("doc_count"));
            // The range spans the smallest and largest TIME_GENERATED of the rows: 1500000000 to
            // 1500000100.
            assertEquals(1500000000L, row.getLong("range_from"));
            assertEquals(1500000100L, row.getLong("range_to"));
            // raw_size of an archive row is the sum of its S1 and S2 file sizes
            assertEquals(Files.size(frozen.resolve(block + "_S1.7z")) + Files.size(frozen.resolve(block + "_S2.gz")), row.getLong("raw_size"));
            JSONArray main = ArchiveRepo.meta(session, "freezer", true);
            assertEquals(1, main.length());
            // After the freeze the main table keeps just the HOT block.
            assertEquals("HOT", main.getJSONObject(0).getString("state"));
            assertEquals(0, ArchiveRepo.oldHits(session, "freezer"));
        }
    }
}
