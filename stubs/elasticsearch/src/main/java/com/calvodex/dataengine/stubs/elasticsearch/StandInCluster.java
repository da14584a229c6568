// Stand-in for an Elasticsearch 6.8 server, for DataEngine's tests and example host: not Elasticsearch.
package com.calvodex.dataengine.stubs.elasticsearch;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The cluster state of the Elasticsearch stand-in, a single node: index templates, indices with
 * their aliases, and snapshot repositories. With a data folder, the state is kept in
 * &lt;data&gt;/state.json and each index in &lt;data&gt;/indices/&lt;name&gt;, and read back on start;
 * without one, everything lives in memory.
 */
final class StandInCluster {

    private final Path dataDir;
    private final TreeMap<String, JSONObject> templates = new TreeMap<>();
    private final TreeMap<String, StandInIndex> indices = new TreeMap<>();
    private final TreeMap<String, JSONObject> repositories = new TreeMap<>();

    StandInCluster(Path dataDir) throws Exception {
        this.dataDir = dataDir;
        if (dataDir != null && Files.exists(dataDir.resolve("state.json"))) {
            JSONObject state = new JSONObject(new String(Files.readAllBytes(dataDir.resolve("state.json")), StandardCharsets.UTF_8));
            JSONObject savedTemplates = state.getJSONObject("templates");
            for (String name : savedTemplates.keySet()) {
                templates.put(name, savedTemplates.getJSONObject(name));
            }
            JSONObject savedRepositories = state.getJSONObject("repositories");
            for (String name : savedRepositories.keySet()) {
                repositories.put(name, savedRepositories.getJSONObject(name));
            }
            JSONObject savedIndices = state.getJSONObject("indices");
            for (String name : savedIndices.keySet()) {
                JSONObject index = savedIndices.getJSONObject(name);
                openIndex(name, flatSettings(index.getJSONObject("settings")), index.getJSONObject("mappings"), index.getJSONObject("aliases"));
            }
        }
    }

    // ---------------------------------------------------------------- health

    JSONObject health() {
        int primaries = 0;
        int unassigned = 0;
        for (StandInIndex index : indices.values()) {
            primaries += index.shards();
            unassigned += index.shards() * index.replicas();
        }
        // one node: replicas can never be assigned, so an index that wants some makes the cluster yellow
        return new JSONObject().put("cluster_name", "elasticsearch").put("status", unassigned == 0 ? "green" : "yellow")
                .put("timed_out", false).put("number_of_nodes", 1).put("number_of_data_nodes", 1)
                .put("active_primary_shards", primaries).put("active_shards", primaries).put("relocating_shards", 0)
                .put("initializing_shards", 0).put("unassigned_shards", unassigned).put("delayed_unassigned_shards", 0)
                .put("number_of_pending_tasks", 0).put("number_of_in_flight_fetch", 0).put("task_max_waiting_in_queue_millis", 0)
                .put("active_shards_percent_as_number", primaries + unassigned == 0 ? 100.0 : 100.0 * primaries / (primaries + unassigned));
    }

    // ---------------------------------------------------------------- snapshot repositories

    /**
     * Only the shared file system type "fs": its location folder is made (a relative one under the
     * data folder, or the working folder) when the repository is registered.
     */
    void putRepository(String name, JSONObject body) throws Exception {
        // Only the fs type is accepted here, while Elasticsearch also has a built-in url type. An
        // absolute location is used as given, without Elasticsearch's check that it lies under
        // path.repo. A relative location resolves under <data>/repo, or under the working folder
        // when there is no data folder.
        String type = body.optString("type", null);
        if (type == null) {
            throw new EsError(400, "action_request_validation_exception", "Validation Failed: 1: type is missing;");
        }
        if (!"fs".equals(type)) {
            throw new EsError(500, "repository_exception", "[" + name + "] repository type [" + type + "] does not exist");
        }
        JSONObject settings = body.optJSONObject("settings") == null ? new JSONObject() : body.getJSONObject("settings");
        if (!settings.has("location")) {
            throw new EsError(500, "repository_exception", "[" + name + "] missing location");
        }
        Path location = Paths.get(settings.get("location").toString());
        if (!location.isAbsolute()) {
            location = (dataDir == null ? Paths.get("") : dataDir.resolve("repo")).toAbsolutePath().resolve(location);
        }
        try {
            Files.createDirectories(location);
        } catch (IOException e) {
            throw new EsError(500, "repository_verification_exception", "[" + name + "] cannot create location [" + location + "]: " + e);
        }
        JSONObject stored = new JSONObject();
        for (String key : settings.keySet()) {
            stored.put(key, settings.get(key).toString());
        }
        repositories.put(name, new JSONObject().put("type", type).put("settings", stored));
        save();
    }

    JSONObject getRepository(String name) throws EsError {
        JSONObject found = new JSONObject();
        for (String repoName : name.split(",")) {
            if ("_all".equals(repoName) || "*".equals(repoName)) {
                repositories.forEach(found::put);
            } else if (repositories.containsKey(repoName)) {
                found.put(repoName, repositories.get(repoName));
            } else {
                throw new EsError(404, "repository_missing_exception", "[" + repoName + "] missing");
            }
        }
        return found;
    }

    void deleteRepository(String name) throws Exception {
        if (repositories.remove(name) == null) {
            throw new EsError(404, "repository_missing_exception", "[" + name + "] missing");
        }
        save();
    }

    // ---------------------------------------------------------------- templates

    void putTemplate(String name, JSONObject body) throws Exception {
        JSONArray patterns = body.has("index_patterns")
                ? (body.get("index_patterns") instanceof JSONArray ? body.getJSONArray("index_patterns") : new JSONArray().put(body.getString("index_patterns")))
                : body.has("template") ? new JSONArray().put(body.getString("template")) : null;
        if (patterns == null || patterns.isEmpty()) {
            throw new EsError(400, "action_request_validation_exception", "Validation Failed: 1: index patterns are missing;");
        }
        JSONObject mappings = body.optJSONObject("mappings") == null ? new JSONObject() : body.getJSONObject("mappings");
        fieldTypes(mappings);
        JSONObject template = new JSONObject().put("order", body.optInt("order", 0)).put("index_patterns", patterns)
                .put("settings", new JSONObject(flatSettings(body.optJSONObject("settings"))))
                .put("mappings", mappings)
                .put("aliases", body.optJSONObject("aliases") == null ? new JSONObject() : body.getJSONObject("aliases"));
        templates.put(name, template);
        save();
    }

    JSONObject getTemplates() {
        JSONObject all = new JSONObject();
        for (Map.Entry<String, JSONObject> template : templates.entrySet()) {
            JSONObject shown = new JSONObject(template.getValue().toString());
            shown.put("settings", nestSettings(template.getValue().getJSONObject("settings")));
            all.put(template.getKey(), shown);
        }
        return all;
    }

    // ---------------------------------------------------------------- indices

    /**
     * Creates an index from the templates whose patterns match its name (in ascending order, so a
     * higher order wins) and then the request body.
     */
    StandInIndex createIndex(String name, JSONObject body) throws Exception {
        // Unlike Elasticsearch, this check lets the names "." and ".." through, and also names
        // longer than 255 bytes.
        if (!name.equals(name.toLowerCase()) || name.startsWith("_") || name.startsWith("-") || name.startsWith("+")
                || Pattern.compile("[\\\\/*?\"<>| ,#:]").matcher(name).find()) {
            throw new EsError(400, "invalid_index_name_exception", "Invalid index name [" + name + "], must be lowercase and must not start with '_', '-' or '+' or contain \\, /, *, ?, \", <, >, |, space, ',', #, :");
        }
        if (indices.containsKey(name)) {
            throw new EsError(400, "resource_already_exists_exception", "index [" + name + "] already exists");
        }
        if (!indicesOfAlias(name).isEmpty()) {
            throw new EsError(400, "invalid_index_name_exception", "Invalid index name [" + name + "], an alias with the same name already exists");
        }
        List<JSONObject> matching = new ArrayList<>();
        for (JSONObject template : templates.values()) {
            JSONArray patterns = template.getJSONArray("index_patterns");
            for (int i = 0; i < patterns.length(); i++) {
                if (globMatches(patterns.getString(i), name)) {
                    matching.add(template);
                    break;
                }
            }
        }
        matching.sort((a, b) -> Integer.compare(a.getInt("order"), b.getInt("order")));
        if (body != null) {
            matching.add(new JSONObject().put("settings", new JSONObject(flatSettings(body.optJSONObject("settings"))))
                    .put("mappings", body.optJSONObject("mappings") == null ? new JSONObject() : body.getJSONObject("mappings"))
                    .put("aliases", body.optJSONObject("aliases") == null ? new JSONObject() : body.getJSONObject("aliases")));
        }
        Map<String, String> settings = new TreeMap<>();
        JSONObject mappings = new JSONObject();
        JSONObject aliases = new JSONObject();
        for (JSONObject source : matching) {
            JSONObject sourceSettings = source.getJSONObject("settings");
            for (String key : sourceSettings.keySet()) {
                settings.put(key, sourceSettings.getString(key));
            }
            JSONObject sourceMappings = source.getJSONObject("mappings");
            for (String type : sourceMappings.keySet()) {
                JSONObject merged = mappings.optJSONObject(type) == null ? new JSONObject().put("properties", new JSONObject()) : mappings.getJSONObject(type);
                JSONObject props = sourceMappings.getJSONObject(type).optJSONObject("properties");
                if (props != null) {
                    for (String field : props.keySet()) {
                        merged.getJSONObject("properties").put(field, props.get(field));
                    }
                }
                mappings.put(type, merged);
            }
            JSONObject sourceAliases = source.getJSONObject("aliases");
            for (String alias : sourceAliases.keySet()) {
                aliases.put(alias, sourceAliases.get(alias));
            }
        }
        if (mappings.length() > 1) {
            throw new EsError(400, "illegal_argument_exception", "Rejecting mapping update to [" + name + "] as the final mapping would have more than 1 type: " + mappings.keySet());
        }
        StandInIndex index = openIndex(name, settings, mappings, aliases);
        save();
        return index;
    }

    private StandInIndex openIndex(String name, Map<String, String> settings, JSONObject mappings, JSONObject aliases) throws Exception {
        String type = mappings.isEmpty() ? null : mappings.keys().next();
        Path folder = dataDir == null ? null : dataDir.resolve("indices").resolve(name);
        StandInIndex index = new StandInIndex(name, settings, type, fieldTypes(mappings), aliases, folder);
        indices.put(name, index);
        return index;
    }

    /**
     * The index a document addressed to this name goes to: the index itself, the one index of an
     * alias (or its write index), or a new index made from the templates.
     */
    StandInIndex writeIndex(String name) throws Exception {
        if (indices.containsKey(name)) {
            return indices.get(name);
        }
        List<StandInIndex> ofAlias = indicesOfAlias(name);
        if (ofAlias.isEmpty()) {
            return createIndex(name, null);
        }
        for (StandInIndex index : ofAlias) {
            if (index.aliases.getJSONObject(name).optBoolean("is_write_index", false)) {
                return index;
            }
        }
        if (ofAlias.size() == 1 && !ofAlias.get(0).aliases.getJSONObject(name).has("is_write_index")) {
            return ofAlias.get(0);
        }
        throw new EsError(400, "illegal_argument_exception", "no write index is defined for alias [" + name + "]. The write index may be explicitly disabled using is_write_index=false or the alias points to multiple indices without one being designated as a write index");
    }

    /**
     * The indices of a comma-separated expression of index names, aliases, wildcard patterns and
     * _all; a name that is neither an index nor an alias is an error.
     */
    List<StandInIndex> resolve(String expression) throws EsError {
        LinkedHashMap<String, StandInIndex> found = new LinkedHashMap<>();
        // Elasticsearch reads a part that starts with "-" after a wildcard as an exclusion. Here
        // such a part is looked up as a plain name, so it fails with index_not_found_exception.
        for (String part : expression.split(",")) {
            if ("_all".equals(part) || part.contains("*")) {
                String pattern = "_all".equals(part) ? "*" : part;
                for (StandInIndex index : indices.values()) {
                    boolean aliasMatches = index.aliases.keySet().stream().anyMatch(alias -> globMatches(pattern, alias));
                    if (globMatches(pattern, index.name) || aliasMatches) {
                        found.put(index.name, index);
                    }
                }
            } else if (indices.containsKey(part)) {
                found.put(part, indices.get(part));
            } else {
                List<StandInIndex> ofAlias = indicesOfAlias(part);
                if (ofAlias.isEmpty()) {
                    throw new EsError(404, "index_not_found_exception", "no such index [" + part + "]");
                }
                ofAlias.forEach(index -> found.put(index.name, index));
            }
        }
        return new ArrayList<>(found.values());
    }

    private List<StandInIndex> indicesOfAlias(String alias) {
        List<StandInIndex> list = new ArrayList<>();
        for (StandInIndex index : indices.values()) {
            if (index.aliases.has(alias)) {
                list.add(index);
            }
        }
        return list;
    }

    /**
     * Writes the state file (templates, repositories, the indices' settings, mappings and
     * aliases); nothing without a data folder.
     */
    void save() throws IOException {
        if (dataDir == null) {
            return;
        }
        JSONObject savedIndices = new JSONObject();
        for (StandInIndex index : indices.values()) {
            savedIndices.put(index.name, index.toJSON());
        }
        JSONObject state = new JSONObject().put("templates", new JSONObject(templates)).put("repositories", new JSONObject(repositories))
                .put("indices", savedIndices);
        Files.createDirectories(dataDir);
        Path tmp = dataDir.resolve("state.json.tmp");
        Files.write(tmp, state.toString(2).getBytes(StandardCharsets.UTF_8));
        Files.move(tmp, dataDir.resolve("state.json"), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    void close() throws IOException {
        for (StandInIndex index : indices.values()) {
            index.close();
        }
    }

    // ---------------------------------------------------------------- helpers

    static boolean globMatches(String pattern, String name) {
        return Pattern.compile(Pattern.quote(pattern).replace("*", "\\E.*\\Q")).matcher(name).matches();
    }

    /**
     * Field name to type of a typed mappings object {type:{properties:{...}}}; object fields
     * (with their own properties) give dotted names.
     */
    static LinkedHashMap<String, String> fieldTypes(JSONObject mappings) throws EsError {
        LinkedHashMap<String, String> types = new LinkedHashMap<>();
        for (String type : mappings.keySet()) {
            JSONObject properties = mappings.getJSONObject(type).optJSONObject("properties");
            if (properties != null) {
                collectFieldTypes(properties, "", types);
            }
        }
        return types;
    }

    private static void collectFieldTypes(JSONObject properties, String prefix, Map<String, String> types) throws EsError {
        for (String field : properties.keySet()) {
            JSONObject definition = properties.getJSONObject(field);
            if (definition.has("properties")) {
                collectFieldTypes(definition.getJSONObject("properties"), prefix + field + ".", types);
                continue;
            }
            // A field with neither properties nor a type counts as object, which is not in
            // StandInIndex.FIELD_TYPES, so it is refused. Elasticsearch accepts such an empty
            // object field.
            String type = definition.optString("type", "object");
            if (!StandInIndex.FIELD_TYPES.contains(type)) {
                throw new EsError(400, "mapper_parsing_exception", "The stand-in handles no type [" + type + "] declared on field [" + prefix + field + "]");
            }
            types.put(prefix + field, type);
        }
    }

    /**
     * Settings as flat "index.*" keys with string values, whether given nested or flat, with or
     * without the "index." prefix.
     */
    static Map<String, String> flatSettings(JSONObject settings) {
        Map<String, String> flat = new TreeMap<>();
        if (settings != null) {
            flatten(settings, "", flat);
        }
        Map<String, String> prefixed = new TreeMap<>();
        flat.forEach((key, value) -> prefixed.put(key.startsWith("index.") ? key : "index." + key, value));
        return prefixed;
    }

    private static void flatten(JSONObject object, String prefix, Map<String, String> flat) {
        for (String key : object.keySet()) {
            Object value = object.get(key);
            if (value instanceof JSONObject) {
                flatten((JSONObject) value, prefix + key + ".", flat);
            } else {
                flat.put(prefix + key, value.toString());
            }
        }
    }

    private static JSONObject nestSettings(JSONObject flat) {
        JSONObject nested = new JSONObject();
        for (String key : flat.keySet()) {
            String[] parts = key.split("\\.");
            JSONObject level = nested;
            for (int i = 0; i < parts.length - 1; i++) {
                if (level.optJSONObject(parts[i]) == null) {
                    level.put(parts[i], new JSONObject());
                }
                level = level.getJSONObject(parts[i]);
            }
            level.put(parts[parts.length - 1], flat.getString(key));
        }
        return nested;
    }
}
