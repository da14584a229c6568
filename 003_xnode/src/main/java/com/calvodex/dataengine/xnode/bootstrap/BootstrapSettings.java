/*
 * Declares the XNode bootstrap configuration as property-key strings paired with typed Setting
 * objects and their defaults. Most path defaults form a tree rooted at the home directory. Each
 * derived default is built from another setting's getDefaultValue() once, when the interface
 * initializes. File settings combine a directory default with a separate file-name setting's
 * default. The rest are scalar defaults, mostly made with set-once factories; a few use plain
 * factories.
 */
package com.calvodex.dataengine.xnode.bootstrap;

import com.calvodex.dataengine.commons.utils.DateTimeUnit;
import com.calvodex.dataengine.commons.utils.Setting;

import java.nio.file.Path;
import java.nio.file.Paths;

public interface BootstrapSettings
{
	/**
	 * Each key here is handed to one Setting declared further down, so a renamed key changes the
	 * property name that setting answers to.
	 */
	String XNODE_HOME_DIR_KEY = "xnode.home";
	String XNODE_BIN_DIR_KEY = "xnode.bin_dir";
	String XNODE_DB_DIR_KEY = "xnode.db_dir";
	String XNODE_LIB_DIR_KEY = "xnode.lib_dir";
	String XNODE_DATA_MAIN_DIR_KEY = "xnode.data_main_dir";
	String XNODE_DATA_ARCHIVE_DIR_KEY = "xnode.data_archive_dir";
	String XNODE_LOGS_DIR_KEY = "xnode.logs_dir";
	String XNODE_CONF_DIR_KEY = "xnode.conf_dir";
	String XNODE_DR_CONF_DIR_KEY = "xnode.dr.conf_dir";
	String XNODE_DR_SCHEMA_DIR_KEY = "xnode.dr.schema_dir";
	String XNODE_SCHEDULER_CONF_DIR_KEY = "xnode.scheduler.conf_dir";
	String XNODE_CONF_FILE_NAME_KEY = "xnode.conf_file_name";
	String XNODE_CONF_FILE_KEY = "xnode.conf_file";
	String XNODE_DR_CONF_FILE_NAME_KEY = "xnode.dr.conf_file_name";
	String XNODE_DR_CONF_FILE_KEY = "xnode.dr.conf_file";
	String XNODE_DR_ARCHIVE_LOCATIONS_CONF_FILE_NAME_KEY = "xnode.dr.archive_locations.conf_file_name";
	String XNODE_DR_ARCHIVE_LOCATIONS_CONF_FILE_KEY = "xnode.dr.archive_locations.conf_file";
	String XNODE_DR_ARCHIVE_ZIP_PASSWORD_KEY = "xnode.dr.archive.zip_password";
	String XNODE_MEMORY_LOCK_KEY = "xnode.memory_lock";
	String XNODE_ADD_SHUTDOWN_HOOK_KEY = "xnode.add_shutdown_hook";
	String XNODE_HOST_PROCESSOR_COUNT_KEY = "xnode.host.processor_count";
	String XNODE_START_TYPE_KEY = "xnode.start_type";
	String XNODE_LOGS_JAVA_PID_COUNT_KEY = "xnode.logs.java_pid_count";
	String XNODE_DB_STORE_DBNAME_KEY = "xnode.db.store.dbname";
	String XNODE_DB_STORE_DBADAPTER_KEY = "xnode.db.store.dbadapter";
	String XNODE_DB_STORE_USERNAME_KEY = "xnode.db.store.username";	
	String XNODE_DB_STORE_PASSWORD_KEY = "xnode.db.store.password";
	String XNODE_DB_REPAIR_ON_STARTUP_KEY = "xnode.db.repair_on_startup";
	String XNODE_DE_RESTART_BLOCKING_QUEUE_TIMEOUT_KEY = "xnode.de_restart.blocking_queue_timeout";
	String XNODE_DE_RESTART_COMMIT_FAILURE_THRESHOLD_KEY = "xnode.de_restart.commit_failure_threshold";
	String XNODE_DE_RESTART_DAILY_RESTART_THRESHOLD_KEY = "xnode.de_restart.restarts_threshold";
	String XNODE_DE_RESTART_STATUS_KEY = "xnode.de_restart.status";
	String XNODE_DB_STORE_BACKUP_RETENTION_KEY = "xnode.db.store.backup_retention";

	/**
	 * Root of the path defaults below. It must stay declared before them, because interface fields
	 * initialize in textual order and an earlier read would see null.
	 */
	Setting<Path> XNODE_HOME_DIR = Setting.pathSetOnceSetting(XNODE_HOME_DIR_KEY, Paths.get("C:\\Program Files (x86)\\Acme Corp\\Acme Server\\apps\\dataengine-xnode"));
	/**
	 * This default is a fixed Path built once at interface initialization from the home default
	 * plus "bin". It is not recomputed from whatever value XNODE_HOME_DIR is later given.
	 */
	Setting<Path> XNODE_BIN_DIR = Setting.pathSetOnceSetting(XNODE_BIN_DIR_KEY, XNODE_HOME_DIR.getDefaultValue().resolve("bin"));
	Setting<Path> XNODE_DB_DIR = Setting.pathSetOnceSetting(XNODE_DB_DIR_KEY, XNODE_HOME_DIR.getDefaultValue().resolve("db"));
	Setting<Path> XNODE_LIB_DIR = Setting.pathSetOnceSetting(XNODE_LIB_DIR_KEY, XNODE_HOME_DIR.getDefaultValue().resolve("lib"));

	Setting<Path> XNODE_CONF_DIR = Setting.pathSetOnceSetting(XNODE_CONF_DIR_KEY, XNODE_HOME_DIR.getDefaultValue().resolve("conf"));
	/**
	 * Chained defaults: datarepository under conf, then schema under that, giving
	 * home/conf/datarepository/schema. Each link reads the previous setting's default, so these
	 * three must keep this order.
	 */
	Setting<Path> XNODE_DR_CONF_DIR = Setting.pathSetOnceSetting(XNODE_DR_CONF_DIR_KEY, XNODE_CONF_DIR.getDefaultValue().resolve("datarepository"));
	Setting<Path> XNODE_DR_SCHEMA_DIR = Setting.pathSetOnceSetting(XNODE_DR_SCHEMA_DIR_KEY, XNODE_DR_CONF_DIR.getDefaultValue().resolve("schema"));
	Setting<Path> XNODE_SCHEDULER_CONF_DIR = Setting.pathSetOnceSetting(XNODE_SCHEDULER_CONF_DIR_KEY, XNODE_CONF_DIR.getDefaultValue().resolve("scheduler"));

	/**
	 * Both data directories share a "data" parent: home/data/main here and home/data/archive
	 * below.
	 */
	Setting<Path> XNODE_DATA_MAIN_DIR = Setting.pathSetOnceSetting(XNODE_DATA_MAIN_DIR_KEY, XNODE_HOME_DIR.getDefaultValue().resolve("data").resolve("main"));
	Setting<Path> XNODE_DATA_ARCHIVE_DIR = Setting.pathSetOnceSetting(XNODE_DATA_ARCHIVE_DIR_KEY, XNODE_HOME_DIR.getDefaultValue().resolve("data").resolve("archive"));

	Setting<Path> XNODE_LOGS_DIR = Setting.pathSetOnceSetting(XNODE_LOGS_DIR_KEY, XNODE_HOME_DIR.getDefaultValue().resolve("logs"));

	Setting<String> XNODE_CONF_FILE_NAME = Setting.stringSetOnceSetting(XNODE_CONF_FILE_NAME_KEY, "dataengine-xnode.conf");
	/**
	 * Joins two defaults, the conf directory and the file name, giving
	 * home/conf/dataengine-xnode.conf. The name setting must be declared first. Changing only the
	 * name setting later does not change this already-built default.
	 */
	Setting<Path> XNODE_CONF_FILE = Setting.pathSetOnceSetting(XNODE_CONF_FILE_KEY, XNODE_CONF_DIR.getDefaultValue().resolve(XNODE_CONF_FILE_NAME.getDefaultValue()));

	Setting<String> XNODE_DR_CONF_FILE_NAME = Setting.stringSetOnceSetting(XNODE_DR_CONF_FILE_NAME_KEY, "datarepositories.conf");
	/**
	 * Resolved under the data-repository conf directory, so the default is
	 * home/conf/datarepository/datarepositories.conf.
	 */
	Setting<Path> XNODE_DR_CONF_FILE = Setting.pathSetOnceSetting(XNODE_DR_CONF_FILE_KEY, XNODE_DR_CONF_DIR.getDefaultValue().resolve(XNODE_DR_CONF_FILE_NAME.getDefaultValue()));

	Setting<String> XNODE_DR_ARCHIVE_LOCATIONS_CONF_FILE_NAME = Setting.stringSetOnceSetting(XNODE_DR_ARCHIVE_LOCATIONS_CONF_FILE_NAME_KEY, "archive-locations.conf");
	/**
	 * Same pattern as the repository file: home/conf/datarepository/archive-locations.conf.
	 */
	Setting<Path> XNODE_DR_ARCHIVE_LOCATIONS_CONF_FILE = Setting.pathSetOnceSetting(XNODE_DR_ARCHIVE_LOCATIONS_CONF_FILE_KEY, XNODE_DR_CONF_DIR.getDefaultValue().resolve(XNODE_DR_ARCHIVE_LOCATIONS_CONF_FILE_NAME.getDefaultValue()));

	/**
	 * Built with stringSetting rather than a set-once factory, as are the store username and
	 * password, the repair flag and the restart status.
	 */
	Setting<String> XNODE_DR_ARCHIVE_ZIP_PASSWORD = Setting.stringSetting(XNODE_DR_ARCHIVE_ZIP_PASSWORD_KEY, "");

	Setting<Boolean> XNODE_MEMORY_LOCK = Setting.boolSetOnceSetting(XNODE_MEMORY_LOCK_KEY, true);

	Setting<Boolean> XNODE_ADD_SHUTDOWN_HOOK = Setting.boolSetOnceSetting(XNODE_ADD_SHUTDOWN_HOOK_KEY, true);

	Setting<Integer> XNODE_HOST_PROCESSOR_COUNT = Setting.intSetOnceSetting(XNODE_HOST_PROCESSOR_COUNT_KEY, 1);

	Setting<Integer> XNODE_START_TYPE = Setting.intSetOnceSetting(XNODE_START_TYPE_KEY, 0);

	Setting<Integer> XNODE_LOGS_JAVA_PID_COUNT = Setting.intSetOnceSetting(XNODE_LOGS_JAVA_PID_COUNT_KEY, 2);

	Setting<String> XNODE_DB_STORE_DBNAME = Setting.stringSetOnceSetting(XNODE_DB_STORE_DBNAME_KEY, "store");
	Setting<String> XNODE_DB_STORE_DBADAPTER = Setting.stringSetOnceSetting(XNODE_DB_STORE_DBADAPTER_KEY, "hsqldb");
	Setting<String> XNODE_DB_STORE_USERNAME = Setting.stringSetting(XNODE_DB_STORE_USERNAME_KEY, "");
	Setting<String> XNODE_DB_STORE_PASSWORD = Setting.stringSetting(XNODE_DB_STORE_PASSWORD_KEY, "");
	Setting<Boolean> XNODE_DB_REPAIR_ON_STARTUP = Setting.boolSetting(XNODE_DB_REPAIR_ON_STARTUP_KEY, false);

	Setting<Integer> XNODE_DE_RESTART_BLOCKING_QUEUE_TIMEOUT = Setting.intSetOnceSetting(XNODE_DE_RESTART_BLOCKING_QUEUE_TIMEOUT_KEY, 5);
	Setting<Integer> XNODE_DE_RESTART_COMMIT_FAILURE_THRESHOLD = Setting.intSetOnceSetting(XNODE_DE_RESTART_COMMIT_FAILURE_THRESHOLD_KEY, 2000);
	Setting<Integer> XNODE_DE_RESTART_DAILY_RESTART_THRESHOLD = Setting.intSetOnceSetting(XNODE_DE_RESTART_DAILY_RESTART_THRESHOLD_KEY, 1);
	/**
	 * The default is computed once, when the interface first initializes:
	 * DateTimeUnit.getTodayDate for that moment, then "_", then 0. A process that keeps running
	 * past that day keeps the start day's date in this default.
	 */
	Setting<String> XNODE_DE_RESTART_STATUS = Setting.stringSetting(XNODE_DE_RESTART_STATUS_KEY, DateTimeUnit.getTodayDate(System.currentTimeMillis()) + "_" + 0);

	Setting<Integer> XNODE_DB_STORE_BACKUP_RETENTION = Setting.intSetOnceSetting(XNODE_DB_STORE_BACKUP_RETENTION_KEY, 30);

}
