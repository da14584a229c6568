/*
 * Runs the Elastic engine's admin calls against an ElasticsearchStandIn on a free port. It checks
 * node health through DE.admin().nodeActions, and snapshot repository create, check and delete
 * through the node's own ElasticRestAdminNetCalls. Each test starts its own instance before
 * ElasticTestHome.build and any call, and stopStandIn stops it afterwards.
 */
package com.calvodex.dataengine.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.dataengine.controller.connector.netcalls.ElasticRestAdminNetCalls;
import com.calvodex.dataengine.controller.engine.node.DENode;
import com.calvodex.dataengine.controller.engine.node.ElasticNode;
import com.calvodex.dataengine.stubs.elasticsearch.ElasticsearchStandIn;

import java.net.ConnectException;
import java.nio.file.Path;

import org.elasticsearch.client.ResponseException;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The admin calls of the Elastic engine on the cluster health and the snapshot repositories.
 */
class ElasticAdminTest {

    @TempDir
    Path home;

    private ElasticsearchStandIn standIn;

    @AfterEach
    void stopStandIn() {
        standIn.stop();
    }

    @Test
    void clusterHealthAndSnapshotRepositories() throws Exception {
        int port = ElasticTestHome.freePort();
        standIn = ElasticTestHome.startStandIn(port);
        ElasticTestHome.build(home, "1.elastic.host=localhost\n1.elastic.connector.rest.port=" + port + "\n");

        DENode node = DE.deNode("localhost");
        // The Elastic node reports its state in lower case. verifyNodeState still matches
        // DENode.STATE_GREEN and rejects STATE_RED.
        assertEquals("green", DE.admin().nodeActions(node).fetchNodeState());
        assertTrue(DE.admin().nodeActions(node).verifyNodeState(DENode.STATE_GREEN));
        assertFalse(DE.admin().nodeActions(node).verifyNodeState(DENode.STATE_RED));

        ElasticRestAdminNetCalls admin = ((ElasticNode) node).admin();
        // The snapshot location lies under the test's temporary home.
        String location = home.resolve("snapshots").toString();
        assertFalse(admin.checkIfSnapshotRepositoryExists("backup"));
        assertEquals(200, admin.createSnapshotRepository("backup", location).getStatusLine().getStatusCode());
        assertTrue(admin.checkIfSnapshotRepositoryExists("backup"));
        assertEquals(200, admin.deleteSnapshotRepository("backup").getStatusLine().getStatusCode());
        assertFalse(admin.checkIfSnapshotRepositoryExists("backup"));
        // Deleting a repository that is already gone throws a ResponseException carrying the 404
        // response, rather than returning it.
        assertEquals(404, assertThrows(ResponseException.class, () -> admin.deleteSnapshotRepository("backup"))
                .getResponse().getStatusLine().getStatusCode());
    }

    @Test
    void eachNodeIsAskedThroughItsOwnClient() throws Exception {
        int port = ElasticTestHome.freePort();
        standIn = ElasticTestHome.startStandIn(port);
        // Two nodes; the second gets another free port on which nothing listens.
        ElasticTestHome.build(home, "elastic.nodes.count=2\n1.elastic.host=localhost\n1.elastic.connector.rest.port=" + port
                + "\n2.elastic.host=127.0.0.1\n2.elastic.connector.rest.port=" + ElasticTestHome.freePort() + "\n");

        assertEquals("green", DE.admin().nodeActions(DE.deNode("localhost")).fetchNodeState());
        // Each node's call goes to its own port: the first answers, while the second fails to
        // connect.
        assertThrows(ConnectException.class, () -> DE.admin().nodeActions(DE.deNode("127.0.0.1")).fetchNodeState());
    }
}
