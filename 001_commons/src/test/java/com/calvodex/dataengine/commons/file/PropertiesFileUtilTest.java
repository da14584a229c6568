/*
 * Checks that edits saved through one PropertiesFileUtil handle are read by the next, and that
 * typed getters parse values or throw. It also checks that the static helpers merge updates and
 * return typed maps.
 */
package com.calvodex.dataengine.commons.file;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.calvodex.dataengine.commons.file.PropertiesFileUtil.PropertiesFileHandle;

class PropertiesFileUtilTest {

    @TempDir
    Path tmp;

    @Test
    void handleSavesEditsThatTheNextHandleReads() throws Exception {
        String path = tmp.resolve("xnode.conf").toString();
        // Without the create flag, a handle to a missing file fails; with it, the file is created.
        assertThrows(Exception.class, () -> PropertiesFileUtil.getPropertiesFileHandle(path, false));

        PropertiesFileHandle handle = PropertiesFileUtil.getPropertiesFileHandle(path, true);
        // An absent key returns the given default, here null.
        assertNull(handle.getInt("xnode.connector.port", null));
        handle.updateProperty("xnode.connector.port", "9300");
        // A value containing '+', '/', '=', a comma and a backslash must come back unchanged.
        handle.updateProperty("xnode.dr.archive.zip_password", "q+/Ab==,C:\\x");
        handle.updateProperty("xnode.db.repair_on_startup", "true");
        handle.updateProperty("xnode.worker_count", "four");
        handle.saveFile();

        // This second handle reads what saveFile wrote.
        PropertiesFileHandle reread = PropertiesFileUtil.getPropertiesFileHandle(path, false);
        assertEquals(9300, reread.getInt("xnode.connector.port", 1));
        assertEquals("q+/Ab==,C:\\x", reread.getString("xnode.dr.archive.zip_password", null));
        assertTrue(reread.getBoolean("xnode.db.repair_on_startup", false));
        // a present value that does not parse throws rather than falling back to the default
        assertThrows(Exception.class, () -> reread.getInt("xnode.worker_count", 4));
    }

    @Test
    void staticHelpersWriteAndReadTypedValues() throws Exception {
        String path = tmp.resolve("node.properties").toString();
        PropertiesFileUtil.updateProperties(path, new HashMap<>(Map.of("port", "9200", "secure", "false", "name", "n1")));
        // The second update changes only port; name and secure, written earlier, remain.
        PropertiesFileUtil.updateProperties(path, new HashMap<>(Map.of("port", "9201")));

        JSONArray wanted = new JSONArray().put(new JSONObject().put("key", "port").put("data_type", "int"))
                .put(new JSONObject().put("key", "secure").put("data_type", "boolean"))
                .put(new JSONObject().put("key", "missing").put("data_type", "string"));
        // Each JSON entry names a key and its type: port parses to Integer 9201 and secure to
        // false, and the missing key is left out of the map.
        assertEquals(Map.of("port", 9201, "secure", false), PropertiesFileUtil.getProperties(path, wanted));
        // With a name-to-type map, "long" gives Long 9201 rather than Integer.
        assertEquals(Map.of("name", "n1", "port", 9201L),
                PropertiesFileUtil.getProperties(path, new HashMap<>(Map.of("name", "string", "port", "long"))));
        assertEquals("n1", PropertiesFileUtil.getProperties(path).getProperty("name"));
        // A path with no file gives empty properties instead of an error.
        assertTrue(PropertiesFileUtil.getProperties(tmp.resolve("none").toString()).isEmpty());
    }
}
