/*
 * Checks three admin actions against the shared test node over one authenticated session. It
 * checks the version and installation path that xnode_info reports, and that
 * update_security_settings refuses a request without archive_zip_pwd but otherwise writes the
 * password into the node conf in encrypted form. It also checks that archive_info reports no
 * running archive.
 */
package com.calvodex.dataengine.xnode.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.calvodex.dataengine.commons.crypto.CryptoUtil;
import com.calvodex.dataengine.xnode.XNodeTestSupport;
import com.calvodex.dataengine.xnode.XNodeTestSupport.Session;

import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class AdminActionsTest {

    @Test
    void nodeInfoSecuritySettingsAndArchiveInfo() throws Exception {
        XNodeTestSupport.startNode();
        try (Session session = XNodeTestSupport.session()) {
            JSONObject info = session.call(new JSONObject().put("action", "admin:/xnode_info"));
            assertEquals("DataEngine-XNode 1.3.0 (1305)", info.getString("xnode_version"));
            // The node reports its home as an absolute, normalized path, so the temporary home is
            // normalized the same way before the strings are compared.
            assertEquals(XNodeTestSupport.home.toAbsolutePath().normalize().toString(), info.getString("xnode_installation_path"));

            JSONObject settings = new JSONObject().put("action", "admin:/update_security_settings");
            // Without the archive_zip_pwd field the action answers error_code 1; the same request
            // object is then reused with the field added.
            assertEquals(1, session.call(settings).getInt("error_code"));
            assertEquals(0, session.call(settings.put("archive_zip_pwd", "Zip-Secret-1")).getInt("error_code"));
            Properties conf = new Properties();
            // The conf is read straight from the temporary home, so this checks what the action
            // wrote to disk, not what the node holds in memory.
            try (Reader reader = Files.newBufferedReader(XNodeTestSupport.home.resolve("conf/dataengine-xnode.conf"), StandardCharsets.UTF_8)) {
                conf.load(reader);
            }
            String stored = conf.getProperty("xnode.dr.archive.zip_password");
            assertNotEquals("Zip-Secret-1", stored);
            // The stored value must decrypt with the same second argument, 2, that
            // ArchiveZipPasswordRestartTest passes to CryptoUtil.encrypt.
            assertEquals("Zip-Secret-1", CryptoUtil.decrypt(stored, 2));

            JSONObject archive = session.call(new JSONObject().put("action", "admin:/archive_info"));
            assertFalse(archive.getBoolean("is_archive_running"));
            // In this state the reply must carry no de_deleted_blocks key at all, not even an
            // empty one.
            assertFalse(archive.has("de_deleted_blocks"));
        }
    }
}
