// Stand-in for an Elasticsearch 6.8 server, for DataEngine's tests and example host: not Elasticsearch.
package com.calvodex.dataengine.stubs.elasticsearch;

import java.io.Closeable;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.CharArraySet;
import org.apache.lucene.analysis.DelegatingAnalyzerWrapper;
import org.apache.lucene.analysis.core.KeywordAnalyzer;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.DoublePoint;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.LongPoint;
import org.apache.lucene.document.SortedNumericDocValuesField;
import org.apache.lucene.document.SortedSetDocValuesField;
import org.apache.lucene.document.StoredField;
import org.apache.lucene.document.StringField;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.DisjunctionMaxQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.MatchNoDocsQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.SearcherManager;
import org.apache.lucene.search.SortField;
import org.apache.lucene.search.SortedNumericSortField;
import org.apache.lucene.search.SortedSetSortField;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TermRangeQuery;
import org.apache.lucene.store.ByteBuffersDirectory;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.NumericUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One index of the Elasticsearch stand-in: its settings, its single mapping type and field types,
 * its aliases, and a Lucene index (in memory, or in a folder) that holds its documents. Keyword
 * fields are indexed untokenized with sorted-set doc values, text fields through the standard
 * analyzer (no stop words, as Elasticsearch's), numbers as points with sorted-numeric doc values;
 * every document keeps _index, _type and _id as keyword fields and its _source as a stored field.
 */
final class StandInIndex implements Closeable {

    static final List<String> FIELD_TYPES = Arrays.asList("keyword", "text", "long", "integer", "short", "byte", "double", "float", "boolean");

    private static final List<String> META_FIELDS = Arrays.asList("_index", "_type", "_id");

    // query_string's default field "*": every mapped field, leniently
    private static final String ALL_FIELDS = "*";

    final String name;
    final Map<String, String> settings;
    String mappingType;
    final LinkedHashMap<String, String> properties;
    final JSONObject aliases;

    private final IndexWriter writer;
    private final SearcherManager searchers;
    private final Analyzer standard = new StandardAnalyzer(CharArraySet.EMPTY_SET);
    private final Analyzer keyword = new KeywordAnalyzer();
    private final Analyzer queryAnalyzer = new DelegatingAnalyzerWrapper(Analyzer.PER_FIELD_REUSE_STRATEGY) {
        @Override
        protected Analyzer getWrappedAnalyzer(String fieldName) {
            return "text".equals(properties.get(fieldName)) ? standard : keyword;
        }
    };

    StandInIndex(String name, Map<String, String> settings, String mappingType, LinkedHashMap<String, String> properties,
                 JSONObject aliases, Path folder) throws IOException {
        this.name = name;
        this.settings = settings;
        this.mappingType = mappingType;
        this.properties = properties;
        this.aliases = aliases;
        Directory directory = folder == null ? new ByteBuffersDirectory() : FSDirectory.open(folder);
        this.writer = new IndexWriter(directory, new IndexWriterConfig(standard));
        this.searchers = new SearcherManager(writer, null);
    }

    int shards() {
        return Integer.parseInt(settings.getOrDefault("index.number_of_shards", "5"));
    }

    int replicas() {
        return Integer.parseInt(settings.getOrDefault("index.number_of_replicas", "1"));
    }

    /**
     * Indexes one document; returns {result, version} and tells through mappingChanged whether it
     * added a type or a dynamically mapped field. Nothing is changed when the document is refused.
     */
    JSONObject index(String type, String id, boolean generatedId, JSONObject source, boolean[] mappingChanged) throws EsError, IOException {
        if (mappingType != null && !mappingType.equals(type)) {
            throw new EsError(400, "illegal_argument_exception", "Rejecting mapping update to [" + name
                    + "] as the final mapping would have more than 1 type: [" + mappingType + ", " + type + "]");
        }
        Map<String, String> newFields = new LinkedHashMap<>();
        Document doc = new Document();
        addFields(doc, "", source, newFields);
        doc.add(new StringField("_index", name, Field.Store.NO));
        doc.add(new StringField("_type", type, Field.Store.YES));
        doc.add(new StringField("_id", id, Field.Store.YES));
        doc.add(new StoredField("_source", source.toString()));

        // The version is 1 when no document has this id and 2 otherwise, because updateDocument
        // keeps at most one document per id. So a third write of the same id reports version 2
        // here, where Elasticsearch reports 3.
        long version = 1;
        if (!generatedId) {
            searchers.maybeRefreshBlocking();
            IndexSearcher searcher = searchers.acquire();
            try {
                version += searcher.count(new TermQuery(new Term("_id", id)));
            } finally {
                searchers.release(searcher);
            }
        }
        writer.updateDocument(new Term("_id", id), doc);

        mappingChanged[0] |= mappingType == null || !newFields.isEmpty();
        mappingType = type;
        properties.putAll(newFields);
        return new JSONObject().put("result", version == 1 ? "created" : "updated").put("version", version);
    }

    private void addFields(Document doc, String prefix, JSONObject object, Map<String, String> newFields) throws EsError {
        for (String key : object.keySet()) {
            addValue(doc, prefix + key, object.get(key), newFields);
        }
    }

    private void addValue(Document doc, String field, Object value, Map<String, String> newFields) throws EsError {
        if (value == JSONObject.NULL) {
            return;
        }
        if (value instanceof JSONObject) {
            addFields(doc, field + ".", (JSONObject) value, newFields);
            return;
        }
        if (value instanceof JSONArray) {
            for (Object element : (JSONArray) value) {
                addValue(doc, field, element, newFields);
            }
            return;
        }
        String type = properties.get(field);
        if (type == null) {
            type = newFields.get(field);
        }
        if (type == null) {
            // dynamic mapping of a new field, as Elasticsearch's defaults map JSON values
            type = value instanceof Boolean ? "boolean" : value instanceof Integer || value instanceof Long ? "long" : value instanceof Number ? "float" : "text";
            newFields.put(field, type);
        }
        switch (type) {
            case "keyword":
                doc.add(new StringField(field, value.toString(), Field.Store.NO));
                doc.add(new SortedSetDocValuesField(field, new org.apache.lucene.util.BytesRef(value.toString())));
                break;
            case "text":
                doc.add(new TextField(field, value.toString(), Field.Store.NO));
                break;
            case "double":
            case "float":
                double d = toDouble(field, type, value.toString());
                doc.add(new DoublePoint(field, d));
                doc.add(new SortedNumericDocValuesField(field, NumericUtils.doubleToSortableLong(d)));
                break;
            case "boolean":
                boolean b = toBoolean(field, value.toString());
                doc.add(new StringField(field, Boolean.toString(b), Field.Store.NO));
                doc.add(new SortedNumericDocValuesField(field, b ? 1 : 0));
                break;
            default:
                long l = toLong(field, type, value.toString());
                doc.add(new LongPoint(field, l));
                doc.add(new SortedNumericDocValuesField(field, l));
        }
    }

    /**
     * Integral types take numbers and numeric strings; a fraction is truncated (Elasticsearch's
     * coercion); a value outside the type's range is refused.
     */
    private static long toLong(String field, String type, String text) throws EsError {
        long value;
        try {
            value = Long.parseLong(text.trim());
        } catch (NumberFormatException e) {
            double d = toDouble(field, type, text);
            if (d < Long.MIN_VALUE || d > Long.MAX_VALUE) {
                throw parseError(field, type, "Value [" + text + "] is out of range for a long");
            }
            value = (long) d;
        }
        long max = "integer".equals(type) ? Integer.MAX_VALUE : "short".equals(type) ? Short.MAX_VALUE : "byte".equals(type) ? Byte.MAX_VALUE : Long.MAX_VALUE;
        if (value > max || value < -max - 1) {
            throw parseError(field, type, "Value [" + text + "] is out of range for " + ("integer".equals(type) ? "an " : "a ") + type);
        }
        return value;
    }

    private static double toDouble(String field, String type, String text) throws EsError {
        try {
            return Double.parseDouble(text.trim());
        } catch (NumberFormatException e) {
            throw parseError(field, type, "For input string: \"" + text + "\"");
        }
    }

    private static boolean toBoolean(String field, String text) throws EsError {
        if ("true".equals(text) || "false".equals(text)) {
            return Boolean.parseBoolean(text);
        }
        throw parseError(field, "boolean", "Failed to parse value [" + text + "] as only [true] or [false] are allowed.");
    }

    private static EsError parseError(String field, String type, String reason) {
        return new EsError(400, "mapper_parsing_exception", "failed to parse field [" + field + "] of type [" + type + "]: " + reason);
    }

    /**
     * Makes the writes so far durable and visible to searches.
     */
    void commit() throws IOException {
        writer.commit();
        searchers.maybeRefreshBlocking();
    }

    IndexSearcher acquire() throws IOException {
        return searchers.acquire();
    }

    void release(IndexSearcher searcher) throws IOException {
        searchers.release(searcher);
    }

    /**
     * Deletes the documents the query matches; returns how many there were.
     */
    long deleteByQuery(Query query) throws IOException {
        IndexSearcher searcher = searchers.acquire();
        long count;
        try {
            count = searcher.count(query);
        } finally {
            searchers.release(searcher);
        }
        writer.deleteDocuments(query);
        commit();
        return count;
    }

    /**
     * The Lucene query of a query DSL object: match_all, query_string, bool (must, filter, should,
     * must_not) and range.
     */
    Query toQuery(JSONObject dsl) throws EsError {
        if (dsl.length() != 1) {
            throw new EsError(400, "parsing_exception", "[query] malformed query, expected a single query name");
        }
        String kind = dsl.keys().next();
        JSONObject body = dsl.getJSONObject(kind);
        switch (kind) {
            case "match_all":
                return new MatchAllDocsQuery();
            case "query_string":
                return queryString(body);
            case "range":
                return rangeQuery(body);
            case "bool":
                return boolQuery(body);
            // Query kinds such as term, terms, match and exists, which Elasticsearch has, are
            // refused here with parsing_exception.
            default:
                throw new EsError(400, "parsing_exception", "no [query] registered for [" + kind + "]");
        }
    }

    private Query boolQuery(JSONObject body) throws EsError {
        BooleanQuery.Builder builder = new BooleanQuery.Builder();
        boolean positive = false;
        Map<String, BooleanClause.Occur> occurs = new LinkedHashMap<>();
        occurs.put("must", BooleanClause.Occur.MUST);
        occurs.put("filter", BooleanClause.Occur.FILTER);
        occurs.put("should", BooleanClause.Occur.SHOULD);
        occurs.put("must_not", BooleanClause.Occur.MUST_NOT);
        for (String key : body.keySet()) {
            // Elasticsearch's bool also takes minimum_should_match, boost and _name; here any key
            // other than the four clause kinds is refused.
            if (!occurs.containsKey(key)) {
                throw new EsError(400, "parsing_exception", "[bool] query does not support [" + key + "]");
            }
            Object clauses = body.get(key);
            JSONArray list = clauses instanceof JSONArray ? (JSONArray) clauses : new JSONArray().put(clauses);
            for (int i = 0; i < list.length(); i++) {
                builder.add(toQuery(list.getJSONObject(i)), occurs.get(key));
                positive |= !"must_not".equals(key);
            }
        }
        if (!positive) {
            builder.add(new MatchAllDocsQuery(), BooleanClause.Occur.MUST);
        }
        return builder.build();
    }

    private Query rangeQuery(JSONObject body) throws EsError {
        String field = body.keys().next();
        JSONObject bounds = body.getJSONObject(field);
        // Only gt, gte, lt and lte are read here. Other range keys such as format, time_zone and
        // boost are ignored, and Elasticsearch would apply them.
        String lower = bounds.has("gte") ? bounds.get("gte").toString() : bounds.has("gt") ? bounds.get("gt").toString() : null;
        String upper = bounds.has("lte") ? bounds.get("lte").toString() : bounds.has("lt") ? bounds.get("lt").toString() : null;
        try {
            return new FieldQueryParser(field).getRangeQuery(field, lower, upper, !bounds.has("gt"), !bounds.has("lt"));
        } catch (ParseException e) {
            throw new EsError(400, "query_shard_exception", e.getMessage());
        }
    }

    private Query queryString(JSONObject body) throws EsError {
        for (String key : body.keySet()) {
            // Elasticsearch's query_string also takes fields, analyzer, lenient and other options;
            // here any key but these three is refused.
            if (!Arrays.asList("query", "default_field", "default_operator").contains(key)) {
                throw new EsError(400, "parsing_exception", "[query_string] query does not support [" + key + "]");
            }
        }
        String text = body.getString("query");
        FieldQueryParser parser = new FieldQueryParser(body.optString("default_field", ALL_FIELDS));
        parser.setAllowLeadingWildcard(true);
        parser.setDefaultOperator("AND".equalsIgnoreCase(body.optString("default_operator", "OR")) ? QueryParser.Operator.AND : QueryParser.Operator.OR);
        try {
            return parser.parse(text);
        } catch (ParseException | RuntimeException e) {
            throw new EsError(400, "query_shard_exception", "Failed to parse query [" + text + "]");
        }
    }

    /**
     * The sort field of one sort key: _score, _doc or a mapped keyword, numeric or boolean field;
     * documents without the field sort last, as in Elasticsearch.
     */
    SortField sortField(String field, boolean reverse) throws EsError {
        if ("_score".equals(field)) {
            return new SortField(null, SortField.Type.SCORE, !reverse);
        }
        if ("_doc".equals(field)) {
            return new SortField(null, SortField.Type.DOC, reverse);
        }
        String type = properties.get(field);
        if (type == null) {
            throw new EsError(400, "query_shard_exception", "No mapping found for [" + field + "] in order to sort on");
        }
        switch (type) {
            case "keyword":
                SortField keywordSort = new SortedSetSortField(field, reverse);
                keywordSort.setMissingValue(SortField.STRING_LAST);
                return keywordSort;
            case "text":
                throw new EsError(400, "illegal_argument_exception", "Fielddata is disabled on text fields by default. Set fielddata=true on ["
                        + field + "] in order to load fielddata in memory by uninverting the inverted index.");
            case "double":
            case "float":
                SortField doubleSort = new SortedNumericSortField(field, SortField.Type.DOUBLE, reverse);
                doubleSort.setMissingValue(reverse ? Double.NEGATIVE_INFINITY : Double.POSITIVE_INFINITY);
                return doubleSort;
            default:
                SortField longSort = new SortedNumericSortField(field, SortField.Type.LONG, reverse);
                longSort.setMissingValue(reverse ? Long.MIN_VALUE : Long.MAX_VALUE);
                return longSort;
        }
    }

    @Override
    public void close() throws IOException {
        searchers.close();
        writer.close();
    }

    private String fieldType(String field) {
        return META_FIELDS.contains(field) ? "keyword" : properties.get(field);
    }

    private interface FieldQuery {
        Query build(String field) throws ParseException;
    }

    /**
     * Lucene's classic query parser on this index's mapping: numeric and boolean fields take
     * numeric (point) and boolean terms, a field the mapping lacks matches nothing, and the
     * default field "*" stands for every mapped field, where a value a field cannot take is left
     * out for that field.
     */
    private final class FieldQueryParser extends QueryParser {

        FieldQueryParser(String defaultField) {
            super(defaultField, queryAnalyzer);
        }

        private Query eachField(String field, FieldQuery query) throws ParseException {
            if (!ALL_FIELDS.equals(field)) {
                return fieldType(field) == null ? new MatchNoDocsQuery() : query.build(field);
            }
            List<Query> queries = new ArrayList<>();
            for (String mapped : properties.keySet()) {
                try {
                    Query q = query.build(mapped);
                    if (q != null) {
                        queries.add(q);
                    }
                } catch (ParseException e) {
                    // lenient: a value this field cannot take
                }
            }
            return queries.isEmpty() ? new MatchNoDocsQuery() : new DisjunctionMaxQuery(queries, 0f);
        }

        private boolean isNumeric(String field) {
            String type = fieldType(field);
            return !"keyword".equals(type) && !"text".equals(type) && !"boolean".equals(type);
        }

        private boolean isFloating(String field) {
            return "double".equals(fieldType(field)) || "float".equals(fieldType(field));
        }

        private ParseException numberError(String field, String text) {
            return new ParseException("failed to create query: field [" + field + "] of type [" + fieldType(field) + "] cannot take [" + text + "]");
        }

        @Override
        protected Query getFieldQuery(String field, String queryText, boolean quoted) throws ParseException {
            return eachField(field, f -> {
                try {
                    if ("boolean".equals(fieldType(f))) {
                        return new TermQuery(new Term(f, Boolean.toString(toBoolean(f, queryText))));
                    }
                    if (isNumeric(f)) {
                        return isFloating(f) ? DoublePoint.newExactQuery(f, toDouble(f, fieldType(f), queryText))
                                : LongPoint.newExactQuery(f, toLong(f, fieldType(f), queryText));
                    }
                } catch (EsError e) {
                    throw numberError(f, queryText);
                }
                return super.getFieldQuery(f, queryText, quoted);
            });
        }

        @Override
        protected Query getRangeQuery(String field, String part1, String part2, boolean startInclusive, boolean endInclusive) throws ParseException {
            final String lower = "*".equals(part1) ? null : part1;
            final String upper = "*".equals(part2) ? null : part2;
            return eachField(field, f -> {
                if ("text".equals(fieldType(f)) || "keyword".equals(fieldType(f)) || META_FIELDS.contains(f)) {
                    return TermRangeQuery.newStringRange(f, lower, upper, startInclusive, endInclusive);
                }
                try {
                    if (isFloating(f)) {
                        double lo = lower == null ? Double.NEGATIVE_INFINITY : toDouble(f, fieldType(f), lower);
                        double hi = upper == null ? Double.POSITIVE_INFINITY : toDouble(f, fieldType(f), upper);
                        return DoublePoint.newRangeQuery(f, startInclusive ? lo : Math.nextUp(lo), endInclusive ? hi : Math.nextDown(hi));
                    }
                    long lo = lower == null ? Long.MIN_VALUE : toLong(f, "long", lower);
                    long hi = upper == null ? Long.MAX_VALUE : toLong(f, "long", upper);
                    return LongPoint.newRangeQuery(f, startInclusive || lower == null ? lo : lo + 1, endInclusive || upper == null ? hi : hi - 1);
                } catch (EsError e) {
                    throw numberError(f, lower + " TO " + upper);
                }
            });
        }

        @Override
        protected Query getWildcardQuery(String field, String termStr) throws ParseException {
            if (ALL_FIELDS.equals(field) && "*".equals(termStr)) {
                return new MatchAllDocsQuery();
            }
            return eachField(field, f -> {
                if (isNumeric(f)) {
                    throw new ParseException("Can only use wildcard queries on keyword and text fields - not on [" + f + "] which is of type [" + fieldType(f) + "]");
                }
                return super.getWildcardQuery(f, termStr);
            });
        }

        @Override
        protected Query getPrefixQuery(String field, String termStr) throws ParseException {
            return eachField(field, f -> {
                if (isNumeric(f)) {
                    throw new ParseException("Can only use prefix queries on keyword and text fields - not on [" + f + "] which is of type [" + fieldType(f) + "]");
                }
                return super.getPrefixQuery(f, termStr);
            });
        }

        @Override
        protected Query getFuzzyQuery(String field, String termStr, float minSimilarity) throws ParseException {
            return eachField(field, f -> isNumeric(f) ? null : super.getFuzzyQuery(f, termStr, minSimilarity));
        }

        @Override
        protected Query getRegexpQuery(String field, String termStr) throws ParseException {
            return eachField(field, f -> isNumeric(f) ? null : super.getRegexpQuery(f, termStr));
        }
    }

    /**
     * The index as GET would describe it, and as the stand-in keeps it in its state file.
     */
    JSONObject toJSON() {
        JSONObject props = new JSONObject();
        for (Map.Entry<String, String> field : properties.entrySet()) {
            props.put(field.getKey(), new JSONObject().put("type", field.getValue()));
        }
        JSONObject mappings = new JSONObject();
        if (mappingType != null) {
            mappings.put(mappingType, new JSONObject().put("properties", props));
        }
        // Unlike Elasticsearch's index GET, settings come out as flat index.* keys, without uuid,
        // creation_date or version. Object fields appear as flat dotted names, not as nested
        // properties.
        return new JSONObject().put("settings", new HashMap<>(settings)).put("mappings", mappings).put("aliases", aliases);
    }
}
