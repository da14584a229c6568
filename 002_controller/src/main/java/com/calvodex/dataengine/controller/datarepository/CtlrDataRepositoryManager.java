package com.calvodex.dataengine.controller.datarepository;

import com.calvodex.dataengine.commons.datarepository.DRSchema;
import com.calvodex.dataengine.commons.datarepository.XNodeDRSchema;
import com.calvodex.dataengine.controller.AdapEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.NoSuchElementException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Base of the engine's repository registry. Subclasses keep the repositories in a map keyed by the
 * lower-cased repository name; the lookups here read that map. Schemas are read from the schema
 * folder (AdapEnvironment.DE_E_DR_SCHEMA_DIR), one "&lt;schema&gt;.json" file each, on every call, so
 * they always match what the next schema sync sends.
 */
public abstract class CtlrDataRepositoryManager {

    private static final Logger LOGGER = Logger.getLogger("DataEngineLogger");

    /**
     * Loads nothing: subclasses load their repositories in their own constructors, once their own
     * fields exist.
     */
    protected CtlrDataRepositoryManager() {
    }

    public abstract void loadDataRepositories() throws Exception;

    public abstract void createDataRepository(JSONObject dataRepoObj) throws Exception;

    public abstract void deleteDataRepository(String dataRepoName) throws Exception;

    /**
     * Returns whether the update went through; the Elastic manager always returns true.
     */
    public abstract boolean updateDataRepository(JSONArray repoList) throws Exception;

    public abstract JSONArray getDataRepositoriesAsJSON() throws Exception;

    public abstract ConcurrentHashMap<String, CtlrDataRepository> getDataRepositoryMap();

    public abstract boolean addDRMetaColumn(String columnName, String columnType, String defaultValue, boolean isMain) throws Exception;

    public abstract boolean updateDRMetaColumn(String columnName, String value, boolean isMain) throws Exception;

    /**
     * Every schema of the schema folder, keyed by file name: {"&lt;schema&gt;.json": {...}}, the
     * form the schema sync sends. The folder is created when missing.
     */
    public JSONObject getDRSchemasAsJSON() throws Exception {
        File schemasFolder = AdapEnvironment.DE_E_DR_SCHEMA_DIR.value().toFile();
        if (!schemasFolder.exists()) {
            schemasFolder.mkdirs();
        }
        JSONObject schemas = new JSONObject();
        // listFiles returns null when the folder cannot be listed; that case yields an empty
        // object.
        File[] schemaFileList = schemasFolder.listFiles();
        if (schemaFileList != null) {
            for (File schemaFile : schemaFileList) {
                // Sub-folders and other files are skipped. Keys keep the ".json" suffix, which
                // getDRSchemaObj relies on.
                if (schemaFile.isFile() && schemaFile.getName().endsWith(".json")) {
                    // A file that is not a JSON object makes the whole call throw, rather than
                    // only that file being skipped.
                    String fileStr = new String(Files.readAllBytes(schemaFile.toPath()), StandardCharsets.UTF_8);
                    schemas.put(schemaFile.getName(), new JSONObject(fileStr));
                }
            }
        }
        return schemas;
    }

    /**
     * The XNode form of the named schema; ElasticCtlrDataRepositoryManager builds the Elastic form.
     */
    public DRSchema getDRSchema(String schemaName) throws Exception {
        return new XNodeDRSchema(schemaName, getDRSchemaObj(schemaName));
    }

    /**
     * Logs and returns null when no repository has that name (ignoring case).
     */
    public CtlrDataRepository getDataRepository(String repositoryName) {
        CtlrDataRepository repository = getDataRepositoryIfExists(repositoryName);
        if (repository == null) {
            LOGGER.severe("DataRepository '" + repositoryName + "' not found!");
        }
        return repository;
    }

    /**
     * The repository whose legacy table name equals the given name (ignoring case), or null.
     */
    public CtlrDataRepository getDataRepositoryByLegacyName(String repositoryName) {
        // Linear scan; if two repositories share a legacy name, whichever the map yields first is
        // returned.
        for (CtlrDataRepository repository : getDataRepositoryMap().values()) {
            if (repositoryName != null && repositoryName.equalsIgnoreCase(repository.getLegacyTableName())) {
                return repository;
            }
        }
        return null;
    }

    public CtlrDataRepository getDataRepositoryIfExists(String repositoryName) {
        // Keys are stored lower-cased with the same toLowerCase call, so lookups ignore case; a
        // null name gives null instead of throwing.
        return repositoryName == null ? null : getDataRepositoryMap().get(repositoryName.toLowerCase());
    }

    /**
     * The repository whose block prefix equals the given prefix (ignoring case), or null.
     */
    public CtlrDataRepository getDataRepositoryWithPrefixIfExists(String repositoryName) {
        // The argument is compared against block prefixes, not repository names; null matches
        // nothing.
        for (CtlrDataRepository repository : getDataRepositoryMap().values()) {
            if (repositoryName != null && repositoryName.equalsIgnoreCase(repository.getBlockPrefix())) {
                return repository;
            }
        }
        return null;
    }

    public boolean hasDataRepositoryForLegacyTable(String legacyTableName) {
        return getDataRepositoryByLegacyName(legacyTableName) != null;
    }

    /**
     * A copy of the current repositories, in no particular order.
     */
    public ArrayList<CtlrDataRepository> getDataRepositories() {
        return new ArrayList<>(getDataRepositoryMap().values());
    }

    /**
     * The content of "&lt;schemaName&gt;.json" in the schema folder.
     */
    protected JSONObject getDRSchemaObj(String schemaName) throws Exception {
        // Reads and parses every schema file to pick one, so a broken file for another schema also
        // fails this lookup.
        JSONObject schemas = getDRSchemasAsJSON();
        // A missing schema throws NoSuchElementException; this never returns null.
        if (!schemas.has(schemaName + ".json")) {
            throw new NoSuchElementException("Schema '" + schemaName + "' not found!");
        }
        return schemas.getJSONObject(schemaName + ".json");
    }
}
