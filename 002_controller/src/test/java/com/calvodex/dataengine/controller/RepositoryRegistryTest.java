/*
 * Starts a live node and a controller against it, then follows the repository registry from the
 * controller to the node. It first checks what the start already synced into the node's conf
 * directory and what the registry reports, both as objects and as JSON. It then creates, updates
 * and deletes a second repository, checking the product's conf file and the node's copy after each
 * step. Create reaches the node only through an explicit syncDR, while update reaches it without
 * one, and name lookups are expected to ignore case.
 */
package com.calvodex.dataengine.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.dataengine.commons.datarepository.DRType;
import com.calvodex.dataengine.controller.datarepository.CtlrDataRepository;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** The repository registry of the controller, and what of it reaches the node. */
class RepositoryRegistryTest {

    /**
     * Reads the whole file as UTF-8, so the assertions can search the conf text exactly as it was
     * written.
     */
    private static String read(Path file) throws Exception {
        return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
    }

    @Test
    void repositoriesAreKeptInTheConfFileAndSyncedToTheNode() throws Exception {
        LiveNode.startAll();
        // The node's copy of the repository conf, under the xnode.home that LiveNode.startNode
        // set; the controller's own copy is under LiveNode.productHome.
        Path nodeDrDir = Paths.get(System.getProperty("xnode.home"), "conf/datarepository");
        Path drConf = LiveNode.productHome.resolve("conf/datarepository/datarepositories.conf");

        // the start synced the schema and the repository to the node
        assertEquals(new JSONObject(LiveNode.SCHEMA).toString(), new JSONObject(read(nodeDrDir.resolve("schema/auditlog.json"))).toString());
        // The schema above is compared after parsing both sides, so key order and spacing in the
        // file do not matter; the repository conf is only searched for the section's name line.
        assertTrue(read(nodeDrDir.resolve("datarepositories.conf")).contains("repository_name = " + LiveNode.REPO));

        // The registry holds just the one audit-log repository from the INI written by
        // LiveNode.buildController.
        List<CtlrDataRepository> repos = DE.DR().getDataRepositories();
        assertEquals(1, repos.size());
        assertEquals(LiveNode.REPO, repos.get(0).getRepositoryName());
        assertEquals(DRType.AUDIT_LOG, repos.get(0).getRepositoryType());
        // The nodes come from the INI's xnodes key, and the JSON form below shows them again as
        // the xnodes array.
        assertEquals(List.of("localhost"), repos.get(0).getNodes());
        JSONArray asJson = DE.DR().getDataRepositoriesAsJSON();
        assertEquals(1, asJson.length());
        assertEquals("AL", asJson.getJSONObject(0).getString("block_prefix"));
        assertEquals(new JSONArray().put("localhost").toString(), asJson.getJSONObject(0).getJSONArray("xnodes").toString());
        // Schemas are keyed by their file name, auditlog.json, rather than by the schema_name
        // value.
        assertEquals(new JSONObject(LiveNode.SCHEMA).toString(), DE.DR().getDRSchemasAsJSON().getJSONObject("auditlog.json").toString());

        // create: written to the conf file only; the host syncs it to the node
        JSONObject events = new JSONObject().put("repository_name", "Events").put("repository_state", "ENABLED").put("repository_type", "audit-log")
                .put("container_name", "Events").put("schema_name", "auditlog").put("block_prefix", "EV").put("xnodes", new JSONArray().put("localhost"));
        DE.DR().createDataRepository(events);
        // Looked up in lower case although it was created as Events; the test expects the lookup
        // to ignore case.
        assertEquals(List.of("localhost"), DE.DR().getDataRepository("events").getNodes());
        assertTrue(read(drConf).contains("repository_name = Events"));
        // The node's copy stays unchanged after a create until syncDR is called.
        assertFalse(read(nodeDrDir.resolve("datarepositories.conf")).contains("repository_name = Events"));
        // put changes the events object itself and returns it; a name that differs from an
        // existing one only in case must be refused.
        assertThrows(Exception.class, () -> DE.DR().createDataRepository(events.put("repository_name", "EVENTS")));
        // Sends the whole registry JSON; with no node bound, TestHost's SyncActions sends it to
        // every configured node.
        DE.DR().nodeActions().syncDR(DE.DR().getDataRepositoriesAsJSON());
        assertTrue(read(nodeDrDir.resolve("datarepositories.conf")).contains("repository_name = Events"));

        // update: written to the conf file and pushed to the node
        DE.DR().updateDataRepository(new JSONArray().put(new JSONObject().put("repository_name", "Events").put("block_main_retention_days", 30)));
        // Takes an array of partial objects keyed by repository_name; only the keys given are
        // changed.
        assertTrue(read(drConf).contains("block_main_retention_days = 30"));
        // Unlike a create, the update is already on the node without a separate syncDR.
        assertTrue(read(nodeDrDir.resolve("datarepositories.conf")).contains("block_main_retention_days = 30"));

        // delete: gone from the registry and the conf file
        DE.DR().deleteDataRepository("Events");
        // getDataRepositoryIfExists yields null for a name that is no longer registered.
        assertNull(DE.DR().getDataRepositoryIfExists("Events"));
        assertEquals(1, DE.DR().getDataRepositories().size());
        // Searching for Events anywhere in the file means the section header, the name and the
        // container line must all be gone.
        assertFalse(read(drConf).contains("Events"));
        assertEquals(1, DE.DR().getDataRepositoriesAsJSON().length());
    }
}
