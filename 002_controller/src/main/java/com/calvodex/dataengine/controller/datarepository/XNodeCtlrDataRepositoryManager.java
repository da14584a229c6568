/*
 * Keeps an in-memory map of data repositories matched to the repository configuration file. The
 * load, create, delete and update methods each take the same lock and re-read the file. They apply
 * their change to the loaded file object, then rebuild the map from its repository list and swap
 * the map in whole rather than editing it in place. Map keys are lower-cased repository names, so
 * names that differ only in case count as duplicates. Repository updates and metadata column
 * changes are also sent to the nodes through DE.DR().nodeActions().
 */
package com.calvodex.dataengine.controller.datarepository;

import com.calvodex.dataengine.commons.datarepository.XNodeDRConfFile;
import com.calvodex.dataengine.controller.AdapEnvironment;
import com.calvodex.dataengine.controller.DE;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class XNodeCtlrDataRepositoryManager extends CtlrDataRepositoryManager {
    private static final Logger LOGGER = Logger.getLogger("DataEngineLogger");
    /**
     * Replaced, not edited, by updateDataRepositories, so a caller that kept a reference from
     * getDataRepositoryMap keeps seeing the set from before the swap.
     */
    private ConcurrentHashMap<String, CtlrDataRepository> dataRepositoryMap = new ConcurrentHashMap<>();
    /**
     * Serialises the read-file, change, rebuild cycles so two of them cannot interleave;
     * getDataRepositoriesAsJSON and the two column methods do not take it.
     */
    private final Object data_repository_lock = new Object();

    /**
     * The map is filled during construction, so a missing or invalid configuration file or a
     * duplicate name makes the constructor throw.
     */
    public XNodeCtlrDataRepositoryManager() throws Exception {

        // Load data repository conf file
        loadDataRepositories();
    }

    @Override
    public void loadDataRepositories() throws Exception{
        synchronized (data_repository_lock) {

            File confFile = AdapEnvironment.DE_E_DR_CONF_FILE.value().toFile();
            LOGGER.info("Loading DataRepository info from : " + confFile.getAbsolutePath());
            // The file is the source of truth here; whatever the map held before is discarded once
            // updateDataRepositories succeeds.
            XNodeDRConfFile drFileObj = XNodeDRConfFile.load(confFile);

            // Update repositories
            updateDataRepositories(drFileObj.getDataRepositories());
        }
    }

    @Override
    public void createDataRepository(JSONObject dataRepoObj) throws Exception{
        synchronized (data_repository_lock) {
            LOGGER.info("CREATING DataRepository...");

            // Validation
            if(checkIfDataRepositoryExists(dataRepoObj.getString("repository_name"))){
                // The check runs against the in-memory map, lower-cased, so with "Sales" loaded a
                // request to create "SALES" fails here before the file is read.
                throw new Exception("Trying to add duplicate DataRepository entry : "+ dataRepoObj.getString("repository_name"));
            }

            // Add datarepo_obj in repo file
            File confFile = AdapEnvironment.DE_E_DR_CONF_FILE.value().toFile();
            // The new entry is added to the file's current contents, not to the map, so the
            // rebuilt map holds every entry the file lists plus this one.
            XNodeDRConfFile drFileObj = XNodeDRConfFile.load(confFile);
            XNodeDRConfFile.DataRepositoryBean bean = XNodeDRConfFile.DataRepositoryBean.load(dataRepoObj);
            drFileObj.add(bean);

            // Update repositories
            updateDataRepositories(drFileObj.getDataRepositories());
        }
    }

    @Override
    public void deleteDataRepository(String dataRepoName) throws Exception{
        synchronized (data_repository_lock) {
            LOGGER.info("DELETING DataRepository : " + dataRepoName);

            // Delete datarepo_obj from repo file
            File confFile = AdapEnvironment.DE_E_DR_CONF_FILE.value().toFile();
            XNodeDRConfFile drFileObj = XNodeDRConfFile.load(confFile);
            // The map is rebuilt from the list left after deletion, so the deleted name drops out
            // of the map on the swap below.
            drFileObj.delete(dataRepoName);

            // Update repositories
            updateDataRepositories(drFileObj.getDataRepositories());
        }
    }

    @Override
    public boolean updateDataRepository(JSONArray repoList) throws Exception{
        synchronized (data_repository_lock) {
            File confFile = AdapEnvironment.DE_E_DR_CONF_FILE.value().toFile();
            LOGGER.info("UPDATING DataRepository info...");

            XNodeDRConfFile drFileObj = XNodeDRConfFile.load(confFile);
            drFileObj.update(repoList);

            // The local map is rebuilt before the nodes are told, so if the node call throws or
            // reports an error, the map already holds the new list.
            updateDataRepositories(drFileObj.getDataRepositories());
            JSONObject resp = DE.DR().nodeActions().updateDR(repoList);
            // True only when the response carries error_code 0; a missing code defaults to -1 and
            // gives false.
            return resp.optInt("error_code", -1) == 0;
        }
    }

    @Override
    public JSONArray getDataRepositoriesAsJSON() throws Exception {
        File confFile = AdapEnvironment.DE_E_DR_CONF_FILE.value().toFile();
        LOGGER.info("Reading DataRepository info from : " + confFile.getAbsolutePath());

        // Reads the file directly rather than the map, and without the lock.
        XNodeDRConfFile drFileObj = XNodeDRConfFile.load(confFile);
        return drFileObj.toJSON();
    }

    @Override
    public ConcurrentHashMap<String, CtlrDataRepository> getDataRepositoryMap() {
        return dataRepositoryMap;
    }

    /**
     * Validation runs before anything is built, and the swap happens only after every repository
     * has been constructed. A duplicate name, a failed schema lookup or a failed constructor
     * therefore leaves the current map in place.
     */
    private void updateDataRepositories (List<XNodeDRConfFile.DataRepositoryBean> drList) throws Exception {

        // Validation
        validateDataRepositories(drList);

        // Build datarepository map object
        ConcurrentHashMap<String, CtlrDataRepository> newDataRepositoryMap = new ConcurrentHashMap<>();

        // Populate datarepository map object
        for(XNodeDRConfFile.DataRepositoryBean datarepository : drList) {
            // Key is lower-cased to match validateDataRepositories and
            // checkIfDataRepositoryExists; each repository gets the schema that getDRSchema
            // returns for its schema name.
            newDataRepositoryMap.put(datarepository.repositoryName().toLowerCase(), new XNodeCtlrDataRepository(datarepository, getDRSchema(datarepository.schemaName()) ));
            datarepository.logMinDataRepositoryInfo();
        }

        // Switch on new object
        dataRepositoryMap = newDataRepositoryMap;
    }

    /**
     * Compares names case-insensitively across the list: given "MyRepo" then "myrepo", the second
     * throws. The map is used only as a set, and its stored 0 has no meaning.
     */
    private void validateDataRepositories (List<XNodeDRConfFile.DataRepositoryBean> drList) throws Exception {
        HashMap<String, Integer> duplicateCheckMap = new HashMap<>();
        for(XNodeDRConfFile.DataRepositoryBean datarepository : drList) {

            if (duplicateCheckMap.containsKey(datarepository.repositoryName().toLowerCase()))
                throw new Exception("Trying to add duplicate DataRepository entry : " + datarepository.repositoryName());
            else
                duplicateCheckMap.put(datarepository.repositoryName().toLowerCase(), 0);
        }
    }

    private boolean checkIfDataRepositoryExists(String dataRepoName) throws Exception {
        // The name is lower-cased to match the map keys.
        return dataRepositoryMap.containsKey(dataRepoName.toLowerCase());
    }

    @Override
    public boolean addDRMetaColumn(String columnName,String columnType,String defaultValue,boolean isMain) throws Exception {
        LOGGER.info("Adding DataRepository metatables with new column");
        // Delegates straight to the node actions and returns their result, without the repository
        // lock.
        return DE.DR().nodeActions().addColumn(columnName,columnType,defaultValue, isMain);
    }

    @Override
    public boolean updateDRMetaColumn(String columnName,String value,boolean isMain) throws Exception {
        LOGGER.info("Updating DataRepository metatables with new value for the column");
        return DE.DR().nodeActions().updateColumn(columnName,value, isMain);
    }
}
