/*
 * Fills the shared settings objects inherited from BootstrapSettings and ConnectorSettings at
 * startup, then persists selected changes back to the node's properties file. initialize runs
 * three steps in a fixed order: directory and file paths from the xnode.home system property,
 * connector defaults, then values read from the conf file, each step reading values set by the one
 * before it. The update methods rewrite single keys in the same file under one lock and mirror the
 * new value in memory. Restart bookkeeping keeps a "day_count" status string that
 * updateDERestartStatus advances and checkRestartStatusLimit compares against a daily threshold.
 */
package com.calvodex.dataengine.xnode.bootstrap;

import com.calvodex.dataengine.commons.crypto.CryptoUtil;
import com.calvodex.dataengine.commons.file.PropertiesFileUtil;
import com.calvodex.dataengine.commons.notify.Notifications;
import com.calvodex.dataengine.commons.utils.DateTimeUnit;
import com.calvodex.dataengine.xnode.connector.ConnectorSettings;

import java.nio.file.Paths;
import java.security.SecureRandom;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Environment implements BootstrapSettings, ConnectorSettings
{
    private static final Logger LOGGER = LogManager.getLogger("XNode");

    /**
     * Serializes every open-update-save cycle on the conf file, so two updaters cannot each load
     * the file and then overwrite the other's key on save.
     */
    private static final Object CONF_FILE_LOCK = new Object();

    /**
     * Order matters: the conf file path and processor count come from the bootstrap step, and the
     * worker count in the connector step reads that processor count.
     */
    public static void initialize() throws Exception
    {
        initializeBootstrapSettings();
        initializeConnectorSettings();
        loadFromConfFile();
    }

    private static void initializeBootstrapSettings() throws Exception
    {
        {
            String homeDir = System.getProperty("xnode.home");
            if (homeDir == null)
            {
                // Startup cannot continue without a home directory, because every other path below
                // is resolved against it.
                throw new RuntimeException("xnode.home property not set!");
            }
            XNODE_HOME_DIR.set(Paths.get(homeDir));
            XNODE_BIN_DIR.set(XNODE_HOME_DIR.value().resolve("bin"));
            XNODE_DB_DIR.set(XNODE_HOME_DIR.value().resolve("db"));
            XNODE_LIB_DIR.set(XNODE_HOME_DIR.value().resolve("lib"));
            XNODE_CONF_DIR.set(XNODE_HOME_DIR.value().resolve("conf"));
            // The data repository and scheduler directories nest under conf, so they must be set
            // after XNODE_CONF_DIR.
            XNODE_DR_CONF_DIR.set(XNODE_CONF_DIR.value().resolve("datarepository"));
            XNODE_DR_SCHEMA_DIR.set(XNODE_DR_CONF_DIR.value().resolve("schema"));
            XNODE_SCHEDULER_CONF_DIR.set(XNODE_CONF_DIR.value().resolve("scheduler"));
            XNODE_DATA_MAIN_DIR.set(XNODE_HOME_DIR.value().resolve("data").resolve("main"));
            XNODE_LOGS_DIR.set(XNODE_HOME_DIR.value().resolve("logs"));
            
            // The conf file names are always their defaults here; no system property or file entry
            // overrides them.
            XNODE_CONF_FILE_NAME.set(XNODE_CONF_FILE_NAME.getDefaultValue());
            XNODE_CONF_FILE.set(XNODE_CONF_DIR.value().resolve(XNODE_CONF_FILE_NAME.value()));
            
            XNODE_DR_CONF_FILE_NAME.set(XNODE_DR_CONF_FILE_NAME.getDefaultValue());
            XNODE_DR_CONF_FILE.set(XNODE_DR_CONF_DIR.value().resolve(XNODE_DR_CONF_FILE_NAME.value()));
            
            XNODE_DR_ARCHIVE_LOCATIONS_CONF_FILE_NAME.set(XNODE_DR_ARCHIVE_LOCATIONS_CONF_FILE_NAME.getDefaultValue());
            XNODE_DR_ARCHIVE_LOCATIONS_CONF_FILE.set(XNODE_DR_CONF_DIR.value().resolve(XNODE_DR_ARCHIVE_LOCATIONS_CONF_FILE_NAME.value()));
                        
            
            // Only the archive directory can be moved outside the home tree, via the
            // xnode.data_archive_dir system property; otherwise it is home/data/archive.
            String dataArchiveDir = System.getProperty("xnode.data_archive_dir");
            if (dataArchiveDir == null)
            {
                XNODE_DATA_ARCHIVE_DIR.set(XNODE_HOME_DIR.value().resolve("data").resolve("archive"));
            }
            else
            {
                XNODE_DATA_ARCHIVE_DIR.set(Paths.get(dataArchiveDir));
            }
            
            XNODE_MEMORY_LOCK.set(false);
            // The shutdown hook flag is true only when XNODE_START_TYPE holds 0.
            XNODE_ADD_SHUTDOWN_HOOK.set(XNODE_START_TYPE.value() == 0);

            XNODE_HOST_PROCESSOR_COUNT.set(Runtime.getRuntime().availableProcessors());
            
            LOGGER.info(String.format("%40s : %s","XNODE_HOME_DIR",XNODE_HOME_DIR.value()));
            LOGGER.info(String.format("%40s : %s","XNODE_BIN_DIR",XNODE_BIN_DIR.value()));
            LOGGER.info(String.format("%40s : %s","XNODE_DB_DIR",XNODE_DB_DIR.value()));
            LOGGER.info(String.format("%40s : %s","XNODE_LIB_DIR",XNODE_LIB_DIR.value()));
            LOGGER.info(String.format("%40s : %s","XNODE_CONF_DIR",XNODE_CONF_DIR.value()));
            // The tools directory is logged straight from the tools.dir system property and is not
            // stored in any setting; it prints null if that property is absent.
            LOGGER.info(String.format("%40s : %s","XNODE_TOOLS_DIR",System.getProperty("tools.dir")));
            LOGGER.info(String.format("%40s : %s","XNODE_DR_CONF_DIR",XNODE_DR_CONF_DIR.value()));
            LOGGER.info(String.format("%40s : %s","XNODE_DR_SCHEMA_DIR",XNODE_DR_SCHEMA_DIR.value()));
            LOGGER.info(String.format("%40s : %s","XNODE_SCHEDULER_CONF_DIR",XNODE_SCHEDULER_CONF_DIR.value()));
            LOGGER.info(String.format("%40s : %s","XNODE_DATA_MAIN_DIR",XNODE_DATA_MAIN_DIR.value()));
            LOGGER.info(String.format("%40s : %s","XNODE_DATA_ARCHIVE_DIR",XNODE_DATA_ARCHIVE_DIR.value()));
            LOGGER.info(String.format("%40s : %s","XNODE_LOGS_DIR",XNODE_LOGS_DIR.value()));
            LOGGER.info(String.format("%40s : %s","XNODE_CONF_FILE",XNODE_CONF_FILE.value()));
            LOGGER.info(String.format("%40s : %s","XNODE_DR_CONF_FILE",XNODE_DR_CONF_FILE.value()));
            LOGGER.info(String.format("%40s : %s","XNODE_DR_ARCHIVE_LOCATIONS_CONF_FILE",XNODE_DR_ARCHIVE_LOCATIONS_CONF_FILE.value()));
        }
    }

    private static void initializeConnectorSettings() throws Exception
    {
        {
            XNODE_CONNECTOR_MODE_1.set(XNODE_CONNECTOR_MODE_1.getDefaultValue());

            XNODE_CONNECTOR_TCP_KEEP_ALIVE.set(XNODE_CONNECTOR_TCP_KEEP_ALIVE.getDefaultValue());
            XNODE_CONNECTOR_TCP_NO_DELAY.set(XNODE_CONNECTOR_TCP_NO_DELAY.getDefaultValue());
            XNODE_CONNECTOR_TCP_BLOCKING_SERVER.set(XNODE_CONNECTOR_TCP_BLOCKING_SERVER.getDefaultValue());
            XNODE_CONNECTOR_TCP_REUSE_ADDRESS.set(XNODE_CONNECTOR_TCP_REUSE_ADDRESS.getDefaultValue());
            XNODE_CONNECTOR_TCP_CONNECT_TIMEOUT.set(XNODE_CONNECTOR_TCP_CONNECT_TIMEOUT.getDefaultValue());

            // Scales with the host: on an 8-processor machine this gives 16 workers.
            XNODE_CONNECTOR_TCP_NETTY_WORKER_COUNT.set(XNODE_HOST_PROCESSOR_COUNT.value() * 2);
        }
    }

    private static void loadFromConfFile() throws Exception
    {
        {
            // The file is read through one handle for the whole method; validateConnectorPassword
            // below opens its own handle when it has to write.
            PropertiesFileUtil.PropertiesFileHandle propFileHandler = PropertiesFileUtil.getPropertiesFileHandle(XNODE_CONF_FILE.value().toAbsolutePath().toString(), true);
            
            // A null default lets the code tell a missing key apart from a present one, so the log
            // line can say whether the port came from the file or from the default.
            Integer portNo = propFileHandler.getInt("xnode.connector.port", null);
            if(portNo == null) 
            {
                XNODE_CONNECTOR_PORT.set(XNODE_CONNECTOR_PORT.getDefaultValue());
                LOGGER.info(" # DataEngine-XNode Port(Default) : "+XNODE_CONNECTOR_PORT.value());
            }
            else
            {
                XNODE_CONNECTOR_PORT.set(portNo);
                LOGGER.info(" # DataEngine-XNode Port(Conf) : "+XNODE_CONNECTOR_PORT.value());
            }
            
            // Username and password default to null rather than to a setting default, so a missing
            // password reaches validateConnectorPassword as null.
            XNODE_CONNECTOR_USERNAME.set(propFileHandler.getString("xnode.connector.username", null));
            XNODE_CONNECTOR_PASSWORD.set(propFileHandler.getString("xnode.connector.password", null));
            XNODE_CONNECTOR_ACCEPT_REMOTE_REQUEST.set(propFileHandler.getBoolean("xnode.connector.accept_remote_request", XNODE_CONNECTOR_ACCEPT_REMOTE_REQUEST.getDefaultValue()));
            XNODE_CONNECTOR_TCP_JSON_DECODE_SIZE_MB.set(propFileHandler.getInt("xnode.connector.tcp.json_decode_size_mb", XNODE_CONNECTOR_TCP_JSON_DECODE_SIZE_MB.getDefaultValue()));
            
            // Must run after the password is read from the file, since it inspects that value and
            // may replace it.
            validateConnectorPassword();

            XNODE_DB_STORE_DBNAME.set(propFileHandler.getString("xnode.db.store.dbname", XNODE_DB_STORE_DBNAME.getDefaultValue()));
            XNODE_DB_STORE_DBADAPTER.set(propFileHandler.getString("xnode.db.store.dbadapter", XNODE_DB_STORE_DBADAPTER.getDefaultValue()));
            XNODE_DB_STORE_USERNAME.set(propFileHandler.getString("xnode.db.store.username", XNODE_DB_STORE_USERNAME.getDefaultValue()));
            XNODE_DB_STORE_PASSWORD.set(propFileHandler.getString("xnode.db.store.password", XNODE_DB_STORE_PASSWORD.getDefaultValue()));
            XNODE_DB_REPAIR_ON_STARTUP.set(propFileHandler.getBoolean("xnode.db.repair_on_startup", XNODE_DB_REPAIR_ON_STARTUP.getDefaultValue()));

            // The file holds this password encrypted; the in-memory setting is replaced with the
            // decrypted text only when the stored value is non-blank, so a blank or missing entry
            // is kept as read.
            XNODE_DR_ARCHIVE_ZIP_PASSWORD.set(propFileHandler.getString("xnode.dr.archive.zip_password", XNODE_DR_ARCHIVE_ZIP_PASSWORD.getDefaultValue()));
            String archiveZipPassword = XNODE_DR_ARCHIVE_ZIP_PASSWORD.value();
            if(archiveZipPassword != null && false==archiveZipPassword.trim().isEmpty())
            {
                XNODE_DR_ARCHIVE_ZIP_PASSWORD.set(CryptoUtil.decrypt(archiveZipPassword, 2));
            }
            
            XNODE_LOGS_JAVA_PID_COUNT.set(propFileHandler.getInt("xnode.logs.java_pid_count", XNODE_LOGS_JAVA_PID_COUNT.getDefaultValue()));
            XNODE_DE_RESTART_BLOCKING_QUEUE_TIMEOUT.set(propFileHandler.getInt("xnode.de_restart.blocking_queue_timeout", XNODE_DE_RESTART_BLOCKING_QUEUE_TIMEOUT.getDefaultValue()));
            XNODE_DE_RESTART_COMMIT_FAILURE_THRESHOLD.set(propFileHandler.getInt("xnode.de_restart.commit_failure_threshold", XNODE_DE_RESTART_COMMIT_FAILURE_THRESHOLD.getDefaultValue()));
            XNODE_DE_RESTART_DAILY_RESTART_THRESHOLD.set(propFileHandler.getInt("xnode.de_restart.restarts_threshold", XNODE_DE_RESTART_DAILY_RESTART_THRESHOLD.getDefaultValue()));
            
            XNODE_DE_RESTART_STATUS.set(propFileHandler.getString("xnode.de_restart.status", XNODE_DE_RESTART_STATUS.getDefaultValue()));
            
            XNODE_DB_STORE_BACKUP_RETENTION.set(propFileHandler.getInt("xnode.db.store.backup_retention", XNODE_DB_STORE_BACKUP_RETENTION.getDefaultValue()));
        }
    }

    /**
     * Writes the value as given to xnode.connector.password, with no encryption, then updates
     * memory only after the save returns, so a failed save leaves the in-memory password
     * unchanged.
     */
    public static void updateConnectorPassword(String newPassword) throws Exception
    {
        synchronized (CONF_FILE_LOCK)
        {
            LOGGER.info("Going to update Connector Password");
            PropertiesFileUtil.PropertiesFileHandle propFileHandler = PropertiesFileUtil.getPropertiesFileHandle(XNODE_CONF_FILE.value().toAbsolutePath().toString(), true);
            propFileHandler.updateProperty("xnode.connector.password", newPassword);
            propFileHandler.saveFile();
            XNODE_CONNECTOR_PASSWORD.set(newPassword);
        }
    }

    /**
     * Compares against the in-memory plaintext, after treating null as the empty string on both
     * sides; for example, an existing null and a new "" count as equal and nothing is written.
     * When they differ, the file gets the encrypted form and memory keeps the plaintext, matching
     * what loadFromConfFile produces on the next start.
     */
    public static void updateDRArchiveZipPassword(String newPassword) throws Exception
    {
        synchronized (CONF_FILE_LOCK)
        {
            LOGGER.info("Going to update DR ArchiveZip Password");
            String existingPassword = XNODE_DR_ARCHIVE_ZIP_PASSWORD.value();
            String encryptedPassword = null;
            if(newPassword == null)
            {
            	newPassword = "";
            }
            if(existingPassword == null)
            {
            	existingPassword = "";
            }
            if(!(newPassword.equals(existingPassword)))
            {
            	encryptedPassword = CryptoUtil.encrypt(newPassword, 2);
                PropertiesFileUtil.PropertiesFileHandle propFileHandler = PropertiesFileUtil.getPropertiesFileHandle(XNODE_CONF_FILE.value().toAbsolutePath().toString(), true);
                propFileHandler.updateProperty("xnode.dr.archive.zip_password", encryptedPassword);
                propFileHandler.saveFile();
                XNODE_DR_ARCHIVE_ZIP_PASSWORD.set(newPassword);
            }
        }
    }
    
    /**
     * The value is written as its toString form, "true" or "false", which is what getBoolean reads
     * back on the next load; a null argument throws before the file is touched.
     */
    public static void updateDBRepairOnStartup(Boolean value) throws Exception
    {
        synchronized (CONF_FILE_LOCK)
        {
            LOGGER.info("Going to update DBRepair on Startup");
            PropertiesFileUtil.PropertiesFileHandle propFileHandler = PropertiesFileUtil.getPropertiesFileHandle(XNODE_CONF_FILE.value().toAbsolutePath().toString(), true);
            propFileHandler.updateProperty("xnode.db.repair_on_startup", value.toString());
            propFileHandler.saveFile();
            XNODE_DB_REPAIR_ON_STARTUP.set(value);
        }
    }

    /**
     * Draws n characters, each picked independently by SecureRandom from the 61-character alphabet
     * below; n of 0 gives an empty string, and a negative n makes the StringBuilder constructor
     * throw.
     */
    public static String genRandomString(int n)
    {
        String allowedChars = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789abcdefghijklmnopqrstuvxyz";

        StringBuilder sb = new StringBuilder(n);
        SecureRandom random = new SecureRandom();
        int lenAllowedChars = allowedChars.length();
        for (int i = 0; i < n; i++)
        {
            sb.append(allowedChars.charAt(random.nextInt(lenAllowedChars)));
        }

        return sb.toString();
    }

    /**
     * Replaces a null password, or one equal to the fixed literal ignoring case, with a fresh
     * 16-character random one that is saved to the conf file, so the node does not keep running
     * with no password or with that literal.
     */
    private static void validateConnectorPassword() throws Exception
    {
        String existingPassword = XNODE_CONNECTOR_PASSWORD.value();
        if(existingPassword == null || existingPassword.equalsIgnoreCase("chegan"))
        {
            updateConnectorPassword(genRandomString(16));
        }
    }
    /**
     * The status has the form "day_count", where day is what DateTimeUnit.getTodayDate returns. If
     * the stored day equals today, the count is raised by one, for example today_2 becomes
     * today_3; otherwise the status restarts as today_0. A status for today without a numeric part
     * after "_" makes parseInt or the array access throw out of this method.
     */
    public static void updateDERestartStatus() throws Exception
    {
        synchronized (CONF_FILE_LOCK)
        {
            LOGGER.info("Going to update DE Restart Status");
            PropertiesFileUtil.PropertiesFileHandle propFileHandler = PropertiesFileUtil.getPropertiesFileHandle(XNODE_CONF_FILE.value().toAbsolutePath().toString(), true);
            String existingStatus = XNODE_DE_RESTART_STATUS.value();
            String newStatus=null;
            String[] status = existingStatus.split("_");
            LOGGER.info("status[0] = " + status[0]);
            LOGGER.info("DateTimeUnit.getTodayDate(System.currentTimeMillis()) = " + DateTimeUnit.getTodayDate(System.currentTimeMillis()));
            if(status[0].equalsIgnoreCase(DateTimeUnit.getTodayDate(System.currentTimeMillis())))
            {
                Integer restartCount = Integer.parseInt(status[1]);
                restartCount = restartCount+1;
                newStatus = status[0]+"_"+restartCount;
            }
            else
            {
                newStatus = DateTimeUnit.getTodayDate(System.currentTimeMillis())+"_"+0;
            }
            propFileHandler.updateProperty("xnode.de_restart.status", newStatus);
            propFileHandler.saveFile();
            XNODE_DE_RESTART_STATUS.set(newStatus);
        }
    }
    /**
     * Acts only when the stored count has reached the threshold. If the day is still today, the
     * limit notification is shown; if the day is older, updateDERestartStatus resets the status to
     * today_0 and the notification is hidden. Counts below the threshold leave both untouched.
     */
    public static void checkRestartStatusLimit()
    {
    	try
    	{
    	    String[] status = XNODE_DE_RESTART_STATUS.value().split("_");
    	    if(Integer.parseInt(status[1]) >= XNODE_DE_RESTART_DAILY_RESTART_THRESHOLD.value())
    	    {
    	    	// A count at or over the limit from an earlier day no longer applies, because the
    	    	// limit is per day.
    	    	if(status[0].equalsIgnoreCase(DateTimeUnit.getTodayDate(System.currentTimeMillis())))
    	    	{
    	    		Notifications.RESTART_LIMIT_CHECK.showNotification();
    	    	}
    	        else
    	        {
    	        	updateDERestartStatus();
    	        	Notifications.RESTART_LIMIT_CHECK.hideNotification();
    	        }
    	    }
    	}
    	catch(Exception ex)
    	{
    		// Any failure, such as a status with no "_" part or a failed file save, is logged and
    		// swallowed so callers never see an exception from this check.
    		LOGGER.info("Exception in checking DE Restart Status : " + ex, ex);
    	}
    }
}
