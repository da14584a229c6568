/*
 * Loads frozen archive blocks back into the search and unloads them again. Each test builds a
 * repository through ArchiveRepo, freezes its one COLD block with dr_archive_old_blocks and calls
 * dr_archive_blocks_load. It then checks the archive meta row's state and status and the hits over
 * the OLD_ROWS range. A repository kept with KEEP_S1 loads from its S1 copy, and one with -1 from
 * its S2 copy. A corrupt S1 file must fall back to S2 without reporting an error.
 */
package com.calvodex.dataengine.xnode.archive;

import static com.calvodex.dataengine.xnode.archive.ArchiveRepo.OLD_ROWS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.calvodex.dataengine.xnode.XNodeTestSupport;
import com.calvodex.dataengine.xnode.XNodeTestSupport.Session;

import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class ArchiveLoadTest {

    /** Creates the repository, fills one old COLD block and freezes it; returns the block name. */
    private static String frozenBlock(Session session, String name, int s1Days) throws Exception {
        ArchiveRepo.create(session, name, s1Days);
        ArchiveRepo.add(session, name, OLD_ROWS);
        String block = ArchiveRepo.coldBlock(session, name);
        ArchiveRepo.ok(session.call(new JSONObject().put("action", "dr:/dr_archive_old_blocks")));
        assertEquals(0, ArchiveRepo.oldHits(session, name));
        return block;
    }

    private static JSONObject load(Session session, String name, String block) throws Exception {
        // Every load request here says loading is allowed and reports 10 GB of free disk space.
        return session.call(new JSONObject().put("action", "dr:/dr_archive_blocks_load").put("dr_name", name)
                .put("dr_block_name", block).put("can_load", true).put("available_disk_space", "10 GB"));
    }

    private static String archiveState(Session session, String name) throws Exception {
        // Row 0 is the repository's frozen block, since each repository in these tests freezes
        // exactly one.
        JSONObject row = ArchiveRepo.meta(session, name, false).getJSONObject(0);
        // State and status are joined with a space, for example "DEFROST S1_LOAD", so one
        // assertion checks both.
        return row.getString("state") + " " + row.getString("status");
    }

    @Test
    void loadsFrozenBlocksFromS1AndS2UntilUnloaded() throws Exception {
        XNodeTestSupport.startNode();
        try (Session session = XNodeTestSupport.session()) {
            String s1Block = frozenBlock(session, "loadsone", ArchiveRepo.KEEP_S1);
            // With S1 retention -1 no S1 7z is kept, so this block can only load from its S2 copy.
            String s2Block = frozenBlock(session, "loadstwo", -1);

            JSONObject s1 = load(session, "loadsone", s1Block);
            assertEquals(0, s1.getInt("error_code"), s1.toString());
            JSONObject s2 = load(session, "loadstwo", s2Block);
            assertEquals(0, s2.getInt("error_code"), s2.toString());
            assertEquals(0, s2.getInt("error_count"), s2.toString());
            assertEquals("DEFROST S1_LOAD", archiveState(session, "loadsone"));
            assertEquals("DEFROST S2_LOAD", archiveState(session, "loadstwo"));
            // Two hits means both OLD_ROWS are searchable again from the loaded block.
            assertEquals(2, ArchiveRepo.oldHits(session, "loadsone"));
            assertEquals(2, ArchiveRepo.oldHits(session, "loadstwo"));

            // Each pair holds a repository name and its frozen block name.
            for (String[] repoBlock : new String[][] {{"loadsone", s1Block}, {"loadstwo", s2Block}}) {
                ArchiveRepo.ok(session.call(new JSONObject().put("action", "dr:/dr_archive_blocks_unload")
                        .put("dr_name", repoBlock[0]).put("dr_block_name", repoBlock[1])));
                assertEquals(0, ArchiveRepo.oldHits(session, repoBlock[0]));
                // After unloading, the row returns to FROZEN with status "-".
                assertEquals("FROZEN -", archiveState(session, repoBlock[0]));
                // The loaded copy lives under the repository's defrost folder, which unloading
                // must remove.
                assertFalse(Files.exists(XNodeTestSupport.home.resolve("data/archive/default-container/" + repoBlock[0] + "/defrost/" + repoBlock[1])));
            }
        }
    }

    @Test
    void aBrokenS1ArchiveIsLoadedFromItsS2CopyAndAnsweredAsSuch() throws Exception {
        XNodeTestSupport.startNode();
        try (Session session = XNodeTestSupport.session()) {
            String block = frozenBlock(session, "fallback", ArchiveRepo.KEEP_S1);
            Path s1 = XNodeTestSupport.home.resolve("data/archive/default-container/fallback/frozen/" + block + "_S1.7z");
            // Overwrites the S1 archive with plain text so that opening it as 7z fails.
            Files.write(s1, "not a 7z archive".getBytes());

            JSONObject response = load(session, "fallback", block);
            // optInt defaults to -1 here, so a reply without error_code fails, whereas
            // ArchiveRepo.ok would treat a missing code as 0.
            assertEquals(0, response.optInt("error_code", -1), response.toString());
            assertEquals(0, response.getInt("error_count"), response.toString());
            // S2_LOAD shows the S2 copy answered after the S1 copy failed.
            assertEquals("DEFROST S2_LOAD", archiveState(session, "fallback"));
            assertEquals(2, ArchiveRepo.oldHits(session, "fallback"));
        }
    }
}
