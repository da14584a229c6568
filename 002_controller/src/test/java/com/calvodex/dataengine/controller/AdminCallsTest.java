/*
 * Drives the admin calls of DE.admin().nodeActions against the node that LiveNode.startAll()
 * brings up, and checks each answer against the node's own state and files. It moves from health
 * and info queries to a security-settings write, which it verifies in the node's conf file. It
 * then tries a login with a wrong password through a fresh XNodeTcpClient, restores the right
 * password, and ends with shutdownNode, after which the node can no longer be reached.
 */
package com.calvodex.dataengine.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.dataengine.controller.actions.DEAdminActions;
import com.calvodex.dataengine.controller.connector.client.transport.XNodeTcpClient;
import com.calvodex.dataengine.controller.engine.node.DENode;
import com.calvodex.dataengine.controller.engine.node.XNode;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** The admin calls, through DE.admin().nodeActions(node), against the live node. */
class AdminCallsTest {

    @Test
    void adminCallsReachTheNode() throws Exception {
        LiveNode.startAll();
        DENode node = DE.deNode("localhost");
        DEAdminActions.NodeActions admin = DE.admin().nodeActions(node);

        // The same "GREEN" comes back as the plain node state and as de_health in the
        // notifications reply, and verifyNodeState is true only for that state.
        assertEquals("GREEN", admin.fetchNodeState());
        assertEquals("GREEN", admin.fetchNodeStateAndNotifications().getString("de_health"));
        assertTrue(admin.verifyNodeState("GREEN"));
        assertFalse(admin.verifyNodeState("RED"));

        JSONObject info = admin.fetchNodeInfo();
        assertEquals("DataEngine-XNode 1.3.0 (1305)", info.getString("xnode_version"));
        // Both sides go through toRealPath, so links or relative parts in xnode.home don't make
        // the same directory compare unequal.
        assertEquals(Paths.get(System.getProperty("xnode.home")).toRealPath(), Paths.get(info.getString("xnode_installation_path")).toRealPath());

        // the archive zip password is kept by the node, encrypted, in its conf; without one the node answers error 1
        assertEquals(0, admin.updateSecuritySettings(new JSONObject().put("archive_zip_pwd", "Zip-Pass-0002")).getInt("error_code"));
        // The conf is read back after the call to show that the setting key was written while the
        // plain password text was not.
        String nodeConf = new String(Files.readAllBytes(Paths.get(System.getProperty("xnode.home"), "conf/dataengine-xnode.conf")), StandardCharsets.UTF_8);
        assertTrue(nodeConf.contains("xnode.dr.archive.zip_password"), nodeConf);
        assertFalse(nodeConf.contains("Zip-Pass-0002"));
        // An empty settings object makes the call throw, and the node's error code ends the
        // message.
        assertTrue(assertThrows(Exception.class, () -> admin.updateSecuritySettings(new JSONObject())).getMessage().endsWith("Error Code : 1"));

        assertFalse(admin.isArchiveRunning().getBoolean("is_archive_running"));

        // a wrong password: the failed login closes the channel, so a second connect logs in again and fails again
        XNode xnode = (XNode) node;
        xnode.getSettings().xnode_connector_password.set("Wrong-Pass-0003");
        XNodeTcpClient client = new XNodeTcpClient(xnode);
        assertThrows(Exception.class, client::connect);
        // The second connect must log in again and fail the same way, not reuse a half-open
        // channel.
        assertThrows(Exception.class, client::connect);
        // After two failed logins the client reports no connection.
        assertFalse(client.isConnected());
        xnode.getSettings().xnode_connector_password.set(LiveNode.PASSWORD);

        // This is the last call that reaches the node.
        admin.shutdownNode();
        // the node has closed its port
        assertTrue(assertThrows(Exception.class, admin::fetchNodeState).getMessage().contains("Connection refused"));
    }
}
