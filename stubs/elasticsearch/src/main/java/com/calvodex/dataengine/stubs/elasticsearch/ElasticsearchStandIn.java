// Stand-in for an Elasticsearch 6.8 server, for DataEngine's tests and example host: not Elasticsearch.
package com.calvodex.dataengine.stubs.elasticsearch;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.FieldDoc;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.SortField;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.search.TopFieldDocs;
import org.apache.lucene.util.BytesRef;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * STAND-IN FOR AN ELASTICSEARCH SERVER, not Elasticsearch: no Elasticsearch server can be had where
 * DataEngine is built and tested, so this small HTTP server on a loopback port answers, in the
 * shapes of Elasticsearch 6.8, the REST calls that the controller's Elastic engine makes, and does
 * the work with Lucene 7.7.3:
 * <pre>
 *   GET    /_cluster/health                       cluster status (green, or yellow while an index wants replicas)
 *   PUT    /_snapshot/{repo}   GET|DELETE /_snapshot/{repo}     "fs" snapshot repositories (registration only)
 *   GET    /_template          PUT /_template/{name}           index templates
 *   PUT    /{index}                               index creation (templates, then the body)
 *   POST   /_bulk                                 "index" actions, to an index or an alias (auto-creating an index)
 *   GET|POST /{indices}/_search                   query DSL: query_string, bool, range, match_all; from, size, sort, _source
 *   POST   /{indices}/_delete_by_query            the same queries
 * </pre>
 * query_string is parsed by Lucene's classic QueryParser on the index's mapping; _index, _type and
 * _id are keyword fields of every document. Every write is committed and visible to searches once
 * its request is answered (as if each request asked refresh=true). Any other call is answered 400.
 * <p>
 * Start: java -cp "stubs/elasticsearch/target/*:stubs/elasticsearch/target/lib/*"
 * com.calvodex.dataengine.stubs.elasticsearch.ElasticsearchStandIn PORT [DATA_DIR]
 * (without DATA_DIR the data lives in memory).
 */
public final class ElasticsearchStandIn {

    private static final Logger LOGGER = Logger.getLogger("ElasticsearchStandIn");
    private static final SecureRandom RANDOM = new SecureRandom();

    private final int port;
    private final StandInCluster cluster;
    private HttpServer server;
    private ExecutorService executor;

    public ElasticsearchStandIn(int port, Path dataDir) throws Exception {
        this.port = port;
        this.cluster = new StandInCluster(dataDir);
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: ElasticsearchStandIn PORT [DATA_DIR]");
            System.exit(2);
        }
        ElasticsearchStandIn standIn = new ElasticsearchStandIn(Integer.parseInt(args[0]), args.length > 1 ? Paths.get(args[1]) : null);
        standIn.start();
        Runtime.getRuntime().addShutdownHook(new Thread(standIn::stop));
        System.out.println("Elasticsearch stand-in listening on " + InetAddress.getLoopbackAddress().getHostAddress() + ":" + args[0]);
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newFixedThreadPool(4);
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
        synchronized (cluster) {
            try {
                cluster.close();
            } catch (IOException e) {
                LOGGER.log(Level.WARNING, "closing the indices", e);
            }
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        // Only the path is routed; the query string is dropped, so URI parameters such as size, q
        // or refresh are ignored here, unlike Elasticsearch, which honours them.
        String path = exchange.getRequestURI().getPath();
        int status = 200;
        JSONObject answer;
        try (InputStream in = exchange.getRequestBody()) {
            String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            synchronized (cluster) {
                // Every request runs under one lock on the cluster, so requests are served one at
                // a time, unlike Elasticsearch, which handles them concurrently.
                answer = route(method, path, body.trim().isEmpty() ? null : body);
            }
        } catch (EsError e) {
            status = e.status;
            answer = e.toJSON();
        } catch (JSONException e) {
            status = 400;
            answer = new EsError(400, "parse_exception", "request body is not valid JSON: " + e.getMessage()).toJSON();
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, method + " " + path, e);
            status = 500;
            answer = new EsError(500, "exception", String.valueOf(e)).toJSON();
        }
        if (answer.has("status") && answer.has("error") && status == 200) {
            status = answer.getInt("status");
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JSONObject route(String method, String path, String body) throws Exception {
        List<String> seg = new ArrayList<>();
        for (String part : path.split("/")) {
            if (!part.isEmpty()) {
                seg.add(part);
            }
        }
        int n = seg.size();
        String first = n > 0 ? seg.get(0) : "";
        String second = n > 1 ? seg.get(1) : "";
        boolean get = "GET".equals(method);
        boolean post = "POST".equals(method);
        boolean put = "PUT".equals(method);

        if (n == 2 && "_cluster".equals(first) && "health".equals(second) && get) {
            return cluster.health();
        }
        if (n == 2 && "_snapshot".equals(first)) {
            if (put || post) {
                cluster.putRepository(second, json(body));
                return acknowledged();
            }
            if (get) {
                return cluster.getRepository(second);
            }
            if ("DELETE".equals(method)) {
                cluster.deleteRepository(second);
                return acknowledged();
            }
        }
        if (n == 1 && "_template".equals(first) && get) {
            return cluster.getTemplates();
        }
        if (n == 2 && "_template".equals(first) && (put || post)) {
            cluster.putTemplate(second, json(body));
            return acknowledged();
        }
        if (n == 1 && "_bulk".equals(first) && (put || post)) {
            return bulk(body);
        }
        if (n <= 2 && "_search".equals(n == 1 ? first : second) && (get || post)) {
            return search(n == 1 ? "_all" : first, body == null ? new JSONObject() : json(body));
        }
        if (n == 2 && "_delete_by_query".equals(second) && post) {
            return deleteByQuery(first, json(body));
        }
        if (n == 1 && !first.startsWith("_") && put) {
            StandInIndex index = cluster.createIndex(first, body == null ? null : json(body));
            return acknowledged().put("shards_acknowledged", true).put("index", index.name);
        }
        return new JSONObject().put("error", "no handler found for uri [" + path + "] and method [" + method + "]").put("status", 400);
    }

    private static JSONObject json(String body) throws EsError {
        if (body == null) {
            throw new EsError(400, "parse_exception", "request body is required");
        }
        return new JSONObject(body);
    }

    private static JSONObject acknowledged() {
        return new JSONObject().put("acknowledged", true);
    }

    /**
     * Newline-delimited pairs of an "index" action line and a document; each item answers on its
     * own, and "errors" tells whether any failed.
     */
    private JSONObject bulk(String body) throws Exception {
        long start = System.currentTimeMillis();
        if (body == null) {
            throw new EsError(400, "action_request_validation_exception", "Validation Failed: 1: no requests added;");
        }
        String[] lines = body.split("\n");
        JSONArray items = new JSONArray();
        boolean errors = false;
        Set<StandInIndex> written = new LinkedHashSet<>();
        boolean[] mappingChanged = {false};
        int line = 0;
        while (line < lines.length) {
            if (lines[line].trim().isEmpty()) {
                line++;
                continue;
            }
            JSONObject action = new JSONObject(lines[line]);
            // Only the index action is accepted, and any other action fails the whole request with
            // 400; Elasticsearch also accepts create, update and delete, and reports the failure
            // per item.
            String op = action.length() == 1 ? action.keys().next() : "";
            if (!"index".equals(op)) {
                throw new EsError(400, "illegal_argument_exception", "Malformed action/metadata line [" + (line + 1)
                        + "], the stand-in answers only [index] but found [" + op + "]");
            }
            if (line + 1 >= lines.length) {
                throw new EsError(400, "illegal_argument_exception", "The bulk request must be terminated by a newline [\n]");
            }
            JSONObject meta = action.getJSONObject(op);
            JSONObject source = new JSONObject(lines[line + 1]);
            line += 2;
            String indexName = meta.optString("_index", null);
            String type = meta.optString("_type", null);
            if (indexName == null || type == null) {
                throw new EsError(400, "action_request_validation_exception", "Validation Failed: 1: " + (indexName == null ? "index" : "type") + " is missing;");
            }
            boolean generatedId = !meta.has("_id");
            String id = generatedId ? newId() : meta.get("_id").toString();
            JSONObject item = new JSONObject().put("_type", type).put("_id", id);
            try {
                StandInIndex index = cluster.writeIndex(indexName);
                item.put("_index", index.name);
                JSONObject result = index.index(type, id, generatedId, source, mappingChanged);
                written.add(index);
                item.put("_version", result.getLong("version")).put("result", result.getString("result"))
                        .put("_shards", new JSONObject().put("total", 1 + index.replicas()).put("successful", 1).put("failed", 0))
                        .put("status", "created".equals(result.getString("result")) ? 201 : 200);
            } catch (EsError e) {
                errors = true;
                item.put("_index", indexName).put("status", e.status).put("error", e.cause());
            }
            items.put(new JSONObject().put(op, item));
        }
        for (StandInIndex index : written) {
            index.commit();
        }
        if (mappingChanged[0]) {
            cluster.save();
        }
        return new JSONObject().put("took", System.currentTimeMillis() - start).put("errors", errors).put("items", items);
    }

    private static String newId() {
        byte[] bytes = new byte[15];
        RANDOM.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    /**
     * Searches each index with the query parsed on its own mapping, then merges the hits by score
     * or by the sort keys and pages them with from and size.
     */
    private JSONObject search(String expression, JSONObject body) throws Exception {
        long start = System.currentTimeMillis();
        List<StandInIndex> indices = cluster.resolve(expression);
        int from = body.optInt("from", 0);
        int size = body.optInt("size", 10);
        JSONArray sortKeys = sortKeys(body.opt("sort"));
        TopDocs[] perIndex = sortKeys == null ? new TopDocs[indices.size()] : new TopFieldDocs[indices.size()];
        IndexSearcher[] searchers = new IndexSearcher[indices.size()];
        Sort sort = null;
        try {
            for (int i = 0; i < indices.size(); i++) {
                StandInIndex index = indices.get(i);
                Query query = body.has("query") ? index.toQuery(body.getJSONObject("query")) : new MatchAllDocsQuery();
                searchers[i] = index.acquire();
                // There is no index.max_result_window check, so a from plus size above 10000 is
                // answered here, while Elasticsearch refuses it by default.
                int wanted = Math.max(1, from + size);
                if (sortKeys == null) {
                    perIndex[i] = searchers[i].search(query, wanted);
                } else {
                    Sort indexSort = sortOf(index, sortKeys);
                    sort = sort == null ? indexSort : sort;
                    perIndex[i] = searchers[i].search(query, wanted, indexSort);
                }
            }
            TopDocs merged = sortKeys == null ? TopDocs.merge(from, size, perIndex, true)
                    : indices.isEmpty() ? new TopDocs(0, new ScoreDoc[0], Float.NaN) : TopDocs.merge(sort, from, size, (TopFieldDocs[]) perIndex, true);
            long total = 0;
            for (TopDocs docs : perIndex) {
                total += docs.totalHits;
            }
            JSONArray hits = new JSONArray();
            for (ScoreDoc scoreDoc : merged.scoreDocs) {
                hits.put(hit(indices.get(scoreDoc.shardIndex), searchers[scoreDoc.shardIndex], scoreDoc, body.opt("_source")));
            }
            int shards = indices.stream().mapToInt(StandInIndex::shards).sum();
            float maxScore = merged.getMaxScore();
            return new JSONObject().put("took", System.currentTimeMillis() - start).put("timed_out", false)
                    .put("_shards", new JSONObject().put("total", shards).put("successful", shards).put("skipped", 0).put("failed", 0))
                    .put("hits", new JSONObject().put("total", total).put("max_score", sortKeys != null || Float.isNaN(maxScore) ? JSONObject.NULL : maxScore).put("hits", hits));
        } finally {
            for (int i = 0; i < indices.size(); i++) {
                if (searchers[i] != null) {
                    indices.get(i).release(searchers[i]);
                }
            }
        }
    }

    /**
     * The sort keys as [{field: order}], from a string, an object or an array of either.
     */
    private static JSONArray sortKeys(Object sort) {
        if (sort == null) {
            return null;
        }
        JSONArray given = sort instanceof JSONArray ? (JSONArray) sort : new JSONArray().put(sort);
        JSONArray keys = new JSONArray();
        for (Object key : given) {
            if (key instanceof String) {
                keys.put(new JSONObject().put((String) key, "_score".equals(key) ? "desc" : "asc"));
            } else {
                JSONObject object = (JSONObject) key;
                String field = object.keys().next();
                Object order = object.get(field);
                keys.put(new JSONObject().put(field, order instanceof JSONObject ? ((JSONObject) order).optString("order", "asc") : order.toString()));
            }
        }
        return keys.isEmpty() ? null : keys;
    }

    private static Sort sortOf(StandInIndex index, JSONArray keys) throws EsError {
        SortField[] fields = new SortField[keys.length()];
        for (int i = 0; i < keys.length(); i++) {
            String field = keys.getJSONObject(i).keys().next();
            fields[i] = index.sortField(field, "desc".equalsIgnoreCase(keys.getJSONObject(i).getString(field)));
        }
        return new Sort(fields);
    }

    private static JSONObject hit(StandInIndex index, IndexSearcher searcher, ScoreDoc scoreDoc, Object sourceFilter) throws IOException {
        org.apache.lucene.document.Document doc = searcher.doc(scoreDoc.doc);
        JSONObject hit = new JSONObject().put("_index", index.name).put("_type", doc.get("_type")).put("_id", doc.get("_id"))
                .put("_score", Float.isNaN(scoreDoc.score) ? JSONObject.NULL : scoreDoc.score);
        JSONObject source = new JSONObject(doc.get("_source"));
        if (!Boolean.FALSE.equals(sourceFilter)) {
            hit.put("_source", filterSource(source, sourceFilter));
        }
        if (scoreDoc instanceof FieldDoc) {
            JSONArray sortValues = new JSONArray();
            for (Object value : ((FieldDoc) scoreDoc).fields) {
                sortValues.put(value instanceof BytesRef ? ((BytesRef) value).utf8ToString() : value == null ? JSONObject.NULL : value);
            }
            hit.put("sort", sortValues);
        }
        return hit;
    }

    /**
     * _source filtering by a field name pattern, a list of them, or {"includes": [...]}.
     */
    private static JSONObject filterSource(JSONObject source, Object filter) {
        if (filter == null || Boolean.TRUE.equals(filter)) {
            return source;
        }
        // Only includes are applied, and an excludes list is ignored, unlike Elasticsearch, which
        // removes the excluded fields.
        JSONArray includes = filter instanceof String ? new JSONArray().put(filter)
                : filter instanceof JSONArray ? (JSONArray) filter : ((JSONObject) filter).optJSONArray("includes");
        if (includes == null || includes.isEmpty()) {
            return source;
        }
        JSONObject filtered = new JSONObject();
        for (String key : source.keySet()) {
            for (Object pattern : includes) {
                if (StandInCluster.globMatches(pattern.toString(), key)) {
                    filtered.put(key, source.get(key));
                    break;
                }
            }
        }
        return filtered;
    }

    private JSONObject deleteByQuery(String expression, JSONObject body) throws Exception {
        long start = System.currentTimeMillis();
        if (!body.has("query")) {
            throw new EsError(400, "action_request_validation_exception", "Validation Failed: 1: query is missing;");
        }
        long deleted = 0;
        for (StandInIndex index : cluster.resolve(expression)) {
            deleted += index.deleteByQuery(index.toQuery(body.getJSONObject("query")));
        }
        // batches is derived from the count rather than counted: 2500 deleted gives (2500 + 999) /
        // 1000 = 3. version_conflicts, noops and retries are always 0 here.
        return new JSONObject().put("took", System.currentTimeMillis() - start).put("timed_out", false).put("total", deleted)
                .put("deleted", deleted).put("batches", (deleted + 999) / 1000).put("version_conflicts", 0).put("noops", 0)
                .put("retries", new JSONObject().put("bulk", 0).put("search", 0)).put("throttled_millis", 0)
                .put("requests_per_second", -1.0).put("throttled_until_millis", 0).put("failures", new JSONArray());
    }
}
