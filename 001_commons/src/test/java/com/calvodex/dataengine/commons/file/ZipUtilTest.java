/*
 * Checks that ZipUtil.zip packs a folder tree into an archive that ZipUtil.unZip restores with the
 * same relative paths and contents, and that both calls throw IOException on bad input.
 */
package com.calvodex.dataengine.commons.file;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ZipUtilTest {

    /**
     * JUnit makes a fresh temporary directory for the test and removes it afterwards, so every
     * path under it starts empty.
     */
    @TempDir
    Path tmp;

    @Test
    void aFolderWithSubfoldersZipsAndUnzipsWhole() throws Exception {
        // createDirectories returns the deepest folder, src/sub/deeper, so low.txt lands two
        // levels below top.txt.
        Path src = Files.createDirectories(tmp.resolve("src/sub/deeper"));
        Files.writeString(tmp.resolve("src/top.txt"), "top");
        Files.writeString(src.resolve("low.txt"), "low");
        String zip = tmp.resolve("a.zip").toString();
        ZipUtil.zip(tmp.resolve("src").toString(), zip);

        // Entries are stored relative to src, so src's contents, not src itself, appear directly
        // under out.
        ZipUtil.unZip(zip, tmp.resolve("out").toString());
        assertEquals("top", Files.readString(tmp.resolve("out/top.txt")));
        assertEquals("low", Files.readString(tmp.resolve("out/sub/deeper/low.txt")));

        // failures reach the caller instead of leaving a partial result
        assertThrows(IOException.class, () -> ZipUtil.zip(tmp.resolve("src").toString(), tmp.resolve("none/b.zip").toString()));
        // top.txt is plain text, not an archive, so unzipping it must fail, as zipping into the
        // never-created folder none fails above.
        assertThrows(IOException.class, () -> ZipUtil.unZip(tmp.resolve("src/top.txt").toString(), tmp.resolve("out2").toString()));
    }
}
