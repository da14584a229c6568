/*
 * Covers archive locations, the roots under which frozen blocks are written. The first test makes
 * a new directory current through dr_archive_locations_sync and checks the rewritten
 * archive-locations.conf. It then checks that the next freeze lands under the new root while the
 * earlier block stays under the old one and can still be loaded. The second test drives
 * ArchiveLocationsConfFile directly and restores the conf bytes afterwards, because the node
 * shares that file with the other tests in this JVM.
 */
package com.calvodex.dataengine.xnode.archive;

import static com.calvodex.dataengine.xnode.archive.ArchiveRepo.OLD_ROWS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.dataengine.xnode.XNodeTestSupport;
import com.calvodex.dataengine.xnode.XNodeTestSupport.Session;
import com.calvodex.dataengine.xnode.datarepository.ArchiveLocationsConfFile;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class ArchiveLocationsTest {

    @Test
    void aNewCurrentLocationTakesTheNextFreezeWhileTheObsoleteOneStaysReadable() throws Exception {
        XNodeTestSupport.startNode();
        Path home = XNodeTestSupport.home;
        try (Session session = XNodeTestSupport.session()) {
            // S1 retention -1, so only S2 gz files are written and checked below.
            ArchiveRepo.create(session, "mover", -1);
            ArchiveRepo.add(session, "mover", OLD_ROWS);
            String before = ArchiveRepo.coldBlock(session, "mover");
            ArchiveRepo.ok(session.call(new JSONObject().put("action", "dr:/dr_archive_old_blocks")));

            Path newRoot = Files.createDirectories(home.resolve("new-archive"));
            // The list holds a single entry marked current; the node keeps the previous root in
            // the conf as obsolete.
            ArchiveRepo.ok(session.call(new JSONObject().put("action", "dr:/dr_archive_locations_sync")
                    .put("archive_location_current_path_update", true)
                    .put("archive_location_list", new JSONArray().put(new JSONObject().put("path", newRoot.toString())
                            .put("state", "current").put("blocks_count", 0).put("size", 0)))));
            String conf = new String(Files.readAllBytes(home.resolve("conf/datarepository/archive-locations.conf")), StandardCharsets.UTF_8);
            // The conf is split at the second section header: the text before it is the old
            // location and the rest is the new one. If the header is missing, indexOf gives -1 and
            // substring throws, which fails the test.
            String oldSection = conf.substring(0, conf.indexOf("[ARCHIVE_LOCATION_2]"));
            String newSection = conf.substring(conf.indexOf("[ARCHIVE_LOCATION_2]"));
            assertTrue(oldSection.contains("path = " + home.resolve("data/archive")) && oldSection.contains("state = obsolete"), conf);
            // The node stores the new location as newRoot/dataengine, not as newRoot itself.
            assertTrue(newSection.contains("path = " + newRoot.resolve("dataengine")) && newSection.contains("state = current"), conf);

            // The second batch fills a new hot block that turns COLD; the earlier block is already
            // frozen, so coldBlock returns the new one.
            ArchiveRepo.add(session, "mover", OLD_ROWS);
            String after = ArchiveRepo.coldBlock(session, "mover");
            ArchiveRepo.ok(session.call(new JSONObject().put("action", "dr:/dr_archive_old_blocks")));
            assertTrue(Files.exists(newRoot.resolve("dataengine/default-container/mover/frozen/" + after + "_S2.gz")));
            // The earlier frozen block is not moved when the current location changes.
            assertTrue(Files.exists(home.resolve("data/archive/default-container/mover/frozen/" + before + "_S2.gz")));

            JSONObject load = session.call(new JSONObject().put("action", "dr:/dr_archive_blocks_load").put("dr_name", "mover")
                    .put("dr_block_name", before).put("can_load", true).put("available_disk_space", "10 GB"));
            // Loading the block from the obsolete root must succeed and bring both rows back into
            // the search.
            assertEquals(0, load.getInt("error_count"), load.toString());
            assertEquals(2, ArchiveRepo.oldHits(session, "mover"));
        }
    }

    @Test
    void aLocationAddedAfterARemovalKeepsTheOthersAndTheCurrentOne() throws Exception {
        XNodeTestSupport.startNode();
        Path home = XNodeTestSupport.home;
        Path conf = home.resolve("conf/datarepository/archive-locations.conf");
        // The conf bytes are saved so the finally block can put them back whatever the assertions
        // do.
        byte[] saved = Files.readAllBytes(conf);
        try {
            JSONArray locations = new JSONArray();
            for (String name : new String[] {"loc1", "loc2", "loc3"}) {
                locations.put(new JSONObject().put("path", Files.createDirectories(home.resolve(name)).toString())
                        .put("state", name.equals("loc3") ? "current" : "obsolete"));
            }
            ArchiveLocationsConfFile locationsFile = ArchiveLocationsConfFile.load(locations);
            // Removes the middle entry; the expected result keeps loc1 and loc3 in their order.
            locationsFile.remove(home.resolve("loc2").toString());
            locationsFile.add(ArchiveLocationsConfFile.ArchiveLocation.load(new JSONObject()
                    .put("path", Files.createDirectories(home.resolve("loc4")).toString()).put("state", "obsolete")));

            // A fresh load must show loc2 gone, loc4 appended after the survivors and loc3 still
            // current.
            ArchiveLocationsConfFile reread = ArchiveLocationsConfFile.load();
            assertEquals(Arrays.asList(home.resolve("loc1").toString(), home.resolve("loc3").toString(), home.resolve("loc4").toString()),
                    reread.getArchiveLocations());
            assertEquals(home.resolve("loc3").toString(), reread.getCurrentArchiveLocation());
            // toJSON gives one entry per remaining location: 3.
            assertEquals(3, reread.toJSON().length());
            // Only runs the logging on this state; nothing is asserted about its output.
            reread.logArchiveLocationsInfo();
        } finally {
            Files.write(conf, saved);
        }
    }
}
