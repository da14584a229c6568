/*
 * Keeps a list of repository records in an INI file, one section per record, and converts them
 * between that file, JSON arrays and DataRepositoryBean objects. Each instance owns one
 * INIConfiguration read once from disk and a FileHandler bound to it. The mutating methods edit
 * that in-memory configuration and then write it back with the argument-free save(). The readers
 * getDataRepositories, toJSON and logDataRepositoriesInfo build a fresh bean from each section on
 * every call instead of caching them. add names new sections after the repository name, while
 * remove and update find records by comparing the stored repository_name value, ignoring case.
 */
package com.calvodex.dataengine.commons.datarepository;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.configuration2.INIConfiguration;
import org.apache.commons.configuration2.SubnodeConfiguration;
import org.apache.commons.configuration2.io.FileHandler;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ElasticDRConfFile {
    /**
     * In-memory copy of the file that every read and write goes through; nothing here reloads it,
     * so later edits to the file on disk are not seen.
     */
    private INIConfiguration config;
    /**
     * Bound to config and pointed at the file by the constructor, so save() writes config back to
     * the path it was read from.
     */
    private FileHandler confFileHandler;

    private static final Logger LOGGER = LoggerFactory.getLogger("DataEngineLogger");
    
    /**
     * Private, so instances come only from the load factories. Creates the parent directories and
     * an empty file when they are absent, so loading a path that does not exist yet gives an empty
     * configuration instead of failing.
     */
    private ElasticDRConfFile(File confFile) throws Exception {
        confFile.getParentFile().mkdirs();
        confFile.createNewFile();
        
        config = new INIConfiguration();
        confFileHandler = new FileHandler(config);
        confFileHandler.load(confFile);
        // The other methods call save() without an argument, so the handler itself must hold the
        // file location; load(File) alone only reads the file.
        confFileHandler.setFile(confFile);
    }
    
    /**
     * Reads the existing file as it is; the two-argument form replaces its content.
     */
    public static ElasticDRConfFile load(File confFileToLoad) throws Exception {
        return new ElasticDRConfFile(confFileToLoad);
    }
    
    /**
     * Replaces the whole file content with the given array. The file is cleared and saved once
     * every element has parsed, so an empty array leaves an empty file and a bad element leaves
     * the file as it was.
     */
    public static ElasticDRConfFile load(File confFileToLoad, JSONArray json) throws Exception {
        ElasticDRConfFile confFile = new ElasticDRConfFile(confFileToLoad);
        
        // The JSON loader throws when an element has no nodes array, which counts as a bad element
        // here; missing scalar keys do not throw and become empty strings, false or 0 instead.
        ArrayList<DataRepositoryBean> list = new ArrayList<>();
        int arrLen = json.length();
        for (int i = 0; i < arrLen; i++) 
        {
            list.add(DataRepositoryBean.load(json.getJSONObject(i)));
        }
        
        // add then creates a section per repository name and saves a second time, so two elements
        // with the same name end up in one section holding the later element's values.
        confFile.config.clear();
        confFile.confFileHandler.save();
        confFile.add(list);
        
        return confFile;
    }
    
    /**
     * Builds one new bean per section, in section order; a section missing an integer or boolean
     * key makes the INI loader throw, so one incomplete section fails the whole call.
     */
    public List<DataRepositoryBean> getDataRepositories() throws Exception {
        ArrayList<DataRepositoryBean> list = new ArrayList<>();
        for (String section : config.getSections()) {
            list.add(DataRepositoryBean.load(this.config.getSection(section)));
        }
        return list;
    }
    
    /**
     * Wraps the single bean in a list so it takes the same path as the list form, including its
     * single save.
     */
    public void add(DataRepositoryBean dataRepository) throws Exception {
        ArrayList<DataRepositoryBean> list = new ArrayList<>();
        list.add(dataRepository);
        
        add(list);
    }
    
    public void add(ArrayList<DataRepositoryBean> dataRepositoryList) throws Exception {
        for (DataRepositoryBean dataRepository : dataRepositoryList) {
            /**
             * Create new conf section if repository_name isnt found
             */
            dataRepository.updateToConf(this.config.getSection(dataRepository.repositoryName()));
        }
        // Saved once for the whole list, not once per bean.
        confFileHandler.save();
    }
    
    /**
     * Matches on the stored repository_name value, ignoring case, rather than on the section name.
     * Only the first match is cleared, and its keys are removed. A section without repository_name
     * (getString gives null) matches no name.
     */
    public void remove(DataRepositoryBean dataRepositoryBean) throws Exception {
        for (String repoName : this.config.getSections()) {
            // The argument's repositoryName() must not be null, since equalsIgnoreCase is called
            // on it; none of the argument's other fields are used.
            if(dataRepositoryBean.repositoryName().equalsIgnoreCase(this.config.getSection(repoName).getString("repository_name"))) {
                this.config.getSection(repoName).clear();
                // Saving happens only on a match, so removing a name that is absent leaves the
                // file untouched.
                confFileHandler.save();
                break;
            }
        }        
    }

    /**
     * Writes every mapped field of the bean over the first section whose stored repository_name
     * matches, ignoring case, so the stored name takes the bean's casing. An absent name changes
     * nothing and is not saved; unlike add, this never creates a section.
     */
    public void update(DataRepositoryBean dataRepositoryBean) throws Exception {
        for (String repoName : this.config.getSections()) {
            if(dataRepositoryBean.repositoryName().equalsIgnoreCase(this.config.getSection(repoName).getString("repository_name"))) {
                dataRepositoryBean.updateToConf(this.config.getSection(repoName));
                confFileHandler.save();
                break;
            }
        }        
    }

    /**
     * Merges partial JSON into existing records: for each element, the first matching section is
     * loaded into a bean, the keys present in the element replace its values, and the bean is
     * written back. For example, {"repository_name":"logs","description":"x"} against a section
     * holding LOGS changes the description to x, keeps the other keys and stores the name as logs.
     * Elements with no matching section are skipped. getString throws when an element has no
     * repository_name, and that happens before the single save.
     */
    public void update(JSONArray dataRepositoryArr) throws Exception {
        for (int i = 0; i < dataRepositoryArr.length(); i++) {
            JSONObject drObj = dataRepositoryArr.getJSONObject(i);
            for (String repoName : this.config.getSections()) {
                if(drObj.getString("repository_name").equalsIgnoreCase(this.config.getSection(repoName).getString("repository_name"))) {
                    DataRepositoryBean dataRepositoryBean = DataRepositoryBean.load(this.config.getSection(repoName));
                    dataRepositoryBean.update(drObj);
                    // Writing into the same section keeps its section name, even though the merge
                    // may change the casing of repository_name.
                    dataRepositoryBean.updateToConf(this.config.getSection(repoName));
                    break;
                }
            }
        }
        confFileHandler.save();
    }

    /**
     * Returns one object per section, in the order getSections gives them; a section that cannot
     * be loaded aborts the whole array.
     */
    public JSONArray toJSON() throws Exception {
        JSONArray json = new JSONArray();
        for (String repoName : this.config.getSections()) {
            json.put(DataRepositoryBean.load(this.config.getSection(repoName)).toJSON());
        }
        return json;
    }
    
    /**
     * Loads each section anew and logs it; like getDataRepositories, this throws at the first
     * section missing an integer or boolean key.
     */
    public void logDataRepositoriesInfo() throws Exception {
        for (String repoName : this.config.getSections()) {
            DataRepositoryBean.load(this.config.getSection(repoName)).logDataRepositoryInfo();
        }
    }
    
    /**
     * A repository record that is mapped between JSON and one INI section. Field names double as
     * the keys in both forms. repository_type, contains_duplicate, store_raw_data, frozen and
     * defrost retention and rotation_period are never read or written by the loaders or writers.
     */
    public static class DataRepositoryBean {
        private String repository_name;
        private String repository_state;
        private String repository_type;
        private String description;
        private Boolean is_legacy;
        private String legacy_table_name;
        private String schema_name;
        private Boolean store_raw_data;
        private Boolean contains_duplicate;
        private String block_prefix;
        private Integer block_main_hot_count;
        private Integer block_main_hot_refresh_interval;
        private String block_main_hot_rotation_type;
        private Integer block_main_hot_rotation_size;
        private String block_main_hot_rotation_period;
        private Integer block_main_retention_days;
        private Integer block_frozen_retention_days;
        private Integer block_defrost_retention_days;
        /**
         * Public, and returned by nodes() without copying, so callers and
         * update(DataRepositoryBean) can end up sharing one list with this bean.
         */
        public ArrayList<String> nodes;

        /**
         * Private, so beans come only from the two load methods.
         */
        private DataRepositoryBean() {
        
        }
        
        public String repositoryName() {
            return this.repository_name;
        }
        
        public String repositoryState() {
            return this.repository_state;
        }
        
        public String repositoryType() {
            return this.repository_type;
        }
        
        public String description() {
            return this.description;
        }
        
        public Boolean isLegacy() {
            return this.is_legacy;
        }

        public String legacyTableName() {
            return this.legacy_table_name;
        }
        
        public String schemaName() {
            return this.schema_name;
        }

        public Boolean storeRawData() {
            return this.store_raw_data;
        }
        
        public Boolean containsDuplicate() {
            return this.contains_duplicate;
        }
        
        public String blockPrefix() {
            return this.block_prefix;
        }
        
        public Integer blockMainHotCount() {
            return this.block_main_hot_count;
        }
        
        public Integer blockMainHotRefreshInterval() {
            return this.block_main_hot_refresh_interval;
        }

        public String blockMainHotRotationType() {
            return this.block_main_hot_rotation_type;
        }

        public Integer blockMainHotRotationSize() {
            return this.block_main_hot_rotation_size;
        }
        
        public String blockMainHotRotationPeriod() {
            return this.block_main_hot_rotation_period;
        }
        
        public Integer blockMainRetentionDays() {
            return this.block_main_retention_days;
        }

        public Integer blockFrozenRetentionDays() {
            return this.block_frozen_retention_days;
        }

        public Integer blockDefrostRetentionDays() {
            return this.block_defrost_retention_days;
        }

        public ArrayList<String> nodes() {
            return this.nodes;
        }
        
        /**
         * Always returns null, since no field backs it.
         */
        public String containerName() {
            return null;
        }
        
        /**
         * The opt getters fall back to defaults, so missing string keys become empty strings, a
         * missing is_legacy becomes false and missing integers become 0. For example,
         * {"repository_name":"a","nodes":["n1"]} gives description "" and block_main_hot_count 0.
         * nodes is the only required key: getJSONArray throws when it is absent or is not an
         * array. Unmapped fields stay null.
         */
        public static DataRepositoryBean load(JSONObject json) throws Exception {
            DataRepositoryBean dataRepository = new DataRepositoryBean();
            
            dataRepository.repository_name = json.optString("repository_name");
            dataRepository.repository_state = json.optString("repository_state");
            dataRepository.description = json.optString("description");
            dataRepository.is_legacy = json.optBoolean("is_legacy");
            dataRepository.legacy_table_name = json.optString("legacy_table_name");
            dataRepository.schema_name = json.optString("schema_name");
            dataRepository.block_prefix = json.optString("block_prefix");
            dataRepository.block_main_hot_count = json.optInt("block_main_hot_count");
            dataRepository.block_main_hot_refresh_interval = json.optInt("block_main_hot_refresh_interval");
            dataRepository.block_main_hot_rotation_type = json.optString("block_main_hot_rotation_type");
            dataRepository.block_main_hot_rotation_size = json.optInt("block_main_hot_rotation_size");
            dataRepository.block_main_retention_days = json.optInt("block_main_retention_days");

            dataRepository.nodes = new ArrayList<>();
            JSONArray jXNodes = json.getJSONArray("nodes");
            for (int i = 0; i < jXNodes.length(); i++) {
                dataRepository.nodes.add(jXNodes.getString(i));
            }
            
            return dataRepository;
        }
        
        /**
         * Unlike the JSON loader, a missing string key gives null and a missing nodes key gives an
         * empty list. A missing boolean or integer key throws, because the typed getters without a
         * default have no value to return. Values stored as text are converted, so true and 12
         * come back as a Boolean and an Integer.
         */
        public static DataRepositoryBean load(SubnodeConfiguration subnodeConf) throws Exception {
            DataRepositoryBean dataRepository = new DataRepositoryBean();
            
            dataRepository.repository_name = subnodeConf.getString("repository_name");
            dataRepository.repository_state = subnodeConf.getString("repository_state");
            dataRepository.description = subnodeConf.getString("description");
            dataRepository.is_legacy = subnodeConf.getBoolean("is_legacy");
            dataRepository.legacy_table_name = subnodeConf.getString("legacy_table_name");
            dataRepository.schema_name = subnodeConf.getString("schema_name");
            dataRepository.block_prefix = subnodeConf.getString("block_prefix");
            dataRepository.block_main_hot_count = subnodeConf.getInt("block_main_hot_count");
            dataRepository.block_main_hot_refresh_interval = subnodeConf.getInt("block_main_hot_refresh_interval");
            dataRepository.block_main_hot_rotation_type = subnodeConf.getString("block_main_hot_rotation_type");
            dataRepository.block_main_hot_rotation_size = subnodeConf.getInt("block_main_hot_rotation_size");
            dataRepository.block_main_retention_days = subnodeConf.getInt("block_main_retention_days");

            // Copied into a new ArrayList so the list can grow; Arrays.asList alone gives a
            // fixed-size view.
            dataRepository.nodes = new ArrayList<>(Arrays.asList(subnodeConf.getStringArray("nodes")));
            
            return dataRepository;
        }
        
        /**
         * Writes the twelve mapped scalar fields and nodes into the given section, overwriting
         * keys of the same name, and returns that same section; unmapped keys already in the
         * section are left as they are.
         */
        public SubnodeConfiguration updateToConf(SubnodeConfiguration subnodeConf) throws JSONException {
            subnodeConf.setProperty("repository_name", repository_name);
            subnodeConf.setProperty("repository_state", repository_state);
            subnodeConf.setProperty("description", description);
            subnodeConf.setProperty("is_legacy", is_legacy);
            subnodeConf.setProperty("legacy_table_name", legacy_table_name);
            subnodeConf.setProperty("schema_name", schema_name);
            subnodeConf.setProperty("block_prefix", block_prefix);
            subnodeConf.setProperty("block_main_hot_count", block_main_hot_count);
            subnodeConf.setProperty("block_main_hot_refresh_interval", block_main_hot_refresh_interval);
            subnodeConf.setProperty("block_main_hot_rotation_type", block_main_hot_rotation_type);
            subnodeConf.setProperty("block_main_hot_rotation_size", block_main_hot_rotation_size);
            subnodeConf.setProperty("block_main_retention_days", block_main_retention_days);
            // The list is stored as several values under one key, which getStringArray in the INI
            // loader reads back as separate entries.
            subnodeConf.setProperty("nodes", nodes);
            
            return subnodeConf;
        }
        
        /**
         * Copies every mapped field except repository_name, so the record keeps its identity. Null
         * values in the source overwrite current ones, and the nodes list is taken by reference,
         * not copied.
         */
        public void update(DataRepositoryBean repositoryBean) throws Exception 
        {
            this.repository_state = repositoryBean.repositoryState();
            this.description = repositoryBean.description();
            this.is_legacy = repositoryBean.isLegacy();
            this.legacy_table_name = repositoryBean.legacyTableName();
            this.schema_name = repositoryBean.schemaName();
            this.block_prefix = repositoryBean.blockPrefix();
            this.block_main_hot_count = repositoryBean.blockMainHotCount();
            this.block_main_hot_refresh_interval = repositoryBean.blockMainHotRefreshInterval();
            this.block_main_hot_rotation_type = repositoryBean.blockMainHotRotationType();
            this.block_main_hot_rotation_size = repositoryBean.blockMainHotRotationSize();
            this.block_main_retention_days = repositoryBean.blockMainRetentionDays();
            this.nodes = repositoryBean.nodes();
        }

        /**
         * Applies a partial update: each opt getter gets the current value as its default, so
         * absent keys keep their value, while repository_name can change here. nodes is replaced
         * only by a non-empty array. For example, {"nodes":[]} or no nodes key keeps the current
         * list, while {"nodes":["a","b"]} replaces it with a new list [a, b].
         */
        public void update(JSONObject repositoryObj) throws Exception {
            this.repository_name = repositoryObj.optString("repository_name", repository_name);
            this.repository_state = repositoryObj.optString("repository_state", repository_state);
            this.description = repositoryObj.optString("description", description);
            this.is_legacy = repositoryObj.optBoolean("is_legacy", is_legacy);
            this.legacy_table_name = repositoryObj.optString("legacy_table_name", legacy_table_name);
            this.schema_name = repositoryObj.optString("schema_name", schema_name);
            this.block_prefix = repositoryObj.optString("block_prefix", block_prefix);
            this.block_main_hot_count = repositoryObj.optInt("block_main_hot_count", block_main_hot_count);
            this.block_main_hot_refresh_interval = repositoryObj.optInt("block_main_hot_refresh_interval", block_main_hot_refresh_interval);
            this.block_main_hot_rotation_type = repositoryObj.optString("block_main_hot_rotation_type", block_main_hot_rotation_type);
            this.block_main_hot_rotation_size = repositoryObj.optInt("block_main_hot_rotation_size", block_main_hot_rotation_size);
            this.block_main_retention_days = repositoryObj.optInt("block_main_retention_days", block_main_retention_days);
            JSONArray jNodes = repositoryObj.optJSONArray("nodes");
            if(jNodes != null && jNodes.length() > 0) {
                this.nodes = new ArrayList<>();
                for (int i = 0; i < jNodes.length(); i++) {
                    this.nodes.add(jNodes.getString(i));
                }
            }
        }
        
        /**
         * Emits only the mapped fields, under the same keys as the INI section, so the result can
         * be passed back to load(JSONObject); JSONObject.put drops a key whose value is null.
         */
        public JSONObject toJSON() throws JSONException {
            JSONObject json = new JSONObject();
            json.put("repository_name", repository_name);
            json.put("repository_state", repository_state);
            json.put("description", description);
            json.put("is_legacy", is_legacy);
            json.put("legacy_table_name", legacy_table_name);
            json.put("schema_name", schema_name);
            json.put("block_prefix", block_prefix);
            json.put("block_main_hot_count", block_main_hot_count);
            json.put("block_main_hot_refresh_interval", block_main_hot_refresh_interval);
            json.put("block_main_hot_rotation_type", block_main_hot_rotation_type);
            json.put("block_main_hot_rotation_size", block_main_hot_rotation_size);
            json.put("block_main_retention_days", block_main_retention_days);
            json.put("nodes", new JSONArray(nodes));
            
            return json;
        }
        
        /**
         * Logs one info line per mapped field to the shared DataEngineLogger, framed by separator
         * lines; null values print as null.
         */
        public void logDataRepositoryInfo() {
            LOGGER.info("------------------------------------------------");
            LOGGER.info(" DATA REPOSITORY - " + repository_name);
            LOGGER.info("------------------------------------------------");
            LOGGER.info(" # repository_state :: " + repository_state);
            LOGGER.info(" # description :: " + description);
            LOGGER.info(" # is_legacy :: " + is_legacy);
            LOGGER.info(" # legacy_table_name :: " + legacy_table_name);
            LOGGER.info(" # schema_name :: " + schema_name);
            LOGGER.info(" # block_prefix :: " + block_prefix);
            LOGGER.info(" # block_main_hot_count :: " + block_main_hot_count);
            LOGGER.info(" # block_main_hot_refresh_interval :: " + block_main_hot_refresh_interval);
            LOGGER.info(" # block_main_hot_rotation_type :: " + block_main_hot_rotation_type);
            LOGGER.info(" # block_main_hot_rotation_size :: " + block_main_hot_rotation_size);
            LOGGER.info(" # block_main_retention_days :: " + block_main_retention_days);
            LOGGER.info(" # nodes :: " + nodes);
            LOGGER.info("------------------------------------------------");
        }
    }
}
