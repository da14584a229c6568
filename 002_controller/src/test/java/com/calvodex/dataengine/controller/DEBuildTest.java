/*
 * Checks DE.build() against a conf file written into a temporary home. With node settings, it
 * makes an XNodeController with one node per numbered entry. It fails on a missing plugin or an
 * unknown engine name. writeConf points product.home at that home before each DE.initialize().
 */
package com.calvodex.dataengine.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.dataengine.controller.engine.XNodeController;
import com.calvodex.dataengine.controller.engine.node.DENode;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.NoSuchElementException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DEBuildTest {

    @TempDir
    Path home;

    private void writeConf(String text) throws Exception {
        Files.createDirectories(home.resolve("conf"));
        Files.write(home.resolve("conf/dataengine.conf"), text.getBytes());
        System.setProperty("product.home", home.toString());
    }

    @Test
    void buildCreatesTheXNodeControllerWithTheNodesOfTheConfFile() throws Exception {
        // Two nodes by numbered prefixes; node 2 has only a host and no connector port.
        writeConf("xnodes.count=2\n1.xnode.host=localhost\n1.xnode.connector.port=29200\n2.xnode.host=node2.test\n");
        TestHost.setPlugins();
        DE.initialize();
        DE.build();

        assertInstanceOf(XNodeController.class, DE.controller());
        assertTrue(Files.exists(home.resolve("conf/datarepository/datarepositories.conf")));
        assertEquals(2, DE.deNodes().nodes().size());
        DENode local = DE.deNode("127.0.0.1");
        assertEquals("localhost", local.getNodeHost());
        assertTrue(local.isLocal());
        assertEquals(29200, local.getConnectorPort());
        assertEquals(false, DE.deNode("node2.test").isLocal());
        // A host that isn't configured throws rather than returning null.
        assertThrows(NoSuchElementException.class, () -> DE.deNode("node3.test"));
        assertInstanceOf(TestHost.DRActions.class, DE.DR());
    }

    @Test
    void buildRefusesAMissingPluginAndAnUnknownEngine() throws Exception {
        writeConf("");
        TestHost.setPlugins();
        // One plugin is cleared after all are set, and build names the missing one in its message.
        DE.plugins.deAdminActions = null;
        DE.initialize();
        assertEquals("deAdminActions plugin not set!", assertThrows(Exception.class, DE::build).getMessage());

        writeConf("de.engine=solr\n");
        TestHost.setPlugins();
        DE.initialize();
        // "solr" is not an engine that build accepts.
        assertThrows(IllegalArgumentException.class, DE::build);
    }
}
