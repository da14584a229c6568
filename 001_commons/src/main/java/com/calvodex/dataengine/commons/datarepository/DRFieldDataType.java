package com.calvodex.dataengine.commons.datarepository;

import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.document.DoublePoint;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.LongPoint;
import org.apache.lucene.document.SortedDocValuesField;
import org.apache.lucene.document.SortedNumericDocValuesField;
import org.apache.lucene.document.StoredField;
import org.apache.lucene.document.StringField;
import org.apache.lucene.document.TextField;
import org.apache.lucene.search.SortField;
import org.apache.lucene.search.SortedNumericSortField;
import org.apache.lucene.util.BytesRef;
import org.apache.lucene.util.NumericUtils;

/**
 * The data types of repository fields, by the names the schemas use, and the Lucene fields that hold
 * one value of each: strings are indexed as text through the writer's per-field analyzer (the field's
 * analyzer by name) with sorted doc values; integral numbers as LongPoint and floating ones as
 * DoublePoint, with sorted numeric doc values (doubles as NumericUtils.doubleToSortableLong).
 */
public enum DRFieldDataType {

    /**
     * A type may list several schema names. get accepts any of them, so "String" and "Keyword"
     * both give KEYWORD.
     */
    KEYWORD("String", "Keyword"),
    TEXT("Text"),
    INTEGER("Integer", "Int"),
    LONG("Long"),
    FLOAT("Float"),
    DOUBLE("Double"),
    BOOLEAN("Boolean"),
    BYTE("Byte");

    private final String[] names;

    DRFieldDataType(String... names) {
        this.names = names;
    }

    /**
     * Matches a schema type name ignoring case; null for an unknown one.
     */
    public static DRFieldDataType get(String dataType) {
        // The first match in declaration order wins. A null name matches nothing, since
        // equalsIgnoreCase(null) is false, so the result is null.
        for (DRFieldDataType type : values()) {
            for (String name : type.names) {
                if (name.equalsIgnoreCase(dataType)) {
                    return type;
                }
            }
        }
        return null;
    }

    public boolean isNumeric() {
        return this == INTEGER || this == LONG || this == FLOAT || this == DOUBLE || this == BYTE;
    }

    public boolean hasFloatingPoint() {
        return this == FLOAT || this == DOUBLE;
    }

    /**
     * Sorts on the doc values createFields writes.
     */
    public SortField sortField(String fieldName, boolean reverse) {
        switch (this) {
            case INTEGER:
            case BYTE:
                // INTEGER and BYTE sort as INT. This holds because createFields parses them with
                // their own narrow ranges, so every value fits an int.
                return new SortedNumericSortField(fieldName, SortField.Type.INT, reverse);
            case LONG:
                return new SortedNumericSortField(fieldName, SortField.Type.LONG, reverse);
            case FLOAT:
            case DOUBLE:
                // DOUBLE sorting decodes the sortable longs that createFields writes with
                // doubleToSortableLong.
                return new SortedNumericSortField(fieldName, SortField.Type.DOUBLE, reverse);
            default:
                // KEYWORD, TEXT and BOOLEAN sort on the bytes of their SortedDocValuesField, so
                // the field must have been written with hasDocValue.
                return new SortField(fieldName, SortField.Type.STRING, reverse);
        }
    }

    /**
     * The fields of one value; a number that does not parse throws NumberFormatException.
     */
    public List<Field> createFields(String fieldName, String value, boolean stored, boolean hasDocValue, boolean indexed, String analyzerName) {
        List<Field> fields = new ArrayList<>();
        if (isNumeric()) {
            // Numbers are trimmed, so " 5 " parses as 5. A null value throws NullPointerException
            // here.
            String numStr = value.trim();
            if (hasFloatingPoint()) {
                double num = Double.parseDouble(numStr);
                if (indexed) {
                    fields.add(new DoublePoint(fieldName, num));
                }
                if (stored) {
                    fields.add(new StoredField(fieldName, num));
                }
                if (hasDocValue) {
                    // The sortable long keeps double order, negatives included, so -10 < -2.25 <
                    // 1.5 also holds for the doc values.
                    fields.add(new SortedNumericDocValuesField(fieldName, NumericUtils.doubleToSortableLong(num)));
                }
            } else {
                // Each type parses with its own range and is only then widened to long.
                // "3000000000" fails as INTEGER, and anything over 127 fails as BYTE.
                long num = this == LONG ? Long.parseLong(numStr) : this == INTEGER ? Integer.parseInt(numStr) : Byte.parseByte(numStr);
                if (indexed) {
                    fields.add(new LongPoint(fieldName, num));
                }
                if (stored) {
                    fields.add(new StoredField(fieldName, num));
                }
                if (hasDocValue) {
                    fields.add(new SortedNumericDocValuesField(fieldName, num));
                }
            }
            return fields;
        }
        // Only "true", ignoring case, stays true. "yes" or "1" become "false", and the normalized
        // form is what gets indexed and stored.
        String strValue = this == BOOLEAN ? String.valueOf(Boolean.parseBoolean(value.trim())) : value;
        Field.Store store = stored ? Field.Store.YES : Field.Store.NO;
        if (indexed) {
            // BOOLEAN is indexed as one untokenized term. Other strings are tokenized by the
            // writer's analyzer, so KEYWORD's terms depend on that analyzer.
            fields.add(this == BOOLEAN ? new StringField(fieldName, strValue, store) : new TextField(fieldName, strValue, store));
        } else if (stored) {
            // Not indexed but stored: the value can only be read back, not searched.
            fields.add(new StoredField(fieldName, strValue));
        }
        if (hasDocValue) {
            // The doc value holds the whole string, untokenized. Lucene rejects a second
            // SortedDocValuesField with the same name in one document.
            fields.add(new SortedDocValuesField(fieldName, new BytesRef(strValue)));
        }
        return fields;
    }
}
