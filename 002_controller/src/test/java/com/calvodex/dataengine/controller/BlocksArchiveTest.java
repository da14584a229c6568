/*
 * Walks one repository's blocks through archiving, reading the state with blocks(), rangedHits()
 * and the disk-size calls after each step. Live data and migrated data give one hot and one cold
 * block. After a current archive location is set, archiveOldBlocks freezes the cold block, which
 * drops it from the main listing and from search. loadArchiveBlocks brings it back as DEFROST, and
 * unloadArchiveBlocks freezes it again. Each assertion expects the block state the previous step
 * left, so the steps must keep this order. The test ends with scheduler, column and retention
 * updates, checked in the node's conf files.
 */
package com.calvodex.dataengine.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.dataengine.controller.actions.CtlrDataRepositoryActions;
import com.calvodex.dataengine.controller.datarepository.CtlrDataRepository;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * The block, archive and meta-column calls of DE.DR().nodeActions(). Besides the hot block, the
 * repository gets one cold block by migration, dated 2023 (rows 1700000000..1700090000), so older than its
 * 150 days of retention: archiving freezes it into the archive location.
 */
class BlocksArchiveTest {

    /**
     * Upper bound of every block and search range here, above the migrated rows' times
     * 1700000000..1700090000, so each query covers both blocks.
     */
    private static final long TO = 1800000000L;

    /**
     * Reads a file under the node's home directory, xnode.home, as UTF-8 text.
     */
    private static String read(String nodeFile) throws Exception {
        return new String(Files.readAllBytes(Paths.get(System.getProperty("xnode.home"), nodeFile)), StandardCharsets.UTF_8);
    }

    /** block name and state of each block, by range_from */
    private static String blocks(CtlrDataRepositoryActions.NodeActions dr, CtlrDataRepository repo, boolean isMain) throws Exception {
        StringBuilder sb = new StringBuilder();
        // isMain true lists the main blocks (HOT, COLD) and false the archived ones (FROZEN,
        // DEFROST), as the assertions below show. It fetches up to 10 blocks from offset 0,
        // ordered by range_from.
        JSONArray meta = dr.fetchDRBlocksMetaInfo(repo, 0L, TO, 0, 10, "range_from", "ASC", null, isMain).getJSONArray("dr_blocks_meta");
        for (int i = 0; i < meta.length(); i++) {
            // The hot block's name changes per run, so any AL_1… name that doesn't end in
            // 1690000000000 becomes AL_<hot>. For example, AL_1712345678901 turns into AL_<hot>,
            // while AL_1690000000000 stays unchanged.
            sb.append(meta.getJSONObject(i).getString("block_name").replaceAll("AL_1[0-9]*(?<!1690000000000)$", "AL_<hot>"))
                    .append(' ').append(meta.getJSONObject(i).getString("state")).append(';');
        }
        return sb.toString();
    }

    private static int rangedHits() throws Exception {
        // Match-all search over the repository in 0..TO. With 4 rows per block, as doc_count
        // shows, the hits tell how many blocks are searched: 8 for both, 4 for the hot one alone.
        return DE.DR().nodeActions().executeQuery(new JSONObject().put("action", "dr:/dr_search").put("query", "*:*")
                .put("dr_name_list", new JSONArray().put(LiveNode.REPO)).put("range_from", 0).put("range_to", TO)).getInt("total_hits");
    }

    @Test
    void blocksAreListedArchivedAndLoadedBack() throws Exception {
        LiveNode.startAll();
        CtlrDataRepositoryActions.NodeActions dr = DE.DR().nodeActions();
        CtlrDataRepository repo = DE.DR().getDataRepository(LiveNode.REPO);
        JSONArray repoList = new JSONArray().put(LiveNode.REPO);
        dr.addData(repo, LiveNode.tsv(LiveNode.ROWS).toString());
        // The migrated rows go into a block named after the time passed here, AL_1690000000000.
        dr.addMigrationData(repo, new JSONArray().put(LiveNode.tsv(LiveNode.ROWS).toString()), 1690000000000L, "UTF-8", '\t');
        String oldBlock = "AL_1690000000000";

        assertEquals("AL_<hot> HOT;" + oldBlock + " COLD;", blocks(dr, repo, true));
        // In DESC order the cold block comes first, the reverse of the ASC listing above.
        JSONObject cold = dr.fetchDRBlocksMetaInfo(repo, 0L, TO, 0, 10, "range_from", "DESC", null, true).getJSONArray("dr_blocks_meta").getJSONObject(0);
        assertEquals(oldBlock + " 4 1700000000 1700090000", cold.getString("block_name") + " " + cold.getInt("doc_count") + " " + cold.getLong("range_from") + " " + cold.getLong("range_to"));
        assertEquals(2, dr.fetchDRBlocksCount(List.of(repo), 0L, TO, true, null));
        // 8 hits: 4 rows in each of the two blocks.
        assertEquals(8, rangedHits());

        // disk sizes: all of the main blocks; older than a day, only the 2023 block
        JSONObject size = dr.fetchMainDRBlocksDiskSize(repoList).getJSONObject("dr_disk_size");
        assertEquals(size.getLong("total_size"), size.getLong(LiveNode.REPO));
        assertEquals(size.getLong("total_size"), dr.fetchMainDRBlocksDiskSize(new JSONArray().put("all")).getJSONObject("dr_disk_size").getLong("total_size"));
        // With retention_days 1, only blocks older than a day count, so the size covers the
        // migrated block alone: more than zero but less than the total.
        long olderSize = dr.fetchMainDRBlocksDiskSizeOlderThan(new JSONArray().put(new JSONObject().put("dr_name", LiveNode.REPO).put("retention_days", 1)))
                .getJSONObject("dr_disk_size").getLong(LiveNode.REPO);
        assertTrue(olderSize > 0 && olderSize < size.getLong("total_size"), olderSize + " of " + size);
        // Nothing is frozen yet, so the frozen size is 0.
        assertEquals(0, dr.fetchArchivePageInfo(repoList).getJSONObject("dr_archive_page_info").getJSONObject(LiveNode.REPO).getLong("dr_frozen_disk_size"));

        // a new current archive location, then the old block is frozen into it, loaded back and unloaded
        Path archive = Files.createTempDirectory("archive");
        assertTrue(dr.updateArchiveLocation(new JSONArray().put(new JSONObject().put("path", archive.toString()).put("state", "current")
                .put("blocks_count", 0).put("size", 0)), false, true));
        // The location is kept as a dataengine folder under the given path, which is also where
        // the frozen block's files appear below.
        assertTrue(read("conf/datarepository/archive-locations.conf").contains(archive.resolve("dataengine").toString()));
        assertTrue(dr.archiveOldBlocks());
        assertEquals("AL_<hot> HOT;", blocks(dr, repo, true));
        assertEquals(oldBlock + " FROZEN;", blocks(dr, repo, false));
        assertTrue(archive.resolve("dataengine").toFile().list().length > 0);
        JSONObject page = dr.fetchArchivePageInfo(repoList).getJSONObject("dr_archive_page_info").getJSONObject(LiveNode.REPO);
        assertTrue(page.getLong("dr_frozen_disk_size") > 0, page.toString());
        // Only the hot block's 4 rows are found once the old block is frozen.
        assertEquals(4, rangedHits());

        assertTrue(dr.loadArchiveBlocks(repo, oldBlock, true, "100000000000"));
        assertEquals(oldBlock + " DEFROST;", blocks(dr, repo, false));
        // While loaded (DEFROST), the old block is searched again, giving 8 hits. Unloading brings
        // back FROZEN and 4 hits.
        assertEquals(8, rangedHits());
        assertTrue(dr.unloadArchiveBlocks(repo, oldBlock));
        assertEquals(oldBlock + " FROZEN;", blocks(dr, repo, false));
        assertEquals(4, rangedHits());
        // nothing was deleted: archiving is enabled (block_frozen_s2_retention_days 99999)
        assertEquals(0, dr.fetchToBeDeletedBlocksMetaInfo(repoList, 0L, TO, "").getJSONArray("dr_to_delete_blocks_meta").length());
        assertEquals(0, dr.fetchDeletedBlocksMetaInfo(repo, 0L, TO, 0, 10, "range_from", "ASC", null).getJSONArray("dr_deleted_blocks_meta").length());

        assertTrue(dr.updateSchedulerInterval(3));
        // Interval 3 becomes the hours field of the Quartz-style cron expression written to the
        // job file.
        assertTrue(read("conf/scheduler/common-routine-jobs.json").contains("\"0 0 3 ? * * *\""));
        assertTrue(dr.addColumn("NOTE", "VARCHAR(50)", "''", true));
        assertTrue(dr.updateColumn("NOTE", "'x'", true));

        // The new retention shows both in the repository JSON and in datarepositories.conf.
        DE.DR().updateDRArchiveLoadedRetentionDays(5);
        assertEquals(5, DE.DR().getDataRepositoriesAsJSON().getJSONObject(0).getInt("block_defrost_retention_days"));
        assertTrue(read("conf/datarepository/datarepositories.conf").contains("block_defrost_retention_days = 5"));
    }
}
