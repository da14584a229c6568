/*
 * Indexes three rows through DRFieldDataType.createFields into an in-memory Lucene index. It
 * checks that each type's fields can be found by term or range queries, sorted with sortField, and
 * read back as stored values. It also checks lookup by schema name and that unparsable numbers
 * throw.
 */
package com.calvodex.dataengine.commons.datarepository;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.DoublePoint;
import org.apache.lucene.document.LongPoint;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.store.ByteBuffersDirectory;
import org.junit.jupiter.api.Test;

import com.calvodex.dataengine.commons.lucene.LuceneAnalyzer;

class DRFieldDataTypeTest {

    // name, size (LONG), score (DOUBLE), count (INTEGER), active (BOOLEAN)
    private static final String[][] ROWS = {
        {"Beta Box", "20", "1.5", "7", "TRUE"},
        {"Alpha", " 5 ", "-2.25", "-3", "false"},
        {"Gamma", "100", "-10", "12", "yes"},
    };
    /**
     * Column i of each row is written under NAMES[i] with TYPES[i], and every field is stored,
     * indexed and given doc values.
     */
    private static final String[] NAMES = {"name", "size", "score", "count", "active"};
    private static final DRFieldDataType[] TYPES = {DRFieldDataType.KEYWORD, DRFieldDataType.LONG,
        DRFieldDataType.DOUBLE, DRFieldDataType.INTEGER, DRFieldDataType.BOOLEAN};

    @Test
    void schemaNamesMapToTypes() {
        assertEquals(DRFieldDataType.KEYWORD, DRFieldDataType.get("string"));
        assertEquals(DRFieldDataType.INTEGER, DRFieldDataType.get("Int"));
        // A name that no type lists gives null rather than an exception.
        assertNull(DRFieldDataType.get("Date"));
    }

    @Test
    void createdFieldsAreSearchableSortableAndStored() throws Exception {
        ByteBuffersDirectory dir = new ByteBuffersDirectory();
        // This writer's analyzer handles the TextField values that createFields gives for keyword
        // strings.
        try (IndexWriter writer = new IndexWriter(dir, new IndexWriterConfig(LuceneAnalyzer.KEYWORD_LOWERCASE.analyzer()))) {
            for (String[] row : ROWS) {
                Document doc = new Document();
                for (int i = 0; i < NAMES.length; i++) {
                    TYPES[i].createFields(NAMES[i], row[i], true, true, true, "KEYWORD_LOWERCASE").forEach(doc::add);
                }
                writer.addDocument(doc);
            }
        }
        try (DirectoryReader reader = DirectoryReader.open(dir)) {
            IndexSearcher searcher = new IndexSearcher(reader);

            // keyword: one lowercased token for the whole value; boolean: "yes" is false
            assertEquals(List.of("Beta Box"), names(searcher, new TermQuery(new Term("name", "beta box")), null));
            // The StringField holds the reparsed value, so "TRUE" is found as the term "true".
            assertEquals(List.of("Beta Box"), names(searcher, new TermQuery(new Term("active", "true")), null));
            // integral types (INTEGER too) are LongPoints, floating ones DoublePoints
            assertEquals(List.of("Beta Box", "Alpha"), names(searcher, LongPoint.newRangeQuery("size", 5, 20), null));
            // Ranges include both ends: counts 7 and -3 fall in -5..7 and scores 1.5 and -2.25
            // fall in -3..2, while Gamma's 12 and -10 do not. Range hits score equally, so Beta
            // Box comes first in document order.
            assertEquals(List.of("Beta Box", "Alpha"), names(searcher, LongPoint.newRangeQuery("count", -5, 7), null));
            assertEquals(List.of("Beta Box", "Alpha"), names(searcher, DoublePoint.newRangeQuery("score", -3.0, 2.0), null));

            MatchAllDocsQuery all = new MatchAllDocsQuery();
            // Descending size 100, 20, 5 puts Gamma first; ascending score -10, -2.25, 1.5 puts
            // Alpha before Beta Box; ascending count -3, 7, 12 puts Alpha first.
            assertEquals(List.of("Gamma", "Beta Box", "Alpha"), names(searcher, all, new Sort(DRFieldDataType.LONG.sortField("size", true))));
            assertEquals(List.of("Gamma", "Alpha", "Beta Box"), names(searcher, all, new Sort(DRFieldDataType.DOUBLE.sortField("score", false))));
            assertEquals(List.of("Alpha", "Beta Box", "Gamma"), names(searcher, all, new Sort(DRFieldDataType.INTEGER.sortField("count", false))));
            // Strings sort on the unanalyzed SortedDocValues bytes, "Alpha" < "Beta Box" <
            // "Gamma", here reversed.
            assertEquals(List.of("Gamma", "Beta Box", "Alpha"), names(searcher, all, new Sort(DRFieldDataType.KEYWORD.sortField("name", true))));

            // Document 0 is Beta Box, the first row added.
            Document stored = searcher.doc(0);
            assertEquals("Beta Box", stored.get("name"));
            // Stored numbers keep their Java type: the LONG column reads back as Long 20 and the
            // DOUBLE column as Double 1.5.
            assertEquals(20L, stored.getField("size").numericValue());
            assertEquals(1.5, stored.getField("score").numericValue());
        }

        assertThrows(NumberFormatException.class, () -> DRFieldDataType.LONG.createFields("size", "12kb", true, true, true, null));
        // 3000000000 fits a long but exceeds Integer.MAX_VALUE 2147483647, so INTEGER rejects it.
        assertThrows(NumberFormatException.class, () -> DRFieldDataType.INTEGER.createFields("count", "3000000000", true, true, true, null));
    }

    private static List<String> names(IndexSearcher searcher, Query query, Sort sort) throws Exception {
        // Returns at most ten hits, ordered by relevance when no sort is given, mapped to their
        // stored names.
        ScoreDoc[] hits = sort == null ? searcher.search(query, 10).scoreDocs : searcher.search(query, 10, sort).scoreDocs;
        List<String> names = new ArrayList<>();
        for (ScoreDoc hit : hits) {
            names.add(searcher.doc(hit.doc).get("name"));
        }
        return names;
    }
}
