/*
 * Keeps data repository definitions in an INI file, one section per repository, and converts each
 * section to and from JSON through the nested DataRepositoryBean. A single INIConfiguration held
 * in memory is the shared state: every read walks its sections, and every write changes it and
 * then saves the whole file through the FileHandler that is bound to it. An instance is built only
 * by the static load methods, which create the file if it is absent. The JSON form of load
 * replaces the whole file, while add, update and delete change it one section at a time.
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

/**
 * Each instance owns one file. Repository entries are found by their repository_name key, compared
 * without regard to case, except in add, which writes to the section named after the repository.
 */
public class XNodeDRConfFile {

	/**
	 * In-memory copy of the file. Changes made here reach disk only when confFileHandler.save()
	 * runs.
	 */
	private INIConfiguration config;
	/**
	 * Bound to config and to the loaded file, so each no-argument save() rewrites that same file
	 * with the current content of config.
	 */
	private FileHandler confFileHandler;

	
	//datarepository default values
	public static final boolean IS_LEGACY_DV = false;
	/**
	 * Both bean loaders use these constants as fallbacks when a key is absent, so a section or
	 * object with only the mandatory keys still produces fully filled fields.
	 */
	public static final boolean STORE_RAW_DATA_DV = true;
	public static final boolean CONTAINS_DUPLICATE_DV = false;
	public static final int BLOCK_MAIN_HOT_COUNT_DV = 1;
	public static final int BLOCK_MAIN_HOT_REFRESH_INTERVAL_DV = 0;
	public static final String BLOCK_MAIN_HOT_ROTATION_TYPE_DV = "SIZE";
	public static final int BLOCK_MAIN_HOT_ROTATION_SIZE_DV = 3000000;
	/**
	 * With a null default, a repository that gives no rotation period keeps a null period rather
	 * than an empty string.
	 */
	public static final String BLOCK_MAIN_HOT_ROTATION_PERIOD_DV = null;
	public static final int BLOCK_MAIN_RETENTION_DAYS_DV = 150;
	public static final int BLOCK_FROZEN_S1_RETENTION_DAYS_DV = -1;
	/**
	 * This default goes with the key block_frozen_s2_retention_days, which is the key that every
	 * read and write uses for this value.
	 */
	public static final int BLOCK_FROZEN_RETENTION_DAYS_DV = 99999;
	public static final int BLOCK_DEFROST_RETENTION_DAYS_DV = 7;
	public static final int BLOCK_GRACE_RETENTION_DAYS_DV = 20;
	
	/**
	 * Looked up by a fixed name rather than by class, so these messages share the output
	 * configured for that logger.
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger("DataEngineLogger");
	
	/**
	 * The file's path must include a parent directory, because getParentFile() returns null for a
	 * bare file name and the next call would then fail.
	 */
	private XNodeDRConfFile(File confFile) throws Exception {
		
		confFile.getParentFile().mkdirs();
		// createNewFile leaves an existing file untouched, so its content is loaded. A file
		// created here is empty and gives a configuration with no sections.
		confFile.createNewFile();
		
        config = new INIConfiguration();
        confFileHandler = new FileHandler(config);
        confFileHandler.load(confFile);
		// Setting the file after loading lets the later no-argument save() calls know where to
		// write.
		confFileHandler.setFile(confFile);
		
	}
	
	/**
	 * Opens the file as it is, and creates it empty if it does not exist yet.
	 */
	public static XNodeDRConfFile load(File confFileToLoad) throws Exception {

		return new XNodeDRConfFile(confFileToLoad);
	}

	/**
	 * Replaces the file's content with the given repositories. Every element must be a JSONObject
	 * that has all the mandatory keys, or DataRepositoryBean.load throws before the file is
	 * touched. An empty array leaves the file with no sections.
	 */
	public static XNodeDRConfFile load(File confFileToLoad, JSONArray json) throws Exception {

		XNodeDRConfFile confFile = new XNodeDRConfFile(confFileToLoad);

		ArrayList<DataRepositoryBean> list = new ArrayList<>();
        int arrLen = json.length();
        for (int i=0; i<arrLen; i++) {
			list.add(DataRepositoryBean.load(json.getJSONObject(i)));
		}

		//refresh dr conf, only once every entry has parsed, so a bad entry leaves the file as it was
		confFile.config.clear();
		confFile.confFileHandler.save();
        
        // Writes each bean into its section and saves again. A repository name that appears twice
        // ends with the values of the later entry, because both write to the same section.
        confFile.add(list);
        
        return confFile;
	}
		
	/**
	 * Builds a fresh bean for each section on every call, so changes made to the returned beans do
	 * not reach the file unless they are passed back to add or update.
	 */
	public List<DataRepositoryBean> getDataRepositories() throws Exception {

		ArrayList<DataRepositoryBean> list = new ArrayList<>();

		for (String section : config.getSections()) {
			list.add(DataRepositoryBean.load(config.getSection(section)));
		}

		return list;
	}

	/**
	 * Wraps one bean in a list, so a single add costs exactly one save.
	 */
	public void add(DataRepositoryBean dataRepository) throws Exception {
		ArrayList<DataRepositoryBean> list = new ArrayList<>();
		list.add(dataRepository);
		add(list);
	}
	
	/**
	 * Adds or overwrites sections without removing any others. Keys that already exist in a
	 * section are replaced with the bean's values.
	 */
	public void add(ArrayList<DataRepositoryBean> dataRepositoryList) throws Exception {
		for(DataRepositoryBean dataRepository: dataRepositoryList) {
			// The section is chosen by the repository name itself. In contrast, delete and update
			// search for the repository_name key inside each section.
			dataRepository.updateToConf(config.getSection(dataRepository.repositoryName()));
		}
		// One save after the whole list has been written, so the file is rewritten once per call
		// rather than once per repository.
		confFileHandler.save();
	}
	
	/**
	 * Clears only the first section whose repository_name matches, then saves. When nothing
	 * matches, the file is not written. If any section exists, a null name throws before anything
	 * changes.
	 */
	public void delete(String dataRepositoryName) throws Exception {
		for (String repoName : config.getSections()) {
			// A section without a repository_name key (getString gives null) matches no name.
			if (dataRepositoryName.equalsIgnoreCase(config.getSection(repoName).getString("repository_name"))) {
				// Clearing removes the section's keys. A later load of that section would find no
				// repository_name and would fall back to defaults or nulls.
				config.getSection(repoName).clear();
				confFileHandler.save();
				break;
			}
		}
	}

    /**
     * Overwrites every key of the first matching section with the bean's full set of values. This
     * is not a merge: null fields in the bean are also written. When no section matches, nothing
     * is saved.
     */
    public void update(DataRepositoryBean dataRepositoryBean) throws Exception {
		for (String repoName : config.getSections()) {
			if(dataRepositoryBean.repositoryName().equalsIgnoreCase(config.getSection(repoName).getString("repository_name"))) {	
				dataRepositoryBean.updateToConf(config.getSection(repoName));	
				confFileHandler.save();
				break;
			}
        }
    }

	/**
	 * Merges partial JSON changes into existing repositories. Each object is matched to the first
	 * section with the same repository_name. Only the keys present in the object change. Objects
	 * that match no section are ignored.
	 */
	public void update(JSONArray dataRepositoryArr) throws Exception {
		
		for(int i=0; i<dataRepositoryArr.length(); i++) {
			
			JSONObject drObj = dataRepositoryArr.getJSONObject(i);
			
			for (String repoName : config.getSections()) {		
				// getString throws JSONException when an object has no repository_name. Sections
				// already changed in memory are then not saved by this call.
				if(drObj.getString("repository_name").equalsIgnoreCase(config.getSection(repoName).getString("repository_name"))) {
					// The section is read into a bean first, so that keys missing from drObj keep
					// their stored values. For example, stored retention 150 plus
					// {"repository_name":"r1","block_main_retention_days":30} writes back 30 and
					// leaves all other values as they were.
					DataRepositoryBean dataRepositoryBean = DataRepositoryBean.load(config.getSection(repoName));
					dataRepositoryBean.update(drObj);
					dataRepositoryBean.updateToConf(config.getSection(repoName));		
					break;
				}
			}
		}
		// Saved once after all the objects have been applied.
		confFileHandler.save();
	}

    /**
     * The output is one object per section, built with the same mapping as getDataRepositories.
     */
    public JSONArray toJSON() throws Exception {
        JSONArray json = new JSONArray();
        for (String repoName : config.getSections()) {			
			json.put(DataRepositoryBean.load(config.getSection(repoName)).toJSON());
        }
        return json;
    }
    
    /**
     * Writes one compact log line per section, in section order.
     */
    public void logDataRepositoriesInfo() throws Exception {
        for (String repoName : config.getSections()) {			
			DataRepositoryBean.load(config.getSection(repoName)).logMinDataRepositoryInfo();
        }
    }
	
	/**
	 * Holds one repository's settings and converts them between a JSONObject, an INI section and
	 * back. Both loaders and both writers use the same key names, including
	 * block_frozen_s2_retention_days for the frozen retention value.
	 */
	public static class DataRepositoryBean {

		// data repo configurations
		private String repository_name;
		private String repository_state;
		private String repository_type;
		private String description;
		
		private String container_name;

		/**
		 * Boxed types let a field hold null, for example when update(DataRepositoryBean) copies a
		 * null from a bean whose value was never set.
		 */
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
		
		private Integer block_frozen_s1_retention_days;
		private Integer block_frozen_retention_days;
		private Integer block_defrost_retention_days;
		private Integer block_grace_retention_days;

		/**
		 * Names of the nodes assigned to the repository. Both loaders always give a list, which
		 * may be empty when loaded from a section with no xnodes key.
		 */
		private ArrayList<String> xnodes;
		
		/**
		 * Instances come only from the two static load methods.
		 */
		private DataRepositoryBean() {
		}

		public String repositoryName() {
			return repository_name;
		}

		public String repositoryState() {
			return repository_state;
		}

		public String repositoryType() {
			return repository_type;
		}
		
		public String description() {
			return description;
		}

		public String containerName() {
			return container_name;
		}

		public Boolean isLegacy() {
			return is_legacy;
		}

		public String legacyTableName() {
			return legacy_table_name;
		}

		public String schemaName() {
			return schema_name;
		}

		public Boolean storeRawData() {
			return store_raw_data;
		}
		
		public Boolean containsDuplicate() {
			return contains_duplicate;
		}

		public String blockPrefix() {
			return block_prefix;
		}

		public Integer blockMainHotCount() {
			return block_main_hot_count;
		}

		public Integer blockMainHotRefreshInterval() {
			return block_main_hot_refresh_interval;
		}

		public String blockMainHotRotationType() {
			return block_main_hot_rotation_type;
		}

		public Integer blockMainHotRotationSize() {
			return block_main_hot_rotation_size;
		}
		
		public String blockMainHotRotationPeriod() {
			return block_main_hot_rotation_period;
		}

		public Integer blockMainRetentionDays() {
			return block_main_retention_days;
		}
		
		public Integer blockFrozenS1RetentionDays() {
			return block_frozen_s1_retention_days;
		}
		
		public Integer blockFrozenRetentionDays() {
			return block_frozen_retention_days;
		}
		
		public Integer blockDefrostRetentionDays() {
			return block_defrost_retention_days;
		}
		
		public Integer blockGraceRetentionDays() {
			return block_grace_retention_days;
		}

		public ArrayList<String> nodes() {
			return xnodes;
		}

		/**
		 * Strict loader. getString and getJSONArray throw JSONException for a missing
		 * repository_name, repository_state, repository_type, container_name, schema_name,
		 * block_prefix or xnodes. Every other key is optional and falls back to the class
		 * defaults.
		 */
		public static DataRepositoryBean load(JSONObject json) throws Exception {

			DataRepositoryBean dataRepository = new DataRepositoryBean();
			
			dataRepository.repository_name = json.getString("repository_name");
			dataRepository.repository_state = json.getString("repository_state");
			dataRepository.repository_type = json.getString("repository_type");
			// optString without a default gives an empty string when the key is absent, not null.
			// The same holds for legacy_table_name.
			dataRepository.description = json.optString("description");
			dataRepository.container_name = json.getString("container_name");
			
			dataRepository.is_legacy = json.optBoolean("is_legacy", IS_LEGACY_DV);
			dataRepository.legacy_table_name = json.optString("legacy_table_name");
			dataRepository.schema_name = json.getString("schema_name");
			dataRepository.store_raw_data = json.optBoolean("store_raw_data", STORE_RAW_DATA_DV);
			dataRepository.contains_duplicate = json.optBoolean("contains_duplicate", CONTAINS_DUPLICATE_DV);
			dataRepository.block_prefix = json.getString("block_prefix");
			dataRepository.block_main_hot_count = json.optInt("block_main_hot_count", BLOCK_MAIN_HOT_COUNT_DV);
			dataRepository.block_main_hot_refresh_interval = json.optInt("block_main_hot_refresh_interval", BLOCK_MAIN_HOT_REFRESH_INTERVAL_DV);
			dataRepository.block_main_hot_rotation_type = json.optString("block_main_hot_rotation_type", BLOCK_MAIN_HOT_ROTATION_TYPE_DV);
			dataRepository.block_main_hot_rotation_size = json.optInt("block_main_hot_rotation_size", BLOCK_MAIN_HOT_ROTATION_SIZE_DV);
			// With the null default, optString returns null when the key is absent.
			dataRepository.block_main_hot_rotation_period = json.optString("block_main_hot_rotation_period", BLOCK_MAIN_HOT_ROTATION_PERIOD_DV);
			dataRepository.block_main_retention_days = json.optInt("block_main_retention_days", BLOCK_MAIN_RETENTION_DAYS_DV);
			dataRepository.block_frozen_s1_retention_days = json.optInt("block_frozen_s1_retention_days", BLOCK_FROZEN_S1_RETENTION_DAYS_DV);
			dataRepository.block_frozen_retention_days = json.optInt("block_frozen_s2_retention_days", BLOCK_FROZEN_RETENTION_DAYS_DV);
			dataRepository.block_defrost_retention_days = json.optInt("block_defrost_retention_days", BLOCK_DEFROST_RETENTION_DAYS_DV);
			dataRepository.block_grace_retention_days = json.optInt("block_grace_retention_days", BLOCK_GRACE_RETENTION_DAYS_DV);
			// A new list is built and filled one element at a time, so the bean does not hold on
			// to the caller's JSONArray.
			dataRepository.xnodes = new ArrayList<String>();
			JSONArray jXNodes = json.getJSONArray("xnodes");
			for (int i = 0; i < jXNodes.length(); i++) {
				dataRepository.xnodes.add(jXNodes.getString(i));
			}

			return dataRepository;
		}

		/**
		 * Lenient loader. No key is required: missing string keys give null and missing typed keys
		 * give the class defaults. A value that cannot be converted to boolean or int makes the
		 * configuration throw.
		 */
		public static DataRepositoryBean load(SubnodeConfiguration subnodeConf) throws Exception {

			DataRepositoryBean dataRepository = new DataRepositoryBean();
			
			dataRepository.repository_name = subnodeConf.getString("repository_name");
			dataRepository.repository_state = subnodeConf.getString("repository_state");
			dataRepository.repository_type = subnodeConf.getString("repository_type");
			dataRepository.description = subnodeConf.getString("description");
			dataRepository.container_name = subnodeConf.getString("container_name");
			
			dataRepository.is_legacy = subnodeConf.getBoolean("is_legacy", IS_LEGACY_DV);
			dataRepository.legacy_table_name = subnodeConf.getString("legacy_table_name");
			dataRepository.schema_name = subnodeConf.getString("schema_name");
			dataRepository.store_raw_data = subnodeConf.getBoolean("store_raw_data", STORE_RAW_DATA_DV);
			dataRepository.contains_duplicate= subnodeConf.getBoolean("contains_duplicate", CONTAINS_DUPLICATE_DV);
			dataRepository.block_prefix = subnodeConf.getString("block_prefix");
			dataRepository.block_main_hot_count = subnodeConf.getInt("block_main_hot_count", BLOCK_MAIN_HOT_COUNT_DV);
			dataRepository.block_main_hot_refresh_interval = subnodeConf.getInt("block_main_hot_refresh_interval", BLOCK_MAIN_HOT_REFRESH_INTERVAL_DV);
			dataRepository.block_main_hot_rotation_type = subnodeConf.getString("block_main_hot_rotation_type", BLOCK_MAIN_HOT_ROTATION_TYPE_DV);
			dataRepository.block_main_hot_rotation_size = subnodeConf.getInt("block_main_hot_rotation_size", BLOCK_MAIN_HOT_ROTATION_SIZE_DV);
			dataRepository.block_main_hot_rotation_period = subnodeConf.getString("block_main_hot_rotation_period", BLOCK_MAIN_HOT_ROTATION_PERIOD_DV);
			dataRepository.block_main_retention_days = subnodeConf.getInt("block_main_retention_days", BLOCK_MAIN_RETENTION_DAYS_DV);
			dataRepository.block_frozen_s1_retention_days = subnodeConf.getInt("block_frozen_s1_retention_days", BLOCK_FROZEN_S1_RETENTION_DAYS_DV);
			dataRepository.block_frozen_retention_days = subnodeConf.getInt("block_frozen_s2_retention_days", BLOCK_FROZEN_RETENTION_DAYS_DV);
			dataRepository.block_defrost_retention_days = subnodeConf.getInt("block_defrost_retention_days", BLOCK_DEFROST_RETENTION_DAYS_DV);
			dataRepository.block_grace_retention_days = subnodeConf.getInt("block_grace_retention_days", BLOCK_GRACE_RETENTION_DAYS_DV);
			// getStringArray returns an empty array when the key is absent. The copy into an
			// ArrayList gives a list that can be changed, unlike the fixed-size result of
			// Arrays.asList.
			dataRepository.xnodes = new ArrayList<>(Arrays.asList(subnodeConf.getStringArray("xnodes")));
			
			return dataRepository;
		}

		/**
		 * Writes every field into the given section with setProperty, which replaces any value
		 * already there. It returns the same section object.
		 */
		public SubnodeConfiguration updateToConf(SubnodeConfiguration subnodeConf) throws JSONException {
			
			subnodeConf.setProperty("repository_name", repository_name);
			subnodeConf.setProperty("repository_state", repository_state);
			subnodeConf.setProperty("repository_type", repository_type);
			subnodeConf.setProperty("description", description);
			subnodeConf.setProperty("container_name", container_name);
			
			subnodeConf.setProperty("is_legacy", is_legacy);
			subnodeConf.setProperty("legacy_table_name", legacy_table_name);
			subnodeConf.setProperty("schema_name", schema_name);
			subnodeConf.setProperty("store_raw_data", store_raw_data);
			subnodeConf.setProperty("contains_duplicate", contains_duplicate);
			subnodeConf.setProperty("block_prefix", block_prefix);
			subnodeConf.setProperty("block_main_hot_count", block_main_hot_count);
			subnodeConf.setProperty("block_main_hot_refresh_interval", block_main_hot_refresh_interval);
			subnodeConf.setProperty("block_main_hot_rotation_type", block_main_hot_rotation_type);
			subnodeConf.setProperty("block_main_hot_rotation_size", block_main_hot_rotation_size);
			subnodeConf.setProperty("block_main_hot_rotation_period", block_main_hot_rotation_period);
			subnodeConf.setProperty("block_main_retention_days", block_main_retention_days);
			subnodeConf.setProperty("block_frozen_s1_retention_days", block_frozen_s1_retention_days);
			// Written under the s2 key, which both loaders read back into
			// block_frozen_retention_days.
			subnodeConf.setProperty("block_frozen_s2_retention_days", block_frozen_retention_days);
			subnodeConf.setProperty("block_defrost_retention_days", block_defrost_retention_days);
			subnodeConf.setProperty("block_grace_retention_days", block_grace_retention_days);
			// The whole list is passed as one property value, and load(SubnodeConfiguration) reads
			// it back with getStringArray.
			subnodeConf.setProperty("xnodes", xnodes);

			return subnodeConf;
		}

		/**
		 * Copies only some fields. The repository name, type, container name, schema name,
		 * rotation period and the frozen, defrost and grace retention values keep their current
		 * values.
		 */
		public void update(DataRepositoryBean repositoryBean) throws Exception {

			//update optional values alone
			this.repository_state = repositoryBean.repositoryState();
			this.description = repositoryBean.description();
		
			this.is_legacy = repositoryBean.isLegacy();
			this.legacy_table_name = repositoryBean.legacyTableName();
			this.store_raw_data = repositoryBean.storeRawData();
			this.contains_duplicate = repositoryBean.containsDuplicate();
			this.block_prefix = repositoryBean.blockPrefix();
			this.block_main_hot_count = repositoryBean.blockMainHotCount();
			this.block_main_hot_refresh_interval = repositoryBean.blockMainHotRefreshInterval();
			this.block_main_hot_rotation_type = repositoryBean.blockMainHotRotationType();
			this.block_main_hot_rotation_size = repositoryBean.blockMainHotRotationSize();
			this.block_main_retention_days = repositoryBean.blockMainRetentionDays();
			// nodes() returns the other bean's list itself, so after this call both beans refer to
			// the same list object.
			this.xnodes = repositoryBean.nodes();
		}

		/**
		 * Each key present in repositoryObj replaces the matching field, and each absent key keeps
		 * the current value, which is passed as the opt default. Unlike
		 * update(DataRepositoryBean), every field can change here, including repository_name.
		 */
		public void update(JSONObject repositoryObj) throws Exception {

			//update values
			//mandatory values
			this.repository_name = repositoryObj.optString("repository_name", repository_name);
			this.repository_state = repositoryObj.optString("repository_state", repository_state);
			this.repository_type = repositoryObj.optString("repository_type", repository_type);
			this.description = repositoryObj.optString("description", description);
			this.container_name = repositoryObj.optString("container_name", container_name);
			
			this.is_legacy = repositoryObj.optBoolean("is_legacy", is_legacy);
			this.legacy_table_name = repositoryObj.optString("legacy_table_name", legacy_table_name);
			this.schema_name = repositoryObj.optString("schema_name", schema_name);
			this.store_raw_data = repositoryObj.optBoolean("store_raw_data", store_raw_data);
			this.contains_duplicate = repositoryObj.optBoolean("contains_duplicate", contains_duplicate);
			this.block_prefix = repositoryObj.optString("block_prefix", block_prefix);
			this.block_main_hot_count = repositoryObj.optInt("block_main_hot_count", block_main_hot_count);
			this.block_main_hot_refresh_interval = repositoryObj.optInt("block_main_hot_refresh_interval", block_main_hot_refresh_interval);
			this.block_main_hot_rotation_type = repositoryObj.optString("block_main_hot_rotation_type", block_main_hot_rotation_type);
			this.block_main_hot_rotation_size = repositoryObj.optInt("block_main_hot_rotation_size", block_main_hot_rotation_size);
			this.block_main_hot_rotation_period = repositoryObj.optString("block_main_hot_rotation_period", block_main_hot_rotation_period);
			this.block_main_retention_days = repositoryObj.optInt("block_main_retention_days", block_main_retention_days);
			this.block_frozen_s1_retention_days = repositoryObj.optInt("block_frozen_s1_retention_days", block_frozen_s1_retention_days);
			this.block_frozen_retention_days = repositoryObj.optInt("block_frozen_s2_retention_days", block_frozen_retention_days);
			this.block_defrost_retention_days = repositoryObj.optInt("block_defrost_retention_days", block_defrost_retention_days);
			this.block_grace_retention_days = repositoryObj.optInt("block_grace_retention_days", block_grace_retention_days);
			
			JSONArray jXNodes = repositoryObj.optJSONArray("xnodes");
			// The node list is replaced only by a non-empty array, so an empty or missing xnodes
			// leaves the current nodes in place.
			if(jXNodes != null && jXNodes.length() > 0) {
				this.xnodes = new ArrayList<String>();
				for (int i = 0; i < jXNodes.length(); i++) {
					this.xnodes.add(jXNodes.getString(i));
				}
			}
		}

		/**
		 * Uses the same keys that load(JSONObject) reads. Under org.json, put with a null value
		 * leaves the key out, so null fields are missing from the output.
		 */
		public JSONObject toJSON() throws JSONException {

			JSONObject json = new JSONObject();
			
			json.put("repository_name", repository_name);
			json.put("repository_state", repository_state);
			json.put("repository_type", repository_type);
			json.put("description", description);
			json.put("container_name", container_name);
			json.put("is_legacy", is_legacy);
			
			json.put("legacy_table_name", legacy_table_name);
			json.put("schema_name", schema_name);
			json.put("store_raw_data", store_raw_data);
			json.put("contains_duplicate", contains_duplicate);
			json.put("block_prefix", block_prefix);
			json.put("block_main_hot_count", block_main_hot_count);
			json.put("block_main_hot_refresh_interval", block_main_hot_refresh_interval);
			json.put("block_main_hot_rotation_type", block_main_hot_rotation_type);
			json.put("block_main_hot_rotation_size", block_main_hot_rotation_size);
			json.put("block_main_hot_rotation_period", block_main_hot_rotation_period);
			json.put("block_main_retention_days", block_main_retention_days);
			json.put("block_frozen_s1_retention_days", block_frozen_s1_retention_days);
			json.put("block_frozen_s2_retention_days", block_frozen_retention_days);
			json.put("block_defrost_retention_days", block_defrost_retention_days);
			json.put("block_grace_retention_days", block_grace_retention_days);
			// The list is wrapped in a new JSONArray so that xnodes appears as a JSON array and
			// not as an object.
			json.put("xnodes", new JSONArray(xnodes));

			return json;
		}

		/**
		 * Writes a multi-line, per-field block. The node list is not included.
		 */
		public void logDataRepositoryInfo() {
			LOGGER.info("------------------------------------------------");
			LOGGER.info(" DATA REPOSITORY - " + repository_name);
			LOGGER.info("------------------------------------------------");
			LOGGER.info(" # repository_state :: " + repository_state);
			LOGGER.info(" # repository_type :: " + repository_type);
			LOGGER.info(" # description :: " + description);
			LOGGER.info(" # container_name :: " + container_name);
			LOGGER.info(" # is_legacy :: " + is_legacy);
			LOGGER.info(" # legacy_table_name :: " + legacy_table_name);
			LOGGER.info(" # schema_name :: " + schema_name);
			LOGGER.info(" # store_raw_data :: " + store_raw_data);
			LOGGER.info(" # contains_duplicate :: " + contains_duplicate);
			LOGGER.info(" # block_prefix :: " + block_prefix);
			LOGGER.info(" # block_main_hot_count :: " + block_main_hot_count);
			LOGGER.info(" # block_main_hot_refresh_interval :: " + block_main_hot_refresh_interval);
			LOGGER.info(" # block_main_hot_rotation_type :: " + block_main_hot_rotation_type);
			LOGGER.info(" # block_main_hot_rotation_size :: " + block_main_hot_rotation_size);
			LOGGER.info(" # block_main_hot_rotation_period :: " + block_main_hot_rotation_period);
			LOGGER.info(" # block_main_retention_days :: " + block_main_retention_days);
			LOGGER.info(" # block_frozen_s1_retention_days :: " + block_frozen_s1_retention_days);
			LOGGER.info(" # block_frozen_retention_days :: " + block_frozen_retention_days);
			LOGGER.info(" # block_defrost_retention_days :: " + block_defrost_retention_days);
			LOGGER.info(" # block_grace_retention_days :: " + block_grace_retention_days);


			LOGGER.info("------------------------------------------------");
		}

		/**
		 * Writes a single line with name, type, state, schema, the hot-block settings and the five
		 * retention values separated by slashes. Description, container name, legacy settings,
		 * block prefix and nodes are left out.
		 */
		public void logMinDataRepositoryInfo() {
			
			LOGGER.info("[ REPO : " + repository_name + "(" + repository_type + ") - " + repository_state + "]"
						+ " [schema_name : " + schema_name + "]"
						+ " [store_raw_data : " + store_raw_data + "]"
						+ " [contains_duplicate : " + contains_duplicate + "]"
						+ " [block_main_hot count/refresh_interval/rotation_type/rotation_size/rotation_period : " + block_main_hot_count + "/" 
																													  + block_main_hot_refresh_interval + "/"
																													  + block_main_hot_rotation_type + "/"
																													  + block_main_hot_rotation_size + "/"
																													  + block_main_hot_rotation_period
																													  + "]"
						+ " [block_retention_days main/frozen_s1/frozen_s2/defrost/grace : " + block_main_retention_days + "/" 
																							+ block_frozen_s1_retention_days + "/" 
																							+ block_frozen_retention_days + "/"
																						 	+ block_defrost_retention_days + "/"
																						 	+ block_grace_retention_days
																						 	 + "]"
		);
			
		}
	}
	
}
