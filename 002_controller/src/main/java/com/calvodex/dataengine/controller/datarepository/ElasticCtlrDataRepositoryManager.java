package com.calvodex.dataengine.controller.datarepository;

import com.calvodex.dataengine.commons.datarepository.DRSchema;
import com.calvodex.dataengine.commons.datarepository.ElasticDRConfFile;
import com.calvodex.dataengine.commons.datarepository.ElasticDRSchema;
import com.calvodex.dataengine.controller.AdapEnvironment;
import com.calvodex.dataengine.controller.DE;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Elastic twin of XNodeCtlrDataRepositoryManager, on the Elastic form of the repository INI file
 * (ElasticDRConfFile, node list under "nodes") and of the schemas (ElasticDRSchema). Every mutating
 * call reloads the file, applies the change, and rebuilds the whole map under one lock.
 */
public class ElasticCtlrDataRepositoryManager extends CtlrDataRepositoryManager {
    private static final Logger LOGGER = Logger.getLogger("DataEngineLogger");
    /**
     * Not final: each rebuild assigns a new map, so a caller still holding the previous one keeps
     * seeing it unchanged.
     */
    private ConcurrentHashMap<String, CtlrDataRepository> dataRepositoryMap = new ConcurrentHashMap<>();
    /**
     * Orders load, create, delete and update, each a conf file read plus a map rebuild; the
     * getters do not take it.
     */
    private final Object data_repository_lock = new Object();

    /**
     * A bad conf file or a missing schema makes construction fail.
     */
    public ElasticCtlrDataRepositoryManager() throws Exception {

        // Load data repository conf file
        loadDataRepositories();
    }

    @Override
    public void loadDataRepositories() throws Exception {
        synchronized (data_repository_lock) {

            File confFile = AdapEnvironment.DE_E_DR_CONF_FILE.value().toFile();
            LOGGER.info("Loading DataRepository info from : " + confFile.getAbsolutePath());
            ElasticDRConfFile drFileObj = ElasticDRConfFile.load(confFile);

            // Update repositories
            updateDataRepositories(drFileObj.getDataRepositories());
        }
    }

    @Override
    public void createDataRepository(JSONObject dataRepoObj) throws Exception {
        synchronized (data_repository_lock) {
            LOGGER.info("CREATING DataRepository...");

            // Validation
            if (checkIfDataRepositoryExists(dataRepoObj.getString("repository_name"))) {
                throw new Exception("Trying to add duplicate DataRepository entry : " + dataRepoObj.getString("repository_name"));
            }

            // Add datarepo_obj in repo file
            File confFile = AdapEnvironment.DE_E_DR_CONF_FILE.value().toFile();
            ElasticDRConfFile drFileObj = ElasticDRConfFile.load(confFile);
            ElasticDRConfFile.DataRepositoryBean bean = ElasticDRConfFile.DataRepositoryBean.load(dataRepoObj);
            drFileObj.add(bean);

            // Update repositories
            updateDataRepositories(drFileObj.getDataRepositories());
        }
    }

    /**
     * Removes the first repository of the file with that name (ignoring case); an unknown name
     * changes nothing in the file.
     */
    @Override
    public void deleteDataRepository(String dataRepoName) throws Exception {
        synchronized (data_repository_lock) {
            LOGGER.info("DELETING DataRepository : " + dataRepoName);

            // Delete datarepo_obj from repo file
            File confFile = AdapEnvironment.DE_E_DR_CONF_FILE.value().toFile();
            ElasticDRConfFile drFileObj = ElasticDRConfFile.load(confFile);
            for (ElasticDRConfFile.DataRepositoryBean bean : drFileObj.getDataRepositories()) {
                // dataRepoName must not be null. The loop stops at the first match, so it does not
                // keep iterating after the removal.
                if (dataRepoName.equalsIgnoreCase(bean.repositoryName())) {
                    drFileObj.remove(bean);
                    break;
                }
            }

            // Update repositories
            updateDataRepositories(drFileObj.getDataRepositories());
        }
    }

    /**
     * Updates the file and the map only: Elastic nodes hold no repository conf to update, so
     * nothing is sent to them and the result is always true.
     */
    @Override
    public boolean updateDataRepository(JSONArray repoList) throws Exception {
        synchronized (data_repository_lock) {
            File confFile = AdapEnvironment.DE_E_DR_CONF_FILE.value().toFile();
            LOGGER.info("UPDATING DataRepository info...");

            ElasticDRConfFile drFileObj = ElasticDRConfFile.load(confFile);
            drFileObj.update(repoList);

            updateDataRepositories(drFileObj.getDataRepositories());
            return true;
        }
    }

    @Override
    public JSONArray getDataRepositoriesAsJSON() throws Exception {
        // Reports the conf file, not the loaded map, and takes no lock.
        File confFile = AdapEnvironment.DE_E_DR_CONF_FILE.value().toFile();
        LOGGER.info("Reading DataRepository info from : " + confFile.getAbsolutePath());

        ElasticDRConfFile drFileObj = ElasticDRConfFile.load(confFile);
        return drFileObj.toJSON();
    }

    @Override
    public ConcurrentHashMap<String, CtlrDataRepository> getDataRepositoryMap() {
        return dataRepositoryMap;
    }

    /**
     * The Elastic form of the named schema (mappings, settings and aliases).
     */
    @Override
    public DRSchema getDRSchema(String schemaName) throws Exception {
        return new ElasticDRSchema(schemaName, getDRSchemaObj(schemaName));
    }

    @Override
    public boolean addDRMetaColumn(String columnName, String columnType, String defaultValue, boolean isMain) throws Exception {
        LOGGER.info("Adding DataRepository metatables with new column");
        // Passed to the nodes; no lock is taken and no local state changes.
        return DE.DR().nodeActions().addColumn(columnName, columnType, defaultValue, isMain);
    }

    @Override
    public boolean updateDRMetaColumn(String columnName, String value, boolean isMain) throws Exception {
        LOGGER.info("Updating DataRepository metatables with new value for the column");
        return DE.DR().nodeActions().updateColumn(columnName, value, isMain);
    }

    /**
     * Validation runs before any entry is built, so a duplicate aborts the swap and the old map
     * stays live.
     */
    private void updateDataRepositories(List<ElasticDRConfFile.DataRepositoryBean> drList) throws Exception {

        // Validation
        validateDataRepositories(drList);

        // Build datarepository map object
        ConcurrentHashMap<String, CtlrDataRepository> newDataRepositoryMap = new ConcurrentHashMap<>();

        // Populate datarepository map object
        for (ElasticDRConfFile.DataRepositoryBean datarepository : drList) {
            // Each getDRSchema call rereads the whole schema folder; a missing schema throws here
            // and the old map stays. Keys are lower-cased names.
            newDataRepositoryMap.put(datarepository.repositoryName().toLowerCase(), new ElasticCtlrDataRepository(datarepository, getDRSchema(datarepository.schemaName())));
            datarepository.logDataRepositoryInfo();
        }

        // Switch on new object
        dataRepositoryMap = newDataRepositoryMap;
    }

    private void validateDataRepositories(List<ElasticDRConfFile.DataRepositoryBean> drList) throws Exception {
        HashMap<String, Integer> duplicateCheckMap = new HashMap<>();
        for (ElasticDRConfFile.DataRepositoryBean datarepository : drList) {

            // Compared lower-cased, so "Logs" and "logs" count as duplicates.
            if (duplicateCheckMap.containsKey(datarepository.repositoryName().toLowerCase()))
                throw new Exception("Trying to add duplicate DataRepository entry : " + datarepository.repositoryName());
            else
                duplicateCheckMap.put(datarepository.repositoryName().toLowerCase(), 0);
        }
    }

    private boolean checkIfDataRepositoryExists(String dataRepoName) {
        // A null name throws NullPointerException here.
        return dataRepositoryMap.containsKey(dataRepoName.toLowerCase());
    }
}
