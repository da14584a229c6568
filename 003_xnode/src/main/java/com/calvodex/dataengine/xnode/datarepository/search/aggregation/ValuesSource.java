package com.calvodex.dataengine.xnode.datarepository.search.aggregation;

import com.calvodex.dataengine.commons.datarepository.DRFieldDataType;
import com.calvodex.dataengine.xnode.datarepository.DataRepositoryManager;
import com.calvodex.dataengine.xnode.datarepository.search.aggregation.fielddata.FieldDocValues;
import com.calvodex.dataengine.xnode.datarepository.search.aggregation.fielddata.SortedDVOrdinalsFieldData;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.index.DocValues;
import org.apache.lucene.index.DocValuesType;
import org.apache.lucene.index.FieldInfo;
import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.index.SortedDocValues;
import org.apache.lucene.index.SortedNumericDocValues;
import org.apache.lucene.util.NumericUtils;

/**
 * Where an aggregator reads its values from, per segment. Numeric fields have sorted numeric doc
 * values (floating types stored as NumericUtils.doubleToSortableLong), string fields sorted doc
 * values; a field's type is the one the repository schemas give it (one type per field name).
 */
public abstract class ValuesSource {

    /**
     * Whether the schemas declare the field with a floating point type.
     */
    private static boolean hasFloatingPoint(String fieldName) {
        // This searches the schemas of every repository on each call, so callers resolve it once
        // at construction.
        DRFieldDataType dataType = DataRepositoryManager.getFieldType(fieldName, new ArrayList<>(DataRepositoryManager.getDataRepositories().values()));
        // A field found in no schema is read as integral.
        return dataType != null && dataType.hasFloatingPoint();
    }

    /**
     * Reads the first value of a document from sorted numeric doc values, remembering the last
     * document so asking twice for the same one does not move the iterator back.
     */
    private abstract static class SortedNumericFieldDocValues extends FieldDocValues {

        private final SortedNumericDocValues values;
        /**
         * Document ids are never negative, so the first get always reads.
         */
        private int lastDoc = -1;
        private Object lastValue;

        SortedNumericFieldDocValues(SortedNumericDocValues values) {
            this.values = values;
        }

        protected abstract Object convert(long value);

        @Override
        public Object get(int doc) {
            // The cache matters because reading the same document again would call nextValue a
            // second time and return its second value, or nothing.
            if (doc != lastDoc) {
                try {
                    // Sorted numeric values come in ascending order, so this is the smallest value
                    // of a multi-valued field.
                    lastValue = values.advanceExact(doc) ? convert(values.nextValue()) : null;
                } catch (IOException e) {
                    // get declares no checked exceptions, so the read failure is wrapped.
                    throw new UncheckedIOException(e);
                }
                lastDoc = doc;
            }
            return lastValue;
        }
    }

    public abstract static class Numeric extends ValuesSource {

        /**
         * Values as Double.
         */
        public abstract FieldDocValues doubleValues(LeafReaderContext ctx) throws IOException;

        /**
         * Values as Long (a floating value is truncated).
         */
        public abstract FieldDocValues longValues(LeafReaderContext ctx) throws IOException;

        public static class FieldData extends Numeric {

            private final String fieldName;
            private final boolean floatingPoint;

            public FieldData(String fieldName) {
                this.fieldName = fieldName;
                // Resolved once, so a later schema change is not seen by this source.
                this.floatingPoint = hasFloatingPoint(fieldName);
            }

            public String fieldName() {
                return fieldName;
            }

            @Override
            public FieldDocValues doubleValues(LeafReaderContext ctx) throws IOException {
                return new SortedNumericFieldDocValues(DocValues.getSortedNumeric(ctx.reader(), fieldName)) {
                    @Override
                    protected Object convert(long value) {
                        // Without the flag, a floating value's sortable bits would read as a huge
                        // integer instead of, say, 1.5. An integral 7 becomes 7.0.
                        return floatingPoint ? NumericUtils.sortableLongToDouble(value) : (double) value;
                    }
                };
            }

            @Override
            public FieldDocValues longValues(LeafReaderContext ctx) throws IOException {
                return new SortedNumericFieldDocValues(DocValues.getSortedNumeric(ctx.reader(), fieldName)) {
                    @Override
                    protected Object convert(long value) {
                        // The cast truncates toward zero: 2.7 gives 2 and -2.7 gives -2. Values
                        // beyond the long range clamp to Long.MIN_VALUE or Long.MAX_VALUE.
                        return floatingPoint ? (long) NumericUtils.sortableLongToDouble(value) : value;
                    }
                };
            }
        }
    }

    public abstract static class Bytes extends ValuesSource {

        public abstract static class WithOrdinals extends Bytes {

            /**
             * The segment's sorted doc values answering with global ordinals.
             */
            public abstract SortedDocValues globalOrdinalsValues(LeafReaderContext ctx) throws IOException;

            public static class FieldData extends WithOrdinals {

                private final SortedDVOrdinalsFieldData fieldData;

                public FieldData(SortedDVOrdinalsFieldData fieldData) {
                    this.fieldData = fieldData;
                }

                @Override
                public SortedDocValues globalOrdinalsValues(LeafReaderContext ctx) throws IOException {
                    return fieldData.globalOrdinals(ctx);
                }
            }
        }

        /**
         * Several fields read together as one term: a List of the fields' values as strings, in field
         * order, with null for a field the document has no value for. Values are compared as
         * strings, so the same term matches across separately searched indexes; a numeric field
         * gives the string of its Long or Double value.
         */
        public static class MultiFieldData extends Bytes {

            private final List<String> fieldNames;
            private final boolean[] floatingPoint;

            public MultiFieldData(List<String> fieldNames) {
                this.fieldNames = fieldNames;
                // Flags are indexed like fieldNames and resolved once at construction.
                this.floatingPoint = new boolean[fieldNames.size()];
                for (int i = 0; i < fieldNames.size(); i++) {
                    floatingPoint[i] = hasFloatingPoint(fieldNames.get(i));
                }
            }

            public List<String> fieldNames() {
                return fieldNames;
            }

            public FieldDocValues bytesValues(LeafReaderContext ctx) throws IOException {
                final int fieldCount = fieldNames.size();
                final SortedDocValues[] sortedValues = new SortedDocValues[fieldCount];
                final FieldDocValues[] numericValues = new FieldDocValues[fieldCount];
                for (int i = 0; i < fieldCount; i++) {
                    FieldInfo fieldInfo = ctx.reader().getFieldInfos().fieldInfo(fieldNames.get(i));
                    // The read mode is chosen per segment from its own field info. The same field
                    // can be numeric in one segment and read as sorted in another.
                    DocValuesType docValuesType = fieldInfo == null ? DocValuesType.NONE : fieldInfo.getDocValuesType();
                    // getSortedNumeric also reads single NUMERIC doc values, as a one-value field.
                    if (docValuesType == DocValuesType.SORTED_NUMERIC || docValuesType == DocValuesType.NUMERIC) {
                        final boolean isFloatingPoint = floatingPoint[i];
                        numericValues[i] = new SortedNumericFieldDocValues(DocValues.getSortedNumeric(ctx.reader(), fieldNames.get(i))) {
                            @Override
                            protected Object convert(long value) {
                                // On a floating field 42.0 gives "42.0", while an integral 42
                                // gives "42", so the two never form the same term.
                                return isFloatingPoint ? String.valueOf(NumericUtils.sortableLongToDouble(value)) : String.valueOf(value);
                            }
                        };
                    } else {
                        // A segment without the field reads it as empty sorted doc values.
                        sortedValues[i] = DocValues.getSorted(ctx.reader(), fieldNames.get(i));
                    }
                }
                return new FieldDocValues() {
                    @Override
                    public Object get(int doc) {
                        // A new list is built on each call, always with fieldCount entries.
                        List<String> term = new ArrayList<>(fieldCount);
                        try {
                            for (int i = 0; i < fieldCount; i++) {
                                if (numericValues[i] != null) {
                                    term.add((String) numericValues[i].get(doc));
                                } else if (sortedValues[i].advanceExact(doc)) {
                                    term.add(sortedValues[i].binaryValue().utf8ToString());
                                } else {
                                    // The null keeps the positions of the later fields.
                                    term.add(null);
                                }
                            }
                        } catch (IOException e) {
                            throw new UncheckedIOException(e);
                        }
                        return term;
                    }
                };
            }
        }
    }
}
