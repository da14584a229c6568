package com.calvodex.dataengine.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.dataengine.controller.actions.CtlrDataRepositoryActions;
import com.calvodex.dataengine.controller.datarepository.CtlrDataRepository;

import java.nio.file.Path;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * Rows in, through DE.DR().nodeActions(). The node of this JVM is also configured as a remote node
 * (127.0.0.2 is a loopback address, but only localhost/local/127.0.0.1 count as local), which gets a file's
 * rows instead of its path.
 */
class IngestTest {

    @Test
    void rowsReachTheNodesOfTheRepository() throws Exception {
        LiveNode.startNode();
        // Both node entries point at the one node of this JVM on the same port. Only the host
        // differs, and that makes node 2 remote.
        LiveNode.startController("xnodes.count=2\n" + LiveNode.nodeConf(1, "localhost", LiveNode.port, "DataEngine XNode Test")
                + LiveNode.nodeConf(2, "127.0.0.2", LiveNode.port, "DataEngine XNode Test"));
        LiveNode.createRepository("Remote", "audit-log", "RM", "127.0.0.2");
        LiveNode.createRepository("Notes", "generic", "NT", "localhost");
        CtlrDataRepositoryActions.NodeActions dr = DE.DR().nodeActions();
        CtlrDataRepository auditLogs = DE.DR().getDataRepository(LiveNode.REPO);
        CtlrDataRepository remote = DE.DR().getDataRepository("Remote");
        CtlrDataRepository notes = DE.DR().getDataRepository("Notes");
        Path file = LiveNode.tsv(LiveNode.ROWS);

        // a file: the local node reads it, the remote node gets its rows
        assertEquals(4, dr.addData(auditLogs, file.toString()).getInt("indexed_doc_count"));
        assertEquals(4, LiveNode.hits(LiveNode.REPO, "*:*"));
        // The remote node indexes the same 4 rows, sent as rows instead of the path. Alice owns 2
        // of them.
        assertEquals(4, dr.addData(remote, file.toString()).getInt("indexed_doc_count"));
        assertEquals(2, LiveNode.hits("Remote", "USER_NAME:alice"));

        // A single row, values as strings in schema order: TIME_GENERATED, USER_NAME, ACTION,
        // SIZE.
        JSONArray rows = new JSONArray().put(new JSONArray().put("1700000200").put("dave").put("logon").put("5"));
        assertEquals(1, dr.addData(auditLogs, rows).getInt("indexed_doc_count"));
        // 4 rows from the file plus the one row above.
        assertEquals(5, LiveNode.hits(LiveNode.REPO, "*:*"));
        assertEquals(1, LiveNode.hits(LiveNode.REPO, "USER_NAME:dave"));

        // migration: the file's rows become one cold block, named by the creation time, which validates
        long creationTime = 1690000000000L;
        JSONObject migrated = dr.addMigrationData(auditLogs, new JSONArray().put(file.toString()), creationTime, "UTF-8", '\t');
        assertEquals(4, migrated.getInt("indexed_doc_count"));
        assertEquals(4, migrated.getInt("line_count"));
        assertEquals(0, migrated.getInt("error_count"));
        // Status 0 for the creation time the block was migrated under. Any other time, even one
        // millisecond later, gives 1.
        assertEquals(0, dr.validateMigrationData(auditLogs, creationTime).getInt("migration_status"));
        assertEquals(1, dr.validateMigrationData(auditLogs, creationTime + 1).getInt("migration_status"));

        // delete by query, in a generic repository
        dr.addData(notes, file.toString());
        assertEquals(4, LiveNode.hits("Notes", "*:*"));
        assertEquals(0, dr.deleteData(notes, "USER_NAME:alice").getInt("error_count"));
        // 4 rows minus alice's 2.
        assertEquals(2, LiveNode.hits("Notes", "*:*"));
        assertEquals(0, LiveNode.hits("Notes", "USER_NAME:alice"));
    }
}
