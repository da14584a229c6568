/*
 * Reads and writes Java properties files through Apache Commons Configuration builders, and also
 * loads one with plain java.util.Properties. The static helpers each open the file and do a single
 * job: updateProperties writes a map of values and saves, while both typed getProperties overloads
 * return only the requested keys that exist, each converted by a type name. PropertiesFileHandle
 * keeps one builder and its loaded configuration open, so callers can make several reads and edits
 * and then write them all in one saveFile call.
 */
package com.calvodex.dataengine.commons.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import org.apache.commons.configuration2.Configuration;
import org.apache.commons.configuration2.FileBasedConfiguration;
import org.apache.commons.configuration2.PropertiesConfiguration;
import org.apache.commons.configuration2.builder.BuilderParameters;
import org.apache.commons.configuration2.builder.FileBasedConfigurationBuilder;
import org.apache.commons.configuration2.builder.fluent.Parameters;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class PropertiesFileUtil {

    private static final Logger LOGGER = LogManager.getLogger("XNode");

    /**
     * The returned handle loads the configuration in its constructor, and its edits stay in memory
     * until saveFile is called on it.
     */
    public static PropertiesFileHandle getPropertiesFileHandle(String filePath, boolean createIfNotExists) throws Exception {
        return new PropertiesFileHandle(filePath, createIfNotExists);
    }

    /**
     * Sets every entry of updateParams as a property, overwriting earlier values for those keys
     * and keeping all other keys, then writes the whole configuration back to filePath.
     */
    public static void updateProperties(String filePath, HashMap<String, String> updateParams) throws Exception {
        File file = new File(filePath);
        // Creates an empty file only when none exists, so the builder has a file to load on first
        // use; an existing file is left untouched.
        file.createNewFile();
        Parameters params = new Parameters();
        FileBasedConfigurationBuilder<FileBasedConfiguration> builder = new FileBasedConfigurationBuilder<FileBasedConfiguration>(PropertiesConfiguration.class).configure(params.properties().setFile(file));
        Configuration config = builder.getConfiguration();
        for (String key : updateParams.keySet()) {
            config.setProperty(key, updateParams.get(key));
        }
        // Without this save the new values would stay only in the in-memory configuration and be
        // lost when the method returns.
        builder.save();
    }

    /**
     * Each element of getParams must be an object with string fields "key" and "data_type", and
     * org.json throws if either is missing. Keys absent from the file and unknown type names are
     * skipped, so the result can be smaller than the request. For example,
     * [{"key":"port","data_type":"int"}] against a file holding port=8080 gives {port=8080}, with
     * an Integer value.
     */
    public static HashMap<String, Object> getProperties(String filePath, JSONArray getParams) throws Exception {
        HashMap<String, Object> valueParams = new HashMap<>();
        Parameters params = new Parameters();
        FileBasedConfigurationBuilder<FileBasedConfiguration> builder = new FileBasedConfigurationBuilder<FileBasedConfiguration>(PropertiesConfiguration.class).configure(params.properties().setFileName(filePath));
        Configuration config = builder.getConfiguration();
        int len = getParams.length();
        for (int i = 0; i < len; i++) {
            JSONObject paramObj = getParams.getJSONObject(i);
            if (config.containsKey(paramObj.getString("key"))) {
                // Type names must match exactly and are case-sensitive: "string", "int", "long",
                // "boolean" or "array", and "array" gives back a List.
                if (paramObj.getString("data_type").equals("string")) {
                    valueParams.put(paramObj.getString("key"), config.getString(paramObj.getString("key")));
                } else if (paramObj.getString("data_type").equals("int")) {
                    valueParams.put(paramObj.getString("key"), config.getInt(paramObj.getString("key")));
                } else if (paramObj.getString("data_type").equals("long")) {
                    valueParams.put(paramObj.getString("key"), config.getLong(paramObj.getString("key")));
                } else if (paramObj.getString("data_type").equals("boolean")) {
                    valueParams.put(paramObj.getString("key"), config.getBoolean(paramObj.getString("key")));
                } else if (paramObj.getString("data_type").equals("array")) {
                    valueParams.put(paramObj.getString("key"), config.getList(paramObj.getString("key")));
                }
            }
        }
        return valueParams;
    }

    /**
     * Does the same lookup as the JSONArray overload, but takes the request as a map from each key
     * to its type name.
     */
    public static HashMap<String, Object> getProperties(String filePath, HashMap<String, String> dataTypes) throws Exception {
        HashMap<String, Object> valueParams = new HashMap<>();
        Parameters params = new Parameters();
        FileBasedConfigurationBuilder<FileBasedConfiguration> builder = new FileBasedConfigurationBuilder<FileBasedConfiguration>(PropertiesConfiguration.class).configure(params.properties().setFileName(filePath));
        Configuration config = builder.getConfiguration();
        for (String key : dataTypes.keySet()) {
            // Absent keys are left out of the result rather than mapped to null.
            if (config.containsKey(key)) {
                if (dataTypes.get(key).equals("string")) {
                    valueParams.put(key, config.getString(key));
                } else if (dataTypes.get(key).equals("int")) {
                    valueParams.put(key, config.getInt(key));
                } else if (dataTypes.get(key).equals("long")) {
                    valueParams.put(key, config.getLong(key));
                } else if (dataTypes.get(key).equals("boolean")) {
                    valueParams.put(key, config.getBoolean(key));
                } else if (dataTypes.get(key).equals("array")) {
                    valueParams.put(key, config.getList(key));
                }
            }
        }
        return valueParams;
    }

    /**
     * Loads the file with java.util.Properties instead of Commons Configuration. Any failure, such
     * as a missing file, is printed and not thrown, and an empty or partly filled Properties is
     * returned.
     */
    public static Properties getProperties(String fileName) {
        Properties props = new Properties();
        try (FileInputStream fis = new FileInputStream(fileName)) {
            props.load(fis);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return props;
    }

    /**
     * Holds one builder and the configuration it loaded, so every read and edit acts on the same
     * in-memory copy and saveFile writes that copy back to filePath.
     */
    public static class PropertiesFileHandle {

        private String filePath;
        private FileBasedConfigurationBuilder<FileBasedConfiguration> builder;
        private PropertiesConfiguration config;

        /**
         * The file is read once, here, and later changes to it on disk are not reflected in
         * config.
         */
        private PropertiesFileHandle(String filePath, boolean createIfNotExists) throws Exception {
            this.filePath = filePath;
            // Creating an empty file first lets a handle be opened on a path that has no file yet.
            if (createIfNotExists) {
                new File(this.filePath).createNewFile();
            }
            Parameters params = new Parameters();
            this.builder = new FileBasedConfigurationBuilder<FileBasedConfiguration>(PropertiesConfiguration.class).configure(params.properties().setFileName(filePath));
            this.config = (PropertiesConfiguration) this.builder.getConfiguration();
        }

        /**
         * Changes only the in-memory configuration; nothing reaches the file until saveFile runs.
         */
        public void updateProperty(String key, String value) throws IOException {
            this.config.setProperty(key, value);
        }

        public void saveFile() throws Exception {
            LOGGER.info("Going to save file - " + filePath);
            this.builder.save();
            LOGGER.info("Successfully saved file - " + filePath);
        }

        public Object getProperty(String key) {
            return this.config.getProperty(key);
        }

        public String getString(String key, String defaultValue) {
            return this.config.getString(key, defaultValue);
        }

        /**
         * The containsKey check returns defaultValue for an absent key instead of calling the
         * getter that has no default. A value that is present but not a number still fails
         * conversion. The boxed type lets callers pass null as the default.
         */
        public Integer getInt(String key, Integer defaultValue) {
            if (this.config.containsKey(key)) {
                return this.config.getInt(key);
            }
            return defaultValue;
        }

        /**
         * Handles an absent key the same way as getInt.
         */
        public Long getLong(String key, Long defaultValue) {
            if (this.config.containsKey(key)) {
                return this.config.getLong(key);
            }
            return defaultValue;
        }

        /**
         * Handles an absent key the same way as getInt.
         */
        public Boolean getBoolean(String key, Boolean defaultValue) {
            if (this.config.containsKey(key)) {
                return this.config.getBoolean(key);
            }
            return defaultValue;
        }

        public List<Object> getList(String key) {
            return this.config.getList(key);
        }

        public String[] getStringArray(String key) {
            return this.config.getStringArray(key);
        }

        public void clearProperty(String key) {
            this.config.clearProperty(key);
        }

        public void clear() {
            this.config.clear();
        }

        /**
         * Sets how many blank lines are written before this key when the file is next saved.
         */
        public void setBlancLinesBefore(String key, int number) {
            this.config.getLayout().setBlancLinesBefore(key, number);
        }

        /**
         * Attaches a comment that is written with this key on the next save.
         */
        public void setComment(String key, String comment) {
            this.config.getLayout().setComment(key, comment);
        }
    }

}
