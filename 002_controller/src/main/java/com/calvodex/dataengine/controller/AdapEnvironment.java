/*
 * Resolves the controller's configuration paths under the product.home system property, requires
 * the node conf file to exist, creates an empty repository file when it is missing, and reads the
 * engine kind from the conf file into DE_ENGINE. initialize must run before anything reads the
 * resolved settings, and it logs each resolved value.
 */
package com.calvodex.dataengine.controller;

import com.calvodex.dataengine.commons.file.PropertiesFileUtil;
import com.calvodex.dataengine.commons.utils.Setting;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.logging.Logger;

/**
 * The controller's settings, resolved by initialize() from the product home (system property
 * product.home):
 * <pre>
 *   ${product.home}/conf/dataengine.conf                                node conf file, must exist;
 *                                                                       key de.engine = xnode|elastic (default xnode)
 *   ${product.home}/conf/datarepository/datarepositories.conf           repository INI file, created when absent
 *   ${product.home}/conf/datarepository/schema/                         repository schemas, one &lt;schema&gt;.json each
 * </pre>
 */
public class AdapEnvironment {

    private static final Logger LOGGER = Logger.getLogger("DataEngineLogger");

    /**
     * Only this key is read from dataengine.conf; the other three just name the path settings.
     */
    public static final String DE_ENGINE_KEY = "de.engine";
    public static final String DE_E_CONF_FILE_KEY = "de.e.conf_file";
    public static final String DE_E_DR_CONF_FILE_KEY = "de.e.dr.conf_file";
    public static final String DE_E_DR_SCHEMA_DIR_KEY = "de.e.dr.schema_dir";

    /**
     * initialize passes this default of xnode to the conf lookup for a missing key.
     */
    public static final Setting<String> DE_ENGINE = Setting.stringSetting(DE_ENGINE_KEY, "xnode");

    /**
     * Defaults are relative paths; initialize replaces each with one under ${product.home}/conf.
     */
    public static final Setting<Path> DE_E_CONF_FILE = Setting.pathSetOnceSetting(DE_E_CONF_FILE_KEY, Paths.get("conf", "dataengine.conf"));
    public static final Setting<Path> DE_E_DR_CONF_FILE = Setting.pathSetOnceSetting(DE_E_DR_CONF_FILE_KEY, Paths.get("conf", "datarepository", "datarepositories.conf"));
    public static final Setting<Path> DE_E_DR_SCHEMA_DIR = Setting.pathSetOnceSetting(DE_E_DR_SCHEMA_DIR_KEY, Paths.get("conf", "datarepository", "schema"));

    public static void initialize() throws Exception {
        String homeDir = System.getProperty("product.home");
        // Everything below is resolved from this directory, so startup stops here without it.
        if (homeDir == null) {
            throw new RuntimeException("product.home property not set!");
        }
        Path confDir = Paths.get(homeDir).resolve("conf");
        // The paths are set before the existence check, so they are recorded even when initialize
        // then throws.
        DE_E_CONF_FILE.set(confDir.resolve("dataengine.conf"));
        DE_E_DR_CONF_FILE.set(confDir.resolve("datarepository").resolve("datarepositories.conf"));
        DE_E_DR_SCHEMA_DIR.set(confDir.resolve("datarepository").resolve("schema"));

        File confFile = DE_E_CONF_FILE.value().toFile();
        // A missing conf file is fatal because DE_ENGINE is read from it below.
        if (!confFile.exists()) {
            throw new FileNotFoundException("EXCEPTION : " + confFile.getAbsolutePath() + " file not found!");
        }

        // The repository file starts empty (no repositories) on a fresh install.
        File drConfFile = DE_E_DR_CONF_FILE.value().toFile();
        if (!drConfFile.exists()) {
            // createNewFile does not make folders, so any missing parent folders are created
            // first.
            drConfFile.getParentFile().mkdirs();
            drConfFile.createNewFile();
        }

        PropertiesFileUtil.PropertiesFileHandle propFileHandler = PropertiesFileUtil.getPropertiesFileHandle(confFile.getAbsolutePath(), false);
        // Whatever value the file holds is stored as read; no check limits it to xnode or elastic.
        DE_ENGINE.set(propFileHandler.getString(DE_ENGINE_KEY, DE_ENGINE.getDefaultValue()));

        // %40s right-aligns each label in 40 characters, so the values line up in the log.
        LOGGER.info(String.format("%40s : %s", "PRODUCT_HOME_DIR", homeDir));
        LOGGER.info(String.format("%40s : %s", "DE_ENGINE", DE_ENGINE.value()));
        LOGGER.info(String.format("%40s : %s", "DE_E_CONF_FILE", DE_E_CONF_FILE.value()));
        LOGGER.info(String.format("%40s : %s", "DE_E_DR_CONF_FILE", DE_E_DR_CONF_FILE.value()));
        LOGGER.info(String.format("%40s : %s", "DE_E_DR_SCHEMA_DIR", DE_E_DR_SCHEMA_DIR.value()));
    }
}
