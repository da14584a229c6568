/*
 * Drives XNodeDRConfFile through add, update, delete and whole-array loads against a file in a
 * temporary directory. It reloads from disk after each change, so only what was persisted is
 * checked.
 */
package com.calvodex.dataengine.commons.datarepository;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.calvodex.dataengine.commons.datarepository.XNodeDRConfFile.DataRepositoryBean;

class XNodeDRConfFileTest {

    @TempDir
    Path tmp;

    /**
     * Builds a repository entry with the keys the checks rely on; block_prefix is the name plus an
     * underscore, and the entry lists two xnodes.
     */
    private static JSONObject repo(String name) {
        return new JSONObject().put("repository_name", name).put("repository_state", "ACTIVE")
                .put("repository_type", "AUDIT").put("container_name", "c1").put("schema_name", "s1")
                .put("block_prefix", name + "_").put("xnodes", new JSONArray().put("node1").put("node2"));
    }

    @Test
    void addUpdateDeleteSurviveAReload() throws Exception {
        File file = tmp.resolve("conf/datarepository.conf").toFile();
        // Loading a path whose file and conf directory do not exist yet creates the file with no
        // repositories.
        XNodeDRConfFile conf = XNodeDRConfFile.load(file);
        assertTrue(file.isFile());
        assertTrue(conf.getDataRepositories().isEmpty());

        conf.add(DataRepositoryBean.load(repo("sales").put("block_frozen_s2_retention_days", 30)));
        conf.add(DataRepositoryBean.load(repo("audit")));
        // A fresh load shows that add wrote through to the file, and that entries keep the order
        // in which they were added.
        DataRepositoryBean sales = XNodeDRConfFile.load(file).getDataRepositories().get(0);
        assertEquals("sales", sales.repositoryName());
        assertEquals(List.of("node1", "node2"), sales.nodes());
        // The conf key block_frozen_s2_retention_days surfaces as blockFrozenRetentionDays, while
        // an absent block_main_retention_days falls back to its default constant.
        assertEquals(30, sales.blockFrozenRetentionDays());
        assertEquals(XNodeDRConfFile.BLOCK_MAIN_RETENTION_DAYS_DV, sales.blockMainRetentionDays());

        // a partial update matched on repository_name ignoring case; other keys stay
        conf.update(new JSONArray().put(new JSONObject().put("repository_name", "SALES").put("block_main_retention_days", 10)));
        sales = XNodeDRConfFile.load(file).getDataRepositories().get(0);
        assertEquals(10, sales.blockMainRetentionDays());
        assertEquals(30, sales.blockFrozenRetentionDays());
        assertEquals("sales_", sales.blockPrefix());

        // Delete matches the name ignoring case, so "Sales" removes "sales" and leaves only audit.
        conf.delete("Sales");
        List<DataRepositoryBean> left = XNodeDRConfFile.load(file).getDataRepositories();
        assertEquals(1, left.size());
        assertEquals("audit", left.get(0).repositoryName());

        // an array with an entry that does not parse leaves the file as it was
        JSONArray bad = new JSONArray().put(repo("web")).put(new JSONObject().put("repository_name", "broken"));
        // The second entry has only repository_name, unlike the full entries that repo builds.
        assertThrows(Exception.class, () -> XNodeDRConfFile.load(file, bad));
        assertEquals("audit", XNodeDRConfFile.load(file).getDataRepositories().get(0).repositoryName());

        // a section without repository_name, ahead of the others, matches no name
        Files.writeString(file.toPath(), "[stray]\nnote=x\n" + Files.readString(file.toPath()));
        XNodeDRConfFile.load(file).delete("audit");
        assertEquals(1, XNodeDRConfFile.load(file).getDataRepositories().size());

        // loading with an array replaces the whole file
        XNodeDRConfFile.load(file, new JSONArray().put(repo("web")));
        // toJSON of a fresh load gives one object per repository, here only web.
        JSONArray onDisk = XNodeDRConfFile.load(file).toJSON();
        assertEquals(1, onDisk.length());
        assertEquals("web", onDisk.getJSONObject(0).getString("repository_name"));
    }
}
