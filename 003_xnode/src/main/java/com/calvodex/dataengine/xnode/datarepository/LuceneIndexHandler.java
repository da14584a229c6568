/*
 * Opens Lucene index writers, readers and searchers over index directories on disk, and keeps one
 * shared, reference-counted reader per DRBlock in a static map so that concurrent searches reuse
 * it. getIndexSearcher acquires a reader for each block through acquireIndexReader, joins the
 * non-null ones in a MultiReader and attaches an LRU query cache. The caller must later pass the
 * same blocks to releaseIndexSearcher, which lowers each block's count and closes the reader and
 * its directory when the count reaches zero. Writers open in CREATE_OR_APPEND mode with a 10 MB
 * RAM buffer, and getIndexWriterIfExist opens one only over an index that already exists.
 */
package com.calvodex.dataengine.xnode.datarepository;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.facet.taxonomy.TaxonomyReader;
import org.apache.lucene.facet.taxonomy.directory.DirectoryTaxonomyReader;
import org.apache.lucene.facet.taxonomy.directory.DirectoryTaxonomyWriter;
import org.apache.lucene.facet.taxonomy.writercache.LruTaxonomyWriterCache;
import org.apache.lucene.facet.taxonomy.writercache.TaxonomyWriterCache;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.MultiReader;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.LRUQueryCache;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.UsageTrackingQueryCachingPolicy;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;

public class LuceneIndexHandler
{
    /**
     * Each searcher's query cache holds at most 256 queries and at most 20 * 1024 * 1024 =
     * 20,971,520 bytes.
     */
    private static final int MAX_NO_OF_CACHED_QUERIES = 256;
    private static final long MAX_RAM_BYTES = 20 * 1024 * 1024L;
    /**
     * One cached reader per DRBlock; a block's acquire and release run under that block's
     * index_reader_lock, and the map itself is synchronized since blocks share it.
     */
    public static Map<DRBlock, IndexReader> drBlockIRMap = Collections.synchronizedMap(new HashMap<>());
    public static HashMap<DRBlock, AtomicInteger> drBlockIRRefCountMap = new HashMap<>();
    private static final Logger LOGGER = LogManager.getLogger("DataRepository");

    public static Directory getIndexDirectory(String indexPath) throws IOException
    {
        return FSDirectory.open(Paths.get(indexPath));
    }

    public static IndexWriter getIndexWriter(String indexPath, Analyzer analyzer) throws IOException
    {
        return getIndexWriter(indexPath, analyzer, null);
    }

    /**
     * When indexSort is non-null, the writer keeps its segments sorted by it; the two-argument
     * overload passes null, so no index sort is set.
     */
    public static IndexWriter getIndexWriter(String indexPath, Analyzer analyzer, Sort indexSort) throws IOException
    {
        IndexWriter indexWriter = null;
        // When the writer opens, it owns this directory, so the caller closes the writer rather
        // than the directory.
        Directory dir = FSDirectory.open(Paths.get(indexPath));
        IndexWriterConfig iwc = new IndexWriterConfig(analyzer);
        iwc.setOpenMode(IndexWriterConfig.OpenMode.CREATE_OR_APPEND);
        iwc.setRAMBufferSizeMB(10);	//Lucene indexWriter buffer flush size
        if (indexSort != null) {
            iwc.setIndexSort(indexSort);
        }
        try {
            indexWriter = new IndexWriter(dir, iwc);
        } finally {
            // A writer that could not be opened leaves its directory to be closed here.
            if (indexWriter == null) {
                dir.close();
            }
        }
        return indexWriter;
    }

    /**
     * Returns null when no index exists at indexPath, so this never creates a new index; the
     * directory is then closed.
     */
    public static IndexWriter getIndexWriterIfExist(String indexPath, Analyzer analyzer) throws IOException
    {
        IndexWriter indexWriter = null;
        Directory dir = FSDirectory.open(Paths.get(indexPath));
        try {
            if (DirectoryReader.indexExists(dir)) {
                IndexWriterConfig iwc = new IndexWriterConfig(analyzer);
                iwc.setOpenMode(IndexWriterConfig.OpenMode.CREATE_OR_APPEND);
                iwc.setRAMBufferSizeMB(10);	//Lucene indexWriter buffer flush size
                indexWriter = new IndexWriter(dir, iwc);
            }
        } finally {
            if (indexWriter == null) {
                dir.close();
            }
        }
        return indexWriter;
    }

    public static IndexSearcher getIndexSearcher(DRBlock... drBlocks) throws IOException
    {
        return getIndexSearcher(Arrays.asList(drBlocks));
    }

    /**
     * Returns null when none of the blocks has an index; otherwise the searcher reads every block
     * that does.
     */
    public static IndexSearcher getIndexSearcher(List<DRBlock> drBlocks) throws IOException
    {
        IndexSearcher indexSearcher = null;
        IndexReader multiReader = getIndexReader(drBlocks);
        if (multiReader != null) {
            indexSearcher = new IndexSearcher(multiReader);
            // A new cache is built for each searcher, so cached queries are not shared between
            // calls.
            indexSearcher.setQueryCache(
                new LRUQueryCache(MAX_NO_OF_CACHED_QUERIES, MAX_RAM_BYTES));
            indexSearcher.setQueryCachingPolicy(new UsageTrackingQueryCachingPolicy());
        }
        return indexSearcher;
    }

    public static void releaseIndexSearcher(IndexSearcher indexSearcher, DRBlock... drBlocks) throws IOException
    {
        releaseIndexSearcher(indexSearcher, Arrays.asList(drBlocks));
    }

    /**
     * The searcher argument is not read; release goes by the block list alone, so each block must
     * appear once for each time it was acquired.
     */
    public static void releaseIndexSearcher(IndexSearcher indexSearcher, List<DRBlock> drBlocks) throws IOException
    {
        for (DRBlock dRBlock : drBlocks) {
            releaseIndexReader(dRBlock);
        }
    }

    /**
     * Returns null when the directory holds no index, and closes the directory then; otherwise
     * releaseIndexReader closes it along with the reader.
     */
    private static IndexReader getIndexReader(String indexPath) throws IOException
    {
        DirectoryReader reader = null;
        Directory directory = FSDirectory.open(Paths.get(indexPath));
        if (DirectoryReader.indexExists(directory)) {
            reader = DirectoryReader.open(directory);
        }
        else {
            directory.close();
        }
        return reader;
    }

    public static IndexReader getIndexReader(DRBlock... refDRBlockList) throws IOException
    {
        return getIndexReader(Arrays.asList(refDRBlockList));
    }

    /**
     * Acquires the blocks in list order and adds only the non-null readers, so a block without an
     * index adds nothing. For example, with blocks A, B and C where B has no index, the result is
     * a MultiReader over A and C.
     */
    public static IndexReader getIndexReader(List<DRBlock> refDRBlockList) throws IOException
    {
        IndexReader[] readers = null;
        ArrayList<IndexReader> indexReaderList = new ArrayList<>();
        int acquiredCount = 0;
        try {
            for (DRBlock dRBlock : refDRBlockList) {
                IndexReader indexReader = acquireIndexReader(dRBlock);
                // The count rises only after a successful acquire. If the third block throws,
                // acquiredCount is 2 and exactly the first two blocks are released.
                acquiredCount++;
                if (indexReader != null) {
                    indexReaderList.add(indexReader);
                }
            }
        } catch (IOException e) {
            // The blocks acquired before the failing one are released, as the caller gets no
            // searcher to release them with.
            releaseIndexSearcher(null, refDRBlockList.subList(0, acquiredCount));
            throw e;
        }

        // The break makes this loop run at most once; it fills the array only when at least one
        // reader was found and leaves readers null otherwise.
        for (int i = 0; indexReaderList.size() > 0;) {
            readers = new IndexReader[indexReaderList.size()];
            for (IndexReader indexReader : indexReaderList) {
                readers[i++] = indexReader;
            }
            break;
        }
        if (readers == null) {
            return null;
        }
        // releaseIndexSearcher does not close this MultiReader; the block readers inside it are
        // released one by one.
        return new MultiReader(readers);
    }

    /**
     * The block's lock makes the lookup, the increment and any replacement one step. tryIncRef
     * fails once the count has reached zero, and then a fresh reader replaces the map entry. When
     * the block has no index, null is both stored and returned.
     */
    public static IndexReader acquireIndexReader(DRBlock drBlock) throws IOException {
        IndexReader indexReader = null;
        synchronized (drBlock.index_reader_lock) {
            indexReader = drBlockIRMap.get(drBlock);
            if (indexReader == null || indexReader.tryIncRef() == false) {
                // No separator is inserted, so the index directory is blockPath() with the
                // "luc-index" suffix appended exactly as it stands.
                indexReader = getIndexReader(drBlock.blockPath() + "luc-index");
                drBlockIRMap.put(drBlock, indexReader);
                LOGGER.trace("LUCENE : New index reader, DRBlock : " + drBlock.blockName() + ", indexReader : " + indexReader);
            }
            LOGGER.trace("LUCENE : IndexReader ACQUIRE : DRBlock : " + drBlock.blockName() + ", RefCount : " + (indexReader == null ? null : indexReader.getRefCount()));
        }
        return indexReader;
    }

    /**
     * For example, two searches acquire a block, so its count is 2. The first release leaves 1 and
     * the reader stays cached. The second release reaches 0, and the reader and its directory are
     * closed and the entry is removed, so the next acquire opens a new reader. Releasing a block
     * with no live reader only logs an error.
     */
    public static void releaseIndexReader(DRBlock drBlock) throws IOException {
        synchronized (drBlock.index_reader_lock) {
            IndexReader indexReader = drBlockIRMap.get(drBlock);
            if (indexReader == null || indexReader.getRefCount() == 0) {
                LOGGER.error("EXCEPTION : Trying to release a non-referenced IndexReader, DRBlock : " + drBlock.blockName() + ", indexReader : " + (indexReader == null ? "null" : "0"));
            }
            else {
                indexReader.decRef();
                LOGGER.trace("LUCENE : IndexReader RELEASE : DRBlock : " + drBlock.blockName() + ", RefCount : " + indexReader.getRefCount());
                if (indexReader.getRefCount() == 0) {
                    indexReader.close();
                    ((DirectoryReader) indexReader).directory().close();
                    indexReader = null;
                    drBlockIRMap.remove(drBlock);
                }
            }
        }
    }

    /**
     * Reads the map without the block's lock, so the count can change right after it is read. A
     * block with no cached reader gives 0.
     */
    public static int getIndexReaderRefCount(DRBlock drBlock) throws IOException {
        IndexReader indexReader = drBlockIRMap.get(drBlock);
        return indexReader == null ? 0 : indexReader.getRefCount();
    }

    public static void logIndexReaderRefCount(DRBlock drBlock) throws IOException {
        IndexReader indexReader = drBlockIRMap.get(drBlock);
        LOGGER.info("LUCENE : IndexReader REF-COUNT : DRBlock : " + drBlock.blockName() + ", RefCount : " + (indexReader == null ? "null" : indexReader.getRefCount()));
    }

    private static TaxonomyReader getTaxoReader(String indexPath) throws IOException
    {
        DirectoryTaxonomyReader reader = null;
        Directory dir = FSDirectory.open(Paths.get(indexPath));
        // Returns null when the path holds no index.
        if (DirectoryReader.indexExists(dir)) {
            reader = new DirectoryTaxonomyReader(dir);
        }
        return reader;
    }

    private static DirectoryTaxonomyWriter getTaxoWriter(String indexPath) throws IOException
    {
        Directory dir = FSDirectory.open(Paths.get(indexPath));
        // The writer caches up to 1000 category entries in LRU order.
        TaxonomyWriterCache cache = new LruTaxonomyWriterCache(1000);
        return new DirectoryTaxonomyWriter(dir, IndexWriterConfig.OpenMode.CREATE_OR_APPEND, cache);
    }
}
