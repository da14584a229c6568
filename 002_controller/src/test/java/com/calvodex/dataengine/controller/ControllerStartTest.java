package com.calvodex.dataengine.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.dataengine.controller.engine.node.DENode;
import com.calvodex.dataengine.controller.engine.node.winservice.WinServiceState;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * DE.controller().start()/refreshStateAndNotifications()/stop(). The local node is either already up
 * (the XNode of this JVM), or down, and then its Windows service is started: the sc stand-in (stubs/sc, first
 * on PATH) runs the XNode as a process of its own, from the command the test writes into its conf
 * (SC_STUB_CONF).
 */
class ControllerStartTest {

    private static String health() {
        return DE.controller().getStateAndNotifications().getString("de_health");
    }

    @Test
    void theControllerStartsWatchesAndStopsItsNodes() throws Exception {
        // already up: found GREEN, its service taken as running
        LiveNode.startAll();
        DENode up = DE.deNode("localhost");
        assertEquals(WinServiceState.RUNNING, up.getWinService().getServiceState());
        JSONObject state = DE.controller().refreshStateAndNotifications();
        assertEquals("GREEN", state.getString("de_health"));
        // A healthy node raises no notifications.
        assertEquals(0, state.getJSONArray("de_notifications").length());

        // down: "sc start" runs the node's service, the controller waits for it, syncs it, and "sc stop" ends it
        int port = LiveNode.freePort();
        Path home = LiveNode.xnodeHome(port);
        // The XNode jar and lib come from the xnode module's build output, so that module must be
        // built first.
        Path xnodeTarget = Paths.get("../003_xnode/target").toAbsolutePath().normalize();
        String command = "exec '" + Paths.get(System.getProperty("java.home"), "bin", "java") + "' '-Dxnode.home=" + home + "' '-Dlog4j.configurationFile="
                + home.resolve("conf/log4j2.xml") + "' -cp '" + xnodeTarget.resolve("dataengine-xnode-1.3.0.jar") + ":" + xnodeTarget.resolve("lib") + "/*' "
                + "com.calvodex.dataengine.xnode.bootstrap.DataEngineXNode";
        Path scConf = Paths.get(System.getenv("SC_STUB_CONF"));
        Files.createDirectories(scConf.getParent());
        // Each line is "<service name>=<command>". The name must equal the service name given in
        // the node conf below.
        Files.write(scConf, ("DataEngine XNode Service=" + command + "\n").getBytes(StandardCharsets.UTF_8));
        try {
            LiveNode.startController(LiveNode.nodeConf(1, "localhost", port, "DataEngine XNode Service"));
            DENode started = DE.deNode("localhost");
            assertEquals(WinServiceState.RUNNING, started.getWinService().getServiceState());
            assertEquals("GREEN", DE.controller().refreshStateAndNotifications().getString("de_health"));
            // The schema file in the new home shows the controller synced the node.
            assertTrue(Files.exists(home.resolve("conf/datarepository/schema/auditlog.json")));
            DE.controller().stop();
            assertEquals(WinServiceState.STOPPED, started.getWinService().getServiceState());
            // After stop the node's port is closed, so any admin call throws.
            assertThrows(Exception.class, () -> started.admin().fetchNodeState());
            assertEquals("RED", DE.controller().refreshStateAndNotifications().getString("de_health"));
        } finally {
            // a failed step must not leave the node's process running
            new ProcessBuilder("sc", "stop", "DataEngine XNode Service").start().waitFor();
        }

        // an unreachable remote node (nothing listens on its port): RED after the controller has polled it for a
        // minute, with its message logged, there being no display for the error dialog
        List<String> severe = new ArrayList<>();
        // Collects the controller logger's SEVERE messages, with their parameters filled in.
        Logger.getLogger("DataEngineLogger").addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                if (record.getLevel() == Level.SEVERE) {
                    severe.add(new SimpleFormatter().formatMessage(record));
                }
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        LiveNode.buildController(LiveNode.nodeConf(1, "127.0.0.2", LiveNode.freePort(), "DataEngine XNode Remote"));
        DE.controller().start();
        // start() returns only after it gave up on the node, so health is already RED.
        assertEquals("RED", health());
        assertTrue(severe.contains("Unable to start DataEngine XNode : DataEngine XNode @ 127.0.0.2 is not in expected state!!"), severe.toString());
    }
}
