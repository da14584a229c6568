/*
 * Starts a node of its own instead of using XNodeTestSupport.startNode. The node runs from a
 * copied home whose conf gets a free connector port and an appended xnode.dr.archive.zip_password
 * line. That line is encrypted with CryptoUtil in the form update_security_settings writes. The
 * test waits for GREEN and checks that Environment then holds the decrypted password. Unlike
 * startNode, it does not set tools.dir.
 */
package com.calvodex.dataengine.xnode.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.dataengine.commons.crypto.CryptoUtil;
import com.calvodex.dataengine.commons.utils.HealthState;
import com.calvodex.dataengine.xnode.bootstrap.DataEngineXNode;
import com.calvodex.dataengine.xnode.bootstrap.Environment;
import com.calvodex.dataengine.xnode.bootstrap.XNodeManager;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;

/** A node started from a home whose conf holds the zip password as update_security_settings writes it. */
class ArchiveZipPasswordRestartTest {

    @Test
    void theEncryptedArchiveZipPasswordIsReadBackDecryptedAtStart() throws Exception {
        Path home = Files.createTempDirectory("xnode-home");
        FileUtils.copyDirectory(Paths.get("home").toFile(), home.toFile());
        int port;
        // Port 0 lets the operating system pick a free port; the probe socket is closed before the
        // node binds the same port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        Path conf = home.resolve("conf/dataengine-xnode.conf");
        String text = new String(Files.readAllBytes(conf), StandardCharsets.UTF_8).replace("xnode.connector.port=29118", "xnode.connector.port=" + port);
        // The leading newline keeps the added property on its own line even if the shipped conf
        // does not end with one.
        Files.write(conf, (text + "\nxnode.dr.archive.zip_password=" + CryptoUtil.encrypt("Zip-Secret-1", 2) + "\n").getBytes(StandardCharsets.UTF_8));
        System.setProperty("xnode.home", home.toString());
        System.setProperty("log4j.configurationFile", home.resolve("conf/log4j2.xml").toString());
        XNodeManager.bootstrap(DataEngineXNode.StartType.CMD);
        // 600 polls of 100 ms give the node up to 60 seconds to reach GREEN.
        for (int i = 0; i < 600 && XNodeManager.getHealth() != HealthState.GREEN; i++) {
            Thread.sleep(100);
        }
        assertEquals(HealthState.GREEN, XNodeManager.getHealth(), "node did not start, see " + home.resolve("logs"));
        // Passing means the node decrypted the stored value at start instead of exposing the
        // encrypted text.
        assertEquals("Zip-Secret-1", Environment.XNODE_DR_ARCHIVE_ZIP_PASSWORD.value());
    }
}
