/*
 * Writes tab-separated rows to gzip files through GzipUtil's write handles, reads them back
 * through read handles, and merges several files into one. It checks that quotes, escapes, empty
 * fields and non-ASCII text survive, and that a corrupt source is detected and skipped.
 */
package com.calvodex.dataengine.commons.file;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GzipUtilTest {

    /**
     * ROW1 holds a quote, a tab inside a field, backslashes and an empty last field, and ROW2
     * holds non-ASCII letters, so the rows test both escaping and UTF-8 encoding.
     */
    private static final String[] ROW1 = {"2024-01-01 10:00:00", "say \"hi\"\tthere", "C:\\temp\\a.txt", ""};
    private static final String[] ROW2 = {"2024-01-02 11:00:00", "plain", "ünïcode", "x"};

    @TempDir
    Path tmp;

    @Test
    void tabSeparatedRowsReadBackAcrossAppendedWritesAndMerges() throws Exception {
        GzipUtil gzip = new GzipUtil();
        String raw = tmp.resolve("raw.gz").toString();
        write(gzip, raw, ROW1);
        // a second handle appends another gzip member to the same file
        write(gzip, raw, ROW2);
        List<String[]> rows = read(gzip, raw);
        assertEquals(2, rows.size());
        assertArrayEquals(ROW1, rows.get(0));
        assertArrayEquals(ROW2, rows.get(1));
        // The two appended members still read as one valid gzip stream.
        assertFalse(gzip.checkIfFileIsCorrupted(raw));

        // a source that is not gzip is skipped, and the merge goes on
        File bad = tmp.resolve("bad.gz").toFile();
        Files.writeString(bad.toPath(), "not gzip");
        assertTrue(gzip.checkIfFileIsCorrupted(bad.getPath()));
        String other = tmp.resolve("other.gz").toString();
        write(gzip, other, ROW2);
        String merged = tmp.resolve("merged.gz").toString();
        // Three rows are merged, two from raw and one from other, while bad adds none; rows keep
        // the order of the source array.
        assertEquals(3, gzip.mergeGzipFiles(new File[] {new File(raw), bad, new File(other)}, merged, '\t'));
        List<String[]> mergedRows = read(gzip, merged);
        assertEquals(3, mergedRows.size());
        assertArrayEquals(ROW1, mergedRows.get(0));
        // Row 2 is the single row of other, after the two rows of raw.
        assertArrayEquals(ROW2, mergedRows.get(2));
        // a destination that cannot be written fails the merge
        assertThrows(IOException.class, () -> gzip.mergeGzipFiles(new File[] {new File(raw)}, tmp.resolve("none/m.gz").toString(), '\t'));
    }

    private static void write(GzipUtil gzip, String path, String[] row) throws Exception {
        // Each call opens a handle, writes one row and closes it, so every write completes its own
        // gzip member.
        GzipUtil.GzipCsvWriteHandle handle = gzip.getGzipCsvWriteHandle(path, "UTF-8", '\t');
        handle.writeNext(row);
        handle.close();
    }

    private static List<String[]> read(GzipUtil gzip, String path) throws Exception {
        List<String[]> rows = new ArrayList<>();
        GzipUtil.GzipCsvReadHandle handle = gzip.getGzipCsvReadHandle(path, "UTF-8", '\t');
        String[] row;
        // readNext returns null at the end of the data.
        while ((row = handle.readNext()) != null) {
            rows.add(row);
        }
        handle.close();
        return rows;
    }
}
