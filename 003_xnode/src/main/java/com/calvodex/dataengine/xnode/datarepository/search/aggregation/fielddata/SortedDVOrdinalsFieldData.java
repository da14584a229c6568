package com.calvodex.dataengine.xnode.datarepository.search.aggregation.fielddata;

import java.io.IOException;

import org.apache.lucene.index.DocValues;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.index.MultiDocValues;
import org.apache.lucene.index.ReaderUtil;
import org.apache.lucene.index.SortedDocValues;
import org.apache.lucene.util.BytesRef;
import org.apache.lucene.util.LongValues;

/**
 * Sorted (string) doc values of one field, with global ordinals: the ordinals of every segment are
 * mapped into one term space over the whole top-level reader, so a term has the same ordinal in all
 * segments and ordinals follow term order. The ordinal map is built once per top-level reader.
 */
public class SortedDVOrdinalsFieldData {

    private final String index;
    private final String fieldName;

    /**
     * Cached per top-level reader and compared by identity; a different reader instance rebuilds
     * both.
     */
    private IndexReader topReader;
    private SortedDocValues topValues;

    public SortedDVOrdinalsFieldData(String index, String fieldName) {
        this.index = index;
        this.fieldName = fieldName;
    }

    public String index() {
        return index;
    }

    public String fieldName() {
        return fieldName;
    }

    /**
     * Synchronized so no caller sees topReader and topValues taken from different readers.
     */
    public synchronized SortedDocValues globalOrdinals(LeafReaderContext ctx) throws IOException {
        IndexReader reader = ReaderUtil.getTopLevelContext(ctx).reader();
        if (reader != topReader) {
            topReader = reader;
            // Builds the ordinal map over all segments, a cost paid once per reader.
            topValues = MultiDocValues.getSortedValues(reader, fieldName);
        }
        SortedDocValues segmentValues = DocValues.getSorted(ctx.reader(), fieldName);
        // With one segment (or no values at all) the segment ordinals already are the global ones.
        if (!(topValues instanceof MultiDocValues.MultiSortedDocValues)) {
            return segmentValues;
        }
        MultiDocValues.MultiSortedDocValues multiValues = (MultiDocValues.MultiSortedDocValues) topValues;
        // ctx.ord is the segment's position in the top-level reader and picks that segment's
        // ordinal mapping.
        return new GlobalOrdinalsDocValues(segmentValues, multiValues, multiValues.mapping.getGlobalOrds(ctx.ord));
    }

    /**
     * Iterates one segment but answers with global ordinals; lookupOrd reads the term from the
     * segment that first holds it.
     */
    private static class GlobalOrdinalsDocValues extends SortedDocValues {

        private final SortedDocValues segmentValues;
        private final SortedDocValues globalValues;
        private final LongValues segmentToGlobalOrds;

        GlobalOrdinalsDocValues(SortedDocValues segmentValues, SortedDocValues globalValues, LongValues segmentToGlobalOrds) {
            this.segmentValues = segmentValues;
            this.globalValues = globalValues;
            this.segmentToGlobalOrds = segmentToGlobalOrds;
        }

        @Override
        public int ordValue() throws IOException {
            // The cast holds because global ordinals stay below getValueCount, which is an int.
            return (int) segmentToGlobalOrds.get(segmentValues.ordValue());
        }

        @Override
        public BytesRef lookupOrd(int ord) throws IOException {
            // ord is a global ordinal, so the term is read through the merged values, not the
            // segment.
            return globalValues.lookupOrd(ord);
        }

        @Override
        public int getValueCount() {
            return globalValues.getValueCount();
        }

        @Override
        public boolean advanceExact(int target) throws IOException {
            // Positioning is done on the segment; ordValue is only meaningful after advanceExact
            // returned true.
            return segmentValues.advanceExact(target);
        }

        @Override
        public int docID() {
            return segmentValues.docID();
        }

        @Override
        public int nextDoc() throws IOException {
            return segmentValues.nextDoc();
        }

        @Override
        public int advance(int target) throws IOException {
            return segmentValues.advance(target);
        }

        @Override
        public long cost() {
            return segmentValues.cost();
        }
    }
}
