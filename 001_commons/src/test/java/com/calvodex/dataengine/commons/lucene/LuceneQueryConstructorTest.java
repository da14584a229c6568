/*
 * Builds a three-document in-memory index and checks which documents the queries from
 * LuceneQueryConstructor match. Single queries compare fields with an operator, and multi queries
 * join bracketed groups with AND and OR; removeExtraBrac is checked on strings alone. The index is
 * built once before all tests and its reader closed after them, and hits turns each query into the
 * set of matching doc ids.
 */
package com.calvodex.dataengine.commons.lucene;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Set;
import java.util.TreeSet;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.store.ByteBuffersDirectory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.calvodex.dataengine.commons.datarepository.DRFieldDataType;

class LuceneQueryConstructorTest {

    /**
     * Shared by all tests; opened in index() and closed in close().
     */
    private static DirectoryReader reader;
    private static IndexSearcher searcher;

    // doc ids 0..2: user (text), host (text), size (long)
    @BeforeAll
    static void index() throws Exception {
        // Rows become docs 0, 1 and 2 in order; sizes 5, 10 and 20 decide each range case below.
        String[][] rows = {{"Alice Smith", "web-1", "5"}, {"Bob", "db:1", "10"}, {"alice jones", "web-2", "20"}};
        ByteBuffersDirectory dir = new ByteBuffersDirectory();
        // The whitespace-lowercase analyzer makes "Alice Smith" the terms alice and smith, and
        // keeps web-1 and db:1 whole.
        try (IndexWriter writer = new IndexWriter(dir, new IndexWriterConfig(LuceneAnalyzer.WHITESPACE_LOWERCASE.analyzer()))) {
            for (String[] row : rows) {
                Document doc = new Document();
                DRFieldDataType.TEXT.createFields("user", row[0], true, false, true, null).forEach(doc::add);
                DRFieldDataType.TEXT.createFields("host", row[1], true, false, true, null).forEach(doc::add);
                DRFieldDataType.LONG.createFields("size", row[2], true, false, true, null).forEach(doc::add);
                writer.addDocument(doc);
            }
        }
        // Closing the writer commits the documents, so the reader opened here sees all three.
        reader = DirectoryReader.open(dir);
        searcher = new IndexSearcher(reader);
    }

    @AfterAll
    static void close() throws Exception {
        reader.close();
    }

    @Test
    void singleQueryComparesOneField() throws Exception {
        // size>5 excludes 5 itself, leaving sizes 10 and 20 (docs 1 and 2); >=10 gives the same
        // set because no size lies between 5 and 10.
        assertEquals(Set.of(1, 2), hits(LuceneQueryConstructor.constructSingleQuery("size>5")));
        assertEquals(Set.of(1, 2), hits(LuceneQueryConstructor.constructSingleQuery("size>=10")));
        // <10 leaves only size 5, and <=10 adds size 10.
        assertEquals(Set.of(0), hits(LuceneQueryConstructor.constructSingleQuery("size<10")));
        assertEquals(Set.of(0, 1), hits(LuceneQueryConstructor.constructSingleQuery("size<=10")));
        // The value is lowercased like the indexed terms, so ALICE matches alice in docs 0 and 2.
        assertEquals(Set.of(0, 2), hits(LuceneQueryConstructor.constructSingleQuery("user=ALICE")));
        // != keeps the documents whose user lacks the term, here only Bob's.
        assertEquals(Set.of(1), hits(LuceneQueryConstructor.constructSingleQuery("user!=alice")));
        // A comma-separated field list matches the value in any of those fields; bob appears only
        // in doc 1's user.
        assertEquals(Set.of(1), hits(LuceneQueryConstructor.constructSingleQuery("host,user=bob")));
        // A trailing * matches by prefix, catching web-1 and web-2 but not db:1.
        assertEquals(Set.of(0, 2), hits(LuceneQueryConstructor.constructSingleQuery("host=web*")));
        // ':' is escaped, so it stays part of the value instead of naming a field
        assertEquals(Set.of(1), hits(LuceneQueryConstructor.constructSingleQuery("host=db:1")));
        // '/' would start a regex, and only the first '=' splits field from value
        assertEquals("host:c:/a/b=1", LuceneQueryConstructor.constructSingleQuery("host=c:/a/b=1").toString());

        // With no operator, or a value after > that is not a number, the method returns null
        // instead of a query.
        assertNull(LuceneQueryConstructor.constructSingleQuery("size"));
        assertNull(LuceneQueryConstructor.constructSingleQuery("size>ten"));
    }

    @Test
    void longRangeQueryTurnsExclusiveBoundsInclusive() throws Exception {
        // The exclusive bounds 5 and 20 become inclusive 6 and 19, leaving only size 10.
        assertEquals(Set.of(1), hits(LuceneQueryConstructor.longRangeQuery("size", 5L, 20L, false, false)));
        // An exclusive lower bound of Long.MAX_VALUE has no value above it, so nothing matches;
        // the next case mirrors this with Long.MIN_VALUE as upper bound.
        assertEquals(Set.of(), hits(LuceneQueryConstructor.longRangeQuery("size", Long.MAX_VALUE, null, false, false)));
        assertEquals(Set.of(), hits(LuceneQueryConstructor.longRangeQuery("size", null, Long.MIN_VALUE, false, false)));
    }

    @Test
    void multiQueryJoinsGroupsWithAndOr() throws Exception {
        // Each condition sits in round brackets and AND needs both: alice is in docs 0 and 2, and
        // size above 5 leaves doc 2.
        assertEquals(Set.of(2), hits(LuceneQueryConstructor.constructMultiQuery("(user=alice)AND(size>5)")));
        assertEquals(Set.of(1, 2), hits(LuceneQueryConstructor.constructMultiQuery("(user=bob)OR(size>=20)")));
        // Spaces around the operator change nothing.
        assertEquals(Set.of(1, 2), hits(LuceneQueryConstructor.constructMultiQuery("(user=bob) OR (size>=20)")));
        // Square brackets nest an expression: the OR gives docs 0, 1 and 2, and size<20 drops doc
        // 2.
        assertEquals(Set.of(0, 1), hits(LuceneQueryConstructor.constructMultiQuery("[(user=alice)OR(user=bob)]AND(size<20)")));
        // an unclosed group stops parsing; the clauses before it are kept
        assertEquals(Set.of(1), hits(LuceneQueryConstructor.constructMultiQuery("(user=bob)AND[(size>5)")));
    }

    @Test
    void removeExtraBracDropsBracketsThatGroupNothing() {
        // A bracket pair around one group is dropped and a doubled pair is cut to one; a single
        // pair around a join of groups is kept, even when it wraps the whole string.
        assertEquals("(a=1)", LuceneQueryConstructor.removeExtraBrac("[[(a=1)]]"));
        assertEquals("(a=1)AND(b=2)", LuceneQueryConstructor.removeExtraBrac("[(a=1)]AND[(b=2)]"));
        assertEquals("[(a=1)OR(b=2)]", LuceneQueryConstructor.removeExtraBrac("[[(a=1)]OR[(b=2)]]"));
        assertEquals("[(a=1)OR(b=2)]AND(c=3)", LuceneQueryConstructor.removeExtraBrac("[[(a=1)OR(b=2)]]AND(c=3)"));
    }

    /**
     * Collects at most 10 hits, enough for three documents, into a set so that score order does
     * not matter.
     */
    private static Set<Integer> hits(Query query) throws Exception {
        Set<Integer> ids = new TreeSet<>();
        for (ScoreDoc hit : searcher.search(query, 10).scoreDocs) {
            ids.add(hit.doc);
        }
        return ids;
    }
}
